/*
 * read(File) parses the file as a DOM, and read(Element) takes each child element of the root as a
 * group. readGroup reads each child as a block. readBlock resolves the tag through resolve, sizes
 * the field list to the definition, and fills slots from child elements by their "id" attribute,
 * descending through readField for values and nested blocks and through readGroup for a wrapper's
 * group. The outermost block of a group is passed down as root, so parameter getters at any depth
 * can find their receiver's definition. Read failures, parse failures and unresolved tags all
 * surface as IllegalStateException.
 */
package callera.sw.editors.snippet.designer.codebuilder.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.byob.BYOBPanel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLBlock;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLColor;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLContainer;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLGroup;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLInt;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLObjectChooser;

/**
 * Reads a saved design (a "groups" element of "group" elements of blocks) without building the
 * blocks, resolving each tag to its definition the way the designer does. A block whose tag has no
 * definition (an old block that only the designer converts) stops the reading with an
 * IllegalStateException.
 */
public class XMLParser
{
	/**
	 * Tags read as object choosers even when the element has no eid attribute.
	 */
	private static final List<String> CHOOSERS = Arrays.asList("actor", "actorgroup", "actortype", "control", "font",
		"joint", "region", "scene", "sound");

	private final ISnippet snippet;

	public XMLParser(ISnippet snippet)
	{
		this.snippet = snippet;
	}

	/**
	 * @return the groups of the design, in file order
	 */
	public XMLContainer read(File f)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return read(factory.newDocumentBuilder().parse(f).getDocumentElement());
		}
		catch(IOException | SAXException | ParserConfigurationException e)
		{
			// Checked exceptions are wrapped so callers handle one unchecked type, the same one an
			// unknown block throws.
			throw new IllegalStateException("Could not read " + f, e);
		}
	}

	public XMLContainer read(Element root)
	{
		XMLContainer groups = new XMLContainer();

		for(Element g : children(root))
		{
			// Top-level groups get a null root, so each block directly in them becomes the root
			// for its descendants.
			groups.list.add(readGroup(g, null));
		}

		return groups;
	}

	private XMLGroup readGroup(Element e, XMLBlock root)
	{
		XMLGroup g = new XMLGroup();
		// getAttribute gives an empty string for a missing attribute, so missing or non-numeric
		// IDs read as -1.
		g.id = parse(e.getAttribute("id"), -1);
		g.eventID = parse(e.getAttribute("eventID"), -1);

		for(Element b : children(e))
		{
			g.list.add(readBlock(b, root));
		}

		return g;
	}

	private XMLBlock readBlock(Element e, XMLBlock root)
	{
		XMLBlock b = new XMLBlock();
		b.def = resolve(e.getTagName(), root);
		// Boolean.parseBoolean is true only for "true" in any case; a missing attribute means not
		// commented.
		b.comment = Boolean.parseBoolean(e.getAttribute("comment"));

		if(b.def == null)
		{
			throw new IllegalStateException("No definition for block " + e.getTagName());
		}

		// Pre-filling with null lets set(id) work for any valid index and keeps left-out fields
		// null.
		for(int i = 0; i < b.def.fields.length; i++)
		{
			b.list.add(null);
		}

		for(Element c : children(e))
		{
			if(c.getTagName().equals("group"))
			{
				// A nested group keeps the outermost block as root; if a block has several group
				// children, the last one read is kept.
				b.group = readGroup(c, root == null ? b : root);
				continue;
			}

			int id = parse(c.getAttribute("id"), -1);

			// Fields with no id, a negative id or one past the definition are skipped; with 3
			// fields, id="3" is dropped, and a repeated id overwrites the earlier one.
			if(id < 0 || id >= b.list.size())
			{
				continue;
			}

			b.list.set(id, readField(c, root == null ? b : root));
		}

		// Old sin/cos blocks lack the degrees/radians choice the designer adds as choice 1
		if(b.def.tag.equals("trig-master") && b.list.size() > 2 && b.list.get(2) == null)
		{
			// Added only when the definition has a third field and the file left it out.
			XMLInt degrees = new XMLInt();
			degrees.val = "1";
			b.list.set(2, degrees);
		}

		if(b.group == null && b.def.isWrapper())
		{
			// Each wrapper gets a group, empty if the file had none, so later code never finds a
			// null group on a wrapper.
			b.group = new XMLGroup();
		}

		return b;
	}

	private XMLElement readField(Element c, XMLBlock root)
	{
		String tag = c.getTagName();

		// An object chooser is saved under its type's tag, without an eid while nothing is chosen
		if(c.hasAttribute("eid") || CHOOSERS.contains(tag))
		{
			XMLObjectChooser oc = new XMLObjectChooser();
			oc.type = AttributeType.fromTag(tag);
			// Without an eid attribute, eid reads as an empty string.
			oc.eid = c.getAttribute("eid");
			oc.vid = parse(c.getAttribute("vid"), -1);
			return oc;
		}

		if(tag.equals("color"))
		{
			XMLColor color = new XMLColor();
			// A missing vid reads as -1, a plain color, and missing components read as 0.
			color.vid = parse(c.getAttribute("vid"), -1);
			color.r = parse(c.getAttribute("r"), 0);
			color.g = parse(c.getAttribute("g"), 0);
			color.b = parse(c.getAttribute("b"), 0);
			return color;
		}

		if(tag.equals("int"))
		{
			XMLInt value = new XMLInt();
			// The DOM parser has already decoded the attribute once; this decodes the saved
			// escaping as well, turning "&lt;" into "<".
			value.val = StringEscapeUtils.unescapeXml(c.getAttribute("val"));
			return value;
		}

		// Any other tag is a block used as a field value, read with the same root.
		return readBlock(c, root);
	}

	/**
	 * The definition of a tag: a built-in or attribute block, a custom block, a receiver of the
	 * snippet, or a custom block's parameter inside its receiver (root).
	 */
	private Definition resolve(String tag, XMLBlock root)
	{
		// Built-in and attribute blocks are found first; the dashed forms below are tried only
		// when fetch finds none.
		Definition def = Definitions.fetch(tag);

		if(def != null)
		{
			return def;
		}

		String[] parts = tag.split("-");

		if(tag.startsWith("custom-"))
		{
			// parts[1] is the resource ID, so "custom-12" looks up resource 12; a non-numeric ID
			// throws NumberFormatException, and a resource that is not a CustomBlock gives null.
			Resource r = Game.getGame().getResource(Integer.parseInt(parts[1]));

			if(r instanceof CustomBlock)
			{
				// Refreshes the custom block's code template before handing out its spec.
				BYOBPanel.refreshCodeTemplate((CustomBlock) r);
				return ((CustomBlock) r).getSpec();
			}
		}
		else if(tag.startsWith("receiver-"))
		{
			def = snippet.getCustomReceiver(Integer.parseInt(parts[1]));
			// The receiver is looked up on the snippet and passed through EditArea.loadBYOB with
			// its custom block; an unknown receiver gives null.
			return def == null ? null : EditArea.loadBYOB(snippet, def, (CustomBlock) Game.getGame().getResource(def.customBlockID));
		}
		else if(tag.startsWith("ureceiver-"))
		{
			// The receiver definition is returned as stored, without loadBYOB.
			return snippet.getCustomReceiver(Integer.parseInt(parts[1]));
		}
		else if(tag.startsWith("get-byobval-") && root != null && root.def.tag.startsWith("receiver"))
		{
			// Dash-split: "get-byobval-a-7-2" gives parts[3] = 7 and position 2, which picks the
			// receiver's field name and type at index 2; outside a receiver root the tag resolves
			// to null.
			int position = Integer.parseInt(parts[4]);
			return SnippetDesigner.createBYOBGetter(snippet, root.def.fieldNames[position], root.def.fields[position],
				Integer.parseInt(parts[3]), position);
		}

		// A null here makes readBlock throw, naming the tag.
		return null;
	}

	private static int parse(String s, int otherwise)
	{
		try
		{
			// Trimmed first, so " 4 " reads as 4, while an empty or non-numeric string gives the
			// fallback.
			return Integer.parseInt(s.trim());
		}
		catch(NumberFormatException e)
		{
			return otherwise;
		}
	}

	private static List<Element> children(Element e)
	{
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();

		for(int i = 0; i < nodes.getLength(); i++)
		{
			// Text, comment and other non-element nodes between elements are skipped.
			if(nodes.item(i) instanceof Element)
			{
				list.add((Element) nodes.item(i));
			}
		}

		return list;
	}
}

/*
 * Gathers the block groups of every event edit area, or of a viewless EditArea built from the
 * snippet's user data. It orders them by the snippet's sorted events and files them into the four
 * Parts by the tag of each group's first block. It then runs the shared template, which calls
 * writeGroups back at each part's place. As groups write, each block brackets its code with
 * pushBlock and popBlock; a stack of block and field index lets a nested block finish before its
 * outer block continues with its next field. fillinAt writes one field of the current block,
 * handing plain values to a temporary XMLCodeBuilder that appends to the same StringBuilder.
 */
package callera.sw.editors.snippet.designer.codebuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Stack;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockColorChooser;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.BlockSceneObjectChooser;
import callera.sw.editors.snippet.designer.block.CodeAreaField;
import callera.sw.editors.snippet.designer.block.CodeRange;
import callera.sw.editors.snippet.designer.block.GenericObjectChooser;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.block.TextAreaField;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLBlock;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLColor;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLInt;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLObjectChooser;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;

/**
 * Writes the code of a behaviour from its blocks: those of an open designer, or else those of the
 * snippet's design (its unsaved text, or its file) loaded without a view. Each block's
 * {@link CodeRange} is set to the lines and columns of its code, so compile errors can be traced
 * back to blocks. Typed-in and chosen values are written by an XMLCodeBuilder, so both builders
 * write the same text.
 */
public class DesignModeCodeBuilder extends CodeBuilder
{
	private final SnippetDesigner designer;
	/**
	 * Filled anew by writeToString before the template runs; writeGroups reads it, so it has no
	 * lists before the first run.
	 */
	private final EnumMap<Part, ArrayList<Group>> parts = new EnumMap<Part, ArrayList<Group>>(Part.class);

	/**
	 * Parallel stacks: each push saves the outer block and how far it got through its fields, and
	 * popBlock restores both.
	 */
	private final Stack<Block> blockStack = new Stack<Block>();
	private final Stack<Integer> indexStack = new Stack<Integer>();
	private Block currentBlock;
	private int currentIndex;

	/** The block to write alone, instead of the class */
	private Block only;

	/** The position reached in the builder: lines from 1, columns from 0 */
	private int scanned;
	/**
	 * Counts the newlines found before scanned.
	 */
	private int line;
	/**
	 * Builder index just after the last newline found, so a column is builder.length() -
	 * lineStart.
	 */
	private int lineStart;

	public DesignModeCodeBuilder()
	{
		// With no designer, writeToString loads the blocks from the snippet itself.
		this(null);
	}

	public DesignModeCodeBuilder(SnippetDesigner designer)
	{
		this.designer = designer;
	}

	/**
	 * The code of one block (and the blocks in it), not of the whole class.
	 */
	public String writeToString(ISnippet s, Block block)
	{
		// Cleared by writeToString before the block writes, so a later plain call on this builder
		// writes the whole class.
		only = block;
		return writeToString(s);
	}

	@Override
	public void writeToString()
	{
		scanned = 0;
		line = 1;
		lineStart = 0;

		if(only != null)
		{
			Block b = only;
			only = null;
			// No template here, so the builder holds only this block's code and its CodeRange
			// counts from the start of that text.
			b.toCode(this);
			return;
		}

		ArrayList<Group> groups = new ArrayList<Group>();

		if(designer != null)
		{
			for(EditArea area : designer.getEditAreas().values())
			{
				// Edit areas whose event ID is -1 add no groups.
				if(area.getEventID() != -1)
				{
					groups.addAll(area.getAllGroups().values());
				}
			}
		}
		else
		{
			// This viewless area is built with event ID -1, and all of its groups are taken.
			groups.addAll(new EditArea(-1, null, null, snippet, snippet.getUserData(), true).getAllGroups().values());
		}

		ArrayList<Group> sorted = new ArrayList<Group>();

		if(snippet.getEvents().isEmpty())
		{
			// With no events the groups are kept in the order they were found.
			sorted.addAll(groups);
		}

		for(BehaviorEvent evt : snippet.getSortedEvents())
		{
			for(Group g : groups)
			{
				// Groups follow the order of getSortedEvents and, within one event, the order
				// found; groups with ID -1 are dropped.
				if(g.getEventID() == evt.getID() && g.getID() != -1)
				{
					sorted.add(g);
				}
			}
		}

		for(Part p : Part.values())
		{
			// Fresh lists on each run, so groups from an earlier call do not carry over.
			parts.put(p, new ArrayList<Group>());
		}

		for(Group g : sorted)
		{
			// evt is null for a group whose event is not in the map; such a group counts as
			// enabled.
			BehaviorEvent evt = snippet.getEvents().get(g.getEventID());
			Block first = g.getFirst();

			// Disabled events and empty groups are left out
			if(first == null || evt != null && !evt.isEnabled())
			{
				continue;
			}

			String tag = first.getDefinition().tag;

			if(tag.startsWith("receiver") || tag.startsWith("receive-message") || tag.startsWith("event-custom"))
			{
				// For example "event-custom-import" goes to IMPORTS, while "receiver-3" or any
				// other "event-custom" tag goes to SOURCE.
				parts.get(tag.equals("event-custom-import") ? Part.IMPORTS : Part.SOURCE).add(g);
			}
			else if(tag.equals("init"))
			{
				parts.get(Part.INIT).add(g);
			}
			else if(first.getChildGroup() != null && first.getChildGroup().getNumBlocks() > 0)
			{
				// Any other event is written only when its first block has a child group with at
				// least one block; other groups are skipped.
				parts.get(Part.EVENTS).add(g);
			}
		}

		// The template writes the class and calls writeGroups in the order IMPORTS, INIT, EVENTS,
		// SOURCE.
		template.list.toCode(this);
	}

	@Override
	protected void writeGroups(Part part)
	{
		// Replaces the base version, which reads an XMLCodeBuilder's lists, with the groups filed
		// in parts.
		for(Group g : parts.get(part))
		{
			g.toCode(this);
		}
	}

	public void pushBlock(Block b)
	{
		// The outermost block has no enclosing block, so nothing is saved for it.
		if(currentBlock != null)
		{
			blockStack.push(currentBlock);
			indexStack.push(currentIndex);
		}

		currentBlock = b;
		currentIndex = 0;

		CodeRange range = new CodeRange();
		scan();
		range.beginAt(line, builder.length() - lineStart);
		b.setCodeRange(range);
	}

	public void popBlock()
	{
		scan();
		// The end is taken the same way, after the block has written its code.
		currentBlock.getCodeRange().endAt(line, builder.length() - lineStart);

		if(blockStack.isEmpty())
		{
			currentBlock = null;
			currentIndex = 0;
		}
		else
		{
			currentBlock = blockStack.pop();
			currentIndex = indexStack.pop();
		}
	}

	/**
	 * Counts the lines written since the last call.
	 */
	private void scan()
	{
		// scanned only moves forward, so across a run each character is examined once.
		for(; scanned < builder.length(); scanned++)
		{
			if(builder.charAt(scanned) == '\n')
			{
				line++;
				lineStart = scanned + 1;
			}
		}
	}

	@Override
	public int currentFieldIndex()
	{
		return currentIndex;
	}

	@Override
	public void nextField()
	{
		currentIndex++;
	}

	@Override
	public CodeBuilder fillin()
	{
		// Post-increment writes field i and leaves the index at i + 1 for the next fillin.
		return fillinAt(currentIndex++);
	}

	@Override
	public CodeBuilder fillinAt(int i)
	{
		Block b = currentBlock;
		Definition def = b.getDefinition();

		// A CODE_BLOCK field is written from the block's child group rather than from getField; an
		// index beyond the definition skips this check.
		if(i < def.fields.length && def.fields[i] == AttributeType.CODE_BLOCK)
		{
			b.getChildGroup().toNestedCode(this);
			return this;
		}

		AbstractField f = b.getField(i);

		// An overridden field with a nested block writes that block's code, which pushes its own
		// block; without one it falls through to the last branch.
		if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden()
			&& ((BlockFieldOverride) f).getBlockField().hasNested())
		{
			((BlockFieldOverride) f).getBlockField().getNested().toCode(this);
		}
		else if(f instanceof BlockDropdown)
		{
			((DropdownData) ((BlockDropdown) f).getModel()).toCode(this, i, b);
		}
		else
		{
			// A null from toXML, for a field kind it does not handle, writes nothing for this
			// field.
			XMLElement value = toXML(f);

			if(value != null)
			{
				// The same rules as for a saved design
				XMLBlock xb = new XMLBlock();
				xb.def = def;

				for(int j = 0; j < def.fields.length; j++)
				{
					// Only slot i is filled, so the temporary builder sees a block whose other
					// fields are left out, as a saved file may leave them.
					xb.list.add(j == i ? value : null);
				}

				XMLCodeBuilder literal = new XMLCodeBuilder();
				literal.snippet = snippet;
				// Sharing the StringBuilder appends the value in place, so the next scan counts
				// its lines.
				literal.builder = builder;
				literal.pushBlock(xb);
				literal.fillinAt(i);
				// A failure in the temporary builder makes this whole run fail.
				success &= literal.wasSuccess();
			}
		}

		return this;
	}

	/**
	 * A field's value as a saved design holds it.
	 */
	private XMLElement toXML(AbstractField f)
	{
		if(f instanceof BlockColorChooser)
		{
			BlockColorChooser c = (BlockColorChooser) f;
			XMLColor color = new XMLColor();

			// Either the attribute's ID or the RGB components are set; vid stays -1 for a plain
			// color.
			if(c.choseVariable())
			{
				color.vid = c.getVariableID();
			}
			else
			{
				color.r = c.getColor().getRed();
				color.g = c.getColor().getGreen();
				color.b = c.getColor().getBlue();
			}

			return color;
		}

		XMLObjectChooser oc = new XMLObjectChooser();

		if(f instanceof BlockSceneObjectChooser)
		{
			BlockSceneObjectChooser c = (BlockSceneObjectChooser) f;
			oc.type = AttributeType.fromTag(c.getTagName());
			// Checked in order: element ID, "var", last created, last collided; with nothing
			// chosen a scene gives "lastcreated" and an actor behaviour "this".
			oc.eid = c.choseElement() ? String.valueOf(c.getElementID()) : c.choseVariable() ? "var"
				: c.choseLastCreated() ? "lastcreated" : c.choseLastCollided() ? "lastcollided"
				: snippet.isScene() ? "lastcreated" : "this";
			oc.vid = c.choseVariable() ? c.getVariableID() : -1;
			return oc;
		}

		if(f instanceof GenericObjectChooser)
		{
			GenericObjectChooser c = (GenericObjectChooser) f;
			oc.type = AttributeType.fromTag(c.getTagName());
			// A generic chooser with nothing chosen gives an empty eid.
			oc.eid = c.choseElement() ? String.valueOf(c.getElementID()) : c.choseVariable() ? "var" : "";
			oc.vid = c.choseVariable() ? c.getVariableID() : -1;
			return oc;
		}

		// Text fields pass their raw text; unlike XMLParser, nothing is unescaped here.
		XMLInt value = new XMLInt();

		if(f instanceof TextAreaField)
		{
			value.val = ((TextAreaField) f).getFieldValue();
		}
		else if(f instanceof CodeAreaField)
		{
			value.val = ((CodeAreaField) f).getFieldValue();
		}
		else if(f instanceof BlockField)
		{
			value.val = ((BlockField) f).getFieldValue();
		}
		else
		{
			// Any other field kind has no saved form here.
			return null;
		}

		return value;
	}
}

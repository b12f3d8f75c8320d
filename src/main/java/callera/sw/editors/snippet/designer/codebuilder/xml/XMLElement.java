package callera.sw.editors.snippet.designer.codebuilder.xml;

import java.util.ArrayList;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;

/**
 * A node of a saved design as {@link XMLParser} reads it: groups of blocks, and the values of the
 * blocks' fields.
 */
public abstract class XMLElement
{
	/**
	 * An element holding others: the groups of a design, or the fields of a block.
	 */
	public static class XMLContainer extends XMLElement
	{
		public final ArrayList<XMLElement> list = new ArrayList<XMLElement>();
	}

	/**
	 * A stack of blocks, the first of which is an event for a group of an event.
	 */
	public static class XMLGroup extends XMLContainer
	{
		public int id = -1;
		public int eventID = -1;
	}

	/**
	 * A block; list holds its fields by field index, null for a field the file leaves out.
	 */
	public static class XMLBlock extends XMLContainer
	{
		public Definition def;
		/** The blocks inside a wrapper, or null */
		public XMLGroup group;
		public boolean comment;
	}

	/**
	 * A typed-in value, or the index or ID chosen in a dropdown.
	 */
	public static class XMLInt extends XMLElement
	{
		public String val;
	}

	/**
	 * A chosen color, or the attribute (vid) holding it; vid is -1 for a color.
	 */
	public static class XMLColor extends XMLElement
	{
		public int r;
		public int g;
		public int b;
		public int vid = -1;
	}

	/**
	 * A chosen actor, region, joint or resource: eid is its ID or a name such as "this" or
	 * "lastcreated"; vid is -1 unless an attribute holds the object.
	 */
	public static class XMLObjectChooser extends XMLElement
	{
		public AttributeType type;
		public String eid = "";
		public int vid = -1;
	}
}

package callera.sw.editors.snippet.designer.search;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.CodeAreaField;
import callera.sw.editors.snippet.designer.block.TextAreaField;

/**
 * Reads the typed-in values of blocks, for patterns and transforms.
 */
public final class BlockPatternUtils
{
	private BlockPatternUtils()
	{
	}

	/**
	 * The typed-in value of a saved block's field, or "" when the field holds no typed value.
	 */
	public static String getFieldLiteral(Element e, int field)
	{
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && ((Element) n).getTagName().equals("int")
				&& ((Element) n).getAttribute("id").equals(String.valueOf(field)))
			{
				return StringEscapeUtils.unescapeXml(((Element) n).getAttribute("val"));
			}
		}

		return "";
	}

	/**
	 * The typed-in value of a block's field, or "" when the field holds no typed value.
	 */
	public static String getFieldLiteral(Block b, int field)
	{
		AbstractField f = b.getField(field);

		if(f instanceof BlockField && !((BlockField) f).hasNested())
		{
			return ((BlockField) f).getFieldValue();
		}

		if(f instanceof CodeAreaField)
		{
			return ((CodeAreaField) f).getFieldValue();
		}

		return f instanceof TextAreaField ? ((TextAreaField) f).getFieldValue() : "";
	}
}

package callera.sw.io.read;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.byob.BYOBPanel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockTheme;

/**
 * Reads a block element, as CustomBlockWriter writes it, into a CustomBlock. The spec's tag is
 * made from the reference, "custom-" followed by its ID.
 */
public final class CustomBlockReader extends AbstractReader
{
	@Override
	public boolean accepts(String type)
	{
		return type.equals("block");
	}
	
	@Override
	public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		ArrayList<AttributeType> fields = new ArrayList<AttributeType>();
		ArrayList<String> fieldNames = new ArrayList<String>();
		NodeList list = e.getElementsByTagName("field");
		
		for(int i = 0; i < list.getLength(); i++)
		{
			Element field = (Element) list.item(i);
			fields.add(AttributeType.fromTag(field.getAttribute("type")));
			fieldNames.add(field.getAttribute("name"));
		}
		
		String text = e.getAttribute("spec");
		Definition spec = new Definition(Definition.Category.CUSTOM, "custom-" + r.getID(), fields.toArray(new AttributeType[0]), fieldNames.toArray(new String[0]), 
				null, null, text, Block.BlockType.valueOf(e.getAttribute("blocktype")), AttributeType.fromTag(e.getAttribute("returns")), null);
		// The text is the block's own, not a language key.
		spec.guiTemplate = text;
		
		if(BlockTheme.THEMES.containsKey(e.getAttribute("color")))
		{
			spec.customBlockTheme = BlockTheme.THEMES.get(e.getAttribute("color"));
		}
		
		CustomBlock block = new CustomBlock(r, name, e.getAttribute("desc"), spec, e.getAttribute("message"), readBool(e, "global"), readInt(e, "snippetID", -1));
		// The block's code comes from its spec, as when it is made in the block maker.
		BYOBPanel.refreshCodeTemplate(block);
		return block;
	}
}

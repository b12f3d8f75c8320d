/*
 * Turns a CustomBlock and its Definition into a block element: attributes for its identity and
 * spec, then one field child per entry in the spec's fields. The work is in the public static
 * writeBlock, so it can be called directly as well as through the write dispatch.
 */
package callera.sw.io.write.resource;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.BlockTheme;

/**
 * Writes a CustomBlock as the block element CustomBlockReader reads: its message, whether it is
 * global, its behaviour's ID, and its spec (text, block type, return type, colour and one field
 * element per blank).
 */
public final class CustomBlockWriter implements AbstractWriter
{
	@Override
	public boolean accepts(Resource r)
	{
		return r instanceof CustomBlock;
	}
	
	@Override
	public Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID)
	{
		// writeBlock takes every argument write receives, though only document and the block are
		// read.
		return writeBlock(document, game, (CustomBlock) r, ref, type, originalID);
	}
	
	public static Element writeBlock(Document document, Game game, CustomBlock block, Reference ref, IOHelper.WriteType type, int originalID)
	{
		Definition spec = block.getSpec();
		
		Element e = document.createElement("block");
		e.setAttribute("id", String.valueOf(block.getID()));
		e.setAttribute("name", block.getName());
		e.setAttribute("desc", block.getDescription());
		e.setAttribute("message", block.getMessageName());
		e.setAttribute("global", String.valueOf(block.isGlobal()));
		// -1 stands for a block without a parent snippet.
		e.setAttribute("snippetID", String.valueOf(block.hasParentSnippet() ? block.getParentSnippet().getID() : -1));
		e.setAttribute("spec", spec.guiTemplate);
		e.setAttribute("blocktype", spec.blockType.name());
		e.setAttribute("returns", spec.getReturnType().getTag());
		
		// The colour name is found by identity in THEMES; if no entry holds this theme, no color
		// attribute is written, and if several do, the last one in iteration order wins.
		for(Map.Entry<String, BlockTheme> theme : BlockTheme.THEMES.entrySet())
		{
			if(theme.getValue() == spec.customBlockTheme)
			{
				e.setAttribute("color", theme.getKey());
			}
		}
		
		// fields and fieldNames are read in parallel by index, so fieldNames must be at least as
		// long as fields.
		for(int i = 0; i < spec.fields.length; i++)
		{
			Element field = document.createElement("field");
			field.setAttribute("type", spec.fields[i].getTag());
			field.setAttribute("name", spec.fieldNames[i]);
			e.appendChild(field);
		}
		
		return e;
	}
}

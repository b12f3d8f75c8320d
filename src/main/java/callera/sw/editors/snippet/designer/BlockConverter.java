package callera.sw.editors.snippet.designer;

import java.util.ArrayList;

import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;

/**
 * Turns a block saved under an old tag into the newer block registered for it (see
 * {@link Definitions#addBlockConverter}), before its fields are loaded. The fields the converter
 * fills are set in the field list; the saved fields then fill the others, in order.
 */
public abstract class BlockConverter
{
	public abstract Block convertBlock(String oldTag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area);

	/**
	 * The data registered with the old tag.
	 */
	protected static Object[] getData(String oldTag)
	{
		return Definitions.get().getConverterData(oldTag);
	}

	/**
	 * A block of the old tag's newer definition, with an empty slot per field in the lists and
	 * the blocks attached to its fields.
	 */
	protected static Block prepareNewBlock(String oldTag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area)
	{
		Block b = prepareNewBlock(oldTag, area);
		Definition def = b.getDefinition();

		for(int i = 0; i < def.fields.length; i++)
		{
			fields.add(null);
			blocks.add(attached(def, i, area));
		}

		return b;
	}

	protected static Block prepareNewBlock(String oldTag, EditArea area)
	{
		return prepareBlock(Definitions.get().getNewTag(oldTag), area);
	}

	/**
	 * A block of the tag, its text not laid out yet.
	 */
	protected static Block prepareBlock(String tag, EditArea area)
	{
		return Block.createAppropriateBlock(Definitions.fetch(tag), area);
	}

	private static Block attached(Definition def, int i, EditArea area)
	{
		if(i >= def.attachedDefs.length || def.attachedDefs[i] == null)
		{
			return null;
		}

		Block attached = Block.createBlock(def.attachedDefs[i], area, 0, 0, false);
		attached.setAttached(true);
		return attached;
	}

	/**
	 * Chooses the item at the index in the block's dropdown at the position, which then counts as
	 * filled.
	 */
	protected static void setDropdown(Block b, int position, int state, ArrayList<AbstractField> fields)
	{
		setDropdown(b, position, state);
		fields.set(position, b.getField(position));
	}

	protected static void setDropdown(Block b, int position, int state)
	{
		((BlockDropdown) b.getField(position)).selectElement(state);
	}

	/**
	 * The index chosen in the block's dropdown at the position.
	 */
	protected static int getDropdown(Block b, int position)
	{
		return ((BlockDropdown) b.getField(position)).getSelectedElement();
	}

	/**
	 * Gives the new block's field the value or object chosen in the old block's.
	 */
	protected static void transferSceneObjectData(Block old, Block b, int position)
	{
		b.getField(position).setTo(b, old.getField(position));
	}

	/**
	 * Lays out the block's text and fields.
	 */
	protected static Block finishBlock(Block b, boolean headless)
	{
		Definition def = b.getDefinition();
		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

		for(int i = 0; i < def.fields.length; i++)
		{
			fields.add(b.getField(i));
			blocks.add(attached(def, i, b.getEditArea()));
		}

		def.parseForGUIStart(b, blocks, fields, headless);
		def.parseForGUIEnd(b, blocks, fields, headless);
		return b;
	}
}

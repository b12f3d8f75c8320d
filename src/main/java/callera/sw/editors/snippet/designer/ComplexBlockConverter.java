package callera.sw.editors.snippet.designer;

import java.util.ArrayList;

import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * Replaces a block loaded with its old definition by the newer block (or blocks) registered for
 * its tag (see {@link Definitions#addComplexBlockConverter}), reading the old block's fields.
 */
public abstract class ComplexBlockConverter extends BlockConverter
{
	public abstract Block convertBlock(String oldTag, Block old, EditArea area, boolean headless);

	/**
	 * A complex converter works on the loaded old block only.
	 */
	@Override
	public final Block convertBlock(String oldTag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area)
	{
		return null;
	}
}

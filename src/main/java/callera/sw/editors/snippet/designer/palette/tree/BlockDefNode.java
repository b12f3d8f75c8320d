package callera.sw.editors.snippet.designer.palette.tree;

import callera.sw.editors.snippet.designer.Definition;

/**
 * A palette row of one block given by its definition.
 */
public class BlockDefNode extends BlockNode<Definition>
{
	public BlockDefNode(Definition def)
	{
		items.add(def);
	}
}

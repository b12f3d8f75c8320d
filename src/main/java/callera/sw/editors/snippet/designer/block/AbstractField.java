package callera.sw.editors.snippet.designer.block;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import callera.sw.editors.snippet.designer.EditArea;

/**
 * A field of a block: a component in the block's row that holds one of its values.
 */
public interface AbstractField
{
	/**
	 * Follows the block into another edit area (null for none).
	 */
	void setEditArea(EditArea area);

	/**
	 * Takes the value of a field of the same kind, for a copy of a block.
	 */
	void setTo(Block parent, AbstractField f);

	/**
	 * Stops the field taking input, as in the palette.
	 */
	void disableField();

	/**
	 * Lets a drag that starts on the component, a field of a palette block, take a copy of the
	 * block along, as a drag from the rest of the block does.
	 */
	static void dragsBlock(Component c, Block parent)
	{
		c.addMouseMotionListener(new MouseAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				parent.maybeBeginCopyDrag(SwingUtilities.convertMouseEvent(c, e, parent));
			}
		});
	}
}

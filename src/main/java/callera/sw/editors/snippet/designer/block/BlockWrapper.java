package callera.sw.editors.snippet.designer.block;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A block laid out on its own, as a picker menu shows it: a wrapper with its brace and bottom
 * cap below it.
 */
@SuppressWarnings("serial")
public class BlockWrapper extends JPanel
{
	private final Block block;

	public BlockWrapper(Block block)
	{
		this.block = block;
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(block);

		if(block.isWrapper())
		{
			block.getBottomCap().setPreferredSize(new Dimension(block.getPreferredSize().width, Block.SHORT_HEIGHT));
			add(block.getBrace());
			add(block.getBottomCap());
		}

		for(Component c : getComponents())
		{
			((JPanel) c).setAlignmentX(Component.LEFT_ALIGNMENT);
			c.setMaximumSize(c.getPreferredSize());
		}
	}

	public Block getBlock()
	{
		return block;
	}
}

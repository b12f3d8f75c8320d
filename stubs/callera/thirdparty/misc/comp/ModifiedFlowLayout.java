// Stand-in for the vendored misc wrapping flow layout, whose preferred size follows the wrapped rows.
package callera.thirdparty.misc.comp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout that reports the height of its wrapped rows for the width it has, so a panel using
 * it grows downwards inside a scroll pane instead of one long row.
 */
public class ModifiedFlowLayout extends FlowLayout
{
	public ModifiedFlowLayout(int align, int hgap, int vgap)
	{
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred)
	{
		synchronized(target.getTreeLock())
		{
			// Inside a scroll pane the viewport's width is the width to wrap at.
			int targetWidth = (target.getParent() instanceof JViewport ? target.getParent() : target).getWidth();
			if(targetWidth == 0)
			{
				targetWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
			int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
			for(Component c : target.getComponents())
			{
				if(!c.isVisible())
				{
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if(rowWidth + d.width > maxWidth && rowWidth > 0)
				{
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + getHgap() * 2,
				height + insets.top + insets.bottom + getVgap() * 2);
		}
	}
}

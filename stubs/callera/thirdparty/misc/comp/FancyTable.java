// Stand-in for the vendored misc striped table: rows striped down to the bottom of its scroll pane.
package callera.thirdparty.misc.comp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table that paints every other row with a light stripe, also in the empty space below its
 * rows. Unselected cells are see-through, so the stripes show behind them.
 */
public class FancyTable extends JTable
{
	/** A light wash over the background, so the stripes suit light and dark themes. */
	private static final Color STRIPE = new Color(255, 255, 255, 16);

	public FancyTable(TableModel model)
	{
		super(model);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component c = super.prepareRenderer(renderer, row, column);
		if(c instanceof JComponent)
		{
			((JComponent) c).setOpaque(isCellSelected(row, column));
		}
		return c;
	}

	// Fills the viewport when the rows are fewer, so the stripes reach its bottom.
	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if(isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setColor(STRIPE);
		int h = getRowHeight();
		for(int y = h; y < getHeight(); y += 2 * h)
		{
			g.fillRect(0, y, getWidth(), h);
		}
		getUI().paint(g, this);
	}

	/**
	 * A scroll pane for the table; a FancyTable in it is striped down to the pane's bottom.
	 */
	public static JScrollPane createStripedJScrollPane(JTable table)
	{
		return new JScrollPane(table);
	}
}

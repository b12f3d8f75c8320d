package callera.sw.app.lists;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import callera.sw.app.center.Page;
import callera.sw.lnf.Theme;

/**
 * A wrapping grid of item pictures with their names. Double-clicking an item (or pressing Enter)
 * hands it to the listener. Unless create-new is off, double-clicking empty space creates a new
 * item on the parent page, and the item under the mouse shows a delete mark that deletes it.
 */
@SuppressWarnings("serial")
public class AbstractList<T> extends JList<T>
{
	/**
	 * Room under each picture for the item's name.
	 */
	private static final int TEXT_HEIGHT = 30;
	
	/**
	 * The size of the delete mark's corner of a cell.
	 */
	private static final int DELETE_SIZE = 20;
	
	public final Page parentPage;
	private final ListListener listener;
	
	public boolean enableCreateNew;
	public int rolloverIndex = -1;
	public boolean rolloverDelete;
	private boolean plain;
	
	public AbstractList(Page parentPage, ListCellRenderer<? super T> renderer, ListListener listener, ListModel<T> model, int w, int h)
	{
		this(parentPage, false, renderer, listener, model, w, h);
	}
	
	/**
	 * Each cell is w wide and h high plus room for the name. A chooser list creates and deletes
	 * nothing.
	 */
	public AbstractList(Page parentPage, boolean isChooser, ListCellRenderer<? super T> renderer, ListListener listener, ListModel<T> model, int w, int h)
	{
		super(model);
		this.parentPage = parentPage;
		this.listener = listener;
		enableCreateNew = !isChooser;
		
		setCellRenderer(renderer);
		// The renderers draw light text, so the list starts out dark.
		setBackground(Theme.EDITOR_BG_COLOR);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setLayoutOrientation(HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setFixedCellWidth(w);
		setFixedCellHeight(h + TEXT_HEIGHT);
		
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(!SwingUtilities.isLeftMouseButton(e))
				{
					return;
				}
				
				int index = indexAt(e.getPoint());
				
				if(index != -1 && overDelete(index, e.getPoint()))
				{
					setSelectedIndex(index);
					parentPage.delete();
				}
				
				else if(e.getClickCount() == 2 && index != -1)
				{
					pick(getModel().getElementAt(index));
				}
				
				else if(e.getClickCount() == 2 && enableCreateNew && parentPage != null)
				{
					parentPage.create();
				}
			}
			
			@Override
			public void mouseMoved(MouseEvent e)
			{
				int index = indexAt(e.getPoint());
				setRollover(plain ? -1 : index, index != -1 && overDelete(index, e.getPoint()));
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				setRollover(-1, false);
			}
		};
		
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pickItem");
		getActionMap().put("pickItem", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(getSelectedIndex() != -1)
				{
					pick(getSelectedValue());
				}
			}
		});
	}
	
	/**
	 * No new items from empty space and no delete marks.
	 */
	public void disableCreateNew()
	{
		enableCreateNew = false;
		repaint();
	}
	
	/**
	 * One item per row, with no rollover highlight.
	 */
	public void enablePlainMode()
	{
		plain = true;
		setLayoutOrientation(VERTICAL);
		setVisibleRowCount(8);
		setRollover(-1, false);
	}
	
	/**
	 * A list given a preferred width wraps its cells into as many rows as they need at that width.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		
		if(isPreferredSizeSet() && getLayoutOrientation() == HORIZONTAL_WRAP && getFixedCellWidth() > 0)
		{
			Insets in = getInsets();
			int perRow = Math.max(1, (d.width - in.left - in.right) / getFixedCellWidth());
			d = new Dimension(d.width, in.top + in.bottom + (getModel().getSize() + perRow - 1) / perRow * getFixedCellHeight());
		}
		
		return d;
	}
	
	private void pick(T value)
	{
		if(listener != null)
		{
			listener.pickedItem(value);
		}
	}
	
	/**
	 * The index of the cell under p, or -1 over empty space.
	 */
	private int indexAt(Point p)
	{
		int index = locationToIndex(p);
		Rectangle cell = index == -1 ? null : getCellBounds(index, index);
		return cell != null && cell.contains(p) ? index : -1;
	}
	
	private boolean overDelete(int index, Point p)
	{
		Rectangle cell = getCellBounds(index, index);
		return enableCreateNew && parentPage != null && !plain
			&& p.x >= cell.x + cell.width - DELETE_SIZE && p.y < cell.y + DELETE_SIZE;
	}
	
	private void setRollover(int index, boolean overDelete)
	{
		if(index != rolloverIndex || overDelete != rolloverDelete)
		{
			rolloverIndex = index;
			rolloverDelete = overDelete;
			repaint();
		}
	}
}

package callera.sw.util.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * A list of fixed-size cells, laid out in rows, whose items the user reorders by dragging one
 * onto another's place. The model must be a DefaultListModel. After a drop, draggedIndex and
 * dropIndex tell where the item came from and went, and dropped whether it moved.
 */
@SuppressWarnings("serial")
public class ReorderableList<T> extends JList<T> implements DropTargetListener
{
	private static final Color DROP_MARK = new Color(220, 155, 55);

	/** The width of the item drawn in a cell. */
	protected final int iconWidth;

	protected int draggedIndex = -1;
	protected int dropIndex = -1;
	protected boolean dropped;

	/** Whether a drag started from this list is under way. */
	private boolean dragging;

	/** The cell the dragged item would go to, or -1. */
	private int overIndex = -1;

	/**
	 * @param cellWidth the width of a cell, the item and its spacing
	 * @param iconWidth the width of the item drawn in the cell (its height, iconHeight, is left to
	 *        the renderer)
	 */
	public ReorderableList(int cellWidth, int cellHeight, int iconWidth, int iconHeight)
	{
		this.iconWidth = iconWidth;

		setFixedCellWidth(cellWidth);
		setFixedCellHeight(cellHeight);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);

		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this::dragGestureRecognized);
		new DropTarget(this, DnDConstants.ACTION_MOVE, this, true);
	}

	private void dragGestureRecognized(DragGestureEvent e)
	{
		draggedIndex = locationToIndex(e.getDragOrigin());

		if(draggedIndex != -1 && getCellBounds(draggedIndex, draggedIndex).contains(e.getDragOrigin()))
		{
			dragging = true;
			e.startDrag(DragSource.DefaultMoveDrop, new StringSelection(String.valueOf(draggedIndex)), new DragSourceAdapter()
			{
				@Override
				public void dragDropEnd(DragSourceDropEvent dsde)
				{
					dragging = false;
				}
			});
		}
		else
		{
			draggedIndex = -1;
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent e)
	{
		dragOver(e);
	}

	@Override
	public void dragOver(DropTargetDragEvent e)
	{
		int index = !dragging || draggedIndex == -1 ? -1 : locationToIndex(e.getLocation());

		if(index != overIndex)
		{
			overIndex = index;
			repaint();
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e)
	{}

	@Override
	public void dragExit(DropTargetEvent e)
	{
		overIndex = -1;
		repaint();
	}

	/**
	 * Moves the dragged item to the cell it was dropped on. When nothing moves, dropIndex equals
	 * draggedIndex.
	 */
	@Override
	public void drop(DropTargetDropEvent e)
	{
		overIndex = -1;
		dropIndex = locationToIndex(e.getLocation());
		dropped = dragging && draggedIndex != -1 && dropIndex != -1 && dropIndex != draggedIndex;

		if(dropped)
		{
			e.acceptDrop(DnDConstants.ACTION_MOVE);
			DefaultListModel<T> model = (DefaultListModel<T>) getModel();
			T item = model.remove(draggedIndex);
			model.add(dropIndex, item);
			setSelectedIndex(dropIndex);
			e.dropComplete(true);
		}
		else
		{
			dropIndex = draggedIndex;
			e.rejectDrop();
		}

		repaint();
	}

	/**
	 * Stops taking drags and drops.
	 */
	public void dispose()
	{
		setDropTarget(null);
	}

	/**
	 * Draws a cell; while an item is dragged, the cell it would go to is marked. Subclasses read
	 * showSelected for whether to draw the cell as selected.
	 */
	public class ReorderableListCellRenderer extends DefaultListCellRenderer
	{
		protected boolean showSelected;
		private boolean dropMark;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// A cell shows its item as drawn by the subclass, not the item's text.
			setText(null);
			showSelected = isSelected;
			dropMark = index != -1 && index == overIndex && index != draggedIndex;
			return this;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			if(dropMark)
			{
				g.setColor(DROP_MARK);
				g.fillRect(0, 0, 3, getHeight());
			}
		}
	}
}

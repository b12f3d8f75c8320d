/*
 * Keeps an ordered list of children and a list of ListDataListeners; addItem, replace and clear
 * each change the list, then fire one CONTENTS_CHANGED event over the whole new list. getElements
 * hands out the live list, so changes made through it fire nothing.
 */
package callera.sw.editors.snippet.designer.palette.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A node with child nodes. Listeners are told whenever the children change.
 */
public abstract class TreeBranch<T extends TreeNode> extends TreeNode
{
	private final ArrayList<T> elements = new ArrayList<T>();
	private final ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();

	public List<T> getElements()
	{
		return elements;
	}

	public void addItem(int index, T item)
	{
		elements.add(index, item);
		changed();
	}

	/**
	 * Replaces all the children.
	 */
	public void replace(List<? extends T> items)
	{
		elements.clear();
		elements.addAll(items);
		changed();
	}

	public void clear()
	{
		elements.clear();
		changed();
	}

	public void addListDataListener(ListDataListener l)
	{
		listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l)
	{
		listeners.remove(l);
	}

	private void changed()
	{
		// The event spans 0 to the size, such as 0 to 3 for three children, so listeners reread
		// everything; an empty list gives 0 to 0.
		ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, elements.size());

		// A copy is walked, so a listener that adds or removes listeners while being told does not
		// disturb the loop.
		for(ListDataListener l : new ArrayList<ListDataListener>(listeners))
		{
			l.contentsChanged(e);
		}
	}
}

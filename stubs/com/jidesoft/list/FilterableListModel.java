/*
 * A small stand-in for JIDE's commercial FilterableListModel, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows the elements of another list model whose text contains the filter pattern, in their
 * order. It is raw, like the models the program hands it.
 */
@SuppressWarnings("rawtypes")
public class FilterableListModel extends AbstractListModel implements ListDataListener
{
	private ListModel<?> model;
	private Pattern pattern;
	private int[] rows = new int[0];

	FilterableListModel(ListModel<?> model)
	{
		setActualModel(model);
	}

	/**
	 * The model to filter.
	 */
	public void setActualModel(ListModel<?> model)
	{
		if(this.model != null)
		{
			this.model.removeListDataListener(this);
		}

		this.model = model;
		model.addListDataListener(this);
		refilter();
	}

	/**
	 * The index in the actual model of the element shown at the index, or -1 if none is shown
	 * there.
	 */
	public int getActualIndexAt(int index)
	{
		return index >= 0 && index < rows.length ? rows[index] : -1;
	}

	/**
	 * Shows only the elements whose text the pattern finds (all of them for null).
	 */
	void setFilter(Pattern pattern)
	{
		this.pattern = pattern;
		refilter();
	}

	private int[] matching()
	{
		List<Integer> list = new ArrayList<Integer>();

		for(int i = 0; i < model.getSize(); i++)
		{
			Object e = model.getElementAt(i);

			if(pattern == null || (e != null && pattern.matcher(e.toString()).find()))
			{
				list.add(i);
			}
		}

		int[] result = new int[list.size()];

		for(int i = 0; i < result.length; i++)
		{
			result[i] = list.get(i);
		}

		return result;
	}

	private void refilter()
	{
		int old = rows.length;
		rows = matching();

		if(old > 0)
		{
			fireIntervalRemoved(this, 0, old - 1);
		}

		if(rows.length > 0)
		{
			fireIntervalAdded(this, 0, rows.length - 1);
		}
	}

	/**
	 * Unfiltered, the indexes are the same, so the change is passed on as is.
	 */
	private void changed(ListDataEvent e)
	{
		if(pattern != null)
		{
			refilter();
			return;
		}

		rows = matching();

		if(e.getType() == ListDataEvent.INTERVAL_ADDED)
		{
			fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
		}

		else if(e.getType() == ListDataEvent.INTERVAL_REMOVED)
		{
			fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
		}

		else
		{
			fireContentsChanged(this, e.getIndex0(), e.getIndex1());
		}
	}

	public void intervalAdded(ListDataEvent e)
	{
		changed(e);
	}

	public void intervalRemoved(ListDataEvent e)
	{
		changed(e);
	}

	public void contentsChanged(ListDataEvent e)
	{
		changed(e);
	}

	public int getSize()
	{
		return rows.length;
	}

	public Object getElementAt(int index)
	{
		return index < rows.length ? model.getElementAt(rows[index]) : null;
	}
}

package callera.sw.util.comp;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * A typed view of an untyped list model, such as the filtered display model of a
 * QuickListFilterField, so that a JList of T can show it. Listeners and elements are those of the
 * wrapped model.
 */
public class GenFilterableListModel<T> implements ListModel<T>
{
	private final ListModel<?> model;
	
	public GenFilterableListModel(ListModel<?> model)
	{
		this.model = model;
	}
	
	@Override
	public int getSize()
	{
		return model.getSize();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T getElementAt(int index)
	{
		return (T) model.getElementAt(index);
	}
	
	@Override
	public void addListDataListener(ListDataListener l)
	{
		model.addListDataListener(l);
	}
	
	@Override
	public void removeListDataListener(ListDataListener l)
	{
		model.removeListDataListener(l);
	}
}

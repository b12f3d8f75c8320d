/*
 * Extends JIDE's list filter field with a typed view: the display list model is wrapped once at
 * construction, and that same wrapper is returned each time.
 */
package callera.sw.util.comp;

import com.jidesoft.list.QuickListFilterField;

import javax.swing.ListModel;

public class GenQuickListFilterField<T> extends QuickListFilterField
{
	private GenFilterableListModel<T> listModel;
	
	public GenQuickListFilterField(ListModel<T> model)
	{
		super(model);
		listModel = new GenFilterableListModel<T>(super.getDisplayListModel());
	}
	
	public GenFilterableListModel<T> getGenDisplayListModel()
	{
		return listModel;
	}
}

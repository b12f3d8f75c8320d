/*
 * A small stand-in for JIDE's commercial QuickListFilterField, which no registry serves.
 * Written from its callers in this program; the text field comes from jide-oss's
 * LabeledTextField, the typing and pattern from FilterTextField.
 */
package com.jidesoft.list;

import java.util.regex.Pattern;

import javax.swing.ListModel;

import com.jidesoft.FilterTextField;

/**
 * A text field that filters a list model: the display list model shows only the elements whose
 * text contains the typed text, ignoring case.
 */
public class QuickListFilterField extends FilterTextField
{
	private final ListModel<?> listModel;
	private final FilterableListModel displayModel;

	public QuickListFilterField(ListModel<?> listModel)
	{
		this.listModel = listModel;
		displayModel = new FilterableListModel(listModel);
	}

	@Override
	protected void applyFilter(Pattern pattern)
	{
		displayModel.setFilter(pattern);
	}

	/**
	 * The model being filtered, as given.
	 */
	public ListModel<?> getListModel()
	{
		return listModel;
	}

	/**
	 * The filtered view of the list model.
	 */
	public FilterableListModel getDisplayListModel()
	{
		return displayModel;
	}
}

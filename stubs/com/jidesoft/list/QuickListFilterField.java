/*
 * A small stand-in for JIDE's commercial QuickListFilterField, which no registry serves.
 * Written from its callers in this program; the text field comes from jide-oss's
 * LabeledTextField.
 */
package com.jidesoft.list;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.jidesoft.swing.LabeledTextField;

/**
 * A text field that filters a list model: the display list model shows only the elements whose
 * text contains the typed text, ignoring case.
 */
public class QuickListFilterField extends LabeledTextField
{
	private final ListModel<?> listModel;
	private final FilterableListModel displayModel;
	private final Timer timer;
	private boolean wildcardEnabled;
	private boolean fromStart;
	private int searchingDelay = 200;

	public QuickListFilterField(ListModel<?> listModel)
	{
		this.listModel = listModel;
		displayModel = new FilterableListModel(listModel);

		timer = new Timer(searchingDelay, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				applyFilter();
			}
		});
		timer.setRepeats(false);

		getTextField().getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				textChanged();
			}

			public void removeUpdate(DocumentEvent e)
			{
				textChanged();
			}

			public void changedUpdate(DocumentEvent e)
			{
				textChanged();
			}
		});
	}

	private void textChanged()
	{
		if(searchingDelay <= 0)
		{
			applyFilter();
		}

		else
		{
			timer.restart();
		}
	}

	private void applyFilter()
	{
		Pattern pattern = null;
		String text = getText();

		if(text != null && !text.isEmpty())
		{
			// With wildcards, * stands for any text, ? for one character and + for one or more.
			StringBuilder regex = new StringBuilder(fromStart ? "^" : "");

			for(char c : text.toCharArray())
			{
				String part = Pattern.quote(String.valueOf(c));
				regex.append(!wildcardEnabled ? part : c == '*' ? ".*" : c == '?' ? "." : c == '+' ? ".+" : part);
			}

			pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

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

	public void setWildcardEnabled(boolean wildcardEnabled)
	{
		this.wildcardEnabled = wildcardEnabled;
	}

	/**
	 * Whether the text must match from the start of an element's text rather than anywhere in it.
	 */
	public void setFromStart(boolean fromStart)
	{
		this.fromStart = fromStart;
	}

	/**
	 * Milliseconds to wait after typing before filtering; 0 filters at once.
	 */
	public void setSearchingDelay(int searchingDelay)
	{
		this.searchingDelay = searchingDelay;
		timer.setInitialDelay(Math.max(searchingDelay, 0));
	}
}

/*
 * The part the stand-ins for JIDE's commercial QuickTableFilterField and QuickListFilterField
 * (grid and list here), which no registry serves, have in common. Written from their callers in
 * this program; the text field comes from jide-oss's LabeledTextField.
 */
package com.jidesoft;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.jidesoft.swing.LabeledTextField;

/**
 * A text field that, once typing stops for the searching delay, hands its text to applyFilter as
 * a pattern that finds it ignoring case (null for no text).
 */
public abstract class FilterTextField extends LabeledTextField
{
	private final Timer timer;
	private boolean wildcardEnabled;
	private boolean fromStart;
	private int searchingDelay = 200;

	protected FilterTextField()
	{
		timer = new Timer(searchingDelay, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				filter();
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

	/**
	 * Shows what the pattern finds; a null pattern shows everything.
	 */
	protected abstract void applyFilter(Pattern pattern);

	private void textChanged()
	{
		if(searchingDelay <= 0)
		{
			filter();
		}

		else
		{
			timer.restart();
		}
	}

	private void filter()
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

		applyFilter(pattern);
	}

	public void setWildcardEnabled(boolean wildcardEnabled)
	{
		this.wildcardEnabled = wildcardEnabled;
	}

	/**
	 * Whether the text must match from the start of a value rather than anywhere in it.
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

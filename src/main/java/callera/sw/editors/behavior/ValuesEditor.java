/*
 * Shows the items of the given list in a table and edits them in place. Subclasses supply three
 * hooks: getCell gives a cell's content, setCell takes the typed text, and newElement makes the
 * item that the plus button appends. Every cell edit, add or remove goes straight into the list
 * and marks the document dirty when there is one. Read the result through getModel, because it
 * first ends any edit still open in a cell.
 */
package callera.sw.editors.behavior;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.explodingpixels.macwidgets.MacIcons;

import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;

/**
 * A table editing the items of a list or map value, with buttons adding and removing items. Each
 * value typed is a number, a boolean or a text, as it reads.
 */
@SuppressWarnings("serial")
abstract class ValuesEditor<E> extends JPanel
{
	protected static final LanguagePack lang = LanguagePack.get();

	private final ArrayList<E> model;
	private final String[] columns;
	private final CalleraDoc doc;
	private final JTable table;

	ValuesEditor(ArrayList<E> model, CalleraDoc doc, String... columns)
	{
		this.model = model;
		this.doc = doc;
		this.columns = columns;

		final AbstractTableModel tableModel = new AbstractTableModel()
		{
			@Override
			public int getRowCount()
			{
				return ValuesEditor.this.model.size();
			}

			@Override
			public int getColumnCount()
			{
				return ValuesEditor.this.columns.length;
			}

			@Override
			public String getColumnName(int column)
			{
				// The column strings are language keys, translated here for the header.
				return lang.get(ValuesEditor.this.columns[column]);
			}

			@Override
			public Object getValueAt(int row, int column)
			{
				return getCell(ValuesEditor.this.model.get(row), column);
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return true;
			}

			@Override
			public void setValueAt(Object value, int row, int column)
			{
				// The editor's value is passed on as plain text, and turning it into a typed value
				// is left to setCell.
				setCell(ValuesEditor.this.model.get(row), column, value.toString());
				changed();
			}
		};

		table = new JTable(tableModel);
		table.setRowHeight(18);

		JButton add = new JButton(MacIcons.PLUS);
		add.addActionListener(e ->
		{
			ValuesEditor.this.model.add(newElement());
			tableModel.fireTableDataChanged();
			changed();
		});

		JButton remove = new JButton(MacIcons.MINUS);
		remove.addActionListener(e ->
		{
			// A value of -1 means no row is selected, so the click does nothing.
			int row = table.getSelectedRow();

			if(row != -1)
			{
				ValuesEditor.this.model.remove(row);
				tableModel.fireTableDataChanged();
				changed();
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));
		buttons.setOpaque(false);
		buttons.add(add);
		buttons.add(remove);

		setOpaque(false);
		setLayout(new BorderLayout());
		add(UI.createScrollPane(table), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(260, 140));
	}

	protected abstract Object getCell(E element, int column);

	protected abstract void setCell(E element, int column, String text);

	protected abstract E newElement();

	/**
	 * The type a typed value is taken as.
	 */
	protected static AttributeType typeOf(String text)
	{
		// The number check runs first, so any text that isFloat accepts is a number. Otherwise
		// only the exact lowercase words true and false give a boolean, so True stays text.
		return VerificationHelper.isFloat(text) ? AttributeType.NUMBER
			: text.equals("true") || text.equals("false") ? AttributeType.BOOLEAN : AttributeType.TEXT;
	}

	/**
	 * The items, as edited.
	 */
	public ArrayList<E> getModel()
	{
		if(table.isEditing())
		{
			// Ends an edit still open in a cell so its text reaches setCell and the list; without
			// this, the value being typed would be missing from the returned list.
			table.getCellEditor().stopCellEditing();
		}

		return model;
	}

	private void changed()
	{
		// The document may be null, as when the attribute sheet builds these editors, and then
		// nothing is marked.
		if(doc != null)
		{
			doc.markAsDirty();
		}
	}
}

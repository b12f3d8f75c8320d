package callera.sw.editors.snippet.vars;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import callera.sw.SW;
import callera.sw.editors.snippet.OkCancelDialog;
import callera.sw.util.UI;

/**
 * A dialog choosing one of the game's resources from a list, shown as soon as it is made. A
 * double click chooses too.
 */
@SuppressWarnings("serial")
abstract class ResourceChooser<T> extends OkCancelDialog
{
	private final JList<T> list;

	ResourceChooser(String title, Collection<T> items, T selected)
	{
		super(SW.get(), title, 300, 400, false);
		list = new JList<T>(items.toArray(newArray(items.size())));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedValue(selected, true);
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2 && list.getSelectedValue() != null)
				{
					setVisible(false);
				}
			}
		});
		open();
	}

	protected abstract T[] newArray(int size);

	@Override
	public JComponent createContentPanel()
	{
		return UI.createScrollPane(list);
	}

	@Override
	protected boolean ok()
	{
		return true;
	}

	/**
	 * The chosen resource, or null when the dialog was cancelled.
	 */
	protected T getChosen()
	{
		return getResult() == 0 ? list.getSelectedValue() : null;
	}
}

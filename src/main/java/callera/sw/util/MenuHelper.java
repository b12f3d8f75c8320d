package callera.sw.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import callera.sw.actions.SAction;
import callera.sw.loc.Mnemonic;

/**
 * Builds menus and menu items: plain and check box items from actions (text and shortcut as in
 * UI.createMenuItem), and items bound to toolbar buttons.
 */
public final class MenuHelper
{
	private MenuHelper()
	{}

	public static JMenu createTopMenu(String text)
	{
		return new JMenu(text);
	}

	public static JMenuItem createMenuItem(SAction a)
	{
		return UI.createMenuItem(a);
	}

	public static JCheckBoxMenuItem createCheckboxMenuItem(SAction a, boolean selected)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
		JMenuItem look = UI.createMenuItem(a);
		item.setText(look.getText());
		item.setToolTipText(look.getToolTipText());
		item.setAccelerator(look.getAccelerator());
		item.setIcon(look.getIcon());
		item.setMinimumSize(look.getMinimumSize());
		item.setSelected(selected);
		return item;
	}

	/**
	 * An item that clicks the button. A toggle button gets a check box item that follows its
	 * selection.
	 */
	public static JMenuItem createBoundMenuItem(AbstractButton b)
	{
		return bind(b instanceof JToggleButton ? new JCheckBoxMenuItem() : new JMenuItem(), b);
	}

	/**
	 * A radio item that clicks the button and follows its selection.
	 */
	public static JRadioButtonMenuItem createBoundRadioMenuItem(AbstractButton b)
	{
		return bind(new JRadioButtonMenuItem(), b);
	}

	private static <T extends JMenuItem> T bind(final T item, final AbstractButton b)
	{
		// The buttons often show only an icon, so the text comes from their action.
		Action a = b.getAction();
		String text = a == null ? b.getToolTipText() : (String) a.getValue(Action.SHORT_DESCRIPTION);
		Mnemonic m = Mnemonic.getMnemonic(text);

		item.setAction(new AbstractAction(m == null ? text : m.value)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				b.doClick(0);
				item.setSelected(b.isSelected());
			}
		});

		item.setSelected(b.isSelected());
		b.addItemListener(e -> item.setSelected(b.isSelected()));
		return item;
	}
}

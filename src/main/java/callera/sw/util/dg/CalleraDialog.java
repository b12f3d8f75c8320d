package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.GroupButton;

/**
 * The base of the program's modal dialogs: a content panel above a button bar. The constructor
 * builds the button bar first (at the bottom, kept in buttonPanel) and then, unless told not to,
 * the content panel; a subclass that builds its fields first adds createContentPanel() itself.
 * Closing the window or pressing Escape calls cancel().
 */
@SuppressWarnings("serial")
public abstract class CalleraDialog extends JDialog
{
	protected JPanel buttonPanel;

	private boolean closeable = true;

	public CalleraDialog(Frame owner, String title, int width, int height)
	{
		this(owner, title, width, height, true);
	}

	public CalleraDialog(Frame owner, String title, int width, int height, boolean addContent)
	{
		this(owner, title, width, height, addContent, false);
	}

	public CalleraDialog(Frame owner, String title, int width, int height, boolean addContent, boolean resizable)
	{
		super(owner, title, true);
		setSize(width, height);
		setResizable(resizable);
		setLocationRelativeTo(owner);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if(closeable)
				{
					cancel();
				}
			}
		});

		getRootPane().registerKeyboardAction(e ->
		{
			if(closeable)
			{
				cancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		buttonPanel = createButtonPanel();

		if(buttonPanel != null)
		{
			add(buttonPanel, BorderLayout.SOUTH);
		}

		if(addContent)
		{
			add(createContentPanel(), BorderLayout.CENTER);
		}
	}

	public abstract JComponent createContentPanel();

	public abstract JPanel createButtonPanel();

	/**
	 * Called when the user closes the dialog without choosing.
	 */
	public abstract void cancel();

	/**
	 * An OK button that calls cancel(), for dialogs that only tell.
	 */
	protected JButton createOkButton()
	{
		JButton okButton = new GroupButton(0);
		okButton.setAction(new AbstractAction(LanguagePack.get().get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		return okButton;
	}

	/**
	 * okButton, given okText and onOk as its action, and a Cancel button that calls cancel(), for
	 * the dialog's button bar.
	 */
	protected AbstractButton[] okCancelButtons(AbstractButton okButton, String okText, Runnable onOk)
	{
		okButton.setAction(new AbstractAction(okText)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onOk.run();
			}
		});

		AbstractButton cancelButton = new GroupButton(0);
		cancelButton.setAction(new AbstractAction(LanguagePack.get().get("globals.cancel"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});

		return new AbstractButton[] {okButton, cancelButton};
	}

	/**
	 * From now on neither the window's close control nor Escape closes the dialog.
	 */
	public void hideCloseButton()
	{
		closeable = false;
	}
}

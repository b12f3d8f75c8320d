package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import callera.sw.SW;
import callera.sw.lnf.Theme;

/**
 * A small borderless window over the main one, closed by its own buttons. Clicking elsewhere or
 * pressing Escape cancels it. A subclass builds its parts in createContents and createButtonBar
 * and calls contentReady() to show it.
 */
@SuppressWarnings("serial")
public abstract class PopupDialog extends JDialog
{
	private boolean closed;

	public PopupDialog()
	{
		super(SW.get());
		setUndecorated(true);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowDeactivated(WindowEvent e)
			{
				// Closing deactivates the window too; that must not cancel after a submit.
				if(!closed)
				{
					cancel();
				}
			}
		});

		getRootPane().registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public abstract JPanel createContents();

	public abstract JPanel createButtonBar();

	/**
	 * Builds the contents and the button bar and shows the popup at its size.
	 */
	public void contentReady()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR));
		panel.add(createContents(), BorderLayout.CENTER);
		panel.add(createButtonBar(), BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setVisible(true);
	}

	/**
	 * Closes the popup after its values were applied.
	 */
	public void submit()
	{
		close();
	}

	/**
	 * Closes the popup without applying anything.
	 */
	public void cancel()
	{
		close();
	}

	private void close()
	{
		if(!closed)
		{
			closed = true;
			dispose();
		}
	}
}

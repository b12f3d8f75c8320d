package callera.sw.util;

import javax.swing.JProgressBar;

/**
 * A percentage bar, 0 to 100, drawn without its own border or background so that it sits on the
 * dialog's colour.
 */
@SuppressWarnings("serial")
public class ProgressBar extends JProgressBar
{
	public ProgressBar()
	{
		super(0, 100);
		setOpaque(false);
		setBorderPainted(false);
	}
}

package callera.sw.editors.scene;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;

/**
 * The status line under the scene canvas: a message on the left and the mouse position in the
 * scene on the right.
 */
@SuppressWarnings("serial")
public final class BottomSceneBar extends JPanel
{
	private final JLabel status = new JLabel(" ");
	private final JLabel position = new JLabel(" ");

	public BottomSceneBar()
	{
		setLayout(new BorderLayout());
		setBackground(Theme.LIGHT_BG_COLOR);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR),
				BorderFactory.createEmptyBorder(2, 8, 2, 8)));
		status.setForeground(Theme.TEXT_COLOR);
		position.setForeground(Theme.TEXT_COLOR);
		add(status, BorderLayout.WEST);
		add(position, BorderLayout.EAST);
	}

	public void setStatus(String text)
	{
		status.setText(text == null || text.isEmpty() ? " " : text);
	}

	public String getStatus()
	{
		return status.getText().trim();
	}

	public void setPosition(int x, int y)
	{
		position.setText(x + ", " + y);
	}
}

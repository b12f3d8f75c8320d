package callera.sw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The splash window: the program's picture with a line of text under it. At start-up it tells
 * what is being loaded until the main window is up; as the about box it shows the version and
 * closes when clicked.
 */
public final class Splash extends JWindow
{
	private final JLabel message;
	
	private Splash(URL image) throws IOException
	{
		// ImageIO reads the picture at once, so a missing or broken file fails here.
		JLabel picture = new JLabel(new ImageIcon(ImageIO.read(image)));
		
		message = new JLabel(" ");
		message.setForeground(Color.WHITE);
		message.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		
		getContentPane().setBackground(Color.DARK_GRAY);
		getContentPane().add(picture, BorderLayout.CENTER);
		getContentPane().add(message, BorderLayout.SOUTH);
	}
	
	/**
	 * Shows the start-up splash. It stays up until disposeSplash.
	 */
	public static Splash displaySplashFirstTime(URL image) throws IOException
	{
		Splash splash = new Splash(image);
		splash.showWith("Callera " + Launcher.CALLERA_VERSION);
		return splash;
	}
	
	/**
	 * Shows the splash as the about box, with the version and build; a click closes it.
	 */
	public static Splash displaySplash(URL image) throws IOException
	{
		final Splash splash = new Splash(image);
		splash.getContentPane().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				splash.disposeSplash();
			}
		});
		splash.showWith("Callera " + Launcher.CALLERA_VERSION + " (Build " + SW.get().getVersion() + ")");
		return splash;
	}
	
	private void showWith(String text)
	{
		setMessage(text);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Shows the text at once, even while the event thread is busy loading.
	 */
	public void setMessage(String text)
	{
		message.setText(text);
		message.paintImmediately(message.getVisibleRect());
	}
	
	public void disposeSplash()
	{
		setVisible(false);
		dispose();
	}
}

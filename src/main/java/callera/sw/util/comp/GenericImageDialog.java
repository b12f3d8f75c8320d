package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.loc.LanguagePack;

/**
 * A modal dialog showing one picture, width by height, framed in a border colour. Clicking the
 * picture opens url in the browser and closes the dialog. "Don't show again" stores false under
 * the session key onceKey, the flag its callers check before showing it. An undecorated dialog
 * has no title bar, only the frame.
 */
public class GenericImageDialog extends JDialog
{
	private static final Logger log = Logger.getLogger(GenericImageDialog.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	public GenericImageDialog(String title, byte[] image, int width, int height, Color border, final String onceKey, final String url, boolean undecorated)
	{
		super((Frame) null, title, true);
		setUndecorated(undecorated);
		
		JLabel picture = new JLabel(new ImageIcon(new ImageIcon(image).getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH)));
		picture.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		picture.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				try
				{
					Desktop.getDesktop().browse(new URI(url));
				}
				
				catch(Exception ex)
				{
					log.error("Could not open " + url, ex);
				}
				
				dispose();
			}
		});
		
		GroupButton never = new GroupButton(0);
		never.setAction(new AbstractAction(lang.get("globals.noshowagain"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Session.instance().put(onceKey, Boolean.FALSE);
				dispose();
			}
		});
		
		GroupButton ok = new GroupButton(0);
		ok.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		
		getRootPane().setBorder(BorderFactory.createLineBorder(border, 3));
		add(picture, BorderLayout.CENTER);
		add(ButtonBarFactory.createButtonBar(this, new GroupButton[] {never}, new GroupButton[] {ok}, 0), BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}

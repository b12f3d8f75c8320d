/*
 * Builds and shows the dialog that follows publishing. A label holds the publish title and message
 * beside the game's own logo or a bundled icon. A play button opens the game's page, and a single
 * continue button only hides the dialog. The share actions build their query strings through
 * encode(). exportSWF() copies the built SWF to a path the user picks. Creating the dialog shows
 * it, and it reads the current game when it is built and again when a button is pressed.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;

/**
 * Displays a message once a game has been published.
 */
public final class PublishFinishDialog extends CalleraDialog
{
    //-------------------------------------------------------------------------
    // Static variables
    //-------------------------------------------------------------------------
    
    /**
     * Used to log messages.
     */
    private static final Logger log = Logger.getLogger(PublishFinishDialog.class);
    
	/**
	 * The language pack for this application.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Default width of the dialog.
	 */
	private static final int WIDTH = 440;
	
	/**
	 * Default height of the dialog.
	 */
	private static final int HEIGHT = 240;
    
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */	
	public PublishFinishDialog()
	{
		// Parented to the main SW window, with an empty title and the fixed 440 by 240 size.
		super(SW.get(), "", WIDTH, HEIGHT, false);
		
        // On Mac OS X the dialog background is left unchanged; other systems get the editor
        // background colour.
        if(!Util.isMacOSX())
        {
            setBackground(Theme.EDITOR_BG_COLOR);
        }
				
		add(createContentPanel(), BorderLayout.CENTER);
		// The content is added and the close button hidden before setVisible, so the dialog first
		// appears complete. Callers never need to show it themselves.
		hideCloseButton();
		setVisible(true);
	}
	
	//-------------------------------------------------------------------------
	// Instance implementations
	//-------------------------------------------------------------------------
    
	/**
	 * Creates the content panel.
	 */
	@Override
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		
		JLabel label = new JLabel("", JLabel.LEFT);
		label.setText(HTML.wrap(new HTML(lang.get("publish.finish.title")).bold().biggerFont() + "<br>" 
				+ "<br>"
				+ lang.get("publish.finish.msg")));
				
		label.setForeground(Theme.TEXT_COLOR);
		
		// The location is joined to the file name with no separator, so it must already end with
		// one. A game without logo.png gets the bundled icon instead.
		String logo = Locations.getCurrentGameLocation() + "logo.png";
		if(new File(logo).exists())
		{
			label.setIcon(new ImageIcon(logo));
		}
		else
		{
			label.setIcon(Loader.loadIcon("res/global/icon64.png"));
		}
		
		label.setIconTextGap(25);
								
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		panel.add(label);
		
		panel.add(Box.createVerticalStrut(25));		
		
		GroupButton b = new GroupButton(4);		
		b.setText(lang.get("publish.play"));
		b.setIcon(Loader.loadIcon("res/global/play.png"));
		b.disableEtching();
		b.setIconTextGap(8);
		b.setTargetHeight(22);
		panel.add(b);
		
		panel.add(Box.createVerticalStrut(10));
		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The game ID is read at click time, so the page opened belongs to whichever game
				// is current then.
				App.showWebpage(Addresses.getGameURL(Game.getGame().getGameID()));
			}		
		});
		
		b = new GroupButton(0);		
		b.setText(lang.get("publish.fb"));
		b.setIcon(Loader.loadIcon("res/global/fb.png"));
		b.disableEtching();
		b.setIconTextGap(8);
		b.setTargetHeight(23);
		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				String url = Addresses.getGameURL(Game.getGame().getGameID());
				// Both the URL and the title are query-encoded, so spaces or an ampersand in the
				// game name cannot split the query string.
				App.showWebpage("https://www.facebook.com/sharer.php?u=" + encode(url) + "&t=" + encode(Game.getGame().getName() + " - I made it with Callera!"));
			}		
		});		

		b = new GroupButton(0);		
		b.setText(lang.get("publish.tweet"));
		b.setIcon(Loader.loadIcon("res/global/tweet.png"));
		b.disableEtching();
		b.setIconTextGap(8);
		b.setTargetHeight(23);
		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				String url = Addresses.getGameURL(Game.getGame().getGameID());
				// The message, game name and URL are encoded together as one parameter, so the
				// URL's own characters cannot end the query early.
				App.showWebpage("http://twitter.com/?status=" + encode("Check out " + Game.getGame().getName() + ", a game I made with Callera! " + url));
			}		
		});
		
		b = new GroupButton(0);		
		b.setText(lang.get("export.swf"));
		b.setIcon(Loader.loadIcon("res/global/swf.png"));
		b.disableEtching();
		b.setIconTextGap(8);
		b.setTargetHeight(23);
		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				exportSWF();
			}		
		});
		
		panel.add(Box.createVerticalGlue());
		
		return panel;
	}
	
	/**
	 * Static, so it can run without a dialog instance. A null file means the chooser was
	 * dismissed, and nothing happens. Otherwise the .swf extension is ensured and the built SWF is
	 * copied over any existing file. The user then sees a done dialog naming the file, and the
	 * file is revealed. An IOException is logged and reported with the file name instead.
	 */
	public static void exportSWF()
	{
        File file = UI.showSaveFileChooser(Game.getGame().getName() + ".swf");
                
		if(file != null)
		{				
	        file = FileHelper.ensureFileEndsWith(file, ".swf");
	        
	        try
	        {
	            FileUtils.copyFile(new File(Locations.getFlashSWFLocation()), file);
	            MessageDialog.showGenericDialog(lang.get("export.swf.done"), lang.get("export.swf.done.loc", new String[]{file.getName()}));
	            FileHelper.revealInExplorer(file);
	        }
	        
	        catch(IOException ex)
	        {
	            log.error(ex.getMessage(), ex);
	            MessageDialog.showErrorDialog(lang.get("export.swf.fail"), file.getName());
	        }
		}			
	}
	
	/**
	 * Encodes a value for use in a URL query.
	 */
	private static String encode(String s)
	{
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run. It rethrows unchecked so callers need no handler.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Creates the button panel.
	 */
	@Override
	public JPanel createButtonPanel()
	{
		JButton okButton = new GroupButton(0);
		// The only button in the bar. Its action goes through cancel(), so continuing and
		// cancelling both just hide the dialog.
		okButton.setAction(new AbstractAction(lang.get("globals.continue"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
		
		return ButtonBarFactory.createButtonBar
		(
		    this,
			new JButton[]{okButton},
				1
		);
	}
			
	/**
	 * Cancels the dialog.
	 */
	@Override
	public void cancel()
	{
		// Only hides the dialog; nothing is released here.
		setVisible(false);
	}
}

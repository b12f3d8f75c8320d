package callera.sw.editors.game.settings;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import callera.sw.editors.game.preloader.PreloaderPage;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;

/**
 * The "Choose Image" button's action of an image setting: lets the user pick an image file, shows
 * it shrunk to fit in the given label and holds it until the page saves it with getLogo().
 */
@SuppressWarnings("serial")
public class GameLogoAction extends AbstractAction
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private JLabel label;
	private final int width;
	private final int height;
	private PreloaderPage page;
	private Image logo;
	
	public GameLogoAction(JLabel label)
	{
		this(label, 120, 90);
	}
	
	/**
	 * The page's preview is refreshed after each image picked.
	 */
	public GameLogoAction(JLabel label, PreloaderPage page)
	{
		this(label);
		this.page = page;
	}
	
	/**
	 * The preview is shrunk to fit width x height.
	 */
	public GameLogoAction(JLabel label, int width, int height)
	{
		super(lang.get("dg.game.logo.choose"));
		this.label = label;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		File file = UI.showOpenImageChooser(lang.get("dg.game.logo.choose"));
		
		if(file == null)
		{
			return;
		}
		
		try
		{
			refresh(ImageUtil.readImage(file));
		}
		catch(IOException ex)
		{
			MessageDialog.showErrorDialog(lang.get("dg.game.logo.error"), file.getName());
			return;
		}
		
		if(page != null)
		{
			page.refresh();
		}
	}
	
	/**
	 * Holds the image (null for none) and shows it in the label.
	 */
	public void refresh(Image img)
	{
		logo = img;
		label.setIcon(img == null ? null : new ImageIcon(ImageUtil.downsize(img, width, height)));
		label.repaint();
	}
	
	public Image getLogo()
	{
		return logo;
	}
	
	/**
	 * Drops the image and the label; the action must not be used afterwards.
	 */
	public void dispose()
	{
		if(label != null)
		{
			label.setIcon(null);
		}
		
		logo = null;
		label = null;
		page = null;
	}
}

/*
 * Renders entries of a game kit list. The icon is the kit folder's logo.png or a default image,
 * and the text is HTML with the kit name in bold over a description read from the kit's game.xml.
 * The constructor places the icon top-left with the text to its right.
 */
package callera.sw.app.lists.game;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

public class KitItemRenderer extends AbstractItemRenderer<String>
{	
	private static final Logger log = Logger.getLogger(KitItemRenderer.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	public KitItemRenderer(int w, int h, int iconWidth, int iconHeight) 
	{
		super(w, h, iconWidth, iconHeight);

		setHorizontalAlignment(SwingConstants.LEFT);
		setVerticalAlignment(SwingConstants.TOP);
		setHorizontalTextPosition(SwingConstants.RIGHT);
		setVerticalTextPosition(SwingConstants.TOP);
		setIconTextGap(10);
		
		// The name is drawn at this size and the description at fontSize - 2, so 4 and 2 here.
		fontSize = 4;
		setFont(Fonts.getPlainFont());
	}
	
	@Override
	public Image fetchIcon(String gameName)
	{	
		// The game location is used as a prefix, and no separator is inserted before the file
		// name.
		String loc = Locations.getGameLocation(gameName) + "logo.png";
		
		File file = new File(loc);
		if(file.exists())
		{
			Image img = new ImageIcon(loc).getImage();
			return icon.prerenderIcon(ImageUtil.getBufferedImage(img));
		}
		
		//blank kit
		if(gameName != null && gameName.equals(lang.get("dg.game.kits.blank")))
		{
			Image img = Loader.loadIcon("res/dialogs/game/icon_default.png").getImage();
			return icon.prerenderIcon(ImageUtil.getBufferedImage(img));
		}
		
		// Any kit without a logo.png gets this default icon.
		Image img = Loader.loadIcon("res/dialogs/game/icon_default.png").getImage();
		return icon.prerenderIcon(ImageUtil.getBufferedImage(img));
	}
	
	@Override
	public String formatText(Object value)
	{
		String gameName = fetchText(value);
		setToolTipText(gameName);
		
		String desc = "";
		
		// The blank kit takes its description from the language pack instead of reading a
		// game.xml.
		if(gameName.equals(lang.get("dg.game.kits.blank")))
		{
			desc = lang.get("dg.game.kits.blank.desc");
		}
		
		else
		{
			try 
			{
				String url = Locations.getGameLocation(gameName);
				// readFileToString without a charset reads with the platform default encoding.
				String xml = FileUtils.readFileToString(new File(url + "game.xml"));
				Document doc = FileHelper.readXMLFromString(xml);
				Element root = doc.getDocumentElement();
				
				// DOM getAttribute yields an empty string when the attribute is absent, and the
				// empty check below turns that into the no-description text.
				desc = root.getAttribute("desc");
				
				// A 100-character description becomes its first 79 characters plus "...", 82
				// characters in all. A description of exactly 80 characters is kept whole.
				if(desc.length() > 80)
				{
					desc = desc.substring(0, 79) + "...";
				}
				else if(desc.length() == 0)
				{
					desc = lang.get("globals.nodesc");
				}
			} 
			catch (IOException ex) 
			{
				// On a read failure desc stays empty, so only the name line has text.
				log.error(ex.getMessage(), ex);
			}
		}
		
		return HTML.wrap(new HTML(gameName).fontSize(fontSize).bold() + "<br>" 
					+ new HTML(desc).fontSize(fontSize - 2));
	}
}

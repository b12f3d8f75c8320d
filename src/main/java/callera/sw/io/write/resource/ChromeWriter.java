package callera.sw.io.write.resource;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import callera.core.lib.Game;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Makes the web app for the Chrome Web Store from the exported Flash game: a zip
 * (Locations.getChromeLocation()) holding manifest.json, a page showing the game, the game and
 * its icons. The store name, description, version and icon files are the game's cws settings.
 */
public final class ChromeWriter
{
	private ChromeWriter()
	{
	}
	
	private static final Logger log = Logger.getLogger(ChromeWriter.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Asks for the store settings, prefilled from the game, and keeps them in the game when
	 * confirmed.
	 * 
	 * @return 0 when confirmed, 2 when cancelled or closed
	 */
	public static int showDialog(Game game)
	{
		JTextField name = new JTextField(game.cwsName, 30);
		JTextField desc = new JTextField(game.cwsDesc, 30);
		JTextField version = new JTextField(game.cwsVersion, 30);
		JTextField icon16 = new JTextField(game.cwsIcon16, 30);
		JTextField icon128 = new JTextField(game.cwsIcon128, 30);
		
		JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
		String[] labels = { "Name", "Description", "Version", "Icon 16x16 (PNG file)", "Icon 128x128 (PNG file)" };
		JTextField[] fields = { name, desc, version, icon16, icon128 };
		
		for(int i = 0; i < fields.length; i++)
		{
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		
		int result = JOptionPane.showConfirmDialog(null, panel, lang.get("publish.chrome.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		
		if(result != JOptionPane.OK_OPTION)
		{
			return JOptionPane.CANCEL_OPTION;
		}
		
		game.cwsName = name.getText().trim();
		game.cwsDesc = desc.getText().trim();
		game.cwsVersion = version.getText().trim();
		game.cwsIcon16 = icon16.getText().trim();
		game.cwsIcon128 = icon128.getText().trim();
		return JOptionPane.OK_OPTION;
	}
	
	/**
	 * Writes the zip and shows it in the file browser. Icon files that don't exist are left out.
	 */
	public static void createChromeApp(Game game, File export)
	{
		File zip = new File(Locations.getChromeLocation());
		
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			JSONObject icons = new JSONObject();
			String[][] iconFiles = { { "16", game.cwsIcon16 }, { "128", game.cwsIcon128 } };
			
			for(String[] icon : iconFiles)
			{
				if(icon[1] != null && new File(icon[1]).isFile())
				{
					add(out, "icon" + icon[0] + ".png", FileUtils.readFileToByteArray(new File(icon[1])));
					icons.put(icon[0], "icon" + icon[0] + ".png");
				}
			}
			
			JSONObject manifest = new JSONObject();
			manifest.put("name", game.cwsName);
			manifest.put("description", game.cwsDesc);
			manifest.put("version", game.cwsVersion);
			manifest.put("icons", icons);
			manifest.put("app", new JSONObject().put("launch", new JSONObject().put("local_path", "index.html")));
			
			String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + game.cwsName.replace("<", "&lt;") + "</title></head>\n" 
				+ "<body style=\"margin:0\"><embed src=\"game.swf\" width=\"" + game.getScreenWidth() + "\" height=\"" + game.getScreenHeight() + "\" type=\"application/x-shockwave-flash\"></body></html>\n";
			
			add(out, "manifest.json", manifest.toString(2).getBytes(StandardCharsets.UTF_8));
			add(out, "index.html", page.getBytes(StandardCharsets.UTF_8));
			add(out, "game.swf", FileUtils.readFileToByteArray(export));
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return;
		}
		
		FileHelper.revealInExplorer(zip);
	}
	
	private static void add(ZipOutputStream out, String name, byte[] data) throws IOException
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}
}

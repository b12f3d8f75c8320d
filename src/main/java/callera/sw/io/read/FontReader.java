/*
 * Builds an EditableFont from a font element and its files in the game's resources folder. read
 * takes one of two paths depending on the prerendered flag. A prerendered font uses the .fnt text
 * as glyph XML and loads a page image and config for each enabled project scale. Any other font
 * keeps that text as its settings and takes its height, row height, alphabet and offsets from
 * attributes. File errors are logged, not thrown: readFile gives "", and an image that fails to
 * load leaves its scale out of the image map.
 */
package callera.sw.io.read;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;
import callera.sw.data.EditableFont;
import callera.sw.util.FileHelper;
import callera.sw.util.gfx.ImageUtil;

/**
 * Reads a font element, as FontWriter writes it. resources/&lt;id&gt;.fnt holds the font's
 * settings, or for a prerendered font its 1x glyph XML; a prerendered font also has its page
 * image and glyph XML per enabled scale, resources/&lt;id&gt;&lt;suffix&gt;.png and .fnt.
 */
public final class FontReader extends AbstractReader
{
	private static final Logger log = Logger.getLogger(FontReader.class);
	
	@Override
	public boolean accepts(String type)
	{
		return type.equals("font");
	}
	
	@Override
	public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		boolean prerendered = readBool(e, "prerendered");
		String text = readFile(r.getID() + ".fnt");
		
		// A prerendered font's .fnt holds glyph XML rather than settings, so the constructor gets
		// "" and the text goes to setXML below. A negative atlasID is raised to 0.
		EditableFont font = new EditableFont(prerendered ? "" : text, name, readString(e, "desc"), readBool(e, "shared"), readInt(e, "oid", -1), 
				Math.max(0, readInt(e, "atlasID", 0)), r);
		
		if(prerendered)
		{
			font.setPrerendered(true);
			font.setXML(text);
			
			EnumMap<Scale, BufferedImage> images = new EnumMap<Scale, BufferedImage>(Scale.class);
			EnumMap<Scale, String> configs = new EnumMap<Scale, String>(Scale.class);
			
			for(Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				// The 1x config reuses the text already read rather than reading the same file
				// again.
				configs.put(scale, scale == Scale.X1 ? text : readFile(r.getID() + scale.getSuffix() + ".fnt"));
				
				try
				{
					images.put(scale, ImageUtil.readRasterImage(IOHelper.getResource("resources/" + r.getID() + scale.getSuffix() + ".png")));
				}
				
				catch(IOException ex)
				{
					log.error("Could not load the " + scale + " image of font " + r.getID(), ex);
				}
			}
			
			// If the 1x image failed to load, setImage is skipped, but the other scales' images
			// and configs are still set.
			if(images.containsKey(Scale.X1))
			{
				font.setImage(images.get(Scale.X1));
			}
			
			font.setScaledImages(images);
			font.setScaledConfigs(configs);
		}
		
		else
		{
			font.setHeight(readInt(e, "height", 0));
			font.setRowHeight(readInt(e, "rowHeight", 0));
			font.setAlphabet(readString(e, "alphabet"));
			font.setOffsets(readString(e, "offsets"));
		}
		
		return font;
	}
	
	/**
	 * @return the file in the game's resources folder, "" when it can't be read
	 */
	private static String readFile(String fileName)
	{
		try
		{
			return FileHelper.readFileToString(IOHelper.getResource("resources/" + fileName));
		}
		
		catch(IOException ex)
		{
			log.error("Could not read font file " + fileName, ex);
			return "";
		}
	}
}

/*
 * Turns an EditableFont into a "font" XML element and also writes the font's files to the location
 * the write type selects. The write method first records the font's attributes. It then writes the
 * root .fnt text: XML for prerendered fonts, the font's text otherwise. When the font's dirty flag
 * calls for it, each enabled scale is regenerated. Prerendered fonts get their stored configs and
 * images; other fonts get Hiero renders and a converted PNG bitmap font, whose metrics are stored
 * on the font before the metric attributes are written. Finally a clean flag is set; an
 * IOException is logged and yields null.
 */
package callera.sw.io.write.resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.sw.Session;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableFont.Face;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.thirdparty.org.newdawn.slick.SlickException;
import callera.thirdparty.org.newdawn.slick.font.GlyphPage;
import callera.thirdparty.org.newdawn.slick.tools.hiero.Hiero;
import callera.thirdparty.pulpcore.assettools.ConvertFontTask;

public final class FontWriter implements AbstractWriter
{
    private static final Logger log = Logger.getLogger(FontWriter.class);
    
    @Override
    public boolean accepts(final Resource r)
    {
        return r instanceof EditableFont;
    }
    
    @Override
    public Element write(final Document document, final Game game, final Resource r, final Reference ref, final IOHelper.WriteType type, final int originalID)
    {
    	boolean saveAsTemp = (type == IOHelper.WriteType.TO_SANDBOX);
    	boolean saveToMemory = false;
    	boolean saveAsForge = type == IOHelper.WriteType.TO_SHARE;
    	
    	try
    	{       
        EditableFont font = (EditableFont) r;

        Element root = document.createElement("font");
        root.setAttribute("id", String.valueOf(font.getID()));
        root.setAttribute("name", font.getName());
        root.setAttribute("desc", font.getDescription());
        root.setAttribute("shared", String.valueOf(font.isShared()));
        root.setAttribute("oid", String.valueOf(font.getOnlineID()));
        root.setAttribute("atlasID", String.valueOf(font.getAtlasID()));       
        root.setAttribute("prerendered", String.valueOf(font.isPrerendered()));
        
        // Sandbox writes check the cache dirty flag and all other types check the disk flag; the
        // clean-up at the end, unlike this check, also treats share writes as cache writes.
        boolean mustWrite;
        if(saveToMemory || saveAsTemp)
        {
        	mustWrite = font.mustWriteToCache();
        }
        else
        {
        	mustWrite = font.mustWriteToDisk();
        }
        
        String loc = Locations.getResourceLocation(game, font, ".fnt", saveAsTemp, saveAsForge);
        
        if(font.isPrerendered())
        {
        	FileHelper.writeStringToFile(loc, font.getXML());
        }
        
        else
		{
        	// Write parameters to the root .fnt file
			FileHelper.writeStringToFile(loc, font.getText());
		}
        
		// X1 is skipped here because the root .fnt for this font was already written at loc above.
		if(font.isPrerendered())
		{
			// Write per-scale metadata files to disk
			for(Scale scale : game.projectScales.getEnabledScales())
			{
				if(scale != Scale.X1)
				{
					writePrerenderedFontConfig(font, scale, saveAsTemp, saveAsForge);
				}
			}
		}
        
			// Files are only regenerated when the chosen dirty flag is set; otherwise the metric
			// attributes below use the values already stored on the font.
			if(mustWrite)
			{
				if(font.isPrerendered())
				{
					// Write per-scale images to disk
					for(Scale scale : Game.getGame().projectScales.getEnabledScales())
					{
						writePrerenderedFontImage(font, scale, saveAsTemp, saveAsForge);
					}
				}
				
				else
				{
					for(Scale scale : Game.getGame().projectScales.getEnabledScales())
					{
						// Each enabled scale gets its own Hiero render in the game's hx folder.
						convertFontHX(font, scale);
					}
				
					//copy ttf to proper location
					if(font.getFace() == EditableFont.Face.CUSTOM && font.getFile() != null)
					{
						// Drops the last four characters, the extension, so "MyFont.ttf" becomes
						// "MyFont" and the copy is named after the file rather than the resource.
						String realFontName = font.getFile().getName().substring(0, font.getFile().getName().length() - 4);
						
						File floc = new File(Locations.getResourceLocation(game, realFontName, ".ttf", saveAsTemp, saveAsForge));
						
						// The copy is skipped when the font file already sits at the destination.
						if(!font.getFile().equals(floc))
						{
							log.info("copy " + font.getFile() + " to " + floc);
							FileUtils.copyFile(font.getFile(), floc);
						}
					//otherwise copy the ttf from the game's resource location and point the font at the copy
					}
					else if(font.getFace() == EditableFont.Face.CUSTOM)
					{
						File fontfile = font.getFile();
						String realFontName = fontfile.getName().substring(0, fontfile.getName().length() - 4);
						
						File oldLoc = new File(Locations.getResourceLocation(game, realFontName, ".ttf", false, false));
						File fontLoc = new File(Locations.getResourceLocation(game, realFontName, ".ttf", saveAsTemp, saveAsForge));
	
						if(!oldLoc.equals(fontLoc))
						{
							log.info("copy " + oldLoc + " to " + fontLoc);
							FileUtils.copyFile(oldLoc, fontLoc);
						}
						
						// The font is repointed at the copy so later renders read from the write
						// location.
						font.setFontFile(fontLoc);
					}
				
					// The bitmap PNG sits beside the root .fnt, under the same resource name.
					String pngLoc = Locations.getResourceLocation(game, font, ".png", saveAsTemp, saveAsForge);
				
					//Convert the .fnt Hiero file to a PNG bitmap font
					ConvertFontTask helper =
						 new ConvertFontTask(loc);
				
					// ConvertFontTask reads the root .fnt at loc and writes the PNG; its metrics
					// are copied onto the font so the attributes below describe the new bitmap.
					helper.writeFont(pngLoc);
					
					font.setHeight(helper.height);
					font.setRowHeight(helper.rowHeight);
					font.setAlphabet(helper.alphabet);
					font.setOffsets(helper.offsets);					
				}
			}
       
       // Prerendered fonts carry their metrics in the per-scale configs, so fixed placeholders are
       // written: height and rowHeight "1", empty alphabet and offsets.
       if(font.isPrerendered())
       {
        root.setAttribute("height", "1");
        root.setAttribute("rowHeight", "1");
        root.setAttribute("alphabet", "");
        root.setAttribute("offsets", "");
       }
       
       else
       {
	        root.setAttribute("height", String.valueOf(font.getHeight()));
	        root.setAttribute("rowHeight", String.valueOf(font.getRowHeight()));
	        root.setAttribute("alphabet", font.getAlphabet());
	        root.setAttribute("offsets", font.getOffsets());
       }
        
        if(saveAsForge)
        {
	        // Copy the font resource to the Share folder.
	        int newID = font.getID();
	        
	        // The ID is swapped to originalID only to build the source path in the normal
	        // location, and it must be restored before the share path is built.
	        font.setID(originalID);
	      
	        File fntLoc = new File(Locations.getResourceLocation(game, font, ".fnt", false, false));
	        
	        font.setID(newID);
	        File fntLoc2 = new File(Locations.getResourceLocation(game, font, ".fnt", false, true));
	        
	        // An existing file in the share folder is left untouched.
	        if(!fntLoc2.exists())
	        {
	        	FileUtils.copyFile(fntLoc, fntLoc2);
	        }
        }
        
        if(saveToMemory || saveAsTemp || saveAsForge)
        {
        	log.debug("Mark font as clean (memory).");
            font.markCacheAsClean();
        }
        
        else
        {
        	log.debug("Mark font as clean (disk).");
            font.markDiskAsClean();
        }
        
        return root;
        
        }
        
        catch(IOException e)
        {
        	log.error(e.getMessage(), e);
        	return null;
        }
    }
    
    /**
     * Renders one scale of a font with Hiero into the session temp folder, then copies out.fnt and
     * out.png into the game's hx folder as font-<id><suffix>.fnt and .png. Serif, sans and mono
     * faces map to bundled TTFs; any other face uses the font's own file, which is set from its
     * resource location when none is set.
     */
    public static void convertFontHX(EditableFont font, Scale scale) throws IOException
    {
		String rootDir =
			Locations.getPath(Locations.getCurrentGameLocation(), "hx");
		
		new File(rootDir).mkdirs();
		
		String hiero = font.toHiero(scale.value);
		
		String builtInLoc = null;
		if(font.getFace() == Face.SERIF)
		{
			builtInLoc = Locations.PREINSTALLED_FONTS + "Neuton.ttf";
		}
		else if(font.getFace() == Face.SANS)
		{
			builtInLoc = Locations.PREINSTALLED_FONTS + "Vera.ttf";
		}
		else if(font.getFace() == Face.MONO)
		{
			builtInLoc = Locations.PREINSTALLED_FONTS + "VeraMono.ttf";
		}
		else if(font.getFile() == null)
		{
			String fontLoc = Locations.getResourceLocation(Game.getGame(), font, "", false, false);
			font.setFontFile(new File(fontLoc));
		}
		
		String tempFontDir = Session.instance().getTempPath() + "/fontwriter/";
		new File(tempFontDir).mkdirs();

		// Smoothing is a static GlyphPage setting, so it is reset before every render to match
		// this font rather than the previous one.
		if(font.isSmoothing())
		{
			GlyphPage.useSmoothing();
		}
		else
		{
			GlyphPage.dontUseSmoothing();
		}
		
		try 
		{
			new Hiero(
				font.getID(),
				hiero,
				builtInLoc == null ? font.getFile().getAbsolutePath() : new File(builtInLoc).getAbsolutePath(),
				tempFontDir,
				font.getSet(),
				font.getCustomAlphabet());
		} 
		
		catch (SlickException e) 
		{
			// Wrapping the SlickException lets callers handle a single IOException type; write
			// logs it and returns null.
			throw new IOException(e);
		}
  	
		File fnt = new File(rootDir + "font-" + font.getID() + scale.getSuffix() + ".fnt");
		File png = new File(rootDir + "font-" + font.getID() + scale.getSuffix() + ".png");

		//Delete any existing output before copying.
		fnt.delete();
		png.delete();

		FileUtils.copyFile(new File(tempFontDir + "out.fnt"), fnt);
		FileUtils.copyFile(new File(tempFontDir + "out.png"), png);
    }
    
    /**
     * Writes the stored config text for one scale to the scale-suffixed .fnt; it does nothing when
     * there are no configs or none for that scale.
     */
    public static void writePrerenderedFontConfig(EditableFont font, Scale scale, boolean saveAsTemp, boolean saveAsForge) throws IOException
    {
    	EnumMap<Scale, String> configs = font.getScaledConfigs();
    		
    	if(configs != null && configs.containsKey(scale))
    	{
    		String loc = Locations.getResourceLocation(Game.getGame(), font, scale.getSuffix() + ".fnt", saveAsTemp, saveAsForge);
			FileHelper.writeStringToFile(loc, configs.get(scale));
    	}
    }
    
    /**
     * Writes the stored image for one scale to the scale-suffixed .png; it does nothing when there
     * are no images or none for that scale.
     */
    public static void writePrerenderedFontImage(EditableFont font, Scale scale, boolean saveAsTemp, boolean saveAsForge) throws IOException
    {
    	EnumMap<Scale, BufferedImage> model = font.getScaledImages();
        			
    	if(model != null && model.containsKey(scale))
    	{
    		String loc = Locations.getResourceLocation(Game.getGame(), font, scale.getSuffix() + ".png", saveAsTemp, saveAsForge);
    		FileHelper.writeToPNG(loc, model.get(scale));
    	}
    }
}

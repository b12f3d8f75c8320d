/*
 * Saves a game project. It writes the icon, splash, tile, preloader and thumbstick images as PNG
 * files into the current game folder. It then builds a DOM document whose root game element holds
 * the project's settings as attributes, plus child sections for scales, folders, packs, groups,
 * input, shapes, autotile formats, atlases and libraries, and writes that document out as
 * game.xml. The public write method drives the whole save. writePNG and its rescaling helpers put
 * every image under Locations.getCurrentGameLocation(), while the ios and hx flags choose where
 * the XML goes. Image sections sit in separate try blocks, so a failed image is logged and the
 * later sections still run.
 */
package callera.sw.io.write;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.input.IControl;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Atlas;
import callera.core.lib.AttributeCategory;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Library;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.GameAttributeWriter;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Holds no state of its own besides the logger. Everything it writes comes from the Game argument,
 * the shared Game.getGame() instance and files on disk.
 */
public final class GameFileWriter
{
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private GameFileWriter() {}
	
	/**
	 * Shared by every method; most failures in this class are logged here rather than thrown to
	 * the caller.
	 */
	private static final Logger log = Logger.getLogger(GameFileWriter.class);
	
	/**
	 * Loads a bundled image through Loader and converts it to a BufferedImage. It is used only to
	 * fill in the default mobile icon and splash images.
	 */
	private static BufferedImage loadIcon(String location) throws IOException
    {
        return ImageUtil.getBufferedImageNoFallback(Loader.loadIcon(location).getImage());
    }
	
	/**
	 * Reads a raster image from a file path resolved against the working directory and converts it
	 * to a BufferedImage. It is used for the default tile and metro splash.
	 */
	private static BufferedImage readImage(String location) throws IOException
    {
        return ImageUtil.getBufferedImageNoFallback(ImageUtil.readRasterImage(new File(location)));
    }
	
	/**
	 * Writes the image as <current game folder><name>.png. A NullPointerException from the
	 * conversion or from ImageIO is rethrown as IOException, so the caller's IOException handlers
	 * log it instead of it escaping write.
	 */
	private static void writePNG(Image image, String name) throws IOException
	{
		try
		{
			ImageIO.write(ImageUtil.getBufferedImageNoFallback(image), "png", new File(Locations.getCurrentGameLocation() + name + ".png"));
		}
		catch(NullPointerException ex)
		{
			throw new IOException(ex);
		}
    }
	
	/**
	 * Scales the image to w by h with GraphicsUtilities.createThumbnail and passes the result to
	 * writePNG, so the same folder and exception handling apply.
	 */
	private static void writeRescaledPNG(Image image, int w, int h, String name) throws IOException
	{
		writePNG(GraphicsUtilities.createThumbnail(ImageUtil.getBufferedImageNoFallback(image), w, h), name);
		
    }
	
	private static void writePNGAtAllResolutions(Image image, String name) throws IOException
	{
		writePNG(image, name + "@4x");
		
		writeRescaledPNG(image,
			image.getWidth(null) / 2,
			image.getHeight(null) / 2,
			name + "@2x");

		writeRescaledPNG(image,
			(int) ((image.getWidth(null) / 4.0f) * 1.5f),
			(int) ((image.getHeight(null) / 4.0f) * 1.5f),
			name + "@1.5x");
		
		writeRescaledPNG(image,
			image.getWidth(null) / 4,
			image.getHeight(null) / 4,
			name);			
    }
	
	/**
	 * Saves the whole game. The ios and hx flags only pick where game.xml goes, with ios winning
	 * if both are set; ios also skips the backup. Image files always go to the current game
	 * folder, whatever the flags say.
	 */
	public static void write(boolean ios, boolean hx, Game game)
	{
		// The backup of the existing game.xml is made before anything is overwritten, and only for
		// a normal (non-iOS) save.
		if(!ios)
		{
			FileHelper.createBackup(Locations.getGameLocation(game) + "game.xml");
		}
		
            try
            {
				//If none set already, load default defaults
				if((game.getIcon() == null && !(new File(Locations.getCurrentGameLocation() + "master-icon.png").exists())))
				{
					game.setIcon(loadIcon("res/mobile/icon.png"));
				}
				
				if(game.getSplash() == null && !new File(Locations.getCurrentGameLocation() + "ios-splash.png").exists())
				{
					game.setSplash(loadIcon("res/mobile/splash.png"));
				}
				
				if(game.getSplash5() == null && !new File(Locations.getCurrentGameLocation() + "ios-splash5.png").exists())
				{
					game.setSplash5(loadIcon("res/mobile/splash5.png"));
				}
				
				if(game.getSplashIpad() == null && !new File(Locations.getCurrentGameLocation() + "ipad-splash.png").exists())
				{
					game.setSplashIpad(loadIcon("res/mobile/splash-ipad.png"));
				}
				
				// The tile and metro splash defaults come from files under data/other through
				// readImage rather than through Loader, and they are stored straight into public
				// fields.
				if(game.metroTile == null && !new File(Locations.getCurrentGameLocation() + "win8-tile.png").exists())
				{
					game.metroTile = readImage("data/other/tile-150x150.png");
				}
				
				if(game.metroSplash == null && !new File(Locations.getCurrentGameLocation() + "win8-splash.png").exists())
				{
					game.metroSplash = readImage("data/other/splash-metro.png");
				}
				
				// The logo is optional: nothing is written when it is null, and a failed write is
				// only logged.
				try
				{
					if(game.getLogo() != null)
					{
						writePNG(game.getLogo(),"logo");
					}
				}
				
				catch(IOException e)
				{     
					log.error(e.getMessage(), e);
				}
				
				
				try
				{
					Image icon = game.getIcon();
					if (null != icon)
					{
                        		// ensureSize gives a 1024x1024 base, and every icon size below is
                        		// downscaled from it. The base itself is saved last as
                        		// master-icon.png, which is the file the default check above looks
                        		// for.
                        		BufferedImage image = ImageUtil.ensureSize(icon, 1024, 1024);
						writeRescaledPNG(image, 144, 144, "ipad-icon");
						writeRescaledPNG(image, 114, 114, "ios-icon");
						writeRescaledPNG(image, 72, 72, "ipad-icon-half");
						writeRescaledPNG(image, 57, 57, "ios-icon-half");
						
						writeRescaledPNG(image, 16, 16, "Icon-16");
						writeRescaledPNG(image, 24, 24, "Icon-24");
						writeRescaledPNG(image, 32, 32, "Icon-32");
						writeRescaledPNG(image, 48, 48, "Icon-48");
						writeRescaledPNG(image, 76, 76, "Icon-76");
						writeRescaledPNG(image, 96, 96, "Icon-96");
						writeRescaledPNG(image, 120, 120, "Icon-120");
						writeRescaledPNG(image, 128, 128, "Icon-128");
						writeRescaledPNG(image, 152, 152, "Icon-152");
						writeRescaledPNG(image, 256, 256, "Icon-256");
						writeRescaledPNG(image, 512, 512, "Icon-512");						
						
						writePNG(image, "master-icon");
                    }

                    // The tile and metro splash are written as they are, with no size enforced.
                    // They share this try with the icons, so an icon write failure also skips
                    // them.
                    if (null != game.metroTile)
                    {
                        writePNG(game.metroTile, "win8-tile");
                    }
					
					if (null != game.metroSplash)
					{
						writePNG(game.metroSplash, "win8-splash");
					}
				}
				catch(IOException e)
				{
					log.error(e.getMessage(), e);
				}   
				
				
				try
				{
					Image splash = game.getSplash();
					if (splash != null)
					{
                        // Each splash is forced to a fixed portrait size, then written at full
                        // size plus smaller copies. All three blocks share one try, so a failure
                        // in an earlier block skips the later ones.
                        BufferedImage image = ImageUtil.ensureSize(splash, 640, 960);
                        writePNG(image, "ios-splash");
                        writeRescaledPNG(image, 320, 480, "ios-splash-half");
                    }

                    Image splash56p = game.getSplash5();
                    if (splash56p != null)
                    {
                        // The 1242x2208 base is saved as ios-splash6p and scaled down to 750x1334
                        // and 640x1136. The file name checked for the default above is
                        // ios-splash5, which is the 640x1136 copy.
                        BufferedImage image = ImageUtil.ensureSize(splash56p, 1242, 2208);
                        writePNG(image, "ios-splash6p");
                        writeRescaledPNG(image, 750, 1334, "ios-splash6");
                        writeRescaledPNG(image,640, 1136, "ios-splash5");
                    }

                    Image splashIpad = game.getSplashIpad();
                    if (splashIpad != null)
                    {
                        BufferedImage image = ImageUtil.ensureSize(splashIpad, 1536, 2048);
                        writePNG(image, "ipad-splash");
                        writeRescaledPNG(image, 768, 1024, "ipad-splash-half");
                    }
				}
				catch(IOException e)
				{  
					log.error(e.getMessage(), e);
				}  
				
				
				try
				{
					//Add game preloader image
					if(game.backgroundImage != null)
					{
						// Written only when set; this image has no default.
						writePNG(game.backgroundImage, "preloader");
					}
				}
				
				catch(IOException e)
				{     
					log.error(e.getMessage(), e);
				}
				
				try
				{
					//Add thumbstick images, falling back to the bundled defaults
					if(game.innerThumbstick != null)
					{
						// A custom thumbstick is written at all four resolutions. Otherwise the
						// bundled files are copied, and both branches produce the same four file
						// names.
						writePNGAtAllResolutions(game.innerThumbstick, "inner-joystick");
					}
					else
					{
						// FileUtils.copyFile overwrites an existing target file. A missing bundled
						// file throws and skips the remaining copies in this try.
						FileUtils.copyFile(new File("data/ios/inner-joystick@4x.png"), new File(Locations.getCurrentGameLocation() + "inner-joystick@4x.png"));
						FileUtils.copyFile(new File("data/ios/inner-joystick@2x.png"), new File(Locations.getCurrentGameLocation() + "inner-joystick@2x.png"));
						FileUtils.copyFile(new File("data/ios/inner-joystick@1.5x.png"), new File(Locations.getCurrentGameLocation() + "inner-joystick@1.5x.png"));
						FileUtils.copyFile(new File("data/ios/inner-joystick.png"), new File(Locations.getCurrentGameLocation() + "inner-joystick.png"));
					}
					
					if(game.outerThumbstick != null)
					{
						writePNGAtAllResolutions(game.outerThumbstick, "outer-joystick");
					}
					else
					{
						FileUtils.copyFile(new File("data/ios/outer-joystick@4x.png"), new File(Locations.getCurrentGameLocation() + "outer-joystick@4x.png"));
						FileUtils.copyFile(new File("data/ios/outer-joystick@2x.png"), new File(Locations.getCurrentGameLocation() + "outer-joystick@2x.png"));
						FileUtils.copyFile(new File("data/ios/outer-joystick@1.5x.png"), new File(Locations.getCurrentGameLocation() + "outer-joystick@1.5x.png"));
						FileUtils.copyFile(new File("data/ios/outer-joystick.png"), new File(Locations.getCurrentGameLocation() + "outer-joystick.png"));
					}
				}
				
				catch(IOException e)
				{     
					log.error(e.getMessage(), e);
				}
				
	            // The root element takes the flat settings as attributes. Numbers, booleans and
	            // enums are stored through String.valueOf or toString, so reading them back means
	            // parsing those string forms.
	            Document document = FileHelper.newDocument();
	    	    Element root = document.createElement("game");	    	
	    	    root.setAttribute("name", game.getName());
	    	    root.setAttribute("desc", game.getDescription());
				root.setAttribute("format", game.getFormatVersion().toString());
	    	    root.setAttribute("width", String.valueOf(game.getScreenWidth()));
	    	    root.setAttribute("height", String.valueOf(game.getScreenHeight()));
	    	    root.setAttribute("awidth", String.valueOf(game.getWebScaledWidth()));
	    	    root.setAttribute("aheight", String.valueOf(game.getWebScaledHeight()));
	    	    // scale and desktopScaleMode are always written as the constant 1, and checksum as
	    	    // the constant none, whatever the Game holds.
	    	    root.setAttribute("scale", "1");
	    	    root.setAttribute("desktopScaleMode", "1");
				root.setAttribute("physicsMode", String.valueOf(game.physicsMode));
	    	    root.setAttribute("kit", String.valueOf(game.isKit()));
	    	    root.setAttribute("author", game.getAuthor());
	    	    root.setAttribute("gameid", String.valueOf(game.getGameID()));
	    	    root.setAttribute("checksum", "none");
	    	    // The default scene ID is written twice, under default and defaultSceneID, with
	    	    // the same value.
	    	    root.setAttribute("default", String.valueOf(game.getDefaultScene()));
	    	    root.setAttribute("defaultSceneID", String.valueOf(game.getDefaultScene()));
	    	    root.setAttribute("ngID", game.ngID);
	    	    root.setAttribute("ngKey", game.ngKey);
	    	    root.setAttribute("cpmID", game.cpmID);
	    	    root.setAttribute("whirlKey", game.whirlKey);
	    	    root.setAttribute("swfloc", game.swfLoc);
	    	    root.setAttribute("preloaderstyle", String.valueOf(game.preloaderStyle));
	    	    root.setAttribute("swfX", String.valueOf(game.swfX));
	    	    root.setAttribute("swfY", String.valueOf(game.swfY));
	    	    root.setAttribute("swfWidth", String.valueOf(game.swfWidth));
	    	    root.setAttribute("swfHeight", String.valueOf(game.swfHeight));
	    	    root.setAttribute("cws-name", game.cwsName);
	    	    root.setAttribute("cws-desc", game.cwsDesc);
	    	    root.setAttribute("cws-version", game.cwsVersion);
	    	    root.setAttribute("cws-icon16", game.cwsIcon16);
	    	    root.setAttribute("cws-icon128", game.cwsIcon128);
	    	    root.setAttribute("p12", game.p12);
	    	    root.setAttribute("p12pwd", game.p12Password);
	    	    root.setAttribute("prov-store", game.mobileProvisionStore);
	    	    root.setAttribute("prov-adhoc", game.mobileProvisionAdHoc);
	    	    root.setAttribute("androidCert", game.androidCert);
	    	    root.setAttribute("androidPassword", game.androidPassword);
	    	    root.setAttribute("androidAlias", game.androidAlias);
	    	    root.setAttribute("androidPublicKey", game.androidPublicKey);
	    	    // Colors are saved as the packed ARGB int from getRGB(), so they can be negative.
	    	    // Opaque white is 0xFFFFFFFF, which is written as -1.
	    	    root.setAttribute("backgroundColor", String.valueOf(game.backgroundColor.getRGB()));
	    	    root.setAttribute("barColor", String.valueOf(game.barColor.getRGB()));
	    	    root.setAttribute("barBackgroundColor", String.valueOf(game.barBackgroundColor.getRGB()));
	    	    root.setAttribute("borderColor", String.valueOf(game.borderColor.getRGB()));
	    	    root.setAttribute("borderThickness", String.valueOf(game.borderThickness));
	    	    root.setAttribute("barWidth", String.valueOf(game.barWidth));
	    	    root.setAttribute("barHeight", String.valueOf(game.barHeight));
	    	    root.setAttribute("barLocation", String.valueOf(game.barLocation));
	    	    root.setAttribute("barOffsetX", String.valueOf(game.barOffsetX));
	    	    root.setAttribute("barOffsetY", String.valueOf(game.barOffsetY));
	    	    root.setAttribute("barOffsetXPhone", String.valueOf(game.barOffsetXPhone));
	    	    root.setAttribute("barOffsetYPhone", String.valueOf(game.barOffsetYPhone));
	    	    root.setAttribute("barScalePhone", String.valueOf(game.barScalePhone));
	    	    root.setAttribute("barOffsetXTablet", String.valueOf(game.barOffsetXTablet));
	    	    root.setAttribute("barOffsetYTablet", String.valueOf(game.barOffsetYTablet));
	    	    root.setAttribute("barScaleTablet", String.valueOf(game.barScaleTablet));
	    	    root.setAttribute("authorURL", game.authorURL);
	    	    root.setAttribute("lockURL", game.lockURL);
	    	    root.setAttribute("splashStyle", String.valueOf(game.splashStyle));
	    	    root.setAttribute("appName", game.appName);
	    	    root.setAttribute("bundleID", game.bundleID);
	    	    root.setAttribute("macBundleID", game.macBundleID);
	    	    root.setAttribute("windowsBundleID", game.windowsBundleID);
                root.setAttribute("windowsAppName", game.windowsAppName);
                root.setAttribute("windowsAuthor", game.windowsAuthor);
	    	    root.setAttribute("metroColor", String.valueOf(game.metroColor.getRGB()));
	    	    root.setAttribute("bundleVersion", game.bundleVersion);
	    	    root.setAttribute("internalVersion", String.valueOf(game.internalVersion));
	    	    root.setAttribute("internalVersionIOS", String.valueOf(game.internalVersionIOS));
	    	    root.setAttribute("orientation", String.valueOf(game.orientation));
	    	    root.setAttribute("defaultFramerate", String.valueOf(game.defaultFramerate));
	    	    root.setAttribute("accelFramerate", String.valueOf(game.accelFramerate));
	    	    root.setAttribute("appType", String.valueOf(game.appType));
				// The four max-scale values are read from the shared Game.getGame() instance, not
				// from the game argument. They match the saved game only when the two are the same
				// object.
				root.setAttribute("maxScaleWeb", Game.getGame().webScales.getMaxScale().toString());
				root.setAttribute("maxScaleDesktop", Game.getGame().desktopScales.getMaxScale().toString());
				root.setAttribute("maxScaleIOS", Game.getGame().iOSScales.getMaxScale().toString());
				root.setAttribute("maxScaleAndroid", Game.getGame().androidScales.getMaxScale().toString());
				root.setAttribute("scaleModeWeb", String.valueOf(game.scaleModeWeb));
				root.setAttribute("scaleModeDesktop", String.valueOf(game.scaleModeDesktop));
				root.setAttribute("scaleModeIOS", String.valueOf(game.scaleModeIOS));
				root.setAttribute("scaleModeAndroid", String.valueOf(game.scaleModeAndroid));
				root.setAttribute("webScale", game.webScale.toString());
				root.setAttribute("desktopScale", game.desktopScale.toString());
				root.setAttribute("startInFullScreenDesktop", String.valueOf((game.startInFullScreenDesktop)));
				root.setAttribute("startInFullScreenWeb", String.valueOf((game.startInFullScreenWeb)));
	    	    root.setAttribute("deviceOS", game.deviceOS);
	    	    root.setAttribute("simulatorOS", game.simulatorOS);
	    	    root.setAttribute("androidMinVersion", String.valueOf(game.androidMinVersion));
	    	    root.setAttribute("androidTargetVersion", String.valueOf(game.androidTargetVersion));
	    	    root.setAttribute("enablePurchases", String.valueOf(game.enablePurchases));
	    	    root.setAttribute("enableGPG", String.valueOf(game.enableGPG));
	    	    root.setAttribute("showAds", String.valueOf(game.showAds));
	    	    root.setAttribute("adsPosition", String.valueOf(game.adsPosition));
	    	    root.setAttribute("disableBackButton", String.valueOf(game.disableBackButton));
	    	    root.setAttribute("useGlossyIcon", String.valueOf(game.useGlossyIcon));
	    	    root.setAttribute("autoRotate", String.valueOf(game.autoRotate));
	    	    root.setAttribute("multitouch", String.valueOf(game.multitouch));
	    	    root.setAttribute("products", game.products);
	    	    root.setAttribute("googleAppID", game.googleAppID);
	    	    root.setAttribute("atlasBindingDefault", String.valueOf(game.atlasBindingDefault));
	    	    root.setAttribute("bindAllAtlasesDefault", String.valueOf(game.bindAllAtlasesDefault));
	    	    root.setAttribute("antialias", String.valueOf(game.antialias));
	    	    root.setAttribute("pixelsnap", String.valueOf(game.pixelsnap));
				root.setAttribute("telemetry", String.valueOf(game.telemetry));
				root.setAttribute("haxeExtras", game.haxeExtras);
				root.setAttribute("openflExtras", game.openflExtras);

	    	    // onlineID is left out entirely when it equals -1.
	    	    if(game.getOnlineID() != -1)
	    	    {
	    	    	root.setAttribute("onlineID", String.valueOf(game.getOnlineID()));
				}
	    	    
	    	    // The root is attached before its child sections are added. DOM allows either
	    	    // order, and the tree is serialised only at the end.
	    	    document.appendChild(root);
	    root.appendChild(writeExtensions(game, document));
	    
	    // Scale writing has its own DOMException handler. On failure the error is logged, any
	    // scale sections already appended stay in place, and the rest of the save continues.
	    try
			{
        		Element scales = document.createElement("scales");
        		// Writes a catalogue of every Game.Scale. id is the value's position in values(),
        		// size is its value field, and both name and detailed get its name field.
        		for (int r = 0; r < Game.Scale.values().length; r++)
        		{
        			Element e = document.createElement("scale");
        			e.setAttribute("id", String.valueOf(r));
        			e.setAttribute("size", String.valueOf(Game.Scale.values()[r].value));
        			e.setAttribute("name", Game.Scale.values()[r].name);
        			e.setAttribute("detailed", Game.Scale.values()[r].name);
        			scales.appendChild(e);
        		}
        		root.appendChild(scales);
                
                // Each target gets its own list of enabled flags from writeScales, in the order
                // project, web, desktop, iOS, Android.
                Element project = document.createElement("projectScales");                
                writeScales(document, project, game.projectScales);
                root.appendChild(project);
                
                Element web = document.createElement("webScales");                
                writeScales(document, web, game.webScales);
                root.appendChild(web);
                
                Element desktop = document.createElement("desktopScales");                
                writeScales(document, desktop, game.desktopScales);
                root.appendChild(desktop);
                
                Element iOS = document.createElement("iOSScales");                
                writeScales(document, iOS, game.iOSScales);
                root.appendChild(iOS);
                
                Element android = document.createElement("androidScales");                
                writeScales(document, android, game.androidScales);
                root.appendChild(android);
			}
			catch(DOMException ex)
			{
				log.error("Error saving scales", ex);
			}
	    	    
	    	    // Folders are written as group elements, with one r child per child ID in
	    	    // getChildren() order.
	    	    Element folders = document.createElement("folders");
	    	    for(Folder folder : game.getFolders().getAllFolders())
	    	    {
	    	    	Element e = document.createElement("group");
	    	    	e.setAttribute("id", String.valueOf(folder.getID()));
	    	    	e.setAttribute("name", folder.getName());
	    	    	e.setAttribute("desc", folder.getDescription());
	    	    	e.setAttribute("type", folder.getType());

	    	    	for(Integer i : folder.getChildren())
	    	    	{
	    	    		Element child = document.createElement("r");
	    	    		child.setAttribute("id", i.toString());
	    	    		e.appendChild(child);
	    	    	}
	    	    	
	    	    	// A folder icon goes to folder-<id>.png. A failure is logged as a warning
	    	    	// without the exception, and the folder element is still written.
	    	    	Image icon = folder.getIcon();
	    	    	if(icon != null)
	    	    	{
	    	    		try
	    	    		{
	    	    			writePNG(icon, "folder-" + folder.getID());
	    	    		}
	    	    		catch(IOException ex)
	    	    		{
	    					log.warn("Unable to write out Folder icon for: " + folder.getName());
	    	    		}			
	    	    	}
	    	    	
	    	    	folders.appendChild(e);
	    	    }
	    	    
	    	    root.appendChild(folders);
	    	    
	    	    Element packs = document.createElement("packs");
	    	    
	    	    for(Pack p : game.getResourcePacks())
    	    	{
        	    	packs.appendChild(writePack(p, document));
	    	    }
	    	    
	    	    root.appendChild(packs);
	    	    
	    	    // An element is built for each actor group, but only non-default groups are
	    	    // appended, so default groups never appear in the file.
	    	    Element groups = document.createElement("groups");
	    	    for(ActorGroup group : game.getActorGroups().values())
	    	    {
	    	    	Element e = document.createElement("group");
	    	    	e.setAttribute("id", String.valueOf(group.getID()));
	    	    	e.setAttribute("name", group.getName());
	    	    	e.setAttribute("desc", group.getDescription());
	    	    	
	    	    	if(!group.isDefault())
	    	    	{
	    	    		groups.appendChild(e);
	    	    	}
	    	    }
	    	    root.appendChild(groups);
	    	    
	    	    Element cgroups = document.createElement("cgroups");
	    	    // A collision pair is kept only when both of its group IDs are keys in
	    	    // getActorGroups(); a pair that names a missing group is dropped from the saved
	    	    // file.
	    	    for(CollisionGroup group : game.getCollisionGroups())
	    	    {
	    	    	Element e = document.createElement("cgroup");
	    	    	e.setAttribute("g1", String.valueOf(group.getGroup1()));
	    	    	e.setAttribute("g2", String.valueOf(group.getGroup2()));
	    	    	
	    	    	if(game.getActorGroups().containsKey(group.getGroup1()) && game.getActorGroups().containsKey(group.getGroup2()))
	    	    	{
	    	    		cgroups.appendChild(e);
	    	    	}
	    	    }
	    	    root.appendChild(cgroups);
	    	    
	    	    Element input = document.createElement("input");
	    	    // vk holds the first key code and keyname its Util.javaToHXKey translation. vks
	    	    // lists all key codes joined with commas, so keys 37 and 65 give 37,65.
	    	    for(IControl control : game.getNewController().values())
	    	    {
	    	    	Element e = document.createElement("key");
	    	    	e.setAttribute("name", control.getName());
	    	    	e.setAttribute("vk", String.valueOf(control.getKey(0)));
	    	    	e.setAttribute("keyname", Util.javaToHXKey(control.getKey(0)));
	    	    	e.setAttribute("id", String.valueOf(control.getID()));	    
	    	    	e.setAttribute("vks", StringUtils.join(control.getKeys(), ","));
	    	    	input.appendChild(e);
	    	    }
	    	    root.appendChild(input);
	    	    
	    	    Element attCats = document.createElement("attcats");
	    	    for(AttributeCategory cat : game.getAttributeCategories().values())
	    	    {
	    	    	Element e = document.createElement("cat");
	    	    	e.setAttribute("id", String.valueOf(cat.getID()));
	    	    	e.setAttribute("name", cat.getName());
	    	    	attCats.appendChild(e);
	    	    }
	    	    root.appendChild(attCats);
	    	    
	    	    // Each kit property value goes through String.valueOf, so a null value is saved as
	    	    // the text null.
	    	    Element props = document.createElement("props");
	    	    for(String name : game.getKitProperties().keySet())
	    	    {
	    	    	Element e = document.createElement("p");
	    	    	e.setAttribute("name", name);
	    	    	e.setAttribute("value", String.valueOf(game.getKitProperties().get(name)));
	    	    	props.appendChild(e);
	    	    }
	    	    
	    	    root.appendChild(props);
	    	    // GameAttributeWriter builds the game attributes element using this same document.
	    	    root.appendChild(GameAttributeWriter.write(document, game));
	    	    
	    	    Element collisions = document.createElement("collisions");
	    	    for(Integer i : game.getShapeMap().keySet())
	    	    {
	    	    	// Each shape map entry is cast to ShapeEntry to reach its shape and name.
	    	    	ShapeDef shape = ((ShapeEntry) game.getShapeMap().get(i)).getShape();
	    		    String type = "";	    	    	
	    	    	
	    		    // The element name comes from the shape class: circle for CircleDef, poly for
	    		    // PolygonDef. Circles then get their radius as r, and polygons get their
	    		    // vertex list as pts.
	    		    if(shape instanceof CircleDef)
	    		    {
	    				type = "circle";
	    		    }
	    		    
	    		    else if(shape instanceof PolygonDef)
	    		    {
	    		    	type = "poly";
	    		    }
	    	    	
	    		    Element sNode = document.createElement(type);
	        	    	sNode.setAttribute("id", i.toString());
	        	    	sNode.setAttribute("name", ((ShapeEntry) game.getShapeMap().get(i)).getName());
	
		    	    if(shape instanceof CircleDef)
		    	    {
		    	    	CircleDef c = (CircleDef) shape;
			    	    	sNode.setAttribute("r", String.valueOf(c.radius));
		    	    }
		    	    else if(shape instanceof PolygonDef) 
		    	    {
		    	    	PolygonDef p = (PolygonDef) shape;
		    		    StringBuilder data = new StringBuilder();
		    		    Vec2[] pts = p.getVertexArray();
		    			
		    		    // The separator is appended only when another vertex follows, so there is
		    		    // no trailing #. Three vertices give x1,y1#x2,y2#x3,y3.
		    		    for(int n = 0; n < pts.length; n++)
		    		    {
		    		    	data.append(pts[n].x).append(",").append(pts[n].y);
		    		    	
		    		    	if(n + 1 < pts.length)
		    		    	{
		    		    		data.append("#");
		    		    	}
		    		    }
	
		    		    sNode.setAttribute("pts", data.toString());
		    	    }	    	    	
	
		    	    collisions.appendChild(sNode);
	    	    }
	    	    
	    	    root.appendChild(collisions);
	    	    
	    	    Element autotileFormats = document.createElement("autotileFormats");
	    	    // Each autotile format becomes a format element with one autotile child per
	    	    // animation index. Each child holds that index's corners and the set of flags from
	    	    // 0 to 255 that map to it.
	    	    for(Integer i : game.getAutotileFormats().keySet())
	    	    {
					AutotileFormat atf = game.getAutotileFormat(i);
					
					Element format = document.createElement("format");
					format.setAttribute("id", "" + atf.id);
					format.setAttribute("name", atf.name);
					format.setAttribute("across", "" + atf.tilesAcross);
					format.setAttribute("down", "" + atf.tilesDown);
					
					for(int animIndex=0; animIndex < atf.autotileArrayLength; animIndex++)
					{
					    AutotileFormat.Corners corners = atf.animCorners[animIndex];
					    //Collapse the flags that map to this index into ranges, e.g. "0-3,7"
					    String flagRange = "";
					    // low is the first flag of the current run, or -1 outside a run. A run's
					    // start is appended when the run opens, and its end only when it closes
					    // after more than one flag. If flags 0 to 3 and 7 match, flag 0 opens a
					    // run, flag 4 closes it as 0-3, and flag 7 opens a run that flag 8 closes
					    // as a single value, giving 0-3,7.
					    int low = -1;
					    // Reads atf.animIndex at every flag from 0 to 255, so that array needs at
					    // least 256 entries.
					    for(int flag = 0; flag <= 255; flag++)
					    {
							if(atf.animIndex[flag] == animIndex)
							{
								if(low == -1)
								{
									low = flag;
									
									if(!flagRange.isEmpty())
									{
										flagRange += ",";
									}
									flagRange += low;
								}
							}
							else if(low != -1)
							{
								if(low < (flag - 1))
								{
									flagRange += "-" + (flag - 1);
								}
								low = -1;
							}
					    }
					    // A run still open after flag 255 is closed here. A run that started below
					    // 255 gets -255, while a run of just 255 stays as 255.
					    if(low != -1 && low < 255)
					    {
							flagRange += "-255";
					    }
					    
					    Element autotile = document.createElement("autotile");
					    // The corners are serialised by their own toXMLString.
					    autotile.setAttribute("corners", corners.toXMLString());
					    autotile.setAttribute("flag", flagRange);
					    
					    format.appendChild(autotile);
					}
					
					autotileFormats.appendChild(format);
	    	    }
	    	    
	    	    root.appendChild(autotileFormats);
	    	    
	    	    // Atlas members are the IDs of the resources assigned to the atlas, each followed
	    	    // by a comma. IDs 4 and 9 give 4,9, and an atlas with no resources gives an empty
	    	    // string.
	    	    Element atlases = document.createElement("atlases");
	    	    for(Atlas a : game.getAtlases().values())
	    	    {
	    	    	Element e = document.createElement("atlas");
	    	    	e.setAttribute("id", String.valueOf(a.getAtlasID()));
	    	    	e.setAttribute("name", a.getName());
	    	    	e.setAttribute("desc", a.getDescription());
	    	    	e.setAttribute("allScenes", String.valueOf(a.isEveryScene()));
	    	    	e.setAttribute("pvr", String.valueOf(a.isPVR()));
				e.setAttribute("resize", String.valueOf(a.getResizeMethod()));
				e.setAttribute("target", String.valueOf(a.getTarget()));
				e.setAttribute("dirty", String.valueOf(a.isDirty()));
	    	    	
	    	    	StringBuilder members = new StringBuilder();
	    	    	ArrayList<Resource> children = game.getResourcesForAtlas(a.getAtlasID());
	    	    	for(Resource r : children)
	            	{
	        	    	members.append(r.getID()).append(",");
	            	}
	            	e.setAttribute("members", members.toString());
	    	    	
	    	    	atlases.appendChild(e);
	    	    }
	    	    
	    	    root.appendChild(atlases);
	    	    
	    	    Element libraries = document.createElement("libraries");
	    	    for(Library lib : game.getLibraries().values())
	    	    {	    	    	
					Element e = document.createElement("library");
					e.setAttribute("id", String.valueOf(lib.getID()));
					e.setAttribute("name", lib.getName());
					e.setAttribute("fileName", lib.getFileName());
					e.setAttribute("type", lib.getType());
					e.setAttribute("imports", lib.getImportList());
					try
					{
						// When a library has a file, it is copied into the game. Flash and iOS
						// libraries go under the libraries/flash or libraries/ios path; for other
						// types newLoc stays empty, so the target is the bare file name. The copy
						// runs only when the current file differs from the target, and the library
						// is then repointed to the copy, so later saves find it in place and skip
						// the copy.
						if(lib.getLibraryFile() != null)
						{
							String newLoc = "";
							if(lib.getType().equals("Flash"))
							{
								newLoc = Locations.getGamePath(Game.getGame(), "libraries", "flash");
								File fLoc = new File(newLoc);
	    					    fLoc.mkdirs();
							}
							else if(lib.getType().equals("iOS"))
							{
								newLoc = Locations.getGamePath(Game.getGame(), "libraries", "ios");
								File fLoc = new File(newLoc);
	    					    fLoc.mkdirs();
							}
							
							if(lib.getFileName() != null && !lib.getFileName().isEmpty())
							{
								newLoc += lib.getFileName();
								File fLoc = new File(newLoc);
								
								if(!lib.getLibraryFile().equals(fLoc))
								{
						    	    log.info("copy " + lib.getLibraryFile() + " to " + newLoc);
	    						    FileUtils.copyFile(lib.getLibraryFile(), fLoc); 
	    						    lib.setLibraryFile(fLoc);
								}
							}
						}
					}
					catch(IOException ex)
					{
						// A failed copy is logged at info level, and the library element is still
						// written with its earlier settings.
						log.info("Failed to copy library over.", ex);
					}
					libraries.appendChild(e);
				}
	    	    root.appendChild(libraries);
	    	    
	    	    File loc;
	    	    // ios takes priority over hx. With neither flag set, game.xml goes back into the
	    	    // game folder that was backed up at the start.
	    	    if(ios)
				{
					loc = new File(Locations.getIOSProjectDir(game) + "game.xml");
				}
				else if (hx)
				{
					loc = new File(Locations.getHXProjectDir(game) + "game.xml");
	    	    }
				else
				{
					loc = new File(Locations.getGameLocation(game) + "game.xml");
				}
	    	    
	    	    // Serialises the finished tree. An IOException here is logged by the outer catch,
	    	    // like the earlier default-loading failures.
	    	    FileHelper.writeXMLToFile(document, loc);
	            }
            catch(IOException e)
            {
				log.error(e.getMessage(), e);
            }
    	    }

    	    /**
    	     * Builds the exts element with one e child per extension, in the iteration order of
    	     * getExtensions().values().
    	     */
    	    public static Element writeExtensions(Game g, Document document)
    	    {
    	    	Element e = document.createElement("exts");
        	    for(ExtensionInstance inst : g.getExtensions().values())
        	    {
        	    	e.appendChild(writeExtension(inst, document));
        	    }
        	    return e;
    	    }
    	    
    	    /**
    	     * Stores only the extension's ID and enabled flag.
    	     */
    	    public static Element writeExtension(ExtensionInstance inst, Document document)
    	    {
    	    	Element e = document.createElement("e");
    	    	e.setAttribute("id", inst.getExtensionID());
    	    	e.setAttribute("enabled", String.valueOf(inst.isEnabled()));
    	    	return e;
	    }
	    
	    /**
	     * Builds a pack element with its resource and snippet ID lists. As a side effect it writes
	     * the pack icon to pack-<id>.png in the current game folder.
	     */
	    public static Element writePack(Pack p, Document document)
	    {
	    	Element e = document.createElement("pack");
	    	e.setAttribute("id", String.valueOf(p.getID()));
	    	e.setAttribute("name", p.getName());
	    	e.setAttribute("desc", p.getDescription());
	    	e.setAttribute("oid", String.valueOf(p.getOnlineID()));
			
			//Resources and snippets, comma-separated
			StringBuilder rList = new StringBuilder();
			StringBuilder sList = new StringBuilder();
			// counter tracks the position so the loop breaks right after the last ID, leaving no
			// trailing comma. Resources 3, 5 and 8 give 3,5,8, and an empty list gives an empty
			// string.
			int counter = 0;
			for (int i : p.getResourceList())
			{
				rList.append(i);
				if (counter == p.getResourceList().size() - 1)
				{
					break;
				}
				rList.append(",");
				counter++;
			}
			// Reset so the snippet list is joined the same way.
			counter = 0;
			for (int i : p.getSnippetList())
			{
				sList.append(i);
				if (counter == p.getSnippetList().size() - 1)
				{
					break;
				}
				sList.append(",");
				counter++;
			}
			e.setAttribute("resources", rList.toString());

			e.setAttribute("snippets", sList.toString());
	    	
	    	Image icon = p.getIcon();
	    	if(icon != null)
	    	{
	    		try
	    		{
	    			writePNG(icon, "pack-" + p.getID());
	    		}
	    		catch(IOException ex)
	    		{
					// A failed icon write is logged as a warning, and the pack element is still
					// returned.
					log.warn("Unable to write out Pack icon for: " + p.getName(), ex);
	    		}			
	    	}
	    	
	    	return e;
	    }
	    
	    /**
	     * Writes one scale element per Game.Scale value, in enum order, with its name and whether
	     * the given settings enable it. The caller creates the parent element and attaches it to
	     * the root.
	     */
	    private static void writeScales(Document document, Element parent, Game.ScaleSettings scales)
	    {
	    	for (Game.Scale scale : Game.Scale.values())
	    	{
	    		Element s = document.createElement("scale");
	    		s.setAttribute("name", scale.name);
	    		s.setAttribute("enabled", String.valueOf(scales.isScaleEnabled(scale)));
	    		
	    		parent.appendChild(s);
	    	}
	    }
}

/*
 * Supplies the fonts the Swing UI draws with and can switch the whole UI to another family. Most
 * getters create their font once and cache it in a static field, choosing by OS or by which
 * families are installed, and fall back to bundled TrueType files loaded through
 * createFontFromResource. The two UIManager-based getters read the defaults on every call, so they
 * follow any change setUIDefaultFonts makes. setUIDefaultFonts rewrites UIManager's font entries
 * and then walks an existing component tree so widgets already built match.
 */
package callera.sw.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public final class Fonts 
{
	private Fonts() {}

    private static final Logger log = Logger.getLogger(Fonts.class);
	
    /**
     * Lazy caches: each stays null until its getter first succeeds and is then reused. A getter
     * that fails to load a bundled file returns a fallback without storing it, so the next call
     * tries the load again.
     */
    private static Font nevisFont;
    private static Font blockFont;
    private static Font blockFieldFont;
    private static Font unicodeFont;
    private static Font toolbarFont;
    private static Font boldFont;
    private static Font smallBoldFont;
    private static Font titleBoldFont;
    private static Font buttonFont;
    private static Font monospaceFont;
    
    /**
     * Not cached: derives a bold 11pt copy of the current Button.font on each call, so it tracks
     * changes made by setUIDefaultFonts.
     */
    public static Font getNormalFont()
    {
        return UIManager.getFont("Button.font").deriveFont(Font.BOLD, 11);
    }
    
    public static Font getPlainFont() {
    	return UIManager.getFont("Label.font");
    }
    
    /**
     * Keeps the bundled font at the 1pt size Font.createFont gives it, since no deriveFont follows
     * here, unlike the block and Unicode getters.
     */
    public static Font getNevisFont() 
    {
        if (nevisFont == null) 
        {
            try 
            {
                nevisFont = createFontFromResource("res/fonts/nevis.ttf");
            } 
            catch (IOException | FontFormatException e) 
            {
                log.error(e.getMessage(), e);
                return new Font(Font.SANS_SERIF, Font.PLAIN, 10);
            }
        }
         
        return nevisFont;
    }
    
    public static Font getBlockFont() 
    {
        if (blockFont == null) 
        {
            try 
            {
                // The bundled file is scaled to 10pt, the same size as the fallback below.
                blockFont = createFontFromResource("res/fonts/unicode.ttf").deriveFont(10f);
            } 
            catch (IOException | FontFormatException e) 
            {
                log.error(e.getMessage(), e);
                return new Font(Font.SANS_SERIF, Font.PLAIN, 10);
            }
        }

        return blockFont;
    }
    
    /**
     * Takes the first of three families, in preference order, that the system has installed, at
     * 10pt. Only if none is present is the bundled monospaced file loaded, and only if that load
     * fails is the logical monospaced font returned, uncached.
     */
    public static Font getBlockFieldFont() 
    {
        if (blockFieldFont == null) 
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Wrapping the name array as a list gives contains(). The family list is queried only
            // until the result is cached.
            List<String> fontFamilies = Arrays.asList(ge.getAvailableFontFamilyNames());
            
            if (fontFamilies.contains("Arial Unicode MS")) 
            {
                blockFieldFont = new Font("Arial Unicode MS", Font.PLAIN, 10);
            } 
            else if (fontFamilies.contains("Arial Unicode")) 
            {
                blockFieldFont = new Font("Arial Unicode", Font.PLAIN, 10);
            } 
            else if (fontFamilies.contains("DejaVu Sans Mono")) 
            {
                blockFieldFont = new Font("DejaVu Sans Mono", Font.PLAIN, 10);
            } 
            else 
            {
                try 
                {
                    blockFieldFont = createFontFromResource("res/fonts/DejaVuSansMono.ttf").deriveFont(10f);
                } 
                catch (IOException | FontFormatException e) 
                {
                    log.error(e.getMessage(), e);
                    return new Font(Font.MONOSPACED, Font.PLAIN, 10);
                }
            }
        } 
        
        return blockFieldFont;
    }
    
    /**
     * Same search as getBlockFieldFont, but it ends in the proportional family and its bundled
     * file, with the sans-serif logical font as the last resort.
     */
    public static Font getUnicodeFont() 
    {
        if (unicodeFont == null) 
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            List<String> fontFamilies = Arrays.asList(ge.getAvailableFontFamilyNames());
            
            if (fontFamilies.contains("Arial Unicode MS")) 
            {
                unicodeFont = new Font("Arial Unicode MS", Font.PLAIN, 10);
            } 
            else if (fontFamilies.contains("Arial Unicode")) 
            {
                unicodeFont = new Font("Arial Unicode", Font.PLAIN, 10);
            } 
            else if (fontFamilies.contains("DejaVu Sans")) 
            {
                unicodeFont = new Font("DejaVu Sans", Font.PLAIN, 10);
            } 
            else 
            {
                try 
                {
                    unicodeFont = createFontFromResource("res/fonts/DejaVuSans.ttf").deriveFont(10f);
                } 
                catch (IOException | FontFormatException e) 
                {
                    log.error(e.getMessage(), e);
                    return new Font(Font.SANS_SERIF, Font.PLAIN, 10);
                }
            }
        }

        return unicodeFont;
    }
    
    /**
     * The family is chosen purely by Util's OS tests, with no check that it is installed; Java's
     * Font constructor substitutes a default family when a name is not found. Any system that is
     * neither Windows nor macOS gets the third family.
     */
    public static Font getToolbarFont()
    {
    	if(toolbarFont == null)
    	{
    		if(Util.isWindows())
    		{
    			toolbarFont = new Font("Tahoma", Font.PLAIN, 11);
    		}
    		else if(Util.isMacOSX())
    		{
       			toolbarFont = new Font("Lucida Grande", Font.PLAIN, 11);
    		}
    		else
    		{
    			toolbarFont = new Font("DejaVu Sans", Font.PLAIN, 11);
    		}
    	}
        
        return toolbarFont;
    }
    
    /**
     * Same OS choice as the toolbar font but tested macOS first, at bold 11pt; the small and title
     * variants below differ only in size, 10pt and 14pt.
     */
    public static Font getBoldFont()
    {
        if (boldFont == null) 
        {
            if (Util.isMacOSX()) 
            {
                boldFont = new Font("Lucida Grande", Font.BOLD, 11);
            } 
            else if (Util.isWindows()) 
            {
                boldFont = new Font("Tahoma", Font.BOLD, 11);
            } 
            else 
            {
                boldFont = new Font("DejaVu Sans", Font.BOLD, 11);
            }
        }
        
        return boldFont;
    }
    
    public static Font getSmallBoldFont()
    {
        if (smallBoldFont == null) 
        {
            if (Util.isMacOSX()) 
            {
                smallBoldFont = new Font("Lucida Grande", Font.BOLD, 10);
            } 
            else if (Util.isWindows()) 
            {
                smallBoldFont = new Font("Tahoma", Font.BOLD, 10);
            } 
            else 
            {
                smallBoldFont = new Font("DejaVu Sans", Font.BOLD, 10);
            }
        }
        return smallBoldFont;
    }
    
    public static Font getTitleBoldFont()
    {
        if (titleBoldFont == null) 
        {
            if (Util.isMacOSX()) 
            {
                titleBoldFont = new Font("Lucida Grande", Font.BOLD, 14);
            } 
            else if (Util.isWindows()) 
            {
                titleBoldFont = new Font("Tahoma", Font.BOLD, 14);
            } 
            else 
            {
                titleBoldFont = new Font("DejaVu Sans", Font.BOLD, 14);
            }
        }
        
        return titleBoldFont;
    }
    
    /**
     * Like getBoldFont, except that Windows gets a different family from the toolbar and bold
     * fonts.
     */
    public static Font getButtonFont()
    {
    	if(buttonFont == null)
       {
    		if(Util.isMacOSX()) 
    		{
    			buttonFont = new Font("Lucida Grande", Font.BOLD, 11);
    		} 
            else if(Util.isWindows()) 
            {
    			buttonFont = new Font("Arial", Font.BOLD, 11);
    		} 
            else 
            {
    			buttonFont = new Font("DejaVu Sans", Font.BOLD, 11);
    		}
    	}
    	
    	return buttonFont;
    }
    
    public static Font getMonospaceFont()
    {
        if (monospaceFont == null) 
        {
            // Not OS-dependent: the same family is requested everywhere, at 12pt.
            monospaceFont = new Font("Courier New", Font.PLAIN, 12);
        }
        
        return monospaceFont;
    }
    
    /**
     * Example: with fontSize -1, a bold 12pt Label.font becomes selFont bold 12pt; with 13 it
     * becomes selFont bold 13pt. Changing the defaults affects only fonts looked up afterwards,
     * which is why the walk over the existing tree follows.
     */
    public static void setUIDefaultFonts(String selFont, int fontSize, Container c)
    {
        //Replace every font in the UI defaults with the selected font name, keeping its style;
        //a negative size keeps the current size
        UIDefaults uiDefaults = UIManager.getDefaults();
        Enumeration<Object> e = uiDefaults.keys();

        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            // Locale.ENGLISH keeps the upper-casing independent of the default locale, so a key
            // such as Label.font still ends in FONT under locales with special case rules.
            if (key.toString().toUpperCase(Locale.ENGLISH).endsWith("FONT"))
            {
                Font fnt = (Font) uiDefaults.get(key);
                int size = fontSize < 0 ? fnt.getSize() : fontSize;
                Font newFont = new Font(selFont, fnt.getStyle(), size);
                uiDefaults.put(key, newFont);
            }
        }

        //apply the same font to the existing component tree
        setFontRecursive(selFont, fontSize, c);

    }

    /**
     * Rewrites the fonts of c's descendants, not of c itself, depth first. A child whose font is
     * null is skipped along with its whole subtree, because the recursion sits inside the null
     * check.
     */
    private static void setFontRecursive(String fontName, int fontSize, Container c)
    {
        Component[] children = c.getComponents();
        if (children != null && children.length > 0)
        {
            for (int i = 0; i < children.length; i++)
            {
                Font fnt = children[i].getFont();

                if (fnt != null)
                {
                    int size = fontSize < 0 ? fnt.getSize() : fontSize;
                    children[i].setFont(new Font(fontName, fnt.getStyle(), size));

                    if (children[i] instanceof Container)
                    {
                        setFontRecursive(fontName, fontSize, (Container) children[i]);
                    }
                }
            }
        }
    }

    /**
     * try-with-resources closes the resource stream whether createFont succeeds or throws. Format
     * and I/O errors go to the caller, whose getters log them and fall back.
     */
    private static Font createFontFromResource(String path) throws IOException, FontFormatException
    {
        try (InputStream is = Loader.getResourceAsStream(path))
        {
            return Font.createFont(Font.TRUETYPE_FONT, is);
        }
    }
}

package callera.sw.util;

import com.jidesoft.swing.OverlayableUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import callera.core.lib.io.IOHelper;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.PunchIconFactory;

/**
 * Static methods.
 */
public final class Loader
{
    /**
     * Only static methods are provided, so instances are not allowed.
     */
    private Loader()
    {
    }
    
    private static final Logger log = Logger.getLogger(Loader.class);
    private static final String RES_GLOBAL_BLANK_PNG = "res/global/empty.png";
    private static final String RES_GLOBAL_WARNING_PNG = "res/global/warning.png";
    private static final String RES_GLOBAL_SMALL_WARNING_PNG = "res/global/smallwarning.png";
    private static final String RES_GLOBAL_SNIPPET_PNG = "res/global/snippet.png";
    
    private static final String GLOBAL_SNIPPET_PNG = "res/global/snippet.png";
    
    /**
     * Get the URL of a resource in the classpath.
     */
    public static URL getResource(String url) throws IOException
    {
        URL res = Thread.currentThread().getContextClassLoader().getResource(url);
        // The class loader returns null for a missing resource. This is turned into an IOException
        // so callers need no null check.
        if(res == null)
        {
            throw new IOException("Failed to load resource: " + url + ".");
        }
        return res;
    }
    
    /**
     * Get the InputStream of a resource in the classpath.
     */
    public static InputStream getResourceAsStream(String url) throws IOException
    {
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(url);
        if(is == null)
        {
            throw new IOException("Failed to load resource: " + url + ".");
        }
        return is;
    }
    
    /**
     * Read the contents of a resource in the classpath and return them as a byte[].
     */
    public static byte[] getResourceAsByteArray(String url) throws IOException
    {
        // The try-with-resources block closes the stream even if the read fails.
        try(InputStream is = getResourceAsStream(url))
        {
            return IOUtils.toByteArray(is);
        }
    }
    
    /**
     * Read the contents of a resource in the classpath and return them as a String.
     */
    public static String getResourceAsString(String url) throws IOException
    {
        try(InputStream is = getResourceAsStream(url))
        {
            return IOUtils.toString(is, "UTF-8");
        }
    }
    
    private static final HashMap<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();
    
    /**
     * Clear the icon Cache.
     */
    public static void clearIconCache()
    {
        iconCache.clear();
    }
    
    /**
     * Load an icon from the classpath.  If the icon is in the icon Cache, then that
     * instance is returned.
     */
    public static ImageIcon loadIcon(String url)
    {
        ImageIcon result = iconCache.get(url);
        if(result == null)
        {
            URL u = Thread.currentThread().getContextClassLoader().getResource(url);
            // A missing resource returns a new empty icon that is not cached, so every call
            // searches again and logs the error again.
            if(u == null)
            {
                log.error("Icon could not be found: " + url);
                return new ImageIcon();
            }
            ImageIcon icon = new ImageIcon(u);
            // Callers receive the shared cached instance, so changes made to it are seen by every
            // later caller.
            iconCache.put(url, icon);
            return icon;
        }
        return result;
    }
    
    public static ImageIcon loadLocalIcon(String url)
    {
        ImageIcon result = iconCache.get(url);
        if(result == null)
        {
            // A path that does not exist still produces an icon, and that icon is cached. This
            // cache is shared with loadIcon, so the same string used by both methods returns
            // whichever icon was loaded first.
            ImageIcon icon = new ImageIcon(url);
            iconCache.put(url, icon);
            return icon;
        }
        return result;
    }
    
    public static ImageIcon loadPunchIcon(String url)
    {
        return PunchIconFactory.createPunchedIcon(loadIcon(url).getImage(), 2);
    }
    
    public static ImageIcon loadGameIcon(String url)
    {
        // This is not cached and is read through IOHelper rather than this class's own loader.
        try(InputStream is = IOHelper.getResourceAsStream(url))
        {
            BufferedImage image = ImageIO.read(is);
            if(image != null)
            {
                return new ImageIcon(image);
            }
        }
        catch(IOException e)
        {
            log.debug(e.getMessage(), e);
        }
        //Fall back to the snippet icon when the icon can't be read.
        return loadIcon(GLOBAL_SNIPPET_PNG);
    }
    
    /**
     * Load a warning icon from the icon Cache.
     */
    public static ImageIcon getWarningIcon()
    {
        return loadIcon(RES_GLOBAL_WARNING_PNG);
    }
    
    /**
     * Load a small warning icon from the icon Cache.
     */
    public static ImageIcon getSmallWarningIcon()
    {
        return loadIcon(RES_GLOBAL_SMALL_WARNING_PNG);
    }
    
    /**
     * Load a blank icon from the icon Cache.
     */
    public static ImageIcon getBlankIcon()
    {
        return loadIcon(RES_GLOBAL_BLANK_PNG);
    }
    
    public static JLabel getWarningLabel(String msg)
    {
        JLabel attentionIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_error.png"));
        attentionIcon.setToolTipText(msg);
        return attentionIcon;
    }
    
    /**
     * Resize an ImageIcon by a positive scale factor to create a smaller image.
     */
    public static ImageIcon resizeIcon(ImageIcon icon, float scale)
    {
        BufferedImage newImage = ImageUtil.getBufferedImage(icon.getImage());
        // The int casts truncate: a 33-pixel width at scale 0.5 becomes 16.
        newImage = ImageUtil.downsize(newImage, (int) (newImage.getWidth() * scale), (int) (newImage.getHeight() * scale));
        return new ImageIcon(newImage);
    }
    
    /**
     * Load a dictionary from a local properties file.  The @param url is an
     * absolute path.  Key-value pairs are separated by '='.  This version
     * uses the default encoding.
     * @param dict The Dictionary to be populated with properties.
     */
    public static void readLocalDictionary(String url, HashMap<String, ? super String> dict)
    {
        readLocalDictionary(url, dict, null);
    }
    
    /**
     * Load a dictionary from a local properties file.  The @param url is an
     * absolute path.  Key-value pairs are separated by '='.
     * @param dict The Dictionary to be populated with properties.
     */
    public static void readLocalDictionary(String url, HashMap<String, ? super String> dict, String encoding)
    {
        try
        {
            List<String> lines;
            // With no encoding given, FileUtils uses the platform default charset.
            if(encoding == null)
            {
                lines = FileUtils.readLines(new File(url));
            }
            else
            {
                lines = FileUtils.readLines(new File(url), encoding);
            }
            putLinesInMap(lines, dict);
        }
        catch(IOException e)
        {
            // Read errors are only logged. The dictionary is filled only after the whole file has
            // been read, so a failed read leaves it unchanged.
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Load a dictionary with the key-value pair formatted string type (=).
     * @param lines   The list of strings.
     * @param map     The dictionary to fill.
     */
    public static void putLinesInMap(List<String> lines, HashMap<String, ? super String> map)
    {
        // attempt to load the lines.
        for(String line : lines)
        {
            // Only lines that start with '#' in their first column are comments. An indented "
            // #a=b" is read as the key "  #a", because keys are not trimmed.
            if(line.startsWith("#") || line.trim().isEmpty())
            {
                continue;
            }
            // Lines without '=' are logged and skipped, so one bad line does not stop the rest of
            // the file from loading.
            if(!line.contains("="))
            {
                log.warn("Bad line : '" + line);
                continue;
            }
                
            // The limit of 2 splits only at the first '=', so later ones stay in the value:
            // "a=b=c" gives key "a" and value "b=c".
            String[] s = line.split("=", 2);
            String key = s[0].intern();
            // Values can also carry '=' escaped as "[eq]": "x=1[eq]2" stores "1=2". Keys get no
            // such decoding.
            String value = s[1].replaceAll("\\[eq\\]", "=");
            map.put(key, value);
        }
    }
    
    /**
     * Write the given dictionary out to disk.
     * @param url  The location of the properties file.
     * @param dict The dictionary to write to disk.
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public static void writeLocalDictionary(String url, HashMap<String, Object> dict) throws IOException
    {
        // The TreeSet sorts the lines, so the file is written in alphabetical order, not in map
        // order. A null value is written as the text "null".
        Set<String> lines = new TreeSet<String>();
        for(Map.Entry<String, Object> entry : dict.entrySet())
        {
            lines.add(entry.getKey() + "=" + entry.getValue());
        }
        
        FileUtils.writeLines(new File(url), lines);
    }
}

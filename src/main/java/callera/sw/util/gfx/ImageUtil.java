/*
 * Collects static image helpers. They read raster files through ImageIO and SVG files through
 * SVGIcon, turn AWT images into BufferedImages, and scale with Scalr or with an interpolated
 * Graphics2D draw. They also pack frames into a sprite sheet and split it back, flip and rotate
 * images, and store a text string in a PNG tEXt chunk. Most paths produce TYPE_INT_ARGB images.
 * The two sprite-sheet methods share one grid layout, and the PNG metadata writer and reader both
 * reach the JDK's internal PNGMetadata class by reflection.
 */
package callera.sw.util.gfx;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.data.Frame;
import org.imgscalr.Scalr;

public final class ImageUtil
{
    private ImageUtil() {}
    
    private static final Logger log = Logger.getLogger(ImageUtil.class);
    
    private static final String PNG = "png";
    
	/**
     * Returns true if the file is of a valid file format for images.
     */
	public static boolean isImage(File file)
	{
	    // Decodes the whole file just to test it, and any IOException yields false. Names ending
	    // in svg or svgz go through readSVGImage, which declares no IOException.
	    try
		{
	    	readImage(file);
			return true;
		} 
	    
	    catch (IOException e)
		{
			return false;
		}
	}
	
	/**
     * Returns true if the image is valid and has the listed width and height.
     */
	public static boolean isImageWithExactSize(File file, int width, int height)
	{
	    // For example, a 32 x 32 PNG checked against 32, 32 gives true and against 32, 16 gives
	    // false. Unreadable files give false.
	    try
		{
	    	BufferedImage img = readImage(file);
			return img.getWidth() == width && img.getHeight() == height;			
		} 
	    
	    catch (IOException e)
		{
			return false;
		}
	}
	
    public static BufferedImage getBufferedImage(Image img)
    {
        // Never reports a failed conversion. When the size is unknown it logs at debug level and
        // hands back a blank transparent 16 x 16 image instead. A null input still returns null.
        try
        {
            return getBufferedImageNoFallback(img);
        }
        
        catch (IOException e)
        {
            log.debug(e.getMessage(), e);
            
            // Fallback
            return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        }
    }
    
	/**
	 * Turns an AWT Image into a BufferedImage.
	 */
	public static BufferedImage getBufferedImageNoFallback(Image img) throws IOException
	{
		if (img == null)
		{
			return null;
		}
		
		// An image that is already a BufferedImage is returned as the same object, so drawing on
		// the result changes the caller's image.
		if(img instanceof BufferedImage)
		{
			return (BufferedImage) img;
		}

		// AWT reports -1 for a dimension that is not yet known, such as an image still loading, so
		// such images are rejected instead of used to size a buffer.
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		if (w == -1 || h == -1)
		{
		    throw new IOException("Could not determine the size of the image: " + img + ".");
		}

		BufferedImage bufimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufimg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(img, 0, 0, w, h, null);
		g2.dispose();
		return bufimg;
	}
    
    public static BufferedImage copyBufferedImage(BufferedImage source)
    {
        // The copy is always TYPE_INT_ARGB, whatever the source type, and is drawn into its own
        // new buffer.
        BufferedImage b = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = b.getGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return b;
    }
    
    public static BufferedImage readImage(File file) throws IOException
    {
        // Dispatch uses only the extension, compared case-insensitively, so a file named x.SVGZ
        // takes the SVG path and the file contents are never inspected.
        final String ext = FilenameUtils.getExtension(file.getName());
        if (!ext.equalsIgnoreCase("svg") && !ext.equalsIgnoreCase("svgz"))
        {
            return readRasterImage(file);
        }
        
        else
        {
            return readSVGImage(file);
        }
    }
    
    public static BufferedImage readRasterImage(File file) throws IOException
    {
        try
        {
            // ImageIO.read returns null rather than throwing when no installed reader accepts the
            // file. That case is turned into an IOException, so callers see a single failure type.
            final BufferedImage img = ImageIO.read(file);
            if (img == null)
            {
                throw new IOException("No registered ImageReader available for file " + file);
            }
            
            return img;
        }
        
        // ImageIO.read can throw this for some files
        catch (IndexOutOfBoundsException e)
        {
            throw new IOException("Could not read image file " + file, e);
        }
    }
    
    public static BufferedImage readSVGImage(File file)
    {
        // The icon paints at the origin with anti-aliasing on, into a buffer sized to the width
        // and height the icon reports.
        SVGIcon icon = new SVGIcon();
        icon.setSvgURI(file.toURI());
        icon.setAntiAlias(true);
        icon.setInterpolation(1);
        
        // A document reporting zero width or height makes the BufferedImage constructor throw
        // IllegalArgumentException.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        
        return image;
    }
    
    public static Image imageFromCacheOrFile(Image image, File file)
    {
        // A cached image wins even if the file has since changed. A missing file and a read
        // failure both give null, so callers cannot tell the two apart.
        if (image != null)
        {
            return image;
        }
        
        else if (file.exists())
        {
            try
            {
                return readImage(file);
            }
            
            catch (IOException e)
            {
                return null;
            }
        }
        
        else
        {
            return null;
        }
    }
    
    /**
     * Resizes an image to the size provided.
     * @param img The image to resize.
     * @param size The target size of the returned image.
     * @return The resized BufferedImage.
     */
	public static BufferedImage resize(Image img, final int size)
	{
		// Scalr's AUTOMATIC mode keeps the aspect ratio and fits the longer side to size, so a 200
		// x 100 image with size 50 becomes 50 x 25.
		return Scalr.resize(getBufferedImage(img), Scalr.Method.QUALITY, Scalr.Mode.AUTOMATIC, size, new BufferedImageOp[]{Scalr.OP_ANTIALIAS});
	}
	
	public static BufferedImage resize(Image img, int width, int height)
	{
		// AUTOMATIC mode still keeps proportions, so the result may differ from width x height in
		// one dimension.
		return Scalr.resize(getBufferedImage(img), Scalr.Method.QUALITY, Scalr.Mode.AUTOMATIC, width, height, new BufferedImageOp[]{Scalr.OP_ANTIALIAS});
	}
	
	public static BufferedImage downsize(Image img, final int size)
	{
		// Images that already fit are never enlarged. A 40 x 30 image with size 64 is only
		// converted, while a 128 x 64 image is shrunk through resize.
		if(img.getWidth(null) <= size && img.getHeight(null) <= size)
		{
		    return getBufferedImage(img);
		}
		
		return resize(img, size);
	}
	
	public static BufferedImage downsize(Image img, int width, int height)
	{
	    if(img.getWidth(null) <= width && img.getHeight(null) <= height)
        {
            return getBufferedImage(img);
        }
        
        return resize(img, width, height);
	}
	
	/**
     * @param resizeMethod 0 is nearest neighbor, 1 is bilinear, 2 is bicubic. if this value is greater than 0, resize will be attempted instead of manual scale.
     */
	public static BufferedImage scale(BufferedImage src, int width, int height, int resizeMethod)
	{
	    // Scalr is used only when resizeMethod is positive and both sides shrink. For example, 100
	    // x 100 to 50 x 50 with method 1 goes to Scalr, but 100 x 100 to 50 x 200 with method 1
	    // falls through to a bilinear manual draw. Method 0 always draws manually.
	    if (resizeMethod > 0 && width < src.getWidth() && height < src.getHeight())
	    {
	        return resize(src, width, height);
	    }
	    
	    else if (resizeMethod == 0)
	    {
	        return scaleManually(src, width, height, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	    }
	    
	    else if (resizeMethod == 1)
	    {
	        return scaleManually(src, width, height, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    }
	    
	    else
	    {
	        // Any value other than 0 and 1, including negatives and values above 2, ends here with
	        // bicubic interpolation.
	        return scaleManually(src, width, height, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	    }
	}
	
	private static BufferedImage scaleManually(BufferedImage src, int width, int height, Object interpolationHint)
	{
		BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		AffineTransform at = new AffineTransform();
		// Scale factors are target over source, so shrinking 64 x 64 to 32 x 16 uses 0.5
		// horizontally and 0.25 vertically, mapping the whole source onto the target.
		at.scale((double)width/src.getWidth(), (double)height/src.getHeight());
		
		Graphics2D g2 = toReturn.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		g2.drawRenderedImage(src, at);
		g2.dispose();
		
		return toReturn;
	}
	
	/**
	 * Rescale to a different scale, and resize method based off selected game's user settings.
	 */
	public static BufferedImage rescaleImage(Image src, Game.Scale newScale, Game.Scale originalScale)
	{
	    // The interpolation choice comes from the current Session's resize method, so results can
	    // change when that setting changes.
	    return rescaleImage(src, newScale, originalScale, Session.instance().getResizeMethod());
	}
	
	/**
     * Rescale to a different scale, and resize method based off the resizeMethod parameter.
     */
	public static BufferedImage rescaleImage(Image src, Game.Scale newScale, Game.Scale originalScale, int resizeMethod)
	{
	    BufferedImage bimg = getBufferedImage(src);
        
        // Equal scales skip scaling and return the converted image unchanged.
        if(newScale != originalScale)
        {
            float ratio = newScale.value / originalScale.value;
            
            // The cast truncates and Math.max keeps at least one pixel. With ratio 0.5, a width of
            // 101 gives 50 and a width of 1 gives 1 rather than 0.
            int nw = Math.max(1, (int) (bimg.getWidth() * ratio));
            int nh = Math.max(1, (int) (bimg.getHeight() * ratio));
            
            bimg = scale(bimg, nw, nh, resizeMethod);
        }
        
        return bimg;
	}
	
	/**
	 * Ensure an image is a particular size.  If the image is already that
	 * size, then the image will remain the same, otherwise it will be scaled.
	 */
	public static BufferedImage ensureSize(Image image, int w, int h)
	{
		BufferedImage scaledImage = getBufferedImage(image);
		
		// The size test reads the original image. Method 2 means Scalr when both sides shrink and
		// a bicubic draw otherwise.
		if (image.getWidth(null) != w || image.getHeight(null) != h)
		{
			scaledImage = scale(scaledImage, w, h, 2);
		}
		
		return scaledImage;
	}
	
	/**
	 * Returns a sprite sheet generated from the passed in frames.
	 */
	public static BufferedImage generateSpriteSheet(Frame[] frames)
	{
		BufferedImage dest = null;
		
    	if(frames.length > 0)
		{   		
    		int numFrames = frames.length;
    		// Frames fill a near-square grid row by row, with across = ceil(sqrt(n)) and down =
    		// ceil(n / across). So 5 frames give a 3 x 2 sheet with the last cell left
    		// transparent, and 9 frames give 3 x 3.
    		int across = (int) Math.ceil(Math.sqrt(numFrames));
    		int down = (int) Math.ceil(((float)numFrames) / across);
    		
			// Frames are drawn at their own size without scaling, so the layout assumes every
			// frame has the first frame's dimensions.
			int width = frames[0].getImage().getWidth(null);
			int height = frames[0].getImage().getHeight(null);
			
			dest = new BufferedImage(width * across, height * down, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = dest.createGraphics();
			
			int i = 0;
			
			for(int y = 0; y < down; y++)
			{
				for(int x = 0; x < across; x++)
				{
					if(i < numFrames)
					{
						g.drawImage(frames[i].getImage(), x * width, y * height, null);
						i++;
					}	
				}
			}    			
			
			g.dispose();
		} 
    	
    	else
		{
    		// With no frames a 1 x 1 transparent image is returned, never null.
    		dest = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
    	
		return dest;
	}
	
	/**
	 * Splits a BufferedImage sprite sheet into the given frames.
	 */
	public static void splitSheetIntoFrames(BufferedImage source, Frame[] frames)
	{			
		// Uses the same grid formula as generateSpriteSheet, so a sheet produced there splits back
		// in the same frame order. With no frames nothing happens.
		if(frames.length > 0)
		{
		    int numFrames = frames.length;
    		int across = (int) Math.ceil(Math.sqrt(numFrames));
    		int down = (int) Math.ceil(((float)numFrames) / across);
            
            // The cell size comes from the frames' current images, so they must already hold
            // images of the cell size before the split replaces them.
            int width = frames[0].getImage().getWidth(null);
			int height = frames[0].getImage().getHeight(null);

			int i = 0;
			
			for(int y = 0; y < down; y++)
			{
				for(int x = 0; x < across; x++)
				{
					if(i < numFrames)
					{
					    BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	                    Graphics2D g = dest.createGraphics();
	                    // Copies the cell at column x, row y of the source into a one-cell buffer.
	                    // For 32 x 32 cells with x 2 and y 1, it reads source pixels 64 to 96
	                    // across and 32 to 64 down.
	                    g.drawImage(source, 0, 0, width, height,
	                    		            x * width, y * height, (x + 1) * width, (y + 1) * height, null);
	                    frames[i].setImage(dest);
	    				i++;
						g.dispose();
					}	
				}
			}
		}
	}

	/**
	 * Flip a BufferedImage horizontally
	 * @return The flipped BufferedImage
	 */
	public static BufferedImage horizontalflip(BufferedImage img) 
	{
		return Scalr.rotate(img, Scalr.Rotation.FLIP_HORZ);
	}

	/**
	 * Flip a BufferedImage vertically
	 * @return flipped BufferedImage
	 */
	public static BufferedImage verticalflip(BufferedImage img)
	{
		return Scalr.rotate(img, Scalr.Rotation.FLIP_VERT);
	}
	
	/**
	 * Rotate a BufferedImage clockwise by 90 degrees
	 * @return rotated Image
	 */
	public static BufferedImage rotateCW90(BufferedImage img)
	{
		return Scalr.rotate(img, Scalr.Rotation.CW_90);
	}
	
	public static BufferedImage rotateCCW90(BufferedImage img)
	{
	    // Counter-clockwise 90 degrees is done as a 270-degree clockwise rotation.
	    return Scalr.rotate(img, Scalr.Rotation.CW_270);
	}
	
	public static void main(String args[])
	{
		// Builds a grey 32 x 32 image, writes it to out.png in the working directory with a text
		// payload, and prints what reading it back returns.
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.gray);
		g.fillRect(0, 0, 32, 32);
		g.dispose();
		
		try
		{
			writePNGWithMetadata(img, "out.png", "<html>testing this data out</html>");
			System.out.println(readMetadataFromPNG("out.png"));
		} 
		
		catch(IOException e)
		{
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Keyword written with each tEXt entry. The reader does not check it when reading back.
	 */
	private static final String METADATA_KEY = "METADATA";
	
    public static void writePNGWithMetadata(BufferedImage img, String file, String data) throws IOException
    {
    	writePNGWithMetadata(img, new File(file), data);
    }
    
    // The PNG metadata class is internal to the JDK, so it is looked up reflectively.
    @SuppressWarnings({ "unchecked", "null" })
    public static void writePNGWithMetadata(BufferedImage img, File file, String data) throws IOException
    {
        try
        {
            Class<?> c;
            Object pngMetadata;
            
            try(final ImageOutputStream out = ImageIO.createImageOutputStream(file))
            {
                // The first registered PNG writer is used.
                Iterator<ImageWriter> iterator = ImageIO.getImageWritersBySuffix(PNG);
                if (!iterator.hasNext())
                {
                    throw new IOException("No image writer for PNG.");
                }
                
                c = Class.forName("com.sun.imageio.plugins.png.PNGMetadata");
                
                pngMetadata = c.getConstructor().newInstance();
                
                // tEXt_keyword and tEXt_text are parallel lists, so adding the key and the data at
                // the same position forms one tEXt entry.
                List<String> texts = (List<String>) c.getField("tEXt_keyword").get(pngMetadata);
                texts.add(METADATA_KEY);
                
                texts = (List<String>) c.getField("tEXt_text").get(pngMetadata);
                texts.add(data);
                
                c = Class.forName("javax.imageio.IIOImage");
                // The image is written with no thumbnails, and the reflectively built metadata
                // object serves as its IIOMetadata.
                IIOImage iioImage = (IIOImage) c.getConstructor(RenderedImage.class, List.class, IIOMetadata.class)
                                                .newInstance(img, null, pngMetadata);
                
                ImageWriter writer = iterator.next();
                writer.setOutput(out);
                writer.write(iioImage);
            }
        }
        
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | 
               IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | NoSuchFieldException e)
        {
            // Every reflection failure, such as the internal class being absent or inaccessible,
            // surfaces as an IOException that keeps the cause.
            throw new IOException(e.getMessage(), e);
        }
    }
    
    public static String readMetadataFromPNG(String fileLoc) throws IOException
    {
    	return readMetadataFromPNG(new File(fileLoc));
    }
    
    public static String readMetadataFromPNG(File in) throws IOException
    {
        // Casting to Object routes both public overloads to the shared private method, since
        // ImageIO.createImageInputStream accepts either a File or an InputStream.
        return readMetadataFromPNG((Object) in);
    }
    
    public static String readMetadataFromPNG(InputStream in) throws IOException
    {
        return readMetadataFromPNG((Object) in);
    }
    
    @SuppressWarnings({ "unchecked" })
    private static String readMetadataFromPNG(Object in) throws IOException
    {
        try
        {
            try (ImageInputStream iis = ImageIO.createImageInputStream(in))
            {
                Iterator<ImageReader> iterator = ImageIO.getImageReadersBySuffix(PNG);
                if (!iterator.hasNext())
                {
                    throw new IOException("No image reader for PNG.");
                }
                
                ImageReader reader = iterator.next();
                reader.setInput(iis);
                
                // Only the first image's metadata is read, and the first tEXt text is returned
                // whatever its keyword. A PNG with no tEXt entry yields an empty string and a
                // warning.
                IIOMetadata meta = reader.getImageMetadata(0);
                
                Class<?> c = Class.forName("com.sun.imageio.plugins.png.PNGMetadata");
                List<String> metadata = (List<String>) c.getField("tEXt_text").get(meta);
                if (metadata.isEmpty())
                {
                    log.warn("PNG metadata is empty.");
                    return "";
                }
                return metadata.get(0);
            }
        }
        
        catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}

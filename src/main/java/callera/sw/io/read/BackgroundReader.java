/*
 * Reads a background resource from XML into an EditableBackground. It loads frame images from PNG
 * files named by resource id, frame index and scale suffix under the resources folder. read
 * collects scroll speeds, parallax factors, size and frame count, and calls loadImages for every
 * enabled scale. Only the X1 images are kept in the image map; the calls for other scales serve to
 * create any missing scaled files. loadImages builds a missing non-X1 file by rescaling the X1
 * image and writing it to the current game location.
 */
package callera.sw.io.read;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;
import callera.sw.data.EditableBackground;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

public final class BackgroundReader extends AbstractReader
{
    private static final Logger log = Logger.getLogger(BackgroundReader.class);

    @Override
    public boolean accepts(String type)
    {
        return type.equals("background");
    }

    @Override
    public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
    {
        double dx = readDouble(e, "dx");
        double dy = readDouble(e, "dy");
        double xpf = readDouble(e, "xpf");
        double ypf = readDouble(e, "ypf");

        // A value of -1 for either parallax factor resets both factors to 1.0.
        if(xpf == -1 || ypf == -1)
        {
            xpf = 1.0f;
            ypf = 1.0f;
        }

        int width = readInt(e, "width");
        int height = readInt(e, "height");
        int numFrames = readInt(e, "numframes");

        Map<Game.Scale, BufferedImage[]> allImages = new EnumMap<Game.Scale, BufferedImage[]>(Game.Scale.class);
        int[] durations;

        if (numFrames > 0)
        {
            for (Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
            {
                if (scale == Game.Scale.X1)
                {
                    allImages.put(scale, BackgroundReader.loadImages(r, numFrames, scale, false));
                }

                else
                {
                    // With fullLoad false this returns an empty array, but it still writes any
                    // missing scaled PNG to disk.
                    BackgroundReader.loadImages(r, numFrames, scale, false);
                }
            }

            durations = readIntArray(e, "durations");
        }

        else
        {
            // A background with no frames gets an empty X1 array and no durations, and no image
            // files are read.
            allImages.put(Game.Scale.X1, new BufferedImage[0]);
            durations = new int[0];
        }

        boolean isResized = readBool(e, "resized");
        boolean repeats = readBool(e, "repeats");
        String desc = readString(e, "desc");
        boolean shared = readBool(e, "shared");
        int onlineID = readInt(e, "oid", -1);

        int atlasID = readInt(e, "atlasID", 0);
        // A missing or non-positive atlasID is normalized to 0.
        if (atlasID <= 0)
        {
            atlasID = 0;
        }

        return new EditableBackground(r, name, desc, shared, onlineID, type, durations, allImages, width, height, dx, dy, xpf, ypf, isResized, repeats, atlasID);
    }

    public static BufferedImage[] loadImages(Reference r, int numFrames, Game.Scale scale, boolean fullLoad)
    {
        ArrayList<Image> images = new ArrayList<Image>();

        for (int i = 0; i < numFrames; i++)
        {
            int id = r.getID();

            // Example: id 7, frame 2 gives "resources" + separator + "7-2" + suffix + ".png"; X1
            // is checked against the unsuffixed X1 name used below.
            String url = "resources" + File.separator + id + "-" + i + scale.getSuffix() + ".png";

            // Existence is checked under the current game location, while loading below goes
            // through IOHelper.getResource.
            if (scale != Game.Scale.X1 && !(new File(Locations.getCurrentGameLocation() + url)).exists())
            {
                String standard = "resources" + File.separator + id + "-" + i + ".png";

                File res = IOHelper.getResource(standard);
                BufferedImage scaledImage;

                try
                {
                    BufferedImage source = ImageUtil.readRasterImage(res);
                    BufferedImage copy = ImageUtil.copyBufferedImage(source);
                    // The X1 image is rescaled to the target scale and saved, so the next load
                    // finds the file.
                    scaledImage = ImageUtil.rescaleImage(copy, scale, Game.Scale.X1);
                    FileHelper.writeToPNG(Locations.getCurrentGameLocation() + url, scaledImage);

                    log.warn("Missing " + scale + " size background animation image. Wrote it to " + url);
                }

                catch (IOException e)
                {
                    log.error("Failed to write " + scale + " size background animation image to " + url);
                }

                // Without fullLoad the generated image is not kept; with fullLoad the code goes on
                // to read the file at url, even if writing it failed.
                if (!fullLoad)
                {
                    continue;
                }
            }

            //Don't waste memory on images that we don't really need. At least until they're needed.
            else if (scale != Game.Scale.X1 && !fullLoad)
            {
                continue;
            }

            File res = IOHelper.getResource(url);
            Image img;

            try
            {
                img = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(res));
            }

            catch (IOException e)
            {
                log.error("Could not load background image for ID: " + id, e);
                // An unreadable frame becomes a blank, fully transparent 32x32 image, so later
                // frames keep their positions.
                img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            }

            images.add(img);
        }

        // Length is numFrames for X1 or when fullLoad is set, and 0 for other scales without
        // fullLoad.
        return images.toArray(new BufferedImage[images.size()]);
    }
}

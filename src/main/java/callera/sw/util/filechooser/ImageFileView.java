package callera.sw.util.filechooser;

import java.awt.Image;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

import org.apache.commons.io.FilenameUtils;

import callera.sw.util.UI;

/**
 * Shows image files in a file chooser with a small thumbnail of the image as their icon and
 * "PNG Image" and the like as their type. Other files keep the chooser's own look.
 */
public final class ImageFileView extends FileView
{
	private static final int THUMB_SIZE = 16;

	/** SVG files are images Swing can't read, so they get no thumbnail. */
	private static final String SVG = "svg";

	private final Map<File, Icon> thumbnails = new HashMap<File, Icon>();

	private static String imageExtension(File f)
	{
		String ext = FilenameUtils.getExtension(f.getName()).toLowerCase(Locale.ENGLISH);
		return !f.isDirectory() && UI.ExtensionFilter.IMAGE_EXTENTIONS.contains(ext) ? ext : null;
	}

	@Override
	public String getTypeDescription(File f)
	{
		String ext = imageExtension(f);
		return ext == null ? null : ext.toUpperCase(Locale.ENGLISH) + " Image";
	}

	@Override
	public Icon getIcon(File f)
	{
		String ext = imageExtension(f);

		if(ext == null || ext.startsWith(SVG))
		{
			return null;
		}

		Icon icon = thumbnails.get(f);

		if(icon == null)
		{
			Image img = new ImageIcon(f.getPath()).getImage();
			int w = img.getWidth(null);
			int h = img.getHeight(null);

			if(w <= 0 || h <= 0)
			{
				return null;
			}

			// Keeps the proportions: the longer side becomes THUMB_SIZE.
			float scale = (float) THUMB_SIZE / Math.max(w, h);
			icon = new ImageIcon(img.getScaledInstance(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), Image.SCALE_SMOOTH));
			thumbnails.put(f, icon);
		}

		return icon;
	}
}

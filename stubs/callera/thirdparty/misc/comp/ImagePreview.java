// Stand-in for the vendored misc file-chooser accessory that shows a thumbnail of the chosen image.
package callera.thirdparty.misc.comp;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class ImagePreview extends JComponent
{
	private static final int SIZE = 100;

	private BufferedImage image;

	public ImagePreview(JFileChooser chooser)
	{
		setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
		chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e ->
		{
			image = read((File) e.getNewValue());
			repaint();
		});
	}

	// Files that are not readable images leave the preview empty.
	private static BufferedImage read(File file)
	{
		try
		{
			return file != null && file.isFile() ? ImageIO.read(file) : null;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if(image != null)
		{
			// Shrunk to fit the box and centred, keeping the proportions; small images keep their size.
			double scale = Math.min(1.0, Math.min(SIZE / (double) image.getWidth(), SIZE / (double) image.getHeight()));
			int w = Math.max(1, (int) (image.getWidth() * scale));
			int h = Math.max(1, (int) (image.getHeight() * scale));
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}

package callera.sw.util.comp;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Downloads an image in the background and, once it arrives, shows it in a label, scaled to fit
 * within width by height with its proportions kept. Until then, or if it fails, the label keeps
 * what it shows.
 */
public class DeferredImage extends SwingWorker<Image, Void>
{
	private static final Logger log = Logger.getLogger(DeferredImage.class);
	
	private final String url;
	private final JLabel label;
	private final int width;
	private final int height;
	
	public DeferredImage(String url, JLabel label, int width, int height)
	{
		this.url = url;
		this.label = label;
		this.width = width;
		this.height = height;
		execute();
	}
	
	@Override
	protected Image doInBackground() throws Exception
	{
		BufferedImage img = ImageIO.read(new URL(url));
		
		if(img == null)
		{
			return null;
		}
		
		double scale = Math.min(1.0, Math.min((double) width / img.getWidth(), (double) height / img.getHeight()));
		
		if(scale == 1.0)
		{
			return img;
		}
		
		return img.getScaledInstance((int) Math.round(img.getWidth() * scale), (int) Math.round(img.getHeight() * scale), Image.SCALE_SMOOTH);
	}
	
	@Override
	protected void done()
	{
		try
		{
			Image img = get();
			
			if(img != null)
			{
				label.setIcon(new ImageIcon(img));
			}
		}
		
		catch(Exception e)
		{
			log.warn("Could not load " + url, e);
		}
	}
}

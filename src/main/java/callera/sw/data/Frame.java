package callera.sw.data;

import java.awt.Image;
import java.awt.image.BufferedImage;

import callera.sw.util.gfx.ImageUtil;

/**
 * One frame of an animation: an image and how long it shows, in milliseconds.
 */
public final class Frame
{
	/** Frames made without a duration show for this long. */
	private static final int DEFAULT_DURATION = 100;
	
	private BufferedImage image;
	private int duration;
	
	public Frame(Image image)
	{
		this(image, DEFAULT_DURATION);
	}
	
	public Frame(Image image, int duration)
	{
		this.image = ImageUtil.getBufferedImage(image);
		this.duration = duration;
	}
	
	public BufferedImage getImage()
	{
		return image;
	}
	
	public void setImage(BufferedImage image)
	{
		this.image = image;
	}
	
	public int getWidth()
	{
		return image.getWidth();
	}
	
	public int getHeight()
	{
		return image.getHeight();
	}
	
	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	/**
	 * The copy has its own image, so drawing on one frame leaves the other as it was.
	 */
	public Frame copy()
	{
		return new Frame(ImageUtil.copyBufferedImage(image), duration);
	}
	
	public void dispose()
	{
		image.flush();
	}
}

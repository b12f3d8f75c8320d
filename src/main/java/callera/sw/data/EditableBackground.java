package callera.sw.data;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.background.Background;
import callera.sw.io.read.BackgroundReader;

/**
 * An image background: an animation of one or more frames, how fast it scrolls on its own
 * (velocity, in pixels per step) and against the camera (parallax factor), and whether it is
 * stretched to a custom size and repeated. Frame i is stored as
 * resources/&lt;id&gt;-&lt;i&gt;&lt;scale suffix&gt;.png.
 */
public final class EditableBackground extends EditableAtlasResource implements Background
{
	private EditableAnimation animation;
	
	private int width;
	private int height;
	private double xVelocity;
	private double yVelocity;
	private double xParallaxFactor = 1;
	private double yParallaxFactor = 1;
	private boolean resized;
	private boolean repeats;
	
	/**
	 * A new background without frames.
	 */
	public EditableBackground(Reference r, String name)
	{
		super(name, "", r);
		animation = new EditableAnimation(this, 0);
	}
	
	/**
	 * @param type the element the background was read from
	 * @param allImages the frames of each loaded scale, each shown for the duration at its index
	 */
	public EditableBackground(Reference r, String name, String desc, boolean shared, int onlineID, String type, int[] durations, Map<Scale, BufferedImage[]> allImages, 
			int width, int height, double dx, double dy, double xpf, double ypf, boolean isResized, boolean repeats, int atlasID)
	{
		this(r, name);
		setDescription(desc);
		this.shared = shared;
		this.onlineID = onlineID;
		this.width = width;
		this.height = height;
		xVelocity = dx;
		yVelocity = dy;
		xParallaxFactor = xpf;
		yParallaxFactor = ypf;
		resized = isResized;
		this.repeats = repeats;
		this.atlasID = atlasID;
		
		for(Map.Entry<Scale, BufferedImage[]> entry : allImages.entrySet())
		{
			for(int i = 0; i < entry.getValue().length; i++)
			{
				animation.addFrame(new Frame(entry.getValue()[i], durations[i]), entry.getKey());
			}
		}
	}
	
	/**
	 * The copy holds copies of the 1x frames.
	 */
	@Override
	public EditableBackground copy()
	{
		EditableBackground b = new EditableBackground(getReferenceCopy(), getName());
		b.setTo(this);
		return b;
	}
	
	@Override
	public void setTo(AbstractResource r)
	{
		EditableBackground b = (EditableBackground) r;
		setReference(b.getReferenceCopy());
		setName(b.getName());
		setDescription(b.getDescription());
		shared = b.shared;
		onlineID = b.onlineID;
		animation = b.animation.copy();
		width = b.width;
		height = b.height;
		xVelocity = b.xVelocity;
		yVelocity = b.yVelocity;
		xParallaxFactor = b.xParallaxFactor;
		yParallaxFactor = b.yParallaxFactor;
		resized = b.resized;
		repeats = b.repeats;
		atlasID = b.atlasID;
		atlasMemory = null;
	}
	
	public EditableAnimation getAnimation()
	{
		return animation;
	}
	
	/**
	 * Reads the frames of every enabled scale above 1x that are not in memory yet, for editing.
	 */
	public void loadScaledImages()
	{
		for(Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			if(scale != Scale.X1 && animation.getImages(scale).isEmpty())
			{
				BufferedImage[] images = BackgroundReader.loadImages(getReferenceCopy(), animation.getNumFrames(), scale, true);
				
				for(int i = 0; i < images.length; i++)
				{
					animation.addFrame(new Frame(images[i], animation.getDuration(i)), scale);
				}
			}
		}
	}
	
	/**
	 * The size given to a resized background; otherwise that of its first frame, once it has one.
	 */
	public int getWidth()
	{
		Image first = firstFrame();
		return resized || first == null ? width : first.getWidth(null);
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		Image first = firstFrame();
		return resized || first == null ? height : first.getHeight(null);
	}
	
	private Image firstFrame()
	{
		return animation == null || animation.getNumFrames() == 0 ? null : animation.getImage(0);
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * Sets the size back to that of the frames.
	 */
	public void resetSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public double getXVelocity()
	{
		return xVelocity;
	}
	
	public void setXVelocity(double xVelocity)
	{
		this.xVelocity = xVelocity;
	}
	
	public double getYVelocity()
	{
		return yVelocity;
	}
	
	public void setYVelocity(double yVelocity)
	{
		this.yVelocity = yVelocity;
	}
	
	public double getXParallaxFactor()
	{
		return xParallaxFactor;
	}
	
	public void setXParallaxFactor(double xParallaxFactor)
	{
		this.xParallaxFactor = xParallaxFactor;
	}
	
	public double getYParallaxFactor()
	{
		return yParallaxFactor;
	}
	
	public void setYParallaxFactor(double yParallaxFactor)
	{
		this.yParallaxFactor = yParallaxFactor;
	}
	
	/**
	 * @return whether the background is stretched to its own width and height
	 */
	public boolean isResized()
	{
		return resized;
	}
	
	public void setResized(boolean resized)
	{
		this.resized = resized;
	}
	
	public boolean isRepeats()
	{
		return repeats;
	}
	
	public void setRepeats(boolean repeats)
	{
		this.repeats = repeats;
	}
	
	@Override
	protected int[] getImageSetIDs()
	{
		int[] frames = new int[animation.getNumFrames()];
		
		for(int i = 0; i < frames.length; i++)
		{
			frames[i] = i;
		}
		
		return frames;
	}
	
	@Override
	protected long getSizeInMemory()
	{
		return animation.getSizeInMemory();
	}
}

/*
 * Holds an editable sprite animation: one frame list per Scale, physics shapes keyed by ID, an
 * origin point, loop and sync flags, and playback position. Frames are cut from a sprite-sheet PNG
 * named parentID-ID plus the scale suffix under resources. A missing non-1x sheet is generated by
 * rescaling the 1x sheet, and a failed read substitutes blank 32×32 frames. The X1 list is the
 * master for frame count, durations and playback, while other scales are filled by loadScaleImages
 * or built on demand by getFrame. copy duplicates the X1 frames, state and cloned shapes, and
 * copyScalesTo appends the other scales.
 */
package callera.sw.data;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.core.lib.sprite.Animated;
import callera.sw.actions.AnimationManager;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public class EditableAnimation extends Resource implements Animated
{
	private static final Logger log = Logger.getLogger(EditableAnimation.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	public static final int DEFAULT_WIDTH  = 16;
	public static final int DEFAULT_HEIGHT = 16;
	
    //=================================================================
    // Data
    //=================================================================

	protected int parentID;
	/**
	 * The constructor replaces a null map with an empty one, but setShapes stores whatever it is
	 * given, including null.
	 */
	protected HashMap<Integer,ShapeEntry> shapes;
		
	protected boolean looping;
	protected boolean sync;
	
	/**
	 * getOriginPoint hands out this live instance, and setOriginX and setOriginY change it in
	 * place; copyTo gives the copy its own clone.
	 */
	protected Vec2 originPoint;
    
    /**
     * Index into the X1 frame list; pauseAnimation and removeImage reset it to 0.
     */
    protected int currFrame;

    /** Index of last-drawn frame. */
    protected int prevFrame;

    /** Time elapsed since the current frame was first painted. */
    protected int currTime;

    /**
     * Starts empty. Every other constructor calls initImageList, which gives each Scale its own
     * list, because every accessor calls get on the map and uses the result as a list.
     */
    protected final EnumMap<Scale, List<Frame>> imageList;
    
    //=================================================================
    // Init
    //=================================================================
    
    protected EditableAnimation(Reference parent, int animationID, String name, HashMap<Integer,ShapeEntry> shape, boolean looping, boolean sync)
    {    	
    	super(name, "", Reference.createReference(animationID));
		this.parentID = parent.getID();
    	this.shapes = shape;
    	
    	// Substituting an empty map lets getShape and setShape work on an animation created
    	// without shapes.
    	if(shapes == null)
    	{
    		shapes = new HashMap<Integer, ShapeEntry>();
    	}
    	
    	this.looping = looping;
    	this.sync = sync;
    	
    	originPoint = new Vec2(0,0);

    	imageList = new EnumMap<Scale, List<Frame>>(Scale.class);
    }

    protected EditableAnimation()
    {
        // The no-argument constructor, used by copy, starts with a null parent reference, ID 0, an
        // empty name and looping on.
        this(Reference.getNullReference(), 0, "", new HashMap<>(), true, false);
        initImageList();
    }

    public EditableAnimation(EditableSprite parent, int animationID, String name, HashMap<Integer,ShapeEntry> shape, Vec2 originPoint, boolean looping, boolean sync, int[] durations, int framesAcross, int framesDown, int version)
    {
        this(parent.getReferenceCopy(), animationID, name, shape, looping, sync);
        // initImageList must run before loadImages, because loading appends frames to the
        // per-scale lists it creates.
        this.originPoint = originPoint;
        this.version = version;
        initImageList();
        // Only X1 frames are read here. For other enabled scales loadImagesInternal is called with
        // fullLoad false, so it only writes a rescaled sheet if that file is missing and then
        // returns.
        loadImages(durations, framesAcross, framesDown);
    }

    public EditableAnimation(Resource parent, int animationID)
    {
        // Reuses the parent's name and starts with no frames and no shapes.
        this(parent.getReferenceCopy(), animationID, parent.getName(), null, true, false);
        initImageList();
    }

    protected void initImageList()
    {
        // Fills every Scale, not only the enabled ones, so later lookups never find a missing
        // list.
        for(Scale scale : Scale.values())
        {
            imageList.put(scale, new ArrayList<Frame>());
        }
    }
    
    @Override
    public EditableAnimation copy()
    {
    	// The no-argument constructor already provides empty lists, so copyTo only has to append
    	// frames and set fields.
    	EditableAnimation result = new EditableAnimation();
        copyTo(result);
    	return result;
    }

    protected void copyTo(EditableAnimation target)
    {
        // Only X1 frames are copied, each through Frame.copy; copyScalesTo handles the other
        // scales.
        copyScaleTo(target, Scale.X1);

        target.currFrame = currFrame;
        target.prevFrame = prevFrame;
        target.currTime = currTime;

        target.looping = looping;
        target.sync = sync;
        target.version = version;
        target.originPoint = originPoint.clone();

        target.setParentID(getParentID());
        target.setID(getID());
        target.setName(getName());

        // Shapes are cloned rather than shared. A PolygonDef goes through its copy constructor and
        // any other shape is cast to CircleDef. Null entries are skipped, and the copy is keyed by
        // each entry's own ID, not by the original map key.
        target.shapes = new HashMap<Integer, ShapeEntry>();

        if(shapes != null)
        {
            for(ShapeEntry e : shapes.values())
            {
                if(e == null)
                {
                    continue;
                }

                ShapeDef clonedShape;

                if(e.getShape() instanceof PolygonDef)
                {
                    clonedShape = new PolygonDef((PolygonDef) e.getShape());
                }
                else
                {
                    clonedShape = new CircleDef((CircleDef) e.getShape());
                }

                target.shapes.put(e.getID(), new ShapeEntry(e.getID(), e.getName(), clonedShape));
            }
        }
    }

    public void copyScalesTo(EditableAnimation target)
    {
        // X1 is skipped because copyTo already copies it. copyScaleTo appends, so calling this
        // twice on one target duplicates those frames.
        for(Scale scale : Game.getGame().projectScales.getEnabledScales())
        {
            if(scale != Scale.X1)
            {
                copyScaleTo(target, scale);
            }
        }
    }

    private void copyScaleTo(EditableAnimation target, Scale scale)
    {
        for(Frame frame : imageList.get(scale))
        {
            target.imageList.get(scale).add(frame.copy());
        }
    }

    // ###################################################
    /** 
     * Loads the images of the animations into memory
     */
    // ###################################################

	protected void loadImages(int[] durations, int framesAcross, int framesDown)
    {
        for(Scale scale : Game.getGame().projectScales.getEnabledScales())
        {
            loadImagesInternal(durations, framesAcross, framesDown, scale, false);
        }
    }

    /**
     * Rebuilds the sheet grid from the X1 frame count. The durations array has at least one slot,
     * and its first slot defaults to 100 when there are no frames.
     */
    public void loadScaleImages()
    {
        int framesAcross = getNumFrames();
        int framesDown = 1;
        int[] durations = new int[Math.max(1, getNumFrames())];
        durations[0] = 100;

        for(int r = 0; r < getNumFrames(); r++)
        {
            durations[r] = getDuration(r);
        }

        // From version 2 the sheet is a near-square grid: 5 frames give ceil(sqrt 5) = 3 across
        // and ceil(5/3) = 2 down. Older versions use a single row. With no frames, framesAcross is
        // 0 and loading returns at once.
        if(version >= 2)
        {
            framesAcross = (int)(Math.ceil(Math.sqrt(getNumFrames())));
            framesDown = (int)(Math.ceil(((float) getNumFrames()) / framesAcross));
        }
        
        for(Scale scale : Game.getGame().projectScales.getEnabledScales())
        {
            if(scale == Scale.X1)
            {
                continue;
            }

            // fullLoad is true here so the pixels are actually read; frames are appended to
            // whatever the scale list already holds.
            loadImagesInternal(durations, framesAcross, framesDown, scale, true);
        }
    }

    private void loadImagesInternal(int[] durations, int framesAcross, int framesDown, Scale scale, boolean fullLoad)
    {
        // An empty url selects the game's resources folder, and the target scale is passed as the
        // source scale as well.
        loadImagesInternal(durations, framesAcross, framesDown, scale, fullLoad, "", scale);
    }
    
    private void loadImagesInternal(int[] durations, int framesAcross, int framesDown, Scale scale, boolean fullLoad, String url, Scale sourceScale)
    {
        // A zero-sized grid has nothing to cut, and returning here also avoids dividing by zero
        // when computing the cell size.
        if(framesAcross == 0 || framesDown == 0)
        {
            return;
        }
        
        int i = 0;
        
        try
        {               
            boolean externalSource = !url.isEmpty();
            String folder = "resources";

            if(!externalSource)
            {
                // For example, parentID 3 and ID 7 give "resources" + separator + "3-7" + the
                // scale suffix + ".png", looked up under the current game location.
                url = folder + File.separator + getParentID() + "-" + getID() + scale.getSuffix() + ".png";
                
                // A non-X1 sheet that is missing is generated from the 1x sheet. Without fullLoad
                // the method stops after that, and also stops when the sheet already exists, so
                // pixels are read only for X1 or for a full load.
                if(scale != Scale.X1 && !(new File(Locations.getCurrentGameLocation() + url)).exists())
                {
                    try
                    {
                        log.warn("Missing " + scale + " size animation image. Wrote it to " + url);
                        String standard = folder + File.separator + getParentID() + "-" + getID() + ".png";
                        File res = IOHelper.getResource(standard);
                        BufferedImage source = ImageUtil.readRasterImage(res);
                        BufferedImage copy = ImageUtil.copyBufferedImage(source);
                        BufferedImage scaledImage = ImageUtil.rescaleImage(copy, scale, Scale.X1);
                        FileHelper.writeToPNG(Locations.getCurrentGameLocation() + url, scaledImage);
                    }

                    catch(IOException e)
                    {
                        log.error(e.getMessage(), e);
                    }
                    
                    if(!fullLoad)
                    {
                        return;
                    }
                }
                
                else if(scale != Scale.X1 && !fullLoad)
                {
                    return;                     
                }
            }
            
            BufferedImage source = null;

            if(externalSource)
            {
                source = ImageUtil.readRasterImage(new File(url));
            }
            
            else
            {
                source = ImageUtil.readRasterImage(IOHelper.getResource(url));
            }

            // Converts the sheet to an image format compatible with the display before it is cut
            // into cells.
            source = GraphicsUtilities.toCompatibleImage(source);

            int width = source.getWidth();
            int height = source.getHeight();
            
            int rows = framesDown;
            int cols = framesAcross;

            // Integer division floors the cell size: a 100-pixel-wide sheet with 3 columns gives
            // 33-pixel cells, and the last pixel column is never drawn.
            int cellWidth = (width / cols);
            int cellHeight = (height / rows);

            for(int y = 0; y < rows; y++)
            {
                for(int x = 0; x < cols; x++)
                {
                    // Each cell is drawn into its own ARGB image, so no frame shares the sheet's
                    // raster.
                    BufferedImage img = new BufferedImage(cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = img.createGraphics();
                    
                    g.drawImage
                    (
                        source,
                        0, 0,
                        cellWidth, cellHeight, 
                        x * cellWidth, y * cellHeight,
                        (x * cellWidth) + cellWidth, (y * cellHeight) + cellHeight,
                        null
                    );
                    g.dispose();
                    
                    img = ImageUtil.rescaleImage(img, scale, sourceScale);
            
                    // Cells pair with durations in row-major order, and loading stops once
                    // durations run out. A 3×2 grid holding 5 frames therefore leaves the sixth
                    // cell unused.
                    Frame newFrame = new Frame(img, durations[i]);
                    imageList.get(scale).add(newFrame);
                    
                    i++;
                    
                    if(i >= durations.length)
                    {
                        return;
                    }
                }
            }
        }
        
        catch(IOException e)
        {
            // The error is reported, then blank images stand in. i keeps the count of frames
            // already added, so the blanks continue from there.
            log.error("Unable to load actor animation for actor with ID: " + parentID + ". Substituting images with blanks.", e);
            
            MessageDialog.showErrorDialog(lang.get("error.anim.load"), lang.get("error.anim.load.i"));
            
            try
            {
                String standard = "resources" + File.separator + getParentID() + "-" + getID() + ".png";
                File res = IOHelper.getResource(standard);
                
                // A blank sheet of 32 pixels per cell is written only when the standard X1 sheet
                // is missing.
                if(!res.exists())
                {
                    BufferedImage img = new BufferedImage(32 * framesAcross, 32 * framesDown, BufferedImage.TYPE_INT_ARGB);
                    FileHelper.writeToPNG(res.getAbsolutePath(), img);
                }                
            }
            
            catch(IOException ex)
            {
                log.error(ex.getMessage(), ex);
            }

            for(int y = 0; y < framesDown; y++)
            {
                for(int x = 0; x < framesAcross; x++)
                {
                    BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                    Frame newFrame = new Frame(img, durations[i]);
                    imageList.get(scale).add(newFrame);
                    
                    i++;
                    
                    if(i >= durations.length)
                    {
                        return;
                    }
                }
            }
        }
    }
    
    //--------------------------------------------------------------------- 
    // Mutators
    //---------------------------------------------------------------------
        
    public void setShapes(HashMap<Integer,ShapeEntry> shapes)
    {
    	this.shapes = shapes;
    }
    
    /**
     * Returns an independent map: each shape is copied through its Def copy constructor and keyed
     * by the entry's ID, and any non-polygon shape is cast to CircleDef.
     */
    public HashMap<Integer,ShapeEntry> cloneShapes()
    {
    	HashMap<Integer,ShapeEntry> s = new HashMap<Integer,ShapeEntry>();
    	
    	if(shapes != null)
    	{
    		for(ShapeEntry e : shapes.values())
    		{	
    			ShapeDef clonedShape;
    			
    			if(e.getShape() instanceof PolygonDef)
    			{
    				clonedShape = new PolygonDef((PolygonDef) e.getShape());
    			}
    			
    			else
    			{
    				clonedShape = new CircleDef((CircleDef) e.getShape());
    			}
    				
    			s.put(e.getID(), new ShapeEntry(e.getID(), e.getName(), clonedShape));
    		}
    	}
    	
    	return s;
    }

    // ###################################################
    /**
     * Returns the parent actor ID of this actor animation
     */
    // ###################################################

	public int getParentID()
	{
		return parentID;
	}
	
    // ###################################################
    /**
     * Sets the parent actor ID of this actor animation
     */
    // ###################################################

	public void setParentID(int parentID)
	{
		this.parentID = parentID;
	}
	
    // ###################################################
    /**
     * Gets the physics shape of this resource
     */
    // ###################################################
		
	public HashMap<Integer,ShapeEntry> getShapes()
	{
		return shapes;
	}

	public ShapeEntry getShape(int ID)
	{
		// Returns null for an ID that has no entry.
		return shapes.get(ID);
	}

    // ###################################################
    /**
     * Sets the physics shape of this resource
     */
    // ###################################################
		
	public void setShape(int ID, ShapeEntry shape)
	{
		shapes.put(ID, shape);
	}

	// ###################################################
	/**
	 * Returns whether the animation is set to loop or not
	 */
	// ###################################################

	public boolean isLooping()
	{
		return looping;
	}
	
	// ###################################################
	/**
	 * Returns whether the animation is synced to movement or not
	 */
	// ###################################################

	public boolean isSynced()
	{
		return sync;
	}
	
	public void setLooping(boolean looping)
	{
		this.looping = looping;
	}
	
	public void setSync(boolean sync)
	{
		this.sync = sync;
	}
	
    // ###################################################
    /**
     * Returns the origin point of this animation
     */
    // ###################################################
    
    public Vec2 getOriginPoint()
    {
    	return originPoint;
    }
    
    public void setOriginX(int originX)
    {
    	originPoint.x = originX;
    }
    
    public void setOriginY(int originY)
    {
    	originPoint.y = originY;
    }
                
    //--------------------------------------------------------------------- 
    // Implementation of Animated
    //---------------------------------------------------------------------
    
    @Override
    public void refreshAnimation(int timeElapsed)
    {
    	// A non-looping animation never advances here, and neither does one with no X1 frames.
    	if(!looping)
    	{
    		return;
    	}
    	
    	if(imageList.get(Scale.X1).isEmpty())
    	{
    		return;
    	}
    	
        // currDuration is read only once, so every step in this call subtracts the starting
        // frame's duration. With durations [100, 50], frame 0, currTime 30 and 150 elapsed,
        // currTime becomes 180, then 80 at frame 1, and the loop stops because 80 < 100.
        currTime += timeElapsed;

        int currDuration = getCurrentDuration();

        // The currDuration > 0 test prevents an endless loop when a frame's duration is 0.
        while(currDuration > 0 && currTime >= currDuration)
        {
            currTime -= currDuration;

            // The last frame wraps back to frame 0.
            if(currFrame == imageList.get(Scale.X1).size() - 1)
            {
                if(looping)
                {
                    currFrame = 0;
                }

                else
                {
                    return;
                }
            }     
                
            else
            {
                currFrame++;
            }
        }
        
        int frame = currFrame;

        if(frame != prevFrame)
        {
            prevFrame = frame;
        }
    }
    
    @Override
    public void pauseAnimation()
    {
    	// Rewinds to the first frame and clears the elapsed time.
    	currFrame = 0;
    	currTime = 0;
    }

    @Override
    public void endAnimation()
    {
    	// Stops updates by removing this animation from the AnimationManager's listeners.
    	AnimationManager.instance().removeListener(this);
    }
    
    //--------------------------------------------------------------------- 
    // Mutators
    //---------------------------------------------------------------------
    
    public void addFrame(Frame f, Scale scale)
    {
        imageList.get(scale).add(f);
    }
    
    public void addFrame(Frame f, int i, Scale scale)
    {
        // Inserts at position i and shifts the later frames up by one.
        imageList.get(scale).add(i, f);
    }
    
    public Frame removeFrame(int i, Scale scale)
    {
        return imageList.get(scale).remove(i);
    }
    
    public Frame getFrame(int index, Scale scale)
    {
        // When the requested scale is empty but X1 is not, every X1 frame is copied and rescaled
        // into that list before indexing. The list is then kept, so later calls reuse it; an index
        // out of range throws from List.get.
        List<Frame> frames = imageList.get(scale);
        List<Frame> frames1x = imageList.get(Scale.X1);
        
        //If scale version is not loaded yet and 1x is, just make the scaled here
        if(!frames1x.isEmpty() && frames.isEmpty())
        {
            for(Frame frame1x : frames1x)
            {
                Frame scaledFrame = frame1x.copy();
                BufferedImage scaledImage = ImageUtil.rescaleImage(frame1x.getImage(), scale, Scale.X1);
                scaledFrame.setImage(scaledImage);
                frames.add(scaledFrame);
            }
        }
        
        return frames.get(index);
    }

    public List<Frame> getImages(Scale scale)
    {
        return imageList.get(scale);
    }
    
    public int getNumFrames()
    {
        // The frame count always comes from X1, whatever scales are loaded.
        return imageList.get(Scale.X1).size();
    }

    public int indexOf(Frame f, Scale scale)
    {
        return imageList.get(scale).indexOf(f);
    }

    public Image getImage(int index)
    {
        return getImage(index, Scale.X1);
    }
    
    public Image getImage(int index, Scale scale)
    {
        // Only the X1 list is checked for emptiness, so the requested scale's list must already
        // hold index.
        if(!imageList.get(Scale.X1).isEmpty())
        {
            Frame f = imageList.get(scale).get(index);
            
            if(f == null)
            {
                return null;
            }
            
            return imageList.get(scale).get(index).getImage();
        }
        
        return null;
    }

    public int getDuration(int index)
    {
        if(!imageList.get(Scale.X1).isEmpty())
        {
            Frame f = imageList.get(Scale.X1).get(index);
            
            if(f == null)
            {
                return 0;
            }
            
            return imageList.get(Scale.X1).get(index).getDuration();
        }
        
        return 0;
    }
    
    public void removeImage(int index)
    {
        removeImage(index, Scale.X1);
    }
    
    public void removeImage(int index, Scale scale)
    {
        imageList.get(scale).remove(index);
        currFrame = 0;
    }

    public Image getCurrentImage()
    {
        return getCurrentImage(Scale.X1);
    }
    
    public Image getCurrentImage(Scale scale)
    {
        if(!imageList.get(scale).isEmpty())
        {
            return imageList.get(scale).get(currFrame).getImage();
        }
        
        return null;
    }
 
    public int getCurrentDuration()
    {
        if(!imageList.get(Scale.X1).isEmpty())
        {
            return imageList.get(Scale.X1).get(currFrame).getDuration();
        }
        
        // Returns -1 when there are no frames, which refreshAnimation's positive-duration test
        // treats as "do not advance".
        return -1;
    }
    
    public void disposeScales()
    {
        // Disposes and drops every non-X1 list. Putting a new value under an existing key while
        // iterating replaces only the value, so the iteration continues normally.
        for(Map.Entry<Scale, List<Frame>> entry : imageList.entrySet())
        {
            if(entry.getKey() == Scale.X1)
            {
                continue;
            }
            
            for(Frame f : entry.getValue())
            {
                f.dispose();
            }
            
            imageList.put(entry.getKey(), new ArrayList<Frame>());
        }
    }
    
    public long getSizeInMemory()
    {
        long size = 0;
        
        for(Frame frame : imageList.get(Scale.X1))
        {
            // Estimates 4 bytes per pixel over the X1 frames only: 10 frames of 32×32 are 10240
            // pixels, or 40960 bytes. Each frame's width times height is computed as an int before
            // being added to the long total.
            size += (frame.getImage().getWidth(null) * frame.getImage().getHeight(null));
        }
        
        return size * 4;
    }

    @Override
    public boolean hasLoaded()
    {
        // Always reports loaded, and load does nothing, because frames are loaded in the
        // constructors.
        return true;
    }

    @Override
    public void load()
    {
    }

    @Override
    public void unload()
    {
        // Every frame in every scale is disposed, then initImageList installs fresh empty lists
        // before the parent unload runs.
        for(List<Frame> frames : imageList.values())
        {
            for(Frame f : frames)
            {
                f.dispose();
            }
        }

        initImageList();

        super.unload();
    }

    @Override
    public void setTo(AbstractResource r)
    {
    }
}

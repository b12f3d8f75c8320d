/*
 * Models one tile of an editable tileset as a wrapper around a TileAnimation that holds frames per
 * enabled scale, plus optional autotile sub-animations built from that animation, a collision
 * shape and a dirty flag. Tiles come from the full constructor, which builds the animation from
 * loaded images, from the wrapping constructor, or from createBlankTile. The reload methods slice
 * a horizontal strip image into frames for each enabled scale, rescaling from the session's
 * default scale, and then rebuild the autotile animations. collisionID is a pending lookup key:
 * getShape resolves it through the game's shape map into shape slot 0 of the animation and then
 * sets it to -1.
 */
package callera.sw.data;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.Session;
import callera.sw.actions.AnimationManager;
import callera.sw.io.write.resource.TilesetWriter;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

public final class EditableTile {

	private static final Logger log = Logger.getLogger(EditableTile.class);

	private EditableTileset parent;

	private int ID;
	private int order;

	private boolean looping;

	private int collisionID;

	private String data;
	private boolean autotile;
	private Set<Integer> autotileMergeSet;

	private int tileID;
	private int frameIndex;
	private TileAnimation animation;
	private TileAnimation[] autotileAnimations;
	private AutotileFormat autotileFormat;

	private EditableTile()
	{
	}

	/**
	 * Stores plain fields only; tileID and animation stay unset, so callers must assign them
	 * afterwards.
	 */
	private EditableTile(EditableTileset parent, int ID, int order, boolean looping, int collisionID, String data, boolean autotile, Set<Integer> set)
	{
		this.parent = parent;
		this.ID = ID;
		this.order = order;
		this.looping = looping;
		this.collisionID = collisionID;
		this.data = data;
		this.autotile = autotile;
		this.autotileMergeSet = set;
	}

	/**
	 * The autotile flag is true exactly when format is non-null, and frames is stored as
	 * frameIndex. collisionID is first set to 0 by the chained constructor and then overwritten
	 * with the real value.
	 */
	public EditableTile(EditableTileset parent, int ID, int order, int frames, int[] durations, boolean looping, int collisionID, String data, AutotileFormat format, Set<Integer> set, Map<Game.Scale, BufferedImage[]> allImages)
	{
		this(parent, ID, order, looping, 0, data, format != null, set);
		tileID = ID;
		this.collisionID = collisionID;
		frameIndex = frames;
		autotileFormat = format;

		HashMap<Integer, ShapeEntry> shape = new HashMap<Integer, ShapeEntry>();
		// The shape map is passed in empty and filled at the end of the constructor, once getShape
		// has resolved the collision shape.
		animation = new TileAnimation(parent, ID, frames, "", shape, looping, true, format, durations, allImages);
		// Registers the animation with the AnimationManager so it receives animation updates.
		AnimationManager.instance().addListener(animation);

		if(autotileFormat != null)
		{
			// Autotile sub-animations are derived from the base animation, so they can only be
			// built after it exists.
			autotileAnimations = animation.createAutotileAnimations(autotileFormat);
		}

		// getShape looks up collisionID, stores the result in shape slot 0 and resets collisionID
		// to -1; the entry is then also put under key 0 of the map the animation holds.
		ShapeEntry e = getShape();
		shape.put(0, e);
	}

	public EditableTile(EditableTileset parent, int tileID, TileAnimation anim)
	{
		// Wrapped tiles get order -1, collision ID 1, empty data, no autotile flag and a null
		// merge set.
		this(parent, tileID, -1, anim.isLooping(), 1, "", false, null);
		this.tileID = tileID;
		this.animation = anim;
	}

	public static EditableTile createBlankTile(EditableTileset parent)
	{
		TileAnimation workingModel = new TileAnimation(parent, 0);
		AnimationManager.instance().addListener(workingModel);

		// one empty frame per enabled scale
		for (Scale scale : Game.getGame().projectScales.getEnabledScales()) {
			// Each frame is the tile size times the scale value, so a 32x32 tile at scale 2.0 gets
			// a blank 64x64 ARGB frame.
			Frame newFrame = new Frame(new BufferedImage(
					(int) (parent.getTileWidth() * scale.value),
					(int) (parent.getTileHeight() * scale.value),
					BufferedImage.TYPE_INT_ARGB));
			workingModel.addFrame(newFrame, scale);
		}

		EditableTile tile = new EditableTile(parent, parent.getNextID(), workingModel);

		// Replaces the constructor's collision ID of 1 with 0; getShape then resolves shape 0 into
		// the animation.
		tile.setCollisionID(0);
		tile.getShape();
		return tile;
	}

	public EditableTile copy()
	{
		// Copies IDs, parent, order, looping, data and a copy of the animation; the setters also
		// mark the copy dirty.
		EditableTile t = new EditableTile();
		t.setParent(getParent());
		t.tileID = tileID; t.ID = ID;
		t.collisionID = collisionID;
		t.animation = animation.copy();

		t.setOrder(getOrder());
		t.setLooping(isLooping());
		// getCollisionID resolves the source's pending shape first and returns that shape's ID.
		t.setCollisionID(getCollisionID());
		t.setData(getData());

		return t;
	}

	public boolean equals(Object object)
	{
		if(object == null)
		{
			return false;
		}

		if(object == this)
		{
			return true;
		}

		else if (object.getClass() != getClass())
		{
			return false;
		}

		EditableTile other = (EditableTile) object;
		// Combines Object's own equality with a comparison of tileID; hashCode mirrors the same
		// two parts.
		return new EqualsBuilder()
			.appendSuper(super.equals(other))
			.append(tileID, other.tileID)
			.isEquals();
	}

	public int hashCode()
	{
		return new HashCodeBuilder()
			.appendSuper(super.hashCode())
			.append(tileID)
			.toHashCode();
	}

	public void loadScaledImages(Map<Game.Scale, BufferedImage[]> allImages, boolean allScales)
	{
		animation.setScaleImages(this, allImages, allScales);
	}

	public void reloadFromDefaultFrames()
	{
		// Renders the current animation at the default scale into a strip, then slices that strip
		// again for every enabled scale, so other scales are regenerated from the default frames.
		Scale defaultScale = Session.instance().getDefaultScale();
		int tw = getParent().getTileWidth();
		int th = getParent().getTileHeight();

		BufferedImage source = TilesetWriter.writeTileAnimation(animation, tw, th, defaultScale, autotileFormat);
		reloadFromAnimStrip(source);
	}

	public void reloadFromAnimStripUrl(String url)
	{
		Scale defaultScale = Session.instance().getDefaultScale();

		// reload the frames of this tile for every scale
		for (Scale scale : Game.getGame().projectScales.getEnabledScales()) {
			// On a read failure this returns an empty array, so no frames change.
			BufferedImage[] imgs = loadFromAnimStripUrlInternal(url, scale, defaultScale);

			// Only as many frames are replaced as the strip has cells, and each index must already
			// exist in the animation at this scale.
			for (int frame = 0; frame < imgs.length; ++frame) {
				this.animation.getFrame(frame, scale).setImage(imgs[frame]);
			}

			if(autotileFormat != null)
			{
				// Rebuilt after every scale so the autotile animations pick up the new frames.
				autotileAnimations = animation.createAutotileAnimations(autotileFormat);
			}
		}
	}

	public void reloadFromAnimStrip(BufferedImage source)
	{
		Scale defaultScale = Session.instance().getDefaultScale();

		// reload the frames of this tile for every scale
		for (Scale scale : Game.getGame().projectScales.getEnabledScales()) {
			BufferedImage[] imgs = loadFromAnimStripInternal(source, scale, defaultScale);

			for (int frame = 0; frame < imgs.length; ++frame) {
				this.animation.getFrame(frame, scale).setImage(imgs[frame]);
			}

			if(autotileFormat != null)
			{
				autotileAnimations = animation.createAutotileAnimations(autotileFormat);
			}
		}
	}

	private BufferedImage[] loadFromAnimStripUrlInternal(String url, Scale scale, Scale sourceScale)
	{
		try
		{
			BufferedImage source = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(new File(url)));
			return loadFromAnimStripInternal(source, scale, sourceScale);
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			return new BufferedImage[0];
		}
	}

	private BufferedImage[] loadFromAnimStripInternal(BufferedImage source, Scale scale, Scale sourceScale)
	{
		ArrayList<Image> images = new ArrayList<Image>();

		int tileWidth = getParent().getTileWidth();
		int tileHeight = getParent().getTileHeight();

		// An autotile cell spans its whole block of tiles, so the cell grows by tilesAcross and
		// tilesDown.
		if(autotileFormat != null)
		{
			tileWidth *= autotileFormat.tilesAcross;
			tileHeight *= autotileFormat.tilesDown;
		}

		// For example, 16x16 tiles in a 2x3 autotile at source scale 2.0 give 64x96 cells, and a
		// 256-pixel-wide strip yields 4 columns. Leftover width from the integer division is
		// ignored.
		int cols = (int) (source.getWidth() / (tileWidth * sourceScale.value));
		int sourceCellWidth = (int) (tileWidth * sourceScale.value);
		int sourceCellHeight = (int) (tileHeight * sourceScale.value);
		int cellWidth = (int) (tileWidth * scale.value);
		int cellHeight = (int) (tileHeight * scale.value);

		for (int x = 0; x < cols; ++x)
		{
			BufferedImage img = new BufferedImage(sourceCellWidth, sourceCellHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();

			// Copies column x from the top row of the strip only.
			g.drawImage(source,
					0, 0, sourceCellWidth, sourceCellHeight,
					x * sourceCellWidth, 0, (x * sourceCellWidth) + sourceCellWidth, sourceCellHeight,
					null);

			g.dispose();

			// Scales are compared by identity; frames at the source scale keep their source size.
			if(scale != sourceScale) {
				//Scale the frames for this scale
				img = ImageUtil.scale(img, cellWidth, cellHeight, Session.instance().getResizeMethod());
			}

			images.add(img);
		}

		return images.toArray(new BufferedImage[images.size()]);
	}

	public EditableTileset getParent()
	{
		return parent;
	}

	public void setParent(EditableTileset t)
	{
		parent = t;
		markDirty();
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int id)
	{
		ID = id;
		markDirty();
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
		markDirty();
	}

	public void setCollisionID(int collisionID)
	{
		this.collisionID = collisionID;
		markDirty();
	}

	public boolean isLooping()
	{
		return looping;
	}

	public void setLooping(boolean looping)
	{
		this.looping = looping;
		markDirty();
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		// Unlike most setters, this does not mark the tile dirty.
		this.data = data;
	}

	public boolean isAutotile()
	{
		return autotile;
	}

	public void setAutotile(boolean autotile)
	{
		this.autotile = autotile;
	}

	public boolean canMerge(int id)
	{
		// A null merge set means the tile merges with no other tile.
		if(autotileMergeSet == null)
		{
			return false;
		}

		return autotileMergeSet.contains(id);
	}

	public Set<Integer> getAutotileMergeSet()
	{
		return autotileMergeSet;
	}

	public int getTileID()
	{
		return tileID;
	}

	public void setTileID(int id)
	{
		this.tileID = id;
		markDirty();
	}

	public TileAnimation getAnimation()
	{
		return animation;
	}

	public TileAnimation getDefaultAnimation()
	{
		if(autotileAnimations != null)
		{
			// The format decides which sub-animation stands in for the tile.
			return autotileAnimations[autotileFormat.defaultAnimationIndex];
		}

		return animation;
	}

	public TileAnimation getAnimation(short autotileIndex)
	{
		// Valid only for autotiles, where autotileAnimations has been built.
		return autotileAnimations[autotileIndex];
	}

	public short getAutotileIndex(short autotileFlags)
	{
		// The flags index directly into the format's animIndex table, so they must lie within its
		// bounds.
		return (short) autotileFormat.animIndex[autotileFlags];
	}

	public ShapeEntry getShape()
	{
		// -1 means the shape is already resolved or was set directly.
		if(collisionID != -1) {
			setShape(getCollisionShape(collisionID));
		}

		return animation.getShape(0);
	}

	private static ShapeEntry getCollisionShape(int ID) {
		return (ShapeEntry) Game.getGame().getShapeMap().get(ID);
	}

	public void setShape(ShapeEntry s)
	{
		// Clearing collisionID keeps a later getShape from overwriting the directly set shape.
		this.collisionID = -1;
		animation.setShape(0, s);
	}

	public int getCollisionID()
	{
		getShape();
		// Forces resolution first, then reports the ID of the resolved shape, or -1 when there is
		// no animation or no shape.
		return animation != null && animation.getShape(0) != null ? animation.getShape(0).getID(): -1;
	}

	public void setFrameIndex(int frames)
	{
		this.frameIndex = frames;
	}

	public int getFrameIndex()
	{
		return frameIndex;
	}

	public AutotileFormat getAutotileFormat()
	{
		return autotileFormat;
	}

	/**
	 * Set by most setters and cleared by markClean.
	 */
	private boolean isDirty = false;

	public boolean isDirty()
	{
		return isDirty;
	}

	public void markDirty()
	{
		isDirty = true;
	}

	public void markClean()
	{
		isDirty = false;
	}
}

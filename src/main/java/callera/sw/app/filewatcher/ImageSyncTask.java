/*
 * Reloads an image file from disk and applies it to the frames, display component, resource and
 * page that the task was given. syncFile reads and converts the image, then stores it in one frame
 * or splits it across several. It then refreshes a JLabel icon, or an AnimationEditor's pages for
 * every enabled scale. Finally it marks the resource for rewriting and the page as dirty, and
 * repaints the component. Any of the four inputs may be null. Each step is skipped when its input
 * is absent or is of a type the step does not handle.
 */
package callera.sw.app.filewatcher;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.editors.actor.appearance.AppearancePage;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.animation.ImagePanelIcon;
import callera.sw.editors.background.BackgroundPage;
import callera.sw.editors.font.BitmapFontPage;
import callera.sw.editors.tileset.TilesetPage;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

public class ImageSyncTask implements SyncTask
{
	private static final Logger log = Logger.getLogger(ImageSyncTask.class);
	
	private final Frame[] frames;
	private final JComponent c;
	private final Object sprite;
	private final Object page;
	
	public ImageSyncTask(JComponent c, Frame frame, Object sprite, Object page)
	{
		// A single frame is wrapped in a one-element array, so syncFile handles both constructors
		// through the same length checks.
		frames = new Frame[] { frame };
		this.c = c;
		this.sprite = sprite;
		this.page = page;
	}
		
	public ImageSyncTask(JComponent c, Frame[] frames, Object sprite, Object page)
	{
		this.frames = frames;
		this.c = c;
		this.sprite = sprite;
		this.page = page;
	}
	
	@Override
	public void syncFile(int ID, File file) {
		try
		{
			// Reading comes first, so if it throws an IOException, the error is logged and none of
			// the later updates happen.
			BufferedImage img = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(file));
			
			if(frames != null)
			{
				// One frame takes the whole image. Two or more frames treat the image as a sheet
				// and divide it among them. An empty array leaves every frame unchanged.
				if(frames.length == 1)
				{
					if(frames[0] != null)
					{
						frames[0].setImage(img);
					}
				}
				else if(frames.length > 1)
				{
					ImageUtil.splitSheetIntoFrames(img, frames);
				}
			}
			
			if(c instanceof JLabel)
			{
				// The icon shows the frame just updated, or the whole image when there is no
				// usable first frame.
				Image firstFrame = (frames != null && frames.length > 0 && frames[0] != null) ? frames[0].getImage() : img;
				JLabel imgLabel = (JLabel)c;				
				imgLabel.setIcon(new ImagePanelIcon(Color.LIGHT_GRAY, firstFrame, firstFrame.getWidth(null), firstFrame.getHeight(null)));
			}
			
			else if(c instanceof AnimationEditor)
			{
				if(frames != null)
				{
					for(Frame f : frames)
					{
						if(f != null)
						{
							for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
							{
								((AnimationEditor)c).refreshPageForScale(f, scale);
							}
						}
					}
				}
				
				((AnimationEditor)c).refresh();
			}
			
			if(sprite != null)
			{
				if(sprite instanceof AtlasResource) {
					((AtlasResource)sprite).memoryUsageUpdated();
				}
				
				if(sprite instanceof EditableSprite) {
					((EditableSprite)sprite).markAsMustWrite();
				}
				
				if(sprite instanceof EditableBackground) {
					((EditableBackground)sprite).markAsMustWrite();
				}
				
				if(sprite instanceof EditableFont) {
					((EditableFont)sprite).markAsMustWrite();
				}
				
				// Tileset images are reloaded from the file's path only when no component was
				// supplied.
				if(sprite instanceof EditableTileset && c == null) {
					((EditableTileset)sprite).reloadImages(file.getAbsolutePath());
					((EditableTileset)sprite).markAsMustWrite();
				}
				
				// For a tile, the tile reloads itself, and then its parent tileset is marked for
				// writing and told that its memory use changed.
				if(sprite instanceof EditableTile)
				{
					((EditableTile)sprite).reloadFromDefaultFrames();
					EditableTileset tileset = ((EditableTile)sprite).getParent();
					tileset.markAsMustWrite();
					tileset.memoryUsageUpdated();
				}
			}
			
			if(page != null)
			{
				if(page instanceof CalleraDoc) {
					((CalleraDoc)page).markAsDirty();
				}
				
				if(page instanceof BackgroundPage) {
					((BackgroundPage)page).setDirty();
				}
				
				if(page instanceof AppearancePage) {
					((AppearancePage)page).setDirty();
				}
				
				// Bitmap font pages also reload their image from the synced file's path.
				if(page instanceof BitmapFontPage) {
					((BitmapFontPage)page).setDirty();
					((BitmapFontPage)page).updateImage(file.getAbsolutePath());
				}
				
				if(page instanceof TilesetPage) {
					((TilesetPage)page).setDirty();
				}
			}
			
			// Revalidation runs after every update so that layout picks up a new icon size before
			// the repaint.
			if(c != null)
			{
				c.revalidate();
				c.repaint();
			}
			
			log.debug("Synced image: " + file.getName());
		}
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
		}	
	}
}

package callera.sw.editors.scene;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.JViewport;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.TileData;
import callera.sw.SW;
import callera.sw.app.ExtensionException;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableSprite;
import callera.sw.data.TileAnimation;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.ext.BaseExtension;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.BlendMode;
import callera.sw.util.gfx.ImageUtil;

/**
 * Class for handling rendering of a scene
 */
public final class SceneRenderer
{
private static final Logger log = Logger.getLogger(SceneRenderer.class);
private static final LanguagePack lang = LanguagePack.get();

/** The width of a scene thumbnail in pixels */
public static final int SCENE_THUMBNAIL_WIDTH = 120;
/** The height of a scene thumbnail in pixels */
public static final int SCENE_THUMBNAIL_HEIGHT = 90;
/** The alpha composite used for drawing partially transparent interface elements */
private static final AlphaComposite ALPHA = AlphaComposite.getInstance(
		AlphaComposite.SRC_OVER, 0.5f);

/// Fields ///
/** The canvas we are rendering on */
private final Designer canvas;
/** The scene model being rendered */
private final EditorSceneModel model;
/** The viewport we are rendering on */
private JViewport viewport;
/** The current scale of sprites on canvas */
private float zoomScale;
/** These correspond to current X, Y, width and height of visible space on viewport */
private int vx, vy, vw, vh;
/** The bounds of visible space for rendering the background */
private Rectangle backgroundClip;
/** The standard bounds of visible space */
private Rectangle standardClip;
/** Whether or not we will render layer effects */
private boolean layerEffects;

/**
 * Creates a new renderer for a scene.
 **/
public SceneRenderer(Designer parent, EditorSceneModel model)
{
	this.model = model;
	canvas = parent;
	// The starting zoom comes from the game's web scale.
	zoomScale = Game.getGame().webScale.value;
}

/**
 * Sets the viewport we are rendering on.
 * Must be called before the renderer can be used.
 **/
public void setViewport(JViewport vp)
{
	// captureThumbnail, drawScene and drawGrid all read the viewport.
	viewport = vp;
}

/**
 * Renders the scene camera view and saves it as a thumbnail.
 **/
public void captureThumbnail(String sceneURL)
{
	// The size is the scene clipped to the game screen, but never smaller than the thumbnail.
	// Example: a 800x600 scene on a 640x480 screen gives 640x480, and a 100x50 scene gives 120x90.
	BufferedImage img = new BufferedImage(
			Math.max(Math.min(model.getWidth(), Game.getGame().getScreenWidth()), SCENE_THUMBNAIL_WIDTH),
			Math.max(Math.min(model.getHeight(), Game.getGame().getScreenHeight()), SCENE_THUMBNAIL_HEIGHT),
			BufferedImage.TYPE_INT_RGB);
	Graphics g = img.createGraphics();
	drawScene((Graphics2D)g, true, true);
	g.dispose();
	
	try
	{
		log.debug("Saving thumbnail: " + sceneURL);
		ImageIO.write(ImageUtil.downsize(img, SCENE_THUMBNAIL_WIDTH, SCENE_THUMBNAIL_HEIGHT), "png", new File(sceneURL));
	} 
	catch (IOException e)
	{
		log.error(e.getMessage(), e);
	}
}

/**
 * Applies extension screen capture requests and checks if the file should be saved.
 * @return whether the raw screen capture image should be saved to disk
 */
public static boolean onScreenCaptureCallback(BufferedImage img)
{	
	// Rules: with no active extensions the image is saved; one extension returning 1 or more
	// forces a save; otherwise it is saved only if no extension returned -1 or less. A value of 0
	// counts as no preference.
	boolean saveToDisk = false;
	int n = 0;
	Collection<BaseExtension> list = SW.get().getExtensionManager().getActiveExtensions().values();
	if (list.isEmpty())
	{
		saveToDisk = true;
	}
	else
	{
		for (BaseExtension e : list)
		{
			try
			{
				e.onScreenCapture(img);
			}
			catch (Throwable ex)
			{
				// A failing extension aborts the whole callback, so the extensions after it never
				// see the image and nothing is saved.
				throw new ExtensionException(e, ex);
			}
			
			int i = e.getImageSaveRequest();
			if (i >= 1)
			{
				saveToDisk = true;
			}
			else if (i <= -1)
			{
				n++;
			}
		}
	}
	
	//Last minute check - save if any extension requested it,
	//or if no extension declined it.
	if (!saveToDisk && n == 0)
	{
		saveToDisk = true;
	}
	else if (!saveToDisk)
	{
		saveToDisk = false;
	}
	
	return saveToDisk;
}

/**
 * Renders the entire scene as an image and saves it to disk.
 **/
public void captureFullScene()
{
	BufferedImage img = new BufferedImage(model.getWidth(), model.getHeight(), BufferedImage.TYPE_INT_RGB);
	Graphics g = img.createGraphics();
	drawScene((Graphics2D) g, true, true);
	g.dispose();
	
	//Pass this to extensions first
	boolean saveToDisk = onScreenCaptureCallback(img);
	
	if(saveToDisk)
	{
		try 
		{
			String filename = model.getModel().getName();
			
			//Pad short names to at least three characters
			while(filename.length() < 3)
			{
				filename += "_";
			}
			File file = UI.showSaveFileChooser(filename + ".png");
			// A cancelled chooser saves nothing and shows no dialog.
			if (file != null)
			{
				file = FileHelper.ensureFileEndsWith(file, ".png");
				
				ImageIO.write(img, "png", file);
				MessageDialog.showGenericDialog
				(
						lang.get("capture.title"),
						String.format(lang.get("capture.body"), file.getName())
				);
				FileHelper.revealInExplorer(file);
			}
		} 
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("capture.error"), "");
		}
	}
}

/**
 * Sets the current scale sprites are drawn at.
 * This is also the intended scale for layers that don't parallax.
 **/
public void setZoomScale(float zoomScale)
{
	this.zoomScale = zoomScale;
}

/**
 * Gets the current scale sprites are drawn at.
 * This is also the intended scale for layers that don't parallax.
 **/
public float getZoomScale()
{
	return zoomScale;
}

/**
 * Draws the scene we are rendering.
 * @param g a Graphics2D rendering context to use
 * @param takingScreenshot whether or not the result will be saved to disk as an image
 * @param drawAll whether all actors are drawn or only those in the viewport
 **/
public void drawScene(Graphics2D g, boolean takingScreenshot, boolean drawAll)
{
	//Determine visible portion
	vw = viewport.getViewSize().width;
	vh = viewport.getViewSize().height;
	vx = viewport.getViewPosition().x;
	vy = viewport.getViewPosition().y;
	layerEffects = canvas.getEffectsState();
	if (takingScreenshot)
	{
		vx = 0;
		vy = 0;
		Rectangle camera = canvas.getCameraBounds();
		// While capturing, the camera is moved to the scene origin at its current size. It is put
		// back at the end of this method.
		model.cameraUpdated(new Rectangle(0, 0, camera.width, camera.height));
	}
	standardClip = g.getClipBounds();
	// The background is limited to the scaled canvas and also to any clip already on g. A null
	// clip means g is unclipped, so the canvas alone applies.
	backgroundClip = new Rectangle(0, 0, canvas.getScaledCanvas().width, canvas.getScaledCanvas().height);
	if (standardClip != null)
	{
		backgroundClip = backgroundClip.intersection(standardClip);
	}
	
	//Draw color background
	Background cbg = model.getModel().getColorBackground();
	drawColorBackground(g, cbg);
	
	//Fill unused portions of the viewport with grey 
	//Only fill once, keep this out of the backgrounds loop
	if (!takingScreenshot)
	{
		fillBorders(g);
	}

	//If no color background exists, draw generic background for screenshot
	if (cbg == null && takingScreenshot)
	{
		drawScreenshotBackground(g);
	}
		
	//Draw Layers and Backgrounds (sorted).
	for (LayerBase l : model.getReverseSortedLayers())
	{
		if (l.isVisible())
		{
			if (l instanceof Layer)
			{
				drawLayer(g, (Layer) l, takingScreenshot, drawAll);
			}
			else if (l instanceof BackgroundLayer)
			{
				drawBackgroundLayer(g, (BackgroundLayer) l, takingScreenshot);
			}
		}
		
		//Draw the cursor over the working layer
		if (!takingScreenshot && !canvas.isWorkingWithJoints() && canvas.getWorkingLayer() == l.getID())
		{
			canvas.paintCursor(g);
		}
	}
		
	//Restore the camera
	if (takingScreenshot)
	{
		model.cameraUpdated(canvas.getCameraBounds());
	}
}

/**
 * Fills light grey where the view reaches past the scaled canvas on each side. It reads vx, vy, vw
 * and vh as set by drawScene.
 */
private void fillBorders(Graphics g)
{
	g.setColor(Color.LIGHT_GRAY);
	Rectangle sw = canvas.getScaledWrapper();
	Rectangle sc = canvas.getScaledCanvas();
	
	// Left edge
	if (vx < -sw.x)
	{
		// Example: sw.x -40 and vx 0 fill a 40 px strip starting at x -40.
		g.fillRect(sw.x + vx, sw.y + vy, -(sw.x + vx), vh);
	}

	// Right edge
	if (vx + vw - sw.x > sc.width)
	{
		g.fillRect(sc.width, sw.y + vy, vw - sc.width, vh);
	}
	
	// Top edge
	if (vy < -sw.y)
	{
		g.fillRect(sw.x + vx, sw.y + vy, vw, -(sw.y + vy));
	}
	
	// Bottom edge
	if (vy + vh - sw.y > sc.height)
	{
		g.fillRect(sw.x + vx, sc.height, vw, vh - sc.height);
	}
}

/**
 * Draws the background we use when rendering a screenshot.
 * In the actual game, this background is likely to absent.
 **/
private void drawScreenshotBackground(Graphics g)
{
	GradientPaint grad = new GradientPaint(0, 0, new Color(0xd6effe), 0, 
			vh, Color.white);
	((Graphics2D) g).setPaint(grad);
	((Graphics2D) g).fill(new Rectangle2D.Double(0, 0, vw, vh));
}

/**
 * Draws either a flat-colored background or a gradient background.
 * If neither are present, draws white instead.
 * @param g a Graphics rendering context
 * @param b a Background (flat- or gradient-colored) to draw, or <code>null</code> to draw white
 **/
private void drawColorBackground(Graphics g, Background b)
{
	if (b != null)
	{
		// White under the whole view first. The gradient and flat fill below cover only the scaled
		// canvas.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, vw, vh);
		
		if (b instanceof GradientBackground)
		{
			GradientBackground gb = (GradientBackground) b;
			GradientPaint grad = new GradientPaint(0, 0, new Color(gb.getR1(), gb.getG1(), 
					gb.getB1()), 0, vh, new Color(gb.getR2(), gb.getG2(), gb.getB2()));
			((Graphics2D) g).setPaint(grad);
			((Graphics2D) g).fill(new Rectangle2D.Double(0, 0, 
					canvas.getScaledCanvas().width, canvas.getScaledCanvas().height));
		}
		else
		{
			// The flat colour also becomes the canvas component's background.
			canvas.setBackground(((ColorBackground) b).toColor());
			g.setColor(canvas.getBackground());
			g.fillRect(0, 0, canvas.getScaledCanvas().width, canvas.getScaledCanvas().height);
		}
	}
	else
	{
		// With no colour background the canvas background is reset to white.
		canvas.setBackground(Color.WHITE);
		g.setColor(canvas.getBackground());
		g.fillRect(0, 0, vw, vh);
	}
}

/**
 * Draws a background layer with accurate offsets, repeating, opacity, and effects.
 * @param g a Graphics2D rendering context for drawing the layer
 * @param b the background layer to draw
 **/
private void drawBackgroundLayer(Graphics g, BackgroundLayer b, boolean takingScreenshot)
{
	if (b.getBackground() instanceof EditableBackground)
	{
		EditableBackground eb = (EditableBackground) b.getBackground();
		// Nothing is drawn while the background has no current frame. Backgrounds that aren't
		// EditableBackground are skipped entirely.
		if (eb.getAnimation().getCurrentImage() == null)
		{
			return;
		}
		
		//Restrict to the visible area
		g.setClip(backgroundClip);
		Composite composite = ((Graphics2D) g).getComposite();
		
		//Fade layer if not being edited
		float layerAlpha = 1.0f;
		// In joint or region modes, and in single-layer editing for every other layer, the layer
		// is shown at half alpha. With effects on, the layer opacity (0-100) multiplies in.
		// Example: faded with opacity 40 gives 0.2.
		if (!takingScreenshot && (canvas.usingAddJoint() || canvas.isWorkingWithJoints()
				|| canvas.usingAddRegion() || canvas.isWorkingWithRegions()
				|| canvas.usingAddTerrainRegion() || canvas.isWorkingWithTerrainRegions()))
		{
			layerAlpha *= 0.5f;
		}
		else if (canvas.isWorkingOnCurrentLayer() && canvas.getWorkingLayer() != b.getID())
		{
			layerAlpha *= 0.5f;
		}
		if (layerEffects)
		{
			layerAlpha *= (b.getOpacity() / 100.0f);
		}
		
		//Apply opacity / blend mode
		boolean usedComposite = layerAlpha != 1.0f || layerEffects && b.getBlendMode() != BlendMode.Normal;
		if (usedComposite)
		{
			if (layerEffects)
			{
				((Graphics2D) g).setComposite(b.getBlendMode().getComposite(layerAlpha));
			}
			else
			{
				((Graphics2D) g).setComposite(ALPHA);
			}
		}

		//Repeat horizontally AND vertically
		if (eb.isRepeats())
		{
			int drawX = b.getXOffset();
			int drawY = b.getYOffset();
			// Offsets are brought within one tile at or left of 0, and two extra columns cover the
			// rest. Example: scene 1000 wide, image 300, offset 50 gives cols 3+2=5 and drawX
			// -250, so tiles at -250, 50, 350, 650 and 950 reach 1250.
			int cols = (model.getWidth() / eb.getWidth()) + 2;
			int rows = (model.getHeight() / eb.getHeight()) + 2;
			while (drawX > 0) drawX -= eb.getWidth();
			while (drawY > 0) drawY -= eb.getHeight();
			while (drawX <= -eb.getWidth()) drawX += eb.getWidth();
			while (drawY <= -eb.getHeight()) drawY += eb.getHeight();
			for (int x = 0; x < cols; ++x)
			{
				for (int y = 0; y < rows; ++y)
				{
					g.drawImage(eb.getAnimation().getCurrentImage(), 
							(int) ((x * eb.getWidth() + drawX) * zoomScale), 
							(int) ((y * eb.getHeight() + drawY) * zoomScale),
							(int) (eb.getWidth() * zoomScale), 
							(int) (eb.getHeight() * zoomScale), null);
				}
			}
		}
		//Don't repeat
		else
		{
			int drawX = (int) (b.getXOffset() * zoomScale);
			int drawY = (int) (b.getYOffset() * zoomScale);
			g.drawImage(eb.getAnimation().getCurrentImage(), drawX, drawY,
					(int) (eb.getWidth() * zoomScale), (int) (eb.getHeight() * zoomScale), null);
		}
		
		//Reset screen
		g.setClip(standardClip);
		if (usedComposite)
		{
			((Graphics2D) g).setComposite(composite);
		}
	}
}

/**
 * Draws a layer, including tiles and actors, with accurate offsets, opacity, and effects.
 * @param g a Graphics2D rendering context for drawing the layer
 * @param l the layer to draw
 */
private void drawLayer(Graphics g, Layer l, boolean takingScreenshot, boolean drawAll)
{
	//Smooth when zoomed out, keep pixels sharp otherwise
	if (zoomScale < 1.0f)
	{
		((Graphics2D) g).setRenderingHint(
				RenderingHints.KEY_INTERPOLATION, 
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}
	else
	{
		((Graphics2D) g).setRenderingHint(
				RenderingHints.KEY_INTERPOLATION, 
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
	Composite composite = ((Graphics2D) g).getComposite();
	
	//Fade layer if not being edited
	float layerAlpha = 1.0f;
	if (!takingScreenshot && (canvas.usingAddJoint() || canvas.isWorkingWithJoints()
			|| canvas.usingAddRegion() || canvas.isWorkingWithRegions()
			|| canvas.usingAddTerrainRegion() || canvas.isWorkingWithTerrainRegions()))
	{
		layerAlpha *= 0.5f;
	}
	else if (canvas.isWorkingOnCurrentLayer() && canvas.getWorkingLayer() != l.getID())
	{
		layerAlpha *= 0.5f;
	}
	if (layerEffects)
	{
		layerAlpha *= (l.getOpacity() / 100.0f);
	}
	
	//Apply opacity / blend mode
	boolean usedComposite = layerAlpha != 1.0f || layerEffects && l.getBlendMode() != BlendMode.Normal;
	if (usedComposite)
	{
		if (layerEffects)
		{
			((Graphics2D) g).setComposite(l.getBlendMode().getComposite(layerAlpha));
		}
		else
		{
			((Graphics2D) g).setComposite(ALPHA);
		}
	}
	
	//Draw tiles
	int stw = (int) (model.getTileWidth() * zoomScale);
	int sth = (int) (model.getTileHeight() * zoomScale);
	Point view = new Point(viewport.getViewPosition());
	// Converts the view position to the first visible tile index: add the wrapper offset, subtract
	// the scaled layer offset, then divide by the scaled tile size.
	int viewX = (view.x + canvas.getScaledWrapper().x - 
			(int) (l.getXOffset() * zoomScale)) / stw;
	int viewY = (view.y + canvas.getScaledWrapper().y - 
			(int) (l.getYOffset() * zoomScale)) / sth;
	if (takingScreenshot)
	{
		viewX = 0;
		viewY = 0;
	}
	int w;
	int h;
	if (takingScreenshot)
	{
		w = model.getModel().getWidthInTiles();
		h = model.getModel().getHeightInTiles();
	}
	else
	{
		// Two extra tiles cover the partly visible cells at both edges. Example: a 500 px extent
		// with 32 px tiles draws 17 columns.
		w = (viewport.getExtentSize().width / stw) + 2;
		h = (viewport.getExtentSize().height / sth) + 2;
	}

	// Negative start indices from layer offsets are clamped to 0.
	for (int x = Math.max(viewX, 0); x < viewX + w; ++x)
	{
		for (int y = Math.max(viewY, 0); y < viewY + h; ++y)
		{
			TileSelection ts = l.getTileAt(x, y);
			
			if (ts != null)
			{
				Rectangle rect = ts.getBounds();
				TileData tile = ts.getTileData();
				if(tile != null && tile.tile != null)
				{
					// Autotiles choose their animation by the absolute autotile index.
					TileAnimation anim = tile.tile.isAutotile() ? tile.tile.getAnimation((short) Math.abs(tile.autotileIndex)) : tile.tile.getDefaultAnimation();
					if (anim != null && anim.getCurrentImage() != null)
					{
						// With animation off, only frame 0 is shown.
						if (canvas.getAnimationState())
						{
							g.drawImage(anim.getCurrentImage(), (int) (rect.x * zoomScale), 
									(int) (rect.y * zoomScale), stw, sth,	null);
						}
						else
						{
							g.drawImage(anim.getImage(0), (int) (rect.x * zoomScale), 
									(int) (rect.y * zoomScale), stw, sth,	null);
						}
					}
				}
			}
		} 
	} 
	
	// Draw Objects that's in the Region of the Viewport.
	Rectangle vr = viewport.getViewRect();
	// The view rectangle is converted from screen pixels to scene units, including the wrapper
	// offset. drawAll uses the whole wrapper instead.
	GroupSelection toDraw = l.getActorsInRegion(drawAll ? canvas.getWrapper() :
		new Rectangle((int) ((vr.x) / zoomScale + canvas.getWrapper().x), 
			(int) (vr.y / zoomScale + canvas.getWrapper().y), 
			(int) (vr.width / zoomScale),
			(int) (vr.height / zoomScale)), false);
	int offX = l.getXOffset();
	int offY = l.getYOffset();
	
	//Per-actor attributes (scale / rotation)
	for (Selection sa : toDraw.getObjects())
	{
		ActorInstance actor = ((ActorSelection) sa).getActor();
		IActorType type = actor.getActorType();
		float angle = actor.getAngle();
		float actorScaleX = actor.getScaleX();
		float actorScaleY = actor.getScaleY();
		
		//Render scaled / rotated sprite on canvas
		Graphics2D g2 = (Graphics2D) g;
		
		//Keep pixels sharp for right-angle rotations at full zoom, smooth otherwise
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Nearest neighbour is used only for multiples of 90 degrees at zoom 1 or more. Any other
		// angle or zoom out is smoothed.
		if (angle % 90 == 0 && !(zoomScale < 1.0f))
		{
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
		else
		{
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		
		//Scale the Graphics2D by the zoom, then rotate around the actor's center
		AffineTransform old = g2.getTransform();
		AffineTransform transform = (AffineTransform) old.clone();
		// Scale comes before rotate, so the rotation pivot and the draw position are in scene
		// units, with the layer offset included.
		transform.scale(zoomScale, zoomScale);
		if (angle != 0)
		{
			transform.rotate(Math.toRadians(angle), actor.getX() + offX + actor.getWidth() / 2, 
					actor.getY() + offY + actor.getHeight() / 2);
		}
		
		int sw = (int) (actor.getWidth() * actorScaleX);
		int sh = (int) (actor.getHeight() * actorScaleY);
		// The scaled sprite stays centred on the actor's unscaled box. Example: width 40 at scaleX
		// 2 gives sw 80 and sx = x - 20.
		int sx = actor.getX() - (sw - actor.getWidth()) / 2;
		int sy = actor.getY() - (sh - actor.getHeight()) / 2;
		
		g2.setTransform(transform);
		// The transform is restored after each actor so that rotations don't add up across actors.
		g2.drawImage(getImageForType(canvas, type), sx + offX, sy + offY, 
				sw, sh, null);
		g2.setTransform(old);
	}
	
	if (usedComposite)
	{
		((Graphics2D) g).setComposite(composite);
	}
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
			RenderingHints.VALUE_ANTIALIAS_OFF);
}

/**
 *	Draws the grid lines that guide tile placement.
 *	@param g a Graphics rendering context to use
 */
public void drawGrid(Graphics g)
{
	int vw = viewport.getExtentSize().width;
	int vh = viewport.getExtentSize().height;
	Graphics2D g2 = (Graphics2D) g;
	g2.setPaint(canvas.getGridColor());
	int tw = canvas.getGridWidth();
	int th = canvas.getGridHeight();
	
	// If the ViewPort has moved past the left or top edge of the scene,
	// we need to make sure the grid lines are only drawn within the thin 
	// canvas wrapper that we draw.
	int strokeX = 0;
	int strokeY = 0;
	if (viewport.getViewPosition().x > -canvas.getScaledWrapper().x)
	{
		// strokeX and strokeY are where the canvas starts within the view, so grid lines are never
		// drawn over the grey border.
		strokeX = viewport.getViewPosition().x + canvas.getScaledWrapper().x;

	}
	if (viewport.getViewPosition().y > -canvas.getScaledWrapper().y)
	{
		strokeY = viewport.getViewPosition().y + canvas.getScaledWrapper().y;
	}
	
	int strokeWidth = Math.min((int) (model.getWidth() * zoomScale), vw);
	int strokeHeight = Math.min((int) (model.getHeight() * zoomScale), vh);

	// Trims the line length so lines stop at the scene's right and bottom edges.
	if (strokeX + strokeWidth > (int) (model.getWidth() * zoomScale))
	{
		strokeWidth = (int) (model.getWidth() * zoomScale) - strokeX;
	}
	if (strokeY + strokeHeight > (int) (model.getHeight() * zoomScale))
	{
		strokeHeight = (int) (model.getHeight() * zoomScale) - strokeY;
	}
	
	// *** Draw the grid relative to the position of the viewport:

	// Snap the viewport position (in scene units) down to the grid
	int px = (int) (strokeX  / zoomScale) / tw * tw;
	int py = (int) (strokeY  / zoomScale) / th * th;
	
	// Stops at the scene edge, or one cell past the visible width, whichever comes first.
	for (int x = px ; x <= px + vw / zoomScale + tw && x < model.getWidth(); x += tw)
	{
		g.fillRect((int)(x * zoomScale), strokeY, 1, strokeHeight);
	}
	for (int y = py; y <= py + vh / zoomScale + th && y < model.getHeight(); y += th)
	{
		g.fillRect(strokeX, (int)(y * zoomScale), strokeWidth, 1);
	}
	g2.setPaintMode();
}

/**
 * Draws a border around the scene's canvas area based on zoom level.
 * @param g a Graphics rendering context to use
 */
public void drawSceneBounds(Graphics g)
{
	g.setColor(Color.LIGHT_GRAY);
	// One-pixel lines along the scaled right and bottom edges of the scene.
	g.fillRect((int) (model.getWidth() * zoomScale), 0, 1, (int) (model.getHeight() * zoomScale));
	g.fillRect(0, (int) (model.getHeight() * zoomScale), (int) (model.getWidth() * zoomScale), 1);
}

public static Image getImageForType(Designer parent, IActorType type)
{
	EditableSprite sprite = type.getSprite();
	if (sprite != null)
	{
		EditableAnimation anim = sprite.getAnimation(sprite.getDefaultAnimation());
		if (anim != null && anim.getCurrentImage() != null)
		{
			// A null parent always gives frame 0.
			if (parent != null && parent.getAnimationState())
			{
				return anim.getCurrentImage();
			}
			else
			{
				return anim.getImage(0);
			}
		}
	}
	// Used when the type has no sprite, no default animation, or no current frame.
	return Loader.getWarningIcon().getImage();
}
}

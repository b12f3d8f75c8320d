/*
 * Paints the micro designer's view of the scene in scene pixels, with an optional viewport that
 * only matters when the graphics carry no clip. drawScene walks the model's layers in
 * reverse-sorted order and skips hidden ones; a background layer with an editable background is
 * drawn as its first frame stretched over its size at the origin, and a tile layer goes to
 * drawLayer. drawLayer paints only the tile cells and actors that meet the clip, and
 * drawSceneBounds outlines the scene's width and height from the origin.
 */
package callera.sw.editors.scene.micro;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.JViewport;

import callera.core.lib.actor.ActorInstance;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.sw.data.EditableBackground;
import callera.sw.data.TileAnimation;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.SceneRenderer;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.TileSelection;

/**
 * Draws the scene for the small scene picker: its visible layers back to front, at full size and
 * without animation, in scene pixels.
 */
public final class MicroSceneRenderer
{
	private final EditorSceneModel model;
	/**
	 * Set after construction and may stay null; drawScene then uses the extended scene bounds as
	 * the area to draw.
	 */
	private JViewport viewport;

	public MicroSceneRenderer(MicroDesigner parent, EditorSceneModel model)
	{
		this.model = model;
	}

	public void setViewport(JViewport viewport)
	{
		this.viewport = viewport;
	}

	public void drawScene(Graphics g)
	{
		Rectangle clip = g.getClipBounds();

		if(clip == null)
		{
			// Without a clip, what the view shows is drawn; the view starts at the extended origin.
			clip = viewport == null ? model.getExtendedSceneBounds() : viewport.getViewRect();
			clip.translate(viewport == null ? 0 : model.getExtX(), viewport == null ? 0 : model.getExtY());
		}

		for(LayerBase l : model.getReverseSortedLayers())
		{
			if(!l.isVisible())
			{
				continue;
			}

			if(l instanceof BackgroundLayer && ((BackgroundLayer) l).getBackground() instanceof EditableBackground)
			{
				EditableBackground b = (EditableBackground) ((BackgroundLayer) l).getBackground();
				// Only frame 0 is drawn, so animated backgrounds show their first frame.
				Image img = b.getAnimation().getImage(0);

				if(img != null)
				{
					// Drawn whole at the origin, whatever the clip, at the background's own width
					// and height.
					g.drawImage(img, 0, 0, b.getWidth(), b.getHeight(), null);
				}
			}

			else if(l instanceof Layer)
			{
				drawLayer((Graphics2D) g, (Layer) l, clip);
			}
		}
	}

	private void drawLayer(Graphics2D g, Layer l, Rectangle clip)
	{
		int tw = model.getTileWidth();
		int th = model.getTileHeight();

		// With tile width 32, clip.x 40 and width 100, columns run from 40/32 = 1 to 140/32 = 4;
		// Math.max stops a clip left of the scene, such as x -40, from giving column -1.
		for(int col = Math.max(0, clip.x / tw); col <= (clip.x + clip.width) / tw; ++col)
		{
			for(int row = Math.max(0, clip.y / th); row <= (clip.y + clip.height) / th; ++row)
			{
				TileSelection t = l.getTileAt(col, row);

				if(t != null && t.getTile() != null)
				{
					// An autotile picks its animation by the absolute value of the cell's autotile
					// index, so a negative index such as -5 uses animation 5; other tiles use
					// their default animation.
					TileAnimation anim = t.getTile().isAutotile() ? t.getTile().getAnimation((short) Math.abs(t.getAutotileIndex()))
							: t.getTile().getDefaultAnimation();

					if(anim != null && anim.getImage(0) != null)
					{
						g.drawImage(anim.getImage(0), col * tw, row * th, tw, th, null);
					}
				}
			}
		}

		// Actors are drawn after all tiles, so on the same layer they always cover its tiles.
		for(Selection s : l.getActorsInRegion(clip, false).getObjects())
		{
			ActorInstance a = s.getSingleActor();
			Rectangle r = s.getBounds();
			AffineTransform old = g.getTransform();
			// Rotates by the angle in degrees about the centre of the actor's unscaled box, then
			// draws into the selection's scaled bounds; the saved transform is restored so the
			// next actor starts unrotated.
			g.rotate(Math.toRadians(a.getAngle()), a.getX() + a.getWidth() / 2.0, a.getY() + a.getHeight() / 2.0);
			g.drawImage(SceneRenderer.getImageForType(null, a.getActorType()), r.x, r.y, r.width, r.height, null);
			g.setTransform(old);
		}
	}

	public void drawSceneBounds(Graphics g)
	{
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 0, model.getWidth(), model.getHeight());
	}
}

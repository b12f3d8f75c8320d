/*
 * Renders a pack's mixed resources by kind. Fonts and snippets are handed whole to their own
 * renderers, which are built with the same sizes. Every other kind goes through the inherited
 * caching fetchIcon into the pack caches, and fetchImage picks its picture by reusing the static
 * image method of that kind's own renderer.
 */
package callera.sw.app.lists.pack;

import java.awt.Image;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.lists.ResourceItemRenderer;
import callera.sw.app.lists.actor.ActorItemRenderer;
import callera.sw.app.lists.background.BackgroundItemRenderer;
import callera.sw.app.lists.font.FontItemRenderer;
import callera.sw.app.lists.scene.SceneItemRenderer;
import callera.sw.app.lists.snippets.SnippetItemRenderer;
import callera.sw.app.lists.sounds.SoundItemRenderer;
import callera.sw.app.lists.tileset.TilesetItemRenderer;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableTileset;

/**
 * Shows the resources of a pack, each kind as its own page shows it, in the pack icon caches.
 */
@SuppressWarnings("serial")
public class PackItemRenderer extends ResourceItemRenderer
{
	/**
	 * Built with this renderer's sizes so that font and snippet pictures match the rest of the
	 * grid.
	 */
	private final FontItemRenderer fonts;
	private final SnippetItemRenderer snippets;
	
	public PackItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight, SW.get().packIconCache, SW.get().packRenderedIconCache);
		fonts = new FontItemRenderer(w, h, iconWidth, iconHeight);
		snippets = new SnippetItemRenderer(w, h, iconWidth, iconHeight);
	}
	
	@Override
	public Image fetchIcon(AbstractResource value)
	{
		// Fonts and snippets never reach this renderer's pack caches.
		if(value instanceof EditableFont)
		{
			return fonts.fetchIcon(value);
		}
		
		if(value instanceof ISnippet)
		{
			return snippets.fetchIcon(value);
		}
		
		return super.fetchIcon(value);
	}
	
	@Override
	protected Image fetchImage(AbstractResource value)
	{
		// The checks run in order, and the first matching kind decides the picture.
		if(value instanceof IActorType)
		{
			return ActorItemRenderer.imageOf((IActorType) value);
		}
		
		if(value instanceof EditableBackground)
		{
			return BackgroundItemRenderer.imageOf((EditableBackground) value);
		}
		
		if(value instanceof EditableTileset)
		{
			return TilesetItemRenderer.imageOf((EditableTileset) value);
		}
		
		if(value instanceof SceneModel)
		{
			return SceneItemRenderer.imageOf((SceneModel) value);
		}
		
		// Any other kind returns null, which the inherited fetchIcon replaces with the warning
		// picture.
		return value instanceof ISoundClip ? SoundItemRenderer.image() : null;
	}
}

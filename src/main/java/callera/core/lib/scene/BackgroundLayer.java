package callera.core.lib.scene;

import java.awt.Rectangle;

import callera.core.lib.Game;
import callera.core.lib.background.Background;
import callera.sw.data.EditableBackground;
import callera.sw.util.gfx.BlendMode;

/**
 * A layer showing a background. Unless it has its own scroll factors, an image background
 * scrolls so that its far edge meets the scene's far edge.
 */
public final class BackgroundLayer extends LayerBase
{
	private Background background;
	private boolean customScrollFactor;

	public BackgroundLayer(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX,
			float scrollFactorY, boolean visible, boolean locked, Background background, boolean customScrollFactor)
	{
		super(ID, name, zOrder, opacity, blendMode, scrollFactorX, scrollFactorY, visible, locked);
		this.background = background;
		this.customScrollFactor = customScrollFactor;
	}

	public Background getBackground()
	{
		return background;
	}

	public boolean isCustomScrollFactor()
	{
		return customScrollFactor;
	}

	/**
	 * With automatic scrolling, a 900 wide image in a 1600 wide scene on a 640 wide screen
	 * scrolls at (900 - 640) / (1600 - 640).
	 */
	@Override
	public void updateCamera(Rectangle camera)
	{
		if(!customScrollFactor && canvas != null && background instanceof EditableBackground)
		{
			EditableBackground b = (EditableBackground) background;
			setScrollFactors(autoFactor(b.getWidth(), canvas.getModel().getWidth(), Game.getGame().getScreenWidth()),
					autoFactor(b.getHeight(), canvas.getModel().getHeight(), Game.getGame().getScreenHeight()));
		}
		super.updateCamera(camera);
	}

	private static float autoFactor(int image, int scene, int screen)
	{
		return scene > screen ? Math.max(0, (float) (image - screen) / (scene - screen)) : 1;
	}
}

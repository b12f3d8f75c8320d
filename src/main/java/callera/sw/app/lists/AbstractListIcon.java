package callera.sw.app.lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * The picture of a list item: a w x h box holding the item's image, with a rounded highlight
 * when selected or under the mouse, and a delete mark in its top right corner on rollover.
 */
public class AbstractListIcon implements Icon
{
	private static final String MINE_ICON = "res/global/customized.png";
	private static final String LOCK = "res/snippet/events/lock.png";
	private static final String ACTOR = "res/libraries/actor.png";
	private static final String SCENE = "res/libraries/scene.png";
	private static final String STAR = "res/common/star_focused_selected.png";
	
	private static final Color SELECTED = new Color(0x5B7DB0);
	private static final Color ROLLOVER = new Color(255, 255, 255, 40);
	
	/**
	 * Small marks drawn into an item's picture, along its bottom edge: on the left, or on the
	 * right for the "right" ones.
	 */
	public enum OverlayIcon
	{
		NONE(false),
		MINE(false, MINE_ICON),
		MINE_RIGHT(true, MINE_ICON),
		PRIVATE(true, LOCK),
		ADMIN_PRIVATE(false, LOCK),
		PRIVATE_ACTOR(true, ACTOR, LOCK),
		PRIVATE_SCENE(true, SCENE, LOCK),
		PUBLIC_ACTOR_MINE(true, ACTOR, MINE_ICON),
		PUBLIC_SCENE_MINE(true, SCENE, MINE_ICON),
		PUBLIC_ACTOR(true, ACTOR),
		PUBLIC_SCENE(true, SCENE),
		FEATURED(true, STAR);
		
		private final boolean right;
		private final String[] icons;
		
		private OverlayIcon(boolean right, String... icons)
		{
			this.right = right;
			this.icons = icons;
		}
	}
	
	private final int w;
	private final int h;
	private int topPadding = 4;
	private int arcSize = 16;
	
	private Image image;
	private int maxWidth;
	private int maxHeight;
	
	private boolean selected;
	private boolean rollover;
	private boolean rolloverDelete;
	private boolean drawDelete;
	
	public AbstractListIcon(int w, int h)
	{
		this.w = w;
		this.h = h;
	}
	
	public void setTopPadding(int topPadding)
	{
		this.topPadding = topPadding;
	}
	
	public void setArcSize(int arcSize)
	{
		this.arcSize = arcSize;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	/**
	 * The delete mark shows only with drawDelete while the item is under the mouse, lit when the
	 * mouse is over the mark itself.
	 */
	public void setRollover(boolean rollover, boolean rolloverDelete, boolean drawDelete)
	{
		this.rollover = rollover;
		this.rolloverDelete = rolloverDelete;
		this.drawDelete = drawDelete;
	}
	
	/**
	 * The prerendered picture, shrunk when painted to fit maxWidth x maxHeight.
	 */
	public void setImage(Image image, int maxWidth, int maxHeight)
	{
		this.image = image;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
	
	public Image prerenderIcon(Image img)
	{
		return prerenderIcon(img, OverlayIcon.NONE);
	}
	
	/**
	 * A w x h picture with the image (shrunk to fit, never enlarged) in its middle and the
	 * overlay's marks along its bottom edge.
	 */
	public Image prerenderIcon(Image img, OverlayIcon overlay)
	{
		BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = canvas.createGraphics();
		
		int iw = img == null ? 0 : img.getWidth(null);
		int ih = img == null ? 0 : img.getHeight(null);
		
		// An image that could not be read leaves the picture empty but for the overlay.
		if(iw > 0 && ih > 0)
		{
			double scale = Math.min(1, Math.min((double) w / iw, (double) h / ih));
			BufferedImage src = scale < 1 ? ImageUtil.resize(img, Math.max(1, (int) (iw * scale)), Math.max(1, (int) (ih * scale))) : ImageUtil.getBufferedImage(img);
			g.drawImage(src, (w - src.getWidth()) / 2, (h - src.getHeight()) / 2, null);
		}
		
		int x = overlay.right ? w : 0;
		
		for(String url : overlay.icons)
		{
			ImageIcon mark = Loader.loadIcon(url);
			x = overlay.right ? x - mark.getIconWidth() : x;
			g.drawImage(mark.getImage(), x, h - mark.getIconHeight(), null);
			x = overlay.right ? x : x + mark.getIconWidth();
		}
		
		g.dispose();
		return canvas;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		if(selected || rollover)
		{
			g2.setColor(selected ? SELECTED : ROLLOVER);
			g2.fillRoundRect(x, y, w, h, arcSize, arcSize);
		}
		
		if(image != null)
		{
			int iw = image.getWidth(null);
			int ih = image.getHeight(null);
			double scale = Math.min(1, Math.min((double) maxWidth / iw, (double) Math.min(maxHeight, h - topPadding) / ih));
			int dw = (int) (iw * scale);
			int dh = (int) (ih * scale);
			
			g2.drawImage(image, x + (w - dw) / 2, y + topPadding + (h - topPadding - dh) / 2, dw, dh, null);
		}
		
		if(drawDelete && rollover)
		{
			Icon mark = Loader.loadIcon(rolloverDelete ? "res/common/close-overlay-hover.png" : "res/common/close-overlay.png");
			mark.paintIcon(c, g2, x + w - mark.getIconWidth() - 2, y + 2);
		}
		
		g2.dispose();
	}
	
	@Override
	public int getIconWidth()
	{
		return w;
	}
	
	@Override
	public int getIconHeight()
	{
		return h;
	}
}

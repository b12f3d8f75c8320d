// Stand-in for the vendored slick glyph page: draws a font's glyphs with effects and packs them on one image.
package callera.thirdparty.org.newdawn.slick.font;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

/**
 * Each glyph is drawn on a cell of its own: its advance wide and the line's ascent plus descent
 * high, grown by the padding. The cells are then packed in rows on one page.
 */
public class GlyphPage
{
	private static boolean smoothing = true;

	/** How the glyphs are drawn, bottom to top: a blurred drop shadow, an outline, the fill. */
	public static class Effects
	{
		/** Antialiasing; by default as last set by useSmoothing or dontUseSmoothing. */
		public boolean smooth = smoothing;
		public Insets pad = new Insets(0, 0, 0, 0);
		/** The fill, or with a bottom colour a top-to-bottom gradient moved down by gradientOffset. */
		public Color color = Color.WHITE, bottomColor;
		public int gradientOffset;
		/** The outline, centred on the glyph's edge; join is a BasicStroke JOIN_ value. */
		public Color outlineColor;
		public float outlineWidth;
		public int outlineJoin = BasicStroke.JOIN_ROUND;
		/** The shadow, moved by (shadowX, shadowY), box-blurred blurPasses times with a blurKernel-wide kernel. */
		public Color shadowColor;
		public float shadowOpacity = 1;
		public int shadowX, shadowY, blurKernel, blurPasses = 1;
	}

	public final String chars;
	public final int ascent, descent, leading;
	/** Per character: its advance and its drawn cell; after pack, the cell's place on the page. */
	public final int[] advances, x, y;
	public final BufferedImage[] cells;

	/**
	 * From now on glyph pages are drawn antialiased.
	 */
	public static void useSmoothing()
	{
		smoothing = true;
	}

	/**
	 * From now on glyph pages are drawn without antialiasing.
	 */
	public static void dontUseSmoothing()
	{
		smoothing = false;
	}

	public GlyphPage(Font font, String chars, Effects fx)
	{
		this.chars = chars;
		FontRenderContext frc = new FontRenderContext(null, fx.smooth, fx.smooth);
		LineMetrics lm = font.getLineMetrics("Ag", frc);
		ascent = (int) Math.ceil(lm.getAscent());
		descent = (int) Math.ceil(lm.getDescent());
		leading = (int) Math.ceil(lm.getLeading());
		int n = chars.length();
		advances = new int[n];
		x = new int[n];
		y = new int[n];
		cells = new BufferedImage[n];
		for(int i = 0; i < n; i++)
		{
			GlyphVector gv = font.createGlyphVector(frc, chars.substring(i, i + 1));
			advances[i] = Math.round(gv.getGlyphMetrics(0).getAdvance());
			cells[i] = drawCell(gv.getOutline(fx.pad.left, fx.pad.top + ascent),
				Math.max(1, advances[i] + fx.pad.left + fx.pad.right), ascent + descent + fx.pad.top + fx.pad.bottom, fx);
		}
	}

	private BufferedImage drawCell(Shape glyph, int w, int h, Effects fx)
	{
		BufferedImage cell = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(cell, fx.smooth);
		if(fx.shadowColor != null)
		{
			BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D gs = graphics(shadow, fx.smooth);
			gs.setColor(fx.shadowColor);
			gs.translate(fx.shadowX, fx.shadowY);
			gs.fill(glyph);
			gs.dispose();
			if(fx.blurKernel > 1)
			{
				float[] k = new float[fx.blurKernel * fx.blurKernel];
				Arrays.fill(k, 1f / k.length);
				ConvolveOp blur = new ConvolveOp(new Kernel(fx.blurKernel, fx.blurKernel, k), ConvolveOp.EDGE_NO_OP, null);
				for(int pass = 0; pass < fx.blurPasses; pass++)
				{
					shadow = blur.filter(shadow, null);
				}
			}
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1, Math.max(0, fx.shadowOpacity))));
			g.drawImage(shadow, 0, 0, null);
			g.setComposite(AlphaComposite.SrcOver);
		}
		if(fx.outlineColor != null && fx.outlineWidth > 0)
		{
			g.setColor(fx.outlineColor);
			g.setStroke(new BasicStroke(fx.outlineWidth, BasicStroke.CAP_ROUND, fx.outlineJoin));
			g.draw(glyph);
		}
		int top = fx.pad.top + fx.gradientOffset;
		g.setPaint(fx.bottomColor == null ? fx.color : new GradientPaint(0, top, fx.color, 0, top + ascent + descent, fx.bottomColor));
		g.fill(glyph);
		g.dispose();
		return cell;
	}

	private static Graphics2D graphics(BufferedImage img, boolean smooth)
	{
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, smooth ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return g;
	}

	/**
	 * Lays the cells out left to right in rows no wider than width (one pixel apart), sets x and
	 * y, and draws them on a page width wide (wider if one cell is) and height high (higher if the
	 * rows need it).
	 */
	public BufferedImage pack(int width, int height)
	{
		int px = 0, py = 0, rowHeight = 0;
		for(BufferedImage c : cells)
		{
			width = Math.max(width, c.getWidth());
		}
		for(int i = 0; i < cells.length; i++)
		{
			if(px > 0 && px + cells[i].getWidth() > width)
			{
				px = 0;
				py += rowHeight + 1;
				rowHeight = 0;
			}
			x[i] = px;
			y[i] = py;
			px += cells[i].getWidth() + 1;
			rowHeight = Math.max(rowHeight, cells[i].getHeight());
		}
		BufferedImage page = new BufferedImage(Math.max(1, width), Math.max(1, Math.max(height, py + rowHeight)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = page.createGraphics();
		for(int i = 0; i < cells.length; i++)
		{
			g.drawImage(cells[i], x[i], y[i], null);
		}
		g.dispose();
		return page;
	}
}

package callera.sw.util.gfx;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paints in one colour: each source pixel takes the tint, shaded by the pixel's own brightness,
 * keeps its alpha times the given alpha, and is then laid over the destination (source over).
 */
public final class ColorizeComposite implements Composite
{
	private final Color tint;
	private final float alpha;

	private ColorizeComposite(Color tint, float alpha)
	{
		this.tint = tint;
		this.alpha = alpha;
	}

	public static ColorizeComposite getInstance(Color tint, float alpha)
	{
		return new ColorizeComposite(tint, alpha);
	}

	@Override
	public CompositeContext createContext(final ColorModel srcModel, final ColorModel dstModel, RenderingHints hints)
	{
		return new CompositeContext()
		{
			@Override
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
			{
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				Object s = null;
				Object d = null;

				for(int y = 0; y < h; y++)
				{
					for(int x = 0; x < w; x++)
					{
						s = src.getDataElements(x + src.getMinX(), y + src.getMinY(), s);
						d = dstIn.getDataElements(x + dstIn.getMinX(), y + dstIn.getMinY(), d);
						int sp = srcModel.getRGB(s);
						int dp = dstModel.getRGB(d);
						int out = blend(colorize(sp), dp);
						dstOut.setDataElements(x + dstOut.getMinX(), y + dstOut.getMinY(), dstModel.getDataElements(out, null));
					}
				}
			}

			@Override
			public void dispose()
			{}
		};
	}

	/**
	 * The tint shaded by the pixel's brightness (0.3 R + 0.59 G + 0.11 B), with the pixel's alpha
	 * times the composite's.
	 */
	private int colorize(int argb)
	{
		int lum = (int) (0.3 * ((argb >> 16) & 0xff) + 0.59 * ((argb >> 8) & 0xff) + 0.11 * (argb & 0xff));
		int a = Math.round(((argb >>> 24) & 0xff) * alpha);
		int r = tint.getRed() * lum / 255;
		int g = tint.getGreen() * lum / 255;
		int b = tint.getBlue() * lum / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Source over destination, both ARGB without premultiplied alpha.
	 */
	private static int blend(int s, int d)
	{
		float sa = ((s >>> 24) & 0xff) / 255f;
		float da = ((d >>> 24) & 0xff) / 255f;
		float oa = sa + da * (1 - sa);

		if(oa == 0)
		{
			return 0;
		}

		int[] out = new int[3];

		for(int i = 0; i < 3; i++)
		{
			int shift = 16 - 8 * i;
			float sc = (s >> shift) & 0xff;
			float dc = (d >> shift) & 0xff;
			out[i] = Math.round((sc * sa + dc * da * (1 - sa)) / oa);
		}

		return (Math.round(oa * 255) << 24) | (out[0] << 16) | (out[1] << 8) | out[2];
	}
}

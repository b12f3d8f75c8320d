// Stand-in for the vendored misc blend-mode composites; hands the blending on to swingx's BlendComposite.
package callera.thirdparty.misc;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jdesktop.swingx.graphics.BlendComposite.BlendingMode;

/**
 * A blend mode with an opacity, usable as a Graphics2D composite. Normal is plain source-over,
 * Inverse inverts the destination colours under the source's alpha, and the others are swingx's
 * blending modes.
 */
public final class BlendComposite implements Composite
{
	public static final BlendComposite Normal = new BlendComposite(null, false, 1f);
	public static final BlendComposite Inverse = new BlendComposite(null, true, 1f);
	public static final BlendComposite Add = new BlendComposite(BlendingMode.ADD, false, 1f);
	public static final BlendComposite Darken = new BlendComposite(BlendingMode.DARKEN, false, 1f);
	public static final BlendComposite Difference = new BlendComposite(BlendingMode.DIFFERENCE, false, 1f);
	public static final BlendComposite HardLight = new BlendComposite(BlendingMode.HARD_LIGHT, false, 1f);
	public static final BlendComposite Lighten = new BlendComposite(BlendingMode.LIGHTEN, false, 1f);
	public static final BlendComposite Multiply = new BlendComposite(BlendingMode.MULTIPLY, false, 1f);
	public static final BlendComposite Overlay = new BlendComposite(BlendingMode.OVERLAY, false, 1f);
	public static final BlendComposite Screen = new BlendComposite(BlendingMode.SCREEN, false, 1f);
	public static final BlendComposite Subtract = new BlendComposite(BlendingMode.SUBTRACT, false, 1f);

	private final BlendingMode mode;
	private final boolean inverse;
	private final float alpha;
	private final Composite delegate;

	private BlendComposite(BlendingMode mode, boolean inverse, float alpha)
	{
		this.mode = mode;
		this.inverse = inverse;
		this.alpha = alpha;
		this.delegate = mode != null ? org.jdesktop.swingx.graphics.BlendComposite.getInstance(mode, alpha)
			: AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	}

	/**
	 * The same mode with the given opacity, from 0 to 1.
	 */
	public BlendComposite derive(float alpha)
	{
		return new BlendComposite(mode, inverse, alpha);
	}

	@Override
	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints)
	{
		if(mode == null && !inverse || !inverse && packed(srcColorModel) && packed(dstColorModel))
		{
			return delegate.createContext(srcColorModel, dstColorModel, hints);
		}

		// swingx blends only straight packed ARGB pixels, so other pixels (images read from files,
		// premultiplied ones) are turned into those first and back afterwards.
		ColorModel argb = ColorModel.getRGBdefault();
		CompositeContext blend = inverse ? null : delegate.createContext(argb, argb, hints);
		return new CompositeContext()
		{
			@Override
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
			{
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				int[] s = new int[w];
				int[] d = new int[w];
				WritableRaster sr = argb.createCompatibleWritableRaster(w, 1);
				WritableRaster dr = argb.createCompatibleWritableRaster(w, 1);
				for(int y = 0; y < h; y++)
				{
					for(int x = 0; x < w; x++)
					{
						s[x] = srcColorModel.getRGB(src.getDataElements(x, y, null));
						d[x] = dstColorModel.getRGB(dstIn.getDataElements(x, y, null));
					}
					if(blend != null)
					{
						sr.setDataElements(0, 0, w, 1, s);
						dr.setDataElements(0, 0, w, 1, d);
						blend.compose(sr, dr, dr);
						dr.getDataElements(0, 0, w, 1, d);
					}
					else
					{
						invert(s, d);
					}
					for(int x = 0; x < w; x++)
					{
						dstOut.setDataElements(x, y, dstColorModel.getDataElements(d[x], null));
					}
				}
			}

			@Override
			public void dispose()
			{
				if(blend != null)
				{
					blend.dispose();
				}
			}
		};
	}

	/**
	 * Inverts the colours of the destination pixels as far as the source pixels are opaque.
	 */
	private void invert(int[] s, int[] d)
	{
		for(int x = 0; x < d.length; x++)
		{
			float a = (s[x] >>> 24) / 255f * alpha;
			int out = d[x] & 0xff000000;
			for(int shift = 0; shift < 24; shift += 8)
			{
				int c = (d[x] >> shift) & 0xff;
				out |= Math.round(c + (255 - 2 * c) * a) << shift;
			}
			d[x] = out;
		}
	}

	/**
	 * Whether the pixels are straight ARGB or RGB packed in ints, the only ones swingx blends.
	 */
	private static boolean packed(ColorModel cm)
	{
		return cm instanceof DirectColorModel && cm.getTransferType() == DataBuffer.TYPE_INT && !cm.isAlphaPremultiplied()
			&& ((DirectColorModel) cm).getRedMask() == 0xff0000 && ((DirectColorModel) cm).getGreenMask() == 0xff00
			&& ((DirectColorModel) cm).getBlueMask() == 0xff;
	}
}

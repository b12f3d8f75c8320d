// Stand-in for the vendored misc blend-mode composites; hands the blending on to swingx's BlendComposite.
package callera.thirdparty.misc;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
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
		if(!inverse)
		{
			return delegate.createContext(srcColorModel, dstColorModel, hints);
		}
		return new CompositeContext()
		{
			@Override
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
			{
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				for(int y = 0; y < h; y++)
				{
					for(int x = 0; x < w; x++)
					{
						float a = srcColorModel.getAlpha(src.getDataElements(x, y, null)) / 255f * alpha;
						int d = dstColorModel.getRGB(dstIn.getDataElements(x, y, null));
						int out = d & 0xff000000;
						for(int shift = 0; shift < 24; shift += 8)
						{
							int c = (d >> shift) & 0xff;
							out |= Math.round(c + (255 - 2 * c) * a) << shift;
						}
						dstOut.setDataElements(x, y, dstColorModel.getDataElements(out, null));
					}
				}
			}

			@Override
			public void dispose()
			{
			}
		};
	}
}

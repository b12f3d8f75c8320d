// Stand-in for the vendored slick Hiero bitmap-font helpers.
package callera.thirdparty.org.newdawn.slick.tools.hiero;

public final class BMFontUtil
{
	private BMFontUtil()
	{
	}

	/**
	 * The smallest power of two at least n (1 for n below 2): 100 gives 128, 128 gives 128.
	 */
	public static int nextPowerOfTwo(int n)
	{
		int p = 1;
		while(p < n)
		{
			p <<= 1;
		}
		return p;
	}
}

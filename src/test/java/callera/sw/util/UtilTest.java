/*
 * Pins down Util's lenient parsers, which the tests expect to return the given default instead of
 * throwing on bad, empty or null text. It also covers Util's colour, ID and sorting helpers.
 */
package callera.sw.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilTest
{
	@Test
	public void numbersFallBackToTheDefault()
	{
		assertEquals(12, Util.parseInt(" 12 ", 0));
		assertEquals(-4, Util.parseInt("-4", 0));
		// Surrounding spaces are accepted, but "1.5" is not an integer, so it falls back to 7.
		assertEquals(7, Util.parseInt("1.5", 7));
		assertEquals(7, Util.parseInt("", 7));
		assertEquals(3, Util.parseInt(null, 3));

		assertEquals(2.5f, Util.parseFloat("2.5", 0), 0);
		assertEquals(1f, Util.parseFloat("abc", 1), 0);
		assertEquals(0.25, Util.parseDouble("0.25", 0), 0);
		assertEquals(9.0, Util.parseDouble(null, 9), 0);

		assertArrayEquals(new int[]{3, 5, 8}, Util.readIntArray("3, 5,8"));
	}

	@Test
	public void coloursAreReadAsTheyAreWritten()
	{
		// Colour values are written as "r,g,b,a".
		Color c = new Color(10, 20, 30, 40);
		assertEquals(c, Util.parseRGBAColor(c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha(), Color.BLACK));
		// With only three components, alpha is expected to be 255.
		assertEquals(new Color(10, 20, 30, 255), Util.parseRGBAColor("10, 20, 30", Color.BLACK));

		assertEquals(Color.BLACK, Util.parseRGBAColor("red", Color.BLACK));
		// A component out of range or missing gives the default, not a clamped or partial colour.
		assertEquals(Color.BLACK, Util.parseRGBAColor("300,0,0,0", Color.BLACK));
		assertEquals(Color.BLACK, Util.parseRGBAColor("1,2", Color.BLACK));
		assertEquals(Color.BLACK, Util.parseRGBAColor(null, Color.BLACK));
	}

	@Test
	public void idsFollowTheHighestAndSortingIsReversed()
	{
		Map<Integer, String> map = new HashMap<Integer, String>();
		// An empty map gives the start value, 0 by default or 1 when passed. With keys 2 and 5 the
		// next ID is 5 + 1 = 6, so the gaps are not reused.
		assertEquals(0, Util.nextID(map));
		assertEquals(1, Util.nextID(map, 1));
		map.put(2, "a");
		map.put(5, "b");
		assertEquals(6, Util.nextID(map, 1));

		assertEquals(Arrays.asList("c", "b", "a"), Util.sortBackward(Arrays.asList("a", "c", "b")));
		assertEquals(Arrays.asList("a", "B", "c"), Util.sortForward(Arrays.asList("c", "a", "B"), String.CASE_INSENSITIVE_ORDER));
	}
}

// Stand-in for the vendored misc version-number class: dotted version numbers, compared part by part.
package callera.thirdparty.misc;

import java.util.Arrays;

/**
 * A dotted version number such as 3.4.0. Missing parts count as 0, so 5.0 equals 5.0.0 and is
 * below 5.0.1. Non-digit text inside a part (as in "4.0.0-rc") is ignored when comparing.
 */
public class Version implements Comparable<Version>
{
	private final String text;
	private final int[] parts;

	public Version(int major, int minor, int revision)
	{
		this(major + "." + minor + "." + revision);
	}

	public Version(String text)
	{
		this.text = text.trim();
		String[] split = this.text.split("\\.");
		parts = new int[split.length];
		for(int i = 0; i < split.length; i++)
		{
			String digits = split[i].replaceAll("^\\D*(\\d*).*$", "$1");
			parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
	}

	@Override
	public int compareTo(Version other)
	{
		for(int i = 0; i < Math.max(parts.length, other.parts.length); i++)
		{
			int a = i < parts.length ? parts[i] : 0;
			int b = i < other.parts.length ? other.parts[i] : 0;
			if(a != b)
			{
				return Integer.compare(a, b);
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode()
	{
		int n = parts.length;
		while(n > 0 && parts[n - 1] == 0)
		{
			n--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, n));
	}

	@Override
	public String toString()
	{
		return text;
	}
}

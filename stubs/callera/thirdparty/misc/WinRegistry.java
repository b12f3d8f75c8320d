// Stand-in for the vendored misc Windows registry reader: reads string values with the system's reg tool.
package callera.thirdparty.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public final class WinRegistry
{
	private WinRegistry()
	{
	}

	/**
	 * Reads a string value under HKEY_CURRENT_USER (0x80000001) or HKEY_LOCAL_MACHINE
	 * (0x80000002). Gives null when the value is missing, and always off Windows, where there is
	 * no registry.
	 */
	public static String readString(int hkey, String key, String valueName)
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		String root = hkey == 0x80000001 ? "HKCU" : hkey == 0x80000002 ? "HKLM" : null;
		if(root == null)
		{
			throw new IllegalArgumentException("hkey=" + hkey);
		}
		if(!System.getProperty("os.name", "").startsWith("Windows"))
		{
			return null;
		}
		try
		{
			Process p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName).redirectErrorStream(true).start();
			String result = null;
			try(BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				// A value line reads: "    name    REG_SZ    value".
				for(String line; (line = in.readLine()) != null;)
				{
					String[] cols = line.trim().split("\\s{4}", 3);
					if(cols.length == 3 && cols[0].equalsIgnoreCase(valueName) && cols[1].startsWith("REG_"))
					{
						result = cols[2];
					}
				}
			}
			return p.waitFor() == 0 ? result : null;
		}
		catch(IOException e)
		{
			throw new InvocationTargetException(e);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InvocationTargetException(e);
		}
	}
}

package callera.sw.util;

import org.apache.log4j.Logger;

/**
 * The JIDE components used by the program.
 */
public final class JIDE
{
	private JIDE()
	{}

	private static final Logger log = Logger.getLogger(JIDE.class);

	/**
	 * Registers the licence of JIDE's commercial components before any is made. The program
	 * carries no licence key, so none is registered; the replacements of those components on the
	 * class path need none.
	 */
	public static void verify()
	{
		log.debug("No JIDE licence key is registered.");
	}
}

package callera.sw.loc;

/**
 * A keyboard shortcut written at the end of a language pack text after a '|': "Undo|ctrl Z",
 * "Redo|ctrl shift Z" or, for the key alone, "Remove|DELETE". The key is a KeyStroke key name
 * (a letter, a digit, "DELETE", "F5", ...).
 */
public final class Mnemonic
{
	private static final String CTRL = "ctrl ";
	private static final String CTRL_SHIFT = "ctrl shift ";

	/** The text without the shortcut. */
	public final String value;

	/** The key name. */
	public final String m;

	private final String modifiers;

	private Mnemonic(String value, String modifiers, String m)
	{
		this.value = value;
		this.modifiers = modifiers;
		this.m = m;
	}

	/**
	 * The shortcut written in the text, or null if the text has none.
	 */
	public static Mnemonic getMnemonic(String text)
	{
		int bar = text == null ? -1 : text.lastIndexOf('|');

		if(bar < 0)
		{
			return null;
		}

		String value = text.substring(0, bar).trim();
		String shortcut = text.substring(bar + 1).trim();

		for(String mod : new String[]{CTRL_SHIFT, CTRL})
		{
			if(shortcut.toLowerCase().startsWith(mod))
			{
				return new Mnemonic(value, mod, shortcut.substring(mod.length()).trim());
			}
		}

		return shortcut.isEmpty() ? null : new Mnemonic(value, "", shortcut);
	}

	public boolean isCtrl()
	{
		return modifiers.equals(CTRL);
	}

	public boolean isCtrlShift()
	{
		return modifiers.equals(CTRL_SHIFT);
	}

	public boolean isNone()
	{
		return modifiers.isEmpty();
	}
}

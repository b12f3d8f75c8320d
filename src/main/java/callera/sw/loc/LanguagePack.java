package callera.sw.loc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.util.Loader;
import callera.sw.util.Locations;

/**
 * The texts of the user interface, by key. A pack is every <code>&lt;module&gt;.lang</code> file in
 * <code>lang/&lt;code&gt;/</code>, under the program's folder and under the workspace's language
 * root. Each file holds <code>key=value</code> lines in UTF-8 (read by
 * {@link Loader#readLocalDictionary}: '#' starts a comment, "[eq]" in a value stands for '=').
 * English is read first, so a key the chosen language lacks shows its English text; a key no
 * pack has shows the key itself. Places for arguments are written <code>{0}</code>,
 * <code>{1}</code>, ... In debug mode (Session's "lang.debug") every text shows as its key.
 */
public final class LanguagePack
{
	private static final Logger log = Logger.getLogger(LanguagePack.class);
	private static final String ENGLISH = Locale.ENGLISH.getLanguage();
	private static final Pattern PLACE = Pattern.compile("( ?)\\{(\\d+)\\}");

	private static LanguagePack instance;

	private final HashMap<String, String> phrases = new HashMap<String, String>();
	private final String code;
	private final boolean debug;

	/**
	 * Reads the pack for the code from each root, English first, later files overriding earlier
	 * ones. In debug mode get returns the keys instead of the texts.
	 */
	LanguagePack(String code, boolean debug, File... roots)
	{
		this.code = code;
		this.debug = debug;

		for(String c : code.equalsIgnoreCase(ENGLISH) ? new String[]{ENGLISH} : new String[]{ENGLISH, code})
		{
			for(File root : roots)
			{
				File dir = findDir(root, c);
				File[] files = dir == null ? null : dir.listFiles();

				if(files == null)
				{
					continue;
				}

				for(File f : files)
				{
					if(f.isFile() && f.getName().endsWith(".lang"))
					{
						Loader.readLocalDictionary(f.getAbsolutePath(), phrases, "UTF-8");
					}
				}
			}
		}

		log.info("Loaded " + phrases.size() + " phrases for language " + code);
	}

	/**
	 * The pack of the language in Session's "global.locale", loaded on first use.
	 */
	public static synchronized LanguagePack get()
	{
		if(instance == null)
		{
			Session s = Session.instance();

			// Building the session loads the pack itself, so it may be there now.
			if(instance == null)
			{
				instance = new LanguagePack(s.getLocale().getLanguage(), s.isLanguageDebugMode(),
					new File(Locations.LANG_FOLDER), new File(Locations.getLanguageRoot()));
			}
		}

		return instance;
	}

	public String get(String key)
	{
		return get(key, new String[0]);
	}

	/**
	 * The text for the key with each place {i} filled with args[i]. A place left without an
	 * argument is dropped together with the space before it.
	 */
	public String get(String key, String... args)
	{
		String value = phrases.get(key);

		if(value == null)
		{
			log.warn("Missing language key: " + key);
			return key;
		}

		if(debug)
		{
			return key;
		}

		return PLACE.matcher(value).replaceAll(m ->
		{
			int i = Integer.parseInt(m.group(2));
			return i < args.length ? Matcher.quoteReplacement(m.group(1) + args[i]) : "";
		});
	}

	public boolean contains(String key)
	{
		return phrases.containsKey(key);
	}

	public void addPhrase(String key, String value)
	{
		phrases.put(key, value);
	}

	public boolean usingEnglish()
	{
		return code.equalsIgnoreCase(ENGLISH);
	}

	/**
	 * The display name of this pack's language, as the language page lists it.
	 */
	public String getLanguageName()
	{
		return getLocaleByLanguageAndCountryCode(code).getDisplayName();
	}

	/**
	 * The locale of a pack folder name such as "de", "pt_BR" or "pt-BR".
	 */
	public static Locale getLocaleByLanguageAndCountryCode(String code)
	{
		String[] parts = code.split("[_-]", 2);
		return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * The folder name of the installed pack whose language has this display name, or English's
	 * code if none has.
	 */
	public static String getLanguageCodeFromName(String name)
	{
		for(File root : new File[]{new File(Locations.getLanguageRoot()), new File(Locations.LANG_FOLDER)})
		{
			for(File dir : listDirs(root))
			{
				if(getLocaleByLanguageAndCountryCode(dir.getName()).getDisplayName().equals(name))
				{
					return dir.getName();
				}
			}
		}

		return ENGLISH;
	}

	private static File findDir(File root, String code)
	{
		for(File dir : listDirs(root))
		{
			if(dir.getName().equalsIgnoreCase(code))
			{
				return dir;
			}
		}

		return null;
	}

	private static List<File> listDirs(File root)
	{
		List<File> dirs = new ArrayList<File>();
		File[] files = root.listFiles();

		if(files != null)
		{
			for(File f : files)
			{
				if(f.isDirectory())
				{
					dirs.add(f);
				}
			}
		}

		return dirs;
	}
}

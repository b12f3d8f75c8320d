package callera.sw.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import callera.core.lib.Game;

/**
 * Removes the files a game no longer uses: in its resources folder, the files of resources it no
 * longer has ("12.png", "12-0@2x.png", "12.mp3", ...), and in its scenes folder, the files of
 * scenes it no longer has ("3.scn", "3.xml", "3.png", ...). Files whose names don't start with an
 * ID are kept.
 */
public final class GameCrusher
{
	private GameCrusher()
	{}

	private static final Logger log = Logger.getLogger(GameCrusher.class);

	/** An ID, then the end of the name or anything that isn't a digit. */
	private static final Pattern ID_PREFIX = Pattern.compile("^(\\d+)(\\D.*)?$");

	public static void crushGame(Game game)
	{
		for(File f : FileHelper.listFiles(new File(Locations.getSavedResourceLocation(game))))
		{
			Integer id = idOf(f);

			if(id != null && game.getResource(id) == null)
			{
				remove(f);
			}
		}

		for(File f : FileHelper.listFiles(new File(Locations.getGamePath(game, Locations.SCENES))))
		{
			Integer id = idOf(f);

			if(id != null && game.getScene(id) == null)
			{
				remove(f);
			}
		}
	}

	private static Integer idOf(File f)
	{
		Matcher m = ID_PREFIX.matcher(f.getName());
		return m.matches() ? Integer.valueOf(m.group(1)) : null;
	}

	private static void remove(File f)
	{
		log.info("Removing unused file " + f);
		FileHelper.delete(f);
	}
}

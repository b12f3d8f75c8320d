/*
 * Starts, finds and installs the outside tools the editor depends on: media and code editors, the
 * Flash player and browser page, Xcode, Visual Studio, the JDK, the Android SDK, and a local web
 * server for HTML5 builds. The editing flows share one pattern. Each writes the asset to a
 * temporary file, launches an editor on it, and hands the path to a FileWatcherTask with a sync
 * task that reads changes back into the model. The detection methods try candidates in a fixed
 * order and remember the first hit, either in the Session settings or in the static Xcode fields.
 * The install helpers queue downloads and then unpack them in a background CalleraWorker, so a
 * check that triggers an install returns false and the caller must retry once it finishes.
 */
package callera.sw.app.filewatcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.Platform;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.data.Frame;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.editors.snippet.code.SnippetPanel;
import callera.sw.editors.sound.SoundPage;
import callera.sw.editors.sound.SoundPlaybackPanel;
import callera.sw.io.write.resource.HXWriter;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.MultiFileDownloader;
import callera.sw.util.StreamGobbler;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import fi.iki.elonen.SimpleWebServer;
import callera.thirdparty.misc.WinRegistry;

/**
 * Launches and detects the external applications and tools used on each platform.
 */
public final class ExternalAppLauncher
{
	/**
	 * Shared by every method here, including the anonymous runnables and workers, to report
	 * failures and detection results.
	 */
	private static final Logger log = Logger.getLogger(ExternalAppLauncher.class);
	/**
	 * Supplies the localized dialog titles and texts; several dialogs below use literal English
	 * strings instead.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Only static members exist, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ExternalAppLauncher()
	{
		super();
	}

	/**
	 * Sets up log tailing for the platforms that write runtime output to a file. A platform can be
	 * both Flash and iOS Simulator, since both branches are plain ifs.
	 */
	public static void monitorRuntimeLogs(Platform platform)
	{
		// Drops tails from a previous run first, so repeated launches do not print the same file
		// twice.
		TailTask.clearTails();
		StreamGobbler.StreamRunnable stdOutRunnable;

		if (platform.isFlash()) {
			String loc = Locations.getFlashLogLocations();
			String configLoc = Locations.getFlashDebuggerConfigLocation();

			// The debugger config is rewritten when either it or the log is missing, because the
			// player writes the trace file only when both switches in the config are on.
			if (!new File(configLoc).exists() || !new File(loc).exists()) {
				String s =
						"ErrorReportingEnable=1" + Util.LINE_SEPARATOR +
								"TraceOutputFileEnable=1" + Util.LINE_SEPARATOR;
				try {
					FileHelper.writeStringToFile(configLoc, s);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}

			stdOutRunnable = new StreamGobbler.StreamRunnable() {
				@Override
				public Level parse(String output) {
					// Only lines carrying the prefix are echoed. For example,
					// "Callera:Universal#uncaughtErrorHandler boom" is logged as an error and
					// returns ERROR; any other prefixed line is logged at info, and unprefixed
					// lines are skipped but still return INFO.
					if (output.startsWith("Callera:")) {
						String line = output.substring("Callera:".length());
						if (line.startsWith("Universal#uncaughtErrorHandler")) {
							log.error("[Flash] " + line);
							return Level.ERROR;
						} else {
							log.info("[Flash] " + line);
						}
					}
					return Level.INFO;
				}

				@Override
				public void done(int resultCode) { }
			};

			// shows Flash runtime messages/errors
			TailTask tailTask = new TailTask(new File(loc), stdOutRunnable);
			tailTask.run();
		}
		// The simulator log has no prefix filter, so every line is copied to the log at info
		// level.
		if (platform.isIOSSimulator()) {
			String loc = Locations.getIOSLogLocation();

			stdOutRunnable = new StreamGobbler.StreamRunnable() {
				@Override
				public Level parse(String output) {
					log.info("[iOS] " + output);
					return Level.INFO;
				}

				@Override
				public void done(int resultCode) { }
			};

			TailTask tailTask = new TailTask(new File(loc), stdOutRunnable);
			tailTask.run();
		}
	}

	///////////////////////////////
	///	SOUND EDIT
	///////////////////////////////

	/**
	 * Open the sound in the configured editor, this first writes the sound file
	 *  to disk, and then waits for the file to change before updating the
	 *  sound clip.
	 */
	public static void sendToSoundEditor(
			SoundPlaybackPanel gui,
			final ISoundClip model,
			final SoundPage page,
			ISoundClip.SoundFormat format)
	{
		// The editor setting doubles as the on/off switch: an empty path means no external sound
		// editor is set up, and the error dialog is shown instead.
		boolean using = !Session.instance().fetchString("ext.soundeditor").isEmpty();
		if (using) {
			try {
				final File temp;
				// Any format other than MP3 is treated as OGG, so the matching byte array must be
				// present or the user gets the no-sound dialog and nothing is written.
				if (format == ISoundClip.SoundFormat.MP3) {
					if (model.getBytesMP3() == null) {
						MessageDialog.showErrorDialog(lang.get("sound.edit.nosound", new String[] { format.name() }), lang.get("sound.edit.nosound.i", new String[] { format.name() }));
						return;
					}
					// The extension comes from the format, so the editor opens the temp file by
					// its type.
					temp = FileWatcherTask.generateTemporaryFile(model.getBytesMP3(), -1, format.getExtension());
				} else {
					if (model.getBytesOGG() == null) {
						MessageDialog.showErrorDialog(lang.get("sound.edit.nosound", new String[] { format.name() }), lang.get("sound.edit.nosound.i", new String[] { format.name() }));
						return;
					}
					temp = FileWatcherTask.generateTemporaryFile(model.getBytesOGG(), -1, format.getExtension());
				}

				// On macOS the setting names an application for "open -a"; elsewhere it is run
				// directly as the executable with the file as its argument.
				if (Util.isMacOSX())
					Util.runCommand(new String[] { "open", "-a", Session.instance().fetchString("ext.soundeditor"), temp.getAbsolutePath() });
				else
					Util.runCommand(new String[] { Session.instance().fetchString("ext.soundeditor"), temp.getAbsolutePath() });

				// Watching starts only after the editor is launched; each later change to the temp
				// file is pushed back into the clip by SoundSyncTask.
				new FileWatcherTask().watchFile(0, temp.getAbsolutePath(),
						new SoundSyncTask(gui, model, page, format));
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		} else {
			MessageDialog.showErrorDialog(lang.get("sound.edit.noeditor"), lang.get("sound.edit.noeditor.i"));
		}
	}

	///////////////////////////////
	///	IMAGE EDIT
	///////////////////////////////

	/**
	 * Open the image in the configured editor, this first writes the image to disk,
	 *  and then waits for the file to change before updating the image.
	 */
	public static void sendToImageEditor(JComponent imgLabel, Frame[] workingModels, Object sprite, Object doc)
	{
		// Packs all frames into one PNG sprite sheet, so the editor sees a single image;
		// ImageSyncTask later receives the frames and the sprite to split the edited sheet back.
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(ImageUtil.generateSpriteSheet(workingModels), "png", baos);
			File temp = FileWatcherTask.generateTemporaryFile(baos.toByteArray(), -1,"png");
			openInDefaultImageEditor(temp, imgLabel, workingModels, sprite, doc);
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("external.image.error"), lang.get("external.image.error.desc"));
		}
	}

	/**
	 * Single-image variant: there is no label or frame array, so nulls are passed on and
	 * ImageSyncTask works from the model and doc alone.
	 */
	public static void sendToImageEditor(BufferedImage originalImage, Object model, Object doc)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(ImageUtil.getBufferedImage(originalImage), "png", baos);
			File temp = FileWatcherTask.generateTemporaryFile(baos.toByteArray(), -1, "png");
			openInDefaultImageEditor(temp, null, null, model, doc);
		}
		catch (IOException ex)
		{
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Open the temporary image in the configured editor,
	 *  then waits for it to change, before updating the image.
	 * @param temp the temporary image
	 * @param imgLabel the GUI component
	 * @param workingModels the original model
	 */
	private static void openInDefaultImageEditor(File temp, JComponent imgLabel, Frame[] workingModels, Object sprite, Object doc) {
		// A setting of exactly 1 selects the user's own editor at ext.imageeditor.path; any other
		// value uses the bundled editor jar in the tools folder.
		if(Session.instance().fetchInt("ext.imageeditor") == 1)
		{
			String imageEditor = Session.instance().fetchString("ext.imageeditor.path");

			if (Util.isMacOSX())
				Util.runCommand(new String[] { "open", "-a", imageEditor, temp.getAbsolutePath() });
			else if (Util.isWindows())
				Util.runCommand(new String[] { imageEditor, temp.getAbsolutePath() });
			else //Linux
				Util.runCommand(new String[] { imageEditor, temp.getAbsolutePath() });
		}
		else //Run with internal editor
		{
			String pencylLoc = Locations.getToolsLocation() + File.separator + "Pencyl.jar";

			//Download Pencyl first if it is not installed
			if (!new File(pencylLoc).exists())
			{
				downloadPencyl();
				return;
			}

			// On Windows the jar runs on the bundled runtime, found relative to the working
			// directory; other systems rely on a java command on the PATH.
			if(Util.isWindows())
				Util.runCommand(new String[] {"./runtimes/jre-win/bin/java", "-jar", new File(pencylLoc).getAbsolutePath(), temp.getAbsolutePath()});
			else
				Util.runCommand(new String[] {"java", "-jar", new File(pencylLoc).getAbsolutePath(), temp.getAbsolutePath()});
		}

		// Reached from both branches, so the sync task watches the file whichever editor was
		// started.
		new FileWatcherTask().watchFile(0, temp.getAbsolutePath(),
					new ImageSyncTask(imgLabel, workingModels, sprite, doc));
	}

	/**
	 * Fetches the packed editor archive into the tools folder. Unpacking happens in the callback
	 * that runs after the download finishes.
	 */
	public static void downloadPencyl()
	{
		String pencylLoc = Locations.getToolsLocation() + File.separator + "Pencyl.jar";
		// Creates the tools folder and makes it writable before the download, so the archive and
		// the unpacked jar have somewhere to go.
		new File(pencylLoc).getParentFile().mkdirs();
		FileHelper.makeFileWritable(new File(Locations.getToolsLocation()));
		ArrayList<MultiFileDownloader.FileToDownload> files = new ArrayList<MultiFileDownloader.FileToDownload>();

		final String loc = Locations.getToolsLocation() + File.separator + "Pencyl.7z";
		files.add(new MultiFileDownloader.FileToDownload("http://static.callera.example/downloads/Pencyl.7z", lang.get("downloader.pencyl"), loc));

		Runnable r = new Runnable()
		{
			public void run()
			{
				SW.get().getApp().getTaskManager().run(new CalleraWorker()
				{
					boolean failed = false;

					@Override
					public Integer doInBackground()
					{
						// Failure covers both a failed unpack and an archive that unpacked but did
						// not produce the jar at the expected path.
						failed = !FileHelper.unzip(new File(loc), new File(pencylLoc).getParentFile()) || !new File(pencylLoc).exists();
						return 0;
					}

					@Override
					public void done(boolean status)
					{
						// Lets the base worker finish its own handling before the progress bar is
						// hidden and the result dialog is shown.
						super.done(status);
						SW.get().getApp().getTaskManager().hideProgress();

						if(failed)
						{
							MessageDialog.showErrorDialog(lang.get("globals.error"), lang.get("downloader.pencyl.error"));
						}

						else
						{
							MessageDialog.showGenericDialog(lang.get("globals.success"), lang.get("downloader.pencyl.success"));
						}
					}
				});
			}
		};

		// The explanation dialog comes first, then the download; the runnable r runs only once the
		// files have arrived.
		MessageDialog.showGenericDialog(lang.get("downloader.pencyl.title"), lang.get("downloader.pencyl.desc"));
		MultiFileDownloader.downloadFiles(lang.get("downloader.generic"), files, r);
	}

	///////////////////////////////
	///	CODE EDIT
	///////////////////////////////

	public static void sendToCodeEditor(ISnippet workingModel, SnippetPanel gui, CalleraDoc doc)
	{
		// Unsaved source kept in the snippet's user data takes priority over the stored source, so
		// edits not yet written are not lost when the file is opened.
		String cache = workingModel.getUserData();

		// The stream is always read, even when a cached copy replaces its bytes, so a failing
		// source read aborts the whole edit.
		try(InputStream is = SnippetsWriter.getSourceAsStream(workingModel))
		{
			byte[] bytes = IOUtils.toByteArray(is);
			is.close();

			// prefer the cached source when there is one
			if (cache != null) {
				bytes = cache.getBytes();
			}

			String cleanName = workingModel.getName();

			//trim() removes whitespace from beginning and end of string
			//regex removes non-alphanumeric characters from name
			cleanName = cleanName.trim();
			// Keeps only ASCII letters and digits, so " My Snippet! " becomes "MySnippet" and can
			// safely be used as the file name of the .hx temp file.
			cleanName = cleanName.replaceAll("[^a-zA-Z0-9]","");
			// Unlike the media editors, this overload is given a name, so the file is named after
			// the snippet rather than generated.
			File temp = FileWatcherTask.generateTemporaryFile(cleanName, bytes, "hx", false);

			//Open in default editor -- Sync Later
			openInDefaultCodeEditor(temp, workingModel, gui, doc);
		} catch(IOException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	private static void openInDefaultCodeEditor(File temp, ISnippet workingModel, SnippetPanel gui, CalleraDoc doc)
	{
		// A value of 1 means the user chose their own editor path; other values fall back to a
		// per-platform default.
		if(Session.instance().fetchInt("ext.codeeditor") == 1)
		{
			String codeEditor = Session.instance().fetchString("ext.codeeditor.path");

			if (Util.isMacOSX())
				Util.runCommand(new String[] { "open", "-a", codeEditor, temp.getAbsolutePath() });
			else if (Util.isWindows())
				Util.runCommand(new String[] { codeEditor, temp.getAbsolutePath() });
			else //Linux
				Util.runCommand(new String[] { codeEditor, temp.getAbsolutePath() });
		}

		else //Use System Defaults
		{
			// On macOS there is no default to launch, so only the compatibility dialog is shown.
			// The watcher below is still registered, so a file opened by hand keeps syncing.
			if (Util.isMacOSX())
				MessageDialog.showGenericDialog(lang.get("code.edit.compat.i"), lang.get("code.edit.compat.i2"));
			else if (Util.isWindows())
				Util.runCommand(new String[] { "ext-tools/editors/SciTE", temp.getAbsolutePath() });
			else //Linux
				Util.runCommand(new String[] { "gedit", temp.getAbsolutePath() });
		}

		// Every branch ends here, and CodeSyncTask copies later saves of the temp file back into
		// the snippet and panel.
		new FileWatcherTask().watchFile(0, temp.getAbsolutePath(),
				new CodeSyncTask(workingModel, gui, doc));
	}

	///////////////////////////////
	///	TOOLS
	///////////////////////////////

	public static void runSWFInBrowser()
	{
		// Reads the web-scaled size before copying, so the page is sized to the game's scaled
		// dimensions.
		int gameWidth = Game.getGame().getWebScaledWidth();
		int gameHeight = Game.getGame().getWebScaledHeight();

		String source = Locations.getFlashExportSWFLocation();
		String dest = Locations.getFlashSWFLocation();

		try {
			// The export output is copied to the play location first; if the copy fails, the
			// IOException skips writing and opening the page.
			FileUtils.copyFile(new File(source), new File(dest));
			runSWFInBrowser(gameWidth, gameHeight);

		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Builds a wrapper page from the bundled template, writes it and the swfobject script next to
	 * the SWF, then opens the page locally.
	 */
	public static void runSWFInBrowser(int gameWidth, int gameHeight) throws IOException
	{
		String s = Loader.getResourceAsString("res/global/game.html");

		// Fill in the page size; use 100% when the game size is unknown
		if (gameWidth > 0 && gameHeight > 0)
		{
			s = s.replace("[WIDTH]", String.valueOf(gameWidth));
			s = s.replace("[HEIGHT]", String.valueOf(gameHeight));

			s = s.replace("[WIDTH]", String.valueOf(gameWidth));
			s = s.replace("[HEIGHT]", String.valueOf(gameHeight));

			s = s.replace("[WIDTH]", String.valueOf(gameWidth));
			s = s.replace("[HEIGHT]", String.valueOf(gameHeight));
		}

		else
		{
			s = s.replace("[WIDTH]", "100%");
			s = s.replace("[HEIGHT]", "100%");

			s = s.replace("[WIDTH]", "100%");
			s = s.replace("[HEIGHT]", "100%");

			s = s.replace("[WIDTH]", "100%");
			s = s.replace("[HEIGHT]", "100%");
		}

		// The page and script names are appended directly to the Flash directory string, so that
		// string is expected to end with a separator.
		FileHelper.writeStringToFile(Locations.getFlashDirectory() + "Game.html", s);

		String r = Loader.getResourceAsString("res/global/swfobject.js");

		FileHelper.writeStringToFile(Locations.getFlashDirectory() + "swfobject.js", r);

		App.showLocalWebpage(Locations.getFlashDirectory() + "Game.html");
	}

	/**
	 * Plays a SWF in the bundled standalone player that matches the running OS, resolved relative
	 * to the working directory.
	 */
	public static void runSWF(String loc)
	{
		if (Util.isMacOSX())
		{
			Util.runCommand(new String[] { "open", "-a", new File(
					"ext-tools/players/flash-10-mac.app").getAbsolutePath(),
					new File(loc).getAbsolutePath() });
		}
		else if(Util.isLinux())
		{
			StreamGobbler.StreamRunnable r = new StreamGobbler.StreamRunnable()
			{
				@Override
				public Level parse(String output) {
					// Known desktop-toolkit noise from the Linux player is marked TRACE, so it is
					// kept out of the normal log; every other line is INFO.
					if (output.contains("Gtk-WARNING") || output.contains("GLib-CRITICAL")
							|| output.startsWith("Failed to open VDPAU backend"))
						return Level.TRACE;
					return Level.INFO;
				}

				@Override
				public void done(int resultCode) { }
			};

			Util.runCommand(r, new String[]{ new File("ext-tools/players/flash-10-linux").getAbsolutePath(),
				new File(loc).getAbsolutePath() });
		}
		else //Windows
		{
			Util.runCommand(new String[] { new File("ext-tools/players/flash-10-win")
					.getAbsolutePath(), new File(loc).getAbsolutePath() });
		}
	}

	// XCODE STUFF

	private static final String OLD_APPLE_PREFIX = "/Developer"; // LEGACY
	/**
	 * The default developer directory inside the Xcode app bundle; the legacy prefix above is
	 * tried only after this one.
	 */
	private static final String NEW_APPLE_PREFIX = "/Applications/Xcode.app/Contents/Developer";

	/**
	 * Set by detectXcodeAt from the version line. It stays 0.0 until a version parses, so both
	 * isXCode…OrNewer checks are false before detection.
	 */
	private static float xcodeVersion = 0.0f;
	/**
	 * The developer directory of the detected Xcode, or null while none has been found; checkXCode
	 * uses null as its signal to run detection.
	 */
	private static String applePrefix = null;

	/**
	 * Tries candidate locations in a fixed order and stops at the first one where xcodebuild
	 * reports a version. The order is xcode-select, the saved path, the current default, the
	 * legacy default, then a search of /Applications.
	 */
	public static void detectXcode()
	{
		// first the path reported by xcode-select, unless the user chose to ignore it
		if (!Session.instance().fetchBool("ext.xcode.ignoreselect"))
		{
			String path = runXcodeSelect();
			if (detectXcodeAt(path)) {
				return;
			}
		}

		// next try user specified directory
		String path = Session.instance().fetchString("ext.xcode.path");
		if (detectXcodeAt(path)) {
			return;
		}

		// current default directory
		if (detectXcodeAt(NEW_APPLE_PREFIX)) {
			return;
		}
		// legacy default directory
		if (detectXcodeAt(OLD_APPLE_PREFIX)) {
			return;
		}

		// search for xcode in apps
		for (File file : findFile(new File("/Applications"), "xcode", 2)) {
			if (detectXcodeAt(file.getAbsolutePath())) {
				return;
			}
		}

		log.warn("No Xcode found.");
	}

	/**
	 * Recursive name search. It descends into directories while depth is above zero, but never
	 * into .app bundles, and a child's matches are listed before the directory's own match.
	 */
	private static ArrayList<File> findFile(File parent, String pattern, int depth)
	{
		ArrayList<File> toReturn = new ArrayList<File>();
		File[] list = parent.listFiles();
		// listFiles returns null for a missing or unreadable folder, so this yields an empty list
		// instead of failing.
		if (list == null) {
			return toReturn;
		}
		for (File file : list)
		{
			String name = file.getName();
			if (file.isDirectory() && !name.endsWith(".app") && depth > 0) {
				toReturn.addAll(findFile(file, pattern, depth - 1));
			}
			if (StringUtils.containsIgnoreCase(name, pattern)) {
				toReturn.add(file);
			}
		}
		return toReturn;
	}

	/**
	 * Accepts a path only when xcodebuild, run with DEVELOPER_DIR set to it, prints a line
	 * starting with "Xcode ". On success the static fields and the saved setting are updated.
	 */
	private static boolean detectXcodeAt(String path)
	{
		try
		{
			String output = runXcodebuild(path);
			if (output == null || !output.startsWith("Xcode ")) {
				return false;
			}

			log.info("Xcode found in the " + path + " directory.");

			// point at the Developer folder inside an app bundle
			if (!path.endsWith("Developer")) {
				path = path + "/Contents/Developer";
			}

			applePrefix = path;
			// The accepted path is saved, so the next detection finds it at the saved-path step.
			Session.instance().put("ext.xcode.path", applePrefix);

			// Read xcode version
			try
			{
				// Takes the three characters after the prefix: "Xcode 6.1.1" gives "6.1" and 6.1,
				// while "Xcode 10.2" gives "10." and 10.0. A line that is too short throws and
				// leaves the old version in place.
				xcodeVersion = Float.parseFloat(output.substring("Xcode ".length(), "Xcode ".length() + 3));
				log.info("Xcode Version: " + xcodeVersion);
			}
			catch (NumberFormatException e) {
				log.debug("Could not parse Xcode Version.");
			}
			catch (IndexOutOfBoundsException e) {
				log.debug("Could not parse Xcode Version.");
			}

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the trimmed directory printed by xcode-select, or an empty string when it cannot run
	 * or prints nothing, so the caller can pass the result straight on.
	 */
	private static String runXcodeSelect()
	{
		try
		{
			ProcessBuilder pb = new ProcessBuilder("xcode-select", "--print-path");
			// Standard error is merged into the same stream, so the gobbler's output holds both
			// and no separate error pipe can fill up and stall the process.
			pb.redirectErrorStream(true);

			Process p = pb.start();

			StreamGobbler inputGobbler = new StreamGobbler("xcode-select", p.getInputStream(), true, Level.DEBUG);
			inputGobbler.start();

			// Waits for exit before reading the gobbler's output, so the text reflects the whole
			// run.
			p.waitFor();

			String output = inputGobbler.getOutput();
			if (output == null) {
				return "";
			}
			return output.trim();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return "";
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
			return "";
		}
	}

	/**
	 * Runs xcodebuild -version against the given developer folder and returns its combined output,
	 * which the caller checks for the "Xcode " prefix.
	 */
	private static String runXcodebuild(String developerDir) throws IOException, InterruptedException
	{
		ProcessBuilder pb = new ProcessBuilder("xcodebuild", "-version");
		pb.redirectErrorStream(true);

		Map<String, String> env = pb.environment();
		env.put("DEVELOPER_DIR", developerDir);

		Process p = pb.start();

		StreamGobbler inputGobbler = new StreamGobbler("xcodebuild", p.getInputStream(), true, Level.DEBUG);
		inputGobbler.start();

		p.waitFor();

		return inputGobbler.getOutput();
	}

	// handy methods for those who use xcode variables

	public static String getApplePrefix()
	{
		return applePrefix;
	}

	/**
	 * Derives the Platforms folder from the detected prefix and returns null when Xcode has not
	 * been detected.
	 */
	public static String getAppleDevFolder()
	{
		if (applePrefix == null) {
			return null;
		}
		return applePrefix + "/Platforms/";
	}

	public static boolean isXCode5OrNewer() {
		return xcodeVersion >= 5.0;
	}

	public static boolean isXCode6OrNewer() {
		return xcodeVersion >= 6.0;
	}

	/**
	 * Runs detection on demand when nothing is cached. If nothing is found, it tells the user and
	 * returns false, so build steps can stop early.
	 */
	public static boolean checkXCode()
	{
		if (applePrefix == null) {
			detectXcode();
			if (applePrefix == null) {
				MessageDialog.showGenericDialog(lang.get("build.hx.error.mac.xc"), lang.get("build.hx.error.mac.xc2"));
				return false;
			}
		}
		return true;
	}

	public static void killSimulator()
	{
		// Runs killall through osascript's shell so the multi-word process name is passed as one
		// argument; the leading true is passed on to runCommand.
		Util.runCommand(true, new String[] { "osascript", "-e", "do shell script \"killall iOS Simulator\"" });
	}

	/**
	 * Deletes this game's installed app bundle from each simulator version folder, so the next run
	 * installs a fresh copy.
	 */
	public static void cleanSimulatorFolder()
	{
		File simHome = new File(Locations.getUserHome() + "/Library/Application Support/iPhone Simulator/");
		Collection<File> dirs = FileHelper.listDirs(simHome);

		for(File dir : dirs)
		{
			//Directory folder for corresponding iOS version from 4 to 9
			if (dir.getName().startsWith("4") || dir.getName().startsWith("5") || dir.getName().startsWith("6")
					|| dir.getName().startsWith("7") || dir.getName().startsWith("8") || dir.getName().startsWith("9"))
			{
				File loc = new File(simHome, dir.getName() + "/Applications");
				Collection<File> dirs2 = FileHelper.listDirs(loc);

				for(File dir2 : dirs2)
				{
					Collection<File> dirs3 = FileHelper.listDirs(dir2);

					for(File dir3 : dirs3)
					{
						// A bundle matches on either the app name or the game name with ".app"
						// appended.
						if (dir3.getName().equals(Game.getGame().appName + ".app") ||
								dir3.getName().equals(Game.getGame().getName() + ".app"))
						{
							//Removes directory folder
							FileHelper.delete(dir3);

							//Stop after the first match
							break;
						}
					}
				}
			}
		}
	}

	// WIN32 STUFF

	private static final String SOFTWARE_KEY = (Util.isWindows64Bit() ? "SOFTWARE\\Wow6432Node" : "SOFTWARE");

	/**
	 * Registry keys for full and Express editions of versions 12.0, 11.0 and 10.0, checked newest
	 * first; on 64-bit Windows they are read through the Wow6432Node view held in SOFTWARE_KEY.
	 */
	private static final String[] VISUAL_STUDIO_KEYS = {
		SOFTWARE_KEY + "\\Microsoft\\VisualStudio" + "\\12.0",
		SOFTWARE_KEY + "\\Microsoft\\VisualStudio" + "\\11.0",
		SOFTWARE_KEY + "\\Microsoft\\VisualStudio" + "\\10.0",
		SOFTWARE_KEY + "\\Microsoft\\VCExpress" + "\\12.0",
		SOFTWARE_KEY + "\\Microsoft\\VCExpress" + "\\11.0",
		SOFTWARE_KEY + "\\Microsoft\\VCExpress" + "\\10.0"
	};

	/**
	 * Program Files folder names that count as an install when no registry key is found.
	 */
	private static final Set<String> VISUAL_STUDIO_NAMES = new HashSet<String>();

	static
	{
		VISUAL_STUDIO_NAMES.add("Microsoft Visual Studio 12.0");
		VISUAL_STUDIO_NAMES.add("Microsoft Visual Studio 11.0");
		VISUAL_STUDIO_NAMES.add("Microsoft Visual Studio 10.0");
	}

	/**
	 * With override set, it always starts an install and returns false. Otherwise the search runs
	 * only while the once.visualstudio flag is still set; once found, the flag is cleared and
	 * saved so later calls return true straight away.
	 */
	public static boolean checkVisualStudio(boolean override)
	{
		if(override)
		{
			log.info("Force another install of Visual Studio because OpenFL wanted to set it up.");
			requireVisualStudio();
			return false;
		}

		else
		{
			if(Session.instance().fetchBool("once.visualstudio"))
			{
				if(searchForVisualStudio())
				{
					Session.instance().put("once.visualstudio", Boolean.FALSE);
					Session.save();

					return true;
				}

				else
				{
					requireVisualStudio();
					return false;
				}
			}

			return true;
		}
	}

	public static void reinstallVisualStudio()
	{
		if (UI.showYesCancelPrompt("Reinstall Visual Studio", "Do you want to reinstall Visual Studio?")
				== UI.Choice.YES)
		{
			installVisualStudio();
		}
	}

	private static void requireVisualStudio()
	{
		MessageDialog.showGenericDialog(lang.get("build.hx.win.vs.install"), lang.get("build.hx.win.vs.install2"));
		installVisualStudio();
	}

	/**
	 * Downloads the installer named after the last segment of the configured address into the
	 * sandbox folder and starts it once the download completes.
	 */
	private static void installVisualStudio()
	{
		final File dest = new File(Locations.getSandboxLocation() + File.separator +
				FilenameUtils.getName(Addresses.VISUAL_STUDIO_URL));

		FileHelper.downloadFile(Addresses.VISUAL_STUDIO_URL,
				lang.get("build.hx.win.vs.title"), lang.get("build.hx.win.vs.title2"),
				dest, lang, new Runnable()
		{
			@Override
			public void run() {
				// The installer is started with false passed to runCommand, unlike the simulator
				// kill above, which passes true.
				Util.runCommand(false, new String[] { dest.getAbsolutePath() });
			}
		});
	}

	/**
	 * Registry first, then folder names under the default Program Files; either hit is enough.
	 */
	private static boolean searchForVisualStudio()
	{
		//Check registry for visual studio
		for (String key : VISUAL_STUDIO_KEYS)
		{
			if (hasRegistyValue(0x80000002 /* HKEY_LOCAL_MACHINE */, key, "InstallDir"))
			{
				log.info("Found Visual Studio in registry: " + key);
				return true;
			}
		}

		//Check directories for visual studio
		for(File f : FileHelper.listDirs(new File(Locations.DEFAULT_PROGRAM_FILES)))
		{
			if(VISUAL_STUDIO_NAMES.contains(f.getName()))
			{
				log.info("Found Visual Studio in directory: " + f.getAbsolutePath());
				return true;
			}
		}

		return false;
	}

	// JDK

	public static boolean checkJavaJDK()
	{
		if(searchForJDK())
		{
			return true;
		}

		if (UI.showYesCancelPrompt(lang.get("build.hx.jdk.required"), lang.get("build.hx.jdk.install"))
				== UI.Choice.YES)
		{
			promptToInstallJDK();
		}
		return false;
	}

	/**
	 * The same install flow is offered either way; only the prompt text changes with whether a JDK
	 * is already present.
	 */
	public static void reinstallJavaJDK()
	{
		if (searchForJDK())
		{
			if (UI.showYesCancelPrompt(lang.get("build.hx.jdk.title"), lang.get("build.hx.jdk.reinstall"))
					== UI.Choice.YES)
			{
				promptToInstallJDK();
			}
		}
		else
		{
			if (UI.showYesCancelPrompt(lang.get("build.hx.jdk.title"), lang.get("build.hx.jdk.install"))
					== UI.Choice.YES)
			{
				promptToInstallJDK();
			}
		}
	}

	private static void promptToInstallJDK()
	{
		// On macOS the user only gets instructions and the download page. Other systems also open
		// a folder chooser, so the user can point at the JDK once it is installed.
		if (Util.isMacOSX())
		{
			MessageDialog.showGenericDialog(lang.get("build.hx.jdk.act1"), lang.get("build.hx.jdk.act2"));
			App.showWebpage("http://www.oracle.com/technetwork/java/javase/downloads/jdk8-downloads-2133151.html");
		}

		else
		{
			MessageDialog.showGenericDialog(lang.get("build.hx.jdk.act1"), lang.get("build.hx.jdk.act2.locate"));
			App.showWebpage("http://www.oracle.com/technetwork/java/javase/downloads/jdk8-downloads-2133151.html");
			manuallyLocateJDK();
		}
	}

	/**
	 * The saved java home wins when it is a valid JDK; otherwise Windows and macOS are searched.
	 * On other systems only the saved setting is used. A found path is saved as java.path.
	 */
	public static boolean searchForJDK()
	{
		String found = null;
		String setting = Session.instance().getJavaHome();

		if (isValidJDK(setting)) {
			found = setting;
		} else if (Util.isWindows()) {
			found = searchForJDKonWindows();
		} else if (Util.isMacOSX()) {
			found = searchForJDKonMac();
		}

		if (found != null)
		{
			log.info("Found Java JDK at: " + found);

			//Store for later
			Session.instance().put("java.path", new File(found).getAbsolutePath());
			Session.save();

			return true;
		}

		else
		{
			log.info("Could not locate a Java JDK.");
			return false;
		}
	}

	/**
	 * Scans the child folders of each default location. The break leaves only the inner loop, so a
	 * valid JDK in a later location replaces one found in an earlier location.
	 */
	private static String searchForJDKonWindows()
	{
		log.debug("Searching for the JDK in the default locations: " + Arrays.toString(Locations.DEFAULT_JAVA_WINDOWS));
		String found = null;

		//Try Default Locations
		for (String location : Locations.DEFAULT_JAVA_WINDOWS)
		{
			for(File f : FileHelper.listDirs(new File(location)))
			{
				if (isValidJDK(f.getAbsolutePath()))
				{
					found = f.getAbsolutePath();
					break;
				}
			}
		}
		return found;
	}

	private static String searchForJDKonMac()
	{
		log.debug("Searching for the JDK in the default locations: " + Arrays.toString(Locations.DEFAULT_JAVA_MAC));
		String found = null;

		//Try Default Locations
		for (String location : Locations.DEFAULT_JAVA_MAC)
		{
			File file = new File(location);
			if (file.isDirectory())
			{
				found = location;
				break;
			}
		}

		// Falls back to the two JavaVirtualMachines folders, the /Library one first.
		if(found == null)
			found = searchForJDKonMac(new File("/Library/Java/JavaVirtualMachines/"));

		if(found == null)
			found = searchForJDKonMac(new File("/System/Library/Java/JavaVirtualMachines/"));

		return found;
	}

	/**
	 * Only children whose names end in "jdk" are tried, each through its Contents/Home folder,
	 * e.g. "jdk1.8.0_45.jdk" gives ".../jdk1.8.0_45.jdk/Contents/Home"; the first valid one is
	 * returned.
	 */
	private static String searchForJDKonMac(File dir)
	{
		log.info("Searching for any JDK at " + dir + ".");

		String found = null;
		for(File child : FileHelper.listDirs(dir))
		{
			if (!child.getName().endsWith("jdk"))
			{
				continue;
			}

			String f = new File(dir.getAbsolutePath() + "/" + child.getName() + "/Contents/Home").getAbsolutePath();

			if (isValidJDK(f))
			{
				found = f;
				break;
			}
		}
		return found;
	}

	private static void manuallyLocateJDK()
	{
		// A cancelled chooser returns null, which ends the flow without saving anything.
		File f = UI.showOpenFolderChooser(lang.get("build.hx.jdk.locate"));

		if(f != null)
		{
			if(isValidJDK(f.getAbsolutePath()))
			{
				Session.instance().put("java.path", f.getAbsolutePath());
				Session.save();
			}

			else if(UI.showYesCancelPrompt(lang.get("build.hx.jdk.locate.notvalid"),
					lang.get("build.hx.jdk.locate.tryagain"), lang.get("build.hx.jdk.locate.tryagainbutton"),
					lang.get("globals.cancel")) == UI.Choice.YES)
			{
				manuallyLocateJDK();
			}
		}
	}

	/**
	 * A directory counts as a JDK only when it contains lib/tools.jar. The failure message is
	 * skipped for an empty path, so an unset setting does not add noise to the log.
	 */
	private static boolean isValidJDK(String dir)
	{
		if (new File(dir).isDirectory()
				&& new File(new File(dir).getAbsolutePath() + "/lib/tools.jar").exists())
		{
			log.debug(dir + " looks like a valid JDK.");
			return true;
		}

		if (!dir.isEmpty())
		{
			log.debug(dir + " is not a valid JDK. It does not contain /lib/tools.jar.");
		}

		return false;
	}

	// ANDROID

	public static boolean checkAndroidSDK()
	{
		File androidSDK = new File(Locations.getAndroidSDKRoot());

		if (!androidSDK.exists())
		{
			MessageDialog.showGenericDialog(lang.get("build.hx.android.install"), lang.get("build.hx.android.install2"));
			downloadAndroidSDK();
			return false;
		}

		// An SDK without a build-tools folder is treated as outdated: the whole root is deleted
		// and downloaded again.
		if (!new File(Locations.getAndroidSDKLocation() + "/build-tools/").exists())
		{
			MessageDialog.showGenericDialog("Upgrade Android SDK","You must upgrade your Android SDK to use this version of Callera.");
			FileHelper.delete(androidSDK);
			downloadAndroidSDK();
			return false;
		}

		return true;
	}

	/**
	 * Downloads six archives into the SDK root, then unpacks them in a background worker. The
	 * tools, platform and build-tools archives go into the platform-specific SDK folder.
	 */
	public static void downloadAndroidSDK()
	{
		final String sdkRoot = Locations.getAndroidSDKRoot();
		final File sdkRootFile = new File(sdkRoot);
		sdkRootFile.mkdirs();

		FileHelper.makeFileWritable(sdkRootFile);

		final String platform = Addresses.getAndroidPlatform();

		// Each local file name is the last path segment of its address, joined to the root without
		// a separator, so the root string has to end with one.
		final String antLocation = sdkRoot + FilenameUtils.getName("http://static.callera.example/runtimes/apache-ant.zip");
		final String sdkLocation = sdkRoot + FilenameUtils.getName(Addresses.getAndroidSDK());
		final String ndkLocation = sdkRoot + FilenameUtils.getName(Addresses.getAndroidNDK());
		final String jellybeanLocation = sdkRoot + FilenameUtils.getName(Addresses.getJellybean());
		final String toolsLocation = sdkRoot + FilenameUtils.getName(Addresses.getAndroidTools());
		final String buildToolsLocation = sdkRoot + FilenameUtils.getName(Addresses.getAndroidBuildTools());

		ArrayList<MultiFileDownloader.FileToDownload> files = new ArrayList<MultiFileDownloader.FileToDownload>();

		files.add(new MultiFileDownloader.FileToDownload("http://static.callera.example/runtimes/apache-ant.zip", "Apache Ant", antLocation));
		files.add(new MultiFileDownloader.FileToDownload(Addresses.getAndroidSDK(), "Android SDK", sdkLocation));
		files.add(new MultiFileDownloader.FileToDownload(Addresses.getAndroidNDK(), "Android NDK", ndkLocation));
		files.add(new MultiFileDownloader.FileToDownload(Addresses.getJellybean(), "Android 4.1.2 (Jellybean)", jellybeanLocation));
		files.add(new MultiFileDownloader.FileToDownload(Addresses.getAndroidTools(), "Android Tools", toolsLocation));
		files.add(new MultiFileDownloader.FileToDownload(Addresses.getAndroidBuildTools(), "Android Build Tools", buildToolsLocation));

		Runnable r = new Runnable()
		{
			public void run()
			{
				final TaskManager t = SW.get().getApp().getTaskManager();

				t.run(new CalleraWorker()
				{
					@Override
					public Integer doInBackground()
					{
						// The worker shows its own progress messages, which update(n) replaces
						// before each archive.
						t.showProgress(lang.get("build.hx.android.install.msg"));

						update(1);
						// The compound &= evaluates every unzip call even after one fails, so all
						// six archives are still tried; the flag only records whether any failed.
						boolean unpacked = FileHelper.unzip(new File(antLocation), sdkRootFile);

						update(2);
						unpacked &= FileHelper.unzip(new File(sdkLocation), sdkRootFile);

						update(3);
						unpacked &= FileHelper.unzip(new File(ndkLocation), sdkRootFile);

						update(4);
						// The platform archive is unpacked into the platforms folder of the SDK
						// for this host, whose name ends with the string from getAndroidPlatform.
						unpacked &= FileHelper.unzip(new File(jellybeanLocation), new File(sdkRoot + "android-sdk-" + platform + "/platforms"));

						update(5);
						unpacked &= FileHelper.unzip(new File(toolsLocation), new File(sdkRoot + "android-sdk-" + platform));

						update(6);
						unpacked &= FileHelper.unzip(new File(buildToolsLocation), new File(sdkRoot + "android-sdk-" + platform + "/build-tools"));

						// Returns 0 only when all six unpacked and 1 otherwise.
						return unpacked ? 0 : 1;
					}

					private void update(int part) {
						// Fills the localized message with the step and the total, e.g. step 3
						// shows as 3 of 6.
						String msg = lang.get("build.hx.msg.install", new String[] { String.valueOf(part), "6" });
						t.showProgress(msg);
					}

					@Override
					public void done(boolean status)
					{
						super.done(status);
						t.hideProgress();

						// The dialog depends on the status passed to done, not directly on the 0
						// or 1 returned above.
						if(status)
							MessageDialog.showGenericDialog(lang.get("globals.success"), lang.get("build.hx.android.success"));
						else
							MessageDialog.showErrorDialog(lang.get("globals.error"), "The Android SDK could not be installed.");
					}
				});
			}
		};

		MultiFileDownloader.downloadFiles(lang.get("build.hx.android.msg.dl"), files, r);
	}

	/**
	 * After confirmation the existing root is deleted before the fresh download, so no files from
	 * the old install remain.
	 */
	public static void reinstallAndroidSDK()
	{
		if (UI.showYesCancelPrompt("Android SDK Installation", "Reinstall the SDK if you suspect your existing install is incomplete/corrupt. Click 'Yes' to begin downloading and installing it.")
				== UI.Choice.YES)
		{
			FileHelper.delete(new File(Locations.getAndroidSDKRoot()));
			downloadAndroidSDK();
		}
	}

	public static void launchAndroidDeviceMonitor()
	{
		String loc = Locations.getAndroidSDKRoot();

		if(new File(loc).exists())
		{
			String command;

			// The monitor path is relative to the SDK root and chosen per OS, matching the
			// platform folder names used when the SDK was unpacked.
			if(Util.isMacOSX())
				command = "/android-sdk-macosx/tools/monitor";
			else if(Util.isWindows())
				command = "/android-sdk-windows/tools/monitor.bat";
			else
				command = "/android-sdk-linux/tools/monitor";

			Util.runCommand(new String[] { new File(loc + command).getAbsolutePath() });
		}

		else
		{
			MessageDialog.showWarningDialog("Device Monitor requires the Android SDK to be installed.", "Install the Android SDK before using it.");
		}
	}

	/**
	 * Fails when the certificate path or alias is empty or the certificate file does not exist. It
	 * hides the progress bar, shows one error and opens the certificates page.
	 */
	public static boolean checkAndroidCertificates()
	{
		String cert = Game.getGame().androidCert;
		String alias = Game.getGame().androidAlias;

		boolean missing = cert.length() == 0 || alias.length() == 0;
		boolean noFile = !new File(cert).exists();

		if (missing || noFile)
		{
			SW.get().getApp().getTaskManager().hideProgress();

			// The missing-file message takes priority, so only one error dialog is shown even when
			// both conditions hold.
			if (noFile) {
				MessageDialog.showErrorDialog(lang.get("build.hx.error.android.cert"), lang.get("build.hx.error.android.cert2"));
			} else if (missing) {
				MessageDialog.showErrorDialog(lang.get("build.hx.error.android.cert3"), lang.get("build.hx.error.android.cert4"));
			}

			MobilePage.showCertsPage2();
			return false;
		}

		return true;
	}

	/**
	 * Process names stopped by killHaxeProcesses, each passed to killProcess; on Windows ".exe" is
	 * appended.
	 */
	private static final String[] haxeProcesses = { "neko", "adb", "arm-linux-androideabi-g++", "cc1plus", "tail", "ios-sim" };

	public static void killHaxeProcesses() {
		for (String p : haxeProcesses) {
			killProcess(p);
		}
	}

	/**
	 * Uses killall outside Windows and a forced taskkill by image name on Windows, both run from
	 * the current directory and logged at debug level.
	 */
	public static void killProcess(String processName) {
		if(!Util.isWindows())
		{
			Util.runCommand(new File("."), true, Level.DEBUG, "killall", processName);
		}

		else
		{
			Util.runCommand(new File("."), true, Level.DEBUG, "taskkill", "/im", processName + ".exe", "/f");
		}
	}

	/**
	 * Runs the haxelib setup command for the cppia host in a background worker with the Haxe
	 * environment; success is logged only when the exit code is 0.
	 */
	public static void rebuildCppia()
	{
		final TaskManager taskManager = SW.get().getApp().getTaskManager();

		taskManager.showProgress("Rebuilding Cppia Host");

		taskManager.run(new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				Util.runCommand(new StreamGobbler.StreamRunnable()
				{
					@Override
					public Level parse(String output) {
						return Level.INFO;
					}

					@Override
					public void done(int resultCode) {
						if (resultCode == 0) {
							log.info("Finished building Cppia host.");
						}
					}

				}, new File(Locations.getWorkspaceRoot()),
					Arrays.asList(Locations.HAXE_FOLDER + "haxelib", "run", "callera-cppia", "setup"),
					Util.getHaxeEnvironment());

				// The worker returns 0 right after starting the command; the result code is seen
				// only in the runnable's done callback.
				return 0;
			}
		});
	}

	// copies the HTML5 export into place and serves it from a local web server
	public static void mountHTMLGame() {
		// The target folder is deleted and recreated before copying, so files from an earlier
		// export do not linger.
		File loc = new File(Locations.getHTML5Location());
		FileHelper.delete(loc);
		loc.mkdirs();
		File source = new File(Locations.getHXProjectDir(Game.getGame()) + "Export" + File.separator + "html5" + File.separator + "bin");
		FileHelper.makeFileWritable(source);
		FileHelper.copyDirectory(source, loc);
		bootServer();
	}

	/**
	 * Sends a HEAD request without following redirects; any connection failure becomes an
	 * IOException, which callers use to mean the server is not up.
	 */
	private static void connectToServer() throws IOException {
		URL hp = new URL("http://localhost:18524/index.html");
		HttpURLConnection hpCon = (HttpURLConnection) hp.openConnection();
		hpCon.setInstanceFollowRedirects(false);
		hpCon.setRequestMethod("HEAD");
		hpCon.connect();
	}

	// starts the local server if needed and opens the game once it responds
	private static void bootServer()
	{
		try {
			connectToServer();
		} catch (IOException ignore) {
			// The server starts on its own thread, so the checks below poll instead of waiting on
			// it.
			startServer();
		}
		int numChecks = 5;
		while (numChecks > 0)
		{
			numChecks--;
			try {
				connectToServer();
				App.showWebpage("http://localhost:18524/");
				return;
			} catch (IOException e) {
				log.info("Local server is not up yet - checking again in 1 second.");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
					log.error(e2.getMessage(), e2);
				}
			}
		}

		log.error("Local server is still not up.");
	}

	/**
	 * Serves the HTML5 folder on the same port that connectToServer probes, from a named
	 * background thread. After starting, the thread blocks reading standard input.
	 */
	private static void startServer()
	{
		Runnable r = new Runnable()
		{
			public void run() {
				try
				{
					new SimpleWebServer(null, 18524, new File(Locations.getHTML5Location()),true).start();
					System.in.read();
				}
				catch (IOException e)
				{
					// A start failure, for example when the port is already taken, is reported to
					// the user as well as logged.
					MessageDialog.showErrorDialog(lang.get("build.hx.error.server"), lang.get("build.hx.error.server2"));
					log.error(e.getMessage(), e);
				}
			}
		};
		new Thread(r, HXWriter.class.getSimpleName() + "-Webserver").start();
	}

	// checks whether key/value exists, but does not return value
	public static boolean hasRegistyValue(int hkey, String key, String valueName)
	{
		try
		{
			WinRegistry.readString(hkey, key, valueName);
			return true;
		}

		catch (InvocationTargetException e) {
			return false;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		catch (IllegalAccessException e) {
			return false;
		}
	}
}

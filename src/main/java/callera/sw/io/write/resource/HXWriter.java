/*
 * Turns the open game into a Haxe/OpenFL project on disk, runs "haxelib run openfl" on it, and
 * then tests, exports or publishes the result according to the target platform and the build type.
 * saveAndRun saves open documents and then calls run, which checks toolchains, sign-in and scenes
 * before it hands write and the command launch to a background worker. write regenerates the
 * Assets and Source folders and fills bundled text templates by replacing bracketed tokens; a null
 * result stops the build. Compiler output reaches a per-platform StreamRunnable line by line and
 * passes through processOutput, which flags errors in the shared hasErrored field and collects
 * behavior errors until the <EOF> line; done then calls checkResult before any export step.
 */
package callera.sw.io.write.resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.background.Background;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.ExtensionException;
import callera.sw.app.Platform;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.tasks.AuthenticateTask;
import callera.sw.app.tasks.PublishTask;
import callera.sw.app.tasks.ShareTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.ext.BaseExtension;
import callera.sw.io.write.GameFileWriter;
import callera.sw.io.write.MasterWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Haxelib;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.sw.util.gfx.ImageUtil;

/**
 * Holds one build request. hasErrored and hasExported are only ever set to true in this class, so
 * a writer serves a single build and the next build needs a new instance.
 */
public class HXWriter  
{    
	private static final Logger log = Logger.getLogger(HXWriter.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * isPublishing treats every value except TESTING as a publish. FORGE, ARCADE and STORE also
	 * pick their own delivery step in the done callbacks, while PUBLISHING takes the plain
	 * export-to-file path.
	 */
	public enum BuildType {TESTING, PUBLISHING, STORE, FORGE, ARCADE};
	
	private final Game game;
	private final Platform platform; 
	private final BuildType type;
	private final boolean debug;
	/**
	 * Extra openfl arguments, appended in order after the platform build string. When the first
	 * one is "-simulator", isSimulator reports true and a successful iOS build activates the
	 * simulator instead of waiting for a device.
	 */
	private final String[] extra;
	/**
	 * Scene to start in. The value -1 makes writeMyScriptsAndMyAssets write the game's default
	 * scene into the [STARTINGSCENE] token instead.
	 */
	private final int startingSceneID;
	
	/**
	 * Behavior compile errors gathered by parseForBehaviorCompilationErrors while output streams
	 * in. showCompilationErrors shows them together and hands the same list to the editors for
	 * highlighting.
	 */
	private final List<HXError> errors;

	/**
	 * Set once any error has been reported. Output callbacks stop reacting to success markers
	 * after it is set, and checkResult uses it to avoid a second, generic dialog for the same
	 * build. Output-parsing callbacks write it and done callbacks read it, so both share this one
	 * flag.
	 */
	private boolean hasErrored;
	/**
	 * Guards export steps that an output line triggers rather than process exit, so a marker line
	 * that appears more than once still starts only one export.
	 */
	private boolean hasExported;
	
	private final String projectDir;
	private final TaskManager taskManager;
	
	/**
	 * Project subfolders resolved once in the constructor. Later code appends file names straight
	 * onto several of them, for example graphicsDir + "default-font.png", so their form must allow
	 * plain concatenation.
	 */
	final String sourceDir;
	final String sourceScriptsDir; 
	final String assetsDir; 
	final String dataDir;
	final String graphicsDir;
	final String musicDir;
	final String sfxDir;
	final String gameDir;
	final String xcassetsDir;
	final String splashDir;
		
	/**
	 * Only stores the request and resolves paths; nothing is written until run. The task manager
	 * comes from the running application singleton, so a writer can only be built while the app is
	 * up. extra may be empty, which isSimulator allows for.
	 */
	public HXWriter(Game game, Platform platform, BuildType type, boolean debug, int startingSceneID, String... extra)
	{
		this.game = game;
		this.platform = platform;
		this.type = type;
		this.debug = debug;
		this.extra = extra;
		this.startingSceneID = startingSceneID;
		
		errors = new ArrayList<HXError>();
		
		// Every folder below is derived from this project directory, except gameDir, which points
		// at the game's own saved files that the build copies from.
		projectDir = Locations.getHXProjectDir(game);
		taskManager = SW.get().getApp().getTaskManager();
	
		sourceDir = Locations.getPath(projectDir, "Source");
		sourceScriptsDir = Locations.getPath(sourceDir, "scripts");
		assetsDir = Locations.getPath(projectDir, "Assets");
		dataDir = Locations.getPath(assetsDir, "data");
		graphicsDir = Locations.getPath(assetsDir, "graphics");
		musicDir = Locations.getPath(assetsDir, "music");
		sfxDir = Locations.getPath(assetsDir, "sfx");
		gameDir = Locations.getGameLocation(game);
		// The Xcode asset catalog lives under Export/ios/<game name>; splashDir inside it receives
		// Contents.json and the launch images that write copies.
		xcassetsDir = Locations.getPath(projectDir, "Export", "ios", game.getName(), "Images.xcassets");
		splashDir = Locations.getPath(xcassetsDir, "LaunchImage.launchimage");
	}

	public HXWriter(Game game, Platform platform, BuildType type, boolean debug)
	{
		// Uses -1 for the default scene and passes no extra arguments, so isSimulator is false for
		// writers made here.
		this(game, platform, type, debug, -1);
	}
	
	public boolean isPublishing()
	{
		// True for STORE, FORGE and ARCADE as well as PUBLISHING, so a caller that branches on the
		// narrower types must test them before this one, as runFlash does.
		return type != BuildType.TESTING;
	}
	
	public boolean isPublishingToStore()
	{
		return type == BuildType.STORE;
	}
	
	public boolean isPublishingToArcade()
	{
		return type == BuildType.ARCADE;
	}
	
	public boolean isPublishingToForge()
	{
		return type == BuildType.FORGE;
	}
	
	
	public boolean isTestingInBrowser()
	{
		return platform == Platform.FLASH_BROWSER;
	}
	
	/**
	 * Looks only at the first extra argument; "-simulator" in any later position is not detected.
	 */
	public boolean isSimulator()
	{
		return (extra.length > 0 && extra[0].equals("-simulator"));
	}
	
	/**
	 * Flash is the target left on MP3. getFilename and writeNMML make the same split for sound
	 * file names and include patterns, so all three must stay in step or the copied files will not
	 * match what the project includes.
	 */
	public boolean usingOGG()
	{
		return platform.isStandalone() || platform.isAndroid() || platform.isIOS()
			|| platform.isHTML5();
	}
	
	/**
	 * Entry point for a build. The build starts only from the save callback, so documents are
	 * written before write copies their files. The status flag is not consulted: run follows
	 * whenever the callback fires.
	 */
	public void saveAndRun()
	{	
		MasterWriter.save
		(
			SW.get().getWorkspace().getAllOpenedDocuments(), 
			true, 
			Game.getGame(), 
			SW.get().getWorkspace(),
			new AppCallback(SW.get().getApp())
			{
				@Override
				public void callWhenDone(boolean status)
				{
					HXWriter.this.run();
				}
			}
		);
	}
	
	/**
	 * Runs preflight checks in order and returns at the first failure, before anything on disk
	 * changes: Neko on newer macOS, Visual Studio, Xcode, the JDK and Android SDK, Android
	 * certificates for publishing, the cppia library, sign-in for online publishing, and at least
	 * one scene. Only then does it stop old Haxe processes, start runtime log monitoring and queue
	 * the background build.
	 */
	private void run()
	{   
		log.info("Building game with arguments: " + platform + ", " + type);  
		
		// On macOS El Capitan or newer a missing Neko is installed first; if that install fails
		// the build is abandoned here without a dialog from this method.
		if(Util.isMacOSXElCapitanOrNewer() && !Util.isNekoInstalled())
		{
			if(!Util.installNeko())
			{
				return;
			}
		}
		
		// Visual Studio is needed when targeting Windows, and also for a cppia build on a Windows
		// host.
		if(platform.isWindows() || (Util.isWindows() && platform.isCppia()))
		{
			if(!ExternalAppLauncher.checkVisualStudio(false))
			{
				return;
			}
		}
		
		// Xcode is needed for Mac and iOS targets, and for a cppia build on a macOS host.
		if(platform.isMac() || platform.isIOS() || (Util.isMacOSX() && platform.isCppia()))
		{
			if(!ExternalAppLauncher.checkXCode())
			{
				return;
			}
		}
		
		if(platform.isAndroid())
		{
			if(!ExternalAppLauncher.checkJavaJDK() || !ExternalAppLauncher.checkAndroidSDK())
			{
				return;
			}
		}
		
		// Certificates are only required when publishing an Android build; test builds go ahead
		// without them.
		if(platform.isAndroid() && isPublishing())
		{
			if(!ExternalAppLauncher.checkAndroidCertificates())
			{
				return;
			}
		}

		// A cppia build needs its haxelib library to be active; a null location aborts the build.
		if(platform.isCppia())
		{
			String cppiaLibrary = Haxelib.getActiveHaxelibLocation("callera-cppia");
			if(cppiaLibrary == null)
			{
				return;
			}

			// run.n acts as the marker that setup has already run. Without it the host-specific
			// setup script is run first: setup.bat on Windows, setup on macOS, setup.sh elsewhere.
			if(!new File(cppiaLibrary + "/run.n").exists()) //This file will only be present after setup has been run
			{
				String runCompile =
					cppiaLibrary +
					(Util.isWindows() ? "/setup.bat" : Util.isMacOSX() ? "/setup" : "/setup.sh");

				Util.runCommand(new String[] {runCompile});
			}
		}
		
		// Publishing online needs a signed-in session.
		if(isPublishingToForge() || isPublishingToArcade())
		{
			if(!Session.instance().isSignedIn())
			{
				showError(lang.get("publish.error.signin"), lang.get("publish.error.signin.i"));
				// An authentication task is started and the build is abandoned, so the user has to
				// start the build again after signing in.
				taskManager.run(new AuthenticateTask(taskManager, false));
				return;
			}
		}
		
		if(game.getScenes().isEmpty())
		{
			showError(lang.get("error.preview.noscenes.title"), lang.get("error.preview.noscenes"));
			return;
		}
		
		// Haxe processes left from an earlier build are killed before the new one starts, and
		// runtime log monitoring begins for the target platform.
		ExternalAppLauncher.killHaxeProcesses();
		ExternalAppLauncher.monitorRuntimeLogs(platform);

		if(platform.isIOSSimulator())
		{
			ExternalAppLauncher.cleanSimulatorFolder();
			ExternalAppLauncher.killSimulator();
		}
		
		// Xcode builds run in a separate copy of the project. The old copy is deleted and the
		// project folder is copied again without its Export folder; the openfl command later runs
		// in that copy.
		if(platform.isXcode())
		{
			String exportDir = projectDir + "/Export";
			ArrayList<File> excludes = new ArrayList<File>();
			excludes.add(new File(exportDir));

			String temp = Locations.getXcodeProjectLocation();
			FileHelper.delete(new File(temp));
			FileHelper.copyDirectory(new File(projectDir), new File(temp), excludes);  

			log.info("Xcode Project Exists inside: " + temp);
		}
		
		if(!platform.isWeb() && Util.isMacOSX())
		{
			// On macOS, non-web builds get the Export folder created up front when it is missing.
			String exportDir = projectDir + "/Export";
		    if(!new File(exportDir).exists())
		    {
			    new File(exportDir).mkdirs();
		    }
			
			Platform tempPlatform = platform;
			if(tempPlatform.isIOS() && tempPlatform.isIOSSimulator())
			{
				tempPlatform = Platform.IOS_SIMULATOR;
			}
		}
		
		taskManager.showProgress(lang.get("build.hx.msg.building"));
		// The rest runs off the UI thread. doNotHideWhenDone keeps the progress display up after
		// doInBackground returns, because the stream callbacks and checkResult hide it when the
		// build output calls for it.
		taskManager.run(new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{   
				doNotHideWhenDone();
				
				taskManager.showProgress(lang.get("build.hx.msg.finalizing"));
				
				// write returns null when a resource fails to copy or a core writer throws an
				// IOException; the command is then not launched.
				File file = write();
				
				if(file != null)
				{  
					List<String> arr = new ArrayList<String>();
					
					// haxelib is taken from the bundled Haxe folder, with ".exe" added on Windows,
					// rather than looked up on the PATH.
					String haxelib = new File(Locations.HAXE_FOLDER + "haxelib").getAbsolutePath();
					if(Util.isWindows())
					{
						haxelib = haxelib + ".exe";
					}
					
					// Worked example: an HTML5 release publish yields haxelib run openfl -verbose
					// build -release project.xml <html5 build string> -minify. The verb is
					// "update" for Xcode, "build" for web targets or any publish, and "test"
					// otherwise.
					Collections.addAll(arr, haxelib, "run", "openfl", "-verbose");
					boolean buildOnly = platform.isWeb() || isPublishing();
					arr.add(platform.isXcode() ? "update" : buildOnly ? "build" : "test");
					arr.add(debug ? "-debug" : "-release"); 
					arr.add("project.xml"); 
					arr.add(platform.getBuildString());
					if(platform.isHTML5() && isPublishing())
					{
						arr.add("-minify");
					}
					
					//modifiers
					for(String ex : extra)
					{
						// Extra arguments go after the platform string, in the order given to the
						// constructor.
						arr.add(ex);
					}
					
					// A cppia build adds arguments carrying the desktop build string, the project
					// folder and the workspace root. The two paths are URL-encoded first; if
					// encoding fails the stack trace is printed and the unencoded path is used.
					if(platform.isCppia())
					{
						String hxProjectDir = Locations.getHXProjectDir(game);
						String workspace =  Locations.getWorkspaceRoot();
						String buildType = Platform.standalone().getBuildString();

						try 
						{
							hxProjectDir = new URLCodec().encode(hxProjectDir);
							workspace = new URLCodec().encode(workspace);
						} 
						catch (EncoderException e) 
						{
							e.printStackTrace();
						}

						Collections.addAll(arr, new String[]{"-args", "-D", "desktop", "-D", buildType, "-gen", hxProjectDir, "-callera-workspace", workspace});
					}
					
					StreamGobbler.StreamRunnable r;
					
					// Picks the output handler by platform. The first true predicate wins, so a
					// platform that answers yes to several is handled by the earlier branch.
					// Android and iOS clear stale build output and standalone deletes the old
					// executable before the command starts.
					if(platform.isAndroid())
					{
						cleanAndroidFolder();
						r = runAndroid();
					}
					
					else if(platform.isIOS())
					{
						cleanIOSFolder();
						r = runIOS();
					}
					
					else if(platform.isCppia())
					{
						r = runCppia();
					}			
					
					else if(platform.isStandalone())
					{
						cleanStandaloneExecutable();
						r = runStandalone();
					}
					
					else if(platform.isHTML5())
					{
						r = runHTML5();
					}
					
					else
					{
						r = runFlash();
					}
					
					if(r == null)
					{
						log.info("Aborting build.");
						return 0;
					}
					
					taskManager.showProgress(lang.get("build.hx.msg.compiling"));
					
					// The Haxe environment gets DEVELOPER_DIR for iOS and Mac targets, set to the
					// prefix ExternalAppLauncher reports.
					Map<String, String> env = Util.getHaxeEnvironment();
					if (platform.isIOS() || platform.isMac())
					{
						env.put("DEVELOPER_DIR", ExternalAppLauncher.getApplePrefix());
					}
					
					// Xcode builds run inside the copy made in run; every other target runs in the
					// project folder, where writeNMML put project.xml.
					String projDir = platform.isXcode() ? Locations.getXcodeProjectLocation() : projectDir;
					Util.runCommand(r, new File(projDir), arr, env);
				}
				
				return 0;
			}
		});
	}

	/**
	 * Flash finishes on process exit. After exit code 0 and no earlier error it delivers in this
	 * order: online share, arcade publish, store app, plain SWF export, browser test, standalone
	 * player. The order matters because isPublishing is also true for the three publish types
	 * tested before it.
	 */
	private StreamGobbler.StreamRunnable runFlash()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode) 
			{
				if(checkResult(resultCode, "Building for Flash"))
				{
					if(hasErrored) return;
					
					if(isPublishingToForge())
					{
						publishSWFToForge();
					}
					else if(isPublishingToArcade())
					{
						publishSWFToArcade();
					}
					else if(isPublishingToStore())
					{
						publishChromeApp();
					}
					else if(isPublishing())
					{
						exportSWF();
					}		
					else if(isTestingInBrowser())
					{
						ExternalAppLauncher.runSWFInBrowser();
					}
					else
					{
						ExternalAppLauncher.runSWF(Locations.getFlashExportSWFLocation());	
					}
					
				}
			}
			
			@Override
			public Level parse(String output)
			{ 
				return processOutput(output);
			}		
		};
	}
	
	/**
	 * HTML5 also acts on exit: a publish zips and exports the bin folder, while a test mounts the
	 * built game for the browser.
	 */
	private StreamGobbler.StreamRunnable runHTML5()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode) 
			{
				if(checkResult(resultCode, "Building for HTML5"))
				{
					if(hasErrored) return;
						
					if(isPublishing())
					{
						exportHTML5();
					}
					else
					{
						ExternalAppLauncher.mountHTMLGame();
					}
				}
			}
			
			@Override
			public Level parse(String output)
			{ 
				return processOutput(output);
			}		
		};
	}	
	
	/**
	 * iOS success is read from output text, not from the exit code; done only reports a failing
	 * code.
	 */
	private StreamGobbler.StreamRunnable runIOS()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode) 
			{
				checkResult(resultCode, "Running iOS");
			}
			
			@Override
			public Level parse(String output)
			{                    
				if(!hasErrored)
				{
					// For Xcode targets the first line mentioning "xcodeproj" starts the Xcode
					// export, and hasExported keeps later matching lines from starting it again.
					if(platform.isXcode() && !hasExported && output.contains("xcodeproj"))
					{
						hasExported = true;
						taskManager.hideProgress();
						exportXcode();
					}
					
					else if(output.contains("** BUILD SUCCEEDED **"))
					{
						log.info("Finished: Building for iOS"); 
						
						// After BUILD SUCCEEDED a publish goes to the IPA export, a simulator run
						// brings the simulator to the front through osascript, and a device run
						// keeps progress up while the app is sent.
						if(isPublishing())
						{
							taskManager.hideProgress();
							exportIOS();
						}
						else if(isSimulator())
						{
							taskManager.hideProgress();
							
							Util.runCommand(new String[] {
								"osascript",
								"-e",
								"application \"iOS Simulator\" activate\n"
							});
						}
						else
						{
							taskManager.showProgress("Sending to Device...");
						}
					}
				} 
				
				return processOutput(output);
			}		
		};
	}
	
	/**
	 * Android also reacts to output text. After BUILD SUCCESSFUL a publish goes to the APK export,
	 * and a test run shows a sending message until a line starting "Starting: Intent" reports the
	 * app launched, which hides progress.
	 */
	private StreamGobbler.StreamRunnable runAndroid()
	{
		log.info("Building APK for Android.");
		
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode) 
			{
				checkResult(resultCode, "Running Android");
			}
			
			@Override
			public Level parse(String output)
			{
				if(!hasErrored)
				{                
					if(output.contains("BUILD SUCCESSFUL"))
					{
						log.info("Finished: Building for Android");
						
						if(isPublishing())
						{
							taskManager.hideProgress();
							exportAndroid();
						}
						else
						{
							taskManager.showProgress("Sending to Device...");
						}
					}
					else if(output.startsWith("Starting: Intent"))
					{
						taskManager.hideProgress();
					}
				}
				
				return processOutput(output);							
			}		
		};
	}		
	
	/**
	 * Standalone hides progress on either compile marker line. Export waits for the <EOF> line and
	 * also requires the built executable to exist; hasExported keeps it to one export.
	 */
	private StreamGobbler.StreamRunnable runStandalone()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode) 
			{
				checkResult(resultCode, "Running Standalone (" + platform.getBuildString() + ")");
			}
			
			@Override
			public Level parse(String output)
			{
				if(!hasErrored)
				{                    
					if(output.contains("-out:ApplicationMain.exe") || output.contains("Screen DPI: "))
					{
						log.info("Finished: Building for Standalone (" + platform.getBuildString() + ")");
						
						taskManager.hideProgress();
					}
					else if(output.equals("<EOF>") && doesStandaloneExist())
					{
						taskManager.hideProgress();
						
						if(isPublishing() && !hasExported)
						{
							hasExported = true;
							exportStandalone();
						}
					}
				}
				
				return processOutput(output);
			}		
		};
	}
	
	/**
	 * Looks for the built executable of the host OS. macOS checks the mac and mac64 bundle paths
	 * named by appName; Windows and Linux use the game name, with Linux checking both the linux
	 * and linux64 folders.
	 */
	private boolean doesStandaloneExist()
	{
        return (
	        (Util.isMacOSX() && new File(Locations.getPath(projectDir, "Export", "mac", "cpp", "bin", game.appName + ".app", "Contents", "MacOS", game.appName)).exists()) ||
	        (Util.isMacOSX() && new File(Locations.getPath(projectDir, "Export", "mac64", "cpp", "bin", game.appName + ".app", "Contents", "MacOS", game.appName)).exists()) ||
	        (Util.isWindows() && new File(Locations.getPath(projectDir, "Export", "windows", "cpp", "bin", game.getName() + ".exe")).exists()) ||
	        (Util.isLinux() && new File(Locations.getPath(projectDir, "Export", "linux", "cpp", "bin", game.getName())).exists()) ||
	        (Util.isLinux() && new File(Locations.getPath(projectDir, "Export", "linux64", "cpp", "bin", game.getName())).exists())
        );
	}

	/**
	 * Cppia has no export step; it only classifies output and reports the exit code.
	 */
	private StreamGobbler.StreamRunnable runCppia()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode)
			{
				checkResult(resultCode, "Running Cppia");
			}

			@Override
			public Level parse(String output)
			{
				return processOutput(output);
			}
		};
	}

	/**
	 * Builds the project folder and returns it, or null to stop the build. The graphics folder is
	 * wiped first so images of deleted resources or disabled scales do not linger, then the
	 * folders are recreated. Platform extras such as icons and splash images come next, and
	 * failures there are only logged. The core writers then run in a fixed order; a graphics error
	 * or an IOException returns null, the latter after a generic error dialog. write declares no
	 * checked exceptions, so the ExtensionException thrown for a failing extension is unchecked
	 * and escapes to the worker.
	 */
	private File write()
	{ 
		//Clean Graphics folder.
		FileHelper.delete(new File(graphicsDir));
		
		//Create Other Folders
		new File(sourceScriptsDir).mkdirs();
		new File(dataDir).mkdirs();
		new File(graphicsDir).mkdirs();
		new File(musicDir).mkdirs();
		new File(sfxDir).mkdirs();
		new File(splashDir).mkdirs();
		
		// Removes the old iPhone build output and, through cleanStandaloneFolder, the old desktop
		// bin folder before anything new is written.
		FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "iPhone", "build")));		

		//Clean Standalone Project
		cleanStandaloneFolder();
		
		try
		{
			// A failure to write Contents.json is logged but does not stop the build.
			FileHelper.writeResourceToFile("res/ios/Contents.json", Locations.getPath(splashDir, "Contents.json"));
		}
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
		}
		
		// Flash builds get two SWF library files copied from the active engine haxelib into the
		// project folder; a failed copy is only logged.
		if(platform.isFlash())
		{
			try
			{
				String calleraLib = Haxelib.getActiveHaxelibLocation("callera");
				FileUtils.copyFile(new File(calleraLib, "flashlib/newgrounds.swf"), new File(projectDir + "newgrounds.swf"));
				FileUtils.copyFile(new File(calleraLib, "flashlib/cpmstar.swf"), new File(projectDir + "cpmstar.swf"));
			}
			catch (IOException e)
			{
				log.error("Could not copy SWF librarys.", e);
			}
		}
		
		// Flash subscribers supply their own 16, 24 and 32 pixel desktop icons from the game
		// folder; everyone else gets the bundled icons.
		if(platform.isStandalone())
		{
			try
			{						
				if(Session.instance().isFlashSubscriber())
				{
					FileUtils.copyFile(new File(gameDir + "Icon-32.png"), new File(projectDir + "Icon-32.png"));
					FileUtils.copyFile(new File(gameDir + "Icon-24.png"), new File(projectDir + "Icon-24.png"));
					FileUtils.copyFile(new File(gameDir + "Icon-16.png"), new File(projectDir + "Icon-16.png"));
				}
				else
				{
					FileHelper.writeResourceToFile("res/snippet/i32.png", projectDir + "Icon-32.png");
					FileHelper.writeResourceToFile("res/snippet/i24.png", projectDir + "Icon-24.png");
					FileHelper.writeResourceToFile("res/snippet/i16.png", projectDir + "Icon-16.png");				
				}
			}
			catch (IOException e)
			{
				log.error("Coulnd not copy icons.", e);
			}	
			
		}
		
		if(platform.isIOS())
		{
			try
			{				
				FileUtils.copyFile(new File(gameDir + "ios-splash-half.png"), new File(projectDir + "Default.png"));
				FileUtils.copyFile(new File(gameDir + "ios-splash.png"), new File(projectDir + "Default@2x.png"));
				
				// suffix is empty when appType is 1 and "~ipad" otherwise. Worked example: appType
				// 0 gives Default-Portrait~ipad.png and Default-Landscape~ipad.png. The landscape
				// images start as copies of the portrait iPad splash and are then rotated 90
				// degrees clockwise in place.
				String suffix = game.appType == 1 ? "" : "~ipad";
				FileUtils.copyFile(new File(gameDir + "ipad-splash.png"), new File(projectDir + "Default-Portrait" + suffix + ".png"));
				FileUtils.copyFile(new File(gameDir + "ipad-splash.png"), new File(projectDir + "Default-Landscape" + suffix + ".png"));
				FileUtils.copyFile(new File(gameDir + "ipad-splash.png"), new File(projectDir + "Default-Portrait@2x" + suffix + ".png"));
				FileUtils.copyFile(new File(gameDir + "ipad-splash.png"), new File(projectDir + "Default-Landscape@2x" + suffix + ".png"));
								
				rotatePNG90(new File(projectDir + "Default-Landscape" + suffix + ".png"));
				rotatePNG90(new File(projectDir + "Default-Landscape@2x" + suffix + ".png"));
				
				// The three tall-screen splashes keep their own source files and are renamed to
				// the 568h, 667h and 736h names the project folder uses.
				FileUtils.copyFile(new File(gameDir + "ios-splash5.png"), new File(projectDir + "Default-568h@2x.png"));
				FileUtils.copyFile(new File(gameDir + "ios-splash6.png"), new File(projectDir + "Default-667h@2x.png"));
				FileUtils.copyFile(new File(gameDir + "ios-splash6p.png"), new File(projectDir + "Default-736h@3x.png"));

				// Every splash image is also copied into the launch image set inside the asset
				// catalog, after the rotation above so the catalog gets the landscape versions.
				FileUtils.copyFile(new File(projectDir + "Default.png"), new File(splashDir, "Default.png"));
				FileUtils.copyFile(new File(projectDir + "Default@2x.png"), new File(splashDir, "Default@2x.png"));
				
				FileUtils.copyFile(new File(projectDir + "Default-Portrait" + suffix + ".png"), new File(splashDir, "Default-Portrait" + suffix + ".png"));
				FileUtils.copyFile(new File(projectDir + "Default-Landscape" + suffix + ".png"), new File(splashDir, "Default-Landscape" + suffix + ".png"));
				FileUtils.copyFile(new File(projectDir + "Default-Portrait@2x" + suffix + ".png"), new File(splashDir, "Default-Portrait@2x" + suffix + ".png"));
				FileUtils.copyFile(new File(projectDir + "Default-Landscape@2x" + suffix + ".png"), new File(splashDir, "Default-Landscape@2x" + suffix + ".png"));
				FileUtils.copyFile(new File(projectDir + "Default-568h@2x.png"), new File(splashDir, "Default-568h@2x.png"));
				FileUtils.copyFile(new File(projectDir + "Default-667h@2x.png"), new File(splashDir, "Default-667h@2x.png"));
				FileUtils.copyFile(new File(projectDir + "Default-736h@3x.png"), new File(splashDir, "Default-736h@3x.png"));
			}
			catch (IOException e)
			{
				log.error("Could not copy splash images.", e);
			}			
		}		
		
		try
		{
			// Runs for every platform. Non-subscribers get the bundled icon set; subscribers get
			// their own images, renamed on the way, for example master-icon.png becomes
			// Icon-1024.png and ios-icon-half.png becomes Icon.png.
			if(!Session.instance().isSomeKindOfSubscriber())
			{
				FileHelper.writeResourceToFile("res/snippet/i57.png", projectDir + "Icon.png");
				FileHelper.writeResourceToFile("res/snippet/i114.png", projectDir + "Icon@2x.png");
				
				FileHelper.writeResourceToFile("res/snippet/i72.png", projectDir + "Icon-72.png");
				FileHelper.writeResourceToFile("res/snippet/i144.png", projectDir + "Icon-72@2x.png");
				
				FileHelper.writeResourceToFile("res/snippet/i48.png", projectDir + "Icon-48.png");
				FileHelper.writeResourceToFile("res/snippet/i76.png", projectDir + "Icon-76.png");
				FileHelper.writeResourceToFile("res/snippet/i96.png", projectDir + "Icon-96.png");
				FileHelper.writeResourceToFile("res/snippet/i120.png", projectDir + "Icon-120.png");
				FileHelper.writeResourceToFile("res/snippet/i128.png", projectDir + "Icon-128.png");
				FileHelper.writeResourceToFile("res/snippet/i152.png", projectDir + "Icon-152.png");
				FileHelper.writeResourceToFile("res/snippet/i256.png", projectDir + "Icon-256.png");
				FileHelper.writeResourceToFile("res/snippet/i512.png", projectDir + "Icon-512.png");
				FileHelper.writeResourceToFile("res/snippet/i1024.png", projectDir + "Icon-1024.png");
			}
			else
			{
				FileUtils.copyFile(new File(gameDir + "ios-icon-half.png"), new File(projectDir + "Icon.png"));
				FileUtils.copyFile(new File(gameDir + "ios-icon.png"), new File(projectDir + "Icon@2x.png"));
				
				FileUtils.copyFile(new File(gameDir + "ipad-icon-half.png"), new File(projectDir + "Icon-72.png"));
				FileUtils.copyFile(new File(gameDir + "ipad-icon.png"), new File(projectDir + "Icon-72@2x.png"));
				
				FileUtils.copyFile(new File(gameDir + "Icon-48.png"), new File(projectDir + "Icon-48.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-76.png"), new File(projectDir + "Icon-76.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-96.png"), new File(projectDir + "Icon-96.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-120.png"), new File(projectDir + "Icon-120.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-128.png"), new File(projectDir + "Icon-128.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-152.png"), new File(projectDir + "Icon-152.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-256.png"), new File(projectDir + "Icon-256.png"));
				FileUtils.copyFile(new File(gameDir + "Icon-512.png"), new File(projectDir + "Icon-512.png"));
				FileUtils.copyFile(new File(gameDir + "master-icon.png"), new File(projectDir + "Icon-1024.png"));
			}
		}
		catch (IOException e)
		{
			log.error("Could not copy icons.", e);
		}
		
		// Mobile builds get both joystick images for each enabled project scale, copied straight
		// into graphicsDir with the scale suffix kept rather than into a per-scale folder.
		if(platform.isMobile())
		{
			try
			{
				copyScaledFiles(gameDir, graphicsDir, "inner-joystick", "png");
				copyScaledFiles(gameDir, graphicsDir, "outer-joystick", "png");
			}
			catch (IOException e) 
			{
				log.error("Could not copy joystick images.", e);
			}
		}
		
		try 
		{ 
			// A true result means a resource could not be copied and the user has already been
			// told, so the build stops before data and source are written.
			boolean hasError = writeGraphicsAndSounds();
			
			if(hasError)
			{
				return null;
			}
			
			writeData();
			writeMyScriptsAndMyAssets(platform.isCppia());
			writePreloader();
			writeSource();
			// writeNMML produces project.xml, the file the openfl command is given, and the hxcpp
			// config in the user's home folder.
			writeNMML(); 
			writeDefaultAssets();
			
			// Every active extension's onGameBuild runs after the project files are in place; any
			// Throwable it raises is wrapped in an ExtensionException naming that extension.
			for(BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
			{
				try
				{
					e.onGameBuild(game);
				}
				catch(Throwable ex)
				{
					throw new ExtensionException(e, ex);
				}
			}
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			showGenericError(); 
			return null;
		}
		
		return new File(projectDir);
	}
	
	//Return boolean as a status code (true on error), instead of text.
	private boolean writeGraphicsAndSounds() throws IOException
	{
		// Copies each resource's files into the Assets tree and returns true when the build must
		// stop. Sounds go to music or sfx according to isStream; every image kind is copied once
		// per enabled project scale into graphics/<scale name>. Afterwards the scale folders the
		// target does not use are deleted again.
		for(Resource r : game.getResources().getResources())
		{
			String fileName = getFilename(r); 
			
			// getFilename gives an empty name to resources that are not sprites, tilesets,
			// backgrounds, fonts or sounds, so they are skipped here and in generateResources.
			if(fileName.isEmpty())
			{ 
				log.debug("Skipping... " + r.getName());
				continue; 
			}  
			
			// Worked example: "sprite-12.png" gives ".png" and "font-3.fnt" gives ".fnt"; for
			// sounds the extension already reflects usingOGG.
			String ext = "." + FilenameUtils.getExtension(fileName);
			String localName = Locations.getResourceLocation(game, r, ext, false, false);
			
			if(r instanceof ISoundClip)
			{
				// A sound missing its encoded file stops the build: the message names OGG or MP3
				// by target, and the sound is opened in the editor so the user can fix it.
				if(!new File(localName).exists())
				{
					if(usingOGG())
					{
						log.error(lang.get("build.hx.error.sound.ogg") + ": " + r.getName());
						showError(lang.get("build.hx.error.sound.ogg"), lang.get("build.hx.error.sound.ogg.i", r.getName()));
					}
					else
					{
						log.error(lang.get("build.hx.error.sound.mp3") + ": " + r.getName());
						showError(lang.get("build.hx.error.sound.mp3"), lang.get("build.hx.error.sound.mp3.i", r.getName()));		
					}
					
					SW.get().getWorkspace().openResource(r, false);
					
					return true;
				}
				
				if(((ISoundClip) r).isStream())
				{
					// Streamed sounds go to the music folder and all others to sfx, keeping the
					// sound-<id> file name.
					FileUtils.copyFile(new File(localName), new File(musicDir + fileName));
				}
				else
				{
					FileUtils.copyFile(new File(localName), new File(sfxDir + fileName));	
				}
			}
			else
			{
				// For Each Graphics Scale
				for(Game.Scale scale : game.projectScales.getEnabledScales())
				{
					// localNameWithScale is the saved file for this scale, built from the scale
					// suffix and the extension; the target folder for the scale is created before
					// any copy.
					log.debug("Copying graphics for scale: " + scale);
					String localNameWithScale = Locations.getResourceLocation(game, r, scale.getSuffix() + ext, false, false);
					String graphicsScaleDir = Locations.getPath(graphicsDir, scale.name);
					new File(graphicsScaleDir).mkdirs();
					
					// Actor Sprites (ALL Animations)
					if(r instanceof EditableSprite)
					{
						// Each animation is copied separately. Worked example: sprite 12,
						// animation 3 copies resources/12-3<suffix>.png to sprite-12-3.png in the
						// scale folder. Only here is a failed copy caught per item: it is reported
						// with the sprite and animation names and stops the build.
						EditableSprite s = (EditableSprite) r;
						
						for(EditableAnimation a : s.getAnimations())
						{
							try
							{
								FileUtils.copyFile(
									new File(Locations.getPath(gameDir, "resources") + r.getID() + "-" + a.getID() + scale.getSuffix() + ".png"), 
									new File(graphicsScaleDir + "sprite-" + r.getID() + "-" + a.getID() + ".png")
								);
							}
							catch (IOException e)
							{
								log.error(e.getMessage(), e);
								showError(lang.get("build.hx.error.actor"), lang.get("build.hx.error.actor.i", s.getName(), a.getName()));
								return true;
							}
						}
					}
					
					// Each Background Frame
					else if(r instanceof Background)
					{
						// One image per frame: frame i of background 7 comes from 7-i<suffix>.png
						// and becomes background-7-i.png in the scale folder.
						EditableBackground s = (EditableBackground) r;
						for(int i = 0; i < s.getAnimation().getNumFrames(); i++)
						{
							FileUtils.copyFile(
								new File(Locations.getPath(gameDir, "resources") + r.getID() + "-" + i + scale.getSuffix() + ".png"), 
								new File(graphicsScaleDir + "background-" + r.getID() + "-" + i + ".png")
							);
						}
					}
					
					// Each Animated Tile
					else if(r instanceof EditableTileset)
					{
						// Only tiles with more than one frame, or autotiles, get their own image;
						// the whole tileset sheet is copied afterwards in either case.
						EditableTileset tset = (EditableTileset) r;
						
						for(EditableTile t : tset.getTiles())
						{
							if(t.getAnimation().getNumFrames() <= 1 && !t.isAutotile()) { continue; }
							
							FileUtils.copyFile(
								new File(Locations.getPath(gameDir, "resources") + r.getID() + "-" + t.getID() + scale.getSuffix() + ".png"), 
								new File(graphicsScaleDir + "tileset-" + r.getID() + "-" + t.getID() + ".png")
							);
						}
						
						FileUtils.copyFile(new File(localNameWithScale), new File(graphicsScaleDir + fileName));
					}
					
					// Fontpage Image
					else if(r instanceof EditableFont)
					{
						// Fonts are produced by generateFont, which may regenerate missing files
						// and returns true when it cannot.
						boolean hasError = generateFont(graphicsScaleDir, (EditableFont) r, scale);
						if(hasError)
						{
							return true;
						}
					}
					
					// Normal Image
					else
					{
						FileUtils.copyFile(new File(localNameWithScale), new File(graphicsScaleDir + fileName));
					}
				}
			}
		}
		
		//Just delete all 1.5 images on iOS
		if(platform.isIOS())
		{
			// iOS builds drop the X15 scale folder whatever the project settings say.
			FileHelper.delete(new File(graphicsDir + File.separator + Game.Scale.X15.name));
		}
		
		//Delete 4x graphics on iPhone-only iOS games
		if(platform.isIOS() && game.appType == 2)
		{
			// appType 2 is the iPhone-only device setting, as the [DEVICE] mapping in writeNMML
			// shows, so its X4 folder is dropped.
			FileHelper.delete(new File(graphicsDir + File.separator + Game.Scale.X4.name));
		}
		
		//Delete scales that are not enabled for the target platform
		for(Game.Scale s : Game.Scale.values())
		{
			// Each platform's own scale set decides which folders survive; a platform matching
			// none of the four checks keeps every copied scale.
			if(platform.isWeb() && !game.webScales.isScaleEnabled(s))
			{
				FileHelper.delete(new File(graphicsDir + File.separator + s.name));
			}
			else if(platform.isStandalone() && !game.desktopScales.isScaleEnabled(s))
			{
				FileHelper.delete(new File(graphicsDir + File.separator + s.name));
			}
			else if(platform.isIOS() && !game.iOSScales.isScaleEnabled(s))
			{
				FileHelper.delete(new File(graphicsDir + File.separator + s.name));
			}	
			else if(platform.isAndroid() && !game.androidScales.isScaleEnabled(s))
			{
				FileHelper.delete(new File(graphicsDir + File.separator + s.name));
			}
		}

		return false;
	}
	
	/**
	 * Copies the game's XML data into Assets/data under the names the engine loads. The extras
	 * folder is copied first, so a fixed file that follows overwrites an extras file of the same
	 * name. Each scene needs its XML plus a .txt for HTML5 or a .scn for other targets, and a
	 * missing source file throws an IOException that ends write.
	 */
	private void writeData() throws IOException
	{
		String extras = Locations.getPath(gameDir, "extras");
		File extrasDir = new File(extras);
		if(extrasDir.exists() && extrasDir.isDirectory())
		{
			FileHelper.copyDirectory(extrasDir, new File(dataDir));
		}
		
		FileUtils.copyFile(new File(gameDir + "game.xml"), new File(dataDir + "game.xml"));
		FileUtils.copyFile(new File(Locations.getPath(gameDir, "resources") + "data.xml"), new File(dataDir + "resources.xml"));
		FileUtils.copyFile(new File(Locations.getPath(gameDir, "scenes") + "scenes.xml"), new File(dataDir + "scenes.xml"));
		FileUtils.copyFile(new File(Locations.getPath(gameDir, "snippets") + "list.xml"), new File(dataDir + "behaviors.xml"));
	
		GameFileWriter.write(false, true, game);
		
		for(SceneModel s : game.getScenes())
		{
			// Worked example: scene 5 copies scenes/5.xml to scene-5.xml in the data folder.
			FileUtils.copyFile(new File(Locations.getPath(gameDir, "scenes") + s.getID() + ".xml"), new File(dataDir + "scene-" + s.getID() + ".xml"));
			
			if(platform.isHTML5())
			{
				String txtLoc = Locations.getPath(gameDir, "scenes") + s.getID() + ".txt";
				// A scene without its .txt is written now. The loop polls for the file every 50 ms
				// against a 5000 ms budget, so at most 100 checks over about five seconds; the
				// copy that follows throws if the file still has not appeared, and write then
				// shows the generic error.
				if(!new File(txtLoc).exists())
				{
					log.warn(s.getName() + " is missing a .txt - writing out now");
					SceneWriter.writeSceneToText(s.getID(), game);
					
					int counter = 5000;
					while(!new File(txtLoc).exists() && counter > 0)
					{
						try
						{
							Thread.sleep(50);
						}
						catch(InterruptedException e)
						{
							log.error(e.getMessage(), e);
						}
						
						counter -= 50;
					}
				}
				FileUtils.copyFile(new File(txtLoc), new File(dataDir + "scene-" + s.getID() + ".txt"));
			}
			
			else
			{
				FileUtils.copyFile(new File(Locations.getPath(gameDir, "scenes") + s.getID() + ".scn"), new File(dataDir + "scene-" + s.getID() + ".scn"));
			}
		}
	}
	
	/**
	 * Fills two templates chosen by prefix, "Cppia" or "My": the Scripts file gets one import per
	 * snippet and the Assets file gets the game settings. Each setting replaces a bracketed token
	 * with text, so values must already be in Haxe literal form, such as "true" or a number.
	 */
	private void writeMyScriptsAndMyAssets(boolean cppia) throws IOException
	{
		String prefix = cppia ? "Cppia" : "My";
		
		String s = Loader.getResourceAsString("res/snippet/" + prefix + "Scripts.hx");
				
		s = s.replace("[YOUR_CLASSES]", generateClasses());
		
		FileHelper.writeStringToFile(sourceScriptsDir + "/" + prefix + "Scripts.hx", s);
		
		s = Loader.getResourceAsString("res/snippet/" + prefix + "Assets.hx");

		// On mobile, orientation true means game.orientation is 1; desktop and Flash ignore that
		// setting and use the screen shape, so 640x480 gives true and 480x640 gives false.
		boolean orientation = (game.orientation == 1);
		boolean startInFullScreen = 
			(platform.isStandalone() && game.startInFullScreenDesktop)
			||
			(platform.isWeb() && game.startInFullScreenWeb);

		if(platform.isStandalone() || platform.isFlash())
		{
			orientation = game.getScreenWidth() > game.getScreenHeight();
		}
		
		s = s.replace("[FULLSCREEN]", String.valueOf(startInFullScreen));
		s = s.replace("[ORIENTATION]", String.valueOf(orientation));
		s = s.replace("[AUTOROTATE]", String.valueOf(game.autoRotate));
		
		// Scale modes map to flags: 2 sets autoStretch, and 3, 4 and 5 set stf1, stf2 and stf3;
		// any other value leaves all four false. Each platform reads its own mode field, and a
		// target matching none of the four branches keeps every flag false.
		boolean autoStretch = false;
		boolean stf1 = false; 
		boolean stf2 = false;
		boolean stf3 = false;
		
		if(platform.isIOS()) 
		{
			autoStretch = game.scaleModeIOS == 2;
			stf1 = game.scaleModeIOS == 3;
			stf2 = game.scaleModeIOS == 4;
			stf3 = game.scaleModeIOS == 5;
		}
		else if(platform.isAndroid())
		{
			autoStretch = game.scaleModeAndroid == 2;
			stf1 = game.scaleModeAndroid == 3;
			stf2 = game.scaleModeAndroid == 4;
			stf3 = game.scaleModeAndroid == 5;
		}
		else if(platform.isStandalone())
		{
			autoStretch = game.scaleModeDesktop == 2;
			stf1 = game.scaleModeDesktop == 3;
			stf2 = game.scaleModeDesktop == 4;
			stf3 = game.scaleModeDesktop == 5;
		}
		else if(platform.isFlash())
		{
			autoStretch = game.scaleModeWeb == 2;
			stf1 = game.scaleModeWeb == 3;
			stf2 = game.scaleModeWeb == 4;
			stf3 = game.scaleModeWeb == 5;
		}

		s = s.replace("[AUTOSTRETCH]", String.valueOf(autoStretch));
		s = s.replace("[STF1]", String.valueOf(stf1));
		s = s.replace("[STF2]", String.valueOf(stf2));
		s = s.replace("[STF3]", String.valueOf(stf3));
		
		// A starting scene given to the constructor overrides the game's default scene.
		if(startingSceneID != -1)
		{
			s = s.replace("[STARTINGSCENE]", String.valueOf(startingSceneID));
		}
		else
		{
			s = s.replace("[STARTINGSCENE]", String.valueOf(game.getDefaultScene()));
		}

		s = s.replace("[PHYSICS]", String.valueOf(game.physicsMode));

		// Desktop and web builds use the chosen game scale and its name; other targets get X1.
		if(platform.isStandalone())
		{	
			s = s.replace("[GAMESCALE]", String.valueOf(game.desktopScale.value));
			s = s.replace("[SCALEGAME]", game.desktopScale.name);
		}
		else if(platform.isWeb())
		{	
			s = s.replace("[GAMESCALE]", String.valueOf(game.webScale.value));
			s = s.replace("[SCALEGAME]", game.webScale.name);
		}
		else
		{
			s = s.replace("[GAMESCALE]", String.valueOf(Game.Scale.X1.value));
			s = s.replace("[SCALEGAME]", Game.Scale.X1.name);
		}
		
		s = s.replace("[ANTIALIAS]", String.valueOf(game.antialias));
		s = s.replace("[PIXELSNAP]", String.valueOf(game.pixelsnap));
		// The scale mode token takes the desktop setting on every target. ADPOSITION below is true
		// when adsPosition is 0.
		s = s.replace("[SCALEMODE]", String.valueOf(game.scaleModeDesktop));
		s = s.replace("[ADPOSITION]", String.valueOf(game.adsPosition == 0));	
		s = s.replace("[ADWHIRL]", game.whirlKey);		
		s = s.replace("[CPMSTAR]", game.cpmID);			
		s = s.replace("[NEWGROUNDS]", game.ngID);	
		s = s.replace("[NEWGROUNDS2]", game.ngKey);
		s = s.replace("[RELEASEMODE]", String.valueOf(isPublishing()));
		
		// Console and debug drawing come from session preferences, not from the game settings.
		boolean showConsole = Session.instance().fetchBool("preview.showfps");
		s = s.replace("[SHOWCONSOLE]", String.valueOf(showConsole));	
		
		boolean showDebug = Session.instance().fetchBool("preview.debugdraw");
		s = s.replace("[SHOWDEBUG]", String.valueOf(showDebug));	
		
		s = s.replace("[ALWAYS1X]", String.valueOf(false));
		
		s = s.replace("[ANDROID_PUBLIC_KEY]", game.androidPublicKey);
		
		s = s.replace("[BACKBUTTON]", String.valueOf(game.disableBackButton));
		
		if(platform.isMobile())
		{
			// Mobile screen size by scale mode: 0 or 2 and above give the game's screen size, 1
			// gives -1 for both, and a negative mode gives a fixed 480x320 when orientation is 1
			// or 320x480 otherwise.
			int scaleMode = platform.isAndroid() ? game.scaleModeAndroid : game.scaleModeIOS;
			
			if(scaleMode >= 2 || scaleMode == 0)
			{
				s = s.replace("[WIDTH]", String.valueOf(game.getScreenWidth()));
				s = s.replace("[HEIGHT]", String.valueOf(game.getScreenHeight()));
			}
			
			else if(scaleMode == 1)
			{
				s = s.replace("[WIDTH]", "-1");
				s = s.replace("[HEIGHT]", "-1");
			}
			
			else
			{	
				if(game.orientation == 1)
				{
					s = s.replace("[WIDTH]", "480");
					s = s.replace("[HEIGHT]", "320");
				}
				else
				{
					s = s.replace("[WIDTH]", "320");
					s = s.replace("[HEIGHT]", "480");
				}
			}
		}
		
		else
		{
			// For desktop and Flash, scale mode 1 writes -1 for both sizes. && binds tighter than
			// ||, so each platform is paired with its own mode field.
			if(platform.isStandalone() && game.scaleModeDesktop == 1 || platform.isFlash() && game.scaleModeWeb == 1)
			{
				s = s.replace("[WIDTH]", "-1");
				s = s.replace("[HEIGHT]", "-1");
			}
			
			else
			{
				s = s.replace("[WIDTH]", String.valueOf(game.getScreenWidth()));
				s = s.replace("[HEIGHT]", String.valueOf(game.getScreenHeight()));
			}
		}
		
		// Largest enabled scale in the target's scale set; a platform matching none of the four
		// leaves the token in the text.
		if(platform.isWeb())
		{
			s = s.replace("[MAXSCALE]", String.valueOf(game.webScales.getMaxScale().value));
		}
		else if(platform.isStandalone())
		{
			s = s.replace("[MAXSCALE]", String.valueOf(game.desktopScales.getMaxScale().value));
		}
		else if(platform.isIOS())
		{
			s = s.replace("[MAXSCALE]", String.valueOf(game.iOSScales.getMaxScale().value));
		}
		else if(platform.isAndroid())
		{
			s = s.replace("[MAXSCALE]", String.valueOf(game.androidScales.getMaxScale().value));
		}
		
		// NUM_RESOURCES counts every resource, including the kinds generateResources skips.
		s = s.replace("[NUM_RESOURCES]", String.valueOf(game.getResources().getResources().size()));
		s = s.replace("[NUM_SCENES]", String.valueOf(game.getScenes().size()));
		
		// The generated code blocks are inserted last, after every single-value token has been
		// filled.
		s = s.replace("[CONTROLS]", generateControls());
		s = s.replace("[RESOURCES]", generateResources());
		s = s.replace("[SCENES]", generateScenes());
		
		FileHelper.writeStringToFile(sourceScriptsDir + prefix + "Assets.hx", s);
	}
	
	/**
	 * Builds the preloader source from its template, passing true as generatePreloader's
	 * publishing flag, so the background image flags depend only on whether an image is set.
	 */
	private void writePreloader() throws IOException
	{
		String s = Loader.getResourceAsString("res/snippet/CalleraPreloader.hx");
		
		s = generatePreloader(s, true);
		
		// For web builds by Flash subscribers, a CalleraPreloader.hx in extras replaces the
		// generated file entirely. None of the generated values apply to it.
		if(platform.isWeb() && Session.instance().isFlashSubscriber())
		{
			File preloader = new File(gameDir + "/extras/CalleraPreloader.hx");

			if(preloader.exists())
			{
				s = FileUtils.readFileToString(preloader);
			}
		}
		
		FileHelper.writeStringToFile(sourceScriptsDir + "CalleraPreloader.hx", s);
	}
	
	/**
	 * Writes behavior sources three ways. Arbitrary snippets are copied into a folder tree from
	 * their package name, code-mode snippets into Source/scripts, and design-mode snippets are
	 * converted on a pool of four threads. shutdown sits in finally so the pool threads end even
	 * when a copy throws; in that case the exception leaves without waiting. Otherwise
	 * awaitTermination blocks until every conversion finishes, so the compiler only starts once
	 * all sources are in place.
	 */
	private void writeSource() throws IOException
	{
		ExecutorService taskExecutor = Executors.newFixedThreadPool(4);
		// Resets the counter shared with SnippetsWriter; each finished compileBehavior increments
		// it under the SnippetsWriter class lock.
		SnippetsWriter.counter = 4;
		
		try
		{
				
		for(ISnippet s : game.getSnippets())
		{
			if(s.isArbitrary())
			{
				String classname = s.getClassname();
				String packageName = s.getPackageName();
				// Dots become path separators: package "com.example.util" maps to
				// Source/com/example/util. quoteReplacement keeps a Windows backslash from being
				// read as a replacement escape.
				String packageLocation = Locations.getPath(sourceDir, packageName.replaceAll("\\.", Matcher.quoteReplacement(File.separator)));
				File packageFile = new File(packageLocation);
				File sourceFile = new File(Locations.getPath(gameDir, "code") + classname + ".hx");
				
				if(!packageFile.exists())
				{
					packageFile.mkdirs();
				}
				
				if(sourceFile.exists())
				{
					FileUtils.copyFile(sourceFile, new File(packageLocation + classname + ".hx"));
				}
				else
				{ 
					// When no .hx source exists, the .as file of the same class is copied under
					// the .hx name.
					log.warn("Source file does not exist. Was it an AS3 code mode behavior? " + sourceFile);
					FileUtils.copyFile(new File(Locations.getPath(gameDir, "code") + classname + ".as"), new File(packageLocation + classname + ".hx"));
				}
			}
			else if(!s.isDesignMode())
			{ 
				// Strips the "scripts." package prefix: "scripts.Jump" becomes Jump, read from
				// snippets/Jump.hx.
				String classname = s.getClassname().substring("scripts.".length());
				File sourceFile = new File(Locations.getPath(gameDir, "snippets") + classname + ".hx");
				
				if(sourceFile.exists())
				{
					FileUtils.copyFile(sourceFile, new File(sourceScriptsDir + classname + ".hx"));
				}
				else
				{
					log.warn("Source file does not exist. Was it an AS3 code mode behavior? " + sourceFile);
					FileUtils.copyFile(new File(Locations.getPath(gameDir, "snippets") + classname + ".as"), new File(sourceScriptsDir + classname + ".hx"));
				}
			}
			
			else
			{
				// Each task captures its own loop variable. An IOException inside a task is only
				// logged, so one failed conversion does not stop the others or the build here.
				taskExecutor.execute(new Runnable()
				{
					public void run()
					{
						try
						{
							compileBehavior(s);
						}
						catch (IOException e) 
						{
							log.error(e.getMessage(), e);
						}
					}
				});
			}
		}
		
		}
		finally
		{
			taskExecutor.shutdown();
		}
	    
		try 
		{
	    	taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	    } 
	    catch (InterruptedException e) 
	    {
	    	log.error(e.getMessage(), e);
	    }
	}
	
	/**
	 * Fills the OpenFL project template and writes it as project.xml, then fills the hxcpp config
	 * template and writes it to the user's home folder. String.replace changes every occurrence of
	 * a token in one call.
	 */
	private void writeNMML() throws IOException
	{
		String s = Loader.getResourceAsString("res/snippet/hx.nmml");
		
		String gameName;
		// Mobile and Mac targets use the app name when one is set; the file name stays the game
		// name except on Mac.
		if((platform.isMobile() || platform.isMac()) && !game.appName.isEmpty())
		{
			gameName = game.appName;
		}
		else
		{
			gameName = game.getName();
		}
		
		s = s.replace("[NAME]", gameName);
		s = s.replace("[NAME]", gameName);
		s = s.replace("[NAME]", gameName);
		s = s.replace("[NAME]", gameName);
		
		if(platform.isMac())
		{
			s = s.replace("[FILENAME]", gameName);
		}
		else
		{
			s = s.replace("[FILENAME]", game.getName());
		}
		
		if(platform.isMac() && isPublishingToStore())
		{
			//Pad the version to three parts
			if(game.bundleVersion.split("\\.").length == 1)
			{
				// Pads the version to three parts: "2" becomes "2.0.0" and "2.1" becomes "2.1.0".
				// The padded value is stored back into the game's bundleVersion, not only into the
				// template.
				game.bundleVersion = game.bundleVersion + ".0.0";
			}
			else if(game.bundleVersion.split("\\.").length == 2)
			{
				game.bundleVersion = game.bundleVersion + ".0";
			}
			
			s = s.replace("[VERSION]", game.bundleVersion);
			s = s.replace("[VERSION_CODE]", String.valueOf(game.internalVersion));
		}
		else
		{
			s = s.replace("[VERSION]", game.bundleVersion);
			s = s.replace("[VERSION]", game.bundleVersion);
			s = s.replace("[VERSION_CODE]", String.valueOf(game.internalVersion));
			s = s.replace("[IOS_VERSION_CODE]", String.valueOf(game.internalVersionIOS));
			// The stored Android versions are offset by 9: androidMinVersion 6 writes 15.
			s = s.replace("[ANDROID_MIN]", String.valueOf(game.androidMinVersion + 9));
			s = s.replace("[ANDROID_TARGET]", String.valueOf(game.androidTargetVersion + 9));
		}
		
		// Bundle ID: the mobile ID when set, the Mac one for Mac store builds, otherwise the
		// placeholder com.yourcompany.gamename, which importIOSCertificates rejects for iOS
		// exports.
		if(platform.isMobile() && !game.bundleID.isEmpty())
		{
			s = s.replace("[BUNDLEID]", game.bundleID);
		}
		else if(platform.isMac() && isPublishingToStore() && !game.macBundleID.isEmpty())
		{
			s = s.replace("[BUNDLEID]", game.macBundleID);
		}
		else
		{
			s = s.replace("[BUNDLEID]", "com.yourcompany.gamename");
		}		
		
		if(platform.isHTML5())
		{
			s = s.replace("[DATA_ADDON]", "exclude=\"*.scn\"");
		}
		else
		{
			s = s.replace("[DATA_ADDON]", "");
		}
		
		// Same platform split as usingOGG, choosing which sound files the project includes.
		boolean useOGG = platform.isStandalone() || platform.isAndroid() || platform.isIOS()
			|| platform.isHTML5();
		
		if(useOGG)
		{
			s = s.replace("[SOUND_INCLUDE]", "include=\"*.ogg\"");
			s = s.replace("[SOUND_INCLUDE]", "include=\"*.ogg\"");
		}
		else
		{
			s = s.replace("[SOUND_INCLUDE]", "include=\"*.mp3\"");
			s = s.replace("[SOUND_INCLUDE]", "include=\"*.mp3\"");
		}
	
		if(platform.isStandalone() && !game.startInFullScreenDesktop)
		{
			// Windowed desktop and web sizes are scaled and truncated to int: 480x320 at scale 1.5
			// gives 720x480. Full-screen desktop or web falls through to the unscaled size, and
			// mobile writes 0.
			s = s.replace("[WIDTH]", String.valueOf((int) (game.getScreenWidth()  * game.desktopScale.value)));
			s = s.replace("[HEIGHT]", String.valueOf((int) (game.getScreenHeight() * game.desktopScale.value)));
		}
		else if(platform.isWeb() && !game.startInFullScreenWeb)
		{
			s = s.replace("[WIDTH]", String.valueOf((int) (game.getScreenWidth() * game.webScale.value)));
			s = s.replace("[HEIGHT]", String.valueOf((int) (game.getScreenHeight() * game.webScale.value)));
		}
		else if(platform.isMobile())
		{
			s = s.replace("[WIDTH]", "0");
			s = s.replace("[HEIGHT]", "0");
		}
		else
		{
			s = s.replace("[WIDTH]", String.valueOf(game.getScreenWidth()));
			s = s.replace("[HEIGHT]", String.valueOf(game.getScreenHeight()));
		}
		
		s = s.replace("[ORIENTATION]", game.orientation == 0 ? "portrait" : "landscape");
		
		// The frame rate written into the project is fixed at 65 rather than read from the game.
		int fps = 65;
		s = s.replace("[FPS]", String.valueOf(fps));
		s = s.replace("[PLATFORM]", Addresses.getAndroidPlatform());
		s = s.replace("[NOGLOSS]", String.valueOf(!game.useGlossyIcon));
		s = s.replace("[IPHONE_STDOUT]", Locations.getIOSLogLocation());

		// APK_EXPORTING is true only for Android test builds.
		s = s.replace("[APK_EXPORTING]", String.valueOf(platform.isAndroid() && !isPublishing()));
		s = s.replace("[TELEMETRY]", game.telemetry ? "<set name=\"telemetry\" />" : "");
		s = s.replace("[OPENFL_LEGACY]", Session.instance().fetchBool("openfl.next.enabled") ? "" : "<set name=\"openfl-legacy\" />");

		StringBuilder extra = new StringBuilder();
		// Turns the free-form Haxe options into haxeflag tags. Splitting on "-" drops the text
		// before the first dash, and a piece without a space is ignored. Worked example: "-D foo
		// -lib bar" splits into "", "D foo " and "lib bar", giving name "-D" with value "foo " and
		// name "-lib" with value "bar"; the OpenFL extras are appended raw afterwards.
		String[] flags = game.haxeExtras.split("-");
		for(int i = 1; i < flags.length; i++)
		{
			int space = flags[i].indexOf(' ');
			if(space < 0)
			{
				continue;
			}

			String name = flags[i].substring(0, space);
			String value = flags[i].substring(space + 1, flags[i].length());
			extra.append("<haxeflag name=\"-").append(name).append("\" value=\"").append(value).append("\"/>\n\t");
		}

		extra.append(game.openflExtras);
		s = s.replace("[EXTRA]", extra);

		s = s.replace("[ANDROID_PURCHASES]", game.enablePurchases ? "<android permission=\"com.android.vending.BILLING\" />" : "");
		s = s.replace("[GOOGLE_APP_ID]", game.enableGPG ? game.googleAppID : "0");
		
		// box2d and the engine haxelib are included in every project.
		String mainLibs =
			"<haxelib name=\"box2d\" />" + "\n" +
			"<haxelib name=\"callera\" />";
		
		s = s.replace("[MAIN_LIBS]", mainLibs);
		
		final int NUM_EXTS = 6;
		for(int i = 0; i < NUM_EXTS; i++)
		{
			s = s.replace("[EXTENSIONS_BASE]", new File(Locations.getDefaultGameExtensionsLocation()).getAbsolutePath());
		}
		
		StringBuilder ext = new StringBuilder();
		// Only enabled extensions whose definition is present are included. A compatibility of
		// "all" gives an unconditional include; any other value becomes an if="" condition on it.
		for(ExtensionInstance e: game.getExtensions().values())
		{
			if(!e.isEnabled())
			{
				continue;
			}
			
			if(e.getExtension() == null)
			{
				log.debug("This extension does not exist. Skipping: " + e.getExtensionID());
				continue;
			}
			
			String compatibility = e.getExtension().getCompatibility();
			String plafPortion = compatibility.equals("all") ? "" : "if=\"" + compatibility + "\"";
			
			ext.append
			(
				"<include path=\"" 
				+ 
				new File(Locations.getGameExtensionsLocation()).getAbsolutePath() 
				+ 
				"/" 
				+ 
				e.getExtension().getID() 
				+ 
				"\" " 
				+ 
				plafPortion 
				+ 
				"/>\n\t"
			);
		}
		
		s = s.replace("[EXTENSIONS]", ext);
		
		// Preloader resources are embedded only for web builds with a background image. Flash
		// non-subscribers also embed the badge, and preloaderStyle 1 embeds the custom SWF; HTML5
		// embeds the Base64 text that writeDefaultAssets writes.
		if(game.backgroundImage != null && platform.isWeb())
		{
			if(platform.isFlash())
			{
				if(Session.instance().isFlashSubscriber())
				{
					s = s.replace("[PRELOADER_BACKGROUND]", "<haxeflag name=\"-resource\" value=\"Assets/graphics/preloader-bg.png@preloader-bg\"/>");
				}
				
				else
				{
					s = s.replace("[PRELOADER_BACKGROUND]", "<haxeflag name=\"-resource\" value=\"Assets/graphics/preloader-bg.png@preloader-bg\"/>" +
															"<haxeflag name=\"-resource\" value=\"Assets/graphics/preloader-badge.png@preloader-badge\"/>");
				}
				
				if(game.preloaderStyle == 1)
				{
					s = s.replace("[PRELOADER_SWF]", "<haxeflag name=\"-resource\" value=\"Assets/preloader.swf@preloader-swf\"/>");
				}
				else
				{
					s = s.replace("[PRELOADER_SWF]", "");
				}
			}
			
			if(platform.isHTML5())
			{
				s = s.replace("[PRELOADER_BACKGROUND]", "<haxeflag name=\"-resource\" value=\"Assets/graphics/preloader-bg.txt@preloader-bg\"/>");
				s = s.replace("[PRELOADER_SWF]", "");
			}
		}
		else
		{
			s = s.replace("[PRELOADER_BACKGROUND]", "");
			s = s.replace("[PRELOADER_SWF]", "");
		}
		
		// Traces are stripped only when publishing a web build.
		if(isPublishing())
		{
			if(platform.isWeb())
			{
				s = s.replace("[NO_TRACES]", "<haxeflag name=\"--no-traces\" />");
			}
			else
			{
				s = s.replace("[NO_TRACES]", "");
			}
		}
		else
		{
			s = s.replace("[NO_TRACES]", "");
		}
		
		if(platform.isHTML5() && isPublishing())
		{
			s = s.replace("[DEADCODE]", "");	
		}
		else
		{
			s = s.replace("[DEADCODE]", "");
		}
		
		s = s.replace("[IOS_VERSION]", game.deviceOS);
		
		if(isPublishing() && platform.isAndroid())
		{
			// The certificate tag goes in only when publishing to Android; androidPassword serves
			// as both the keystore and the alias password.
			s = s.replace("[ANDROID_CERT]", "<certificate password=\"" + game.androidPassword +
											"\" alias=\""              + game.androidAlias +
											"\" alias-password=\""     + game.androidPassword +
											"\" path=\""               + game.androidCert + "\" />");
		}
		else
		{
			s = s.replace("[ANDROID_CERT]", "");
		}
		
		// An empty Java home leaves JAVA_HOME unset in project.xml, while the hxcpp config below
		// writes the setting either way.
		if(Session.instance().getJavaHome().isEmpty())
		{
			s = s.replace("[ANDROID_JAVA]", "");
		}
		else
		{
			s = s.replace("[ANDROID_JAVA]", "<setenv name=\"JAVA_HOME\" value=\"" + Session.instance().getJavaHome() + "\" />");
		}

		s = s.replace("[CALLERA_PATH]", new File(Locations.getAndroidSDKRoot()).getAbsolutePath());
		
		// appType 2 maps to iphone, 1 to ipad and anything else to universal; the iPad suffix
		// follows the same rule as the splash names in write.
		s = s.replace("[DEVICE]", game.appType == 2 ? "iphone" : (game.appType == 1 ? "ipad" : "universal"));
		s = s.replace("[IPAD_SUFFIX]", game.appType == 1 ? "" : "~ipad");
	
		// The openfl command runs in projectDir and names project.xml, so this is the file it
		// builds from.
		FileHelper.writeStringToFile(projectDir  + "project.xml", s);
		
		//HX Config
		
		s = Loader.getResourceAsString("res/mobile/hxcpp_config.xml");
	
		s = s.replace("[PLATFORM]", Addresses.getAndroidPlatform());
		s = s.replace("[ANDROID_JAVA]", "<setenv name=\"JAVA_HOME\" value=\"" + Session.instance().getJavaHome() + "\" />");
		
		// ANDROID_HOST follows the host OS: windows, linux-x86, and darwin-x86 for any other host.
		if(Util.isWindows())
		{
			s = s.replace("[ANDROID_HOST]", "<set name=\"ANDROID_HOST\" value=\"windows\" />");
		}
		else if(Util.isLinux())
		{
			s = s.replace("[ANDROID_HOST]", "<set name=\"ANDROID_HOST\" value=\"linux-x86\" />");
		}
		else
		{
			s = s.replace("[ANDROID_HOST]", "<set name=\"ANDROID_HOST\" value=\"darwin-x86\" />");
		}
		
		s = s.replace("[CALLERA_PATH]", new File(Locations.getAndroidSDKRoot()).getAbsolutePath());
		
		// Written to .hxcpp_config.xml in the user's home on every build, replacing what was
		// there; checkCommonErrors reports the access-denied case for this file.
		String url = Locations.USER_HOME + "/.hxcpp_config.xml";
		FileHelper.writeStringToFile(url, s);	
	}
	
	/**
	 * Copies shared assets into graphics: the default font from a path relative to the working
	 * directory, the preloader background, and a badge chosen by splashStyle, where 0 and 1 pick
	 * the first two and any other value the third. Flash builds with preloaderStyle 1 also get the
	 * custom SWF when its path is set and exists. For every enabled scale except X1 a scaled
	 * preloader background is copied, generated from the X1 image first when missing.
	 */
	private void writeDefaultAssets() throws IOException
	{ 
		FileUtils.copyFile(new File("data/fonts/default-font.png"), new File(graphicsDir + "default-font.png"));
		FileUtils.copyFile(new File("data/fonts/default-font.fnt"), new File(graphicsDir + "default-font.fnt"));
		FileUtils.copyFile(new File(Locations.getPath(gameDir, "preloader.png")), new File(graphicsDir + "preloader-bg.png"));
		
		if(game.splashStyle == 0)
		{
			FileHelper.writeResourceToFile("res/snippet/b1.png", graphicsDir + "preloader-badge.png");
		}
		else if(game.splashStyle == 1)
		{
			FileHelper.writeResourceToFile("res/snippet/b2.png", graphicsDir + "preloader-badge.png");
		}
		else
		{
			FileHelper.writeResourceToFile("res/snippet/b3.png", graphicsDir + "preloader-badge.png");
		}
		
		if(platform.isFlash() && game.preloaderStyle == 1)
		{
			File swf = new File(game.swfLoc);
			
			if(!game.swfLoc.isEmpty() && swf.exists())
			{
				try
				{
					// A failed SWF copy is only logged, so the build goes on with the project
					// still referencing preloader.swf.
					FileUtils.copyFile(swf, new File(assetsDir + "preloader.swf"));
				}
				catch (IOException e) 
				{
					log.error("Could not copy custom SWF preloader.", e);
				}
			}
			else
			{
				log.warn("You want a custom SWF preloader but did not provide a SWF.");
			}
		}
		
		if(platform.isHTML5())
		{
			// HTML5 gets the preloader background as a Base64 text file, which writeNMML embeds
			// for HTML5.
			FileHelper.writeStringToFile(graphicsDir + "preloader-bg.txt", FileHelper.imageToBase64(new File(Locations.getPath(gameDir, "preloader.png"))));
		}

		String originalSource = Locations.getPath(gameDir, "preloader.png");
		for(Game.Scale scale : game.projectScales.getEnabledScales())
		{
			if(scale != Game.Scale.X1)
			{
				String source = Locations.getPath(gameDir, "preloader" + scale.getSuffix() + ".png");
				String dest = graphicsDir + "preloader-bg" + scale.getSuffix() + ".png";
				
				//Generate the scaled preloader background if it is missing.
				if(!new File(source).exists())
				{
					BufferedImage img = ImageUtil.readRasterImage(new File(originalSource));
					img = ImageUtil.rescaleImage(img, scale, Game.Scale.X1, 2);		
					// The generated image is saved into the game folder, so later builds copy it
					// instead of scaling again.
					FileHelper.writeToPNG(source, img);
				}

				FileUtils.copyFile(new File(source), new File(dest));
			}
		}
	}	

	/**
	 * One import line per snippet: arbitrary snippets use package plus class name, others their
	 * class name as stored, for example import scripts.Jump;.
	 */
	private String generateClasses()
	{
		StringBuilder s = new StringBuilder();
		
		for(ISnippet snip : game.getSnippets())
		{
			if(snip.isArbitrary())
			{
				s.append("import " + snip.getPackageName() + "." + snip.getClassname() + ";\n");
			}
			else
			{
				s.append("import " + snip.getClassname() + ";\n");
			}
		}
		
		return s.toString();
	}
	
	/**
	 * One Input.define call per control listing its keys; the joined text then passes through
	 * addPaywall.
	 */
	private String generateControls()
	{
		StringBuilder s = new StringBuilder();
		
		for(IControl control : game.getNewController().values())
		{						
			String keysPart = generateControlsHelper(control.getKeys());
			s.append(String.format("Input.define(\"%s\", [%s]);\n\t\t", control.getName(), keysPart));
		}
		
		return addPaywall(s.toString());
	}
	
	/**
	 * Joins keys with commas and no trailing comma: keys A and B give
	 * nme.ui.Keyboard.<A>,nme.ui.Keyboard.<B>, each name coming from Util.javaToHXKey. An empty
	 * list gives an empty string.
	 */
	private static String generateControlsHelper(List<Integer> list)
	{	
		StringBuilder result = new StringBuilder();
		
		for(int i = 0; i < list.size(); i++)
		{						
			result.append("nme.ui.Keyboard." + Util.javaToHXKey(list.get(i)));
			
			if(i < list.size() - 1)
			{
				result.append(",");
			}
		}
		
		return result.toString();
	}
	
	/**
	 * For standalone builds without a Flash subscription, and mobile builds without an iOS
	 * subscription, prepends Haxe code that adds a text label to the top-left of the stage 0.1
	 * seconds after start. The code rides in the controls block, so it runs where the control
	 * definitions run.
	 */
	private String addPaywall(String s)
	{
		if(platform.isStandalone() && !Session.instance().isFlashSubscriber())
		{
			String s2 = "var label:flash.text.TextField = new flash.text.TextField();\n";
			s2 += "var fnt:flash.text.TextFormat = new flash.text.TextFormat(\"Arial\", 12);\n";
			s2 += "fnt.color = 0xFFFFFF;\n";
			s2 += "label.defaultTextFormat = fnt;\n";
			s2 += "label.text = \"Callera - Trial Mode\";\n";
			s2 += "label.background = true;\n";
			s2 += "label.backgroundColor = 0x333333;\n";
			s2 += "label.x = 0;\n";
			s2 += "label.y = 0;\n";
			s2 += "label.width = 120;\n";
			s2 += "label.height = 20;\n";
			s2 += "motion.Actuate.timer(0.1).onComplete(function() {Engine.engine.root.addChild(label);});";
			
			s = s2 + s;
		}
		
		if(platform.isMobile() && !Session.instance().isIOSSubscriber())
		{
			String s2 = "var label:flash.text.TextField = new flash.text.TextField();\n";
			s2 += "var fnt:flash.text.TextFormat = new flash.text.TextFormat(\"Arial\", 12);\n";
			s2 += "fnt.color = 0xFFFFFF;\n";
			s2 += "label.defaultTextFormat = fnt;\n";
			s2 += "label.text = \"Callera - Trial Mode\";\n";
			s2 += "label.background = true;\n";
			s2 += "label.backgroundColor = 0x333333;\n";
			s2 += "label.x = 0;\n";
			s2 += "label.y = 0;\n";
			s2 += "label.width = 120;\n";
			s2 += "label.height = 20;\n";
			s2 += "motion.Actuate.timer(0.1).onComplete(function() {Engine.engine.root.addChild(label);});";
			
			s = s2 + s;
		}
		
		return s;
	}

	private String generateResources()
	{
		StringBuilder s = new StringBuilder();
		String prefix = "\n\t\t";
		
		/* Atlases */
		boolean useAtlases = platform.isMobile() || platform.isStandalone();
		
		// Atlases apply only to mobile and standalone builds. initiallyLoaded gathers atlases used
		// by every scene plus the default scene's own atlases unless that scene retains atlases;
		// lines for images in any other atlas are emitted commented out with "//" so they are not
		// loaded at startup. When atlases are off the set stays null, and each comment test checks
		// useAtlases first.
		HashSet<Atlas> initiallyLoaded = null;
		if(useAtlases)
		{
			initiallyLoaded = new HashSet<Atlas>();
			
			for(Atlas a : game.getAtlases().values())
			{
				if(a.isEveryScene())
				{
					initiallyLoaded.add(a);
				}
			}
			
			SceneModel defScene = game.getScene(game.getDefaultScene());
			// The default scene is header-loaded before its atlas list is read.
			defScene = defScene.headerLoad();
			
			if(!defScene.isRetainsAtlases())
			{
				for(Atlas a : defScene.getAtlases())
				{
					initiallyLoaded.add(a);
				}
			}
		}
		
		for(Resource r : game.getResources().getResources())
		{
			String resourceName = getFilename(r);
			
			if(resourceName.isEmpty())
			{
				log.debug("Skipping... " + r.getName());
				continue;
			}
			
			String ext = "." + FilenameUtils.getExtension(resourceName);
			
			if(r instanceof ISoundClip)
			{
				continue;
			}
			
			else if(r instanceof EditableSprite)
			{
				EditableSprite sprite = (EditableSprite) r;
				
				// The atlas comes from the sprite's parent actor type. An unknown atlas ID falls
				// back to the main atlas 0, and that change is written back into the actor type.
				IActorType type = (IActorType) game.getResource(sprite.getParent());
				int atlasID = 0;
				if(type != null)
				{
					atlasID = type.getAtlasID();
				}
				else
				{
					log.warn("Can't determine Actor that this sprite is attached to - " + r.getName());
				}
				
				if(game.getAtlases().get(atlasID) == null)
				{
					log.error("Invalid atlas: " + atlasID + " - using main atlas instead");
					atlasID = 0;
					
					if(type != null)
					{
						type.setAtlasID(0);	
					}
				}
				
				Atlas atlas = game.getAtlases().get(atlasID);
				String comment = (useAtlases && atlas != null && !initiallyLoaded.contains(atlas)) ? "//" : "";
				
				for(EditableAnimation a : sprite.getAnimations())
				{
					String shortName = r.getID() + "-" + a.getID() + ext;
					// The Haxe string is closed and reopened around Engine.IMG_BASE so the scale
					// folder is chosen at runtime. Worked example, sprite 12 animation 3:
					// resourceMap.set("12-3.png", Assets.getBitmapData("assets/graphics/" +
					// Engine.IMG_BASE + "/sprite-12-3.png", false));
					String longName = "assets/graphics/\" + Engine.IMG_BASE + \"/sprite-" + r.getID() + "-" + a.getID() + ext;
					s.append(prefix + comment + "resourceMap.set(\"" + shortName + "\", Assets.getBitmapData(\"" + longName + "\", false));");
				}
			}
			
			else if(r instanceof EditableBackground)
			{
				EditableBackground bg = (EditableBackground) r;
				for(int i = 0; i < bg.getAnimation().getNumFrames(); i++)
				{
					String shortName = r.getID() + "-" + i + ext;
					String longName = "assets/graphics/\" + Engine.IMG_BASE + \"/background-" + r.getID() + "-" + i + ext;

					int atlasID = bg.getAtlasID();
					Atlas atlas = game.getAtlases().get(atlasID);
					String comment = (useAtlases && atlas != null && !initiallyLoaded.contains(atlas)) ? "//" : "";
						
					s.append(prefix + comment + "resourceMap.set(\"" + shortName + "\", Assets.getBitmapData(\"" + longName + "\", false));");
				}
			}
			
			else if(r instanceof EditableTileset)
			{
				// Tiles are listed under the same rule as the copy step, multi-frame tiles and
				// autotiles only, and the whole sheet is listed after them in every case.
				EditableTileset tset = (EditableTileset) r;
				String shortName = "";
				String longName = "";
				String type = "tileset-";
				
				String comment = "";
				
				int atlasID = tset.getAtlasID();
				Atlas atlas = game.getAtlases().get(atlasID);
				
				if(useAtlases && atlas != null && !initiallyLoaded.contains(atlas))
				{
					comment = "//";
				}
				
				for(EditableTile t : tset.getTiles())
				{
					if(t.getAnimation().getNumFrames() <= 1 && !t.isAutotile()) { continue; }
					
					shortName = tset.getID() + "-" + t.getID() + ext;
					longName = "assets/graphics/\" + Engine.IMG_BASE + \"/" + type + tset.getID() + "-" + t.getID() + ext;
					s.append(prefix + comment + "resourceMap.set(\"" + shortName + "\", Assets.getBitmapData(\"" + longName + "\", false));");
				}
				
				shortName = tset.getID() + ext;
				longName = "assets/graphics/\" + Engine.IMG_BASE + \"/" + type + r.getID() + ext;
				s.append(prefix + comment + "resourceMap.set(\"" + shortName + "\", Assets.getBitmapData(\"" + longName + "\", false));");
			}
			
			else if(r instanceof EditableFont)
			{				
				// The .fnt text is listed without the atlas comment, so it loads at startup in
				// every case; only the page image follows the atlas rule.
				int atlasID = ((EditableFont) r).getAtlasID();
				Atlas atlas = game.getAtlases().get(atlasID);
				String comment = (useAtlases && atlas != null && !initiallyLoaded.contains(atlas)) ? "//" : "";
				
				String longName = "assets/graphics/\" + Engine.IMG_BASE + \"/font-" + r.getID() + ".fnt";
				s.append(prefix + "resourceMap.set(\"" + r.getID() + ".fnt\", Assets.getText(\"" + longName + "\"));");
				
				longName = "assets/graphics/\" + Engine.IMG_BASE + \"/font-" + r.getID() + ".png";
				s.append(prefix + comment + "resourceMap.set(\"" + r.getID() + ".png\", Assets.getBitmapData(\"" + longName + "\", false));");
			}
			
			else
			{
				// Reached only by a Background that is not an EditableBackground, since every
				// other kind with a non-empty file name is handled above.
				String shortName = r.getID() + ext;
				String longName = "assets/graphics/\" + Engine.IMG_BASE + \"/" + r.getID() + ext;
				s.append(prefix + "resourceMap.set(\"" + shortName + "\", Assets.getBitmapData(\"" + longName + "\", false));");
			}
			
			// Each entry advances the preloader from a base of 15 using the template's increment
			// and i variables; generateScenes does the same from a base of 90.
			s.append("\n\t\tcom.callera.Data.instance.updatePreloader(15 + Std.int(increment * i)); i++;");
		}
		
		return s.toString();	
	}

	/**
	 * Copies a font's .fnt and .png for one scale into rootDir and returns true when the build
	 * must stop. Prerendered fonts come from resources/<id><suffix>, each file regenerated when
	 * missing and checked again; other fonts come from hx/font-<id><suffix> and are converted when
	 * the .fnt is missing. Sources are read from the current game location.
	 */
	private boolean generateFont(String rootDir, EditableFont font, Game.Scale scale) throws IOException
	{
		File destFntFile = new File(rootDir + "font-" + font.getID() + ".fnt");
		File destPngFile = new File(rootDir + "font-" + font.getID() + ".png");
		
		if(font.isPrerendered())
		{
			String sourceDir = Locations.getPath(Locations.getCurrentGameLocation(), "resources");
			File sourceFntFile = new File(sourceDir + font.getID() + scale.getSuffix() + ".fnt");
			File sourcePngFile = new File(sourceDir + font.getID() + scale.getSuffix() + ".png");
			
			if(!sourceFntFile.exists())
			{
				log.warn("Font file missing for prerendered font \"" + font + "\": " + sourceFntFile + ".");
				
				FontWriter.writePrerenderedFontConfig(font, scale, false, false);
			}
				
			// A file still missing after regeneration shows a dialog asking the user to resave the
			// font and stops the build.
			if(!sourceFntFile.exists())
			{
				showError("Font file for prerendered font \"" + font + "\" could not be created.", "Please open the font and save it, then try again.");
				return true;
			}
			
			if(!sourcePngFile.exists())
			{
				log.warn("Font file missing for prerendered font \"" + font + "\": " + sourcePngFile + " - converting.");

				FontWriter.writePrerenderedFontImage(font, scale, false, false);
			}
			
			if(!sourcePngFile.exists())
			{
				showError("Font file for prerendered font \"" + font + "\" could not be created.", "Please open the font and save it, then try again.");
				return true;
			}
			
			FileUtils.copyFile(sourceFntFile, destFntFile);
			FileUtils.copyFile(sourcePngFile, destPngFile);
		}
		
		else
		{
			String sourceDir = Locations.getPath(Locations.getCurrentGameLocation(), "hx");
			File sourceFntFile = new File(sourceDir + "font-" + font.getID() + scale.getSuffix() + ".fnt");
			File sourcePngFile = new File(sourceDir + "font-" + font.getID() + scale.getSuffix() + ".png");
			
			if(!sourceFntFile.exists())
			{
				log.warn("Font file missing for font \"" + font + "\": " + sourceFntFile + " - converting.");
				FontWriter.convertFontHX(font, scale);
			}
			
			FileUtils.copyFile(sourceFntFile, destFntFile);
			FileUtils.copyFile(sourcePngFile, destPngFile);
		}
		
		return false;
	}
	
		
	/**
	 * Emits scenesXML.set(id, "name") for each scene, followed by a preloader step from a base of
	 * 90.
	 */
	private String generateScenes()
	{
		StringBuilder s = new StringBuilder();
		
		for(SceneModel scene : game.getScenes())
		{
			int sceneID = scene.getID();
			String sceneName = scene.getName();
			s.append("\n\t\tscenesXML.set(" + sceneID + ", \"" + sceneName + "\");");
			s.append("\n\t\tcom.callera.Data.instance.updatePreloader(90 + Std.int(increment * i)); i++;");
		}
		
		return s.toString();	
	}

	/**
	 * The isPublishing parameter shadows the method of the same name and only controls the
	 * background image flags. Custom preloader code applies only to web builds by Flash
	 * subscribers: style 1 places a custom SWF, styles 2 and 3 fill their own snippet templates
	 * with the game's IDs, and any other style empties the tokens.
	 */
	private String generatePreloader(String s, boolean isPublishing)
	{
		if(Session.instance().isFlashSubscriber() && platform.isWeb())
		{
			if(game.preloaderStyle == 1) //custom
			{
				try
				{
					String stuff = Loader.getResourceAsString("res/snippet/PreloaderCustom.hx");
					stuff = stuff.replace("[SWFX]", String.valueOf(game.swfX));
					stuff = stuff.replace("[SWFY]", String.valueOf(game.swfY));
					stuff = stuff.replace("[SWFWIDTH]", String.valueOf(game.swfWidth));
					stuff = stuff.replace("[SWFHEIGHT]", String.valueOf(game.swfHeight));
					// An int times the scale's value gives a decimal string: 480 at scale 2.0
					// writes "960.0".
					stuff = stuff.replace("[WIDTH]", String.valueOf(game.getScreenWidth() * game.webScale.value));
					stuff = stuff.replace("[HEIGHT]", String.valueOf(game.getScreenHeight() * game.webScale.value));
	
					s = s.replace("[CUSTOM]", "showCustom();");
					s = s.replace("[CUSTOM_IMPL]", stuff);
				}
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}
			}
			else if(game.preloaderStyle == 2) //CPMStar
			{
				try
				{
					String stuff = Loader.getResourceAsString("res/snippet/PreloaderCPM.hx");
					
					stuff = stuff.replace("[CODE]", game.cpmID);
					stuff = stuff.replace("[WIDTH]", String.valueOf(game.getScreenWidth() * game.webScale.value));
					stuff = stuff.replace("[HEIGHT]", String.valueOf(game.getScreenHeight() * game.webScale.value));
					
					s = s.replace("[CUSTOM]", "showCPM();");
					s = s.replace("[CUSTOM_IMPL]", stuff);
				}
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}				
			}			
			else if(game.preloaderStyle == 3) //NewGrounds
			{
				try
				{
					String stuff = Loader.getResourceAsString("res/snippet/PreloaderNG.hx");
					
					stuff = stuff.replace("[CODE]", game.ngID);
					stuff = stuff.replace("[KEY]", game.ngKey);
					stuff = stuff.replace("[WIDTH]", String.valueOf(game.getScreenWidth() * game.webScale.value));
					stuff = stuff.replace("[HEIGHT]", String.valueOf(game.getScreenHeight() * game.webScale.value));
				
					s = s.replace("[CUSTOM]", "showNewgrounds();");
					s = s.replace("[CUSTOM_IMPL]", stuff);	
				}
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}				
			}
			
			else
			{
				s = s.replace("[CUSTOM]", "");
				s = s.replace("[CUSTOM_IMPL]", "");
			}
		}
		else
		{
			s = s.replace("[CUSTOM]", "");
			s = s.replace("[CUSTOM_IMPL]", "");
		}
		
		if(platform.isMobile())
		{
			// Mobile preloaders extend Sprite and are switched off; elsewhere the class extends
			// NMEPreloader and is on when preloaderStyle is above 0.
			s = s.replace("[PRELOADER_BASE_CLASS]", "Sprite");
		}
		else
		{
			s = s.replace("[PRELOADER_BASE_CLASS]", "NMEPreloader"); //it extends the type
		}
		
		if(platform.isMobile())
		{
			s = s.replace("[PRELOADER]", "false");
		}
		else
		{
			s = s.replace("[PRELOADER]", String.valueOf(game.preloaderStyle > 0));
		}
		
		//siteLock + lockURL
		if(!game.lockURL.isEmpty())
		{
			// A non-empty lock URL turns on site locking with that URL.
			s = s.replace("[SITE_LOCKED]", "true");
			s = s.replace("[LOCK_URL]", game.lockURL);
		}
		else
		{
			s = s.replace("[SITE_LOCKED]", "false");
			s = s.replace("[LOCK_URL]", "");
		}
		
		if(Session.instance().isFlashSubscriber())
		{
			// WALL is false for Flash subscribers and true otherwise.
			s = s.replace("[WALL]", "false");
		}
		else
		{
			s = s.replace("[WALL]", "true");
		}
		
		s = s.replace("[URL]", game.authorURL);
		
		s = s.replace("[postLoad]", "1");
		
		//scale + screen sizes	
		if(platform.isMobile())
		{
			// Mobile sizes are expressions evaluated at runtime from MyAssets and Engine.SCALE;
			// windowed desktop and web write fixed numbers; full-screen builds use scale 1 and the
			// raw size.
			s = s.replace("[scale]", "Engine.SCALE");
			s = s.replace("[stageWidth]", "Std.int(scripts.MyAssets.stageWidth * Engine.SCALE)");
			s = s.replace("[stageHeight]", "Std.int(scripts.MyAssets.stageHeight * Engine.SCALE)");
		}
		else if(platform.isStandalone() && !game.startInFullScreenDesktop)
		{
			s = s.replace("[scale]", String.valueOf(game.desktopScale.value));
			s = s.replace("[stageWidth]", String.valueOf(game.getScreenWidth()  * game.desktopScale.value));
			s = s.replace("[stageHeight]", String.valueOf(game.getScreenHeight() * game.desktopScale.value));
		}
		else if(platform.isWeb() && !game.startInFullScreenWeb)
		{
			s = s.replace("[scale]", String.valueOf(game.webScale.value));
			s = s.replace("[stageWidth]", String.valueOf(game.getScreenWidth()  * game.webScale.value));
			s = s.replace("[stageHeight]", String.valueOf(game.getScreenHeight() * game.webScale.value));
		}
		else
		{
			s = s.replace("[scale]", "1");
			s = s.replace("[stageWidth]", String.valueOf(game.getScreenWidth()));
			s = s.replace("[stageHeight]", String.valueOf(game.getScreenHeight()));
		}		
		
		//background color, bar color, etc.
		s = s.replace("[backgroundColor]", String.valueOf(game.backgroundColor.getRGB()));
		// Colours are written as their getRGB integers.
		s = s.replace("[barColor]", String.valueOf(game.barColor.getRGB()));
		s = s.replace("[barBackgroundColor]", String.valueOf(game.barBackgroundColor.getRGB()));
		s = s.replace("[borderColor]", String.valueOf(game.borderColor.getRGB()));
		
		// Bar and border sizes become runtime expressions: a thickness of 2 writes "gameScale *
		// 2".
		s = s.replace("[borderThickness]", "gameScale * " + game.borderThickness);
		s = s.replace("[barWidth]", "gameScale * " + game.barWidth);
		s = s.replace("[barHeight]", "gameScale * " + game.barHeight);
		
		// barLocation 0 centres the bar, 1 puts it at the top under the border, and anything else
		// at the bottom above it.
		if(game.barLocation == 0) //center
		{
			s = s.replace("[barX]", "getWidth() / 2 - barWidth / 2");
			s = s.replace("[barY]", "getHeight() / 2 - barHeight / 2");
		}
		else if(game.barLocation == 1) //top
		{
			s = s.replace("[barX]", "getWidth() / 2 - barWidth / 2");
			s = s.replace("[barY]", "borderThickness");
		}
		else //bottom
		{
			s = s.replace("[barX]", "getWidth() / 2 - barWidth / 2");
			s = s.replace("[barY]", "getHeight() - barHeight - borderThickness");
		}
		
		s = s.replace("[barOffsetX]", "gameScale * " + game.barOffsetX);
		s = s.replace("[barOffsetY]", "gameScale * " + game.barOffsetY);
		
		s = s.replace("[authorURL]", "\"" + game.authorURL + "\"");
		
		s = s.replace("[siteLock]", !game.lockURL.isEmpty() ? "true" : "false");
		s = s.replace("[lockURL]", "\"" + game.lockURL + "\"");
		
		// All the image flags follow the same test: a background image exists and the publishing
		// flag is set.
		if(game.backgroundImage != null && isPublishing)
		{
			s = s.replace("[imgOne]", "true");
			s = s.replace("[imgTwo]", "true");		
			s = s.replace("[BACKGROUND_IMAGE]", "true");	
			s = s.replace("[BACKGROUND_IMAGE]", "true");		
			s = s.replace("[BACKGROUND_IMAGE]", "true");		
		}
		else
		{
			s = s.replace("[imgOne]", "false");
			s = s.replace("[imgTwo]", "false");		
			s = s.replace("[BACKGROUND_IMAGE]", "false");	
			s = s.replace("[BACKGROUND_IMAGE]", "false");		
			s = s.replace("[BACKGROUND_IMAGE]", "false");			
		}
		
		return s;
	}

	/**
	 * Converts or reuses one design-mode behavior and copies it into Source/scripts. The cached
	 * .hx in behavior-hx is reused unless the behavior is open in the editor or the cache is
	 * missing; a fresh conversion is copied back into the cache after use. Runs on writeSource's
	 * pool threads, so the shared counter is incremented under the SnippetsWriter class lock.
	 */
	private void compileBehavior(ISnippet s) throws IOException
	{
		String classname;
		if(s.isArbitrary())
		{
			// Arbitrary snippets keep the dotted package in the file name, as in
			// com.example.Foo.hx.
			classname = s.getPackageName() + "." + s.getClassname();
		}
		else
		{
			classname = s.getClassname().substring("scripts.".length());
		}

		String sourceLoc = Locations.getGamePath(game, "behavior-hx") + classname + ".hx";		
		File cache = new File(sourceLoc);
		boolean dirty = SW.get().getWorkspace().isResourceOpen(s) || !cache.exists();

		if(dirty)
		{
			// convert returns the path of the freshly written source, which replaces the cache
			// path as the copy source.
			sourceLoc = SnippetsWriter.convert(s, game.getSnippetList().size());
		} 
		
		File out = new File(Locations.getPath(projectDir, "Source", "scripts") + classname + ".hx");
		FileUtils.copyFile(new File(sourceLoc), out); 
		
		if(dirty) 
		{
			new File(Locations.getGamePath(game, "behavior-hx")).mkdirs();
			FileUtils.copyFile(out, cache); 
		}  

		synchronized(SnippetsWriter.class)
		{
			SnippetsWriter.counter++;
		}
	}
	
	/**
	 * Asset file name for a resource. Sounds take .ogg or .mp3 per usingOGG, and any other kind
	 * gets "" so callers skip it. Worked example: tileset 4 gives tileset-4.png.
	 */
	private String getFilename(Resource r) 
	{
		if(r instanceof EditableSprite)
		{
			return "sprite-" + r.getID() + ".png";
		}
		else if(r instanceof EditableTileset)
		{
			return "tileset-" + r.getID() + ".png";
		}
		else if(r instanceof Background)
		{
			return "background-" + r.getID() + ".png";
		}
		else if(r instanceof EditableFont)
		{
			return "font-" + r.getID() + ".fnt";
		}
		else if(r instanceof ISoundClip)
		{
			return "sound-" + r.getID() + (usingOGG() ? ".ogg" : ".mp3"); 
		}

		return "";
	}
	
	/**
	 * Copies name<suffix>.ext for each enabled project scale, keeping the suffix in the
	 * destination name.
	 */
	private void copyScaledFiles(String srcDir, String targetDir, String name, String ext) throws IOException
	{
		for(Game.Scale scale : game.projectScales.getEnabledScales())
		{
			String filename = name + scale.getSuffix() + "." + ext;
			FileUtils.copyFile(new File(srcDir + filename), new File(targetDir + filename));
		}
	}

	/**
	 * Rotates the image 90 degrees clockwise and overwrites the same file.
	 */
	private static void rotatePNG90(File file) throws IOException
	{
		ImageIO.write(ImageUtil.rotateCW90(ImageUtil.readRasterImage(file)), "png", file);
	}

	/**
	 * Deletes the host OS's Export/cpp/<os>/bin folder; a host that is neither macOS nor Windows
	 * is treated as Linux.
	 */
	private void cleanStandaloneFolder()
	{
		if(Util.isMacOSX())
		{
			FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "cpp", "mac", "bin")));
		}
		else if(Util.isWindows())
		{
			FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "cpp", "windows", "bin")));
		}
		else
		{
			FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "cpp", "linux", "bin")));
		}
	}
	
	/**
	 * Deletes only the previous executable under the same folder layout, named by the game name.
	 */
	private void cleanStandaloneExecutable()
	{
		if(Util.isMacOSX())
		{
			FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "cpp", "mac", "bin", game.getName() + ".app")));
		}
		else if(Util.isWindows())
		{
			FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "cpp", "windows", "bin", game.getName() + ".exe")));
		}
		else
		{
			FileHelper.delete(new File(Locations.getPath(projectDir, "Export", "cpp", "linux", "bin", game.getName())));
		}
	}
	
	/**
	 * Clears compiled classes, generated sources and packaged assets from the Android output
	 * before the build runs.
	 */
	private void cleanAndroidFolder()
	{
		FileHelper.delete(new File(projectDir + "/Export/android/bin/bin/classes.dex"));
		FileHelper.delete(new File(projectDir + "/Export/android/bin/bin/classes.dex.d"));
		FileHelper.delete(new File(projectDir + "/Export/android/bin/bin/classes"));
		FileHelper.delete(new File(projectDir + "/Export/android/bin/gen/"));
				
		FileHelper.delete(new File(projectDir + "/Export/android/bin/assets/"));
	}
	
	private void cleanIOSFolder()
	{																	
		FileHelper.delete(new File(projectDir + "/Export/ios/build/"));
	}
	
	private void exportSWF()
	{
		chooseLocation(projectDir + "/Export/flash/bin/" + game.getName() + ".swf", ".swf");
	}
	
	/**
	 * Replaces the SWF at the sharing location with the freshly exported one, then starts the
	 * share task; a copy failure shows an error instead.
	 */
	private void publishSWFToForge()
	{
		try
		{
			File swf = new File(Locations.getFlashSWFLocation());
			FileHelper.delete(swf);
			File source = new File(Locations.getFlashExportSWFLocation());
			FileUtils.copyFile(source, swf); 
			
			taskManager.showProgress("Publishing...");
			taskManager.run(new ShareTask(-1, false));
		}
		catch (IOException e) 
		{
			showError("Could not publish game to CalleraForge", "Check your logs");
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A dialog result of 2 abandons the export; otherwise the exported SWF is packaged.
	 */
	private void publishChromeApp()
	{
		if(ChromeWriter.showDialog(game) == 2)
		{
			return;
		}

		File export = new File(Locations.getFlashExportSWFLocation());
		ChromeWriter.createChromeApp(game, export);
	}
	
	private void publishSWFToArcade()
	{
		File export = new File(Locations.getFlashExportSWFLocation());
		taskManager.run(new PublishTask(export));
	}
	
	/**
	 * macOS prefers the mac output over mac64 and either signs for the store or copies the bundle;
	 * Windows copies the whole bin folder; Linux prefers linux over linux64.
	 */
	private void exportStandalone()
	{
		if(Util.isMacOSX())
		{
			String source = projectDir + "/Export/mac/cpp/bin/" + game.appName + ".app";
			
			if(!new File(source).exists())
			{
				source = projectDir + "/Export/mac64/cpp/bin/" + game.appName + ".app";
			}
			
			if(isPublishingToStore())
			{
				exportToAppStore(source);
			}
			else
			{	
				chooseLocation(source, ".app");
			}
		}
		else if(Util.isWindows())
		{
			String source = projectDir + "/Export/windows/cpp/bin/";
			chooseFolder(new File(source), new ArrayList<File>(), lang.get("build.hx.msg.success"));
		}
		else
		{
			String source = projectDir + "/Export/linux/cpp/bin/" + game.getName();
			
			if(!new File(source).exists())
			{
				source = projectDir + "/Export/linux64/cpp/bin/" + game.getName();
			}
			
			chooseLocation(source, "");
		}
	}
	
	/**
	 * A Mac bundle ID is required; without it the game settings open and nothing is exported. The
	 * chosen file gets ".pkg" and the app is signed for the store.
	 */
	private void exportToAppStore(String source)
	{			
		if(game.macBundleID.isEmpty())
		{
			showError(lang.get("build.hx.error.mac.bundle"), lang.get("build.hx.error.mac.bundle2"));
			GameSettingsDialog.showGameSettings(SW.get(), lang.get("library.desktop"));
			return;
		}
					
		File file = UI.showSaveFileChooser(game.appName);

		if(file != null)
		{
			file = FileHelper.ensureFileEndsWith(file, ".pkg");
			signMacApp(source, file.getAbsolutePath(), true);
		}
	}
	
	/**
	 * The APK may be named after the game or after the app name; the game name is tried first.
	 */
	private void exportAndroid()
	{
		String source = projectDir + "/Export/android/bin/bin/" + game.getName() + "-release.apk";
		
		if(!new File(source).exists())
		{
			source = projectDir + "/Export/android/bin/bin/" + game.appName + "-release.apk";
		}
		
		chooseLocation(source, ".apk");		
	}
	
	/**
	 * Zips the HTML5 bin folder into out.zip beside it and offers that for saving, with an extra
	 * note in the success message.
	 */
	private void exportHTML5()
	{
		File sourceFile = new File(projectDir + "/Export/html5/bin/");
		String zipSource = new File(projectDir + "/Export/html5/out.zip").getAbsolutePath();

		FileHelper.createZIPFile(zipSource, sourceFile.getAbsolutePath(), sourceFile.list(), true);
		chooseLocation(zipSource, ".zip", "<br><br>" + lang.get("build.hx.msg.js"));		
	}
	
	/**
	 * IPA exports ask for the kind: yes builds for the App Store, no for ad hoc, and any other
	 * answer does nothing.
	 */
	private void exportIOS()
	{
		boolean exportIPA = !platform.isXcode();
		
		if(exportIPA)
		{   
			UI.Choice result = UI.showYesNoPrompt
				(lang.get("build.hx.ios.publish1"), 
				lang.get("build.hx.ios.publish2"), 
				lang.get("build.hx.ios.publish3"), 
				lang.get("build.hx.ios.publish4"));
		
			if(result == UI.Choice.YES)
			{
				exportIOSLocal(false); //app store
			}
			else if(result == UI.Choice.NO)
			{
				exportIOSLocal(true); //ad hoc
			}
		}
		else
		{
			exportXcode();
		}
		
	}
	
	/**
	 * A missing /usr/bin/haxe only triggers a notice and the download page; the folder copy still
	 * goes ahead.
	 */
	private void exportXcode()
	{
		ArrayList<File> arr = new ArrayList<File>();
		
		if(!new File("/usr/bin/haxe").exists())
		{
			MessageDialog.showGenericDialog
				(lang.get("build.hx.xcode.haxe1"), 
				lang.get("build.hx.xcode.haxe2"));
			App.showWebpage("http://haxe.org/download");
		}
		chooseFolder(new File(Locations.getXcodeProjectLocation()), arr, lang.get("build.hx.msg.success"));
	}
	
	/**
	 * Writes the builder scripts into Export/ios, checks certificates and stops if that reported
	 * an error. The script then runs in the background with the app name, p12 password and game
	 * name.
	 */
	private void exportIOSLocal(final boolean adhoc)
	{		
		final String scriptDest = projectDir + "/Export/ios/appstore-builder";
		final String packageAppDest = projectDir + "/Export/ios/PackageApplication";
		
		try 
		{
			FileHelper.writeResourceToFile("res/ios/appstore-builder", scriptDest);
			FileHelper.writeResourceToFile("res/ios/PackageApplication", packageAppDest);
			
			FileHelper.makeFileWritable(new File(scriptDest));
			FileHelper.makeFileWritable(new File(packageAppDest));
			
			importIOSCertificates(adhoc);
			if(hasErrored) return;
			
			taskManager.run(new CalleraWorker()
			{
				@Override
				public Integer doInBackground()
				{				
					doNotHideWhenDone();
					
					taskManager.showProgress(lang.get("build.hx.ios.build", adhoc ? lang.get("build.hx.ios.adhoc") : lang.get("build.hx.ios.appstore")));
					
					StreamGobbler.StreamRunnable scanner = new StreamGobbler.StreamRunnable()
					{
						@Override
						public void done(int resultCode) 
						{
							checkResult(resultCode, "Building IPA");
						}
						
						@Override
						public Level parse(String output)
						{   
							// A signing error or a success marker both set hasErrored, which here
							// also marks the run as finished so later lines are ignored. Every
							// line is logged at INFO.
							if(!hasErrored)
							{                   
								if(output.contains("Code Sign error") 
									|| output.contains("codesign failed with error") 
									|| output.contains("codesign returned 1"))
								{
									hasErrored = true;
									taskManager.hideProgress();
									showErrorWithTextArea
									(
										lang.get("build.hx.error.sign"), 
										lang.get("build.hx.error.sign.i"), 
										output
									);
									App.showMobileHelp();
								}
								else if(output.contains("explicit requirement satisfied")
									 || output.contains("% savings"))
								{
									// On success the builder script is deleted and the IPA under
									// the app name is offered for saving.
									hasErrored = true;
									taskManager.hideProgress();
									
									FileHelper.delete(new File(scriptDest));
									chooseLocation(projectDir + "/Export/ios/" + game.appName + ".ipa", ".ipa");
								}
							} 
							
							return Level.INFO;
						}		
					};
					
					Util.runCommand
					(
						scanner, 
						new File(projectDir + "/Export/ios/"), 
						new File(scriptDest).getAbsolutePath(), 
						game.appName, 
						game.p12Password,
						game.getName()
					);
					
					return 0;
				}
			});
		}
		
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Signs in two chained steps: codesign with the bundled entitlements, and once its output
	 * reports the signed bundle, productbuild packages the installer. With forStore the identities
	 * are "3rd Party Mac Developer Application" and "3rd Party Mac Developer Installer", otherwise
	 * "Developer ID Application" and "Developer ID Installer". A missing success line by <EOF>
	 * shows an error for either step.
	 */
	private void signMacApp(final String appLocation, final String out, final boolean forStore)
	{  
		String cert = forStore ? "3rd Party Mac Developer " : "Developer ID ";
		
		StreamGobbler.StreamRunnable r1 = new StreamGobbler.StreamRunnable()
		{	
			boolean success = false;
			
				@Override
				public void done(int resultCode) 
				{
					checkResult(resultCode, "Signing Mac App");
				}
				
				@Override
				public Level parse(String output) 
				{
					if(output.contains("signed bundle with"))
					{
						success = true;
						log.info("Sucessfully signed app.");
						whenDone();
					}
					else if(output.equals("<EOF>") && !success)
					{
						showError(lang.get("build.hx.error.mac.sign"), lang.get("build.hx.error.generic.i"), true);
					}
					
					return Level.INFO; 
				} 
				
				public void whenDone()
				{
					StreamGobbler.StreamRunnable r2 = new StreamGobbler.StreamRunnable()
					{					
						boolean success2 = false;
						
						@Override
						public void done(int resultCode) 
						{
							checkResult(resultCode, "Signing Mac App (part 2)");
						}
						
						@Override
						public Level parse(String output) 
						{ 
							log.info(output);
							
							if(output.contains("Wrote product to"))
							{
								success2 = true;
								log.info("Sucessfully signed app installer.");
								
								MessageDialog.showGenericDialog(lang.get("build.hx.msg.success"), lang.get("globals.loc") + ": " + out);
								FileHelper.revealInExplorer(out);
							}
							else if(output.equals("<EOF>") && !success2)
							{
								showError(lang.get("build.hx.error.mac.sign2"), lang.get("build.hx.error.generic.i"), true);
							}
							
							return Level.INFO;
						} 
					}; 
					
					Util.runCommand
					(
						r2,
						new String[]{"productbuild","--component", appLocation, "/Applications", "--sign", cert + "Installer", out}
					);
				}
		};
		
		Util.runCommand
		(
			r1, 
			new String[]{"codesign", "-f", "--entitlements", new File("plaf/extras/mac/Entitlements.plist").getAbsolutePath(), 
				"-v", "-s", cert + "Application", appLocation}
		);
	}
	
	/**
	 * Validates the bundle ID, certificate and provisioning profile, setting hasErrored and
	 * opening the certificates page at the first failure. The ID must not be the placeholder and
	 * must contain the ID from the profile; both files must exist and be at most 32 KB by integer
	 * division, so 33,791 bytes passes and 33,792 fails. Both are then copied into Export/ios
	 * under fixed names, for ad hoc builds too.
	 */
	private void importIOSCertificates(boolean adhoc)
	{
		String bID = game.bundleID;
		String cert = game.p12;
		String provision = adhoc ? game.mobileProvisionAdHoc : game.mobileProvisionStore;
		
		log.info("This is an " + (adhoc ? "Ad Hoc" : "App Store") + " build, using the profile at: " + provision);
		
		//Verify the Bundle ID is correct.
		if(bID.equals("com.yourcompany.gamename"))
		{
			showError(lang.get("publish.ios.error.appid.inv"), lang.get("publish.ios.error.appid.inv.i"));
			hasErrored = true;
			MobilePage.showCertsPage();
			return;
		}
		
		//Verify the Bundle ID matches the provision profile
		try
		{
			String pp = FileUtils.readFileToString(new File(provision));
			log.info("Provisioning Profile: " + pp);
			
			// Takes the first <string> after application-identifier and drops everything up to and
			// including its first dot: "ABCDE12345.com.example.game" leaves "com.example.game". An
			// unexpected profile format or an unreadable file is logged and the checks continue.
			pp = pp.substring(pp.indexOf("application-identifier"));
			pp = pp.substring(pp.indexOf("<string>") + "<string>".length(), pp.indexOf("</string>"));
			
			String firstPart = pp.split("\\.")[0];
			pp = pp.substring(firstPart.length());
			pp = pp.substring(1);
			
			log.info("Bundle ID: " + pp);
			
			if(!bID.contains(pp))
			{
				showError(lang.get("publish.ios.error.appid.mis"), lang.get("publish.ios.error.appid.mis.i"));
				hasErrored = true;
				MobilePage.showCertsPage();
				return;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			log.error("Could not determine bundle ID. Unexpected provisioning profile format." + e.getMessage(), e);
			//Continue on.
		}
		catch (IOException e)
		{
			log.error("Failed to read provisioning profile. " + e.getMessage(), e);
			//Continue on.
		}
		
		//Verify that the cert and profile exist (a Bundle ID has been previously entered at this point)
		if(!new File(cert).exists())
		{
			showError(lang.get("publish.ios.error.cert.mis"), lang.get("publish.ios.error.cert.mis.i"));
			hasErrored = true;
			MobilePage.showCertsPage();
			return;
		}
		
		if(!new File(provision).exists()) 
		{
			showError(lang.get("publish.ios.error.prof.mis"), lang.get("publish.ios.error.prof.mis.i"));
			hasErrored = true;
			MobilePage.showCertsPage();
			return;
		}

		//Verify that the cert and profile sizes are valid.
		if((new File(cert).length() / 1024) > 32)
		{
			showError(lang.get("publish.ios.error.cert.inv"), lang.get("publish.ios.error.cert.inv.i"));
			hasErrored = true;
			MobilePage.showCertsPage();
			return;
		}
		
		if((new File(provision).length() / 1024) > 32)
		{
			showError(lang.get("publish.ios.error.prof.inv"), lang.get("publish.ios.error.prof.inv.i"));
			hasErrored = true;
			MobilePage.showCertsPage();
			return;
		}

		//Copy to Xcode Project folder.
		try
		{
			FileUtils.copyFile(new File(cert), new File(projectDir + "/Export/ios/Cert.p12"));
			FileUtils.copyFile(new File(provision), new File(projectDir + "/Export/ios/AppStore.mobileprovision"));
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	private void chooseLocation(String source, String extension)
	{
		chooseLocation(source, extension, "");
	}
	
	/**
	 * Asks for a destination named after the game, adding the extension when missing. A .app
	 * bundle is copied as a folder and made writable; anything else is copied as a file.
	 * Cancelling hides the progress display.
	 */
	private void chooseLocation(String source, String extension, String additionalMessage)
	{
		log.debug("Choose Location: " + source);
		File f = UI.showSaveFileChooser(game.getName());
		
		if(f != null)
		{
			String desktopLoc = f.getAbsolutePath();
			
			if(!desktopLoc.endsWith(extension))
			{
				desktopLoc = desktopLoc + extension;
			}
			
			try 
			{   
				if(extension.equals(".app"))
				{
					FileHelper.copyDirectory(new File(source), new File(desktopLoc));
					FileHelper.makeFileWritable(new File(desktopLoc));
				}
				else
				{
					FileUtils.copyFile(new File(source), new File(desktopLoc));
				}
				
				MessageDialog.showGenericDialog(lang.get("build.hx.msg.success"), lang.get("globals.loc") + ": " + desktopLoc + additionalMessage);
				FileHelper.revealInExplorer(desktopLoc);
			}
			catch (IOException ex) 
			{
				log.error(ex.getMessage(), ex);
				showError(lang.get("build.hx.msg.fail"), desktopLoc);
			}
		}
		else
		{
			taskManager.hideProgress();
		}
	}
	
	/**
	 * Copies the folder in the background, skipping excludeFolders, and reports the location when
	 * done; cancelling does nothing.
	 */
	private void chooseFolder(final File source, final ArrayList<File> excludeFolders, final String msg)
	{
		File f = UI.showSaveFileChooser(game.getName());
		
		if(f != null)
		{
			final String desktopLoc = f.getAbsolutePath();
			
			taskManager.run(new CalleraWorker()
			{	
				@Override
				public Integer doInBackground()
				{
					taskManager.showProgress(lang.get("build.hx.msg.copying"));
					FileHelper.copyDirectory(source, f, excludeFolders);
					return 0;
				}
				
				@Override
				public void done(boolean status)
				{
					super.done(status);

					taskManager.hideProgress();
					MessageDialog.showGenericDialog(msg, lang.get("globals.loc") + ": " + desktopLoc);
					FileHelper.revealInExplorer(desktopLoc);
				}
			});
		}
	}
	
	/**
	 * Classifies one line of build output and returns its log level. Behavior errors are checked
	 * first, then the checker for the target, then common errors; the first match wins, sets
	 * hasErrored and gives ERROR. Other lines: tool chatter and Android logcat go to DEBUG, the
	 * tools' fixed banner lines to TRACE, the <EOF> line shows the collected behavior errors, and
	 * anything else is INFO.
	 */
	private Level processOutput(String output)
	{ 
		boolean checked = false;
		
		checked = parseForBehaviorCompilationErrors(output);
		
		if(!checked && platform.isFlash())
		{
			checked = checkFlashErrors(output);
		}
		
		if(!checked && platform.isHTML5())
		{
			checked = checkHTML5Errors(output);
		}
		
		if(!checked && platform.isIOS())
		{
			checked = checkIOSErrors(output);
		}
		
		if(!checked && platform.isAndroid())
		{
			checked = checkAndroidErrors(output);
		}
		
		if(!checked && platform.isStandalone())
		{
			checked = checkStandaloneErrors(output);
		}
		
		if(!checked && platform.isCppia())
		{
			checked = checkCppiaErrors(output);
		}
		
		//Check common errors.
		if(!checked)
		{
			checked = checkCommonErrors(output);
		}
		
		if(!checked)
		{   
			if(output.contains(" - Running command:") //log the shell command
			|| output.startsWith(" - Embedding asset:")
			|| output.startsWith(" - Copying file:")
			|| output.startsWith(" - Copying template file")
			|| output.startsWith(" - Copying library file")
			|| output.startsWith(" - Creating directory:")
			|| output.startsWith(" - Changing directory:"))
			{
				return Level.DEBUG;
			}
			
			else if(output.startsWith("V/") //android
			     || output.startsWith("D/")
			     || output.startsWith("I/")
			     || output.startsWith("W/")
			     || output.startsWith("E/"))
			{
				return Level.DEBUG;
			}
			
			else if(output.equals(" .d88 88b.                             888888b 888 ") 
				||  output.equals("d88P\" \"Y88b                            888     888 ") 
				||  output.equals("888     888                            888     888 ") 
				||  output.equals("888     888 88888b.   .d88b.  88888b.  8888888 888 ") 
				||  output.equals("888     888 888 \"88b d8P  Y8b 888 \"88b 888     888 ") 
				||  output.equals("888     888 888  888 88888888 888  888 888     888 ") 
	            ||  output.equals("Y88b. .d88P 888 d88P Y8b.     888  888 888     888 ") 
	            ||  output.equals(" \"Y88 88P\"  88888P\"   \"Y8888  888  888 888     \"Y888P ") 
	            ||  output.equals("            888                                   ") 
	            ||  output.equals(" __                          ") 
	            ||  output.equals("/\\ \\                                      ") 
	            ||  output.equals("\\ \\ \\___    __  _   ___   _____   _____   ") 
	            ||  output.equals(" \\ \\  _ `\\ /\\ \\/'\\ /'___\\/\\ '__`\\/\\ '__`\\ ") 
	            ||  output.equals("  \\ \\ \\ \\ \\\\/>  <//\\ \\__/\\ \\ \\L\\ \\ \\ \\L\\ \\") 
	            ||  output.equals("   \\ \\_\\ \\_\\/\\_/\\_\\ \\____\\\\ \\ ,__/\\ \\ ,__/") 
	            ||  output.equals("    \\/_/\\/_/\\//\\/_/\\/____/ \\ \\ \\/  \\ \\ \\/ ") 
	            ||  output.equals("                            \\ \\_\\   \\ \\_\\ ")
	            ||  output.equals("                             \\/_/    \\/_/ ")
	            ||  output.equals(" ___     ")
	            ||  output.equals("/\\_ \\    __                       ")
	            ||  output.equals("\\//\\ \\  /\\_\\    ___ ___      __   ")
	            ||  output.equals("  \\ \\ \\ \\/\\ \\ /' __` __`\\  /'__`\\ ")
	            ||  output.equals("   \\_\\ \\_\\ \\ \\/\\ \\/\\ \\/\\ \\/\\  __/ ")
	            ||  output.equals("   /\\____\\\\ \\_\\ \\_\\ \\_\\ \\_\\ \\____\\")
	            ||  output.equals("   \\/____/ \\/_/\\/_/\\/_/\\/_/\\/____/"))
			{
				return Level.TRACE;
			}
			
			else if(output.equals("<EOF>"))
			{
				// Behavior errors are shown only at the end of output, so all of them from one
				// build appear in a single dialog.
				showCompilationErrors();
				return Level.TRACE;
			}
			
			//Assume other stuff means important notice.
			else
			{
				return Level.INFO;
			}
		}
		
		else
		{
			hasErrored = true;
			return Level.ERROR;
		}
	}
	
	/**
	 * Errors that can appear on any target; each match shows its own dialog and returns true. The
	 * path tests need the line to split into at least four parts on ":", as in "path.hx:12:
	 * characters 5-9 : message".
	 */
	private boolean checkCommonErrors(String output)
	{
		if(output.contains("Class not found : lime.Assets"))
		{
			showError("Dirty Installation", "You seem to have installed Callera 3.3 or later in the same folder as a previous version. " + 
			"Engine files from the old version can prevent Callera from working properly. Either install Callera to a new folder or " +
			"delete the existing folder and reinstall.");
			return true;
		}
		
		else if(output.contains("cc1plus.exe: out of memory"))
		{	
			showGenericError("Not enough memory to complete this build. Close some apps or reboot, then try again. (cc1plus.exe: out of memory)");
			return true;
		}
		
		else if(output.contains(".hxcpp_config.xml (Access Is Denied)"))
		{
			showErrorWithTextArea
			(
				"Insufficient Permissions", 
				"You do not have permissions to access the following Haxe configuration file. Try running Callera as administrator.", 
				output
			);
			return true;
		}
		
		else if(output.contains("Error: Cannot copy to") && output.contains("is the file in use?"))
		{
			showGenericError
				("Your game could not be written, because the destination file appears to be in use. Make sure " + 
				 "you have closed all previous instances of your game, and use Run -> Clean Project.");
			return true;
		}
		
		else if(output.contains("engine-extensions/") 
			&& output.contains(".hx")
			&& output.contains(": character")
			&& output.split(":", 4).length >= 4)
		{
			showErrorWithTextArea
			(
				"Engine Extension Compilation Error", 
				"An engine extension failed to compile. The extension may need to be fixed, or it may be " + 
				"incompatible with your Callera version or target platform.", 
				output
			);
			return true;
		}
		
		else if(output.contains("lib/callera/1,00/com/callera/")
			&& output.contains(".hx")
			&& output.contains(": character")
			&& output.split(":", 4).length >= 4)
		{
			showErrorWithTextArea
			(
				"Callera Engine Compilation Error", 
				"Your game could not be compiled because of an error in the Callera engine. Please generate logs and post them on the forum.", 
				output
			);
			return true;
		}
		
		else if(output.contains("max_string_size reached"))
		{
			showGenericError
				("Your game could not be built, because one of your images is too large to be included. " + 
				"Check your backgrounds and actors with large sprite sheets. " + 
				"(max_string_size reached)");
			return true;
		}
		
		else if(output.contains("Build failed")
			|| output.contains("Uncaught exception - Error in building thread"))
		{
			showGenericError();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Matches a whole line naming sound-<digits>.mp3 and captures the digits: "...sound-42.mp3..."
	 * yields 42, used as the resource ID to name the sound.
	 */
	private static final Pattern soundPattern = Pattern.compile(".*sound-([0-9]+)\\.mp3.*");
	
	private boolean checkFlashErrors(String output)
	{
		if(output.contains("Only Layer-III MP3 files are supported by Flash")
			|| output.contains("Flash only supports Layer-III MP3 files, but file is Layer2"))
		{
			Matcher matcher = soundPattern.matcher(output);
			
			// When no resource has that ID the raw line is shown instead.
			if(matcher.matches() && matcher.group(1) != null && game.getResource(Integer.parseInt(matcher.group(1))) != null)
			{
				String soundName = game.getResource(Integer.parseInt(matcher.group(1))).getName();
				
				showError(lang.get("build.hx.error.sound"), lang.get("build.hx.error.sound.i2", soundName));	
			}
			
			else
			{
				showErrorWithTextArea(lang.get("build.hx.error.sound"), lang.get("build.hx.error.sound.i"), output);	
			}
			
			return true;
		}
		
		return false;
	}
	
	private boolean checkHTML5Errors(String output)
	{
		return false;
	}
	
	private boolean checkIOSErrors(String output) 
	{
		if(output.endsWith("ios-deploy: No such file or directory")
		|| output.endsWith("ios-sim: No such file or directory"))
		{
			showError
			(
				"Callera is installed to a bad path.", 
				"Move Callera to a path without spaces or parentheses in it. iOS games will not run until this is done."
			);
			return true;
		}	
		
		else if(output.contains("gdb-arm-apple-darwin: No such file or directory")
		|| ((ExternalAppLauncher.isXCode5OrNewer() && output.contains("[100%] Installed package"))))
		{
			// The launch notice returns false, so the line is still classified by the later checks
			// instead of counting as an error.
			showMessage
			(
				"Launch Your App",
				"Tap your app's icon on the device to launch it."
			);
			return false;
		}
		
		else if(output.contains("Agreeing to the Xcode/iOS license requires admin privileges"))
		{
			showError("The build could not be completed because Xcode is asking you to accept its license.", "Please open Xcode to accept, then try again."); 
			return true;
		}
		
		else if(output.contains("No developer directory found at"))
		{
			showErrorWithTextArea
			(
				lang.get("build.hx.error.xcode"), 
				lang.get("build.hx.error.xcode.i"), 
				"/usr/bin/xcode-select -switch /Applications/Xcode.app/Contents/Developer"
			);
			return true;
		}
		
		else if(output.contains("fatal error: 'typeinfo' file not found"))
		{
			showErrorWithTextArea
			(
				lang.get("build.hx.error.typeinfo"),
				lang.get("build.hx.error.typeinfo.i"),
				"sudo ln -s /usr/bin/clang /Applications/Xcode.app/Contents/Developer/usr/bin/clang"
			);
			return true;
		}
		
		else if(output.contains("AMDeviceInstallApplication failed"))
		{
			showError
			(
				lang.get("build.hx.error.amd"), 
				lang.get("build.hx.error.amd.i")
			);
			return true;
		}
		
		else if(output.contains("ar: command not found")
			|| output.contains("object file format unrecognized, invalid, or unsuitable"))
		{
			showError
			(
				lang.get("build.hx.error.cltools"),
				lang.get("build.hx.error.cltools.i")
			);
			return true;
		}
		
		else if(output.contains("Unable to locate DeviceSupport directory"))
		{
			showError
			(
				lang.get("build.hx.error.devicedir"), 
				lang.get("build.hx.error.devicedir.i")
			);			
			return true;
		}
		
		else if(output.contains("including multiple projects with the current extension"))
		{
			showError
			(
				lang.get("build.hx.error.multi"), 
				lang.get("build.hx.error.multi.i")
			);
			return true;
		}
		
		else if(output.contains("Code Sign error") 
			 || output.contains("codesign failed with error") 
			 || output.contains("codesign returned 1"))
		{	
			showErrorWithTextArea
			(
				lang.get("build.hx.error.sign"), 
				lang.get("build.hx.error.sign.i"), 
				output
			);
			App.showMobileHelp();
			return true;
		}
		
		else if(output.contains("remote-macosx protocol"))
		{
			showGenericError();
			return true;
		}
		
		else if(output.contains("fruitstrap-gdb-prep-cmds"))
		{
			showError
			(
				lang.get("build.hx.error.fruit"),
				lang.get("build.hx.error.fruit.i")
			);
			App.showMobileHelp();
			return true;
		}
		
		return false;
	}
	
	private boolean checkAndroidErrors(String output)
	{
		// Android toolchain and keystore messages each get their own dialog; keystore problems
		// also open the certificates page.
		if(output.contains("Error in building thread"))
		{   
			showError
			(
				"Compilation Error", 
				"There was an error compiling your game. Check your logs for details."
			);
			return true;
		}
		
		else if(output.contains("arm-linux-androideabi-g++: CreateProcess: No such file or directory"))
		{	
			showGenericError("(" + lang.get("build.hx.error.mem") + ")"); 
			return true;
		}
		
		else if(output.contains("Keystore was tampered with"))
		{
			showError
			(
				"Something is wrong with the keystore (\"Keystore was tampered with\").",
				"Delete and remake it from Mobile Settings. "
			);
			MobilePage.showCertsPage2();
			return true;
		}
		
		else if(output.contains("Invalid Keystore Format"))
		{
			showError
			(
				"Something is wrong with the keystore (\"Invalid keystore format\").",
				"Delete and remake it from Mobile Settings."
			);
			MobilePage.showCertsPage2();
			return true;
		}
		
		else if(output.contains("nable to resolve project target 'android-"))
		{
			showError
			(
				"Upgrade your Android SDK.",
				"In order to build for an Android target verion newer than API 16, you need to upgrade your Android SDK"
			);
			return true;
		}
		
		else if(output.contains("error: device not found"))
		{
			showError
			(
				lang.get("build.hx.error.device.android"), 
				lang.get("build.hx.error.device.android.i")
			);
			return true;
		}
		
		else if(output.contains("BUILD FAILED"))
		{
			showGenericError();
			return true;
		}
		
		return false;
	}
	
	private boolean checkStandaloneErrors(String output) 
	{
		// On Windows, a line showing the C++ toolchain is not found hides progress and reruns the
		// Visual Studio check with true.
		if(Util.isWindows()
		&& (output.startsWith("Error: Could not guess MINGW_ROOT")
			|| output.contains("setup MSVC")
			|| output.contains("variables for Visual Studio")))
		{
			taskManager.hideProgress();
			ExternalAppLauncher.checkVisualStudio(true);
			
			return true;
		}	
		
		return false;
	}
	
	private boolean checkCppiaErrors(String output)
	{
		return false;
	}
	
	private boolean parseForBehaviorCompilationErrors(String output)
	{
		//Error Format: Source/scripts/<scriptname>:<lineno>: characters <start>-<end> : <text>
		//
		//Code for <start>-<end> will either be "characters <start>-<end>" or "character <char>"
		
		if(output.startsWith("Source/scripts/") 
			&& output.contains(": character")
			&& output.split(":", 4).length >= 4)
		{
			// Worked example: "Source/scripts/Jump.hx:12: characters 5-9 : Unknown identifier"
			// splits into four parts; the name drops the prefix and the last three characters to
			// give Jump, the line is 12, the columns 5 and 9, and the reason "Unknown identifier".
			// A " character 7 " part gives 7 for both columns.
			String[] parts = output.split(":", 4);
			String behaviorName = parts[0].substring("Source/scripts/".length(), parts[0].length() - 3);
			int line = Integer.parseInt(parts[1]);
			
			int column1;
			int column2;
			if(parts[2].contains("characters ") && parts[2].substring("characters ".length()).contains("-"))
			{
				String[] columns = parts[2].trim().substring("characters ".length()).split("-");
				
				column1 = Integer.parseInt(columns[0]);
				column2 = Integer.parseInt(columns[1]);
			}
			else
			{
				column1 = column2 = Integer.parseInt(parts[2].trim().substring("character ".length()));
			}
			
			String reason = parts[3].trim();
			
			HXError error = new HXError(line, column1, column2, behaviorName, reason);
			log.error("Compilation error in behavior: " + error.getNameAndReason());
			errors.add(error);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shows one dialog with every error, then opens each affected behavior once, since the Set
	 * drops duplicates, and highlights the error list in its editor after it opens.
	 */
	private void showCompilationErrors()
	{
		if(!errors.isEmpty())
		{
			StringBuilder errorMessage = new StringBuilder(); 
			Set<ISnippet> toOpen = new HashSet<>();

			for(HXError err : errors)
			{
				errorMessage.append(err);
				errorMessage.append('\n');

				toOpen.add(err.getBehavior());
			}
			
			showErrorWithTextArea
			(
				"Compilation Error", 
				"Encountered errors while compiling your behaviours. The problematic behaviors will now open up.",
				errorMessage.toString()
			);
			
			for(ISnippet s : toOpen)
			{	
				AppCallback highlightCall = new AppCallback(SW.get().getApp())
				{
					@Override
					public void callWhenDone(boolean status)
					{
						EditArea.highlightErrorsForTab(SW.get().getWorkspace().getDocumentForResource(s), errors);
					}
				};
				
				SW.get().getWorkspace().openResource(s, false, highlightCall);
			}
		}
	}
	
	/**
	 * Hides progress first. Exit code 0 returns true; any other code logs the failure and shows
	 * the generic dialog only if no error was reported before, so a build gets at most one dialog
	 * from here.
	 */
	private boolean checkResult(int resultCode, String task)
	{
		taskManager.hideProgress();
		
		if(resultCode == 0)
		{
			log.info("Finished: " + task + ".");
			return true;
		}
		
		else
		{
			log.error("Failed: " + task + ". (Return code: " + resultCode + ")");
			
			if(!hasErrored)
			{
				hasErrored = true;
				showGenericError();
			}
		}
			
		return false;
	}
	
	/**
	 * Every dialog helper hides the progress display before showing its message.
	 */
	private void showGenericError()
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(lang.get("build.hx.error.generic"), lang.get("build.hx.error.generic.i", ""), true);
	}
	
	private void showGenericError(String s)
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(lang.get("build.hx.error.generic"), lang.get("build.hx.error.generic.i", s), true);
	}
	
	private void showMessage(String msg, String smallMsg)
	{
		taskManager.hideProgress();
		MessageDialog.showGenericDialog(msg, smallMsg);
	}
	
	private void showError(String msg, String smallMsg)
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(msg, smallMsg);
	}
	
	private void showError(String msg, String smallMsg, boolean showGenerateLogsButton)
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(msg, smallMsg, showGenerateLogsButton);
	}
	
	private void showErrorWithTextArea(String msg, String smallMsg, String text)
	{
		taskManager.hideProgress();
		new MessageDialogWithTextArea("", msg, smallMsg, text);
	}
}

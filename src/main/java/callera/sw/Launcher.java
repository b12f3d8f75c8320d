package callera.sw;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.varia.LevelRangeFilter;
import org.apache.log4j.xml.DOMConfigurator;

import callera.sw.util.Loader;
import callera.thirdparty.misc.Version;

/**
 * The main entry point of Callera's Software Mode application.
 *
 */
public final class Launcher
{
    private Launcher()
    { }
    
    private static final Logger log = Logger.getLogger(Launcher.class);
    
    /** The Callera version in this toolset */
    public static final Version CALLERA_VERSION = new Version(3, 3, 2);

    /** The Callera game format that this toolset version uses for exporting */
    public static final Version GAME_FORMAT = new Version(3, 4, 0);
    
    /** The least supported game format (i.e. the earliest version that can be imported into this toolset version) */
    public static final Version LEAST_SUPPORTED_GAME_FORMAT = new Version(3, 4, 0);
    
    /** Default debug log format */
    public static final String DEBUG_LOG_FORMAT = "%d{ISO8601} %-5p [%t] %c (%F:%M:%L): %m%n";
    
    /**
     * The main entry point of Callera's Software Mode application.
     * 
     * @param args given arguments
     */
    public static void main(String[] args)
    {
        List<String> argsList = Arrays.asList(args);
        // The config path is relative, so the working directory must contain prefs. Configure
        // first, so that the log calls below go through it.
        DOMConfigurator.configure("prefs" + File.separator + "log4j.xml");
        
        log.info("Current Working Directory: " + System.getProperty("user.dir"));
        log.info("Invoked with arguments: " + argsList);
        
        // Change debug log layout
        if (argsList.contains("-debug"))
        {
            log.info("-debug: Log source location enabled.");
            Layout debugLayout = new PatternLayout(DEBUG_LOG_FORMAT);
            // The config must define appenders named sysout and syserr. log4j returns null for an
            // unknown name, and setLayout would then throw.
            Logger.getRootLogger().getAppender("sysout").setLayout(debugLayout);
            Logger.getRootLogger().getAppender("syserr").setLayout(debugLayout);
        }
        
        // Change console threshold to INFO
        if (argsList.contains("-info"))
        {
            Filter filter = Logger.getRootLogger().getAppender("sysout").getFilter();
            // Only a LevelRangeFilter can be lowered to INFO. Any other filter leaves the
            // threshold unchanged, with nothing logged.
            if (filter instanceof LevelRangeFilter)
            {
                log.info("-info: Console log level changed to INFO.");
                ((LevelRangeFilter) filter).setLevelMin(Level.INFO);
            }
        }
        
        // Registered before the splash and GUI start, so their failures reach the error dialog.
        UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler();
        uncaughtExceptionHandler.registerExceptionHandler();
        
        //Set the context class loader if none is set.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null)
            Thread.currentThread().setContextClassLoader(Launcher.class.getClassLoader());
        
        boolean isMac = System.getProperty("os.name").equals("Mac OS X");
        boolean isWindows = System.getProperty("os.name").startsWith("Windows");
        // Any OS other than Mac OS X and Windows is treated as Linux.
        boolean isLinux = !isMac && !isWindows;
        
        if (isMac)
        {
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Callera");
        }
        
        else if(isLinux)
        {
            // Disable Java 2D pixmap offscreen rendering
            System.setProperty("sun.java2d.pmoffscreen", "false");
            System.setProperty("sun.java2d.xrender", "false");
        }
        
        try
        {
            // An IOException from loading the splash is only logged, and SW.main never runs.
            Splash splash = Splash.displaySplashFirstTime(Loader.getResource("res/global/splash" + (isMac ? "-fancy.png" : ".png")));
            SW.main(splash); /* Run main GUI */
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
    }

}

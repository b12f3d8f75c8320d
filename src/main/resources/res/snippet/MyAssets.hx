package scripts;

import openfl.Assets;
import com.callera.Engine;
import com.callera.Input;

/**
 * The game's settings for this build, its controls, and the table of resources and scenes that the
 * engine loads at start-up.
 */
class MyAssets
{
	public static var stageWidth:Int = [WIDTH];
	public static var stageHeight:Int = [HEIGHT];
	public static var maxScale:Float = [MAXSCALE];
	public static var gameScale:Float = [GAMESCALE];
	public static var gameImageBase:String = "[SCALEGAME]";
	public static var always1x:Bool = [ALWAYS1X];
	public static var scaleMode:Int = [SCALEMODE];
	public static var stretchToFit:Bool = [AUTOSTRETCH];
	public static var scaleToFit1:Bool = [STF1];
	public static var scaleToFit2:Bool = [STF2];
	public static var scaleToFit3:Bool = [STF3];
	public static var startInFullScreen:Bool = [FULLSCREEN];
	public static var landscape:Bool = [ORIENTATION];
	public static var autorotate:Bool = [AUTOROTATE];
	public static var antialias:Bool = [ANTIALIAS];
	public static var pixelsnap:Bool = [PIXELSNAP];
	public static var startingScene:Int = [STARTINGSCENE];
	public static var physicsMode:Int = [PHYSICS];
	public static var releaseMode:Bool = [RELEASEMODE];
	public static var showConsole:Bool = [SHOWCONSOLE];
	public static var debugDraw:Bool = [SHOWDEBUG];
	public static var disableBackButton:Bool = [BACKBUTTON];
	public static var adsAtFirstPosition:Bool = [ADPOSITION];
	public static var whirlID:String = "[ADWHIRL]";
	public static var cpmstarID:String = "[CPMSTAR]";
	public static var newgroundsID:String = "[NEWGROUNDS]";
	public static var newgroundsKey:String = "[NEWGROUNDS2]";
	public static var androidPublicKey:String = "[ANDROID_PUBLIC_KEY]";
	public static var numResources:Int = [NUM_RESOURCES];
	public static var numScenes:Int = [NUM_SCENES];

	public static function setupControls():Void
	{
		[CONTROLS]
	}

	/**
	 * Fills the map with the images and font files by name, moving the loading bar from 15 to 90.
	 */
	public static function loadResources(resourceMap:Map<String, Dynamic>):Void
	{
		var i = 0;
		var increment = 75 / Math.max(1, numResources);
		[RESOURCES]
	}

	/**
	 * Fills the map with the scenes' names by ID, moving the loading bar from 90 to 100.
	 */
	public static function loadScenes(scenesXML:Map<Int, String>):Void
	{
		var i = 0;
		var increment = 10 / Math.max(1, numScenes);
		[SCENES]
	}
}

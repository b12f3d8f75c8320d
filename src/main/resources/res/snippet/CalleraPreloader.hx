package scripts;

import openfl.Lib;
import openfl.display.Loader;
import openfl.display.Sprite;
import openfl.events.Event;
import openfl.events.MouseEvent;
import openfl.net.URLRequest;
import openfl.text.TextField;
import openfl.utils.ByteArray;
import com.callera.Engine;

/**
 * The loading screen: a bar in a border over the background colour and image, with the site lock,
 * the author's link and the badge.
 */
class CalleraPreloader extends [PRELOADER_BASE_CLASS]
{
	public static var enabled:Bool = [PRELOADER];
	public static var wall:Bool = [WALL];
	public static var siteLocked:Bool = [SITE_LOCKED];
	public static var lockedTo:String = "[LOCK_URL]";
	public static var url:String = "[URL]";
	public static var postLoad:Int = [postLoad];
	public static var hasBackground:Bool = [BACKGROUND_IMAGE];

	private var gameScale:Float;
	private var borderThickness:Float;
	private var barWidth:Float;
	private var barHeight:Float;
	private var bar:Sprite;

	public function new()
	{
		super();

		gameScale = [scale];
		borderThickness = [borderThickness];
		barWidth = [barWidth];
		barHeight = [barHeight];

		graphics.beginFill([backgroundColor] & 0xFFFFFF);
		graphics.drawRect(0, 0, getWidth(), getHeight());
		graphics.endFill();

		if([imgOne]) showImage("preloader-bg", 0, 0);
		if([imgTwo] && wall) showImage("preloader-badge", 0, getHeight() - 40 * gameScale);

		var x = [barX] + [barOffsetX];
		var y = [barY] + [barOffsetY];
		graphics.beginFill([borderColor] & 0xFFFFFF);
		graphics.drawRect(x - borderThickness, y - borderThickness, barWidth + 2 * borderThickness, barHeight + 2 * borderThickness);
		graphics.beginFill([barBackgroundColor] & 0xFFFFFF);
		graphics.drawRect(x, y, barWidth, barHeight);
		graphics.endFill();

		bar = new Sprite();
		bar.graphics.beginFill([barColor] & 0xFFFFFF);
		bar.graphics.drawRect(0, 0, barWidth, barHeight);
		bar.graphics.endFill();
		bar.x = x;
		bar.y = y;
		bar.scaleX = 0;
		addChild(bar);

		if([siteLock] && pageURL().indexOf([lockURL]) < 0)
		{
			var t = new TextField();
			t.width = getWidth();
			t.text = "This game can only be played at " + [lockURL];
			addChild(t);
			return;
		}

		if([authorURL] != "")
		{
			buttonMode = true;
			addEventListener(MouseEvent.CLICK, function(_) Lib.getURL(new URLRequest([authorURL])));
		}

		[CUSTOM]
	}

	#if !mobile override #end public function getWidth():Float
	{
		return [stageWidth];
	}

	#if !mobile override #end public function getHeight():Float
	{
		return [stageHeight];
	}

	#if !mobile override #end public function onUpdate(bytesLoaded:Int, bytesTotal:Int):Void
	{
		bar.scaleX = bytesTotal > 0 ? bytesLoaded / bytesTotal : 0;
	}

	private static function pageURL():String
	{
		#if html5
		return js.Browser.location.href;
		#elseif flash
		return Lib.current.loaderInfo.url;
		#else
		return "";
		#end
	}

	/**
	 * Shows an image embedded as a resource: PNG bytes, or Base64 text on HTML5.
	 */
	private function showImage(name:String, x:Float, y:Float):Void
	{
		#if html5
		var text = haxe.Resource.getString(name);
		var bytes = text == null ? null : haxe.crypto.Base64.decode(text);
		#else
		var bytes = haxe.Resource.getBytes(name);
		#end

		if(bytes == null) return;

		var loader = new Loader();
		loader.loadBytes(ByteArray.fromBytes(bytes));
		loader.x = x;
		loader.y = y;
		loader.scaleX = loader.scaleY = gameScale;
		addChildAt(loader, 0);
	}

	[CUSTOM_IMPL]
}

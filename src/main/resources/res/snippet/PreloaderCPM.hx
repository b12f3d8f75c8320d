	/**
	 * Shows the CPMStar advert for the content spot, centred on the stage.
	 */
	private function showCPM():Void
	{
		#if flash
		var loader = new Loader();
		loader.contentLoaderInfo.addEventListener(Event.COMPLETE, function(_)
		{
			loader.x = ([WIDTH] - loader.width) / 2;
			loader.y = ([HEIGHT] - loader.height) / 2;
		});
		loader.load(new URLRequest("cpmstar.swf?contentspotid=[CODE]"));
		addChild(loader);
		#end
	}

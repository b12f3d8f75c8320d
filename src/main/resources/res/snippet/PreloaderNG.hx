	/**
	 * Shows the Newgrounds advert for the game's ID and key, centred on the stage.
	 */
	private function showNewgrounds():Void
	{
		#if flash
		var loader = new Loader();
		loader.contentLoaderInfo.addEventListener(Event.COMPLETE, function(_)
		{
			loader.x = ([WIDTH] - loader.width) / 2;
			loader.y = ([HEIGHT] - loader.height) / 2;
		});
		loader.load(new URLRequest("newgrounds.swf?id=[CODE]&key=[KEY]"));
		addChild(loader);
		#end
	}

	/**
	 * Plays the game's own loading SWF, embedded as the resource preloader-swf, in its box.
	 */
	private function showCustom():Void
	{
		#if flash
		var bytes = haxe.Resource.getBytes("preloader-swf");
		if(bytes == null) return;

		var loader = new Loader();
		loader.x = [SWFX];
		loader.y = [SWFY];
		loader.contentLoaderInfo.addEventListener(Event.COMPLETE, function(_)
		{
			loader.width = [SWFWIDTH];
			loader.height = [SWFHEIGHT];
		});
		loader.loadBytes(bytes.getData());
		scrollRect = new openfl.geom.Rectangle(0, 0, [WIDTH], [HEIGHT]);
		addChild(loader);
		#end
	}

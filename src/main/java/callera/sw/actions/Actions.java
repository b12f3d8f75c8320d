/*
 * Builds one table of editor actions and then switches them on and off as the editor's state
 * changes. Each action is an SAction made from a category string, a label looked up in the
 * language pack by the action's key, and an optional icon path. loadActions fills the table
 * returned by SW.get().getActions(), and every later helper reads from that same table through
 * getAction. loadActions therefore has to run first, or the lookup returns null and setEnabled
 * throws a NullPointerException. gameOpened and gameClosed flip the file, run, export and preview
 * actions as a pair, and gameClosed also calls allScenesClosed. Several of the document, scene,
 * library-selection and snippet helpers share menu.file.closemap, so its state is whatever the
 * most recent of them set.
 */
package callera.sw.actions;

import java.util.HashMap;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;

/*
 * Registry of the editor's named GUI actions, keyed by their language pack key.
 * The static helpers enable and disable groups of actions as games, scenes and snippets open and close.
 */
public final class Actions 
{
	/**
	 * Fetched once when the class loads and shared by add and by the kit-label lookups in
	 * gameOpened and gameClosed.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Maps each action key to its SAction. HashMap.put replaces the value on a repeated key, so
	 * when loadActions registers a key twice, the later call's category, label and icon are the
	 * ones kept.
	 */
	private final HashMap<String, SAction> actions;

	public Actions()
	{
		// Starts empty; entries only arrive through add, which the static addAction helpers reach
		// via SW.get().getActions().
		this.actions = new HashMap<String, SAction>();
	}
	
	/**
	 * The display text is the language pack's string for key, and the icon path goes to SAction
	 * unchanged. The key itself, not the translated text, is what get later looks up.
	 */
	private void add(String type, String key, String icon)
	{
		actions.put(key, new SAction(type, lang.get(key), icon));
	}
	
	/**
	 * Same as the three-argument add but without an icon, for text-only actions; an existing entry
	 * under the same key is replaced.
	 */
	private void add(String type, String key)
	{
		actions.put(key, new SAction(type, lang.get(key)));
	}
	
	/**
	 * Returns null for any key that was never registered. Callers here chain setEnabled straight
	 * onto the result, so a misspelled or unregistered key fails with a NullPointerException at
	 * the call site.
	 */
	public SAction get(String actionName)
	{
		return actions.get(actionName);
	}
	
	/**
	 * Forwards to the instance method add on SW.get().getActions(), which lets loadActions stay
	 * static while still writing into the instance the rest of the editor reads.
	 */
	private static void addAction(String type, String key, String icon)
	{
		SW.get().getActions().add(type, key, icon);
	}
	
	/**
	 * Icon-less counterpart of the helper above, routed the same way through SW.
	 */
	private static void addAction(String type, String key)
	{
		SW.get().getActions().add(type, key);
	}

	/**
	 * Every enable/disable helper in this class goes through here, so they all act on the table SW
	 * hands out, not on any Actions object a caller constructs separately.
	 */
	public static SAction getAction(String actionName)
	{
		return SW.get().getActions().get(actionName);
	}
	
	/**
	 * Registers every editor action in one pass, grouped by the comments below. The first argument
	 * is the category string handed to SAction, such as menu.file, menu.sb or tools.type; a few
	 * background and sound actions pass an empty category. Entries go in with put, so calling this
	 * again replaces each SAction object, and references obtained earlier no longer match what
	 * getAction returns.
	 */
	public static void loadActions()
	{
		//========================================================
		//Progress
		
		addAction("progress", "progress");
		
		//==========================================
		//Status Bar
		addAction("statusbar", "statusbar");
		
		//==========================================
		
		//Tools
		addAction("tools.type", "tools.select", "res/toolbox/select.png");
		// Tool actions share the tools.type category; icon paths are relative resource paths such
		// as res/toolbox/pencil.png and are passed to SAction as given.
		addAction("tools.type", "tools.pencil", "res/toolbox/pencil.png");		
		addAction("tools.type", "tools.rectangle", "res/toolbox/rectangle.png");
		addAction("tools.type", "tools.eraser", "res/toolbox/eraser.png");
		addAction("tools.type", "tools.fill", "res/toolbox/fill.png");
		addAction("tools.type", "tools.picker", "res/toolbox/eyedropper.png");

		// tools.region and tools.terrain.region are separate keys with their own icons, and the
		// box, circle and poly region tools below keep the same split.
		addAction("tools.type", "tools.region", "res/toolbox/region.png");
		addAction("tools.type", "tools.terrain.region", "res/toolbox/terrain_region.png");
		addAction("tools.type", "tools.camera", "res/toolbox/camera.png");
		addAction("tools.type", "tools.path", "res/toolbox/path.png");
		
		addAction("tools.type", "tools.inscol", "res/toolbox/ins_col.png");
		addAction("tools.type", "tools.insrow", "res/toolbox/ins_row.png");
		addAction("tools.type", "tools.delcol", "res/toolbox/del_col.png");
		addAction("tools.type", "tools.delrow", "res/toolbox/del_row.png");
		
		addAction("tools.type", "tools.stick", "res/toolbox/joint-stick.png");
		addAction("tools.type", "tools.hinge", "res/toolbox/joint-hinge.png");
		addAction("tools.type", "tools.sliding", "res/toolbox/joint-sliding.png");
		
		addAction("tools.type", "tools.region.box", "res/region/rect.png");
		addAction("tools.type", "tools.region.circle", "res/region/circle.png");
		addAction("tools.type", "tools.region.poly", "res/region/polygon.png");

		addAction("tools.type", "tools.terrain.region.box", "res/region/terrain_rect.png");
		addAction("tools.type", "tools.terrain.region.circle", "res/region/terrain_circle.png");
		addAction("tools.type", "tools.terrain.region.poly", "res/region/terrain_polygon.png");
		
		// tools.capture uses res/common/camera.png, the same path as the second tools.camera
		// registration below.
		addAction("tools.type", "tools.capture", "res/common/camera.png");
		addAction("tools.type", "tools.effects", "res/toolbox/layer-effects.png");
		
		addAction("tools.type", "tools.grid", "res/toolbox/grid.png");
		addAction("tools.type", "tools.grid.edit", "res/toolbox/grid-edit.png");
		
		addAction("tools.type", "tools.screen", "res/toolbox/screen.png");
		addAction("tools.type", "tools.autoSnap", "res/toolbox/magnet.png");
		addAction("tools.type", "tools.anim", "res/toolbox/anim-play.png");
		
		addAction("tools.type", "tools.alllayers", "res/toolbox/all-layers.png");
		addAction("tools.type", "tools.onelayer", "res/toolbox/one-layer.png");
		
		addAction("tools.type", "tools.all", "res/toolbox/all-things.png");
		addAction("tools.type", "tools.tiles", "res/toolbox/tiles.png");
		addAction("tools.type", "tools.actors", "res/toolbox/actors.png");
		addAction("tools.type", "tools.joints", "res/toolbox/joint-stick.png");
		addAction("tools.type", "tools.regions", "res/toolbox/region.png");
		addAction("tools.type", "tools.terrain.regions", "res/toolbox/terrain_region.png");
		
		addAction("tools.type", "tools.zoom.in", "res/toolbox/magnifier-zoom-in.png");
		addAction("tools.type", "tools.zoom.out", "res/toolbox/magnifier-zoom-out.png");
		addAction("tools.type", "tools.zoom.actual", "res/toolbox/magnifier-zoom-actual.png");

		// tools.camera was already registered above with res/toolbox/camera.png. This put replaces
		// that entry, so the camera tool ends up with res/common/camera.png.
		addAction("tools.type", "tools.camera", "res/common/camera.png");
		// Within this run of tool registrations, tools.sprops is the only one filed under
		// menu.scene instead of tools.type.
		addAction("menu.scene", "tools.sprops", "res/toolbox/edit.png");
		addAction("tools.type", "tools.snippets", "res/toolbox/snippet.png");

		//View
		addAction("menu.view", "mod.properties", "res/main/properties.png");
		// These actions carry the menu.view category but use mod. keys, so lookups must use
		// mod.properties and the like, not menu.view names.
		addAction("menu.view", "mod.palette", "res/main/palette.png");
		addAction("menu.view", "mod.history", "res/main/history.png");
		addAction("menu.view", "mod.layers", "res/main/layers.png");
		addAction("menu.view", "mod.game", "res/main/game.png");
		addAction("menu.view", "mod.scenes", "res/main/maps.png");
		
		// New
		addAction("menu.file", "menu.file.new.scene", "res/menu/file/new/map.png");
		// Apart from menu.file.new.game, every menu.file.new key here is enabled by gameOpened and
		// disabled by gameClosed. menu.file.new.game is handled the other way round by both
		// methods.
		addAction("menu.file", "menu.file.new.game", "res/menu/file/new/game.png");
		addAction("menu.file", "menu.file.new.actor", "res/menu/file/new/actor.png");
		addAction("menu.file", "menu.file.new.bg", "res/menu/file/new/bg.png");
		addAction("menu.file", "menu.file.new.font", "res/menu/file/new/font.png");
		addAction("menu.file", "menu.file.new.effect", "res/menu/file/new/effect.png");
		addAction("menu.file", "menu.file.new.snippet", "res/menu/file/new/snippet.png");
		addAction("menu.file", "menu.file.new.sound", "res/menu/file/new/sound.png");
		addAction("menu.file", "menu.file.new.tset", "res/menu/file/new/tset.png");
		addAction("menu.file", "menu.file.new.rpack", "res/menu/file/new/pack.png");
		
		//File
		addAction("menu.file", "menu.file.import");
		// library.settings carries the menu.file category even though its key has no menu.file
		// prefix; gameOpened and gameClosed toggle it together with menu.file.import.
		addAction("menu.file", "library.settings");
		// In this block only gameopen, savegame and prefs get icons; the rest are text-only.
		addAction("menu.file", "menu.file.gameopen", "res/menu/file/game_open.png");
		addAction("menu.file", "menu.file.sceneopen");
		addAction("menu.file", "menu.file.open");
		addAction("menu.file", "menu.file.close");
		addAction("menu.file", "menu.file.closemap");
		addAction("menu.file", "menu.file.closeall");
		addAction("menu.file", "menu.file.savegame", "res/menu/file/game_saveall.png");
		addAction("menu.file", "menu.file.saveas");
		addAction("menu.file", "menu.file.importgame");
		addAction("menu.file", "menu.file.exportgame");
		addAction("menu.file", "menu.file.saveaskit");
		addAction("menu.file", "menu.file.saveasmobile");
		addAction("menu.file", "menu.file.reload");
		addAction("menu.file", "menu.file.prefs", "res/menu/file/prefs.png");
		// Enabled by gameOpened only when the session's signin flag is true; gameClosed leaves it
		// as it was.
		addAction("menu.file", "menu.file.feedback");
		addAction("menu.file", "menu.file.signin");
		addAction("menu.file", "menu.file.signout");
		
		//Run
		addAction("menu.file", "menu.file.preview");
		// preview and previewb are the two run actions that gameOpened enables and gameClosed
		// disables directly; the per-device preview keys are toggled in a separate run of calls in
		// both methods.
		addAction("menu.file", "menu.file.previewb");
		addAction("menu.file", "menu.file.preview.monitor");
		addAction("menu.file", "menu.file.preview.debugdraw");
		addAction("menu.file", "menu.file.preview.ios.sim");
		// Among the iOS simulator keys, only preview.ios.sim and preview.ios.device are toggled by
		// gameOpened and gameClosed; the iphone, iphone.retina and ipad variants are not.
		addAction("menu.file", "menu.file.preview.ios.sim.iphone");
		addAction("menu.file", "menu.file.preview.ios.sim.iphone.retina");
		addAction("menu.file", "menu.file.preview.ios.sim.ipad");	
		addAction("menu.file", "menu.file.preview.ios.device");		
		addAction("menu.file", "menu.file.preview.haxe.flash");
		addAction("menu.file", "menu.file.preview.haxe.flash.browser");
		addAction("menu.file", "menu.file.preview.haxe.ios");
		addAction("menu.file", "menu.file.preview.haxe.ipad");
		addAction("menu.file", "menu.file.preview.haxe.ios.retina");
		addAction("menu.file", "menu.file.preview.haxe.ios.device");
	    // menu.file.preview.haxe.android is registered again a few lines down with the same
	    // category and no icon, and that second put replaces this entry with an equivalent
	    // SAction.
	    addAction("menu.file", "menu.file.preview.haxe.android");
	    addAction("menu.file", "menu.file.preview.haxe.app");
		addAction("menu.file", "menu.file.preview.haxe.html5");
		addAction("menu.file", "menu.file.preview.haxe.android");
		
		//Publish
		addAction("menu.file", "menu.file.clean");
		// clean, clean.graphics and publish are toggled with the game by gameOpened and
		// gameClosed, while update and updatel are not touched by the lifecycle helpers here.
		addAction("menu.file", "menu.file.clean.graphics");
		addAction("menu.file", "menu.file.update");
		addAction("menu.file", "menu.file.updatel");
		addAction("menu.file", "menu.file.publish");
		
		//Export
		addAction("menu.file", "menu.file.export.flash");
		// gameOpened treats export keys in three groups. flash, html5 and chrome are enabled
		// outright. The per-OS desktop targets depend on both the host OS and sign-in. The rest
		// depend on sign-in alone.
		addAction("menu.file", "menu.file.export.html5");
		addAction("menu.file", "menu.file.export.ios");
		addAction("menu.file", "menu.file.export.droid");
		addAction("menu.file", "menu.file.export.xcode");	
		addAction("menu.file", "menu.file.export.windows");
		addAction("menu.file", "menu.file.export.windows.single");	
		addAction("menu.file", "menu.file.export.windows8.native");
		addAction("menu.file", "menu.file.export.windows8.html5");
		addAction("menu.file", "menu.file.export.mac");
		addAction("menu.file", "menu.file.export.mac.store");
		addAction("menu.file", "menu.file.export.linux");
		addAction("menu.file", "menu.file.export.chrome");
		addAction("menu.file", "menu.file.export.arcade");
		addAction("menu.file", "menu.file.export.forge");
		// The three debug keys are enabled by gameOpened regardless of sign-in, unlike most export
		// targets.
		addAction("menu.file", "menu.file.debug.standalone");
		addAction("menu.file", "menu.file.debug.ios");
		addAction("menu.file", "menu.file.debug.android");

		//Android
		addAction("menu.file", "menu.file.android.ddms");
		addAction("menu.file", "menu.file.android.reinstall");
        // The Android, Windows, Cppia, log, cache and reveal maintenance actions that follow are
        // outside the game lifecycle toggling, except reveal.this, which follows the open game.
        addAction("menu.file", "menu.file.android.jdk");

		//Windows
		addAction("menu.file", "menu.file.windows.reinstallvs");

		//Cppia
		addAction("menu.file", "menu.file.cppia.rebuild");

		//Crush the Bugs!
		addAction("menu.file", "menu.file.crush");
		
		//Logs
		addAction("menu.file", "menu.file.logs");
		addAction("menu.file", "menu.file.logs.show");
		addAction("menu.file", "menu.file.logs.clear");

		//Clear Cache
		addAction("menu.file", "menu.file.clearcache");
		
		//Reveal
		addAction("menu.file", "menu.file.reveal.workspace");
		addAction("menu.file", "menu.file.reveal.games");
		addAction("menu.file", "menu.file.reveal.this");

		addAction("menu.file", "menu.file.testbrowser");

		addAction("menu.file", "menu.file.exit");

		// Edit
		addAction("menu.edit", "menu.edit.undo", "res/menu/edit/undo.png");
		// The edit actions from undo through sendforward, plus actortype, are disabled by
		// allScenesClosed; no method in this class enables them.
		addAction("menu.edit", "menu.edit.redo", "res/menu/edit/redo.png");
		addAction("menu.edit", "menu.edit.cut", "res/menu/edit/cut.png");
		addAction("menu.edit", "menu.edit.copy", "res/menu/edit/copy.png");
		addAction("menu.edit", "menu.edit.paste", "res/menu/edit/paste.png");
		addAction("menu.edit", "menu.edit.delete", "res/menu/edit/delete.png");
		addAction("menu.edit", "menu.edit.find", "res/menu/edit/find.png");
		addAction("menu.edit", "menu.edit.group");
		addAction("menu.edit", "menu.edit.ungroup");
		addAction("menu.edit", "menu.edit.sendtoback");
		addAction("menu.edit", "menu.edit.sendtofront");
		addAction("menu.edit", "menu.edit.sendback");
		addAction("menu.edit", "menu.edit.sendforward");
		addAction("menu.edit", "menu.edit.actortype");
		addAction("menu.edit", "menu.edit.actorbehavior");
		
		// Scene
		addAction("menu.scene", "menu.scene.props");
		
		// Window
		addAction("menu.window", "menu.view.prevtab");
		// prevtab and nexttab use menu.view keys but are filed under menu.window.
		addAction("menu.window", "menu.view.nexttab");
		addAction("menu.window", "menu.window.show.forgecenter");
		addAction("menu.window", "menu.window.toolbar");
		addAction("menu.window", "sb.answers");
		
		// Extensions
		addAction("menu.file", "menu.extensions.main");
		// The extension actions use the menu.file category though their keys start with
		// menu.extensions.
		addAction("menu.file", "menu.extensions.get");
		
		// Help
		addAction("menu.help", "menu.help.tour");
		// Several help actions use sb. keys while sitting in the menu.help category.
		addAction("menu.help", "sb.help.toggle");
		addAction("menu.help", "sb.help.call");
		addAction("menu.help", "sb.chat.toggle");
		addAction("menu.help", "sb.help.wiki");		
		addAction("menu.help", "sb.help.crashcourse");
		addAction("menu.help", "sb.help.faq");
		addAction("menu.help", "sb.help.faq.mobile");
		addAction("menu.help", "menu.help.about");
		
		// Library resources
		addAction("menu.gameedit", "library.menu.edit", "res/menu/edit/edit.png");
		// The game_* selection helpers toggle library.menu.edit, delete and create; default and
		// duplicate are left alone by them.
		addAction("menu.gameedit", "library.menu.delete", "res/menu/edit/delete.png");
		addAction("menu.gameedit", "library.menu.create", "res/menu/edit/add.png");
		addAction("menu.gameedit", "library.menu.default", "res/menu/edit/default.png");
		addAction("menu.gameedit", "library.menu.duplicate");
		
		// Actors
		addAction("menu.sprite", "sprite.menu.create", "res/sprite/add.png");
		// All actor sprite actions use menu.sprite; the flip and rotate entries point at shared
		// res/common icons.
		addAction("menu.sprite", "sprite.menu.import", "res/sprite/import.png");
		addAction("menu.sprite", "sprite.menu.delete", "res/sprite/delete.png");
		addAction("menu.sprite", "sprite.properties", "res/sprite/edit.png");
		addAction("menu.sprite", "sprite.menu.default", "res/sprite/m_default.png");
		addAction("menu.sprite", "sprite.menu.duplicate", "res/sprite/copy.png");
		addAction("menu.sprite", "sprite.menu.flip.horiz", "res/common/flip-horiz.png");
		addAction("menu.sprite", "sprite.menu.flip.vert", "res/common/flip-vert.png");
		addAction("menu.sprite", "sprite.menu.rotcw", "res/common/rotate-cw.png");
		addAction("menu.sprite", "sprite.menu.rotccw", "res/common/rotate-ccw.png");
		
		// Actor Frames
		addAction("menu.sprite", "sprite.menu.copy", "res/sprite/copy.png");
		// Frame actions share menu.sprite with the sprite actions above. editframe.pencyl,
		// editframes.pencyl and paintimage all point at res/sprite/paint.png.
		addAction("menu.sprite", "sprite.menu.paste", "res/sprite/paste.png");
		addAction("menu.sprite", "sprite.menu.back", "res/sprite/back.png");
		addAction("menu.sprite", "sprite.menu.forward", "res/sprite/forward.png");
		addAction("menu.sprite", "sprite.menu.addframe", "res/sprite/create.png");
		addAction("menu.sprite", "sprite.menu.editframe.pencyl", "res/sprite/paint.png");
		addAction("menu.sprite", "sprite.menu.editframes.pencyl", "res/sprite/paint.png");
		addAction("menu.sprite", "sprite.menu.addframe.pencyl", "res/sprite/paintadd.png");
		addAction("menu.sprite", "sprite.menu.editframe", "res/sprite/edit.png");
		addAction("menu.sprite", "sprite.menu.removeframe", "res/sprite/delete.png");
		addAction("menu.sprite", "sprite.menu.paintimage", "res/sprite/paint.png");
		addAction("menu.sprite", "sprite.menu.vpaintimage", "res/sprite/vpaint.png");
		addAction("menu.sprite", "sprite.menu.changeimage", "res/sprite/change.png");
		// pasteimage is the only frame action registered without an icon.
		addAction("menu.sprite", "sprite.menu.pasteimage");
		addAction("menu.sprite", "sprite.anim.add.import", "res/sprite/importimages.png");
		
		// Tileset Tiles
		addAction("menu.tileset", "tset.tile.create", "res/tileset/tiles-add.png");
		// The tile editing actions use menu.tileset and all have icons, while the row and column
		// actions further down are text-only.
		addAction("menu.tileset", "tset.tile.modify", "res/tileset/tiles-replace.png");
		addAction("menu.tileset", "tset.tile.modify.external", "res/tileset/tiles-edit-image.png");
		addAction("menu.tileset", "tset.tile.resize", "res/tileset/tiles-resize.png");
		addAction("menu.tileset", "tset.tile.select", "res/tileset/tiles-select.png");	
		addAction("menu.tileset", "tset.tile.move", "res/tileset/tiles-move.png");
		
		// Tileset
		addAction("menu.tileset", "tset.menu.import", "res/tileset/import.png");
		addAction("menu.tileset", "tset.properties", "res/tileset/edit.png");
		addAction("menu.tileset", "tset.menu.addframe", "res/tileset/importimage.png");
		addAction("menu.tileset", "tset.menu.editframe", "res/tileset/edit.png");
		addAction("menu.tileset", "tset.menu.removeframe", "res/tileset/delete.png");
		addAction("menu.tileset", "tset.anim.add.import", "res/tileset/importimages.png");
		
		// Tileset Rows and Columns
		addAction("menu.tileset", "tset.col.add.before");
		addAction("menu.tileset", "tset.col.add.after");
		addAction("menu.tileset", "tset.col.delete");
		addAction("menu.tileset", "tset.col.duplicate");
		addAction("menu.tileset", "tset.row.add.before");
		addAction("menu.tileset", "tset.row.add.after");
		addAction("menu.tileset", "tset.row.delete");
		addAction("menu.tileset", "tset.row.duplicate");
		
		// Tileset Shape Editor
		addAction("tools.type", "tset.shapes.add", "res/common/plus.png");
		addAction("tools.type", "tset.shapes.remove", "res/common/minus.png");
		addAction("tools.type", "tset.shapes.edit", "res/common/edit.png");
		
		// Tileset Points
		addAction("tools.type", "tset.poly.add", "res/common/plus.png");
		addAction("tools.type", "tset.poly.remove", "res/common/minus.png");
		
		// Actor Snippets
		addAction("menu.actor", "actor.snippet.edit", "res/snippet/edit.png");
		addAction("menu.actor", "actor.snippet.delete", "res/snippet/delete.png");
		addAction("menu.actor", "actor.snippet.add", "res/snippet/add.png");
		
		// Actor Snippet Instances
		addAction("menu.actor", "actor.snippet.instance.add", "res/snippet/add.png");
		addAction("menu.actor", "actor.snippet.instance.open", "res/snippet/edit.png");
		addAction("menu.actor", "actor.snippet.instance.delete", "res/snippet/delete.png");
		addAction("menu.actor", "actor.snippet.instance.reset", "res/snippet/reset.png");
		// toggle.e and toggle.d are distinct keys sharing one toggle icon.
		addAction("menu.actor", "actor.snippet.instance.toggle.e", "res/snippet/toggle.png");
		addAction("menu.actor", "actor.snippet.instance.toggle.d", "res/snippet/toggle.png");
		
		// Scene Snippet Instances
		addAction("menu.actor", "scene.snippet.instance.add", "res/snippet/add.png");
		addAction("menu.actor", "scene.snippet.instance.open", "res/snippet/edit.png");
		addAction("menu.actor", "scene.snippet.instance.import", "res/snippet/import.png");
		addAction("menu.actor", "scene.snippet.instance.delete", "res/snippet/delete.png");
		
		// Actor Properties
		addAction("menu.actor", "actor.props", "res/snippet/edit.png");
		addAction("menu.actor", "actor.rename", "res/snippet/rename.png");
		addAction("menu.actor", "actor.regroup", "res/snippet/edit.png");
		addAction("menu.actor", "actor.sprite.choose", "res/snippet/edit.png");
		addAction("menu.actor", "actor.physics", "res/snippet/physics.png");
		
		// Background editors
		addAction("", "bg.rename", "res/bg/edit.png");
		addAction("", "bg.resize", "res/bg/resize.png");
		addAction("", "bg.scroll", "res/bg/scroll.png");
		addAction("", "bg.preview", "res/bg/preview.png");
		
		// Sounds.
		addAction("", "sound.rename.title", "res/common/rename.png");
		// The mp3 and ogg choosers share res/sound/open.png.
		addAction("", "sound.choose.mp3", "res/sound/open.png");
		addAction("", "sound.choose.ogg", "res/sound/open.png");
	
		//Scenes
		addAction("menu.scene", "scene.edit", "res/menu/edit/edit.png");
		// scene.edit, scene.delete and scene.create reuse the same res/menu/edit icons as
		// library.menu.edit, delete and create.
		addAction("menu.scene", "scene.delete", "res/menu/edit/delete.png");
		addAction("menu.scene", "scene.create", "res/menu/edit/add.png");
		addAction("menu.scene", "scene.layer.properties", "res/common/edit.png");
		addAction("menu.scene", "scene.layer.new", "res/common/plus.png");		
		// Layer, background and foreground list actions reuse the common plus, minus, edit and
		// arrow icons.
		addAction("menu.scene", "scene.layer.newtilelayer", "res/main/layers.png");
		addAction("menu.scene", "scene.layer.newbackgroundlayer", "res/libraries/background.png");
		addAction("menu.scene", "scene.layer.delete", "res/common/minus.png");		
		addAction("menu.scene", "scene.layer.up", "res/common/up_arrow.png");
		addAction("menu.scene", "scene.layer.down", "res/common/down_arrow.png");
		addAction("menu.scene", "scene.layer.editbackground", "res/common/properties-small.png");
		addAction("menu.scene", "scene.background.create", "res/common/plus.png");
		addAction("menu.scene", "scene.background.edit", "res/common/edit.png");
		addAction("menu.scene", "scene.foreground.edit", "res/common/edit.png");
		addAction("menu.scene", "scene.background.new", "res/common/plus.png");
		addAction("menu.scene", "scene.background.delete", "res/common/minus.png");
		addAction("menu.scene", "scene.background.up", "res/common/up_arrow.png");
		addAction("menu.scene", "scene.background.down", "res/common/down_arrow.png");	
		addAction("menu.scene", "scene.foreground.new", "res/common/plus.png");
		addAction("menu.scene", "scene.foreground.delete", "res/common/minus.png");
		addAction("menu.scene", "scene.foreground.up", "res/common/up_arrow.png");
		addAction("menu.scene", "scene.foreground.down", "res/common/down_arrow.png");
		
		//Snippet editor
		addAction("menu.sb", "sb.mode.vars", "res/sb/vars.png");
		// Snippet editor actions use menu.sb and borrow the main editor's file and edit icons;
		// sb.file.saveall, for one, uses the same res/menu/file/game_saveall.png as
		// menu.file.savegame.
		addAction("menu.sb", "sb.mode.props", "res/snippet/m_edit.png");

		addAction("menu.sb", "sb.file.new", "res/menu/file/new/snippet.png");
		addAction("menu.sb", "sb.file.open", "res/menu/file/game_open.png");
		addAction("menu.sb", "sb.file.recent");
		// The sb.file save, close, edit and find actions here, with sb.file.select and
		// sb.run.check, are the ones snippetOpened enables and allSnippetsClosed disables.
		addAction("menu.sb", "sb.file.close");
		addAction("menu.sb", "sb.file.closeall");
		addAction("menu.sb", "sb.file.save", "res/menu/file/game_save.png");
		addAction("menu.sb", "sb.file.saveas", "res/menu/file/game_saveas.png");
		addAction("menu.sb", "sb.file.saveall", "res/menu/file/game_saveall.png");

		addAction("menu.sb", "sb.file.style");
		addAction("menu.sb", "sb.file.shortcut");
		
		addAction("menu.sb", "sb.file.exit");

		addAction("menu.sb", "sb.file.undo", "res/menu/edit/undo.png");
		addAction("menu.sb", "sb.file.redo", "res/menu/edit/redo.png");

		addAction("menu.sb", "sb.file.cut", "res/menu/edit/cut.png");
		addAction("menu.sb", "sb.file.copy", "res/menu/edit/copy.png");
		addAction("menu.sb", "sb.file.paste", "res/menu/edit/paste.png");
		addAction("menu.sb", "sb.file.delete", "res/menu/edit/delete.png");
		addAction("menu.sb", "sb.file.select");
		
		addAction("menu.sb", "sb.file.find", "res/menu/edit/find.png");
		addAction("menu.sb", "sb.file.replace", "res/menu/edit/replace.png");
		
		addAction("menu.sb", "sb.mode.snippets", "res/common/edit.png");
		addAction("menu.sb", "sb.run.check", "res/menu/edit/check.png");
		addAction("menu.sb", "sb.run.refresh", "res/menu/edit/refresh.png");
		
		// sb.help.javadoc is grouped with the snippet editor but filed under menu.game.
		addAction("menu.game", "sb.help.javadoc", "res/menu/edit/help.png");

		//Scripting Variable Definitions
		addAction("menu.sb", "sb.var.add", "res/common/plus.png");
		addAction("menu.sb", "sb.var.remove", "res/common/minus.png");
		addAction("menu.sb", "sb.var.default", "res/common/edit.png");
		addAction("menu.sb", "sb.var.up", "res/common/up_arrow.png");
		addAction("menu.sb", "sb.var.down", "res/common/down_arrow.png");
		
		// Custom block blanks
		addAction("menu.sb", "byob.blank.add", "res/common/plus.png");
		addAction("menu.sb", "byob.blank.remove", "res/common/minus.png");
		
		//Design Mode
		addAction("menu.sb", "sb.design.events.show");
		addAction("menu.sb", "sb.design.events.next");
		addAction("menu.sb", "sb.design.events.prev");
		
		addAction("menu.sb", "sb.design.toggle.palette");
		addAction("menu.sb", "sb.design.arrange");
		addAction("menu.sb", "sb.design.toggle.events");
		
		// capture and capture2 are separate keys sharing the camera icon.
		addAction("menu.sb", "sb.design.code", "res/common/preview.png");
		addAction("menu.sb", "sb.design.capture", "res/common/camera.png");
		addAction("menu.sb", "sb.design.capture2", "res/common/camera.png");
		addAction("menu.sb", "sb.design.clean");
		addAction("menu.sb", "sb.design.reset");
		
		addAction("menu.sb", "sb.design.show.palette");
		addAction("menu.sb", "sb.design.show.attributes");
		addAction("menu.sb", "sb.design.show.favorites");
		
		//Variables mode
		addAction("menu.sb", "vars.add", "res/common/blank.png");
		// The three vars actions all point at res/common/blank.png.
		addAction("menu.sb", "vars.remove", "res/common/blank.png");
		addAction("menu.sb", "vars.edit", "res/common/blank.png");
		
		// vars.add is registered a second time with identical arguments; put swaps in a fresh
		// SAction, and the map still holds one entry for the key.
		addAction("menu.sb", "vars.add", "res/common/blank.png");
		
		//Game Center
		addAction("menu.game", "groups.create", "res/snippet/add.png");
		// groups.create and cgroups.create are separate keys with the same add icon; input.apply
		// has none.
		addAction("menu.game", "cgroups.create", "res/snippet/add.png");
		addAction("menu.game", "input.apply");
		
		//Actions for shape editor
		addAction("menu.sprite", "shape.add.box", "res/shape/add_box.png");
		// Shape editor actions use menu.sprite with icons under res/shape.
		addAction("menu.sprite", "shape.add.poly", "res/shape/add_poly.png");
		addAction("menu.sprite", "shape.add.circle", "res/shape/add_circle.png");
		addAction("menu.sprite", "shape.rename", "res/shape/rename.png");
		addAction("menu.sprite", "shape.remove", "res/shape/remove.png");
		addAction("menu.sprite", "shape.editphys", "res/shape/physics.png");
		
		//Joints
		addAction("tools.type", "joint.edit.general", "res/joints/general.png");
		// Every joint editing page except general shares res/joints/advanced.png.
		addAction("tools.type", "joint.edit.stick", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.hinge.limit", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.hinge.motor", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.slide.limit", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.slide.motor", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.direction", "res/joints/advanced.png");
		
		//Physics Properties
		addAction("tools.type", "physics.general", "res/physics/general.png");
		// All five physics pages and the three scripting-variable categories below use
		// res/physics/general.png.
		addAction("tools.type", "physics.damping", "res/physics/general.png");
		addAction("tools.type", "physics.material", "res/physics/general.png");
		addAction("tools.type", "physics.mass", "res/physics/general.png");
		addAction("tools.type", "physics.mode", "res/physics/general.png");

		//Scripting Variables
		addAction("tools.type", "sb.var.cat.general", "res/physics/general.png");
		addAction("tools.type", "sb.var.cat.dropdown", "res/physics/general.png");
		addAction("tools.type", "sb.var.cat.range", "res/physics/general.png");
		
		//Fonts
		addAction("tools.type", "font.cat.style", "res/fonts/style.png");
		// The font category pages have icons; addchar, editimg and importimg are text-only.
		addAction("tools.type", "font.cat.color", "res/common/color.png");
		addAction("tools.type", "font.cat.fx", "res/fonts/fx.png");
		addAction("tools.type", "font.addchar");
		addAction("tools.type", "font.editimg");
		addAction("tools.type", "font.importimg");
		
		//Preloaders
		addAction("tools.type", "loader.cat.main", "res/common/settings.png");
		addAction("tools.type", "loader.cat.style", "res/fonts/fx.png");
		addAction("tools.type", "loader.cat.bar", "res/libraries/preloader.png");
		addAction("tools.type", "loader.cat.color", "res/common/color.png");
		
		//Game Settings
		addAction("tools.type", "general.pages.main", "res/common/settings.png");
		addAction("tools.type", "general.pages.screen", "res/libraries/image.png");
		addAction("tools.type", "general.pages.other", "res/libraries/target.png");
		
		// desktop.pages.mac uses res/global/exe-mini.png, the same icon as web.pages.services.
		addAction("tools.type", "desktop.pages.mac", "res/global/exe-mini.png");
		addAction("tools.type", "desktop.pages.windows", "res/global/win-mini.png");
		
		addAction("tools.type", "web.pages.main", "res/common/settings.png");
		addAction("tools.type", "web.pages.services", "res/global/exe-mini.png");
		addAction("tools.type", "web.pages.splash", "res/libraries/preloader.png");
		
		addAction("tools.type", "mobile.pages.logo", "res/libraries/image.png");
		addAction("tools.type", "mobile.pages.touch", "res/libraries/touch.png");
		addAction("tools.type", "mobile.pages.joystick", "res/libraries/control.png");
		addAction("tools.type", "mobile.pages.version", "res/libraries/target.png");		
		addAction("tools.type", "mobile.pages.money", "res/libraries/money.png");
		addAction("tools.type", "mobile.pages.certs", "res/libraries/key.png");
		// certs and certs2 are separate keys sharing the key icon.
		addAction("tools.type", "mobile.pages.certs2", "res/libraries/key.png");
		
		//Atlas
		addAction("tools.type", "atlas.pages.main", "res/libraries/atlas.png");
		// Atlas page and management actions are all registered as tools.type.
		addAction("tools.type", "atlas.pages.resources", "res/libraries/box.png");
		addAction("tools.type", "atlas.pages.scenes", "res/libraries/scene.png");
		addAction("tools.type", "atlas.pages.prefs", "res/common/settings.png");
		
		addAction("tools.type", "atlas.manage.right", "res/common/right.png");
		addAction("tools.type", "atlas.manage.left", "res/common/left.png");
		
		addAction("tools.type", "atlas.main.add", "res/common/plus.png");
		addAction("tools.type", "atlas.main.remove", "res/common/minus.png");	
		
		//Used by list related attributes
		addAction("tools.type", "list.add", "res/common/plus.png");
		// list.import is the only list or map action with a file-open icon.
		addAction("tools.type", "list.remove", "res/common/minus.png");
		addAction("tools.type", "list.up", "res/common/up_arrow.png");
		addAction("tools.type", "list.down", "res/common/down_arrow.png");
		addAction("tools.type", "list.import", "res/common/list_open.png");		
		
		//Used by map related attributes
		addAction("tools.type", "map.add", "res/common/plus.png");
		addAction("tools.type", "map.remove", "res/common/minus.png");	
		
		//Upgrade
		addAction("menu.file", "menu.upgrade.pro");
		// The upgrade actions close the registration pass as text-only menu.file entries.
		addAction("menu.file", "menu.upgrade.ios");
	}
	
	/**
	 * Puts the menus into the no-game state. It refreshes the run and publish menus, disables
	 * everything that needs an open game, re-enables new.game and gameopen, and resets the kit
	 * conversion label. It then closes the forge center, calls initTestGame on the toolbar and
	 * finally calls allScenesClosed. trulyClosing only decides whether the extension manager is
	 * detached from the game.
	 */
	public static void gameClosed(boolean trulyClosing)
	{
		SW.get().getMenu().refreshRunPublishMenus();
		
		// These two are the only actions this method turns on; every other setEnabled call here,
		// and in allScenesClosed, passes false.
		getAction("menu.file.new.game").setEnabled(true);
		getAction("menu.file.gameopen").setEnabled(true);
		getAction("menu.file.new.scene").setEnabled(false);
		getAction("menu.file.new.actor").setEnabled(false);
		getAction("menu.file.new.bg").setEnabled(false);
		getAction("menu.file.new.font").setEnabled(false);
		getAction("menu.file.new.effect").setEnabled(false);
		getAction("menu.file.new.snippet").setEnabled(false);
		getAction("menu.file.new.sound").setEnabled(false);
		getAction("menu.file.new.tset").setEnabled(false);
		getAction("menu.file.new.rpack").setEnabled(false);
		getAction("menu.file.open").setEnabled(false);
		getAction("menu.file.sceneopen").setEnabled(false);
		
		getAction("menu.file.close").setEnabled(false);
		getAction("menu.file.closemap").setEnabled(false);
		getAction("menu.file.closeall").setEnabled(false);

		getAction("menu.file.savegame").setEnabled(false);
		getAction("menu.file.saveas").setEnabled(false);
		getAction("menu.file.saveaskit").setEnabled(false);

		getAction("menu.file.import").setEnabled(false);
		getAction("library.settings").setEnabled(false);
		
		// The label is chosen from the game's kit flag: a kit shows the menu.file.kittogame text,
		// any other game the menu.file.gametokit text. With no current game the label is left as
		// it was.
		if(Game.getGame() != null)
		{
			if(Game.getGame().isKit())
			{
				SW.get().getMenu().convertKitText(lang.get("menu.file.kittogame"));
			}
			else
			{
				SW.get().getMenu().convertKitText(lang.get("menu.file.gametokit"));
			}
		}
		
		getAction("menu.file.preview").setEnabled(false);
		getAction("menu.file.previewb").setEnabled(false);
		
		getAction("menu.file.publish").setEnabled(false);
		getAction("menu.file.crush").setEnabled(false);
		
		getAction("tools.anim").setEnabled(false);
		getAction("menu.scene.props").setEnabled(false);
		
		// The forge center is forced shut between the two groups of disables; gameOpened forces it
		// to refresh instead.
		SW.get().getApp().forceForgeCenterToClose();
	
		// Turns off every export and debug target regardless of host OS or sign-in, so each one
		// stays disabled until gameOpened decides which to enable.
		getAction("menu.file.export.flash").setEnabled(false);
		getAction("menu.file.export.html5").setEnabled(false);
		getAction("menu.file.export.ios").setEnabled(false);
		getAction("menu.file.export.droid").setEnabled(false);
		getAction("menu.file.export.xcode").setEnabled(false);
		getAction("menu.file.export.windows").setEnabled(false);
		getAction("menu.file.export.windows.single").setEnabled(false);
		getAction("menu.file.export.windows8.native").setEnabled(false);
		getAction("menu.file.export.windows8.html5").setEnabled(false);
		getAction("menu.file.export.mac").setEnabled(false);
		getAction("menu.file.export.mac.store").setEnabled(false);
		getAction("menu.file.export.linux").setEnabled(false);
		getAction("menu.file.export.arcade").setEnabled(false);
		getAction("menu.file.export.chrome").setEnabled(false);
		getAction("menu.file.export.forge").setEnabled(false);
		getAction("menu.file.debug.standalone").setEnabled(false);
		getAction("menu.file.debug.ios").setEnabled(false);
		getAction("menu.file.debug.android").setEnabled(false);
		getAction("menu.file.preview.ios.sim").setEnabled(false);
		getAction("menu.file.preview.ios.device").setEnabled(false);
		getAction("menu.file.preview.haxe.flash").setEnabled(false);
		getAction("menu.file.preview.haxe.flash.browser").setEnabled(false);
		getAction("menu.file.preview.haxe.ios").setEnabled(false);
		getAction("menu.file.preview.haxe.ipad").setEnabled(false);
		getAction("menu.file.preview.haxe.ios.retina").setEnabled(false);
		getAction("menu.file.preview.haxe.ios.device").setEnabled(false);
		getAction("menu.file.preview.haxe.android").setEnabled(false);
        getAction("menu.file.preview.haxe.app").setEnabled(false);
		getAction("menu.file.preview.haxe.html5").setEnabled(false);
		getAction("menu.file.clean").setEnabled(false);
		getAction("menu.file.clean.graphics").setEnabled(false);
		getAction("menu.file.reveal.this").setEnabled(false);
		
		// initTestGame is called in both gameClosed and gameOpened after the action flags are set.
		SW.get().getToolbar().initTestGame();
		// Reuses allScenesClosed rather than repeating its list, which also switches off closemap
		// and the edit group.
		allScenesClosed();

		// When trulyClosing is false, the extension manager keeps whatever game gameOpened last
		// gave it.
		if(trulyClosing)
		{
			SW.get().getExtensionManager().setGame(null);
		}
	}

	/**
	 * Enables the creation, open, save, run, publish and export actions, and switches off new.game
	 * and gameopen. It then makes the game center the active document and hands the game to the
	 * extension manager as the last step. closemap and menu.scene.props stay off here; docOpened
	 * or sceneOpened turn them on.
	 */
	public static void gameOpened()
	{
		SW sw = SW.get();
		
		sw.getMenu().refreshRunPublishMenus();
		
		// Besides menu.scene.props, these two are the only actions this method disables.
		getAction("menu.file.new.game").setEnabled(false);
		getAction("menu.file.gameopen").setEnabled(false);
		getAction("menu.file.new.scene").setEnabled(true);
		getAction("menu.file.new.actor").setEnabled(true);
		getAction("menu.file.new.bg").setEnabled(true);
		getAction("menu.file.new.font").setEnabled(true);
		getAction("menu.file.new.effect").setEnabled(true);
		getAction("menu.file.new.snippet").setEnabled(true);
		getAction("menu.file.new.sound").setEnabled(true);
		getAction("menu.file.new.tset").setEnabled(true);
		getAction("menu.file.new.rpack").setEnabled(true);
		getAction("menu.file.open").setEnabled(true);
		getAction("menu.file.sceneopen").setEnabled(true);
		getAction("menu.file.close").setEnabled(true);
		getAction("menu.file.closeall").setEnabled(true);

		//Note: Closemap enables automatically when a map opens

		getAction("menu.file.savegame").setEnabled(true);
		getAction("menu.file.saveas").setEnabled(true);
		getAction("menu.file.saveaskit").setEnabled(true);

		getAction("library.settings").setEnabled(true);
		getAction("menu.file.import").setEnabled(true);

		// Chooses the convert label the same way gameClosed does; when Game.getGame() is null the
		// label is not touched.
		if(Game.getGame() != null)
		{
			if(Game.getGame().isKit())
			{
				sw.getMenu().convertKitText(lang.get("menu.file.kittogame"));
			}
			else
			{
				sw.getMenu().convertKitText(lang.get("menu.file.gametokit"));
			}
		}

		getAction("menu.file.preview").setEnabled(true);
		getAction("menu.file.previewb").setEnabled(true);
		getAction("menu.file.publish").setEnabled(true);
		getAction("menu.file.crush").setEnabled(true);
		getAction("tools.anim").setEnabled(true);
		// Kept off whatever state it was in before, until sceneOpened enables it.
		getAction("menu.scene.props").setEnabled(false); 
		
		sw.getApp().forceForgeCenterToRefresh();
		
		// Passes the localized gamecenter.title text, not a key, to setActiveDocument.
		sw.getWorkspace().setActiveDocument(lang.get("gamecenter.title"));

		// Feedback is only ever switched on here, never off, so a signed-out session leaves it in
		// whatever state it already had.
		if(Session.instance().fetchBool("signin"))
		{
			getAction("menu.file.feedback").setEnabled(true);
		}
		
		// Read here a second time and reused for every sign-in-gated export below.
		boolean signedIn = Session.instance().fetchBool("signin");

		// flash, html5 and chrome export, and the three debug targets below, are enabled whether
		// or not the user is signed in.
		getAction("menu.file.export.flash").setEnabled(true);
		getAction("menu.file.export.html5").setEnabled(true);
		getAction("menu.file.export.chrome").setEnabled(true);
		// setEnabled(signedIn) can enable or disable, so these targets go off when the session is
		// signed out, unlike feedback above.
		getAction("menu.file.export.ios").setEnabled(signedIn);
		getAction("menu.file.export.droid").setEnabled(signedIn);
		getAction("menu.file.export.xcode").setEnabled(signedIn);
		
		getAction("menu.file.debug.standalone").setEnabled(true);
		getAction("menu.file.debug.ios").setEnabled(true);
		getAction("menu.file.debug.android").setEnabled(true);

		// Desktop targets are set only for the host OS. On a signed-in Windows host where
		// isWindows8OrNewer is false, windows and windows.single become enabled. The two windows8
		// targets keep their previous state, which is disabled after gameClosed.
		if(Util.isWindows())
		{
			getAction("menu.file.export.windows").setEnabled(signedIn);
			getAction("menu.file.export.windows.single").setEnabled(signedIn);
		
			if(Util.isWindows8OrNewer())
			{
				getAction("menu.file.export.windows8.native").setEnabled(signedIn);
				getAction("menu.file.export.windows8.html5").setEnabled(signedIn);
			}
		}
		
		// When isMacOSX is false, the two mac targets are not touched here.
		if(Util.isMacOSX())
		{
			getAction("menu.file.export.mac").setEnabled(signedIn);
			getAction("menu.file.export.mac.store").setEnabled(signedIn);
		}

		// Same pattern for Linux: only the linux target, and only when isLinux is true.
		if(Util.isLinux())
		{
			getAction("menu.file.export.linux").setEnabled(signedIn);
		}

		// arcade and forge follow sign-in on every host OS.
		getAction("menu.file.export.arcade").setEnabled(signedIn);
		getAction("menu.file.export.forge").setEnabled(signedIn);
		// Every per-device preview key toggled here is enabled unconditionally, and it is the same
		// set gameClosed disables, as are clean, clean.graphics and reveal.this below.
		getAction("menu.file.preview.ios.sim").setEnabled(true);
		getAction("menu.file.preview.ios.device").setEnabled(true);
		getAction("menu.file.preview.haxe.flash").setEnabled(true);
		getAction("menu.file.preview.haxe.flash.browser").setEnabled(true);
		getAction("menu.file.preview.haxe.ios").setEnabled(true);
		getAction("menu.file.preview.haxe.ipad").setEnabled(true);
		getAction("menu.file.preview.haxe.ios.retina").setEnabled(true);
		getAction("menu.file.preview.haxe.ios.device").setEnabled(true);
		getAction("menu.file.preview.haxe.android").setEnabled(true);
        getAction("menu.file.preview.haxe.app").setEnabled(true);
		getAction("menu.file.preview.haxe.html5").setEnabled(true);
		getAction("menu.file.clean").setEnabled(true);
		getAction("menu.file.clean.graphics").setEnabled(true);
		getAction("menu.file.reveal.this").setEnabled(true);
		
		// The toolbar is reinitialised after all flags are set and before the extension manager
		// receives the game.
		sw.getToolbar().initTestGame();

		//This tells extensions what game they are associated with.
		SW.get().getExtensionManager().setGame(Game.getGame());
	}
	
	/**
	 * Opening any document makes closemap available; it does not touch menu.scene.props, which
	 * only sceneOpened enables.
	 */
	public static void docOpened()
	{
		getAction("menu.file.closemap").setEnabled(true);
	}
	
	/**
	 * allDocsClosed and allScenesClosed both turn closemap off, and any later docOpened or
	 * sceneOpened call turns it back on.
	 */
	public static void allDocsClosed()
	{
		getAction("menu.file.closemap").setEnabled(false);
	}
	
	/**
	 * Enables the two actions gameOpened keeps off: closemap and the scene properties action.
	 */
	public static void sceneOpened()
	{
		getAction("menu.file.closemap").setEnabled(true);
		getAction("menu.scene.props").setEnabled(true);
	}
	
	/**
	 * Disables closemap, the edit group, the scene properties action and actortype. Because
	 * gameClosed also ends by calling this, closing a game leaves all of them off.
	 */
	public static void allScenesClosed()
	{
		getAction("menu.file.closemap").setEnabled(false);
		
		getAction("menu.edit.undo").setEnabled(false);
		getAction("menu.edit.redo").setEnabled(false);

		getAction("menu.edit.cut").setEnabled(false);
		getAction("menu.edit.copy").setEnabled(false);
		getAction("menu.edit.paste").setEnabled(false);
		getAction("menu.edit.delete").setEnabled(false);
		getAction("menu.edit.find").setEnabled(false);

		getAction("menu.edit.group").setEnabled(false);
		getAction("menu.edit.ungroup").setEnabled(false);
		getAction("menu.edit.sendtoback").setEnabled(false);
		getAction("menu.edit.sendtofront").setEnabled(false);
		getAction("menu.edit.sendback").setEnabled(false);
		getAction("menu.edit.sendforward").setEnabled(false);
		
		getAction("menu.scene.props").setEnabled(false);
		getAction("menu.edit.actortype").setEnabled(false);
	}
	
	/**
	 * With no library item selected, create stays usable while edit and delete are switched off.
	 */
	public static void game_noItemSelected()
	{
		getAction("library.menu.edit").setEnabled(false);
		getAction("library.menu.delete").setEnabled(false);
		getAction("library.menu.create").setEnabled(true);
	}
	
	/**
	 * An item selection enables edit and delete as well as create.
	 */
	public static void game_itemSelected()
	{
		getAction("library.menu.edit").setEnabled(true);
		getAction("library.menu.delete").setEnabled(true);
		getAction("library.menu.create").setEnabled(true);
	}
	
	/**
	 * Selecting a category gives the same result as no selection: edit and delete off, create on.
	 */
	public static void game_categorySelected()
	{
		getAction("library.menu.edit").setEnabled(false);
		getAction("library.menu.delete").setEnabled(false);
		getAction("library.menu.create").setEnabled(true);
	}
	
	/**
	 * Enables the fifteen snippet editor actions that allSnippetsClosed disables. The two lists
	 * hold the same keys, so a key added to one belongs in the other.
	 */
	public static void snippetOpened()
	{
		getAction("sb.file.save").setEnabled(true);
		getAction("sb.file.saveas").setEnabled(true);
		getAction("sb.file.saveall").setEnabled(true);
		getAction("sb.file.close").setEnabled(true);
		getAction("sb.file.closeall").setEnabled(true);
		
		getAction("sb.file.undo").setEnabled(true);
		getAction("sb.file.redo").setEnabled(true);

		getAction("sb.file.cut").setEnabled(true);
		getAction("sb.file.copy").setEnabled(true);
		getAction("sb.file.paste").setEnabled(true);
		getAction("sb.file.delete").setEnabled(true);
		getAction("sb.file.select").setEnabled(true);
		getAction("sb.file.find").setEnabled(true);
		getAction("sb.file.replace").setEnabled(true);
		
		getAction("sb.run.check").setEnabled(true);
	}
	
	/**
	 * Exact inverse of snippetOpened; the sb.design, sb.var and sb.mode actions are not part of
	 * either list.
	 */
	public static void allSnippetsClosed()
	{
		getAction("sb.file.save").setEnabled(false);
		getAction("sb.file.saveas").setEnabled(false);
		getAction("sb.file.saveall").setEnabled(false);
		getAction("sb.file.close").setEnabled(false);
		getAction("sb.file.closeall").setEnabled(false);
		
		getAction("sb.file.undo").setEnabled(false);
		getAction("sb.file.redo").setEnabled(false);

		getAction("sb.file.cut").setEnabled(false);
		getAction("sb.file.copy").setEnabled(false);
		getAction("sb.file.paste").setEnabled(false);
		getAction("sb.file.delete").setEnabled(false);
		getAction("sb.file.select").setEnabled(false);
		getAction("sb.file.find").setEnabled(false);
		getAction("sb.file.replace").setEnabled(false);
		
		getAction("sb.run.check").setEnabled(false);
	}
}

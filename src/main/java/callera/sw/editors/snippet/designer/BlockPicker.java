/*
 * Builds the block picker: a menu of category submenus whose popups show live block previews laid
 * out in grids, and clicking a preview drops that block into the editing area. build() fills every
 * submenu the first time it is called and caches them in static fields. Later calls re-attach the
 * cached submenus and rebuild only the attribute and favorites menus. Each submenu's contents come
 * from an Object[] of headers, block tags, row breaks and spacers, which populateMenu turns into
 * GridBagLayout rows of MenuPanel cells. The edit area and drop position from the latest build()
 * are held statically and read by every MenuPanel click handler.
 */
package callera.sw.editors.snippet.designer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockWrapper;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.block.PlainField;
import callera.sw.editors.snippet.designer.palette.FavoriteManager;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.comp.GradientPanel;
import callera.sw.util.comp.menus.DelayedMenu;
import callera.sw.util.comp.menus.DelayedPopupMenu;

/**
 * Helper for building the block picker.
 */
public final class BlockPicker
{
	/**
	 * Static helper only; the private constructor prevents instances.
	 */
	private BlockPicker() {}
	
	private static final Logger log = Logger.getLogger(BlockPicker.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Pixel height passed to every GradientPanel section header in the picker.
	 */
	private static final int HEADER_HEIGHT = 19;
	
	/**
	 * Start and end colors of the header gradients, shared by every section header in all
	 * submenus.
	 */
	private static final Color c1 = Theme.BUTTON_BAR_START;
	private static final Color c2 = Theme.BUTTON_BAR_END;
	
	/**
	 * True until the first build() has created and filled the submenus; after that, build() takes
	 * the cheaper reuse path.
	 */
	private static boolean buildFromScratch = true;
	
	//Top-Level Menus
	private static DelayedMenu flowMenu;
	/**
	 * These fields keep the submenus from the first build so later builds can add the same filled
	 * menus instead of recreating hundreds of block previews.
	 */
	private static DelayedMenu actor1Menu;
	private static DelayedMenu actor2Menu;
	private static DelayedMenu actor3Menu;
	private static DelayedMenu actor4Menu;
	private static DelayedMenu sceneMenu;
	private static DelayedMenu gameMenu;
	private static DelayedMenu behaviorMenu;
	private static DelayedMenu imageMenu;
	private static DelayedMenu draw1Menu;
	private static DelayedMenu draw2Menu;
	private static DelayedMenu soundMenu;
	private static DelayedMenu webMenu;
	private static DelayedMenu mobileMenu;
	private static DelayedMenu debugMenu;
	private static DelayedMenu advancedMenu;
	private static DelayedMenu attributesMenu;
	private static DelayedMenu gameAttributesMenu;
	private static DelayedMenu favoritesMenu;
	
	/**
	 * Set on every build() and read by every MenuPanel click handler, so a click always places the
	 * block in the area and at the spot of the most recent build() call.
	 */
	private static EditArea currArea = null;
	private static int x = 0;
	private static int y = 0;

	/**
	 * Loads the icon from the given resource path and gives the popup a border with no top edge
	 * (insets 0,1,1,1), so it sits flush under its header.
	 */
	public static DelayedMenu createMenu(String title, String icon)
	{
		DelayedMenu m = new DelayedMenu(title);
		
		m.setIcon(Loader.loadIcon(icon));
		m.setPopupBorder(new MatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR));
		
		return m;
	}

	/**
	 * Shows the picker for the edit area e, with x and y as the drop position for any picked
	 * block. Menu order and separators are written out twice, once for the cached path and once
	 * for the first build, so a change to one list must be repeated in the other. The two drawing
	 * submenus appear only when the snippet's current event is named "draw". They are still filled
	 * on the first build even if that first event is not a drawing event, so they are ready later.
	 */
	public static void build(EditArea e, DelayedPopupMenu popup, DelayedMenu menu, int x, int y)
	{
		currArea = e;
		BlockPicker.x = x;
		BlockPicker.y = y;
		ISnippet snip = e.getSnippet();
		
		boolean isDrawing = false;
		// Looks up the event by the area's event ID; when the lookup returns null, isDrawing stays
		// false and the drawing submenus are left out.
		BehaviorEvent event = (BehaviorEvent) snip.getEvents().get(e.getEventID());
		
		if(event != null)
		{
			isDrawing = event.getName().equals("draw");
		}
		
		// Reuse path: the submenus are already filled, so they are only re-added to this menu.
		// Attribute and favorite blocks can change between openings, so those two menus are
		// rebuilt in refresh mode.
		if(!buildFromScratch)
		{
			menu.add(flowMenu);
			menu.addSeparator();
			menu.add(actor1Menu);
			menu.add(actor2Menu);
			menu.add(actor4Menu);
			menu.addSeparator();
			menu.add(sceneMenu);
			menu.add(actor3Menu);
			menu.addSeparator();
			menu.add(gameMenu);
			menu.add(behaviorMenu);
			menu.addSeparator();
			menu.add(imageMenu);
			if(isDrawing)
			{
				menu.add(draw1Menu);
				menu.add(draw2Menu);
				menu.addSeparator();
			}
			menu.add(soundMenu);
			menu.addSeparator();
			menu.add(webMenu);
			menu.add(mobileMenu);
			menu.addSeparator();
			menu.add(debugMenu);
			menu.add(advancedMenu);
			menu.addSeparator();
			menu.add(attributesMenu);
			menu.add(gameAttributesMenu);
			menu.addSeparator();
			menu.add(favoritesMenu);
			
			generateAttMenus(currArea, popup, attributesMenu, gameAttributesMenu, true);
			generateFavoritesMenu(currArea, popup, favoritesMenu, true);
			
			return;
		}
		
		// Cleared before building so that every later call takes the reuse path above.
		buildFromScratch = false;
		
		DelayedMenu flow = createMenu(lang.get("cat.flow"), "res/snippet/events/basic.png");
		DelayedMenu actor1 = createMenu(lang.get("block.picker.actor.motion"), "res/libraries/collision.png");
		DelayedMenu actor2 = createMenu(lang.get("block.picker.actor.props"), "res/designer/actor.png");
		DelayedMenu actor4 = createMenu(lang.get("block.picker.actor.appear"), "res/designer/actor-drawing.png");

		DelayedMenu actor3 = createMenu(lang.get("cat.scene.objs"), "res/snippet/events/group.png");
		DelayedMenu scene = createMenu(lang.get("cat.scene"), "res/snippet/events/screen-scene.png");

		DelayedMenu game = createMenu(lang.get("cat.game"), "res/libraries/game.png");
		DelayedMenu behavior = createMenu(lang.get("cat.message"), "res/designer/step.png");

		DelayedMenu image = createMenu(lang.get("cat.image"), "res/snippet/events/when-drawing.png");

		DelayedMenu draw1 = createMenu(lang.get("cat.graphics"), "res/snippet/events/when-drawing.png");
		DelayedMenu draw2 = createMenu(lang.get("block.picker.draw.props"), "res/designer/color.png");
		
		DelayedMenu sound = createMenu(lang.get("cat.sound.sound"), "res/snippet/events/sound.png");
		DelayedMenu web = createMenu(lang.get("cat.game.web"), "res/designer/web.png");
		DelayedMenu mobile = createMenu(lang.get("cat.game.mobile"), "res/snippet/events/tilt.png");

		DelayedMenu debug = createMenu(lang.get("cat.flow.debug"), "res/designer/console.png");
		DelayedMenu advanced = createMenu(lang.get("cat.flow.adv"), "res/snippet/events/advanced.png");
		DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/snippet/events/attributes.png");
		DelayedMenu gatts = createMenu(lang.get("cat.variables.game"), "res/libraries/attribute.png");
		DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

		// The attributes popup gets a full four-sided border, overriding the topless border set by
		// createMenu.
		atts.setPopupBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));

		//Set static references to top-level menu for rebuilding
		flowMenu = flow;
		actor1Menu = actor1;
		actor2Menu = actor2;
		actor3Menu = actor3;
		actor4Menu = actor4;
		sceneMenu = scene;
		gameMenu = game;
		behaviorMenu = behavior;
		imageMenu = image;
		draw1Menu = draw1;
		draw2Menu = draw2;
		soundMenu = sound;
		webMenu = web;
		mobileMenu = mobile;
		debugMenu = debug;
		advancedMenu = advanced;
		attributesMenu = atts;
		gameAttributesMenu = gatts;
		favoritesMenu = favs;

		menu.add(flow);
		menu.addSeparator();
		menu.add(actor1);
		menu.add(actor2);
		menu.add(actor4);
		menu.addSeparator();
		menu.add(scene);
		menu.add(actor3);
		menu.addSeparator();
		menu.add(game);
		menu.add(behavior);
		menu.addSeparator();
		// imageMenu was assigned from image just above, so this adds the same object as the other
		// branch.
		menu.add(imageMenu);
		if(isDrawing)
		{
			menu.add(draw1);
			menu.add(draw2);
			menu.addSeparator();
		}
		menu.add(sound);
		menu.addSeparator();
		menu.add(web);
		menu.add(mobile);
		menu.addSeparator();
		menu.add(debug);
		menu.add(advanced);
		menu.addSeparator();
		menu.add(atts);
		menu.add(gatts);
		menu.addSeparator();
		menu.add(favs);

		//Control Flow

		Object[] tags =
		{
			new GradientPanel(lang.get("cat.flow.cond"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
	        "if",
	        "else",
	        "else-if",
	        Box.createGlue(),

	        new GradientPanel(lang.get("cat.flow.loop"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
	        "while",
	        "repeatu",
	        "repeat",
	        Box.createGlue(),
	        "break",
	        "continue",
	        "stop",
	        Box.createGlue(),

			new GradientPanel(lang.get("cat.flow.time"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"dolater",
			"periodic",
			null,
			Box.createGlue(),
			"cancel",
			null,
			null
        };

		// Flow uses three columns. For example, "if", "else" and "else-if" fill cells 0, 1 and 2,
		// and the third closes the row. "dolater" and "periodic" take two cells, and the null
		// after them pads out the rest of the row.
		buildMenu(e, 3, popup, flow, tags);

		//Actor Motion
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.actor.pos"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"set-xy",
			"setangle",
			"rotate",
			"rotate2",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.actor.move"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"set-dxy",
			"setvel",
			"push-shove",
			"twist",
			"push-shove2",
			"setav",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.actor.tween"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"moveToBy",
			null,
			"spinToBy",
			null
        };

		// Two columns: each pair of tags shares a row. A tag followed by null sits alone on its
		// row, which keeps wide blocks such as the tween blocks from being squeezed.
		buildMenu(e, 2, popup, actor1, tags);

		//Actor Properties
		tags = new Object[]
		{
			new GradientPanel(lang.get("globals.actions"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"die",
			"kill-leave-screen",
			Box.createGlue(),

			new GradientPanel(lang.get("globals.layers"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"setlayer2",
			"backforward",
			"movewithinlayer",
			"setzindex",
			Box.createGlue(),
			
			new GradientPanel(lang.get("globals.physics"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"bullet-mode",
			"toggle-grav",
			"toggle-rot",
			"set-fric-bounce",
			Box.createGlue(),
			
			new GradientPanel(lang.get("globals.properties"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"ignore-screen-tolerance",
			"actor-set-prop"
		};

		buildMenu(e, 2, popup, actor2, tags);

		//Actor Appearance
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.actor.tween"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"fadeInOut",
			 null,
			"fadeTo",
			null,
			"scaleTo",
			null,

			Box.createGlue(),
			new GradientPanel(lang.get("cat.actor.anim"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"setanim",
			"set-frame",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.actor.appear"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"anchor-screen",
			"toggle-image",
			"unanchor-screen",
			"set-opacity",
			null,
			
			Box.createGlue(),
			new GradientPanel(lang.get("cat.graphics.filter"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"apply-filter",
			"clear-filter",
			"set-blend-actor",
			null
		};

		buildMenu(e, 2, popup, actor4, tags);

		//Actors In Scene

		tags = new Object[]
		{
		    new GradientPanel(lang.get("cat.scene.actor.make"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
		    "create-actor3",
	        null,
	        "create-actor3-next",
	        null,
	        "create-actor-on-layer",
	        null,
	        Box.createGlue(),

			new GradientPanel(lang.get("cat.scene.actor.get"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"actors-on-screen",
			"actors-in-region",
			"actors-of-type3",
			"actors-in-group"
        };

		buildMenu(e, 2, popup, actor3, tags);

		//SCENE
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.scene.region"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"create-region",
			"delete-region",
			"move-region",
			"follow-region",
			"resize-region1",
			"resize-region2",
			"reset-region",
			Box.createGlue(),

			new GradientPanel(lang.get("globals.globals"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"camera-move",
			"setgrav",
			"camera-follow",
			"offscreen",
			Box.createGlue(),
			
			new GradientPanel(lang.get("cat.graphics.filter"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"shake-start",
			"showhide-layer2",
			"shake-stop",
			"fadeTo-layer2",
			"set-blend-layer2",
			"set-layer-scrollfactor",
			"set-color-bg",
			"set-grad-bg",
			"set-bg-speed",
			"set-bg-image",
			"set-layer-order",
			"create-bglayer-from-bg",
			"create-bglayer-from-image",
			"remove-bglayer",
			Box.createGlue(),
			
			new GradientPanel(lang.get("cat.scene.shaders"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"shader-apply",
			"shader-clear",
			"shader-hud",
			"shader-time",
			"shader-set",
			"shader-tween"
		};

		buildMenu(e, 2, popup, scene, tags);

		//Game

		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.scene.switch.do"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
		    "scene-change-color",
	        null,
	        "scene-change-through",
	        null,
	        Box.createGlue(),
			
			new GradientPanel(lang.get("cat.scene.switch.re"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"scene-reload-color",
			null,
			"scene-reload-through",
			null,
			Box.createGlue(),

			new GradientPanel(lang.get("cat.scene.switch.pausing"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"pause-unpause",
			"toggle-flxpause",
			Box.createGlue(),

		    new GradientPanel(lang.get("cat.controls"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"mousedisp",
			"simulate-key",
		    Box.createGlue(),

			new GradientPanel(lang.get("globals.other"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"save-game",
			"toggle-fullscreen",
			"load-game",
			null,
        };

		buildMenu(e, 2, popup, game, tags);

		//Behavior Block

		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.message.trigger"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"say",
	        "scene-say",
	        "shout",
	        "scene-shout",
	        "say-this",
	        null,
	        Box.createGlue(),

	        new GradientPanel(lang.get("cat.message.setters"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
	        "set-attribute",
	        "scene-set-attribute",
	        Box.createGlue(),

			new GradientPanel(lang.get("cat.message.msg.receive"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"actor-enabledisable-snippet",
			"scene-enabledisable-snippet",
			"disable-snippet",
			null
        };

		buildMenu(e, 2, popup, behavior, tags);

		//Image

		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.image.change.data"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"image-draw",
			"image-draw-text",
		    "image-fill",
			"image-mask",
			"image-clear",
			"image-clear-all",
			"image-filter",
			"image-flip",
			"image-swap",
		    "image-wrapper",
			"image-set-px",
			null,
	        Box.createGlue(),

            new GradientPanel(lang.get("cat.image.display"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
        	"image-inst-create",
        	"image-inst-remove",
		    "image-inst-actor",
        	"image-inst-layer2",
        	"image-inst-hud",
		    "image-origin",
        	"image-set-z",
        	"image-set-z-friendly",
        	"image-set-props0",
        	"image-set-props1",
        	"image-set-props2",
        	"image-blend",
        	"image-apply-filter",
        	"image-clear-filter",
            Box.createGlue(),
            
            new GradientPanel(lang.get("cat.image.display.tween"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
            "image-tween-slide",
            "image-tween-spin",
            "image-tween-fade",
            "image-tween-scale"
        };

		buildMenu(e, 2, popup, image, tags);

		//Drawing
		{
			tags = new Object[]
	        {
	            new GradientPanel(lang.get("cat.graphics.draw.basic"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
		        "draw-text",
		        null,
		        "draw-image-actor",
		        null,
		        Box.createGlue(),

	            new GradientPanel(lang.get("cat.graphics.draw.shapes"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
		        "draw-line",
		        "draw-pixel",
		        "drawfill-rect",
		        "drawfill-roundrect",
		        "drawfill-circle",
		        null,
		        Box.createGlue(),

		        new GradientPanel(lang.get("cat.graphics.draw.poly"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
	            "begin-drawfill-poly",
		        null,
		        "add-to-poly",
		        null,
		        "end-poly",
		        null
	        };
	
			buildMenu(e, 2, popup, draw1, tags);
			
			tags = new Object[]
			{
	            new GradientPanel(lang.get("cat.graphics.props.cf"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
				"set-color",
	        	"set-font-new",
	            Box.createGlue(),
			    
	            new GradientPanel(lang.get("cat.graphics.props.opacity"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
				"set-alpha",
	        	null,
	            Box.createGlue(),
			    
	            new GradientPanel(lang.get("cat.graphics.props.stroke"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			    "set-stroke-color",
			    "set-thickness",
			    Box.createGlue(),
			    
	            new GradientPanel(lang.get("cat.graphics.transform.transf"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
				"draw-transtoby",
				null,
				"to-screen-space",
				"to-local-space"
			};
	
			buildMenu(e, 2, popup, draw2, tags);
		}
		
		//Web Services
		
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.game.web"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"show-browser",
			null,
			"visit-site",
			"visit-site-post",
			Box.createGlue(),
			
			new GradientPanel("Kongregate", c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"kong-init",
			"kong-submit",
			Box.createGlue(),

			new GradientPanel("Newgrounds", c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"newgrounds-score-submit",
			"newgrounds-score-show",
			"newgrounds-medal-achieved",
			"newgrounds-medal-move",
			"newgrounds-ad-show",
			null
		};
		
		buildMenu(e, 2, popup, web, tags); 

		//Mobile
		
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.controls"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"joystick-show-hide",
			"joystick-set-xy",
			"joystick-info",
			"vibrate",
			"show-hide-keyboard",
			null,
			Box.createGlue(),

			new GradientPanel(lang.get("events.defs.gamecenter"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"gamecenter-init",
			"gamecenter-achievement-show-reset",
			"gamecenter-board-submit",
			"gamecenter-board-show",
			"gamecenter-achievement-submit",
			"gamecenter-achievement-banner",
			Box.createGlue(),
			
			new GradientPanel(lang.get("events.defs.gpg"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"gpg-initialize",
			"gpg-submit-score",
			"gpg-show",
			"gpg-show-leaderboard",
			"gpg-increment-achievments",
			"gpg-unlock-achievments",
			"gpg-update-event",
			null,
			Box.createGlue(),
			
			new GradientPanel(lang.get("cat.game.money"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"iap-buy-use",
			"iap-restore",
			"iad-show-hide",
			null,
			Box.createGlue(),
			
			new GradientPanel(lang.get("globals.other"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"ios-badge-number",
			"show-alert"
		};
		
		buildMenu(e, 2, popup, mobile, tags);
		
		//Sound
		
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.sound.playback"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"play-sound4",
			"stop-sounds",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.sound.volume"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"set-volume",
			"fade-sounds",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.sound.channel"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"play-sound-channel",
			"control-sound-channel",
			"set-volume-channel",
			"fade-sound-channel"
		};

		buildMenu(e, 2, popup, sound, tags);
		
		//Advanced Flow
		
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.flow.debug"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"print",
			"debug-draw",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.flow.debug.comment"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"comment-short",
			"comment-long"
        };

		// One column, so every block in the debug menu gets its own row.
		buildMenu(e, 1, popup, debug, tags);
		
		
		//More Advanced Flow
		
		tags = new Object[]
		{
			new GradientPanel(lang.get("cat.flow.adv.code"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"custom-code",
			"code-long",
			Box.createGlue(),

			new GradientPanel(lang.get("cat.flow.adv.plaf"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"do-on-platform",
			null,
			Box.createGlue(),
			
			new GradientPanel(lang.get("globals.other"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT),
			"load-unload-atlas",
			"atlas-loaded"
        };

		buildMenu(e, 1, popup, advanced, tags);
		
		//Attributes

		generateAttMenus(e, popup, atts, gatts, false);
		
		//Favorites

		generateFavoritesMenu(e, popup, favs, false);
	}

	/**
	 * One clickable cell in a picker grid. It holds a block preview, highlights on hover and
	 * inserts a copy of the block on mouse press. On the first paint the live block is rendered
	 * into an image and replaced by a label showing that image, so a popup with many previews
	 * keeps no live block components.
	 */
	@SuppressWarnings("serial")
	private static final class MenuPanel extends JPanel
	{
		/**
		 * Highlight flag. Entering a cell clears the flag on the other cells of the same submenu,
		 * so only one cell at a time is drawn dark.
		 */
		private boolean paintBackground = false;
		/**
		 * Holds the live block only until the first paint turns it into img; it is null
		 * afterwards.
		 */
		private BlockWrapper wrapper;
		private Image img;
		/**
		 * Label showing img. Its background is switched to match the highlight state so the image
		 * edges blend in.
		 */
		private JLabel l;

		public MenuPanel(final JComponent popupMenu, final DelayedMenu parentMenu, final Definition d)
		{
			super(new FlowLayout(FlowLayout.LEADING));
			// Dark background that super.paintComponent fills when the cell is highlighted; the
			// unhighlighted state paints white by hand.
			setBackground(new Color(0x464646));
			setOpaque(true);
			setDoubleBuffered(false);

			addMouseListener(new MouseAdapter(){
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Builds a new block from the definition at the position saved by build(), not
					// at the mouse position inside the popup.
					Block clone = Block.createBlock(d, currArea, x, y, true);
					currArea.markDirty();

					// The new block goes into its own new group, is refreshed and then recorded as
					// an AddBlock edit so undo can remove it, and after that it is moved to x, y.
					Group newGroup = currArea.createGroup(true);
					newGroup.insertBlockAtTop(clone);
					currArea.refreshElement(clone);
					EditArea.AddBlock edit = currArea.new AddBlock(clone, x, y);
					currArea.getParentPanel().getUndoManager().commitEdit(edit);
					currArea.moveElement(clone, x, y);

					// After hiding this popup, the rest of the open menu chain is dismissed in the
					// way that fits the popup type: a DelayedPopupMenu dismisses itself, a
					// DelayedMenu dismisses through its own popup, and any other component falls
					// back to clearing Swing's selected menu path.
					popupMenu.setVisible(false);

					if (popupMenu instanceof DelayedPopupMenu)
					{
						((DelayedPopupMenu) popupMenu).dismissHierarchy();
					}
					else if (popupMenu instanceof DelayedMenu)
					{
						((DelayedMenu) popupMenu).getOwnDelayedPopupMenu().dismissHierarchy();
					}
					else
					{
						MenuSelectionManager.defaultManager().clearSelectedPath();
					}
				}
				
				@Override
				public void mouseEntered(MouseEvent e)
				{
					// Clears the highlight on every other MenuPanel in the same submenu, since
					// exit events can be missed when the pointer moves fast between cells.
					for (Component c : parentMenu.getMenuComponents())
					{
						if (c instanceof MenuPanel && c != MenuPanel.this)
						{
							((MenuPanel) c).paintBackground = false;
							c.repaint();
						}
					}
					
					paintBackground = true;
					repaint();
				}
				
				@Override
				public void mouseExited(MouseEvent e)
				{
					// Converts the exit point into the parent's coordinates so it can be tested
					// against this panel's bounds. An exit fired because the pointer moved onto
					// the child label is still inside those bounds, so the highlight is kept.
					Point pt = new Point(e.getX(), e.getY());
					pt = SwingUtilities.convertPoint(MenuPanel.this, pt, getParent());
					
					if(!getBounds().contains(pt))
					{
						paintBackground = false;
					}

					repaint();
				}
			});
		}

		/**
		 * Each panel accepts exactly one block; a second call while the wrapper is still held
		 * throws IllegalStateException.
		 */
		public void add(Block block)
		{
			if (wrapper != null)
			{
				throw new IllegalStateException();
			}
			
			wrapper = new BlockWrapper(block);
			super.add(wrapper);
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			// The whole area is cleared first because double buffering is off for this panel and
			// old pixels would otherwise show through.
			g.clearRect(0, 0, getWidth(), getHeight());

			if (paintBackground)
			{
				super.paintComponent(g);
				if (l != null)
				{
					l.setBackground(new Color(0x464646));
				}
			}
			else
			{
				g.setColor(Color.WHITE);
				g.fillRect(0,  0, getWidth(), getHeight());
				if (l != null)
				{
					l.setBackground(new Color(0xFFFFFF));
				}
			}
		
			// Render the block once into an image and show it as a label from then on
			if (img == null)
			{
				// The image width comes from the block's preferred width and its height from the
				// wrapper layout's preferred height, so the snapshot is only as large as the block
				// needs.
				int width = wrapper.getBlock().getPreferredSize().width;
				int height = wrapper.getLayout().preferredLayoutSize(wrapper).height;
				img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

				Graphics2D g2 = (Graphics2D) img.getGraphics();
				g2.setClip(null);
				// Paints the wrapper into the image with this panel as the container. The wrapper
				// does not need to be on screen for this.
				SwingUtilities.paintComponent(g2, wrapper, this, 0, 0, img.getWidth(null), img.getHeight(null));
				g2.dispose();
				// After the snapshot the wrapper and the block are removed and dropped, so img and
				// its label are now the only things drawn. The label is added during painting, so
				// the panel is revalidated and repainted to lay it out.
				wrapper.removeAll();
				removeAll();
				wrapper = null;
				
				l = new JLabel(new ImageIcon(img));
				l.setOpaque(true);
				l.setAlignmentX(Box.LEFT_ALIGNMENT);
				add(l);
				this.revalidate();
				this.repaint();
			}
		}
		

	}//end MenuPanel

	/**
	 * Rebuilds the favorites submenu from the tags of favorite blocks that are actions; other
	 * favorite blocks are skipped.
	 */
	private static void generateFavoritesMenu(EditArea editArea, JComponent popupMenu, DelayedMenu favs, boolean refresh)
	{
		ArrayList<String> favTags = new ArrayList<String>();
		FavoriteManager fm =  FavoriteManager.getPickerFavorites();

		int counter = 0;

		for (Block b : fm.getBlocks()) if(b.isAction()) { favTags.add(b.getDefinition().tag); counter++; }
		
		if(refresh)
		{
			// On refresh with no favorites, the open popup chain is dismissed and the menu is
			// emptied and disabled. With at least one favorite it is enabled again. On the first
			// build, the menu is disabled only when the list is empty.
			if(counter == 0)
			{
				favs.getOwnDelayedPopupMenu().dismissHierarchy();
				favs.removeAll();
				favs.setEnabled(false);
			}
			else
			{
				favs.setEnabled(true);
			}
		}
		else
		{
			if(counter == 0)
			{
				favs.setEnabled(false);
			}
		}
		
		Object[] favorites = favTags.toArray();

		// The column count is the whole square root of the count, so the grid stays roughly
		// square: 1 to 3 favorites give 1 column, 4 to 8 give 2, and 10 give 3. With no favorites
		// the array is empty and populateMenu adds nothing.
		int cols = (int) Math.sqrt(favorites.length);
		buildMenu(editArea, cols, popupMenu, favs, favorites, refresh);
	}
	
	/**
	 * Fills two menus. The first holds the snippet's own attribute setter blocks in one sorted
	 * grid. The second holds game attribute setters grouped into typed sections. Both follow the
	 * same enable/disable rules as the favorites menu.
	 */
	private static void generateAttMenus(EditArea editArea, JComponent popupMenu, DelayedMenu atts, DelayedMenu gatts, boolean refresh)
	{
		ArrayList<String> attTags = new ArrayList<String>();

		int counter = 0;
		// The snippet ID selects which attribute setter definitions belong to this snippet.
		int snipID = editArea.getSnippet().getID();
				
		for (Definition d : Definitions.get().getVariableSetBlocks(snipID).values())
		{
			attTags.add(d.tag);
			counter++;
		}
		
		if(refresh)
		{
			if(counter == 0)
			{
				atts.getOwnDelayedPopupMenu().dismissHierarchy();
				atts.removeAll();
				atts.setEnabled(false);
			}
			else
			{
				atts.setEnabled(true);
			}
		}
		else
		{
			if(counter == 0)
			{
				atts.setEnabled(false);
			}
		}
		
		// Sorted with the block comparator so the order does not depend on the iteration order of
		// the definitions map.
		Collections.sort(attTags, PlainField.blockSorter);
		
		Object[] attributes = attTags.toArray();

		int cols = (int) Math.sqrt(attributes.length);
		buildMenu(editArea, cols, popupMenu, atts, attributes, refresh);
		
		// The counter is reused for the game attributes menu, so it is reset here before counting
		// again.
		counter = 0;
		
		ArrayList<Object> gameAttTags = new ArrayList<Object>();
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<String> texts = new ArrayList<String>();
        ArrayList<String> booleans = new ArrayList<String>();
        ArrayList<String> lists = new ArrayList<String>();
        ArrayList<String> maps = new ArrayList<String>();

        // Each game attribute block is sorted into a bucket by the type stored in its first field.
        // Blocks whose first field matches none of the five types are neither listed nor counted.
        for (Definition d : Definitions.get().getVariableSetGameBlocks().values())
		{
            if(d.fields[0] == AttributeType.NUMBER)
            {
                numbers.add(d.tag);
                counter++;
            }

            if(d.fields[0] == AttributeType.TEXT)
            {
                texts.add(d.tag);
                counter++;
            }

            if(d.fields[0] == AttributeType.BOOLEAN)
            {
                booleans.add(d.tag);
                counter++;
            }

            if(d.fields[0] == AttributeType.LIST)
            {
                lists.add(d.tag);
                counter++;
            }

            if(d.fields[0] == AttributeType.MAP)
            {
                maps.add(d.tag);
                counter++;
            }
		}

        // Each bucket that is not empty becomes a section: a header, its tags in sorted order, and
        // a spacer. Empty types get no header at all.
        if(!numbers.isEmpty())
        {
            gameAttTags.add(new GradientPanel(lang.get("cat.variables.type.numbers"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT));
            Collections.sort(numbers, PlainField.blockSorter);
            for(String d : numbers)
            {
                gameAttTags.add(d);
            }
            gameAttTags.add(Box.createGlue());
        }
        
        if(!texts.isEmpty())
        {
            gameAttTags.add(new GradientPanel(lang.get("cat.variables.type.text"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT));
            Collections.sort(texts, PlainField.blockSorter);
            for(String d : texts)
            {
                gameAttTags.add(d);
            }
            gameAttTags.add(Box.createGlue());
        }

        if(!booleans.isEmpty())
        {
            gameAttTags.add(new GradientPanel(lang.get("cat.flow.cond.bool"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT));
            Collections.sort(booleans, PlainField.blockSorter);
            for(String d : booleans)
            {
                gameAttTags.add(d);
            }
            gameAttTags.add(Box.createGlue());
        }

        if(!lists.isEmpty())
        {
            gameAttTags.add(new GradientPanel(lang.get("cat.variables.lists"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT));
            Collections.sort(lists, PlainField.blockSorter);
            for(String d : lists)
            {
                gameAttTags.add(d);
            }
            gameAttTags.add(Box.createGlue());
        }

        if(!maps.isEmpty())
        {
            gameAttTags.add(new GradientPanel(lang.get("cat.variables.maps"), c1, c2, Theme.BORDER_COLOR, HEADER_HEIGHT));
            Collections.sort(maps, PlainField.blockSorter);
            for(String d : maps)
            {
                gameAttTags.add(d);
            }
            gameAttTags.add(Box.createGlue());
        }

		if(refresh)
		{
			if(counter == 0)
			{
				gatts.getOwnDelayedPopupMenu().dismissHierarchy();
				gatts.removeAll();
				gatts.setEnabled(false);
			}
			else
			{
				gatts.setEnabled(true);
			}
		}
		else
		{
			if(counter == 0)
			{
				gatts.setEnabled(false);
			}
		}
		
		// Game attributes always use three columns, whatever their number.
		buildMenu(editArea, 3, popupMenu, gatts, gameAttTags.toArray(), refresh);
	}

	/**
	 * Non-refresh form used for the first build: a new GridBagLayout is installed on the menu's
	 * popup.
	 */
	private static void buildMenu(EditArea editArea, int columns, JComponent popupMenu, DelayedMenu menu, Object[] contents)
	{
		buildMenu(editArea, columns, popupMenu, menu, contents, false);
	}
	
	/**
	 * In refresh mode the old cells are removed and the GridBagLayout installed by the first build
	 * is reused. Refresh therefore requires a non-refresh build of the same menu to have run
	 * first, or the cast fails.
	 */
	private static void buildMenu(EditArea editArea, int columns, JComponent popupMenu, DelayedMenu menu, Object[] contents, boolean refresh)
	{
		GridBagLayout layout;
		
		if(refresh)
		{
			menu.removeAll();
			layout = (GridBagLayout) menu.getPopupMenu().getLayout();
		}
		else
		{
			layout = new GridBagLayout();
			menu.getPopupMenu().setLayout(layout);
		}
		
		populateMenu(layout, editArea, columns, popupMenu, menu, contents);

	}
	
	/**
	 * Walks the contents array with a single constraints object. A null ends the current row with
	 * a white filler. A String becomes a block cell. A GradientPanel becomes a full-width header.
	 * Any other object becomes a full-width white spacer row.
	 */
	private static void populateMenu(GridBagLayout layout, EditArea editArea, int columns, JComponent popupMenu, DelayedMenu menu, Object[] contents)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;

		// Column index of the next block cell in the current row. Row breaks, headers and spacers
		// reset it to 0.
		int counter = 0;
		
		for (Object o : contents)
		{
			if (o == null)
			{
				//end of row
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;
				// The filler takes the rest of the row and shares width like a normal cell, so a
				// lone block on a row keeps the same column width as blocks in full rows.
				c.weightx = 1.0 / columns;

				Component comp = new JPanel();
				comp.setBackground(Color.white);
				layout.setConstraints(comp, c);
				menu.add(comp);

				counter = 0;
			}
			else if (o instanceof String)
			{
				String s = (String) o;

				c.gridwidth = 1;
				c.fill = GridBagConstraints.BOTH;

				// A cell in the last column closes the row. With 2 columns, the first tag gets
				// width 1 and counter becomes 1; the second sees 1 >= 1, takes REMAINDER and
				// counter returns to 0.
				if (counter >= columns - 1)
					c.gridwidth = GridBagConstraints.REMAINDER;

				c.weightx = 1.0 / columns;
				Definition d = Definitions.get().get(s);

				// An unknown tag is logged and skipped. It takes no cell and does not advance the
				// counter, so the blocks after it move left to fill the gap.
				if(d == null)
				{
					log.error("This block does not exist anymore! Remove it from the quick picker: " + s);

				}
				else
				{
					Block b = editArea.getParentPanel().getBlock(d.tag);

					// The preview is a clone of the parent panel's block for this tag. When that
					// panel has no such block, nothing is added and the counter stays where it
					// was.
					if (b != null)
					{
						Block cloned = b.clone(false);
						cloned.setAlignmentX(Component.LEFT_ALIGNMENT);
						
						MenuPanel p = new MenuPanel(popupMenu, menu, d);
						p.setToolTipText(lang.get(d.guiHelpKey));
						p.add(cloned);
						layout.setConstraints(p, c);
						menu.add(p);

						if (counter >= columns - 1)
						{
							counter = 0;
						}
						else
							counter++;
					}
				}
			}
			else if (o instanceof GradientPanel)
			{

				// Headers span the whole row with full weight, and the counter is reset so the
				// next block starts at column 0.
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;

				GradientPanel gp = (GradientPanel) o;
				gp.setBorder(BorderFactory.createMatteBorder(1,0,1,0, Theme.BG_COLOR));
				layout.setConstraints(gp, c);
				menu.add(gp);
				counter = 0;
			}
			else
			{
				// Space glue separators
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;

				// A new white panel is added in place of the glue object itself, which never
				// enters the menu.
				Component comp = new JPanel();
				comp.setBackground(Color.white);
				layout.setConstraints(comp, c);
				menu.add(comp);

				counter = 0;
			}
		}
	}
}

/*
 * Builds, once and lazily, the table that maps each block tag to its Definition, and keeps the
 * extra maps used around it. get() fills the table with the built-in blocks through add and the dd
 * and vars dropdown helpers, then hands it to a new Converters before publishing it. fetch() also
 * makes a behaviour's or the game's attribute getter and setter blocks on demand from the open
 * game. The create and remove methods register such blocks both here and in per-snippet or
 * game-wide DefinitionMaps that tell listeners of changes. closedGame() takes those attribute
 * blocks out again and leaves the other entries. The converter maps answer loading code that asks
 * for an old tag's new tag, its data, or a converted block.
 */
package callera.sw.editors.snippet.designer;

import static callera.sw.editors.snippet.designer.AttributeType.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.Supplier;

import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;
import callera.sw.editors.snippet.designer.codemap.BasicCodeMap;
import callera.sw.editors.snippet.designer.dropdown.CodeConverter;
import callera.sw.editors.snippet.designer.dropdown.DefaultCodeConverter;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.editors.snippet.designer.dropdown.SceneDropdownConverter;
import callera.sw.editors.snippet.designer.dropdown.SoundDropdownConverter;
import callera.sw.editors.snippet.designer.dropdown.VarDropdownConverter;
import callera.sw.util.NotifierHashMap;

/**
 * Every block definition by tag: the built-in blocks, the attribute blocks of the behaviours and
 * of the game, and the blocks of engine extensions. The text of a built-in block is the language
 * pack's "def.&lt;tag&gt;" entry and its help "def.&lt;tag&gt;.help". It also keeps the
 * converters that turn the blocks of old designs into their newer forms.
 */
@SuppressWarnings("serial")
public final class Definitions extends HashMap<String, Definition>
{
	/**
	 * The dropdown of a field that has none.
	 */
	public static final DropdownData blank = new DropdownData(new String[0], new String[0]);

	/**
	 * Set only by get(), after the built-ins and converters are in place; null until the first
	 * call.
	 */
	private static Definitions instance;

	/**
	 * Definitions by tag that tells its listeners of changes. Between beginChanging and
	 * finishChanging, the listeners are told once, at the end.
	 */
	public static class DefinitionMap extends NotifierHashMap<String, Definition>
	{
		/**
		 * Every listener added and not yet removed, kept even while it is detached from the parent
		 * during a batch, so finishChanging knows which ones to reattach.
		 */
		private final ArrayList<Listener<Definition>> listeners = new ArrayList<Listener<Definition>>();
		/**
		 * True between beginChanging and finishChanging; while it is set, new listeners are only
		 * recorded here and not handed to the parent.
		 */
		private boolean changing;

		@Override
		public void addListener(Listener<Definition> l)
		{
			listeners.add(l);

			// A listener added during a batch is attached only in finishChanging, so it hears none
			// of the batch's single changes, only the summary event at its end.
			if(!changing)
			{
				super.addListener(l);
			}
		}

		@Override
		public void removeListener(Listener<Definition> l)
		{
			// Removed from both places; during a batch the parent no longer holds it, since
			// beginChanging detached it.
			listeners.remove(l);
			super.removeListener(l);
		}

		public void beginChanging()
		{
			changing = true;

			// Detaches every known listener from the parent, so puts and removes made during the
			// batch notify no one.
			for(Listener<Definition> l : listeners)
			{
				super.removeListener(l);
			}
		}

		public void finishChanging()
		{
			// Must follow beginChanging: called on its own, it would hand each listener to the
			// parent again while the listener is still attached.
			changing = false;

			// Iterates over a copy, so a listener that adds or removes listeners from inside
			// mapChanged does not break this loop.
			for(Listener<Definition> l : new ArrayList<Listener<Definition>>(listeners))
			{
				// Reattached before it gets the event, so changes made after the batch reach it as
				// usual.
				super.addListener(l);
				// One event per listener for the whole batch: a VALUE_ADDED with null as its
				// second argument, so a listener that reads the changed value from the event gets
				// null here.
				l.mapChanged(new HashMapEvent<Definition>(EventType.VALUE_ADDED, null));
			}
		}
	}

	/** Attribute getters and setters by snippet ID */
	private final HashMap<Integer, DefinitionMap> getBlocks = new HashMap<Integer, DefinitionMap>();
	/**
	 * Setter blocks keyed by snippet ID, created through attributeMap on first use; each entry is
	 * also in this table under the same tag.
	 */
	private final HashMap<Integer, DefinitionMap> setBlocks = new HashMap<Integer, DefinitionMap>();
	/**
	 * The game-wide getter and setter maps exist from construction, unlike the per-snippet ones.
	 */
	private final DefinitionMap getGameBlocks = new DefinitionMap();
	private final DefinitionMap setGameBlocks = new DefinitionMap();

	/**
	 * Simple converters keyed by the tag a block was saved with; convertBlock looks here.
	 */
	private final HashMap<String, BlockConverter> converters = new HashMap<String, BlockConverter>();
	/**
	 * Converters that work on an already loaded old block; complexConvertBlock looks here.
	 */
	private final HashMap<String, ComplexBlockConverter> complexConverters = new HashMap<String, ComplexBlockConverter>();
	/**
	 * Old tag to new tag, shared by both kinds of converter: registering one old tag with both
	 * kinds keeps only the later call's new tag and data.
	 */
	private final HashMap<String, String> newTags = new HashMap<String, String>();
	private final HashMap<String, Object[]> converterData = new HashMap<String, Object[]>();

	/**
	 * Builds the one instance on first use. Because the method is synchronized, two threads making
	 * the first call cannot both build it. The instance is published only after the built-ins and
	 * the converters are registered.
	 */
	public static synchronized Definitions get()
	{
		if(instance == null)
		{
			Definitions d = new Definitions();
			d.addBuiltIns();
			new Converters(d);
			instance = d;
		}

		return instance;
	}

	/**
	 * The definition of a tag. The attribute blocks of a behaviour ("get-val-&lt;snippet&gt;-&lt;
	 * attribute&gt;", "set-val-...") and of the game ("get-game-val-&lt;attribute&gt;", ...) are
	 * made the first time they are asked for. Null for an unknown tag.
	 */
	public static Definition fetch(String tag)
	{
		// Plain lookup first. With no game open nothing can be made, so an unknown tag stays null.
		Definition def = get().get(tag);

		if(def != null || Game.getGame() == null)
		{
			return def;
		}

		// Splitting on '-' turns "get-val-12-3" into [get, val, 12, 3] (snippet 12, attribute 3)
		// and "set-game-val-5" into [set, game, val, 5] (game attribute 5).
		String[] parts = tag.split("-");

		try
		{
			if(tag.startsWith("get-game-val-") || tag.startsWith("set-game-val-"))
			{
				// Both the getter and the setter of the attribute are made, whichever was asked
				// for, so a later fetch of the other one is answered by the plain lookup.
				GameAttribute a = Game.getGame().getAttributes().get(Integer.parseInt(parts[3]));

				if(a != null)
				{
					SnippetDesigner.createGameVarGetter(a);
					SnippetDesigner.createGameVarSetter(a);
				}
			}
			else if((tag.startsWith("get-val-") || tag.startsWith("set-val-")) && parts.length == 4)
			{
				// The length check turns away tags with extra dash-separated parts. A missing
				// snippet or attribute makes nothing, and the final lookup then returns null.
				ISnippet s = Game.getGame().getSnippetList().get(Integer.parseInt(parts[2]));
				IVariable v = s == null ? null : s.getVariables().get(Integer.parseInt(parts[3]));

				if(v != null)
				{
					SnippetDesigner.createVarGetter(s, v);
					SnippetDesigner.createVarSetter(s, v);
				}
			}
		}
		catch(NumberFormatException e)
		{
			// A part that is not a number, as in "get-val-x-3", means the tag names no attribute
			// block.
			return null;
		}

		// Looks again. The result is whatever the SnippetDesigner calls above registered under
		// this exact tag, or null.
		return get().get(tag);
	}

	/**
	 * Forgets the attribute blocks of the closed game.
	 */
	public static void closedGame()
	{
		// Each attribute block is in this table and in one attribute map. Removing the map's keys
		// from keySet drops them from the table, and then the map is emptied. The per-snippet maps
		// stay in getBlocks, empty, so listeners attached to them keep the same map object.
		Definitions d = get();

		for(HashMap<String, Definition> map : d.attributeMaps())
		{
			d.keySet().removeAll(map.keySet());
			map.clear();
		}
	}

	private ArrayList<HashMap<String, Definition>> attributeMaps()
	{
		// A new list on every call, so clearing the maps while looping over it does not change the
		// list. The order is per-snippet getters, per-snippet setters, then the game's getter and
		// setter maps.
		ArrayList<HashMap<String, Definition>> maps = new ArrayList<HashMap<String, Definition>>(getBlocks.values());
		maps.addAll(setBlocks.values());
		maps.add(getGameBlocks);
		maps.add(setGameBlocks);
		return maps;
	}

	public static DropdownData getActorTypeDropdown()
	{
		// The supplier runs only when the dropdown lists its items, so building this at startup
		// needs no open game. A chosen Resource writes getActorType(ID), e.g. ID 7 gives
		// getActorType(7); any other value, null included, makes the builder report an error.
		return list(() -> Game.getGame().getResourcesOfType(IActorType.class), (b, id, block, index, o) ->
		{
			if(o instanceof Resource)
			{
				b.append("getActorType(", ((Resource) o).getID(), ")");
			}
			else
			{
				b.error();
			}
		});
	}

	public static DropdownData getControlDropdown()
	{
		// Lists the game's controls. A chosen control is written as its name in double quotes,
		// e.g. a control named jump gives "jump"; anything else is an error.
		return list(() -> Game.getGame().getNewController().values(), (b, id, block, index, o) ->
		{
			if(o instanceof IControl)
			{
				b.append("\"", ((IControl) o).getName(), "\"");
			}
			else
			{
				b.error();
			}
		});
	}

	public static DropdownData getSceneDropdown()
	{
		// Each call makes a new dropdown with its own converters; getSoundDropdown works the same
		// way.
		return new DropdownData(new SceneDropdownConverter(), new SceneDropdownConverter.SceneConverter());
	}

	public static DropdownData getSoundDropdown()
	{
		return new DropdownData(new SoundDropdownConverter(), new SoundDropdownConverter.SoundConverter());
	}

	/**
	 * A dropdown of the game's resources or controls, known by their IDs.
	 */
	private static DropdownData list(final Supplier<Collection<?>> items, CodeConverter code)
	{
		return new DropdownData(new DropdownData.DropdownConverter()
		{
			@Override
			public int getIDForItem(Object item)
			{
				// Items are known by their ID: resources and controls by getID, anything else by
				// 0.
				return item instanceof Resource ? ((Resource) item).getID() : item instanceof IControl ? ((IControl) item).getID() : 0;
			}

			@Override
			public Object[] getItems()
			{
				// Reads the game again on every call, so the list follows the resources the game
				// has at that moment; with no game open it is empty.
				return Game.getGame() == null ? new Object[0] : items.get().toArray();
			}
		}, code);
	}

	public DefinitionMap getVariableGetBlocks(int snippetID)
	{
		return attributeMap(getBlocks, snippetID);
	}

	public DefinitionMap getVariableSetBlocks(int snippetID)
	{
		return attributeMap(setBlocks, snippetID);
	}

	public DefinitionMap getVariableGetGameBlocks()
	{
		return getGameBlocks;
	}

	public DefinitionMap getVariableSetGameBlocks()
	{
		return setGameBlocks;
	}

	private static DefinitionMap attributeMap(HashMap<Integer, DefinitionMap> maps, int snippetID)
	{
		// The first request for a snippet ID makes and stores an empty map, so a listener can
		// attach before any block of that snippet exists and still get later additions. Later
		// calls return that same map.
		if(!maps.containsKey(snippetID))
		{
			maps.put(snippetID, new DefinitionMap());
		}

		return maps.get(snippetID);
	}

	public void createGetVariableBlock(String tag, int snippetID, Definition.Category category, AttributeType[] types,
		CodeElement code, String langKey, Block.BlockType blockType, AttributeType returnType, String displayName)
	{
		// Getters take no dropdowns, hence the null.
		addAttributeBlock(getVariableGetBlocks(snippetID), tag, category, types, null, code, langKey, blockType, returnType, displayName);
	}

	public void createSetVariableBlock(String tag, int snippetID, Definition.Category category, AttributeType[] types,
		DropdownData[] dropdowns, CodeElement code, String langKey, Block.BlockType blockType, AttributeType returnType,
		String displayName)
	{
		addAttributeBlock(getVariableSetBlocks(snippetID), tag, category, types, dropdowns, code, langKey, blockType, returnType, displayName);
	}

	public void createGetGameVariableBlock(String tag, Definition.Category category, AttributeType[] types,
		CodeElement code, String langKey, Block.BlockType blockType, AttributeType returnType, String name)
	{
		addAttributeBlock(getGameBlocks, tag, category, types, null, code, langKey, blockType, returnType, name);
	}

	public void createSetGameVariableBlock(String tag, Definition.Category category, AttributeType[] types,
		DropdownData[] dropdowns, CodeElement code, String langKey, Block.BlockType blockType, AttributeType returnType,
		String name)
	{
		addAttributeBlock(setGameBlocks, tag, category, types, dropdowns, code, langKey, blockType, returnType, name);
	}

	/**
	 * Registers an attribute block here and in its map; its text is the language key's with the
	 * attribute's name.
	 */
	private void addAttributeBlock(DefinitionMap map, String tag, Definition.Category category, AttributeType[] types,
		DropdownData[] dropdowns, CodeElement code, String langKey, Block.BlockType blockType, AttributeType returnType,
		String name)
	{
		Definition d = new Definition(category, tag, types, code, null, langKey, blockType, returnType);
		d.setAttributeBlock(true);
		d.resetText(new String[] { name });

		// Only the setter paths can pass dropdowns; getters pass null and skip this step.
		if(dropdowns != null)
		{
			d.initDropdowns(dropdowns);
		}

		// Goes into this table before the attribute map, so anything the map notifies on put can
		// already find the block by tag. A block already under the same tag is replaced in both.
		put(tag, d);
		map.put(tag, d);
	}

	public void removeGetBlock(int snippetID, String tag)
	{
		// Removing from this table and from the snippet's map keeps the two in step. A snippet ID
		// never used before gets an empty map made by the lookup.
		remove(tag);
		getVariableGetBlocks(snippetID).remove(tag);
	}

	public void removeSetBlock(int snippetID, String tag)
	{
		remove(tag);
		getVariableSetBlocks(snippetID).remove(tag);
	}

	public void removeGetGameBlock(String tag)
	{
		remove(tag);
		getGameBlocks.remove(tag);
	}

	public void removeSetGameBlock(String tag)
	{
		remove(tag);
		setGameBlocks.remove(tag);
	}

	/**
	 * Blocks saved as oldTag are loaded as newTag's block; data tells the converter how.
	 */
	public void addBlockConverter(BlockConverter converter, String oldTag, String newTag, Object[] data)
	{
		// Overwrites any simple converter, new tag and data already registered for oldTag.
		converters.put(oldTag, converter);
		newTags.put(oldTag, newTag);
		converterData.put(oldTag, data);
	}

	/**
	 * Blocks saved as oldTag are loaded with oldTag's definition, then replaced by the converter.
	 */
	public void addComplexBlockConverter(ComplexBlockConverter converter, String oldTag, String newTag, Object[] data)
	{
		// The old tag also goes into newTags and converterData, which the simple kind uses too, so
		// getNewTag and getConverterData answer for both kinds.
		complexConverters.put(oldTag, converter);
		newTags.put(oldTag, newTag);
		converterData.put(oldTag, data);
	}

	String getNewTag(String oldTag)
	{
		// Null when oldTag has no converter of either kind.
		return newTags.get(oldTag);
	}

	Object[] getConverterData(String oldTag)
	{
		return converterData.get(oldTag);
	}

	/**
	 * The newer block for an old tag, its fields not loaded yet; null if the tag is not old.
	 */
	public Block convertBlock(String tag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area)
	{
		// Null when no simple converter is registered and also when the converter returns null. A
		// ComplexBlockConverter registered through addBlockConverter always lands here with its
		// final version, which returns null.
		BlockConverter c = converters.get(tag);
		return c == null ? null : c.convertBlock(tag, blocks, fields, area);
	}

	/**
	 * The newer block for a loaded old block, or the block itself if its tag is not old.
	 */
	public Block complexConvertBlock(String tag, Block b, EditArea area, boolean headless)
	{
		// Unlike convertBlock, this falls back to the given block, so for a tag with no complex
		// converter the caller gets its own block back. headless is passed on to the converter.
		ComplexBlockConverter c = complexConverters.get(tag);
		return c == null ? b : c.convertBlock(tag, b, area, headless);
	}

	/**
	 * A dropdown of texts ("dd." + each key) writing the matching code.
	 */
	private static DropdownData dd(String keys, String codes)
	{
		// Keys are split on single spaces and get the prefix, e.g. "on off" gives dd.on and dd.off
		// as the language keys of the texts.
		String[] k = keys.split(" ");

		for(int i = 0; i < k.length; i++)
		{
			k[i] = "dd." + k[i];
		}

		// The limit -1 keeps trailing empty codes. "Pressed||Released|" gives four codes (Pressed,
		// empty, Released, empty) for four keys, where a plain split would drop the last one and
		// give three. Codes follow the order of the keys.
		return new DropdownData(k, new DefaultCodeConverter(codes.split("\\|", -1)));
	}

	/**
	 * A dropdown of the behaviour's attributes of the type.
	 */
	private static DropdownData vars(AttributeType type)
	{
		// Lists the behaviour's attributes of the type; used by the increase/decrease block.
		return new DropdownData(new VarDropdownConverter(type), new VarDropdownConverter.VarConverter());
	}

	/**
	 * Registers a built-in block. Its shape is "a" (action), "w" (wrapper), "e" (event), or the
	 * type a normal block gives. Each field is a type or the dropdown of a dropdown field; wrappers
	 * and events get a last field for the blocks inside them. Each '~' of the code is a field.
	 */
	private Definition add(Definition.Category category, String tag, String shape, String code, Object... fields)
	{
		// Wrappers and events hold inner blocks, which take one field more than the caller lists.
		boolean wraps = shape.equals("w") || shape.equals("e");
		// e.g. "if" with one BOOLEAN field gets types [BOOLEAN, CODE_BLOCK], matching the two '~'
		// in its code.
		AttributeType[] types = new AttributeType[fields.length + (wraps ? 1 : 0)];
		// Same length as types; slots that are not dropdowns, including the added code-block slot,
		// stay null.
		DropdownData[] dropdowns = new DropdownData[types.length];

		for(int i = 0; i < fields.length; i++)
		{
			// A field given as DropdownData becomes a DROPDOWN field. Anything else must be an
			// AttributeType, or the cast throws.
			if(fields[i] instanceof DropdownData)
			{
				types[i] = DROPDOWN;
				dropdowns[i] = (DropdownData) fields[i];
			}
			else
			{
				types[i] = (AttributeType) fields[i];
			}
		}

		if(wraps)
		{
			types[fields.length] = CODE_BLOCK;
		}

		// Any shape other than a, w or e is read as a type tag: "number", "bool" and "text", and
		// also "anything", "shader" or "image-instance".
		Block.BlockType type = shape.equals("a") ? Block.BlockType.ACTION : shape.equals("w") ? Block.BlockType.WRAPPER
			: shape.equals("e") ? Block.BlockType.EVENT : Block.BlockType.NORMAL;
		// Only normal blocks return a value, of the type fromTag gives for the shape; actions,
		// wrappers and events return VOID.
		Definition d = new Definition(category, tag, types, new BasicCodeMap(code), null, "def." + tag, type,
			type == Block.BlockType.NORMAL ? AttributeType.fromTag(shape) : VOID);
		// Not filled here: a block fills its own copy, once there is a game to list resources of
		d.dropdowns = dropdowns;
		put(tag, d);
		// Returned so callers can mark the block hidden or set its context on the same line.
		return d;
	}

	private void addBuiltIns()
	{
		// Several definitions share these dropdown instances. Each pairs text keys with the code
		// written for them, in the same order.
		DropdownData dd_actorab = dd("actor1 actor2", "actorA|actorB");
		DropdownData dd_alpharot = dd("opacity angle", "alpha|rotation");
		DropdownData dd_amousestate = dd("down pressed released over", "Down|Pressed|Released|Over");
		// The angle unit is written as a factor. In trig-master, "Math.~(~ * ~)", sin of 30 in
		// degrees writes Math.sin(30 * Utils.RAD) and in radians Math.sin(30 * 1).
		DropdownData dd_angle = dd("radians degrees", "1|Utils.RAD");
		DropdownData dd_backforward = dd("back forward bottom top", "moveBackward|moveForward|moveToBottom|moveToTop");
		// An index into a split: with "before", str-beforeafter writes ("" + s).split(sep)[0], and
		// with "after" it writes [1].
		DropdownData dd_beforeafter = dd("before after", "0|1");
		DropdownData dd_blend = dd("normal add multiply screen difference", "BlendMode.NORMAL|BlendMode.ADD|BlendMode.MULTIPLY|BlendMode.SCREEN|BlendMode.DIFFERENCE");
		DropdownData dd_buyuse = dd("buy use", "buy|use");
		DropdownData dd_byto = dd("by to", "moveBy|moveTo");
		DropdownData dd_createkill = dd("created killed", "addActorTypeCreatedListener|addActorTypeKilledListener");
		DropdownData dd_degrad = dd("todegrees toradians", "DEG|RAD");
		DropdownData dd_device = dd("iphone ipod ipad", "iphone|ipod|ipad");
		DropdownData dd_device2 = dd("iphone ipod phone tablet ipad", "iphone|ipod|phone|tablet|ipad");
		DropdownData dd_drawfill = dd("draw fill", "draw|fill");
		DropdownData dd_drawfill2 = dd("drawing filling", "Draw|Fill");
		DropdownData dd_dxy = dd("xspeed yspeed", "getXVelocity|getYVelocity");
		DropdownData dd_easing = dd("linear smooth bounce", "Easing.linear|Easing.quadInOut|Easing.bounceOut");
		DropdownData dd_enabledisable = dd("enable disable", "true|false");
		DropdownData dd_enabledisable2 = dd("enable disable", "enable|disable");
		DropdownData dd_flip = dd("horizontally vertically", "Horizontal|Vertical");
		DropdownData dd_fricbounce = dd("friction bounciness", "setFriction|setBounciness");
		DropdownData dd_frontback = dd("front middle back", "Script.FRONT|Script.MIDDLE|Script.BACK");
		DropdownData dd_gpgshow = dd("achievements leaderboards", "Achievements|AllLeaderboards");
		// With the value block "(~ ~ null)", has value writes (x != null) and has no value writes
		// (x == null).
		DropdownData dd_hasvalue = dd("hasvalue hasnovalue", "!=|==");
		DropdownData dd_hideshow = dd("hide show", "hideLayer|showLayer");
		DropdownData dd_hittype = dd("actor terrain tile sensor", "actor|terrain|tile|sensor");
		DropdownData dd_imageorder = dd("tofront toback forward backward", "bringImageToFront|sendImageToBack|bringImageForward|sendImageBackward");
		DropdownData dd_incdec = dd("increase decrease", "+|-");
		// These codes carry the opened call and its first argument. fadeInOut, "~.~~,
		// Easing.linear);", with in and 2 writes <actor>.fadeTo(1, 2, Easing.linear);.
		DropdownData dd_inout = dd("in out", "fadeTo(1, |fadeTo(0, ");
		DropdownData dd_inout2 = dd("in out", "In|Out");
		DropdownData dd_iphoneipad = dd("iphone ipad", "iphone|ipad");
		// An empty code for "is": the hidden mouse and key blocks write isMouseDown() or
		// !isMouseDown().
		DropdownData dd_isnot = dd("is isnot", "|!");
		DropdownData dd_joystick = dd("direction distance", "direction|magnitude");
		DropdownData dd_keystate = dd("down pressed released", "Down|Pressed|Released");
		DropdownData dd_layerby = dd("id name", "getLayerById|getLayerByName");
		DropdownData dd_lnexp = dd("ln exp", "log|exp");
		DropdownData dd_loadunload = dd("load unload", "loadAtlas|unloadAtlas");
		DropdownData dd_minmax = dd("min max", "min|max");
		DropdownData dd_mouse = dd("pressed released", "addMousePressedListener|addMouseReleasedListener");
		DropdownData dd_mousestate = dd("down pressed released", "Down|Pressed|Released");
		// Empty for now: mousexy, "getMouse~~()", with dd_xy2 writes getMouseX() for now and
		// getMousePressedX() for pressed.
		DropdownData dd_mousewhen = dd("now pressed released", "|Pressed|Released");
		DropdownData dd_pause = dd("pause unpause", "pause|unpause");
		DropdownData dd_platform = dd("flash desktop mobile ios android html5", "flash|desktop|mobile|ios|android|html5");
		DropdownData dd_playloop = dd("play loop", "play|loop");
		DropdownData dd_point = dd("x y normalx normaly", "x|y|normalX|normalY");
		DropdownData dd_pressrelease = dd("pressed released", "pressed|released");
		DropdownData dd_pressrelease2 = dd("press release", "Press|Release");
		DropdownData dd_scale = dd("xscale yscale", "scaleX|scaleY");
		DropdownData dd_scenewh = dd("width height widthtiles heighttiles", "Width|Height|WidthInTiles|HeightInTiles");
		DropdownData dd_setdxy = dd("xspeed yspeed", "setXVelocity|setYVelocity");
		DropdownData dd_setxy = dd("x y", "setX|setY");
		DropdownData dd_showhide = dd("show hide", "show|hide");
		DropdownData dd_showreset = dd("show reset", "show|reset");
		DropdownData dd_special = dd("shift ctrl", "Shift|Ctrl");
		DropdownData dd_spinbyto = dd("by to", "spinBy|spinTo");
		DropdownData dd_stoppause = dd("stop pause resume", "stop|pause|resume");
		// "touching" writes the same Down as "down". In dd_touch2 both are empty, so
		// touch-drag-release writes getMouseX() for either.
		DropdownData dd_touch = dd("pressed down released touching", "Pressed|Down|Released|Down");
		DropdownData dd_touch2 = dd("pressed down released touching", "Pressed||Released|");
		// Empty for by: draw-transtoby writes g.translate(x, y) for by or g.translateTo(x, y) for
		// to.
		DropdownData dd_transbyto = dd("by to", "|To");
		DropdownData dd_transition = dd("fade slide pixelize", "\"fade\"|\"slide\"|\"pixelize\"");
		DropdownData dd_transitionfn = dd("fade slide pixelize", "createFadeOut|createSlideTransition|createPixelizeOut");
		DropdownData dd_trig = dd("sin cos tan asin acos atan", "sin|cos|tan|asin|acos|atan");
		DropdownData dd_truefalse = dd("on off", "true|false");
		DropdownData dd_upperlower = dd("upper lower", "toUpperCase|toLowerCase");
		// The codes hold the call itself. get-wh wraps "(~.~)" in parentheses, so half width
		// writes (<actor>.getWidth() / 2) as one value.
		DropdownData dd_wh = dd("width height halfwidth halfheight", "getWidth()|getHeight()|getWidth() / 2|getHeight() / 2");
		DropdownData dd_wh2 = dd("width height", "Width|Height");
		DropdownData dd_xy = dd("x y xcenter ycenter screenx screeny", "getX|getY|getXCenter|getYCenter|getScreenX|getScreenY");
		DropdownData dd_xy2 = dd("x y", "X|Y");
		DropdownData dd_xy3 = dd("x y", "x|y");
		Definition.Category c;

		c = Definition.Category.FLOW;
		// Wrapper code has one '~' for each listed field and a last one for the inner blocks.
		add(c, "if", "w", "if(~)\n{\n~\n}", BOOLEAN);
		add(c, "else", "w", "else\n{\n~\n}");
		add(c, "else-if", "w", "else if(~)\n{\n~\n}", BOOLEAN);
		add(c, "while", "w", "while(~)\n{\n~\n}", BOOLEAN);
		add(c, "repeatu", "w", "while(!(~))\n{\n~\n}", BOOLEAN);
		// Std.int truncates the count, so a count of 2.7 repeats twice.
		add(c, "repeat", "w", "for(index0 in 0...Std.int(~))\n{\n~\n}", NUMBER);
		add(c, "for-each", "w", "for(item in cast(~, Array<Dynamic>))\n{\n~\n}", LIST);
		add(c, "for-each-map", "w", "for(key in cast(~, Map<String, Dynamic>).keys())\n{\n~\n}", MAP);
		add(c, "break", "a", "break;");
		add(c, "continue", "a", "continue;");
		add(c, "stop", "a", "return;");
		// Through setRequiredContext, needs the "return" keyword context in the place it is put.
		add(c, "return", "a", "return ~;", OBJECT).setRequiredContext(new Context[] { Context.getKeyword("return") });
		// Times are given in seconds and written in milliseconds: 1.5 writes runLater(1000 * 1.5,
		// ...).
		add(c, "dolater", "w", "runLater(1000 * ~, ~, function(timeTask:TimedTask):Void\n{\n~\n});", NUMBER, ACTOR);
		add(c, "periodic", "w", "runPeriodically(1000 * ~, ~, function(timeTask:TimedTask):Void\n{\n~\n});", NUMBER, ACTOR);
		add(c, "cancel", "a", "timeTask.repeats = false;");
		add(c, "savefile-foreach", "w", "for(key in getSaveKeys())\n{\n~\n}");
		// A compile-time choice: #if mobile ... #end keeps the inner blocks only for that target.
		// is-platform turns the same test into true or false.
		add(c, "do-on-platform", "w", "#if ~\n~\n#end", dd_platform);
		add(c, "is-platform", "bool", "#if ~ true #else false #end", dd_platform);
		add(c, "load-unload-atlas", "a", "~(Std.int(~));", dd_loadunload, NUMBER);
		add(c, "atlas-loaded", "bool", "isAtlasActive(Std.int(~))", NUMBER);

		c = Definition.Category.DEBUG;
		add(c, "print", "a", "trace(~);", OBJECT);
		add(c, "debug-draw", "a", "Engine.DEBUG_DRAW = ~;", dd_enabledisable);
		add(c, "comment-short", "a", "/* ~ */", TEXT);
		add(c, "comment-long", "a", "/* ~ */", TEXT);
		add(c, "custom-code", "a", "~", TEXT);
		add(c, "code-short", "anything", "~", TEXT);
		add(c, "code-long", "a", "~", TEXT);

		c = Definition.Category.EVENTS;
		// init writes just its inner blocks. The listener events wrap theirs in
		// if(wrapper.enabled), so they run only while that flag is true.
		add(c, "init", "e", "~");
		add(c, "step", "e", "addWhenUpdatedListener(null, function(elapsedTime:Float, list:Array<Dynamic>):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});");
		add(c, "draw", "e", "addWhenDrawingListener(null, function(g:G, x:Float, y:Float, list:Array<Dynamic>):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});");
		add(c, "collide", "e", "addCollisionListener(actor, function(event:Collision, list:Array<Dynamic>):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});");
		add(c, "event-periodic", "e", "runPeriodically(1000 * ~, ~, function(timeTask:TimedTask):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});", NUMBER, ACTOR);
		add(c, "event-delay", "e", "runLater(1000 * ~, ~, function(timeTask:TimedTask):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});", NUMBER, ACTOR);
		add(c, "event-actor-create-kill", "e", "~(~, function(a:Actor, list:Array<Dynamic>):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});", dd_createkill, ACTORTYPE);
		// The dropdown writes pressed or released, the names of the listener's Bool parameters,
		// into the condition.
		add(c, "event-key", "e", "addKeyStateListener(~, function(pressed:Bool, released:Bool, list:Array<Dynamic>):Void\n{\nif(wrapper.enabled && ~)\n{\n~\n}\n});", CONTROL, dd_pressrelease);
		add(c, "event-mouse", "e", "~(function(list:Array<Dynamic>):Void\n{\nif(wrapper.enabled)\n{\n~\n}\n});", dd_mouse);
		// The TEXT field names the function _customEvent_<name>; say, shout and say-this reach it
		// by the same prefix.
		add(c, "event-custom", "e", "\tpublic function _customEvent_~():Void\n\t{\n~\n\t}\n", TEXT);
		// Same code as event-custom, marked hidden. It stays registered, so a saved block with
		// this tag is still found by fetch.
		add(c, "receive-message", "e", "\tpublic function _customEvent_~():Void\n\t{\n~\n\t}\n", TEXT).hidden = true;
		add(c, "event-custom-code", "e", "~");
		add(c, "event-custom-import", "e", "~");
		// Empty code, yet as an event it still gets a code-block field.
		add(c, "event-custom-block", "e", "");
		add(c, "event-custom-block-global", "e", "");

		c = Definition.Category.ACTORS;
		add(c, "get-xy", "number", "~.~()", ACTOR, dd_xy);
		add(c, "set-xy", "a", "~.~(~);", ACTOR, dd_setxy, NUMBER);
		add(c, "get-dxy", "number", "~.~()", ACTOR, dd_dxy);
		add(c, "set-dxy", "a", "~.~(~);", ACTOR, dd_setdxy, NUMBER);
		add(c, "get-wh", "number", "(~.~)", ACTOR, dd_wh);
		// Angles are entered in degrees and multiplied by Utils.RAD in the written code.
		add(c, "setangle", "a", "~.setAngle(Utils.RAD * ~);", ACTOR, NUMBER);
		add(c, "rotate", "a", "~.rotate(Utils.RAD * ~);", ACTOR, NUMBER);
		add(c, "rotate2", "a", "~.setAngularVelocity(Utils.RAD * ~);", ACTOR, NUMBER);
		add(c, "setvel", "a", "~.setVelocity(~, ~);", ACTOR, NUMBER, NUMBER);
		add(c, "push-shove", "a", "~.push(~, ~, ~);", ACTOR, NUMBER, NUMBER, NUMBER);
		add(c, "twist", "a", "~.applyTorque(~);", ACTOR, NUMBER);
		add(c, "push-shove2", "a", "~.applyImpulseInDirection(~, ~);", ACTOR, NUMBER, NUMBER);
		add(c, "setav", "a", "~.setAngularVelocity(Utils.RAD * ~);", ACTOR, NUMBER);
		add(c, "moveToBy", "a", "~.~(~, ~, ~, ~);", ACTOR, dd_byto, NUMBER, NUMBER, NUMBER, dd_easing);
		add(c, "spinToBy", "a", "~.~(Utils.RAD * ~, ~, ~);", ACTOR, dd_spinbyto, NUMBER, NUMBER, dd_easing);
		add(c, "fadeInOut", "a", "~.~~, Easing.linear);", ACTOR, dd_inout, NUMBER);
		// Percentages become fractions: 50 writes 50 / 100.
		add(c, "fadeTo", "a", "~.fadeTo(~ / 100, ~, ~);", ACTOR, NUMBER, NUMBER, dd_easing);
		add(c, "scaleTo", "a", "~.growTo(~ / 100, ~ / 100, ~, ~);", ACTOR, NUMBER, NUMBER, NUMBER, dd_easing);
		add(c, "setanim", "a", "~.setAnimation(~);", ACTOR, ANIMATION);
		add(c, "set-frame", "a", "~.setCurrentFrame(Std.int(~));", ACTOR, NUMBER);
		add(c, "anchor-screen", "a", "~.anchorToScreen();", ACTOR);
		add(c, "unanchor-screen", "a", "~.unanchorFromScreen();", ACTOR);
		add(c, "toggle-image", "a", "~.~ActorDrawing();", ACTOR, dd_showhide);
		add(c, "set-opacity", "a", "~.setAlpha(~ / 100);", ACTOR, NUMBER);
		add(c, "apply-filter", "a", "~.setFilter([~]);", ACTOR, FILTER);
		add(c, "clear-filter", "a", "~.clearFilters();", ACTOR);
		add(c, "set-blend-actor", "a", "~.setBlendMode(~);", ACTOR, dd_blend);
		add(c, "die", "a", "recycleActor(~);", ACTOR);
		add(c, "kill-leave-screen", "a", "~.killSelfAfterLeavingScreen();", ACTOR);
		add(c, "setlayer2", "a", "engine.moveToLayer(~, ~(~));", ACTOR, dd_layerby, OBJECT);
		add(c, "backforward", "a", "~.~();", ACTOR, dd_backforward);
		add(c, "movewithinlayer", "a", "~.moveToLayerOrder(Std.int(~));", ACTOR, NUMBER);
		add(c, "setzindex", "a", "~.setZIndex(Std.int(~));", ACTOR, NUMBER);
		add(c, "bullet-mode", "a", "~.setBullet(~);", ACTOR, dd_truefalse);
		// Negated so that on means gravity applies: on writes setIgnoreGravity(!true).
		add(c, "toggle-grav", "a", "~.setIgnoreGravity(!~);", ACTOR, dd_truefalse);
		add(c, "toggle-rot", "a", "~.setFixedRotation(!~);", ACTOR, dd_truefalse);
		add(c, "set-fric-bounce", "a", "~.~(~);", ACTOR, dd_fricbounce, NUMBER);
		add(c, "ignore-screen-tolerance", "a", "~.alwaysSimulate = ~;", ACTOR, dd_truefalse);
		add(c, "actor-set-prop", "a", "~.setActorValue(~, ~);", ACTOR, TEXT, OBJECT);
		add(c, "actorswithinlayer2", "list", "getActorsOnLayer(~(~))", dd_layerby, OBJECT);

		c = Definition.Category.ATTRIBUTES;
		add(c, "value", "bool", "(~ ~ null)", OBJECT, dd_hasvalue);
		add(c, "add-list", "a", "~.push(~);", LIST, OBJECT);
		add(c, "insert-list", "a", "~.insert(Std.int(~), ~);", LIST, NUMBER, OBJECT);
		add(c, "tween-number", "a", "motion.Actuate.tween(this, ~, {~: ~});", NUMBER, TEXT, NUMBER);

		c = Definition.Category.COLLISION;
		add(c, "collision-type", "bool", "event.isHitting(~, \"~\")", ACTOR, dd_hittype);
		add(c, "collision-xynxy", "number", "event.points[0].~", dd_point);
		add(c, "collision-actorAB", "actor", "event.~", dd_actorab);
		add(c, "collision-isthisAB", "bool", "(event.~ == actor)", dd_actorab);
		add(c, "collision-foreach", "w", "for(point in event.points)\n{\n~\n}");

		c = Definition.Category.SCENE;
		add(c, "create-region", "a", "createBoxRegion(~, ~, ~, ~);", NUMBER, NUMBER, NUMBER, NUMBER);
		add(c, "delete-region", "a", "removeRegion(~.ID);", REGION);
		add(c, "move-region", "a", "~.setLocation(~, ~);", REGION, NUMBER, NUMBER);
		add(c, "follow-region", "a", "~.followActor(~);", REGION, ACTOR);
		add(c, "resize-region1", "a", "~.resize(~, ~);", REGION, NUMBER, NUMBER);
		add(c, "resize-region2", "a", "~.setRadius(~);", REGION, NUMBER);
		add(c, "reset-region", "a", "~.reset();", REGION);
		add(c, "camera-move", "a", "engine.moveCamera(~, ~);", NUMBER, NUMBER);
		add(c, "setgrav", "a", "setGravity(~, ~);", NUMBER, NUMBER);
		add(c, "camera-follow", "a", "engine.cameraFollow(~);", ACTOR);
		add(c, "offscreen", "a", "engine.setOffscreenTolerance(Std.int(~));", NUMBER);
		add(c, "shake-start", "a", "startShakingScreen(~ / 100, ~);", NUMBER, NUMBER);
		add(c, "shake-stop", "a", "stopShakingScreen();");
		add(c, "showhide-layer2", "a", "engine.~(~(~));", dd_hideshow, dd_layerby, OBJECT);
		add(c, "fadeTo-layer2", "a", "engine.fadeLayerTo(~(~), ~ / 100, ~);", dd_layerby, OBJECT, NUMBER, NUMBER);
		add(c, "set-blend-layer2", "a", "engine.setBlendModeForLayer(~(~), ~);", dd_layerby, OBJECT, dd_blend);
		add(c, "set-layer-scrollfactor", "a", "engine.setScrollFactor(~(~), ~, ~);", dd_layerby, OBJECT, NUMBER, NUMBER);
		add(c, "set-color-bg", "a", "setColorBackground(~);", COLOR);
		add(c, "set-grad-bg", "a", "setGradientBackground(~, ~);", COLOR, COLOR);
		add(c, "set-bg-speed", "a", "setBackgroundScrollSpeed(~, ~);", NUMBER, NUMBER);
		add(c, "set-bg-image", "a", "changeBackground(Std.int(~));", NUMBER);
		add(c, "set-layer-order", "a", "engine.setLayerOrder(~(~), Std.int(~));", dd_layerby, OBJECT, NUMBER);
		add(c, "create-bglayer-from-bg", "a", "engine.addBackground(Std.int(~), ~, Std.int(~));", NUMBER, TEXT, NUMBER);
		add(c, "create-bglayer-from-image", "a", "engine.addBackgroundFromImage(~, ~, Std.int(~));", IMAGE, TEXT, NUMBER);
		add(c, "remove-bglayer", "a", "engine.removeBackground(~);", TEXT);
		add(c, "shader-apply", "a", "engine.addShader(~);", SHADER);
		add(c, "shader-clear", "a", "engine.clearShaders();");
		add(c, "shader-hud", "a", "engine.addHudShader(~);", SHADER);
		add(c, "shader-time", "a", "~.setProperty(\"time\", ~);", SHADER, NUMBER);
		add(c, "shader-set", "a", "~.setProperty(~, ~);", SHADER, TEXT, NUMBER);
		add(c, "shader-tween", "a", "~.tweenProperty(~, ~, ~);", SHADER, TEXT, NUMBER, NUMBER);
		add(c, "shader-text", "shader", "Shader.fromSource('~')", TEXT);
		// Older forms that list the game's actor types or scenes in a dropdown, marked hidden.
		// They stay registered, so saved blocks with these tags are still found.
		add(c, "create-actor", "a", "createRecycledActor(~, ~, ~, Script.FRONT);", getActorTypeDropdown(), NUMBER, NUMBER).hidden = true;
		add(c, "scene-change", "a", "switchScene(~);", getSceneDropdown()).hidden = true;
		add(c, "create-actor3", "a", "createRecycledActor(~, ~, ~, ~);", ACTORTYPE, NUMBER, NUMBER, dd_frontback);
		add(c, "create-actor3-next", "a", "createRecycledActorNextTo(~, ~, ~);", ACTORTYPE, ACTOR, dd_frontback);
		add(c, "create-actor-on-layer", "a", "createRecycledActorOnLayer(~, ~, ~, ~(~));", ACTORTYPE, NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "actors-on-screen", "w", "for(actorOnScreen in engine.getActorsOnScreen())\n{\n~\n}");
		add(c, "actors-in-region", "w", "for(actorInRegion in ~.getContainedActors())\n{\n~\n}", REGION);
		add(c, "actors-of-type3", "w", "for(actorOfType in getActorsOfType(~))\n{\n~\n}", ACTORTYPE);
		add(c, "actors-in-group", "w", "for(actorInGroup in ~.list)\n{\n~\n}", ACTORGROUP);
		add(c, "grav-xy", "number", "getGravity().~", dd_xy3);
		add(c, "scene-wh", "number", "getScene~()", dd_scenewh);
		add(c, "tile-wh", "number", "getTile~()", dd_wh2);
		add(c, "screen-xy", "number", "getScreen~()", dd_xy2);
		add(c, "screen-wh", "number", "getScreen~()", dd_wh2);
		add(c, "set-tile-at2", "a", "setTileAt(Std.int(~), Std.int(~), ~(~), Std.int(~), Std.int(~));", NUMBER, NUMBER, dd_layerby, OBJECT, NUMBER, NUMBER);
		add(c, "remove-tile-at2", "a", "removeTileAt(Std.int(~), Std.int(~), ~(~));", NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "tile-exists-at2", "bool", "tileExistsAt(Std.int(~), Std.int(~), ~(~))", NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "tileID-at2", "number", "getTileIDAt(Std.int(~), Std.int(~), ~(~))", NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "tileCollisionAt2", "bool", "tileHasCollisionAt(Std.int(~), Std.int(~), ~(~))", NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "tileColID-at2", "number", "getTileCollisionIDAt(Std.int(~), Std.int(~), ~(~))", NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "tilesetID-at2", "number", "getTilesetIDAt(Std.int(~), Std.int(~), ~(~))", NUMBER, NUMBER, dd_layerby, OBJECT);
		add(c, "tile-data-at2", "text", "getTileDataAt(Std.int(~), Std.int(~), ~(~))", NUMBER, NUMBER, dd_layerby, OBJECT);

		c = Definition.Category.GAME;
		add(c, "scene-change-color", "a", "switchScene(~, createFadeOut(~, ~));", SCENE, NUMBER, COLOR);
		add(c, "scene-change-through", "a", "switchScene(~, ~(~));", SCENE, dd_transitionfn, NUMBER);
		add(c, "scene-change-new", "a", "switchScene(~, ~, ~, ~);", SCENE, NUMBER, NUMBER, dd_transition);
		add(c, "scene-reload-color", "a", "reloadCurrentScene(createFadeOut(~, ~));", NUMBER, COLOR);
		add(c, "scene-reload-through", "a", "reloadCurrentScene(~(~));", dd_transitionfn, NUMBER);
		add(c, "scene-reload-new", "a", "reloadCurrentScene(~, ~, ~);", NUMBER, NUMBER, dd_transition);
		add(c, "pause-unpause", "a", "engine.~();", dd_pause);
		add(c, "toggle-flxpause", "a", "engine.setPaused(~);", dd_truefalse);
		add(c, "mousedisp", "a", "~Cursor();", dd_showhide);
		// Writes simulateKeyPress(...) or simulateKeyRelease(...).
		add(c, "simulate-key", "a", "simulateKey~(~);", dd_pressrelease2, CONTROL);
		add(c, "save-game", "a", "saveGame(~, null);", TEXT);
		add(c, "load-game", "a", "loadGame(~, null);", TEXT);
		add(c, "toggle-fullscreen", "a", "engine.setFullScreen(~);", dd_truefalse);
		add(c, "show-browser", "a", "openURLInBrowser(~);", TEXT);
		add(c, "visit-site", "a", "visitURL(~);", TEXT);
		add(c, "visit-site-post", "a", "postToURL(~, ~);", TEXT, TEXT);
		add(c, "kong-init", "a", "Kongregate.initAPI();");
		add(c, "kong-submit", "a", "Kongregate.submitStat(~, ~);", TEXT, NUMBER);
		add(c, "newgrounds-score-submit", "a", "Newgrounds.submitScore(~, ~);", TEXT, NUMBER);
		add(c, "newgrounds-score-show", "a", "Newgrounds.showScore(~);", TEXT);
		add(c, "newgrounds-medal-achieved", "a", "Newgrounds.unlockMedal(~);", TEXT);
		add(c, "newgrounds-medal-move", "a", "Newgrounds.setMedalPosition(Std.int(~), Std.int(~));", NUMBER, NUMBER);
		add(c, "newgrounds-ad-show", "a", "Newgrounds.showAd();");

		c = Definition.Category.SNIPPET;
		// Messages name _customEvent_ plus the text, matching the functions that event-custom
		// writes.
		add(c, "say", "a", "~.say(~, \"_customEvent_\" + ~);", ACTOR, TEXT, TEXT);
		add(c, "scene-say", "a", "sayToScene(~, \"_customEvent_\" + ~);", TEXT, TEXT);
		add(c, "shout", "a", "shout(\"_customEvent_\" + ~);", TEXT);
		add(c, "scene-shout", "a", "shoutToScene(\"_customEvent_\" + ~);", TEXT);
		add(c, "say-this", "a", "_customEvent_~();", TEXT);
		add(c, "set-attribute", "a", "~.setValue(~, ~, ~);", ACTOR, TEXT, TEXT, OBJECT);
		add(c, "scene-set-attribute", "a", "setValueForScene(~, ~, ~);", TEXT, TEXT, OBJECT);
		add(c, "actor-enabledisable-snippet", "a", "~.~Behavior(~);", ACTOR, dd_enabledisable2, TEXT);
		add(c, "scene-enabledisable-snippet", "a", "~BehaviorForScene(~);", dd_enabledisable2, TEXT);
		add(c, "disable-snippet", "a", "disableThisBehavior();");

		c = Definition.Category.IMAGE;
		add(c, "image-draw", "a", "drawImageOnImage(~, ~, Std.int(~), Std.int(~), BlendMode.NORMAL);", IMAGE, IMAGE, NUMBER, NUMBER);
		add(c, "image-draw-text", "a", "drawTextOnImage(~, ~, ~, Std.int(~), Std.int(~));", TEXT, FONT, IMAGE, NUMBER, NUMBER);
		add(c, "image-fill", "a", "fillImage(~, ~);", IMAGE, COLOR);
		add(c, "image-mask", "a", "clearImageUsingMask(~, ~, Std.int(~), Std.int(~));", IMAGE, IMAGE, NUMBER, NUMBER);
		add(c, "image-clear", "a", "clearImagePartially(~, Std.int(~), Std.int(~), Std.int(~), Std.int(~));", IMAGE, NUMBER, NUMBER, NUMBER, NUMBER);
		add(c, "image-clear-all", "a", "clearImage(~);", IMAGE);
		add(c, "image-filter", "a", "filterImage(~, ~);", IMAGE, FILTER);
		add(c, "image-flip", "a", "flipImage~(~);", dd_flip, IMAGE);
		add(c, "image-swap", "a", "imageSwapColor(~, ~, ~);", IMAGE, COLOR, COLOR);
		add(c, "image-set-px", "a", "imageSetPixel(~, Std.int(~), Std.int(~), ~);", IMAGE, NUMBER, NUMBER, COLOR);
		add(c, "image-inst-create", "image-instance", "new BitmapWrapper(new Bitmap(~))", IMAGE);
		add(c, "image-wrapper", "image", "~.img.bitmapData", IMAGE_INSTANCE);
		add(c, "image-inst-remove", "a", "removeImage(~);", IMAGE_INSTANCE);
		add(c, "image-inst-actor", "a", "attachImageToActor(~, ~, Std.int(~), Std.int(~), 1);", IMAGE_INSTANCE, ACTOR, NUMBER, NUMBER);
		add(c, "image-inst-layer2", "a", "attachImageToLayer(~, ~(~), Std.int(~), Std.int(~), 1);", IMAGE_INSTANCE, dd_layerby, OBJECT, NUMBER, NUMBER);
		add(c, "image-inst-hud", "a", "attachImageToHUD(~, Std.int(~), Std.int(~));", IMAGE_INSTANCE, NUMBER, NUMBER);
		add(c, "image-origin", "a", "~.setOrigin(~, ~);", IMAGE_INSTANCE, NUMBER, NUMBER);
		add(c, "image-set-z", "a", "setOrderForImage(~, Std.int(~));", IMAGE_INSTANCE, NUMBER);
		add(c, "image-set-z-friendly", "a", "~(~);", dd_imageorder, IMAGE_INSTANCE);
		add(c, "image-set-props0", "a", "~.~ = ~;", IMAGE_INSTANCE, dd_xy3, NUMBER);
		add(c, "image-set-props1", "a", "~.~ = ~;", IMAGE_INSTANCE, dd_alpharot, NUMBER);
		add(c, "image-set-props2", "a", "~.~ = ~ / 100;", IMAGE_INSTANCE, dd_scale, NUMBER);
		add(c, "image-blend", "a", "~.blendMode = ~;", IMAGE_INSTANCE, dd_blend);
		add(c, "image-apply-filter", "a", "~.setFilter([~]);", IMAGE_INSTANCE, FILTER);
		add(c, "image-clear-filter", "a", "~.clearFilters();", IMAGE_INSTANCE);
		add(c, "image-tween-slide", "a", "~.~(~, ~, ~, Easing.linear);", IMAGE_INSTANCE, dd_byto, NUMBER, NUMBER, NUMBER);
		add(c, "image-tween-spin", "a", "~.~(~, ~, Easing.linear);", IMAGE_INSTANCE, dd_spinbyto, NUMBER, NUMBER);
		add(c, "image-tween-fade", "a", "~.fadeTo(~ / 100, ~, Easing.linear);", IMAGE_INSTANCE, NUMBER, NUMBER);
		add(c, "image-tween-scale", "a", "~.growTo(~ / 100, ~ / 100, ~, Easing.linear);", IMAGE_INSTANCE, NUMBER, NUMBER, NUMBER);

		c = Definition.Category.DRAWING;
		add(c, "draw-text", "a", "g.drawString(\"\" + ~, ~, ~);", OBJECT, NUMBER, NUMBER);
		add(c, "draw-image-actor", "a", "g.drawImage(~, ~, ~);", IMAGE, NUMBER, NUMBER);
		add(c, "draw-line", "a", "g.drawLine(~, ~, ~, ~);", NUMBER, NUMBER, NUMBER, NUMBER);
		add(c, "draw-pixel", "a", "g.fillPixel(~, ~);", NUMBER, NUMBER);
		add(c, "drawfill-rect", "a", "g.~Rect(~, ~, ~, ~);", dd_drawfill, NUMBER, NUMBER, NUMBER, NUMBER);
		add(c, "drawfill-roundrect", "a", "g.~RoundRect(~, ~, ~, ~, ~);", dd_drawfill, NUMBER, NUMBER, NUMBER, NUMBER, NUMBER);
		add(c, "drawfill-circle", "a", "g.~Circle(~, ~, ~);", dd_drawfill, NUMBER, NUMBER, NUMBER);
		add(c, "begin-drawfill-poly", "a", "g.begin~Polygon();", dd_drawfill2);
		add(c, "begin-drawfill-curve", "a", "g.begin~Curve();", dd_drawfill2);
		add(c, "add-to-poly", "a", "g.addPointToPolygon(~, ~);", NUMBER, NUMBER);
		add(c, "end-poly", "a", "g.endDrawingPolygon();");
		add(c, "set-color", "a", "g.color = ~;", COLOR);
		add(c, "set-font-new", "a", "g.setFont(~);", FONT);
		add(c, "set-alpha", "a", "g.alpha = (~ / 100);", NUMBER);
		add(c, "set-stroke-color", "a", "g.strokeColor = ~;", COLOR);
		add(c, "set-thickness", "a", "g.strokeSize = Std.int(~);", NUMBER);
		add(c, "draw-transtoby", "a", "g.translate~(~, ~);", dd_transbyto, NUMBER, NUMBER);
		add(c, "to-screen-space", "a", "g.translateToScreen();");
		add(c, "to-local-space", "a", "g.translateToActor();");

		c = Definition.Category.SOUND;
		add(c, "play-sound4", "a", "~Sound(~);", dd_playloop, SOUND);
		// Hidden single-sound forms with a sound list dropdown; play-sound4 writes the same
		// playSound or loopSound call from a SOUND field.
		add(c, "play-sound", "a", "playSound(~);", getSoundDropdown()).hidden = true;
		add(c, "loop-sound", "a", "loopSound(~);", getSoundDropdown()).hidden = true;
		add(c, "stop-sounds", "a", "stopAllSounds();");
		add(c, "set-volume", "a", "setVolumeForAllSounds(~ / 100);", NUMBER);
		add(c, "fade-sounds", "a", "fade~AllSounds(~);", dd_inout2, NUMBER);
		add(c, "play-sound-channel", "a", "~SoundOnChannel(~, Std.int(~));", dd_playloop, SOUND, NUMBER);
		add(c, "control-sound-channel", "a", "~SoundOnChannel(Std.int(~));", dd_stoppause, NUMBER);
		add(c, "set-volume-channel", "a", "setVolumeForChannel(~ / 100, Std.int(~));", NUMBER, NUMBER);
		add(c, "fade-sound-channel", "a", "fade~ForChannel(Std.int(~), ~);", dd_inout2, NUMBER, NUMBER);

		c = Definition.Category.MOBILE;
		add(c, "joystick-show-hide", "a", "Joystick.~();", dd_showhide);
		add(c, "joystick-set-xy", "a", "Joystick.setPosition(~, ~);", NUMBER, NUMBER);
		add(c, "joystick-info", "number", "Joystick.~", dd_joystick);
		// Hidden single-purpose forms of what joystick-info writes through its dropdown.
		add(c, "joystick-direction", "number", "Joystick.direction").hidden = true;
		add(c, "joystick-magnitude", "number", "Joystick.magnitude").hidden = true;
		add(c, "vibrate", "a", "Mobile.vibrate(~);", NUMBER);
		add(c, "show-hide-keyboard", "a", "Mobile.~Keyboard();", dd_showhide);
		add(c, "gamecenter-init", "a", "GameCenter.initialize();");
		add(c, "gamecenter-achievement-show-reset", "a", "GameCenter.~Achievements();", dd_showreset);
		add(c, "gamecenter-board-submit", "a", "GameCenter.submitScore(~, ~);", TEXT, NUMBER);
		add(c, "gamecenter-board-show", "a", "GameCenter.showLeaderboard(~);", TEXT);
		add(c, "gamecenter-achievement-submit", "a", "GameCenter.submitAchievement(~, ~);", TEXT, NUMBER);
		add(c, "gamecenter-achievement-banner", "a", "GameCenter.showBanner(~, ~);", TEXT, TEXT);
		add(c, "gpg-initialize", "a", "GooglePlay.initialize();");
		add(c, "gpg-submit-score", "a", "GooglePlay.submitScore(~, Std.int(~));", TEXT, NUMBER);
		add(c, "gpg-show", "a", "GooglePlay.show~();", dd_gpgshow);
		add(c, "gpg-show-leaderboard", "a", "GooglePlay.showLeaderboard(~);", TEXT);
		add(c, "gpg-increment-achievments", "a", "GooglePlay.incrementAchievement(~, Std.int(~));", TEXT, NUMBER);
		add(c, "gpg-unlock-achievments", "a", "GooglePlay.unlockAchievement(~);", TEXT);
		add(c, "gpg-update-event", "a", "GooglePlay.updateEvent(~, Std.int(~));", TEXT, NUMBER);
		add(c, "iap-buy-use", "a", "Purchases.~(~);", dd_buyuse, TEXT);
		add(c, "for-each-good", "w", "for(item in Purchases.getGoods())\n{\n~\n}");
		add(c, "iap-restore", "a", "Purchases.restorePurchases();");
		add(c, "iad-show-hide", "a", "Ads.~Banner();", dd_showhide);
		add(c, "ios-badge-number", "a", "Mobile.setIconBadgeNumber(Std.int(~));", NUMBER);
		add(c, "show-alert", "a", "Mobile.showAlert(~, ~);", TEXT, TEXT);
		add(c, "is-device2", "bool", "isDevice(\"~\")", dd_device2);
		add(c, "is-device", "bool", "isDevice(\"~\")", dd_device).hidden = true;
		add(c, "is-iphone-ipad", "bool", "isDevice(\"~\")", dd_iphoneipad).hidden = true;

		c = Definition.Category.INPUT;
		// Writes isMouseDown(), isMousePressed() or isMouseReleased().
		add(c, "mousestate", "bool", "isMouse~()", dd_mousestate);
		add(c, "amousestate", "bool", "~.isMouse~()", ACTOR, dd_amousestate);
		add(c, "mousexy", "number", "getMouse~~()", dd_mousewhen, dd_xy2);
		add(c, "keystate", "bool", "isKey~(~)", dd_keystate, CONTROL);
		add(c, "is-special-down", "bool", "is~Down()", dd_special);
		// Hidden key blocks with a control list dropdown; keystate writes the same isKeyDown,
		// isKeyPressed and isKeyReleased calls from a CONTROL field.
		add(c, "keydown", "bool", "isKeyDown(~)", getControlDropdown()).hidden = true;
		add(c, "keyup", "bool", "!isKeyDown(~)", getControlDropdown()).hidden = true;
		add(c, "keypress", "bool", "isKeyPressed(~)", getControlDropdown()).hidden = true;
		add(c, "keyrelease", "bool", "isKeyReleased(~)", getControlDropdown()).hidden = true;
		add(c, "mousednew", "bool", "~isMouseDown()", dd_isnot).hidden = true;
		add(c, "mousep", "bool", "~isMousePressed()", dd_isnot).hidden = true;
		add(c, "mouser", "bool", "~isMouseReleased()", dd_isnot).hidden = true;
		add(c, "keydown2new", "bool", "~isKeyDown(~)", dd_isnot, CONTROL).hidden = true;
		add(c, "keypress2", "bool", "~isKeyPressed(~)", dd_isnot, CONTROL).hidden = true;
		add(c, "keyrelease2", "bool", "~isKeyReleased(~)", dd_isnot, CONTROL).hidden = true;
		// Two leading '~': first the not-sign from dd_isnot, then the actor, e.g.
		// !<actor>.isMouseDown().
		add(c, "amoused", "bool", "~~.isMouseDown()", dd_isnot, ACTOR).hidden = true;
		add(c, "amousep", "bool", "~~.isMousePressed()", dd_isnot, ACTOR).hidden = true;
		add(c, "amouser", "bool", "~~.isMouseReleased()", dd_isnot, ACTOR).hidden = true;
		add(c, "amouseo", "bool", "~~.isMouseOver()", dd_isnot, ACTOR).hidden = true;
		add(c, "amouseh", "bool", "~~.isMouseHover()", dd_isnot, ACTOR).hidden = true;
		add(c, "began-dragged-released-touch", "bool", "isMouse~()", dd_touch).hidden = true;
		add(c, "touch-drag-release-actor", "bool", "~.isMouse~()", ACTOR, dd_touch).hidden = true;
		add(c, "touch-drag-release", "number", "getMouse~~()", dd_touch2, dd_xy2).hidden = true;

		c = Definition.Category.NUMBERS;
		add(c, "plus", "number", "(~ + ~)", NUMBER, NUMBER);
		add(c, "minus", "number", "(~ - ~)", NUMBER, NUMBER);
		add(c, "times", "number", "(~ * ~)", NUMBER, NUMBER);
		add(c, "divide", "number", "(~ / ~)", NUMBER, NUMBER);
		add(c, "mod", "number", "(~ % ~)", NUMBER, NUMBER);
		// Both bounds are floored before randomInt gets them.
		add(c, "random", "number", "randomInt(Math.floor(~), Math.floor(~))", NUMBER, NUMBER);
		add(c, "abs", "number", "Math.abs(~)", NUMBER);
		add(c, "sqrt", "number", "Math.sqrt(~)", NUMBER);
		add(c, "trig-master", "number", "Math.~(~ * ~)", dd_trig, NUMBER, dd_angle);
		add(c, "minmax", "number", "Math.~(~, ~)", dd_minmax, NUMBER, NUMBER);
		add(c, "to-degreesradians", "number", "(Utils.~ * ~)", dd_degrad, NUMBER);
		add(c, "lnexp", "number", "Math.~(~)", dd_lnexp, NUMBER);
		// Compound assignment to the chosen number attribute: increase by 1 writes <attribute> +=
		// 1;.
		add(c, "incdec", "a", "~ ~= ~;", vars(NUMBER), dd_incdec, NUMBER);
		add(c, "eq", "bool", "(~ == ~)", OBJECT, OBJECT);
		add(c, "neq", "bool", "(~ != ~)", OBJECT, OBJECT);
		add(c, "lt", "bool", "(~ < ~)", NUMBER, NUMBER);
		add(c, "gt", "bool", "(~ > ~)", NUMBER, NUMBER);
		add(c, "and", "bool", "(~ && ~)", BOOLEAN, BOOLEAN);
		add(c, "or", "bool", "(~ || ~)", BOOLEAN, BOOLEAN);
		add(c, "not", "bool", "!(~)", BOOLEAN);
		add(c, "true", "bool", "true");
		add(c, "false", "bool", "false");

		c = Definition.Category.TEXT;
		add(c, "str-join", "text", "(~ + ~)", TEXT, TEXT);
		// The "" + prefix makes any value text before .length is read.
		add(c, "str-length", "number", "(\"\" + ~).length", TEXT);
		add(c, "str-beforeafter", "text", "(\"\" + ~).split(~)[~]", TEXT, TEXT, dd_beforeafter);
		add(c, "str-toupperlower", "text", "(\"\" + ~).~()", TEXT, dd_upperlower);
	}
}

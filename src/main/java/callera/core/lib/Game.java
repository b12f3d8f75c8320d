/*
 * Holds one opened game's settings and every collection the editors work on, and keeps a single
 * current game in a static field that each constructor call replaces. Game.create turns game.xml
 * into maps section by section, builds the game through the constructor, which makes it current,
 * and then reads the images that have no constructor parameter. load() then fills the snippets,
 * the resources and the scene headers in that order, relying on this game being current while the
 * readers run. Resource IDs come from ResourceList's rising counter; packs, atlases and snippets
 * take theirs from Util.nextID on their maps.
 */
package callera.core.lib;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;
import callera.core.lib.io.read.ActorTypeReader;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableSprite;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.Version;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * The open game: its settings (game.xml), and its resources, scenes, snippets, packs and folders.
 * Game.create reads game.xml and load() the rest; loadNew() sets up a game that has just been
 * made. One game is current at a time.
 */
public final class Game
{
	/**
	 * Unreadable images, list files and scenes are logged here and reading goes on without them.
	 */
	private static final Logger log = Logger.getLogger(Game.class);

	/**
	 * Set by each constructor call and by setCurrentGame, read by getGame; null until a game is
	 * made. SnippetInstance and Atlas look the game up through it.
	 */
	private static Game current;

	/**
	 * The sizes art is kept at. X1 files have no suffix; the others end in "@" and the name, as in
	 * 12-0@2x.png.
	 */
	public enum Scale
	{
		/**
		 * Declaration order is load-bearing: Atlas indexes its per-scale arrays by ordinal in this
		 * order, and getMaxScale relies on EnumSet iterating in it.
		 */
		X1("1x", 1.0f), X15("1.5x", 1.5f), X2("2x", 2.0f), X4("4x", 4.0f);

		/**
		 * The same text is matched by fromName when game.xml is read and becomes part of the file
		 * suffix.
		 */
		public final String name;
		public final float value;

		Scale(String name, float value)
		{
			this.name = name;
			this.value = value;
		}

		public String getSuffix()
		{
			return this == X1 ? "" : "@" + name;
		}

		/**
		 * The scale with that name ("1x", "1.5x", "2x", "4x"); any other throws
		 * IllegalArgumentException.
		 */
		public static Scale fromName(String name)
		{
			for(Scale s : values())
			{
				// Exact, case-sensitive comparison, so "2X" or an empty string throws.
				if(s.name.equals(name))
				{
					return s;
				}
			}
			throw new IllegalArgumentException("Unknown scale: " + name);
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Which scales are enabled, for the project or for one platform. X1 is always enabled.
	 */
	public static final class ScaleSettings
	{
		/**
		 * Starts with X1 alone; the EnumSet keeps its members in scale order.
		 */
		private final EnumSet<Scale> enabled = EnumSet.of(Scale.X1);

		/**
		 * Enables every scale.
		 */
		public void setToDefaultScales()
		{
			// A union, so nothing already enabled is removed.
			enabled.addAll(EnumSet.allOf(Scale.class));
		}

		public boolean isScaleEnabled(Scale scale)
		{
			return enabled.contains(scale);
		}

		private void setScaleEnabled(Scale scale, boolean on)
		{
			// A request to turn X1 off still adds it, which keeps X1 enabled in every case.
			if(on || scale == Scale.X1)
			{
				enabled.add(scale);
			}
			else
			{
				enabled.remove(scale);
			}
		}

		/**
		 * Takes the ticked state of each box.
		 */
		public void setScales(EnumMap<Scale, JCheckBox> fields)
		{
			// Scales with no box in the map keep whatever state they had.
			for(Map.Entry<Scale, JCheckBox> e : fields.entrySet())
			{
				setScaleEnabled(e.getKey(), e.getValue().isSelected());
			}
		}

		/**
		 * The enabled scales, smallest first.
		 */
		public EnumSet<Scale> getEnabledScales()
		{
			// A copy, so changes by the caller do not reach these settings.
			return EnumSet.copyOf(enabled);
		}

		public Scale getMaxScale()
		{
			// EnumSet iterates smallest first, so the last scale seen is the largest. Example:
			// with {X1, X2} the loop ends on X2.
			Scale max = Scale.X1;
			for(Scale s : enabled)
			{
				max = s;
			}
			return max;
		}

		/**
		 * The scale itself when enabled, otherwise X1.
		 */
		public Scale getScaleIfEnabled(Scale scale)
		{
			// Example: with X4 disabled, X4 gives X1, not the next smaller enabled scale.
			return isScaleEnabled(scale) ? scale : Scale.X1;
		}
	}

	/**
	 * The game's resources by ID. IDs are handed out in increasing order and never twice, so two
	 * calls of nextID() before anything is added still differ.
	 */
	public static final class ResourceList
	{
		private final HashMap<Integer, Resource> resources = new HashMap<Integer, Resource>();
		/**
		 * One above the highest ID added or handed out so far; it only ever rises.
		 */
		private int nextID;

		public void addResource(Resource r)
		{
			resources.put(r.getID(), r);
			// Example: adding ID 7 while nextID is 3 makes it 8; adding ID 2 afterwards leaves it
			// at 8. A resource with an ID already present replaces the old one in the map.
			nextID = Math.max(nextID, r.getID() + 1);
		}

		public int nextID()
		{
			// Returns the value and then raises it by one.
			return nextID++;
		}

		public Collection<Resource> getResources()
		{
			// The map's live values view, in no set order; removing through it removes from this
			// list.
			return resources.values();
		}

		public boolean hasResourceWithName(String name)
		{
			return getResourceWithName(name) != null;
		}

		/**
		 * The first resource with exactly that name, or null.
		 */
		public Resource getResourceWithName(String name)
		{
			for(Resource r : resources.values())
			{
				// Case-sensitive; when several resources share the name, which one is found
				// depends on the map's iteration order.
				if(r.getName().equals(name))
				{
					return r;
				}
			}
			return null;
		}
	}

	/**
	 * The index is the scale mode number held in scaleModeWeb and the other scaleMode fields; 0 is
	 * "No Scaling".
	 */
	private static final String[] SCALE_MODES = { "No Scaling", "Fullscreen", "Stretch to Fit",
		"Scale to Fit (Letterbox)", "Scale to Fit (Fill)", "Scale to Fit (Full Screen)" };

	/**
	 * The game folder; paths inside it are built by plain string concatenation with this value.
	 */
	private final String location;
	/**
	 * -1 when game.xml has no gameid.
	 */
	private int gameID;
	private String name;
	private String description;
	private Version formatVersion;
	private int screenWidth;
	private int screenHeight;
	private boolean kit;
	private String author;
	/**
	 * Read from defaultSceneID, falling back to the "default" attribute and then to 0.
	 */
	private int defaultScene;
	private int onlineID;
	/**
	 * The old game-wide scale, kept from game.xml; it is always written as 1.
	 */
	private final int scale;
	/**
	 * Guards load() against running twice; loadNew sets it and unload clears it.
	 */
	private boolean loaded;

	/**
	 * Holds the built-in groups alongside the game's own, keyed by group ID.
	 */
	private final HashMap<Integer, ActorGroup> actorGroups;
	private final HashMap<Integer, ShapeEntry> shapeMap;
	private final ArrayList<CollisionGroup> collisionGroups;
	private final HashMap<Integer, IControl> controls;
	private final HashMap<Integer, AttributeCategory> attributeCategories;
	private final HashMap<Integer, GameAttribute> attributes;
	private final HashMap<String, String> kitProperties;
	private final HashMap<Integer, AutotileFormat> autotileFormats;
	/**
	 * Public because Atlas.delete removes entries from it directly.
	 */
	public final HashMap<Integer, Atlas> atlases;
	private final HashMap<Integer, Library> libraries;
	private final FolderMap folders;
	private final HashMap<Integer, Pack> packs;
	private final HashMap<String, ExtensionInstance> extensions;

	/**
	 * This and the two maps below start empty; load() fills them.
	 */
	private final ResourceList resources = new ResourceList();
	private final HashMap<Integer, SceneModel> scenes = new HashMap<Integer, SceneModel>();
	private final NotifierHashMap<Integer, ISnippet> snippets = new NotifierHashMap<Integer, ISnippet>();

	/**
	 * Only icon arrives through the constructor; logo and the splash images are filled by
	 * readImages afterwards.
	 */
	private Image icon;
	private Image logo;
	private Image splash;
	private Image splash5;
	private Image splashIpad;

	// Preloader
	public Color backgroundColor, barColor, barBackgroundColor, borderColor;
	public int borderThickness, barWidth, barHeight, barLocation, barOffsetX, barOffsetY;
	public int barOffsetXPhone, barOffsetYPhone;
	public float barScalePhone;
	public int barOffsetXTablet, barOffsetYTablet;
	public float barScaleTablet;
	public String authorURL, lockURL;
	public int splashStyle;
	public Image backgroundImage;
	public int preloaderStyle;

	// Platforms
	public String appName, bundleID, macBundleID, windowsBundleID, windowsAppName, windowsAuthor;
	public Color metroColor;
	public Image metroTile, metroSplash;
	public String bundleVersion;
	public int internalVersion, internalVersionIOS, orientation, defaultFramerate;
	public int accelFramerate, appType, physicsMode;

	// Scales
	public ScaleSettings projectScales, webScales, desktopScales, iOSScales, androidScales;
	public int scaleModeWeb, scaleModeDesktop, scaleModeIOS, scaleModeAndroid;
	public Scale webScale, desktopScale;
	public boolean startInFullScreenDesktop, startInFullScreenWeb;

	// Mobile
	public String deviceOS, simulatorOS;
	public int androidMinVersion, androidTargetVersion;
	public boolean enablePurchases, enableGPG, showAds;
	public int adsPosition;
	public boolean disableBackButton, useGlossyIcon, autoRotate, multitouch;
	public String products, googleAppID;
	public Image innerThumbstick, outerThumbstick;

	// Atlases, web and signing
	public boolean atlasBindingDefault, bindAllAtlasesDefault;
	public String ngID, ngKey, cpmID, whirlKey, swfLoc;
	public int swfX, swfY, swfWidth, swfHeight;
	public String cwsName, cwsDesc, cwsVersion, cwsIcon16, cwsIcon128, p12, p12Password;
	public String mobileProvisionStore, mobileProvisionAdHoc, androidCert, androidPassword;
	public String androidAlias, androidPublicKey;
	public boolean antialias, pixelsnap, telemetry;
	public String haxeExtras, openflExtras;

	/**
	 * Makes a game from all its settings and makes it the current game. Its resources, scenes
	 * and snippets come afterwards, from load() or loadNew().
	 */
	public Game(String location, int gameID, String name, String description, Version formatVersion, int screenWidth,
			int screenHeight, int physicsMode, boolean kit, String author, int defaultScene, int onlineID, int scale,
			boolean loaded, HashMap<Integer, ActorGroup> actorGroups, HashMap<Integer, ShapeEntry> shapeMap,
			ArrayList<CollisionGroup> collisionGroups, HashMap<Integer, IControl> controls,
			HashMap<Integer, AttributeCategory> attributeCategories, HashMap<Integer, GameAttribute> attributes,
			HashMap<String, String> kitProperties, HashMap<Integer, AutotileFormat> autotileFormats,
			HashMap<Integer, Atlas> atlases, HashMap<Integer, Library> libraries, FolderMap folders,
			HashMap<Integer, Pack> packs, HashMap<String, ExtensionInstance> extensions, Color backgroundColor,
			Color barColor, Color barBackgroundColor, Color borderColor, int borderThickness, int barWidth,
			int barHeight, int barLocation, int barOffsetX, int barOffsetY, int barOffsetXPhone, int barOffsetYPhone,
			float barScalePhone, int barOffsetXTablet, int barOffsetYTablet, float barScaleTablet, String authorURL,
			String lockURL, int splashStyle, Image backgroundImage, String appName, String bundleID, String macBundleID,
			String windowsBundleID, String windowsAppName, String windowsAuthor, Color metroColor, String bundleVersion,
			int internalVersion, int internalVersionIOS, int orientation, int defaultFramerate, int accelFramerate,
			int appType, ScaleSettings projectScales, ScaleSettings webScales, ScaleSettings desktopScales,
			ScaleSettings iOSScales, ScaleSettings androidScales, int scaleModeWeb, int scaleModeDesktop,
			int scaleModeIOS, int scaleModeAndroid, Scale webScale, Scale desktopScale,
			boolean startInFullScreenDesktop, boolean startInFullScreenWeb, String deviceOS, String simulatorOS,
			int androidMinVersion, int androidTargetVersion, boolean enablePurchases, boolean enableGPG,
			boolean showAds, int adsPosition, boolean disableBackButton, boolean useGlossyIcon, Image icon,
			boolean autoRotate, boolean multitouch, boolean atlasBindingDefault, boolean bindAllAtlasesDefault,
			String products, String googleAppID, String ngID, String ngKey, String cpmID, String whirlKey,
			int preloaderStyle, String swfLoc, int swfX, int swfY, int swfWidth, int swfHeight, String cwsName,
			String cwsDesc, String cwsVersion, String cwsIcon16, String cwsIcon128, String p12, String p12Password,
			String mobileProvisionStore, String mobileProvisionAdHoc, String androidCert, String androidPassword,
			String androidAlias, String androidPublicKey, boolean antialias, boolean pixelsnap, boolean telemetry,
			String haxeExtras, String openflExtras)
	{
		// Maps and lists are stored as passed, not copied, so the caller's map and the game's map
		// are the same object.
		this.location = location;
		this.gameID = gameID;
		this.name = name;
		this.description = description;
		this.formatVersion = formatVersion;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.physicsMode = physicsMode;
		this.kit = kit;
		this.author = author;
		this.defaultScene = defaultScene;
		this.onlineID = onlineID;
		this.scale = scale;
		this.loaded = loaded;
		this.actorGroups = actorGroups;
		this.shapeMap = shapeMap;
		this.collisionGroups = collisionGroups;
		this.controls = controls;
		this.attributeCategories = attributeCategories;
		this.attributes = attributes;
		this.kitProperties = kitProperties;
		this.autotileFormats = autotileFormats;
		this.atlases = atlases;
		this.libraries = libraries;
		this.folders = folders;
		this.packs = packs;
		this.extensions = extensions;
		this.backgroundColor = backgroundColor;
		this.barColor = barColor;
		this.barBackgroundColor = barBackgroundColor;
		this.borderColor = borderColor;
		this.borderThickness = borderThickness;
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		this.barLocation = barLocation;
		this.barOffsetX = barOffsetX;
		this.barOffsetY = barOffsetY;
		this.barOffsetXPhone = barOffsetXPhone;
		this.barOffsetYPhone = barOffsetYPhone;
		this.barScalePhone = barScalePhone;
		this.barOffsetXTablet = barOffsetXTablet;
		this.barOffsetYTablet = barOffsetYTablet;
		this.barScaleTablet = barScaleTablet;
		this.authorURL = authorURL;
		this.lockURL = lockURL;
		this.splashStyle = splashStyle;
		this.backgroundImage = backgroundImage;
		this.appName = appName;
		this.bundleID = bundleID;
		this.macBundleID = macBundleID;
		this.windowsBundleID = windowsBundleID;
		this.windowsAppName = windowsAppName;
		this.windowsAuthor = windowsAuthor;
		this.metroColor = metroColor;
		this.bundleVersion = bundleVersion;
		this.internalVersion = internalVersion;
		this.internalVersionIOS = internalVersionIOS;
		this.orientation = orientation;
		this.defaultFramerate = defaultFramerate;
		this.accelFramerate = accelFramerate;
		this.appType = appType;
		this.projectScales = projectScales;
		this.webScales = webScales;
		this.desktopScales = desktopScales;
		this.iOSScales = iOSScales;
		this.androidScales = androidScales;
		this.scaleModeWeb = scaleModeWeb;
		this.scaleModeDesktop = scaleModeDesktop;
		this.scaleModeIOS = scaleModeIOS;
		this.scaleModeAndroid = scaleModeAndroid;
		this.webScale = webScale;
		this.desktopScale = desktopScale;
		this.startInFullScreenDesktop = startInFullScreenDesktop;
		this.startInFullScreenWeb = startInFullScreenWeb;
		this.deviceOS = deviceOS;
		this.simulatorOS = simulatorOS;
		this.androidMinVersion = androidMinVersion;
		this.androidTargetVersion = androidTargetVersion;
		this.enablePurchases = enablePurchases;
		this.enableGPG = enableGPG;
		this.showAds = showAds;
		this.adsPosition = adsPosition;
		this.disableBackButton = disableBackButton;
		this.useGlossyIcon = useGlossyIcon;
		this.icon = icon;
		this.autoRotate = autoRotate;
		this.multitouch = multitouch;
		this.atlasBindingDefault = atlasBindingDefault;
		this.bindAllAtlasesDefault = bindAllAtlasesDefault;
		this.products = products;
		this.googleAppID = googleAppID;
		this.ngID = ngID;
		this.ngKey = ngKey;
		this.cpmID = cpmID;
		this.whirlKey = whirlKey;
		this.preloaderStyle = preloaderStyle;
		this.swfLoc = swfLoc;
		this.swfX = swfX;
		this.swfY = swfY;
		this.swfWidth = swfWidth;
		this.swfHeight = swfHeight;
		this.cwsName = cwsName;
		this.cwsDesc = cwsDesc;
		this.cwsVersion = cwsVersion;
		this.cwsIcon16 = cwsIcon16;
		this.cwsIcon128 = cwsIcon128;
		this.p12 = p12;
		this.p12Password = p12Password;
		this.mobileProvisionStore = mobileProvisionStore;
		this.mobileProvisionAdHoc = mobileProvisionAdHoc;
		this.androidCert = androidCert;
		this.androidPassword = androidPassword;
		this.androidAlias = androidAlias;
		this.androidPublicKey = androidPublicKey;
		this.antialias = antialias;
		this.pixelsnap = pixelsnap;
		this.telemetry = telemetry;
		this.haxeExtras = haxeExtras;
		this.openflExtras = openflExtras;

		// Done last, but still inside the constructor: building any Game replaces the current
		// game, even before load() runs.
		current = this;
	}

	//==========================================================
	//= CURRENT GAME
	//==========================================================

	public static Game getGame()
	{
		// null when no game has been made or setCurrentGame was given null.
		return current;
	}

	public static void setCurrentGame(Game game)
	{
		current = game;
	}

	public static boolean noGameOpened()
	{
		return current == null;
	}

	/**
	 * The names of the scale modes, by their number as scaleModeWeb and the others hold it.
	 */
	public static String[] getScaleModesWebDesktop()
	{
		// A clone, so callers cannot change the shared array.
		return SCALE_MODES.clone();
	}

	//==========================================================
	//= READING
	//==========================================================

	/**
	 * Reads gameDir/game.xml (or its backup when it is damaged), as GameFileWriter writes it, and
	 * the images beside it; the new game becomes current. A missing number, colour or flag takes
	 * the value a new game starts with. The default actor groups are added to the game's own.
	 */
	public static Game create(String gameDir) throws IOException
	{
		// An IOException here leaves create before any Game is built, so the current game stays as
		// it was.
		Element r = FileHelper.readXMLFromFileWithBackup(gameDir + Locations.GAME_FILE).getDocumentElement();

		HashMap<Integer, ActorGroup> groups = new HashMap<Integer, ActorGroup>();
		// The built-in groups go in first, so a "groups" entry in the file with the same ID
		// replaces the built-in constant.
		for(ActorGroup g : new ActorGroup[] { ActorGroup.PLAYER_GROUP, ActorGroup.TILE_GROUP, ActorGroup.ACTOR_GROUP,
			ActorGroup.DOODADS_GROUP, ActorGroup.REGION_GROUP })
		{
			groups.put(g.getID(), g);
		}
		HashMap<Integer, ShapeEntry> shapes = new HashMap<Integer, ShapeEntry>();
		ArrayList<CollisionGroup> cgroups = new ArrayList<CollisionGroup>();
		HashMap<Integer, IControl> controls = new HashMap<Integer, IControl>();
		HashMap<Integer, AttributeCategory> categories = new HashMap<Integer, AttributeCategory>();
		HashMap<Integer, GameAttribute> attributes = new HashMap<Integer, GameAttribute>();
		HashMap<String, String> props = new HashMap<String, String>();
		HashMap<Integer, AutotileFormat> formats = new HashMap<Integer, AutotileFormat>();
		HashMap<Integer, Atlas> atlases = new HashMap<Integer, Atlas>();
		HashMap<Integer, Library> libraries = new HashMap<Integer, Library>();
		FolderMap folders = new FolderMap();
		HashMap<Integer, Pack> packs = new HashMap<Integer, Pack>();
		HashMap<String, ExtensionInstance> extensions = new HashMap<String, ExtensionInstance>();
		// Keyed by section tag such as "projectScales"; only sections present in the file get an
		// entry.
		HashMap<String, ScaleSettings> scales = new HashMap<String, ScaleSettings>();

		// Each child of the root is a section whose tag decides how each of its children is read;
		// sections with other tags are skipped, and the plain settings come from the root's own
		// attributes.
		for(Element section : children(r))
		{
			String tag = section.getTagName();
			for(Element e : children(section))
			{
				if(tag.equals("exts"))
				{
					extensions.put(e.getAttribute("id"), new ExtensionInstance(e.getAttribute("id"), AbstractReader.readBool(e, "enabled")));
				}
				else if(tag.endsWith("Scales"))
				{
					// The first element of a section creates its settings with X1 alone, then each
					// element switches one scale. An unknown scale name throws
					// IllegalArgumentException out of create; a section ending in "Scales" other
					// than the five used is read and then ignored.
					scales.computeIfAbsent(tag, k -> new ScaleSettings()).setScaleEnabled(Scale.fromName(e.getAttribute("name")), AbstractReader.readBool(e, "enabled"));
				}
				else if(tag.equals("folders"))
				{
					folders.addFolder(Folder.createNewFolder(e, gameDir));
				}
				else if(tag.equals("packs"))
				{
					Pack p = readPack(e);
					// The icon comes from pack-ID.png in the game folder and is null when that
					// file is missing.
					p.setIcon(readImage(gameDir, "pack-" + p.getID()));
					packs.put(p.getID(), p);
				}
				else if(tag.equals("groups"))
				{
					// The public constructor makes a group that is not built-in and not excluded
					// from collisions.
					ActorGroup g = new ActorGroup(AbstractReader.readInt(e, "id"), e.getAttribute("name"), e.getAttribute("desc"));
					groups.put(g.getID(), g);
				}
				else if(tag.equals("cgroups"))
				{
					// The two IDs are not checked against the groups here; cleanupCollisionGroups
					// drops pairs whose groups are gone.
					cgroups.add(new CollisionGroup(AbstractReader.readInt(e, "g1"), AbstractReader.readInt(e, "g2")));
				}
				else if(tag.equals("input"))
				{
					IControl c = readControl(e);
					controls.put(c.getID(), c);
				}
				else if(tag.equals("attcats"))
				{
					// The same "id" is read for both the key and the category.
					categories.put(AbstractReader.readInt(e, "id"), new AttributeCategory(AbstractReader.readInt(e, "id"), e.getAttribute("name")));
				}
				else if(tag.equals("props"))
				{
					props.put(e.getAttribute("name"), e.getAttribute("value"));
				}
				else if(tag.equals("attributes"))
				{
					GameAttribute a = readAttribute(e);
					attributes.put(a.getID(), a);
				}
				else if(tag.equals("collisions"))
				{
					// The element's own tag decides the shape kind inside readShape.
					shapes.put(AbstractReader.readInt(e, "id"), new ShapeEntry(AbstractReader.readInt(e, "id"), e.getAttribute("name"), readShape(e)));
				}
				else if(tag.equals("autotileFormats"))
				{
					AutotileFormat f = readAutotileFormat(e);
					formats.put(f.id, f);
				}
				else if(tag.equals("atlases"))
				{
					// Only resize and target are given a default of 0 here; the other fields are
					// read without one.
					atlases.put(AbstractReader.readInt(e, "id"), new Atlas(AbstractReader.readInt(e, "id"), e.getAttribute("name"),
						e.getAttribute("desc"), AbstractReader.readBool(e, "allScenes"), AbstractReader.readBool(e, "pvr"),
						AbstractReader.readInt(e, "resize", 0), AbstractReader.readInt(e, "target", 0), AbstractReader.readBool(e, "dirty")));
				}
				else if(tag.equals("libraries"))
				{
					Library l = readLibrary(gameDir, e);
					libraries.put(l.getID(), l);
				}
			}
		}

		// The values are passed in the constructor's parameter order, each missing attribute
		// taking the number after it; for example a game.xml without "width" gets 640. loaded is
		// false so the later load() does its work, and the chained readImages fills the remaining
		// images on the game that is now current.
		return new Game(gameDir, i(r, "gameid", -1), r.getAttribute("name"), r.getAttribute("desc"),
			new Version(s(r, "format", "0.0.0")), i(r, "width", 640), i(r, "height", 480), i(r, "physicsMode", 0), b(r, "kit", false),
			r.getAttribute("author"), i(r, "defaultSceneID", i(r, "default", 0)), i(r, "onlineID", -1), i(r, "scale", 1), false,
			groups, shapes, cgroups, controls, categories, attributes, props, formats, atlases, libraries, folders, packs, extensions,
			c(r, "backgroundColor", 0x121212), c(r, "barColor", 0x888888), c(r, "barBackgroundColor", 0x444444),
			c(r, "borderColor", 0x444444), i(r, "borderThickness", 2), i(r, "barWidth", 120), i(r, "barHeight", 8),
			i(r, "barLocation", 0), i(r, "barOffsetX", 0), i(r, "barOffsetY", 0), i(r, "barOffsetXPhone", 0),
			i(r, "barOffsetYPhone", 0), AbstractReader.readFloat(r, "barScalePhone", 1.0f), i(r, "barOffsetXTablet", 0),
			i(r, "barOffsetYTablet", 0), AbstractReader.readFloat(r, "barScaleTablet", 2.0f), r.getAttribute("authorURL"),
			r.getAttribute("lockURL"), i(r, "splashStyle", 0), readImage(gameDir, "preloader"), r.getAttribute("appName"),
			r.getAttribute("bundleID"), r.getAttribute("macBundleID"), r.getAttribute("windowsBundleID"),
			r.getAttribute("windowsAppName"), r.getAttribute("windowsAuthor"), c(r, "metroColor", Color.DARK_GRAY.getRGB()),
			r.getAttribute("bundleVersion"), i(r, "internalVersion", 1), i(r, "internalVersionIOS", 1), i(r, "orientation", 0),
			i(r, "defaultFramerate", 60), i(r, "accelFramerate", 0), i(r, "appType", 0), scales(scales, "projectScales"),
			scales(scales, "webScales"), scales(scales, "desktopScales"), scales(scales, "iOSScales"),
			scales(scales, "androidScales"), i(r, "scaleModeWeb", 0), i(r, "scaleModeDesktop", 0), i(r, "scaleModeIOS", 0),
			i(r, "scaleModeAndroid", 0), scale(r, "webScale"), scale(r, "desktopScale"), b(r, "startInFullScreenDesktop", false),
			b(r, "startInFullScreenWeb", false), s(r, "deviceOS", "5.0"), s(r, "simulatorOS", "5.0"), i(r, "androidMinVersion", 0),
			i(r, "androidTargetVersion", 7), b(r, "enablePurchases", false), b(r, "enableGPG", false), b(r, "showAds", false),
			i(r, "adsPosition", 0), b(r, "disableBackButton", false), b(r, "useGlossyIcon", false), readImage(gameDir, "master-icon"),
			b(r, "autoRotate", false), b(r, "multitouch", false), b(r, "atlasBindingDefault", false),
			b(r, "bindAllAtlasesDefault", true), r.getAttribute("products"), r.getAttribute("googleAppID"), r.getAttribute("ngID"),
			r.getAttribute("ngKey"), r.getAttribute("cpmID"), r.getAttribute("whirlKey"), i(r, "preloaderstyle", 0),
			r.getAttribute("swfloc"), i(r, "swfX", 0), i(r, "swfY", 0), i(r, "swfWidth", 0), i(r, "swfHeight", 0),
			s(r, "cws-name", "Name"), s(r, "cws-desc", "Description"), s(r, "cws-version", "1.0"), r.getAttribute("cws-icon16"),
			r.getAttribute("cws-icon128"), r.getAttribute("p12"), r.getAttribute("p12pwd"), r.getAttribute("prov-store"),
			r.getAttribute("prov-adhoc"), r.getAttribute("androidCert"), r.getAttribute("androidPassword"),
			r.getAttribute("androidAlias"), r.getAttribute("androidPublicKey"), b(r, "antialias", true), b(r, "pixelsnap", false),
			b(r, "telemetry", false), r.getAttribute("haxeExtras"), r.getAttribute("openflExtras"))
			.readImages(gameDir);
	}

	/**
	 * Returns this so create can chain it after the constructor.
	 */
	private Game readImages(String gameDir)
	{
		logo = readImage(gameDir, "logo");
		splash = readImage(gameDir, "ios-splash");
		splash5 = readImage(gameDir, "ios-splash6p");
		splashIpad = readImage(gameDir, "ipad-splash");
		metroTile = readImage(gameDir, "win8-tile");
		metroSplash = readImage(gameDir, "win8-splash");
		// The thumbstick images are read only under their @4x names.
		innerThumbstick = readImage(gameDir, "inner-joystick@4x");
		outerThumbstick = readImage(gameDir, "outer-joystick@4x");
		return this;
	}

	private static int i(Element e, String name, int def)
	{
		return AbstractReader.readInt(e, name, def);
	}

	private static boolean b(Element e, String name, boolean def)
	{
		// Presence is checked here so an absent flag takes def; for example a missing "antialias"
		// gives true.
		return e.hasAttribute(name) ? AbstractReader.readBool(e, name) : def;
	}

	private static String s(Element e, String name, String def)
	{
		return AbstractReader.readString(e, name, def);
	}

	private static Color c(Element e, String name, int def)
	{
		// def is a packed RGB value; Color(int) makes it fully opaque, so 0x121212 becomes an
		// opaque dark grey.
		return AbstractReader.readIntColor(e, name, new Color(def));
	}

	private static Scale scale(Element e, String name)
	{
		// A missing attribute reads as "", which fromName rejects, so webScale and desktopScale
		// fall back to X1.
		try
		{
			return Scale.fromName(e.getAttribute(name));
		}
		catch(IllegalArgumentException ex)
		{
			return Scale.X1;
		}
	}

	/**
	 * The read settings with that tag, or the default scales when the file has none.
	 */
	private static ScaleSettings scales(HashMap<String, ScaleSettings> read, String tag)
	{
		// Only an absent section gives every scale; a section with no elements also counts as
		// absent, since nothing created its entry, while a section listing only 2x gives X1 and
		// X2.
		ScaleSettings s = read.get(tag);
		if(s == null)
		{
			s = new ScaleSettings();
			s.setToDefaultScales();
		}
		return s;
	}

	/**
	 * gameDir/name.png, or null when it is missing or unreadable.
	 */
	private static Image readImage(String gameDir, String name)
	{
		File f = new File(gameDir + name + ".png");
		// A missing file gives null silently; only files that exist but fail to read are logged.
		if(!f.exists())
		{
			return null;
		}
		try
		{
			return ImageUtil.readRasterImage(f);
		}
		catch(IOException e)
		{
			log.error("Could not read " + f, e);
			return null;
		}
	}

	/**
	 * The keys come from "vks", or from "vk" in files without it.
	 */
	private static IControl readControl(Element e)
	{
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// Each number becomes one key in the file's order; an empty array gives a control with no
		// keys, whose getKey then returns -1.
		for(int k : AbstractReader.readIntArray(e, e.hasAttribute("vks") ? "vks" : "vk"))
		{
			keys.add(k);
		}
		return new IControl(e.getAttribute("name"), keys, AbstractReader.readInt(e, "id"));
	}

	private static GameAttribute readAttribute(Element e)
	{
		AttributeType type = AttributeType.fromTag(e.getTagName());
		Object value;
		// LIST and MAP values are parsed from the children, NUMBER becomes a Float defaulting to
		// 0, BOOLEAN a Boolean, and any other type keeps the raw "value" string.
		if(type == AttributeType.LIST)
		{
			value = ActorTypeReader.readList(e);
		}
		else if(type == AttributeType.MAP)
		{
			value = ActorTypeReader.readMap(e);
		}
		else if(type == AttributeType.NUMBER)
		{
			value = AbstractReader.readFloat(e, "value", 0);
		}
		else if(type == AttributeType.BOOLEAN)
		{
			value = AbstractReader.readBool(e, "value");
		}
		else
		{
			value = e.getAttribute("value");
		}
		// A missing catid files the attribute under -1, the default category.
		return new GameAttribute(AbstractReader.readInt(e, "id"), AbstractReader.readInt(e, "catid", -1), e.getAttribute("name"), type, value);
	}

	/**
	 * A "circle" with radius r, or a "poly" whose points are "x,y" pairs joined by "#".
	 */
	private static ShapeDef readShape(Element e)
	{
		// Every tag other than "circle" is read as a polygon.
		if(e.getTagName().equals("circle"))
		{
			CircleDef c = new CircleDef();
			c.radius = AbstractReader.readFloat(e, "r", 0);
			return c;
		}
		PolygonDef p = new PolygonDef();
		// Example: "0,0#10,0#10,10" gives three vertices (0,0), (10,0) and (10,10). A point
		// without two numbers throws out of create.
		for(String pt : e.getAttribute("pts").split("#"))
		{
			String[] xy = pt.split(",");
			p.addVertex(new Vec2(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
		}
		return p;
	}

	/**
	 * Each "autotile" child is one animation; its "flag" lists the neighbour flags that show it,
	 * as in "0-3,7".
	 */
	private static AutotileFormat readAutotileFormat(Element e)
	{
		ArrayList<Element> anims = children(e);
		AutotileFormat.Corners[] corners = new AutotileFormat.Corners[anims.size()];
		// One slot per neighbour-flag value from 0 to 255; a flag no animation lists keeps 0, the
		// first animation.
		int[] animIndex = new int[256];
		for(int a = 0; a < corners.length; a++)
		{
			corners[a] = AutotileFormat.Corners.fromXMLString(anims.get(a).getAttribute("corners"));
			for(String range : anims.get(a).getAttribute("flag").split(","))
			{
				// Skips the empty piece that an empty "flag" or a trailing comma leaves.
				if(!range.isEmpty())
				{
					String[] ends = range.split("-");
					// "0-3" splits to ["0","3"] and fills flags 0 to 3; "7" splits to ["7"], so
					// first and last end are both 7. When two animations list the same flag, the
					// later one wins; a flag above 255 throws.
					for(int flag = Integer.parseInt(ends[0]); flag <= Integer.parseInt(ends[ends.length - 1]); flag++)
					{
						animIndex[flag] = a;
					}
				}
			}
		}
		return new AutotileFormat(AbstractReader.readInt(e, "id"), e.getAttribute("name"), AbstractReader.readInt(e, "across"),
			AbstractReader.readInt(e, "down"), corners, animIndex);
	}

	/**
	 * Flash and iOS libraries live in libraries/flash and libraries/ios in the game folder.
	 */
	private static Library readLibrary(String gameDir, Element e)
	{
		String type = e.getAttribute("type");
		String fileName = e.getAttribute("fileName");
		// Any other type gets an empty directory, so its file is just fileName.
		String dir = type.equals("Flash") ? Locations.getPath(gameDir, "libraries", "flash")
			: type.equals("iOS") ? Locations.getPath(gameDir, "libraries", "ios") : "";
		// An empty fileName gives the library no file at all (null).
		return new Library(AbstractReader.readInt(e, "id"), e.getAttribute("name"), fileName, type, e.getAttribute("imports"),
			fileName.isEmpty() ? null : new File(dir + fileName));
	}

	private static ArrayList<Element> children(Element e)
	{
		// Keeps only element nodes, dropping whitespace text and comments, in document order.
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if(n instanceof Element)
			{
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * A pack element as GameFileWriter.writePack writes it: id, name, desc, oid and the
	 * comma-separated resource and snippet IDs.
	 */
	public static Pack readPack(Element e)
	{
		// A missing oid gives -1; the two ID lists come from the comma-separated attributes.
		return new Pack(AbstractReader.readInt(e, "id"), e.getAttribute("name"), e.getAttribute("desc"),
			AbstractReader.readInt(e, "oid", -1), idList(e, "resources"), idList(e, "snippets"));
	}

	private static ArrayList<Integer> idList(Element e, String name)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(int id : AbstractReader.readIntArray(e, name))
		{
			ids.add(id);
		}
		return ids;
	}

	/**
	 * A snippet element of snippets/list.xml, as SnippetsWriter.writeSnippet writes it: the
	 * snippet, its variables, its custom block receivers and its events. Its icon is read from
	 * snippets/ID.png in gameLocation when there is one.
	 */
	public static ISnippet loadSnippet(String gameLocation, Game game, Element e)
	{
		int ID = AbstractReader.readInt(e, "id");
		// Upper-cased with Locale.ENGLISH, so "actor" gives ACTOR whatever the default locale; a
		// name matching no SnippetType throws IllegalArgumentException.
		ISnippet.SnippetType type = ISnippet.SnippetType.valueOf(e.getAttribute("type").toUpperCase(Locale.ENGLISH));
		boolean sceneSpecific = AbstractReader.readBool(e, "scenespecific");
		// sceneid is read only for scene-specific snippets, others get -1; the flag after "design"
		// is true only for ARBITRARY snippets.
		ISnippet s = new ISnippet(ID, e.getAttribute("name"), e.getAttribute("class"), 0, e.getAttribute("desc"),
			AbstractReader.readBool(e, "shared"), AbstractReader.readInt(e, "oid", -1), AbstractReader.readInt(e, "drawOrder", 0),
			type, sceneSpecific, sceneSpecific ? AbstractReader.readInt(e, "sceneid", -1) : -1,
			AbstractReader.readBool(e, "design"), type == ISnippet.SnippetType.ARBITRARY, e.getAttribute("package"));
		s.setAttachedEvent(AbstractReader.readBool(e, "attachedevent"));

		// Children tagged "blocks" and "events" are handled apart; every other child is read as a
		// variable.
		for(Element c : children(e))
		{
			if(c.getTagName().equals("blocks"))
			{
				s.handleBlocks(c);
			}
			else if(c.getTagName().equals("events"))
			{
				for(Element ev : children(c))
				{
					BehaviorEvent be = new BehaviorEvent(AbstractReader.readInt(ev, "id"), ev.getAttribute("displayName"),
						ev.getAttribute("name"), AbstractReader.readBool(ev, "repeats"), AbstractReader.readInt(ev, "order", 0),
						AbstractReader.readBool(ev, "enabled"));
					// Events are keyed by their ID, so a repeated ID keeps the last one read.
					s.getEvents().put(be.getID(), be);
				}
			}
			else
			{
				IVariable v = readVariable(c);
				s.getVariables().put(v.getID(), v);
			}
		}

		// readImage adds ".png", so the icon is snippets/ID.png, or null when missing.
		s.setIcon(readImage(Locations.getPath(gameLocation, Locations.SNIPPETS), String.valueOf(ID)));
		return s;
	}

	/**
	 * A list or map variable keeps its default entries as children.
	 */
	private static IVariable readVariable(Element e)
	{
		AttributeType type = AttributeType.fromTag(e.getTagName());
		// The default comes from "default", falling back to "defaultValue" when that is absent.
		IVariable v = new IVariable(AbstractReader.readInt(e, "id"), AbstractReader.readInt(e, "order", 0), e.getAttribute("name"),
			e.getAttribute("fullname"), e.getAttribute("desc"), type, s(e, "default", e.getAttribute("defaultValue")),
			AbstractReader.readBool(e, "hidden"), e.getAttribute("dropdown"));
		if(type == AttributeType.LIST)
		{
			// For lists and maps the parsed child entries become the real value.
			v.setRealValue(ActorTypeReader.readList(e));
		}
		else if(type == AttributeType.MAP)
		{
			v.setRealValue(ActorTypeReader.readMap(e));
		}
		return v;
	}

	/**
	 * Reads the snippets (snippets/list.xml), then the resources (resources/data.xml) through the
	 * registered readers, then every scene's header (scenes/ID.xml). The game must be current, as
	 * the readers look up the current game. Reading twice does nothing more.
	 */
	public void load()
	{
		// Set before anything is read, so a failure partway still counts as loaded and a second
		// call does nothing.
		if(loaded)
		{
			return;
		}
		loaded = true;

		// Snippets come first so the custom-block pass below finds each block's parent snippet.
		for(Element e : readList(Locations.SNIPPETS_LIST))
		{
			ISnippet s = loadSnippet(location, this, e);
			snippets.put(s.getID(), s);
		}

		for(Element e : readList(Locations.RESOURCE_LIST))
		{
			// The element's tag picks the reader; a null result leaves the entry out.
			Resource r = IOHelper.read(Reference.createReference(AbstractReader.readInt(e, "id")), e.getTagName(), e.getAttribute("name"), e);
			if(r != null)
			{
				addResource(r);
			}
		}

		// A second pass, run once every resource is in the list, so lookups by ID find resources
		// listed later.
		for(Resource r : resources.getResources())
		{
			// Each actor type is joined to its sprite, which may come after it in the list.
			if(r instanceof IActorType)
			{
				// A sprite ID that names no resource, or a resource that is not an EditableSprite,
				// leaves the actor type with a null sprite.
				Resource sprite = getResource(((IActorType) r).getSpriteReference().getID());
				((IActorType) r).setSprite(sprite instanceof EditableSprite ? (EditableSprite) sprite : null);
			}
			
			if(r instanceof CustomBlock && ((CustomBlock) r).getParentSnippet() != null)
			{
				((CustomBlock) r).getParentSnippet().addCustomBlock(r.getID(), (CustomBlock) r);
			}
		}

		// Only names of digits plus ".xml" pass, such as "12.xml" but not "12-old.xml"; listFiles
		// gives null when the folder is missing or unreadable, which yields no scenes.
		File[] headers = new File(location + Locations.SCENES).listFiles((dir, n) -> n.matches("\\d+\\.xml"));
		for(File f : headers == null ? new File[0] : headers)
		{
			try
			{
				Element root = FileHelper.readXMLFromFile(f).getDocumentElement();
				// The scene ID is taken from the file name, and lightRead reads only the header,
				// not the whole scene.
				SceneModel scene = new SceneModel(Integer.parseInt(f.getName().replace(".xml", "")), root.getAttribute("name"));
				SceneReader.lightRead(this, scene);
				scenes.put(scene.getID(), scene);
			}
			catch(IOException ex)
			{
				// A scene that fails is logged and skipped; the others are still read.
				log.error("Could not read scene " + f, ex);
			}
		}
	}

	/**
	 * The element children of a list file in the game folder; none when it cannot be read.
	 */
	private ArrayList<Element> readList(String path)
	{
		try
		{
			// An unreadable list gives an empty list, so load continues with the next part.
			return children(FileHelper.readXMLFromFileWithBackup(location + path).getDocumentElement());
		}
		catch(IOException e)
		{
			log.error("Could not read " + path, e);
			return new ArrayList<Element>();
		}
	}

	/**
	 * Sets up a game that has just been made: atlas 0, attribute category -1 and the default
	 * actor groups.
	 */
	public void loadNew()
	{
		// Marks the game loaded so a later load() does not try to read lists a new game does not
		// have.
		loaded = true;
		// Atlas 0 is loaded by every scene and starts dirty, so its images are packed on the first
		// build.
		atlases.put(0, new Atlas(0, "Default", "", true, false, 0, 0, true));
		attributeCategories.put(-1, new AttributeCategory(-1, "Default"));
		// Added to whatever actorGroups already holds; an entry with the same ID is replaced.
		for(ActorGroup g : new ActorGroup[] { ActorGroup.PLAYER_GROUP, ActorGroup.TILE_GROUP, ActorGroup.ACTOR_GROUP,
			ActorGroup.DOODADS_GROUP, ActorGroup.REGION_GROUP })
		{
			actorGroups.put(g.getID(), g);
		}
		// The build always copies the game's preloader.png, so a new game starts with a blank one.
		if(backgroundImage == null)
		{
			// Sized to the screen and of ARGB type, so every pixel starts fully transparent.
			backgroundImage = new java.awt.image.BufferedImage(screenWidth, screenHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		}
	}

	/**
	 * Lets every resource and scene drop its loaded data.
	 */
	public void unload()
	{
		// Clearing loaded afterwards lets load() run again.
		for(Resource r : resources.getResources())
		{
			r.unload();
		}
		for(SceneModel s : scenes.values())
		{
			s.unload();
		}
		loaded = false;
	}

	/**
	 * Ties each event snippet (ActorEvents_ID, SceneEvents_ID) to its actor type or scene: the
	 * snippet is marked attached, and an owner whose event snippet is missing takes it.
	 */
	public void eventCheck()
	{
		for(ISnippet s : snippets.values())
		{
			// The name prefix alone decides; snippets with neither prefix are skipped.
			boolean actor = s.getName().startsWith(ISnippet.ACTOR_EVENTS_PREFIX);
			if(!actor && !s.getName().startsWith(ISnippet.SCENE_EVENTS_PREFIX))
			{
				continue;
			}
			// Marked attached whether or not its owner exists, which keeps it out of
			// getActorSnippets and the other type lists.
			s.setAttachedEvent(true);
			// The owner ID is the text after the first underscore, parsed with -1 as the fallback
			// given to Util.parseInt; "ActorEvents_12" gives 12.
			int owner = Util.parseInt(s.getName().substring(s.getName().indexOf('_') + 1), -1);
			Resource r = getResource(owner);
			// Only an owner whose event snippet ID names no existing snippet takes this one, so a
			// working link is kept.
			if(actor && r instanceof IActorType && snippets.get(((IActorType) r).getEventSnippetID()) == null)
			{
				((IActorType) r).setEventSnippetID(s.getID());
			}
			else if(!actor && scenes.get(owner) != null && snippets.get(scenes.get(owner).getEventSnippetID()) == null)
			{
				// The scene case mirrors the actor case, looking the owner up among the scenes
				// instead of the resources.
				scenes.get(owner).setEventSnippetID(s.getID());
			}
		}
	}

	//==========================================================
	//= SETTINGS
	//==========================================================

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getAuthor()
	{
		return author;
	}

	public Version getFormatVersion()
	{
		return formatVersion;
	}

	public void setFormatVersion(Version formatVersion)
	{
		this.formatVersion = formatVersion;
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth)
	{
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}

	/**
	 * The screen width at the web scale, as the web game shows it.
	 */
	public int getWebScaledWidth()
	{
		// Example: 640 at 1.5x gives 960; the cast truncates, so 641 gives 961 rather than 961.5.
		return (int) (screenWidth * webScale.value);
	}

	public int getWebScaledHeight()
	{
		return (int) (screenHeight * webScale.value);
	}

	public boolean isKit()
	{
		return kit;
	}

	public void setKit(boolean kit)
	{
		this.kit = kit;
	}

	/**
	 * The ID the game was published under, -1 before it is.
	 */
	public int getGameID()
	{
		return gameID;
	}

	public void setGameID(int gameID)
	{
		this.gameID = gameID;
	}

	public int getOnlineID()
	{
		return onlineID;
	}

	public void setOnlineID(int onlineID)
	{
		this.onlineID = onlineID;
	}

	public int getDefaultScene()
	{
		return defaultScene;
	}

	public void setDefaultScene(int defaultScene)
	{
		this.defaultScene = defaultScene;
	}

	public Image getIcon()
	{
		return icon;
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	public Image getLogo()
	{
		return logo;
	}

	public void setLogo(Image logo)
	{
		this.logo = logo;
	}

	public Image getSplash()
	{
		return splash;
	}

	public void setSplash(Image splash)
	{
		this.splash = splash;
	}

	public Image getSplash5()
	{
		return splash5;
	}

	public void setSplash5(Image splash5)
	{
		this.splash5 = splash5;
	}

	public Image getSplashIpad()
	{
		return splashIpad;
	}

	public void setSplashIpad(Image splashIpad)
	{
		this.splashIpad = splashIpad;
	}

	public HashMap<String, ExtensionInstance> getExtensions()
	{
		return extensions;
	}

	public HashMap<String, String> getKitProperties()
	{
		return kitProperties;
	}

	public HashMap<Integer, Library> getLibraries()
	{
		return libraries;
	}

	public HashMap<Integer, IControl> getNewController()
	{
		// Returns the live controls map, so changes go straight into the game.
		return controls;
	}

	public HashMap<Integer, AutotileFormat> getAutotileFormats()
	{
		return autotileFormats;
	}

	public AutotileFormat getAutotileFormat(int ID)
	{
		return autotileFormats.get(ID);
	}

	public HashMap<Integer, ShapeEntry> getShapeMap()
	{
		return shapeMap;
	}

	/**
	 * Shape IDs start at 1: a new game's first shape, the solid square, is 1, the ID new tiles
	 * get, and a blank tile's 0 names no shape.
	 */
	public int getNextShapeID()
	{
		return Util.nextID(shapeMap, 1);
	}

	//==========================================================
	//= GROUPS AND ATTRIBUTES
	//==========================================================

	public HashMap<Integer, ActorGroup> getActorGroups()
	{
		return actorGroups;
	}

	public void addGroup(ActorGroup group)
	{
		actorGroups.put(group.getID(), group);
	}

	public void removeGroup(ActorGroup group)
	{
		actorGroups.remove(group.getID());
	}

	public void clearGroups()
	{
		actorGroups.clear();
	}

	/**
	 * Whether a group other than this one already has the name, ignoring case.
	 */
	public boolean containsGroup(ActorGroup group, String name)
	{
		for(ActorGroup g : actorGroups.values())
		{
			// Compared by identity, so a group may be renamed to its own name in another case.
			if(g != group && g.getName().equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	public ArrayList<CollisionGroup> getCollisionGroups()
	{
		return collisionGroups;
	}

	public void addCollisionGroup(CollisionGroup group)
	{
		collisionGroups.add(group);
	}

	/**
	 * Whether the game already has a pair of the same two groups, in either order.
	 */
	public boolean containsCollisionGroup(CollisionGroup group)
	{
		for(CollisionGroup g : collisionGroups)
		{
			// Example: a pair (3, 5) matches an existing (5, 3).
			if((g.getGroup1() == group.getGroup1() && g.getGroup2() == group.getGroup2())
				|| (g.getGroup1() == group.getGroup2() && g.getGroup2() == group.getGroup1()))
			{
				return true;
			}
		}
		return false;
	}

	public void clearCollisionGroups()
	{
		collisionGroups.clear();
	}

	/**
	 * Drops the pairs that name a group the game no longer has.
	 */
	public void cleanupCollisionGroups()
	{
		// Meant to run after groups are removed, so no remaining pair names a missing group.
		collisionGroups.removeIf(g -> !actorGroups.containsKey(g.getGroup1()) || !actorGroups.containsKey(g.getGroup2()));
	}

	public HashMap<Integer, AttributeCategory> getAttributeCategories()
	{
		return attributeCategories;
	}

	public HashMap<Integer, GameAttribute> getAttributes()
	{
		return attributes;
	}

	public void addAttribute(GameAttribute a)
	{
		// An attribute with an ID already present replaces the old one.
		attributes.put(a.getID(), a);
	}

	public void removeAttribute(GameAttribute a)
	{
		attributes.remove(a.getID());
	}

	//==========================================================
	//= ATLASES, PACKS AND FOLDERS
	//==========================================================

	public HashMap<Integer, Atlas> getAtlases()
	{
		return atlases;
	}

	public Atlas getAtlas(int ID)
	{
		return atlases.get(ID);
	}

	/**
	 * Adds an empty atlas under the next free ID.
	 */
	public Atlas createAtlas()
	{
		int ID = Util.nextID(atlases);
		// Named after its ID, for example "Atlas 3"; it is not loaded by every scene and starts
		// dirty.
		Atlas a = new Atlas(ID, "Atlas " + ID, "", false, false, 0, 0, true);
		atlases.put(ID, a);
		return a;
	}

	/**
	 * The resources that belong to the atlas.
	 */
	public ArrayList<Resource> getResourcesForAtlas(int atlasID)
	{
		ArrayList<Resource> list = new ArrayList<Resource>();
		for(Resource r : resources.getResources())
		{
			// Resources that do not implement AtlasResource are skipped.
			if(r instanceof AtlasResource && ((AtlasResource) r).getAtlasID() == atlasID)
			{
				list.add(r);
			}
		}
		return list;
	}

	public Collection<Pack> getResourcePacks()
	{
		return packs.values();
	}

	public Pack getResourcePack(int ID)
	{
		return packs.get(ID);
	}

	public void addResourcePack(Pack p)
	{
		packs.put(p.getID(), p);
	}

	public void removeResourcePack(int ID)
	{
		packs.remove(ID);
	}

	public int getNextPackID()
	{
		return Util.nextID(packs);
	}

	public FolderMap getFolders()
	{
		return folders;
	}

	//==========================================================
	//= RESOURCES
	//==========================================================

	public ResourceList getResources()
	{
		return resources;
	}

	public Resource getResource(int ID)
	{
		// Reads the map directly; null when no resource has the ID.
		return resources.resources.get(ID);
	}

	public void addResource(Resource r)
	{
		resources.addResource(r);
	}

	public void removeResource(Resource r)
	{
		// nextID is not lowered, so the removed ID is not handed out again by getNextResourceID.
		resources.resources.remove(r.getID());
	}

	/**
	 * A resource ID no resource has and no earlier call returned.
	 */
	public int getNextResourceID()
	{
		return resources.nextID();
	}

	public boolean hasResourceWithName(String name)
	{
		return resources.hasResourceWithName(name);
	}

	public <T> ArrayList<T> getResourcesOfType(Class<T> type)
	{
		ArrayList<T> list = new ArrayList<T>();
		for(Resource r : resources.getResources())
		{
			if(type.isInstance(r))
			{
				// The cast cannot fail after the isInstance check.
				list.add(type.cast(r));
			}
		}
		return list;
	}

	public ArrayList<Resource> getResourcesOfType(ResourceType type)
	{
		return getResourcesOfArbitraryType(type.getType());
	}

	/**
	 * The resources that are instances of type, which may be an interface such as AtlasResource.
	 */
	public ArrayList<Resource> getResourcesOfArbitraryType(Class<?> type)
	{
		ArrayList<Resource> list = new ArrayList<Resource>();
		for(Resource r : resources.getResources())
		{
			if(type.isInstance(r))
			{
				list.add(r);
			}
		}
		return list;
	}

	public ArrayList<IActorType> getAllActorTypes()
	{
		return getResourcesOfType(IActorType.class);
	}

	public ArrayList<ISoundClip> getAllSounds()
	{
		return getResourcesOfType(ISoundClip.class);
	}

	public ArrayList<EditableBackground> getAllBackgrounds()
	{
		return getResourcesOfType(EditableBackground.class);
	}

	/**
	 * The actor types and scenes the snippet is attached to.
	 */
	public ArrayList<AbstractResource> getResourcesForBehavior(ISnippet s)
	{
		ArrayList<AbstractResource> list = new ArrayList<AbstractResource>();
		for(IActorType t : getAllActorTypes())
		{
			if(t.getSnippets().containsKey(s.getID()))
			{
				list.add(t);
			}
		}
		for(SceneModel scene : scenes.values())
		{
			// Each scene's header is loaded for the check; a header with no snippet map is
			// skipped.
			SceneModel header = scene.headerLoad();
			if(header.getSnippets() != null && header.getSnippets().containsKey(s.getID()))
			{
				list.add(scene);
			}
		}
		return list;
	}

	//==========================================================
	//= SCENES
	//==========================================================

	public Collection<SceneModel> getScenes()
	{
		return scenes.values();
	}

	public HashMap<Integer, SceneModel> getSceneMap()
	{
		return scenes;
	}

	public SceneModel getScene(int ID)
	{
		return scenes.get(ID);
	}

	public void addScene(SceneModel scene)
	{
		scenes.put(scene.getID(), scene);
	}

	public void removeScene(SceneModel scene)
	{
		scenes.remove(scene.getID());
	}

	public SceneModel getSceneByName(String name)
	{
		for(SceneModel s : scenes.values())
		{
			// Case-sensitive; with repeated names, which scene is found depends on map order.
			if(s.getName().equals(name))
			{
				return s;
			}
		}
		return null;
	}

	//==========================================================
	//= SNIPPETS
	//==========================================================

	public NotifierHashMap<Integer, ISnippet> getSnippetList()
	{
		return snippets;
	}

	public Collection<ISnippet> getSnippets()
	{
		return snippets.values();
	}

	public int getNextSnippetID()
	{
		return Util.nextID(snippets);
	}

	public ISnippet getSnippetWithName(String name)
	{
		for(ISnippet s : snippets.values())
		{
			if(s.getName().equals(name))
			{
				return s;
			}
		}
		return null;
	}

	public boolean hasSnippetWithName(String name)
	{
		return getSnippetWithName(name) != null;
	}

	public ISnippet getSnippetByClassname(String classname)
	{
		for(ISnippet s : snippets.values())
		{
			// Matches the full class name or a dotted suffix: "Jump" matches "pkg.Jump" but not
			// "pkg.DoubleJump".
			if(s.getClassname().equals(classname) || s.getClassname().endsWith("." + classname))
			{
				return s;
			}
		}
		return null;
	}

	public ArrayList<ISnippet> getActorSnippets()
	{
		return getSnippetsOfType(ISnippet.SnippetType.ACTOR);
	}

	public ArrayList<ISnippet> getSceneSnippets()
	{
		return getSnippetsOfType(ISnippet.SnippetType.SCENE);
	}

	public ArrayList<ISnippet> getArbitrarySnippets()
	{
		return getSnippetsOfType(ISnippet.SnippetType.ARBITRARY);
	}

	/**
	 * The snippets of that type, leaving out the event snippets of actor types and scenes.
	 */
	private ArrayList<ISnippet> getSnippetsOfType(ISnippet.SnippetType type)
	{
		ArrayList<ISnippet> list = new ArrayList<ISnippet>();
		for(ISnippet s : snippets.values())
		{
			// Leaves out snippets marked attached, the flag eventCheck and loadSnippet set.
			if(s.getType() == type && !s.isAttachedEvent())
			{
				list.add(s);
			}
		}
		return list;
	}
}

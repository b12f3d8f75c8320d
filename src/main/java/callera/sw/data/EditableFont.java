/*
 * Holds one font resource whose settings come from a properties-style text: the constructor runs
 * parseText, which reads that text with CoreProperties and fills the charset, face, size, style,
 * fill, stroke, shadow and antialias fields. Setters then change those fields directly, and
 * toHiero turns them, at a given scale, into key=value lines that name shadow, colour or gradient,
 * and outline effect classes. As an atlas resource it reports memory per scale and caches that
 * figure in atlasMemory until memoryUsageUpdated clears it. It also carries prerendered images,
 * per-scale configs, XML and two dirty flags, one for disk writes and one for cache writes.
 */
package callera.sw.data;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.util.Locations;
import callera.thirdparty.pulpcore.assettools.CoreProperties;

public final class EditableFont extends Resource implements AtlasResource
{
	private static final Logger log = Logger.getLogger(EditableFont.class);
	
	//---------------------------------------------------------
	//Atlas
	
	private int atlasID;
	/**
	 * One entry per Game.Scale, filled by getMemoryUsage for in-memory queries; null means the
	 * next query recomputes it.
	 */
	private long[] atlasMemory;
	
	//---------------------------------------------------------
	//Source properties text
	
	private String text;
	
	//---------------------------------------------------------
	//Props to enums
	
	public static enum Charset
	{
		/**
		 * parseText picks the constant from the "chars" property: "0-9" gives DIGITS, "A-z" CHARS,
		 * "all" or an empty value ALL, "simple" SIMPLE, and any other text CUSTOM.
		 */
		ALL, CHARS, DIGITS, SIMPLE, CUSTOM;
	}
	
	/**
	 * Compared with equals, so the match is exact and case-sensitive; "ALL" would fall through to
	 * CUSTOM.
	 */
	public static final String
		PATTERN_NUMBERS = "0-9",
		PATTERN_LETTERS = "A-z",
		PATTERN_ALL = "all",
		PATTERN_SIMPLE = "simple",
		PATTERN_CUSTOM = "custom";
	
	public static enum Style
	{
		NORMAL, BOLD, ITALIC, BOTH;
	}
	
	/**
	 * Serif, SansSerif and Monospaced map directly, and Dialog also maps to SANS; any other family
	 * name becomes CUSTOM and is loaded as a TrueType file.
	 */
	public static enum Face
	{
		SERIF, SANS, MONO, CUSTOM;
	}
	
	public static enum SpaceType
	{
		NORMAL, MONO, MONODIGITS;
	}
	
	//---------------------------------------------------------
	//Properties
	
	private Charset set;
	private Style style;
	private Face face;	
	/**
	 * Set only for a CUSTOM face, or through setFont, and already derived at the parsed size.
	 */
	private Font font;
	private File file;
	//family is aliased to face
	private int size;
	private Color color;
	private Color gradientColor;
	private int gradientOffset;
	private boolean smoothing;
	private Color strokeColor;
	/**
	 * Besides the outline width, it feeds the pad.* values in toHiero; the outline effect itself
	 * needs this to be positive and strokeColor to be set.
	 */
	private int strokeSize;
	private Color shadowColor;
	private int shadowBlur;
	private int shadowX;
	private int shadowY;
	
	/**
	 * Both flags are raised together by markAsMustWrite and cleared separately by markDiskAsClean
	 * and markCacheAsClean.
	 */
	private boolean mustWriteToCache;
	private boolean mustWriteToDisk;
	
	//---------------------------------------------------------
	//Cached Data
	
	private Image thumbnail;
	private String alphabet;
	private String offsets;
	private int height;
	private int rowHeight;
	/**
	 * parseText stores the raw "alphabet" property (null when absent) without removing duplicates;
	 * only setCustomAlphabet deduplicates.
	 */
	private String customAlphabet;
		
	//---------------------------------------------------------
	//Pre-rendering fonts
	
	private boolean isPrerendered;
	
	/**
	 * Starts as a blank 120×90 ARGB image, and its size drives the prerendered memory estimate.
	 */
	private BufferedImage image;
	private EnumMap<Scale, BufferedImage> images;
	private EnumMap<Scale, String> configs;
	private String xml;
	
	//---------------------------------------------------------
	//Constructors/Factory
	
	public EditableFont(String text, String name, String desc, boolean shared, int onlineID, int atlasID, Reference r)
	{
		super(name, desc, r);
		this.text = text;
		// Set before parsing so that if loading fails and parseText returns early, the charset is
		// still ALL while face, style and colours stay null and size stays 0.
		set = Charset.ALL;
		parseText();
		this.shared = shared;
		this.onlineID = onlineID;
		this.atlasID = atlasID;
		image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_ARGB);
	}
	
	//---------------------------------------------------------
	//Getters/Setters
	
	public String getAlphabet()
	{
		return alphabet;
	}
	
	public void setAlphabet(String alphabet)
	{
		this.alphabet = alphabet;
	}
	
	public String getCustomAlphabet()
	{
		return customAlphabet;
	}
	
	/**
	 * Collects each char code in a HashSet and rebuilds the string from that set, so the result
	 * follows the set's iteration order, not the input order; "abca" yields three characters. Each
	 * UTF-16 unit is handled alone, an empty input gives "", and null throws.
	 */
	public static String purgeDuplicates(String alphabet)
	{
		Set<Integer> characters = new HashSet<>();
		
		for (int i = 0; i < alphabet.length(); i++)
		{
			char ch = alphabet.charAt(i);
			int unicode = (int) ch;
			characters.add(unicode);
		}
		
		StringBuilder legalChars = new StringBuilder();
		
		for (int i : characters)
		{
			legalChars.append(Character.toChars(i)[0]);
		}
		
		return legalChars.toString();
	}
	
	public void setCustomAlphabet(String alphabet)
	{
		this.customAlphabet = purgeDuplicates(alphabet);
	}
	
	public String getOffsets()
	{
		return offsets;
	}
	
	public void setOffsets(String offsets)
	{
		this.offsets = offsets;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getRowHeight()
	{
		return rowHeight;
	}
	
	public void setRowHeight(int height)
	{
		this.rowHeight = height;
	}
	
	//---------------------------------------------------------
	//Props
	
	private void parseText()
	{
		CoreProperties props = new CoreProperties();
		
		try {
			// getBytes uses the platform default charset, and a null text throws
			// NullPointerException here, which the IOException handler does not catch.
			props.load(new ByteArrayInputStream(text.getBytes()));
		} catch(IOException e) {
			log.error(e.getMessage(), e);
			// Returning here skips every later assignment, so all parsed fields keep their
			// previous values.
			return;
		}
		
		customAlphabet = props.getProperty("alphabet");
		
		//------------------------------------------
		//TEXT PROPERTIES
		
		String sets = props.getProperty("chars", "");
		
		if(sets.equals(PATTERN_NUMBERS))
		{
			set = Charset.DIGITS;
		}
		
		else if(sets.equals(PATTERN_LETTERS))
		{
			set = Charset.CHARS;
		}
		
		else if(sets.equals(PATTERN_ALL) || sets.isEmpty())
		{
			set = Charset.ALL;
		}
		
		else if(sets.equals(PATTERN_SIMPLE))
		{
			set = Charset.SIMPLE;
		}
		
		else
		{
			set = EditableFont.Charset.CUSTOM;
		}
		
		//------------------------------------------
		//INITIAL STYLE
		
		String f = props.getListProperty("family", "dialog")[0];
		
		if(f.equalsIgnoreCase("Serif"))
		{
			face = Face.SERIF;
		}
		
		else if(f.equalsIgnoreCase("SansSerif"))
		{
			face = Face.SANS;
		}
		
		else if(f.equalsIgnoreCase("Monospaced"))
		{
			face = Face.MONO;
		}
		
		else if(f.equalsIgnoreCase("Dialog"))
		{
			face = Face.SANS;
		}
		
		else
		{
			face = Face.CUSTOM;
			
			//Custom font files are loaded from the resources folder.
			String url = "resources/" + f;
			
			// The stream is closed by try-with-resources. If the file is missing or malformed, the
			// face stays CUSTOM while font and file keep their earlier values, which are null
			// right after construction.
			try(InputStream is = IOHelper.getResourceAsStream(url))
			{
				font = Font.createFont(Font.TRUETYPE_FONT, is);
				font = font.deriveFont(props.getFloatProperty("size", 16));
				
				String fontLoc = Locations.getResourceLocation(Game.getGame(), f, "", false, false);
				setFontFile(new File(fontLoc));
			}
			
			catch(IOException | FontFormatException e)
			{
				log.error("Could not load font: " + f, e);
			}
		}
		
		// Truncates toward zero, so a size of 16.7 becomes 16; the custom Font above keeps the
		// fractional size.
		size = (int) props.getFloatProperty("size", 16);
		
		style = Style.NORMAL;
		
		// Matching is by substring after English lower-casing, so "Bold Italic" gives BOTH and any
		// text without either word, including "plain", leaves NORMAL.
		String styleString = props.getProperty("style", "plain").toLowerCase(Locale.ENGLISH);
		
		if(styleString.contains("bold") && styleString.contains("italic"))
		{
			style = Style.BOTH;
		}
		
		else if(styleString.contains("bold"))
		{
			style = Style.BOLD;
		}
		
		else if(styleString.contains("italic"))
		{
			style = Style.ITALIC;
		}

		//------------------------------------------
		//FILL
		
		strokeColor = props.getColorProperty("stroke.color", null);
		// Only the main colour has a default (black); stroke, gradient and shadow colours stay
		// null when absent, and a null gradient colour selects the solid fill in toHiero.
		color = props.getColorProperty("color", Color.BLACK);		
		gradientColor = props.getColorProperty("gradient.color", null);
		gradientOffset = (int) props.getFloatProperty("gradient.offset", 0);
		
		//------------------------------------------
		//MISC
		
		strokeSize = (int) props.getFloatProperty("stroke.size", 0);
		
		shadowX = (int) props.getFloatProperty("shadow.x", 0);
		shadowY = (int) props.getFloatProperty("shadow.y", 0);
		shadowColor = props.getColorProperty("shadow.color", null);
		shadowBlur = props.getIntProperty("shadow.blur", 0);
		
		// Only the exact string "true" enables smoothing; "TRUE" or "yes" disables it, while an
		// absent key enables it.
		smoothing = props.getProperty("antialias", "true").equals("true");
	}
	
	//---------------------------------------------------------
	
	@Override
	public EditableFont copy()
	{
		// The copy re-parses the stored text, so values changed through setters but not written
		// into text are lost, and images, configs, xml and the prerendered flag are not carried
		// over.
		EditableFont f = new EditableFont(text, getName(), getDescription(), shared, onlineID, atlasID, getReferenceCopy());
		f.setReference(getReferenceCopy());
		f.setName(getName());
		return f;
	}
	
	@Override
	public void setTo(AbstractResource r)
	{
		// Throws ClassCastException for any other resource type, and copies only the reference,
		// name and shared flag.
		EditableFont f = (EditableFont) r;
		setReference(f.getReferenceCopy());
		setName(f.getName());
		this.shared = f.shared;
	}
	
	//---------------------------------------------------------
	//Getters/Setters
	
	public void setThumbnail(Image img)
	{
		thumbnail = img;
	}
	
	public Image getThumbnail()
	{
		return thumbnail;
	}
	
	public Charset getSet()
	{
		return set;
	}
	
	public void setSet(Charset set)
	{
		this.set = set;
	}
	
	public Style getStyle()
	{
		return style;
	}
	
	public void setStyle(Style style)
	{
		this.style = style;
	}
	
	public Face getFace()
	{
		return face;
	}
	
	public void setFace(Face face)
	{
		this.face = face;
	}
	
	public Font getFont()
	{
		return font;
	}
	
	public void setFont(Font font)
	{
		this.font = font;
	}
	
	public void setFontFile(File file)
	{
		this.file = file;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public Color getColor()
	{
		return color;
	}
	
	public void setColor(Color color)
	{
		this.color = color;
	}

	public Color getGradientColor() {
		return gradientColor;
	}
	
	public void setGradientColor(Color gradientColor) {
		this.gradientColor = gradientColor;
	}
	
	public int getGradientOffset() {
		return gradientOffset;
	}
	
	public void setGradientOffset(int gradientOffset) {
		this.gradientOffset = gradientOffset;
	}
	
	public boolean isSmoothing()
	{
		return smoothing;
	}
	
	public void setSmoothing(boolean smoothing)
	{
		this.smoothing = smoothing;
	}	
	
	public Color getStrokeColor()
	{
		return strokeColor;
	}
	
	public void setStrokeColor(Color strokeColor)
	{
		this.strokeColor = strokeColor;
	}
	
	public int getStrokeSize()
	{
		return strokeSize;
	}
	
	public void setStrokeSize(int strokeSize)
	{
		this.strokeSize = strokeSize;
	}
	
	public Color getShadowColor()
	{
		return shadowColor;
	}
	
	public void setShadowColor(Color shadowColor)
	{
		this.shadowColor = shadowColor;
	}
	
	public int getShadowBlur() {
		return shadowBlur;
	}
	
	public void setShadowBlur(int shadowBlur)
	{
		this.shadowBlur = shadowBlur;
	}
	
	public int getShadowX() 
	{
		return shadowX;
	}
	
	public void setShadowX(int shadowX)
	{
		this.shadowX = shadowX;
	}
	
	public int getShadowY() 
	{
		return shadowY;
	}
	
	public void setShadowY(int shadowY)
	{
		this.shadowY = shadowY;
	}
	
	//---------------------------------------------------------
	//Serialization
	
	public String toHiero(float scale)
	{
		// Each pad value casts the scaled sum to int before dividing by 2 as an integer. Example:
		// scale 2, size 16, strokeSize 2, shadowX 3, shadowY 1 gives font.size=32,
		// pad.top=(int)(2×3)/2=3 and pad.right=(int)(2×5)/2=5.
		String out = "";

		//-------------------------------------
		//Properties
		
		out += "font.size=" + (int)(scale * getSize()) + "\n";
		out += "font.bold=" + (getStyle() == Style.BOLD || getStyle() == Style.BOTH) + "\n";
		out += "font.italic=" + (getStyle() == Style.ITALIC || getStyle() == Style.BOTH) + "\n";
		out += "pad.top=" + (int)(scale * (getStrokeSize() + getShadowY())) / 2 + "\n";
		out += "pad.right=" + (int)(scale * (getStrokeSize() + getShadowX())) / 2 + "\n";
		out += "pad.bottom=" + (int)(scale * (getStrokeSize() + getShadowY())) / 2 + "\n";
		out += "pad.left=" + (int)(scale * (getStrokeSize() + getShadowX())) / 2 + "\n";

		out += "pad.advance.x=1\n";
		
		// Pages grow only above scale 1, so 1.5 gives 1536 while 0.5 keeps 1024.
		int pageSize = 1024;
		int scaledPageSize = (int)(pageSize * scale);

		if(scale > 1)
		{
			out += "glyph.page.width=" + scaledPageSize + "\n";
			out += "glyph.page.height=" + scaledPageSize + "\n";
		}

		else
		{
			out += "glyph.page.width=" + pageSize + "\n";
			out += "glyph.page.height=" + pageSize + "\n";
		}
		
		//-------------------------------------
		//Effects

		if(getShadowBlur() > 0)
		{
			// Shadow offsets without blur still widen the padding but write no shadow effect. The
			// kernel size is scaled and the pass count is not, so blur 3 at scale 2 gives kernel 6
			// with 3 passes.
			out += "effect.class=callera.thirdparty.org.newdawn.slick.font.effects.ShadowEffect\n";
			out += "effect.Color=" + toHex(getShadowColor()) + "\n";
			out += "effect.Opacity=1.0\n";
			out += "effect.X distance=" + (int)(scale * getShadowX()) + "\n";
			out += "effect.Y distance=" + (int)(scale * getShadowY()) + "\n";
			out += "effect.Blur kernel size=" + (int)(scale * getShadowBlur()) + "\n";
			out += "effect.Blur passes=" + getShadowBlur() + "\n";	
		}

		// Solid color or gradient fill.
		if(getGradientColor() == null)
		{
			// Effects are written in the order shadow, then fill, then outline, and every entry
			// starts with its own effect.class line.
			out += "effect.class=callera.thirdparty.org.newdawn.slick.font.effects.ColorEffect\n";
			out += "effect.Color=" + toHex(getColor()) + "\n";
		}

		else
		{
			out += "effect.class=callera.thirdparty.org.newdawn.slick.font.effects.GradientEffect\n";
			out += "effect.Top color=" + toHex(getColor()) + "\n";
			out += "effect.Bottom color=" + toHex(getGradientColor()) + "\n";
			out += "effect.Offset=" + (int)(scale * getGradientOffset()) + "\n";
			out += "effect.Scale=1.0\n";
			out += "effect.Cyclic=false\n";
		}
		
		// A positive stroke size with a null stroke colour writes no outline, though the size
		// still feeds the padding.
		if(strokeSize > 0 && getStrokeColor() != null)
		{
			out += "effect.class=callera.thirdparty.org.newdawn.slick.font.effects.OutlineEffect\n";
			out += "effect.Color=" + toHex(getStrokeColor()) + "\n";

			out += "effect.Width=" + (int)(scale * getStrokeSize()) + "\n";

			out += "effect.Join=2\n";
		}
		
		return out;
	}
	
	/**
	 * Drops the alpha byte and left-pads to six hex digits, so RGB (0,0,15) becomes "f" and then
	 * "00000f"; a null colour gives "000000".
	 */
	private static String toHex(Color c)
	{
		if(c == null)
		{
			return "000000";
		}
		
		String s = Integer.toHexString(c.getRGB() & 0xffffff);
		
		while(s.length() < 6)
		{
			s = "0" + s;
		}
		
		if(s.equals("0"))
		{
			return "000000";
		}
		
		return s;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		// Stores the text without re-parsing it; the fields change only when a new instance is
		// built from it, for example by copy.
		this.text = text;
	}
	
	//---------------------------------------------------------
	//Atlas
	
	@Override
	public int getAtlasID()
	{
		return atlasID;
	}
	
	@Override
	public void setAtlasID(int ID)
	{
		atlasID = ID;
	}
	
	@Override
	public long[] getMemoryUsage(boolean onDisk) 
	{
		// In-memory queries reuse the cache when present. On-disk queries always go to
		// Atlas.loadMemory and are never cached, and a non-prerendered in-memory query caches what
		// loadMemory returns.
		if(!onDisk && atlasMemory != null)
		{
			return atlasMemory;
		}
		
		if(onDisk)
		{
			return Atlas.loadMemory(getID(), new int[] { -1 }, onDisk, !isPrerendered);
		}
		
		if(isPrerendered)
		{
			// Estimate is width × height × 4 bytes per ARGB pixel, times the square of each
			// scale; the default 120×90 image gives 43200 bytes before scaling.
			long l = image.getWidth() * image.getHeight() * 4;
			atlasMemory = new long[Game.Scale.values().length];
			
			int i = 0;
			
			for(Scale scale : Game.Scale.values())
			{
				// Each scale multiplies the base by its value squared, so a scale value of 2 turns
				// the 120×90 base into 172800 bytes.
				atlasMemory[i++] = (long) (l * scale.value * scale.value);
			}
			
			return atlasMemory;
		}
		
		//May not be prerendered but still has on-disk representation
		else
		{
			return (atlasMemory = Atlas.loadMemory(getID(), new int[] { -1 }, onDisk, !isPrerendered));
		}
	}
	
	@Override
	public void memoryUsageUpdated()
	{
		// Cleared first so that the next in-memory query recomputes, then the atlas found by
		// atlasID in the current game is notified.
		atlasMemory = null;
		Game.getGame().getAtlas(getAtlasID()).memoryUsageUpdated();
	}
	
	//---------------------------------------------------------
	//Pre-rendering fonts
	
	public boolean isPrerendered()
	{
		return isPrerendered;
	}
	
	public void setPrerendered(boolean isPrerendered)
	{
		// Changes which branch getMemoryUsage takes, but an estimate already cached stays until
		// memoryUsageUpdated clears it.
		this.isPrerendered = isPrerendered;
	}
	
	public BufferedImage getImage()
	{
		return image;
	}
	
	public void setImage(BufferedImage img)
	{
		// A new image size does not reach the cached memory estimate until memoryUsageUpdated
		// runs.
		this.image = img;
	}
	
	public void setScaledConfigs(EnumMap<Scale, String> configs)
	{
		this.configs = configs;
	}
	
	public EnumMap<Scale, String> getScaledConfigs()
	{
		return configs;
	}
	
	public void setScaledImages(EnumMap<Scale, BufferedImage> images)
	{
		this.images = images;
	}
	
	public EnumMap<Scale, BufferedImage> getScaledImages()
	{
		return images;
	}
	
	public String getXML()
	{
		return xml;
	}
	
	public void setXML(String s)
	{
		this.xml = s;
	}
	
	//---------------------------------------------------------
	
	public void markAsMustWrite()
	{
		// Marks both targets stale; each one is cleared on its own once written.
		mustWriteToDisk = true;
		mustWriteToCache = true;
	}
	
	public void markDiskAsClean()
	{
		this.mustWriteToDisk = false;
	}
	
	public boolean mustWriteToDisk()
	{
		return mustWriteToDisk;
	}
	
	public void markCacheAsClean()
	{
		this.mustWriteToCache = false;
	}
	
	public boolean mustWriteToCache()
	{
		return mustWriteToCache;
	}
}

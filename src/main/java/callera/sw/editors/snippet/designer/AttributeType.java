package callera.sw.editors.snippet.designer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.apache.log4j.Logger;

import callera.sw.loc.LanguagePack;

/**
 * Each constant carries the Haxe type its values compile to. Several constants share one Haxe
 * type, so mapping back from a Haxe type is not one-to-one.
 */
public enum AttributeType
{
	ACTOR("Actor"),
	ACTORGROUP("Group"),
	ACTORTYPE("ActorType"),
	ANIMATION("String"),
	BOOLEAN("Bool"),
	COLOR("Int"),
	CONTROL("String"),
	CODE_BLOCK("Dynamic"),
	DROPDOWN("Dynamic"),
	FILTER("Dynamic"),
	FONT("Font"),
	GAME_ATTRIBUTE("String"),
	IMAGE("BitmapData"),
	IMAGE_INSTANCE("BitmapWrapper"),
	INT("Int"),
	JOINT("B2Joint"),
	LIST("Array<Dynamic>"),
	MAP("Map<String,Dynamic>"),
	NUMBER("Float"),
	OBJECT("Dynamic"),
	REGION("Region"),
	SCENE("Scene"),
	SHADER("Dynamic"),
	SOUND("Sound"),
	TEXT("String"),
	VOID("Void"),
	/**
	 * These map to "!ERROR!", the same text as Definition.ERROR.
	 */
	@Deprecated CAMERA("!ERROR!"),
	@Deprecated BLEND("!ERROR!");
	
	private static final Logger log = Logger.getLogger(AttributeType.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Uses the display name as the sorting order.
	 */
	public static final Comparator<AttributeType> displayNameComparator = new Comparator<AttributeType>()
	{
		@Override
		public int compare(AttributeType a, AttributeType b)
		{
			// Names come from the current language pack, so the sort order can change with the
			// language. The comparison is case-sensitive.
			return a.getDisplayName().compareTo(b.getDisplayName());
		}
	};
	
	/**
	 * Returns enums sorted in alphabetical order by display name.
	 */
	public static final AttributeType[] sortedValues()
	{
		// values() returns a fresh array on each call, so sorting it in place leaves other
		// callers' order untouched.
		AttributeType[] values = AttributeType.values();
		Arrays.sort(values, displayNameComparator);
		return values;
	}
	
	private final String typeHX; // The HaXe Type
	
	AttributeType(String typeHX)
	{
		this.typeHX = typeHX;
	}
	
	public String getDisplayName()
	{
		return lang.get("cat.variables.type." + getLanguageKey());
	}
	
	/**
	 * @return The suffix to use with "cat.variables.type." for the display
	 *         name.
	 */
	public String getLanguageKey()
	{
		return name().toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * @return A lowercase, dash-separated version of this attribute name
	 */
	public String getTag()
	{
		// For example, GAME_ATTRIBUTE becomes "game-attribute"; fromTag reverses this.
		return name().replace('_', '-').toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Parse a type name
	 */
	public static AttributeType fromTag(String n)
	{
		// Aliases are checked first, ignoring case. Any other tag must match a constant name once
		// dashes become underscores, or valueOf throws IllegalArgumentException.
		if(n.equalsIgnoreCase("anything") || n.equalsIgnoreCase("attached-block"))
		{
			return OBJECT;
		}
		if(n.equalsIgnoreCase("bool"))
		{
			return BOOLEAN;
		}
		if(n.equalsIgnoreCase("string"))
		{
			return TEXT;
		}
		if(n.equalsIgnoreCase("float"))
		{
			return NUMBER;
		}
		if(n.equalsIgnoreCase("group"))
		{
			return ACTORGROUP;
		}
		return AttributeType.valueOf(n.replace('-', '_').toUpperCase(Locale.ENGLISH));
	}
	
	/**
	 * @return The Haxe Language Type
	 */
	public String getTypeHX()
	{
		return typeHX;
	}
	
	/**
	 * Resolves an attribute type from a Haxe type name
	 */
	public static AttributeType fromTypeHX(String typeHX)
	{
		// Several types share these Haxe types, so pick a fixed one for each
		if(typeHX.equals("Int"))
		{
			return INT;
		}
		if(typeHX.equals("Dynamic"))
		{
			return OBJECT;
		}
		if(typeHX.equals("String"))
		{
			return TEXT;
		}
		// Returns the first constant in declaration order. Without the checks above, "Int" would
		// give COLOR, "String" ANIMATION and "Dynamic" CODE_BLOCK.
		for(AttributeType type : values())
		{
			if(type.getTypeHX().equals(typeHX))
			{
				return type;
			}
		}
		// Unknown Haxe types fall back to OBJECT instead of failing.
		log.warn("Unknown Type: " + typeHX);
		return OBJECT;
	}
}

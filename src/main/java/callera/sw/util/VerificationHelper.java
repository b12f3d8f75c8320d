/*
 * Static checks for form text: integers and floats with sign or range limits, names built from
 * letters, digits, underscores and spaces, class and package names, bundle IDs and email
 * addresses. A helper also sets a validation icon and message on a label. Most checks first reject
 * null or whitespace-only text through isNullOrEmpty. The numeric checks trim before parsing, but
 * the regex checks match the untrimmed text, so " abc" fails them. Name checks share precompiled
 * patterns and a fixed, case-sensitive set of Haxe keywords.
 */
package callera.sw.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JLabel;

public final class VerificationHelper
{
	private VerificationHelper() {} // static methods
	
	public static boolean isNullOrEmpty(String text)
	{
		// True for null, "" and "   ", because only trimmed text is tested.
		return text == null || text.trim().isEmpty();
	}
	
	// Number validation
	
	public static boolean isInteger(String text)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			// Trimming lets " 42 " pass. "4.0" and values outside the int range, such as
			// "3000000000", throw and return false.
			Integer.parseInt(text.trim());
			return true;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isNonNegativeInteger(String text)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			int i = Integer.parseInt(text.trim());
			return i >= 0;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isPositiveInteger(String text)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			int i = Integer.parseInt(text.trim());
			return i > 0;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isIntegerWithinRange(String text, int min, int max)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			int i = Integer.parseInt(text.trim());
			// Both bounds are inclusive, so "5" with min 1 and max 5 is true.
			return i >= min && i <= max;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isFloat(String text)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			// Float.parseFloat also accepts "NaN", "Infinity", hex floats and a type suffix such
			// as "1f" or "2d", so all of these count as floats here.
			Float.parseFloat(text.trim());
			return true;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isNonNegativeFloat(String text)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			float d = Float.parseFloat(text.trim());
			// "NaN" is rejected because NaN >= 0 is false. "-0" parses to -0.0, which compares
			// equal to 0 and passes.
			return d >= 0;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isPositiveFloat(String text)
	{
		if(isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			float d = Float.parseFloat(text.trim());
			return d > 0;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean isFloatWithinRange(String text, float min, float max)
	{
		if (isNullOrEmpty(text))
		{
			return false;
		}
	
		try
		{
			float d = Float.parseFloat(text.trim());
			// Both bounds are inclusive. NaN fails every comparison and so is out of range.
			return d >= min && d <= max;
		}
	
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	/**
	 * Text must be non-null and non-empty, because the last character is read before any check. A
	 * final non-digit rejects "1.", "1f" and "NaN". Whole numbers may not start with 0, so "007"
	 * fails while "0" passes. "0.5" passes because it is not an integer.
	 */
	public static boolean isCleanNumber(String text)
	{
		if (!Character.isDigit(text.charAt(text.length() - 1)))
		{
			return false;
		}
		
		if (!isFloat(text))
		{
			return false;
		}
		
		if (isInteger(text))
		{
			if (text.length() > 1 && text.charAt(0) == '0')
			{
				return false;
			}
		}
		
		return true;
	}

	// Alphanumeric+_ validation ////////////////////////////////////////////////////////////////////////////////////////

	private static final Pattern alphanumericUnderscorePattern = Pattern.compile("^[a-zA-Z0-9_]*$");
	/**
	 * Needs a word character first, then groups of optional spaces each followed by at least one
	 * word character. Inner runs of spaces are allowed, but leading or trailing spaces are not:
	 * "my game" matches, while " my game" and "my game " do not.
	 */
	private static final Pattern alphanumericUnderscoreNonLeadingOrTrailingSpacePattern = Pattern.compile("^[a-zA-Z0-9_]([ ]*[a-zA-Z0-9_]+)*$");
	/**
	 * Matches one character that is not a letter, digit, underscore or space. It is used for
	 * stripping, not matching.
	 */
	private static final Pattern nonAlphanumericUnderscoreSpacePattern = Pattern.compile("[^a-zA-Z0-9_ ]");
	
	public static boolean isAlphanumericUnderscore(String text)
	{
		// The pattern itself matches an empty string, so the isNullOrEmpty test is what rejects
		// "".
		return !isNullOrEmpty(text) && alphanumericUnderscorePattern.matcher(text).matches();
	}
	
	public static boolean isAlphanumericUnderscoreSpace(String text)
	{
		return !isNullOrEmpty(text) && alphanumericUnderscoreNonLeadingOrTrailingSpacePattern.matcher(text).matches();
	}
	
	/**
	 * Returns "" for null or blank text. Otherwise it drops each disallowed character, so "a-b c!"
	 * becomes "ab c".
	 */
	public static String removeNonAlphanumericUnderscoreSpace(String text)
	{
		if(isNullOrEmpty(text))
		{
			return "";
		}
		
		else
		{
			return nonAlphanumericUnderscoreSpacePattern.matcher(text).replaceAll("");
		}	
	}

	// Other validation /////////////////////////////////////////////////////////////////////////////////////////////////

	private static final Pattern bundleIDPattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]*\\.[a-zA-Z][a-zA-Z0-9]*\\.([a-zA-Z][a-zA-Z0-9]*\\.)*[a-zA-Z][a-zA-Z0-9]*$");
	/**
	 * Must start with an uppercase ASCII letter: "Player_2" passes, "player" fails.
	 */
	private static final Pattern classNamePattern = Pattern.compile("^[A-Z][A-Za-z0-9_]*$");
	/**
	 * Lowercase dot-separated segments that may not start with a digit: "com.my_game" passes,
	 * while "com.MyGame", "com..x" and "1com" fail.
	 */
	private static final Pattern packageNamePattern = Pattern.compile("^[a-z_][a-z0-9_]*(\\.[a-z_][a-z0-9_]*)*$");
	
	public static boolean isValidGameName(String text)
	{
		return isAlphanumericUnderscoreSpace(text);
	}
	
	public static boolean isValidClassName(String text)
	{
		return !isNullOrEmpty(text) && classNamePattern.matcher(text).matches();
	}
	
	public static boolean isValidPackageName(String text)
	{
		return !isNullOrEmpty(text) && packageNamePattern.matcher(text).matches();
	}
	
	public static boolean isValidSnippetName(String text)
	{
		return isAlphanumericUnderscoreSpace(text);
	}
	
	public static boolean isValidAttributeDisplayName(String text)
	{
		return !isNullOrEmpty(text) && isAlphanumericUnderscoreSpace(text);
	}
	
	public static boolean isValidAttributeInternalName(String text)
	{
		// Keyword matching is exact and case-sensitive, so "class" fails but "Class" passes. A
		// name with spaces, such as "my var", is never in the set.
		return !isNullOrEmpty(text) && isAlphanumericUnderscoreSpace(text) && !isHaxeKeyword(text);
	}
	
	public static boolean isValidBundleID(String text)
	{
		// The pattern needs at least three dot-separated segments, each starting with a letter and
		// holding only letters and digits. "com.example.app" passes, while "com.example" and
		// "com.my-app.x" fail.
		return !isNullOrEmpty(text) && bundleIDPattern.matcher(text).matches();
	}

	public enum LabelType
	{
		REQUIRED,
		ERROR,
		OK
	};

	public static void refreshErrorLabel(JLabel label, String msg, LabelType type)
	{
		// Loads the icon again on every call, then replaces the text whatever the type.
		switch(type)
		{
			case ERROR:
				label.setIcon(Loader.loadIcon("res/common/validate/error.png"));
			break;

			case REQUIRED:
				label.setIcon(Loader.loadIcon("res/common/validate/required.png"));
			break;

			case OK:
				label.setIcon(Loader.loadIcon("res/common/validate/ok.png"));
			break;
			
			default: break;
		}

		label.setText(msg);
	}
	
	/**
	 * Filled once by the static block below. isHaxeKeyword is an exact, case-sensitive lookup in
	 * this set.
	 */
	private static final Set<String> haxeKeywords = new HashSet<String>();

	static
	{
		haxeKeywords.add("break");
		haxeKeywords.add("callback");
		haxeKeywords.add("case");
		haxeKeywords.add("cast");
		haxeKeywords.add("catch");
		haxeKeywords.add("class");
		haxeKeywords.add("continue");
		haxeKeywords.add("default");
		haxeKeywords.add("do");
		haxeKeywords.add("dynamic");
		haxeKeywords.add("else");
		haxeKeywords.add("if");
		haxeKeywords.add("enum");
		haxeKeywords.add("extends");
		haxeKeywords.add("extern");
		haxeKeywords.add("false");
		haxeKeywords.add("for");
		haxeKeywords.add("function");
		haxeKeywords.add("here");
		haxeKeywords.add("implements");
		haxeKeywords.add("import");
		haxeKeywords.add("in");
		haxeKeywords.add("inline");
		haxeKeywords.add("interface");
		haxeKeywords.add("never");
		haxeKeywords.add("new");
		haxeKeywords.add("null");
		haxeKeywords.add("override");
		haxeKeywords.add("package");
		haxeKeywords.add("private");
		haxeKeywords.add("public");
		haxeKeywords.add("return");
		haxeKeywords.add("static");
		haxeKeywords.add("super");
		haxeKeywords.add("switch");
		haxeKeywords.add("this");
		haxeKeywords.add("throw");
		haxeKeywords.add("trace");
		haxeKeywords.add("true");
		haxeKeywords.add("try");
		haxeKeywords.add("typedef");
		haxeKeywords.add("untyped");
		haxeKeywords.add("using");
		haxeKeywords.add("var");
		haxeKeywords.add("while");
	}

	public static boolean isHaxeKeyword(String s)
	{
		return haxeKeywords.contains(s);
	}
	
	// Email ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	
	public static boolean isEmail(String text)
	{
		return !isNullOrEmpty(text) && EMAIL_PATTERN.matcher(text).matches();
	}
}

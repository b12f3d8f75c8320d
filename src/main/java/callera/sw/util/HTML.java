package callera.sw.util;

/**
 * Builds a piece of HTML for Swing labels. Each call wraps everything so far in one more tag and
 * returns this, so calls chain: new HTML("Hi").bold().center() is
 * "&lt;center&gt;&lt;b&gt;Hi&lt;/b&gt;&lt;/center&gt;". toString gives the piece, wrap() the piece
 * inside &lt;html&gt;, as Swing needs it.
 */
public final class HTML
{
	/** A line break that a label shows as an empty line. */
	public static final String WRAPPED_BREAK = wrap("<br>");

	private String s;

	public HTML(String s)
	{
		this.s = s;
	}

	public static String wrap(String s)
	{
		return "<html>" + s + "</html>";
	}

	public String wrap()
	{
		return wrap(s);
	}

	private HTML tag(String open, String close)
	{
		s = open + s + close;
		return this;
	}

	public HTML bold()
	{
		return tag("<b>", "</b>");
	}

	public HTML italic()
	{
		return tag("<i>", "</i>");
	}

	public HTML center()
	{
		return tag("<center>", "</center>");
	}

	/** One size below the label's. */
	public HTML smallFont()
	{
		return fontSize("-1");
	}

	/** One size above the label's. */
	public HTML bigFont()
	{
		return fontSize("+1");
	}

	/** Two sizes above the label's. */
	public HTML biggerFont()
	{
		return fontSize("+2");
	}

	/** Three sizes above the label's. */
	public HTML hugeFont()
	{
		return fontSize("+3");
	}

	/**
	 * An HTML font size, 1 to 7 (3 is normal).
	 */
	public HTML fontSize(int size)
	{
		return fontSize(String.valueOf(size));
	}

	private HTML fontSize(String size)
	{
		return tag("<font size=\"" + size + "\">", "</font>");
	}

	public HTML fontSizeAndColor(int size, String color)
	{
		return tag("<font size=\"" + size + "\" color=\"" + color + "\">", "</font>");
	}

	public HTML fontColor(String color)
	{
		return tag("<font color=\"" + color + "\">", "</font>");
	}

	public HTML fontFace(String face)
	{
		return tag("<font face=\"" + face + "\">", "</font>");
	}

	public HTML spanStyle(String style)
	{
		return tag("<span style=\"" + style + "\">", "</span>");
	}

	public HTML divStyle(String style)
	{
		return tag("<div style=\"" + style + "\">", "</div>");
	}

	@Override
	public String toString()
	{
		return s;
	}
}

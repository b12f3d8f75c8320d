package callera.sw.app.forge;

import org.w3c.dom.Element;

/**
 * One comment on a store resource, read from a "comment" element of the store's reply: the
 * author's name and the date ("yyyy-MM-dd HH:mm:ss") as attributes, the text as its content.
 */
public class Comment
{
	private final String authorName;
	private final String date;
	private final String text;
	
	public Comment(Element e)
	{
		authorName = e.getAttribute("name");
		date = e.getAttribute("date");
		text = e.getTextContent();
	}
	
	public String getAuthorName()
	{
		return authorName;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public String getText()
	{
		return text;
	}
}

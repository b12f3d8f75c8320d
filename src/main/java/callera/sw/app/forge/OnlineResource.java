package callera.sw.app.forge;

import callera.sw.Session;
import callera.sw.loc.LanguagePack;

/**
 * One resource of the online store, as a listing of the store describes it.
 */
public class OnlineResource
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final int ID;
	private final int[] dependencies;
	private final String name;
	private final String authorName;
	private final String date;
	private final String type;
	private final int reviews;
	private final float rating;
	private final int downloads;
	private final boolean hasThumbnail;
	private final String metadata;
	private final boolean hasSWF;
	private final int license;
	private final int version;
	
	private String description;
	private String url;
	private int comments;
	private boolean isPrivate;
	private boolean isFeatured;
	
	public OnlineResource(int ID, int[] dependencies, String name, String authorName, String date, String description,
		String type, int reviews, float rating, int downloads, int comments, boolean hasThumbnail, boolean isPrivate,
		boolean isFeatured, String metadata, boolean hasSWF, int license, String url, int version)
	{
		this.ID = ID;
		this.dependencies = dependencies;
		this.name = name;
		this.authorName = authorName;
		this.date = date;
		this.description = description;
		this.type = type;
		this.reviews = reviews;
		this.rating = rating;
		this.downloads = downloads;
		this.comments = comments;
		this.hasThumbnail = hasThumbnail;
		this.isPrivate = isPrivate;
		this.isFeatured = isFeatured;
		this.metadata = metadata;
		this.hasSWF = hasSWF;
		this.license = license;
		this.url = url;
		this.version = version;
	}
	
	public int getID()
	{
		return ID;
	}
	
	/**
	 * The IDs of the hidden resources shared along with this one, downloaded before it.
	 */
	public int[] getDependencies()
	{
		return dependencies;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getAuthorName()
	{
		return authorName;
	}
	
	/**
	 * The date it was shared, as "yyyy-MM-dd HH:mm:ss".
	 */
	public String getDate()
	{
		return date;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * The store's name for its kind, such as "actor" or "game".
	 */
	public String getType()
	{
		return type;
	}
	
	public int getReviewCount()
	{
		return reviews;
	}
	
	/**
	 * The average of its ratings, from 0 to 5.
	 */
	public float getRating()
	{
		return rating;
	}
	
	public int getDownloadCount()
	{
		return downloads;
	}
	
	public int getCommentCount()
	{
		return comments;
	}
	
	public void setCommentCount(int comments)
	{
		this.comments = comments;
	}
	
	public boolean hasThumbnail()
	{
		return hasThumbnail;
	}
	
	public boolean isPrivate()
	{
		return isPrivate;
	}
	
	public void setPrivate(boolean isPrivate)
	{
		this.isPrivate = isPrivate;
	}
	
	public boolean isFeatured()
	{
		return isFeatured;
	}
	
	public void setFeatured(boolean isFeatured)
	{
		this.isFeatured = isFeatured;
	}
	
	/**
	 * For snippets, "actor" or "scene"; otherwise usually empty.
	 */
	public String getMetadata()
	{
		return metadata;
	}
	
	/**
	 * Whether a playable preview was shared with it.
	 */
	public boolean hasSWF()
	{
		return hasSWF;
	}
	
	/**
	 * The name of the licence it was shared under.
	 */
	public String getLicense()
	{
		return lang.get("forge.license." + license);
	}
	
	/**
	 * Counted from 0: the number of times it was shared again in its place.
	 */
	public int getVersion()
	{
		return version;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
	
	/**
	 * Whether it goes into a game, so that downloading it needs an open game. Games, kits, guides
	 * and extensions don't.
	 */
	public boolean isGameSpecificResource()
	{
		return !(type.equals("game") || type.equals("kit") || type.equals("guide") || type.equals("addon"));
	}
	
	/**
	 * Whether the signed-in user shared it.
	 */
	public boolean isMine()
	{
		return Session.instance().getUsername().equalsIgnoreCase(authorName);
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}

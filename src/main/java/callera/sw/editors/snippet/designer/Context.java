package callera.sw.editors.snippet.designer;

import java.util.HashMap;

/**
 * A type of parent in which a definition can reside. Each context is named by
 * a prefix followed by a value, e.g. <tt>[b]2</tt> or <tt>[e]2-0</tt>.
 */
public class Context
{
	/** class */
	public static final String CLASS = "[c]";
	/** behavior, followed by its ID */
	public static final String BEHAVIOR = "[b]";
	/** event, followed by behavior ID and event ID */
	public static final String EVENT = "[e]";
	/** static import */
	public static final String STATIC_IMPORT = "[s]";
	/** "using" statement */
	public static final String USING = "[u]";
	/** has a variable */
	public static final String HAS = "[h]";
	/** keyword */
	public static final String KEYWORD = "[k]";
	
	// put into a map, so we can just use == instead of equals()
	private static final HashMap<String, Context> canonicalMap = new HashMap<String, Context>();
	
	private final String name;
	
	public static Context getClass(String classPath)
	{
		return get(CLASS + classPath);
	}
	
	public static Context getBehavior(int id)
	{
		return get(BEHAVIOR + id);
	}
	
	public static Context getEvent(int behaviorID, int eventID)
	{
		// For example, getEvent(2, 0) gives "[e]2-0", from which getBehaviorID reads 2 and
		// getEventID reads 0.
		return get(EVENT + behaviorID + '-' + eventID);
	}
	
	public static Context getStaticImport(String classPath)
	{
		return get(STATIC_IMPORT + classPath);
	}
	
	public static Context getUsing(String classPath)
	{
		return get(USING + classPath);
	}
	
	public static Context getHas(String variable)
	{
		return get(HAS + variable);
	}
	
	public static Context getKeyword(String keyword)
	{
		return get(KEYWORD + keyword);
	}
	
	/**
	 * Creates the instance on the first request and returns that same instance for every later
	 * request with the same name.
	 */
	private static Context get(String id)
	{
		if(!canonicalMap.containsKey(id))
		{
			canonicalMap.put(id, new Context(id));
		}
		return canonicalMap.get(id);
	}
	
	private Context(String name)
	{
		this.name = name;
	}
	
	/**
	 * @return A string representation of this context
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @return True if this is a behavior context
	 */
	public boolean isBehavior()
	{
		return name.startsWith(Context.BEHAVIOR);
	}
	
	/**
	 * @return True if this is an event context
	 */
	public boolean isEvent()
	{
		return name.startsWith(Context.EVENT);
	}
	
	/**
	 * @return The ID of the behavior context
	 */
	public int getBehaviorID()
	{
		// Parses the text between the first "]" and the first "-". A class, using or keyword
		// context has no number there and throws NumberFormatException.
		return Integer.parseInt(name.split("]")[1].split("-")[0]);
	}
	
	/**
	 * @return The ID of the event context
	 */
	public int getEventID()
	{
		// Only event names have a part after "-". For "[b]2" the split has one element, so index 1
		// throws ArrayIndexOutOfBoundsException.
		return Integer.parseInt(name.split("]")[1].split("-")[1]);
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}

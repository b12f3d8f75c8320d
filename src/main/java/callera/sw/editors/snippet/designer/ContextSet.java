package callera.sw.editors.snippet.designer;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * A set of contexts: those a place offers, or those a block needs.
 */
@SuppressWarnings("serial")
public class ContextSet extends LinkedHashSet<Context>
{
	public static ContextSet get(Context... contexts)
	{
		ContextSet set = new ContextSet();
		set.addAll(Arrays.asList(contexts));
		return set;
	}
}

package callera.core.engine.snippet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import callera.core.lib.Folder;
import callera.core.lib.Game;

/**
 * A snippet attached to an actor type, an actor or a scene, with the values its variables take
 * there, keyed by variable ID.
 */
public final class SnippetInstance
{
	/**
	 * By the name of the snippet's folder (snippets outside any folder first), then by snippet
	 * name, ignoring case.
	 */
	public static final Comparator<SnippetInstance> categoryNameComparator = new Comparator<SnippetInstance>()
	{
		@Override
		public int compare(SnippetInstance a, SnippetInstance b)
		{
			int c = folderName(a).compareToIgnoreCase(folderName(b));
			return c != 0 ? c : a.getSnippet().getName().compareToIgnoreCase(b.getSnippet().getName());
		}

		private String folderName(SnippetInstance s)
		{
			Folder f = s.getSnippet().getParentFolder();
			return f == null ? "" : f.getName();
		}
	};

	private final int snippetID;
	private final HashMap<Integer, Object> values;
	private boolean enabled;

	/**
	 * A new, enabled instance holding the snippet's default values. A null snippet gives an
	 * instance whose getSnippet() is null.
	 */
	public SnippetInstance(ISnippet snippet)
	{
		this(snippet == null ? -1 : snippet.getID(), new HashMap<Integer, Object>(), true);
		if(snippet != null)
		{
			for(IVariable v : snippet.getVariables().values())
			{
				values.put(v.getID(), v.getValue());
			}
		}
	}

	public SnippetInstance(int snippetID, HashMap<Integer, Object> values, boolean enabled)
	{
		this.snippetID = snippetID;
		this.values = values;
		this.enabled = enabled;
	}

	/**
	 * The snippet as the current game holds it, or null when it has none with this ID.
	 */
	public ISnippet getSnippet()
	{
		return Game.getGame().getSnippetList().get(snippetID);
	}

	public HashMap<Integer, Object> getValues()
	{
		return values;
	}

	public Object getValue(int variableID)
	{
		return values.get(variableID);
	}

	public void setValue(int variableID, Object value)
	{
		values.put(variableID, value);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * List and map values are copied too, so editing the copy leaves this instance alone.
	 */
	public SnippetInstance copy()
	{
		HashMap<Integer, Object> v = new HashMap<Integer, Object>();
		for(Map.Entry<Integer, Object> e : values.entrySet())
		{
			v.put(e.getKey(), e.getValue() instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) e.getValue()) : e.getValue());
		}
		return new SnippetInstance(snippetID, v, enabled);
	}
}

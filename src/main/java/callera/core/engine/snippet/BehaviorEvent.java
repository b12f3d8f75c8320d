/*
 * Describes a behavior event with a fixed ID, internal name, localized display name, repeat and
 * enabled flags, and an order used for sorting. Two copy paths exist: directCopy() duplicates
 * everything including the ID, while copy() assigns a new ID and marks the display name as a copy.
 */
package callera.core.engine.snippet;

import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

import callera.sw.loc.LanguagePack;

public class BehaviorEvent 
{
	private final int ID;
	
	private String name;
	private String displayName;
	private boolean repeats = true;
	private boolean enabled = true;
	private int order;
	
	/**
	 * Loaded once when the class initialises and shared by all instances for building copy names.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Sorts events by ascending order only; events with equal order compare as equal.
	 */
	public static final Comparator<BehaviorEvent> orderComparator = new Comparator<BehaviorEvent>()
	{
		@Override
		public int compare(BehaviorEvent s1, BehaviorEvent s2)
		{
			return new CompareToBuilder()
				.append(s1.getOrder(), s2.getOrder())
				.toComparison();
		}
	};
	
	public BehaviorEvent(int ID, String displayName, String name, boolean repeats, int order, boolean enabled)
	{
		this.ID = ID;
		this.name = name;
		this.displayName = displayName;
		this.repeats = repeats;
		this.order = order;
		this.enabled = enabled;
	}
	
	public BehaviorEvent directCopy()
	{
		return new BehaviorEvent(ID, displayName, name, repeats, order, enabled);
	}
	
	/**
	 * The new ID also becomes the order. The display name is the localized "globals.copyof" text
	 * with the old display name as its argument, and the internal name is kept unchanged.
	 */
	public BehaviorEvent copy(int nextID)
	{
		return new BehaviorEvent(nextID, lang.get("globals.copyof", new String[]{displayName}), name, repeats, nextID, enabled);
	}
	
	public int getID()
	{
		return ID;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public boolean isRepeats()
	{
		return repeats;
	}
	
	public void setRepeats(boolean repeats)
	{
		this.repeats = repeats;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public int getOrder()
	{
		return order;
	}
	
	public void setOrder(int order)
	{
		this.order = order;
	}
}

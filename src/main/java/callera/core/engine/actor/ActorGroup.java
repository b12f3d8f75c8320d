package callera.core.engine.actor;

import java.util.Comparator;

/**
 * A named group of actors, used for collisions. The built-in groups are shared constants; every
 * game holds them besides its own groups.
 */
public final class ActorGroup
{
	public static final ActorGroup PLAYER_GROUP = new ActorGroup(0, "Players", "", true, false);
	public static final ActorGroup TILE_GROUP = new ActorGroup(1, "Tiles", "", true, false);
	public static final ActorGroup ACTOR_GROUP = new ActorGroup(2, "Actors", "", true, false);
	public static final ActorGroup DOODADS_GROUP = new ActorGroup(3, "Doodads", "", true, true);
	public static final ActorGroup REGION_GROUP = new ActorGroup(4, "Regions", "", true, true);

	/**
	 * The group a collision shape has until one is chosen: the shape then collides as its actor
	 * does. It is not one of the game's groups.
	 */
	public static final ActorGroup DEFAULT_SHAPE_GROUP = new ActorGroup(-1000, "Inherit from Actor", "", true, false);

	/**
	 * Built-in groups first, then by name ignoring case.
	 */
	public static final Comparator<ActorGroup> defaultNameComparator = new Comparator<ActorGroup>()
	{
		@Override
		public int compare(ActorGroup a, ActorGroup b)
		{
			if(a.isDefault != b.isDefault)
			{
				return a.isDefault ? -1 : 1;
			}
			return a.name.compareToIgnoreCase(b.name);
		}
	};

	private final int ID;
	private String name;
	private String description;
	private final boolean isDefault;
	private final boolean neverCollides;

	public ActorGroup(int ID, String name, String description)
	{
		this(ID, name, description, false, false);
	}

	private ActorGroup(int ID, String name, String description, boolean isDefault, boolean neverCollides)
	{
		this.ID = ID;
		this.name = name;
		this.description = description;
		this.isDefault = isDefault;
		this.neverCollides = neverCollides;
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	/**
	 * Doodads and regions take part in no collision pair.
	 */
	public boolean neverCollides()
	{
		return neverCollides;
	}

	@Override
	public String toString()
	{
		return name;
	}
}

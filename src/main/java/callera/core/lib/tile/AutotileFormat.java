package callera.core.lib.tile;

/**
 * How an autotile is cut up and put together. The source image is tilesAcross by tilesDown
 * tiles; each animation is built from four quarter tiles (its corners), and animIndex maps each
 * of the 256 neighbour flags to the animation drawn for it.
 */
public final class AutotileFormat
{
	/**
	 * The quarter tiles for the four corners, as indexes into the source's quarter-tile grid
	 * (2 * tilesAcross columns), row by row.
	 */
	public static final class Corners
	{
		public final int topLeft;
		public final int topRight;
		public final int bottomLeft;
		public final int bottomRight;

		public Corners(int topLeft, int topRight, int bottomLeft, int bottomRight)
		{
			this.topLeft = topLeft;
			this.topRight = topRight;
			this.bottomLeft = bottomLeft;
			this.bottomRight = bottomRight;
		}

		/**
		 * Reads "topLeft,topRight,bottomLeft,bottomRight", as toXMLString writes it.
		 */
		public static Corners fromXMLString(String s)
		{
			String[] p = s.split(",");
			return new Corners(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()),
					Integer.parseInt(p[3].trim()));
		}

		public String toXMLString()
		{
			return topLeft + "," + topRight + "," + bottomLeft + "," + bottomRight;
		}
	}

	public final int id;
	public final String name;
	public final int tilesAcross;
	public final int tilesDown;
	public final int autotileArrayLength;
	public final Corners[] animCorners;
	public final int[] animIndex;
	/**
	 * The animation shown for a tile with no neighbours (flag 0).
	 */
	public final int defaultAnimationIndex;

	public AutotileFormat(int id, String name, int tilesAcross, int tilesDown, Corners[] animCorners, int[] animIndex)
	{
		this.id = id;
		this.name = name;
		this.tilesAcross = tilesAcross;
		this.tilesDown = tilesDown;
		this.animCorners = animCorners;
		this.autotileArrayLength = animCorners.length;
		this.animIndex = animIndex;
		this.defaultAnimationIndex = animIndex[0];
	}
}

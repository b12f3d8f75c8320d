// Stand-in for the vendored phys2d shapes: the common type of the shapes the Combiner gives.
package callera.thirdparty.org.phys2d;

/**
 * A collision shape made by the Combiner; the polygons among them are also IPoly.
 */
public abstract class BaseShape
{
}

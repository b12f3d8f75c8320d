package callera.sw.ext;

/**
 * Anything that can be enabled or disabled through the dependency manager: toolset and engine
 * extensions.
 */
public interface ExtensionDependencySupplier
{
	/**
	 * The type, id and version this supplier provides.
	 */
	ExtensionDependency asDependency();
}

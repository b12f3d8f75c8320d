package callera.sw.ext;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import callera.sw.Launcher;
import callera.thirdparty.misc.Version;

public class ExtensionDependencyManagerTest
{
	private static ExtensionDependency[] deps(String list)
	{
		return ExtensionDependency.fromStringList(list, ExtensionDependency.Type.TOOLSET);
	}
	
	/**
	 * What the environment provides (Java, whatever its version text, Callera and the haxelibs)
	 * meets a dependency on that version or an older one; a newer or missing one is reported.
	 */
	@Test
	public void versionChecks()
	{
		ExtensionDependencyManager m = new ExtensionDependencyManager();
		m.load();
		m.add(new ExtensionDependency(ExtensionDependency.Type.HAXELIB, "openfl", new Version("8.10.0")));
		
		assertTrue(m.meetsDependenciesRecursive(deps("java:@1.8, callera:@" + Launcher.CALLERA_VERSION + ", haxelib:openfl@8.9.5")));
		assertFalse(m.meetsDependenciesRecursive(deps("haxelib:openfl@8.11")));
		assertFalse(m.meetsDependenciesRecursive(deps("java:@999")));
		assertEquals(new HashSet<String>(Arrays.asList("Requires Haxelib lime 2.0", "Requires Callera 99, has Callera " + Launcher.CALLERA_VERSION)),
			new HashSet<String>(m.getMissingDependencyWarnings(deps("haxelib:lime@2.0, callera:@99, haxelib:openfl@8.10"))));
	}
	
	/**
	 * A toolset or engine extension that isn't installed fails the check and is reported.
	 */
	@Test
	public void missingExtensionsAreReported()
	{
		ExtensionDependencyManager m = new ExtensionDependencyManager();
		m.load();
		
		assertFalse(m.meetsDependenciesRecursive(deps("test.absent@1.0")));
		assertFalse(m.meetsDependenciesRecursive(deps("engine:test.absent@1.0")));
		assertEquals(new HashSet<String>(Arrays.asList("Requires test.absent 1.0", "Requires test.gone 2.0")),
			new HashSet<String>(m.getMissingDependencyWarnings(deps("test.absent@1.0, engine:test.gone@2.0"))));
	}
}

/*
 * Tests the extension manager with a JAR that the test writes into the temporary workspace. The
 * JAR's manifest names Noted as its main class. The one test drives the manager and the dependency
 * manager, all inside a single event-thread task: load, enable, reload, unload, reload, disable,
 * reload, uninstall. Noted's static calls string collects the install and uninstall hooks, so its
 * final value depends on the order of those steps. After the test, unload empties the shared
 * manager that SW.get() returns.
 */
package callera.sw.app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.ext.BaseExtension;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.OptionsPanel;
import callera.sw.util.Locations;

public class ExtensionManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * The toolset extension the test's JAR names: it notes when it is installed and uninstalled.
	 */
	public static class Noted extends BaseExtension
	{
		/**
		 * Static and only ever appended to, so the final assertion sees every hook call in order;
		 * one install followed by one uninstall gives "install;uninstall;".
		 */
		static String calls = "";
		
		public void onActivate() {}
		public void onGameSave(Game game) {}
		public void onGameOpened(Game game) {}
		public OptionsPanel onOptions() { return null; }
		public void onInstall() { calls += "install;"; }
		public void onUninstall() { calls += "uninstall;"; }
	}
	
	@After
	public void unload() throws Exception
	{
		// invokeAndWait blocks until unloading has finished on the event thread, so nothing
		// started here outlives the test.
		SwingUtilities.invokeAndWait(() -> SW.get().getExtensionManager().unloadExtensions());
	}
	
	/**
	 * Refreshes the extension class loader before loading; every reload in the test uses this same
	 * order.
	 */
	private static void reload(ExtensionManager m)
	{
		m.updateExtensionClassLoader();
		m.loadExtensions();
	}
	
	/**
	 * A JAR in the extensions folder is installed and started but not enabled; enabling and then
	 * disabling it each last across a reload, also an update's; uninstalling deletes the JAR.
	 */
	@Test
	public void enableDisableAndUninstall() throws Exception
	{
		// Set before Locations is asked for the extensions folder, so that folder is looked up
		// under this test's temporary root.
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
		File jar = new File(Locations.getExtensionsLocation(), "noted.jar");
		jar.getParentFile().mkdirs();
		// The JAR holds this manifest and no entries; the Extension-ID given here is the key later
		// passed to getExtensions, isEnabled and isExtensionInstalled.
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Extension-ID", "test.noted");
		mf.getMainAttributes().putValue("Extension-Main-Class", Noted.class.getName());
		mf.getMainAttributes().putValue("Extension-Dependencies", "callera:@1.0");
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		
		SwingUtilities.invokeAndWait(() ->
		{
			ExtensionManager m = SW.get().getExtensionManager();
			ExtensionDependencyManager deps = SW.get().getExtensionDependencyManager();
			// Dependency data is loaded before the first reload, ahead of any enable or disable
			// call on it.
			deps.load();
			reload(m);
			// Right after installation the extension is activated, yet it is not counted as
			// enabled until deps.enable runs.
			assertTrue(m.getExtensions().get("test.noted").isActivated());
			assertFalse(m.isEnabled("test.noted"));
			
			deps.enable(m.getExtensions().get("test.noted"));
			// The status is saved before reloading; the check after the reload is what shows the
			// enabled state was written and read back.
			m.saveExtensionStatus();
			reload(m);
			assertTrue(m.isEnabled("test.noted"));
			
			// An update from a repository unloads them before it reloads them.
			m.unloadExtensions();
			reload(m);
			assertTrue(m.isEnabled("test.noted"));
			
			deps.disable(m.getExtensions().get("test.noted"));
			m.saveExtensionStatus();
			reload(m);
			assertFalse(m.isEnabled("test.noted"));
			
			// Uninstalling runs Noted's onUninstall hook and deletes the JAR; both effects are
			// checked below.
			m.uninstallExtension(m.getExtensions().get("test.noted"));
			assertFalse(jar.exists());
			assertFalse(m.isExtensionInstalled("test.noted"));
			assertEquals("install;uninstall;", Noted.calls);
		});
	}
}

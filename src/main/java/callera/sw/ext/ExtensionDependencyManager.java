/*
 * Keeps, per dependency type, a map from id to the version the environment provides. `load` fills
 * it with the Java runtime, the application's own version and each installed haxelib. Dependency
 * graphs are walked with a stack and a `DependencySet`, which holds one entry per type and id at
 * the highest version seen, so repeats and cycles end the walk. Forward walks collect what
 * extensions need, for warnings, activation checks and `enable`. The reverse walk collects the
 * extensions depending on one, for `disable`. `load` must run before `add` or any check, because
 * it creates the per-type maps those methods read.
 */
package callera.sw.ext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

import callera.sw.Launcher;
import callera.sw.SW;
import callera.sw.app.ExtensionManager;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.game.advanced.EngineExtensionManager;
import callera.sw.ext.net.ExtensionRepository;
import callera.sw.util.Haxelib;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.thirdparty.misc.Version;

/**
 * Records what the environment provides (Java, Callera, installed haxelibs and anything added
 * later). It resolves transitive dependencies and dependents, and enables or disables extensions
 * together with them.
 */
public class ExtensionDependencyManager 
{
    private static final Logger log = Logger.getLogger(ExtensionDependencyManager.class);
    
    // ==========================================================
    // Vars
    // ==========================================================
    
    private final HashMap<ExtensionDependency.Type, HashMap<String, ExtensionDependency>> dependencies
            = new HashMap<ExtensionDependency.Type, HashMap<String, ExtensionDependency>>();

    /**
     * Every call puts a fresh empty map for every type, so calling it again drops anything
     * registered through `add` before re-reading the environment.
     */
    public void load()
    {
        for (ExtensionDependency.Type type : ExtensionDependency.Type.values()) 
        {
            dependencies.put(type, new HashMap<String, ExtensionDependency>());
        }
        
        // Keeps the text before the first underscore, so "1.8.0_202" becomes "1.8.0" for the
        // `Version`.
        String javaVersion = Util.JAVA_VERSION.split("_")[0];
        add(new ExtensionDependency(ExtensionDependency.Type.JAVA, "", new Version(javaVersion)));
        // Both the Java and the application entries use an empty id, so each type holds exactly
        // one of them.
        add(new ExtensionDependency(ExtensionDependency.Type.CALLERA, "", Launcher.CALLERA_VERSION));

        // Only folders count, and a folder whose version lookup returns null is skipped; each
        // entry found is logged.
        for (File libFolder : (new File(Locations.HAXE_LIB_FOLDER)).listFiles()) 
        {
            if (libFolder.isDirectory()) 
            {
                String libName = libFolder.getName();
                String versionString = Haxelib.getHaxelibVersion(libName);
                if (versionString != null) 
                {
                    ExtensionDependency dep = new ExtensionDependency(
                        ExtensionDependency.Type.HAXELIB,
                        libName,
                        new Version(versionString)
                    );
                    add(dep);
                    log.info(dep.getSimpleName());
                }
            }
        }
    }

    /**
     * A later entry with the same type and id replaces the earlier one, whatever its version.
     */
    public void add(ExtensionDependency dep)
    {
        dependencies.get(dep.type).put(dep.id, dep);
    }

    /**
     * Empties one type's map and leaves the other types untouched.
     */
    public void clear(ExtensionDependency.Type type)
    {
        dependencies.put(type, new HashMap<String, ExtensionDependency>());
    }
    
    // ==========================================================
    // Meat & Potatoes
    // ==========================================================

    public List<String> getMissingDependencyWarnings(ExtensionDependency[] deps)
    {
        // Unknown toolset or engine dependencies stay in the recursive lookup's set, so they are
        // reported as missing here.
        DependencySet set = getDependenciesRecursive(deps);
        ArrayList<String> warnings = new ArrayList<String>();

        for (ExtensionDependency dep : set.getAllDependencies())
        {
            // `has` is what the environment provides for this type and id, if anything.
            ExtensionDependency has = dependencies.get(dep.type).get(dep.id);
            if (has == null)
            {
                warnings.add("Requires " + dep.getSimpleName());
                continue;
            }
            
            // A provided version lower than the required one gets the two-part message; for
            // example, a required 2.0 against a provided 1.5 yields "Requires … , has …". An equal
            // or higher version adds nothing.
            if (has.version.compareTo(dep.version) < 0) 
            {
                warnings.add("Requires " + dep.getSimpleName() + ", "
                        + "has " + has.getSimpleName());
                continue;
            }
        }
        
        return warnings;
    }

    /**
     * Both overloads pass the extension's declared dependencies to the same recursive check.
     */
    public boolean canBeActivated(ExtensionWrapper ext)
    {
        return meetsDependenciesRecursive(ext.getManifest().dependencies);
    }
    
    public boolean canBeActivated(EngineExtension ext)
    {
        return meetsDependenciesRecursive(ext.getDependencies());
    }

    /**
     * Every entry in the recursive set must be met. An empty array gives an empty set and so
     * `true`.
     */
    public boolean meetsDependenciesRecursive(ExtensionDependency[] deps)
    {
        DependencySet set = getDependenciesRecursive(deps);

        for (ExtensionDependency dep : set.getAllDependencies())
        {
            if (!meetsSingleDependency(dep)) { return false; }
        }

        return true;
    }

    /**
     * Gets all dependencies of a set of dependencies recursively.
     */
    public DependencySet getDependenciesRecursive(ExtensionDependency[] deps, ExtensionRepository repo)
    {
        DependencySet set = new DependencySet();

        Stack<ExtensionDependency> depStack = new Stack<ExtensionDependency>();
        Collections.addAll(depStack, deps);

        while (!depStack.isEmpty())
        {
            ExtensionDependency dep = depStack.pop();
            // An entry already held at an equal or higher version is skipped. This is also what
            // ends a cycle: A, then B, then A again finds A in the set.
            if (set.has(dep)) { continue; }

            ExtensionRepository.ExtensionVersion required =
                repo.allExtensions.get(dep.type.toExtensionType()).get(dep.id).getVersion(dep.version);

            Collections.addAll(depStack, required.getDependencies());
            // The entry goes into the set after its children are pushed; the skip check above
            // still stops a second visit because the children are popped later.
            set.add(dep);
        }

        return set;
    }

    /**
     * Gets all dependencies of a set of dependencies recursively.
     */
    public DependencySet getDependenciesRecursive(ExtensionDependency[] deps)
    {
        DependencySet set = new DependencySet();

        Stack<ExtensionDependency> depStack = new Stack<ExtensionDependency>();
        Collections.addAll(depStack, deps);

        while (!depStack.isEmpty())
        {
            ExtensionDependency dep = depStack.pop();
            if (set.has(dep)) { continue; }

            ExtensionDependency[] moreDeps = allDependenciesOf(dep);
            // A toolset or engine extension that isn't installed stays in the set, so the checks
            // report it, but its own dependencies can't be followed.
            if (moreDeps == null) { set.add(dep); continue; }

            Collections.addAll(depStack, moreDeps);
            set.add(dep);
        }

        return set;
    }

    /**
     * Gets all dependents of a dependency recursively.
     */
    public DependencySet getDependent(ExtensionDependency baseDep)
    {
        // Walks in reverse: for each popped dependency it finds the extensions that declare it,
        // then looks for those extensions' own dependents in turn.
        DependencySet set = new DependencySet();

        Stack<ExtensionDependency> depStack = new Stack<ExtensionDependency>();
        depStack.push(baseDep);

        while (!depStack.isEmpty())
        {
            ExtensionDependency dep = depStack.pop();
            if (set.has(dep)) { continue; }

            for (ExtensionWrapper ext : 
                    SW.get().getExtensionManager().getExtensions().values())
            {
                // Only activated toolset extensions count as dependents here; the engine loop
                // below checks no such flag.
                if (!ext.isActivated())
                    continue;

                for (ExtensionDependency innerDep : ext.getManifest().dependencies)
                {
                    // The match is on type and id only, so a dependent requiring any version of
                    // the dependency is included.
                    if (innerDep.type != dep.type || !innerDep.id.equals(dep.id))
                        continue;
                    
                    // The dependent itself is pushed so that the extensions depending on it are
                    // found on a later pass.
                    depStack.push(ext.asDependency());
                }
            }
            
            for (EngineExtension ext : 
                    SW.get().getEngineExtensionManager().getExtensions().values())
            {
                for (ExtensionDependency innerDep : ext.getDependencies())
                {
                    if (innerDep.type != dep.type || !innerDep.id.equals(dep.id))
                        continue;
                    
                    depStack.push(ext.asDependency());
                }
            }
            
            // The starting dependency ends up in the result as well.
            set.add(dep);
        }

        return set;
    }

    public boolean meetsSingleDependency(ExtensionDependency other)
    {
        // The lookup is by type and id in the provided map; the version test is left to
        // `meetsDependency`.
        ExtensionDependency dep = dependencies.get(other.type).get(other.id);

        return dep != null && dep.meetsDependency(other);
    }

    public static class DependencySet
    {
        /**
         * Keyed by versionless identifier, so one type and id occupies a single slot whatever its
         * version.
         */
        HashMap<String, ExtensionDependency> dependencies = new HashMap<String, ExtensionDependency>();

        public void add(ExtensionDependency dependency)
        {
            // A version at or below the stored one is ignored, and a higher one replaces it. For
            // example, with 1.2 stored, adding 1.0 does nothing and adding 2.0 overwrites the
            // entry.
            if (has(dependency)) { return; }

            dependencies.put(dependency.getVersionlessIdentifier(), dependency);
        }

        public boolean has(ExtensionDependency dependency)
        {
            // Returns true only when the stored entry's version is equal to or above the one asked
            // for.
            if (dependencies.containsKey(dependency.getVersionlessIdentifier()))
            {
                ExtensionDependency sameDep = dependencies.get(dependency.getVersionlessIdentifier());

                // need anything above that version...
                if (sameDep.version.compareTo(dependency.version) >= 0) { return true; }
            }

            return false;
        }

        public Collection<ExtensionDependency> getAllDependencies()
        {
            // Returns the map's live values view, not a copy.
            return dependencies.values();
        }
    }

    /**
     * One shared empty array serves as the "nothing further" answer for the leaf types.
     */
    ExtensionDependency[] noDeps = new ExtensionDependency[] {};

    /**
     * Returns null for a toolset or engine id that isn't installed. Java, Callera and haxelib
     * entries have no further dependencies.
     */
    public ExtensionDependency[] allDependenciesOf(ExtensionDependency dep)
    {
        switch (dep.type)
        {
            case JAVA:
            case CALLERA:
            case HAXELIB:
                return noDeps;

            case TOOLSET:
                ExtensionWrapper te = SW.get().getExtensionManager().getExtensions().get(dep.id);
                if(te == null) { return null; }
                return te.getManifest().dependencies;
                
            case ENGINE:
                EngineExtension ee = SW.get().getEngineExtensionManager().getExtensions().get(dep.id);
                if(ee == null) { return null; }
                return ee.getDependencies();
        }

        // Reached only for a type that no case above handles, which is treated as having no
        // dependencies.
        return noDeps;
    }
    
    /**
     * Enables an extension and its dependencies.
     */
    public void enable(ExtensionDependencySupplier depSup)
    {
        ExtensionManager manager = SW.get().getExtensionManager();
        EngineExtensionManager emanager = SW.get().getEngineExtensionManager();
        
        ExtensionDependency dep = depSup.asDependency();
        DependencySet deps = null;
        
        switch(dep.type)
        {
            case TOOLSET:
                ExtensionWrapper te = manager.getExtensions().get(dep.id);
                // Collects what the extension's own manifest lists, not what `dep` itself resolves
                // to.
                deps = getDependenciesRecursive(te.getManifest().dependencies);
                break;
            case ENGINE:
                EngineExtension ee = emanager.getExtensions().get(dep.id);
                deps = getDependenciesRecursive(ee.getDependencies());
                break;
        }
        
        // The extension itself is enabled along with its dependencies. Java, Callera and haxelib
        // entries fall through the switch below, and an engine extension that isn't installed is
        // passed over.
        deps.add(dep);
        
        // A toolset is enabled only if it isn't already. An engine extension is enabled only if it
        // is installed and not already enabled. Other types need nothing switched on.
        for (ExtensionDependency enableDep : deps.getAllDependencies())
        {
            switch(enableDep.type)
            {
                case TOOLSET:
                    if (!manager.isEnabled(enableDep.id)) { manager.enableExtension(enableDep.id); }
                    break;
                    
                case ENGINE:
                    if (emanager.getExtensions().containsKey(enableDep.id) && !emanager.isEnabled(enableDep.id)) { emanager.enableExtension(enableDep.id); }
                    break;
            }
        }
    }

    /**
     * Disables an extension and its dependents.
     */
    public void disable(ExtensionDependencySupplier depSup)
    {
        ExtensionManager manager = SW.get().getExtensionManager();
        EngineExtensionManager emanager = SW.get().getEngineExtensionManager();
        
        ExtensionDependency dep = depSup.asDependency();
        // The dependents set already contains `dep`, so the `add` below changes nothing.
        DependencySet deps = getDependent(dep);

        deps.add(dep);
        
        // Each toolset or engine entry is disabled only if it is currently enabled. Java,
        // application and haxelib entries fall through the switch.
        for (ExtensionDependency disableDep : deps.getAllDependencies())
        {
            switch(disableDep.type)
            {
            case TOOLSET:
                if (manager.isEnabled(disableDep.id)) { manager.disableExtension(disableDep.id); }
                break;

            case ENGINE:
                if (emanager.isEnabled(disableDep.id)) { emanager.disableExtension(disableDep.id); }
                break;
            }
        }
    }
}

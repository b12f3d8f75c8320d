/*
 * Holds one static ResourceType per resource kind, each pairing a class with a string id, and
 * registers all seven in typesByName so they can be looked up by id.
 */
package callera.core.lib;

import java.util.Collection;
import java.util.HashMap;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableTileset;

/**
 * This class stores a static reference for each resource type.
 */
public class ResourceTypes {
    public static ResourceType actor = new ResourceType(IActorType.class, "actor");
    public static ResourceType background = new ResourceType(EditableBackground.class, "background");
    public static ResourceType font = new ResourceType(EditableFont.class, "font");
    public static ResourceType scene = new ResourceType(SceneModel.class, "scene");
    public static ResourceType sound = new ResourceType(ISoundClip.class, "sound");
    public static ResourceType tileset = new ResourceType(EditableTileset.class, "tileset");
    public static ResourceType snippet = new ResourceType(ISnippet.class, "snippet");

    /**
     * Keyed by each type's getId; registering a second type with the same id would replace the
     * first.
     */
    public static HashMap<String, ResourceType> typesByName = new HashMap<>();

    static {
        addType(actor);
        addType(background);
        addType(font);
        addType(scene);
        addType(sound);
        addType(tileset);
        addType(snippet);
    }

    private static void addType(ResourceType type) {
        typesByName.put(type.getId(), type);
    }

    public static Collection<ResourceType> getTypes() {
        // Returns the map's live values view, iterated in HashMap order rather than declaration
        // order.
        return typesByName.values();
    }

    public static ResourceType getTypeByName(String id) {
        // Returns null for an id that was never registered.
        return typesByName.get(id);
    }
}

package callera.core.lib;

import java.util.ArrayList;
import java.util.HashMap;

import callera.core.engine.snippet.ISnippet;

/**
 * A FolderMap holds every {@link callera.core.lib.Folder} that is used within a game.
 */
public class FolderMap {
    /**
     * Every folder is in allFolders. typedFolders holds only folders whose type name matches a
     * registered type.
     */
    private final ArrayList<Folder> allFolders;
    private final HashMap<ResourceType, HashMap<Integer, Folder>> typedFolders = new HashMap<>();

    /**
     * Each registered type gets its own map, so getTypedFolders never returns null for those
     * types. It returns null for any other type.
     */
    public FolderMap() {
        for (ResourceType type : ResourceTypes.getTypes()) {
            typedFolders.put(type, new HashMap<Integer, Folder>());
        }
        allFolders = new ArrayList<>();
    }

    /**
     * Get the folders associated with a particular type
     */
    public HashMap<Integer, Folder> getTypedFolders(ResourceType type) {
        return typedFolders.get(type);
    }

    /**
     * Get all folders.
     */
    public ArrayList<Folder> getAllFolders() {
        return allFolders;
    }

    /**
     * Add a folder to the game
     *
     * @param folder The folder to add.
     */
    public void addFolder(Folder folder) {
        allFolders.add(folder);
        ResourceType type = ResourceTypes.getTypeByName(folder.getType());
        // A folder of unrecognised type is kept only in allFolders.
        if (type != null) {
            typedFolders.get(type).put(folder.getID(), folder);
        }
    }

    /**
     * Remove a folder from the game.
     *
     * @param folder The folder to remove.
     */
    public void removeFolder(Folder folder) {
        ResourceType type = ResourceTypes.getTypeByName(folder.getType());
        // Children are detached before the folder is removed. Scenes and snippets are looked up in
        // their own stores, and IDs with no resource are skipped.
        for (Integer i : folder.getChildren()) {
            if (type == ResourceTypes.scene) {
                AbstractResource r = Game.getGame().getScene(i);
                if (r != null) {
                    r.setParentFolder(null);
                }
            } else if (type == ResourceTypes.snippet) {
                ISnippet r = (ISnippet) Game.getGame().getSnippetList().get(i);
                if (r != null) {
                    r.setParentFolder(null);
                }
            } else {
                AbstractResource r = Game.getGame().getResource(i);
                if (r != null) {
                    r.setParentFolder(null);
                }
            }
        }
        allFolders.remove(folder);
        if (type != null) {
            typedFolders.get(type).remove(folder.getID());
        }
    }

    /**
     * Get the next usable ID for a folder
     */
    public int getNextID() {
        // Returns one past the highest ID, and 0 when there are no folders. Gaps are not reused:
        // IDs {0, 3, 7} give 8.
        int ID = -1;
        for (Folder f : allFolders) {
            ID = Math.max(ID, f.getID());
        }
        return ID + 1;
    }
}

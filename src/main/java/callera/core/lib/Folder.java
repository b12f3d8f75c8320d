/*
 * A folder resource that holds a set of child resource IDs, a type name and an optional icon. The
 * Element factory reads the name, desc, id and type attributes, adds each child element's id to
 * the child set, and loads folder-<id>.png from the game location when that file exists. copy
 * returns null and setTo does nothing.
 */
package callera.core.lib;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.sw.util.gfx.ImageUtil;

public final class Folder extends Resource {
    private static final Logger log = Logger.getLogger(Folder.class);

    /**
     * A HashSet, so duplicate child IDs collapse into one and their order is not kept.
     */
    private final HashSet<Integer> children;
    private final String type;
    private Image icon;

    public static Folder createNewFolder(String name, String desc, String type, int ID) {
        return new Folder(name, desc, type, ID);
    }

    public static Folder createNewFolder(Element e, String gameLocation) {
        String name = e.getAttribute("name");
        String desc = e.getAttribute("desc");
        // A missing id attribute reads as an empty string, and parseInt then throws
        // NumberFormatException.
        int ID = Integer.parseInt(e.getAttribute("id"));
        String type = e.getAttribute("type");

        Folder f = new Folder(name, desc, type, ID);
        NodeList itemList = e.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            // Skips text and whitespace nodes between the child elements.
            if (itemList.item(i) instanceof Element) {
                Element child = (Element) itemList.item(i);
                int childID = Integer.parseInt(child.getAttribute("id"));
                f.getChildren().add(childID);
            }
        }

        // For example, ID 7 with the location "games/x" gives "games/x/folder-7.png".
        String loc = gameLocation + "/folder-" + ID + ".png";
        File file = new File(loc);

        if (file.exists()) {
            try {
                f.setIcon(ImageUtil.readRasterImage(file));
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
            }
        }

        return f;
    }

    private Folder(String name, String desc, String type, int ID) {
        super(name, desc, Reference.createReference(ID));

        this.type = type;
        children = new HashSet<>();
    }

    @Override
    public AbstractResource copy() {
        return null;
    }

    @Override
    public void setTo(AbstractResource r) {
    }

    /**
     * Returns the live set, which createNewFolder adds to directly.
     */
    public HashSet<Integer> getChildren() {
        return children;
    }

    public String getType() {
        return type;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image logo) {
        this.icon = logo;
    }
}

/*
 * Shows either atlases or scenes, depending on the class passed in, as a four-column table: a
 * membership checkbox, the name, the memory use and a count of linked scenes or atlases. Rows come
 * from refreshModel, which wraps each atlas or scene in an AtlasSceneRow. updateTable re-reads the
 * cell values without rebuilding the rows. The checkbox shows and toggles whether each row is
 * linked to the manager's primary scene or primary atlas. Toggling it updates the two-way
 * atlas/scene mapping through AtlasSceneManager and marks the scene dirty. Clicks are handled by a
 * mouse listener rather than the cell editor, because the model reports every cell as not
 * editable.
 */
package callera.sw.editors.game.atlas;

import com.jidesoft.grid.AbstractRow;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import callera.core.lib.Atlas;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import com.explodingpixels.macwidgets.ITunesTableHeaderRenderer;

public class AtlasSceneTable<T> extends SortableTable {
    private static final LanguagePack lang = LanguagePack.get();

    private static final Color HIGHLIGHT = Theme.LIGHT_BG_COLOR;
    private static final Color BACKGROUND = Theme.BG_COLOR;

    private final AtlasSceneManager manager;
    private final AtlasSceneModel model;
    private final Class<T> type;
    /**
     * Starts true; when false, the checkbox column is removed from the column model and rows are
     * drawn with selection colours instead of checked colours.
     */
    private boolean checkboxDisplayed;
    /**
     * When false, every checkbox draws unchecked, clicks are ignored and the text is greyed,
     * whatever the row holds.
     */
    private boolean atlasSceneEnabled;
    /**
     * Kept so the column can be re-added after setCheckboxDisplayed(false) has removed it from the
     * column model.
     */
    private final TableColumn checkboxColumn;
    private JPanel display;

    /**
     * Built on first call and reused afterwards. The header is placed by hand because the table is
     * not put inside a scroll pane, which would normally show it.
     */
    public JPanel getTableDisplay()
    {
        if(display != null)
            return display;

        display = new JPanel(new BorderLayout());
        display.add(getTableHeader(), BorderLayout.NORTH);
        display.add(this, BorderLayout.CENTER);

        return display;
    }

    /**
     * The model starts empty, so refreshModel must be called before any rows appear.
     */
    public AtlasSceneTable(AtlasSceneManager manager, Class<T> type, QuickTableFilterField filter)
    {
        this.manager = manager;
        model = new AtlasSceneModel();
        this.type = type;

        checkboxDisplayed = true;

        getTableHeader().setDefaultRenderer(new ITunesTableHeaderRenderer(this));

        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setBackground(Theme.BG_COLOR);
        setForeground(Theme.TEXT_COLOR);
        setRowHeight(22);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        addMouseListener(new MousePressListener());

        // With a filter field, the table shows the filter's wrapping model, and the quick filter
        // only searches column 1, the name column; view rows can then differ from model rows,
        // which getValueAtRow and getRowForValue translate.
        if(filter != null)
        {
            filter.setTableModel(model);
            setModel(filter.getDisplayTableModel());
            filter.setColumnIndices(new int[] { 1 });
        }

        else
            setModel(model);

        // Any other type keeps the default headers, and its rows are never enabled (see
        // rowEnabled).
        if(type == Atlas.class)
        {
            getColumnModel().getColumn(0).setHeaderValue(lang.get("atlas.scene.head.hasatlas"));
            getColumnModel().getColumn(1).setHeaderValue(lang.get("atlas.scene.head.aname"));
            getColumnModel().getColumn(2).setHeaderValue(lang.get("atlas.scene.head.mem"));
            getColumnModel().getColumn(3).setHeaderValue(lang.get("atlas.scene.head.snum"));
        }

        else if(type == SceneModel.class)
        {
            getColumnModel().getColumn(0).setHeaderValue(lang.get("atlas.scene.head.inscene"));
            getColumnModel().getColumn(1).setHeaderValue(lang.get("atlas.scene.head.sname"));
            getColumnModel().getColumn(2).setHeaderValue(lang.get("atlas.scene.head.mem"));
            getColumnModel().getColumn(3).setHeaderValue(lang.get("atlas.scene.head.anum"));
        }

        // With AUTO_RESIZE_ALL_COLUMNS these are proportions (20:90:50:30) of the available width
        // rather than fixed sizes.
        getColumnModel().getColumn(0).setPreferredWidth(20);
        getColumnModel().getColumn(1).setPreferredWidth(90);
        getColumnModel().getColumn(2).setPreferredWidth(50);
        getColumnModel().getColumn(3).setPreferredWidth(30);

        getColumnModel().getColumn(0).setMinWidth(20);
        getColumnModel().getColumn(1).setMinWidth(20);
        getColumnModel().getColumn(2).setMinWidth(20);
        getColumnModel().getColumn(3).setMinWidth(20);

        getColumnModel().setColumnMargin(0);
        getColumnModel().getColumn(0).setResizable(false);
        getColumnModel().getColumn(1).setResizable(false);
        getColumnModel().getColumn(2).setResizable(false);
        getColumnModel().getColumn(3).setResizable(false);

        // Two separate boxes: the first is reused by the renderer to paint every checkbox cell,
        // and the second belongs to the editor, so the editor never shares the component the
        // renderer keeps reconfiguring.
        final AtlasCheckBox initLoadBox = new AtlasCheckBox();
        final AtlasCheckBox initLoadBox2 = new AtlasCheckBox();

        DefaultTableCellRenderer checkboxRenderer = new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                JCheckBox checkbox = initLoadBox;

                // Only an enabled row in enabled mode shows its real state. A checked row also
                // gets the highlight background, so the whole row reads as selected.
                if(atlasSceneEnabled && rowEnabled(row))
                {
                    boolean checked = value != null && (boolean) value;
                    checkbox.setBackground(checked ? HIGHLIGHT : BACKGROUND);
                    checkbox.setSelected(checked);
                    checkbox.setOpaque(true);
                }

                else
                {
                    checkbox.setBackground(BACKGROUND);
                    checkbox.setSelected(false);
                    checkbox.setOpaque(true);
                }

                return checkbox;
            }
        };

        DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // A new label is made for every cell rather than reusing one; value must not be
                // null here.
                JLabel label = new JLabel(value.toString());

                // With checkboxes shown, the row colour follows the checkbox value from view
                // column 0 instead of the table selection.
                if(checkboxDisplayed)
                {
                    if(atlasSceneEnabled && rowEnabled(row))
                    {
                        boolean checked = (boolean) getValueAt(row, 0);
                        label.setOpaque(checked);
                        label.setBackground(checked ? HIGHLIGHT : BACKGROUND);
                    }

                    else
                    {
                        label.setOpaque(true);
                        label.setBackground(BACKGROUND);
                    }
                }

                else
                {
                    // Without checkboxes, the default renderer is called only to borrow its
                    // selection-aware background, and the label is opaque only when the row is
                    // selected.
                    Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    label.setOpaque(isSelected);
                    label.setBackground(component.getBackground());
                }

                label.setFont(Fonts.getPlainFont());

                // Rows that cannot be toggled, or all rows while toggling is off, get HIGHLIGHT
                // text so they look greyed.
                if(checkboxDisplayed && (!atlasSceneEnabled || !rowEnabled(row)))
                    label.setForeground(HIGHLIGHT);

                else
                    label.setForeground(Theme.TEXT_COLOR);

                label.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

                return label;
            }
        };

        getColumnModel().getColumn(0).setCellRenderer(checkboxRenderer);
        getColumnModel().getColumn(1).setCellRenderer(textRenderer);
        getColumnModel().getColumn(2).setCellRenderer(textRenderer);
        getColumnModel().getColumn(3).setCellRenderer(textRenderer);

        // isCellEditable is always false, so the table never starts this editor; toggling goes
        // through MousePressListener instead.
        getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(initLoadBox2));

        checkboxColumn = getColumnModel().getColumn(0);
    }

    private final class MousePressListener extends MouseAdapter
    {
        public MousePressListener()
        {
            super();
        }

        /**
         * A press anywhere on a row toggles its checkbox, not just a press on the checkbox cell.
         * View column 0 is the checkbox column whenever checkboxDisplayed is true, because
         * setCheckboxDisplayed moves it back to index 0.
         */
        public void mousePressed(MouseEvent e)
        {
            if(!atlasSceneEnabled || !checkboxDisplayed)
                return;

            int r = rowAtPoint(e.getPoint());

            if(r != -1)
            {
                if(!rowEnabled(r))
                    return;

                boolean val = (boolean) getValueAt(r, 0);
                // JTable.setValueAt reaches AtlasSceneRow.setValueAt, which updates the mapping;
                // the manager is then told which table and view row changed.
                setValueAt(!val, r, 0);
                manager.atlasSceneChecked(AtlasSceneTable.this, r);
            }
        }
    }

    /**
     * Only re-reads values for the existing rows, for example after the primary atlas or scene
     * changes; rows added or removed in the game need refreshModel.
     */
    public void updateTable()
    {
        model.fireTableDataChanged();
        repaint();
    }

    public void showSelection()
    {
        int i = -1;

        // An atlas table selects the primary atlas, and any other type selects the primary scene.
        if(type == Atlas.class)
            i = getRowForValue(manager.getPrimaryAtlas());

        else
            i = getRowForValue(manager.getPrimaryScene());

        // In single selection mode Swing keeps only the second index of the interval, so only row
        // i ends up selected.
        if(i != -1)
            getSelectionModel().setSelectionInterval(0, i);
    }

    /**
     * Re-adding appends the column at the end, index 3 of 4, so it is moved back to the front
     * where the renderers, mouse listener and textRenderer expect it.
     */
    public void setCheckboxDisplayed(boolean show)
    {
        if(checkboxDisplayed != show)
        {
            checkboxDisplayed = show;

            if(show)
            {
                getColumnModel().addColumn(checkboxColumn);
                getColumnModel().moveColumn(3, 0);
            }

            else
                getColumnModel().removeColumn(checkboxColumn);
        }
    }

    /**
     * The object shown at the table row, as sorted and filtered.
     */
    public T getValueAtRow(int row)
    {
        // The view row is mapped through the wrapping sort and filter models to its index in the
        // original rows.
        return (T) model.getOriginalRows().get(TableModelWrapperUtils.getActualRowAt(getModel(), row)).getModel();
    }

    /**
     * The table row, as sorted and filtered, that shows the object, or -1.
     */
    public int getRowForValue(Object searchFor)
    {
        if(searchFor == null)
            return -1;

        // Scans the original rows by identity and maps the match back to its view row. It returns
        // -1 when the object is not in the model, or when getRowAt finds no visible row for it.
        for(int i = 0; i < model.getRowCount(); i++)
        {
            if(model.getOriginalRows().get(i).getModel() == searchFor)
                return TableModelWrapperUtils.getRowAt(getModel(), i);
        }

        return -1;
    }

    public void setAtlasSceneEnabled(boolean atlasSceneEnabled)
    {
        this.atlasSceneEnabled = atlasSceneEnabled;
    }

    public boolean isAtlasSceneEnabled()
    {
        return atlasSceneEnabled;
    }

    /**
     * An atlas used in every scene, or a scene that retains atlases, cannot be toggled. Tables of
     * any other type report every row as disabled.
     */
    private boolean rowEnabled(int row)
    {
        if(type == Atlas.class)
            return !((Atlas) getValueAtRow(row)).isEveryScene();

        else if(type == SceneModel.class)
            return !AtlasSceneManager.getSceneRetainsAtlases((SceneModel) getValueAtRow(row));

        return false;
    }

    public void refreshModel()
    {
        ArrayList<AtlasSceneRow> list = new ArrayList<AtlasSceneRow>();

        // Atlases are sorted by their natural order, while scenes keep the map's iteration order
        // and are limited to the manager's folder filter, if one is set.
        if(type == Atlas.class)
        {
            ArrayList<Atlas> l = new ArrayList<Atlas>(Game.getGame().atlases.values());
            Collections.sort(l);

            for(int r = 0; r < l.size(); r++)
                list.add(new AtlasSceneRow((T) l.get(r)));
        }

        else if(type == SceneModel.class)
        {
            Map<Integer, SceneModel> scenes = Game.getGame().getSceneMap();
            Folder folderFilter = manager.getFolderFilter();

            for(SceneModel scene : scenes.values())
            {
                // The folder is matched by identity, so only direct children of the filter folder
                // are listed.
                if(folderFilter == null || scene.getParentFolder() == folderFilter)
                    list.add(new AtlasSceneRow((T) scene));
            }
        }

        // Replaces every row at once, so membership changes made elsewhere appear only after this
        // call.
        model.setOriginalRows(list);
    }

    private final class AtlasCheckBox extends JCheckBox
    {
        private final Image selectedIcon = Loader.loadIcon("res/common/ui-check-box.png").getImage();
        private final Image unselectedIcon = Loader.loadIcon("res/common/ui-check-box-uncheck.png").getImage();

        public AtlasCheckBox()
        {
            super();
        }

        /**
         * Paints the whole cell background itself and draws the icon 4 pixels down, instead of
         * using the look-and-feel checkbox.
         */
        public void paintComponent(Graphics g)
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);

            if(this.isSelected())
                g.drawImage(selectedIcon, 0, 4, null);

            else
                g.drawImage(unselectedIcon, 0, 4, null);
        }
    }

    private static int getAtlasCountForScene(SceneModel scene)
    {
        return AtlasSceneManager.getAtlasesForScene(scene).size();
    }

    private static int getSceneCountForAtlas(Atlas atlas)
    {
        return AtlasSceneManager.getScenesForAtlas(atlas).size();
    }

    private static boolean getSceneContainsAtlas(SceneModel scene, Atlas atlas)
    {
        if(scene == null || atlas == null)
            return false;

        // The scene's list holds atlas IDs, so the atlas is looked up by its ID rather than by the
        // object.
        return AtlasSceneManager.getAtlasesForScene(scene).contains(atlas.getAtlasID());
    }

    /**
     * Keeps both directions in step: the scene's atlas-ID list and the atlas's scene-ID list. The
     * scene is marked dirty even when value already matched and nothing changed; null arguments
     * return before that happens.
     */
    private static void setSceneContainsAtlas(SceneModel scene, Atlas atlas, boolean value)
    {
        if(scene == null || atlas == null)
            return;

        if(value && !getSceneContainsAtlas(scene, atlas))
        {
            AtlasSceneManager.getAtlasesForScene(scene).add(atlas.getAtlasID());
            AtlasSceneManager.getScenesForAtlas(atlas).add(scene.getID());
        }

        else if(!value && getSceneContainsAtlas(scene, atlas))
        {
            AtlasSceneManager.getAtlasesForScene(scene).remove(atlas.getAtlasID());
            AtlasSceneManager.getScenesForAtlas(atlas).remove(scene.getID());
        }

        AtlasSceneManager.setSceneDirty(scene);
    }

    private final class AtlasSceneRow extends AbstractRow implements Comparable<AtlasSceneRow>
    {
        private final T model;

        public AtlasSceneRow(T model)
        {
            this.model = model;
        }

        /**
         * Column 0 is checked against the manager's primary counterpart: an atlas row asks whether
         * the primary scene holds it, and a scene row asks whether it holds the primary atlas.
         */
        public Object getValueAt(int columnIndex)
        {
            if(columnIndex == 0)
            {
                if(model instanceof Atlas)
                    return getSceneContainsAtlas(manager.getPrimaryScene(), (Atlas) model);

                else if(model instanceof SceneModel)
                    return getSceneContainsAtlas((SceneModel) model, manager.getPrimaryAtlas());
            }

            else if(columnIndex == 1)
                return model.toString();

            else if(columnIndex == 2)
            {
                if(model instanceof Atlas)
                    return AtlasPage.formatMemory(((Atlas) model).getSpaceUsage(false));

                else if(model instanceof SceneModel)
                {
                    // A scene that retains atlases shows "---" instead of its memory, and in
                    // column 3 a text label instead of a count.
                    if(AtlasSceneManager.getSceneRetainsAtlases((SceneModel) model))
                        return "---";

                    return AtlasPage.formatMemory(((SceneModel) model).getMemoryUsage(false));
                }
            }

            else if(columnIndex == 3)
            {
                if(model instanceof Atlas)
                {
                    // Column 3 returns either an Integer count or a localized string, and the
                    // renderer shows both through toString.
                    if(((Atlas) model).isEveryScene())
                        return lang.get("atlas.scene.all");

                    return getSceneCountForAtlas((Atlas) model);
                }

                else if(model instanceof SceneModel)
                {
                    if(AtlasSceneManager.getSceneRetainsAtlases((SceneModel) model))
                        return lang.get("atlas.scene.retains");

                    return getAtlasCountForScene((SceneModel) model);
                }
            }

            return null;
        }

        public void setValueAt(Object value, int x)
        {
            // Changes are ignored while the checkbox column is hidden. The value must be a
            // non-null Boolean, because it is unboxed.
            if(x == 0 && checkboxDisplayed)
            {
                boolean v = (boolean) value;

                if(model instanceof Atlas)
                    setSceneContainsAtlas(manager.getPrimaryScene(), (Atlas) model, v);

                else if(model instanceof SceneModel)
                    setSceneContainsAtlas((SceneModel) model, manager.getPrimaryAtlas(), v);
            }
        }

        /**
         * Always false, so the table never opens an editor; toggling is done only by the mouse
         * listener.
         */
        public boolean isEditable(int column)
        {
            return false;
        }

        public T getModel()
        {
            return model;
        }

        public int compareTo(AtlasSceneRow row)
        {
            return 0;
        }
    }

    private final class AtlasSceneModel extends TreeTableModel<AtlasSceneRow>
    {
        public AtlasSceneModel()
        {
            super(null);
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            switch(columnIndex)
            {
                case 0:
                    return Boolean.class;
                case 1:
                    return String.class;
                case 2:
                    return String.class;
                case 3:
                    return String.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }

        /**
         * Asks the row itself, which always answers false.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return ((AtlasSceneRow) getRowAt(rowIndex)).isEditable(columnIndex);
        }

        /**
         * Fixed at four to match the columns built in the constructor and the cases in
         * AtlasSceneRow.getValueAt.
         */
        public int getColumnCount()
        {
            return 4;
        }
    }
}

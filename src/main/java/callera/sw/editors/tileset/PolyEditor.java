/*
 * Edits a polygon shape of a ShapeEntry as a table of vertex coordinates, with add and remove
 * buttons. In precision mode, coordinates are scaled in place by 120 and bounded to 0..120, and a
 * verified name field is shown. Otherwise the scale is 1, x and y are bounded by the actor's width
 * and height, and the name is never checked. The inner PolyModel reads and writes the model's
 * vertex list directly, and each table edit, insertion or removal calls the parent panel's
 * convexity check and redraw. Adding is disabled from twelve vertices on, and removal needs a
 * selected row and at least four vertices.
 */
package callera.sw.editors.tileset;

import com.explodingpixels.macwidgets.MacFontUtils;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.misc.comp.FancyTable;
import com.explodingpixels.macwidgets.ITunesTableHeaderRenderer;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

@SuppressWarnings("serial")
public final class PolyEditor extends JPanel implements FieldVerifier, ActionListener
{
    private static final LanguagePack lang = LanguagePack.get();
    
    /** The maximum number of points a polygon shape can have. */
    private static final int MAX_POLY_POINTS = 12;
    
    //Scale factor for vertex coordinates; 1 when precision is not used.
    private int precision = 120;
    
    /** The shape's name. */
    private AutoVerifyField nameField;
    
    private JTable table;
    private PolyModel tableModel;
    
    private SAction newAction;
    private SAction deleteAction;    
    
    /** The current data profile. */
    private ShapeEntry model;
    private PolyEditorPanel parentPanel;
    
    private final boolean usePrecision;
    private final int actorWidth;
    private final int actorHeight;
    
    /**
     * Shown only while updateConcaveWarning is passed true.
     */
    private JLabel concaveWarning;
    
    
    ///////////////////////////////////////////////////////////////////////////
    // INITIALIZATION /////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    
    public PolyEditor(PolyEditorPanel parentPanel, ShapeEntry model, boolean usePrecision, int actorWidth, int actorHeight)
    {
        this.model = model;
        this.parentPanel = parentPanel;        
        this.usePrecision = usePrecision;
        this.actorWidth = actorWidth;
        this.actorHeight = actorHeight;
        
        if (!usePrecision)
            precision = 1;
        
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
        
        // The copies of the shared actions get this editor as their listener, so actionPerformed
        // receives their events; dispose removes it again.
        newAction = Actions.getAction("tset.poly.add").getCopy();
        deleteAction = Actions.getAction("tset.poly.remove").getCopy();
        newAction.setListener(this);
        deleteAction.setListener(this);
                
        add(createContentPanel());
        add(Box.createVerticalGlue());
    }
    
    /**
     * Unregisters from both action copies while the references still exist, then drops every
     * reference, so the editor cannot be used afterwards.
     */
    public void dispose()
    {
        newAction.removeListener(this);
        deleteAction.removeListener(this);
        
        nameField.dispose();
        table.removeAll();
                
        model = null;
        tableModel = null;
        parentPanel = null;
        newAction = null;
        deleteAction = null;
        table = null;
        removeAll();
        setVisible(false);
    }
    
    public void setSelectedRow(int row)
    {
        table.getSelectionModel().setSelectionInterval(row, row);
    }
    
    /**
     * Redraws one row after its vertex changed elsewhere; the table model reads the polygon only
     * when asked.
     */
    public void refresh(int row)
    {
        tableModel.fireTableRowsUpdated(row, row);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    //  UI COMPONENT CREATORS /////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    public JComponent createContentPanel() 
    {
        DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR); 
        panel.setBorder(BorderFactory.createEmptyBorder());
        
        // The name field is created in both modes because dispose always uses it, but it is added
        // to the panel only with precision.
        nameField = new AutoVerifyField(this, "");
        nameField.getTextField().setText(model.getName());
        
        if (usePrecision)
        {
            panel.addTextField(lang.get("shape.name"), nameField);        
            panel.finishBlock();
        }
        
        PolygonDef polygon = (PolygonDef) (model.getShape());
        final Vec2[] pts = polygon.getVertexArray();
        
        // Scales every vertex in place and floors it: 0.257 × 120 = 30.84 becomes 30. With a scale
        // of 1 this only drops fractions, so 17.6 becomes 17.
        for (int i = 0; i < pts.length; ++i)
        {
            polygon.getVertexList().get(i).x = (int) (Math.floor(polygon.getVertexList().get(i).x * precision));
            polygon.getVertexList().get(i).y = (int) (Math.floor(polygon.getVertexList().get(i).y * precision));
        }
        
        JScrollPane scroller = FancyTable.createStripedJScrollPane(buildTable());
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.setBackground(Theme.LIGHT_BG_COLOR);
        scroller.getViewport().setBackground(Theme.LIGHT_BG_COLOR);
        scroller.setMinimumSize(new Dimension(1, 230));
        scroller.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
        
        JPanel bar = createBar();
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(scroller, BorderLayout.CENTER);
        wrapper.add(bar, BorderLayout.WEST);
        
        panel.addGenericRow(wrapper);
        panel.finishBlock();
        
        JLabel desc = new JLabel(HTML.wrap(lang.get("tset.poly.inst")));
        desc.setIcon(Loader.loadIcon("res/designer/rot-ccw.png")); 
        desc.setIconTextGap(8);
        desc.setForeground(Theme.TEXT_COLOR.darker());
        desc.setMinimumSize(new Dimension(300, 35));
        panel.addGenericRow(" ", desc); //Label replacement
        panel.addGenericRow(" ", new JLabel());
        
        desc = new JLabel(lang.get("tset.poly.inst2"));
        desc.setIcon(Loader.loadIcon("res/designer/mouse-select.png"));
        desc.setIconTextGap(8);
        desc.setForeground(Theme.TEXT_COLOR.darker());
        
        panel.addGenericRow(" ", desc); //Label replacement
        panel.addGenericRow(" ", new JLabel());
        
        concaveWarning = new JLabel(lang.get("tset.poly.inst3"));
        concaveWarning.setIcon(Loader.loadIcon("res/global/warning.png"));
        concaveWarning.setIconTextGap(8);
        concaveWarning.setForeground(Theme.TEXT_COLOR.darker());
        concaveWarning.setVisible(false);
        
        panel.addGenericRow(" ", concaveWarning); //Label replacement
        
        // Needs the table built above, since it reads the table's row count and selection.
        refreshActions();
        panel.finishBlock(0, 0, false);
        panel.addVerticalGlue();
        
        verify();
        
        // An existing shape may already hold twelve or more vertices, so adding is blocked from
        // the start.
        if (polygon.getVertexCount() >= MAX_POLY_POINTS)
            newAction.setEnabled(false);
        
        return panel;
    }
    
    public void updateConcaveWarning(boolean isConcave)
    {
        concaveWarning.setVisible(isConcave);
    }
    
    private JTable buildTable() 
    {
        table = new FancyTable(tableModel = new PolyModel());
        
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(new ITunesTableHeaderRenderer(table));    
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        
        table.getColumnModel().getColumn(0).setCellRenderer(renderer);
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.getColumnModel().getColumn(2).setCellRenderer(renderer);
        
        table.setOpaque(false);
        table.setBackground(Theme.LIGHT_BG_COLOR);
        table.setForeground(Theme.TEXT_COLOR);
        table.setFont(MacFontUtils.ITUNES_FONT);
        table.setRowHeight(18);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);   
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0,0));
        table.getSelectionModel().addListSelectionListener(new RowListener());
        table.setBorder(BorderFactory.createEmptyBorder());
        table.getTableHeader().setVisible(true);
        
        return table;
    }
    
    /**
     * Shows vertices as rows of index, x and y, reading the model's polygon on every call so rows
     * follow the current list. Values are shown truncated to int, but the column class is Float,
     * so the table's number editor hands edits back as Float.
     */
    private class PolyModel extends AbstractTableModel 
    {
        public PolyModel()
        {
            
        }
        
        @Override
        public int getRowCount() 
        {
            PolygonDef polygon = (PolygonDef) (model.getShape());
            return polygon.getVertexCount();
        }
        
        @Override
        public int getColumnCount() {
            return 3;
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Only x and y are editable; the index column is not.
            return (columnIndex >= 1);
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return Float.class;
        }
        
        @Override
        public String getColumnName(int column)
        {
            if (column == 0)
                return "#";
            else if (column == 1)
                return "x";
            else
                return "y";
        }
        
        @Override
        public Object getValueAt(int row, int column)
        {
            if (column == 0)
                return row;
            
            PolygonDef polygon = (PolygonDef) (model.getShape());
            
            if (column == 1)
                return (int) polygon.getVertexList().get(row).x;
            else
                return (int) polygon.getVertexList().get(row).y;
        }
        
        /**
         * Edits to the index column, non-numbers and out-of-range values are dropped silently.
         * Without precision, x runs from 0 to actorWidth and y from 0 to actorHeight. With
         * precision, both run from 0 to 120, so typing 130 leaves the vertex unchanged. An
         * accepted value is written straight into the vertex, then the parent rechecks convexity
         * and redraws.
         */
        @Override
        public void setValueAt(Object value, int row, int column)
        {
            if (column == 0)
                return;
            
            if (!(value instanceof Number))
                return;
            
            if (!usePrecision)
            {
                if ((Float) value < 0)
                    return;
            
                if (column == 1 && ((Float) value) > actorWidth)
                    return;
            
                if (column == 2 && ((Float) value) > actorHeight)
                    return;    
            }
            else
            {
                if ((Float) value < 0 || (Float) value > precision)
                    return;
            }
            
            PolygonDef polygon = (PolygonDef) (model.getShape());
            
            if (column == 1)
                polygon.getVertexList().get(row).x = (Float) value;
            
            else
                polygon.getVertexList().get(row).y = (Float) value;
            
            parentPanel.adjustUIAccordingToConvexity();            
            parentPanel.refreshShape();
        }
    }
    
    /**
     * Skips the intermediate events of a changing selection and reacts once it settles, by
     * redrawing the shape and updating the remove button.
     */
    private class RowListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e) 
        {
            if(e.getValueIsAdjusting())
                 return;
            
            parentPanel.refreshShape();
            refreshActions();
        }
    }
    
    public int getSelectedRow()
    {
        return table.getSelectedRow();
    }    
    
    private JPanel createBar() 
    {
        PaintPanel buttonPanel = UI.createVerticalButtonPanel1();
        buttonPanel.add(Box.createHorizontalGlue());            
        
        Dimension size = new Dimension(23, 23);
        
        for (SAction action : new SAction[] { newAction, deleteAction })
        {
            GroupButton act = new GroupButton(0);
            act.setAction(action);
            act.setText("");
            act.setTargetHeight(23);
            act.setMargin(new Insets(0, 0, 0, 0));
            act.setMinimumSize(size);
            act.setPreferredSize(size);
            act.setMaximumSize(size);
            buttonPanel.add(act);
            buttonPanel.add(Box.createVerticalStrut(5));
        }
        
        buttonPanel.add(Box.createHorizontalGlue());            
        return buttonPanel;
    }
    
    /**
     * Remove is disabled below four vertices or when no row is selected, so it is offered only
     * while a removal would leave at least three.
     */
    public void refreshActions()
    {
        if (table.getModel().getRowCount() < 4 || table.getSelectedRow() == -1)
            deleteAction.setEnabled(false);
        else
            deleteAction.setEnabled(true);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // VERIFY METHODS //////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    public boolean verify() 
    {
        if (!usePrecision)
            return true;
        
        boolean ok = nameField.verify();
        return ok;
    }
    
    /**
     * In precision mode, a trimmed, non-empty, non-duplicate name is stored in the model and
     * enables the parent's button. Without precision the button is enabled unconditionally.
     */
    @Override
    public boolean verifyText(JTextField field, String text) 
    {
        if (!usePrecision)
        {
            parentPanel.getButton().setEnabled(true);
            return true;
        }
        
        if (text != null)
            text = text.trim();
        
        boolean result = !VerificationHelper.isNullOrEmpty(text) && !model.isDuplicate(text);
        
        if (result) 
            model.setName(text);
        
        nameField.setState(result);
        parentPanel.getButton().setEnabled(result);
        return result;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The two actions are told apart by comparing the event's command with their localized
        // names.
        if (e.getActionCommand().equals(lang.get("tset.poly.add")))
        {
            PolygonDef polygon = (PolygonDef) (model.getShape());
            // A new vertex is appended at (32, 32) in the current coordinate units and selected as
            // the last row.
            polygon.addVertex(new Vec2(32, 32));
            tableModel.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(tableModel.getRowCount() - 1, 
                tableModel.getRowCount() - 1);
            repaint();
            
            parentPanel.adjustUIAccordingToConvexity();
            parentPanel.refreshShape();
            
            if (polygon.getVertexCount() >= MAX_POLY_POINTS)
                newAction.setEnabled(false);
        }
        else if (e.getActionCommand().equals(lang.get("tset.poly.remove")))
        {
            PolygonDef polygon = (PolygonDef) (model.getShape());
            // Removes the vertex of the selected row, then moves the selection to the first row.
            polygon.getVertexList().remove(table.getSelectedRow());
            tableModel.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(0, 0);
            repaint();
            
            parentPanel.adjustUIAccordingToConvexity();
            parentPanel.refreshShape();
            
            // Dropping below twelve vertices makes adding possible again.
            if (polygon.getVertexCount() < MAX_POLY_POINTS)
                newAction.setEnabled(true);
        }
    }
}

/*
 * Edits a four-vertex box shape of a ShapeEntry as whole percentages: a verified name field, plus
 * spinners for left, top, width and height. Building the panel scales the first four polygon
 * vertices by 100 in place. After that, each spinner's document listener calls its update method,
 * which keeps the box edge within 100, shifts the matching vertices and asks the parent panel to
 * redraw. Vertex 0 is the corner the x and y spinners show, 1 lies one height from it along y, 3
 * one width along x, and 2 is opposite 0. The name is written into the model whenever it passes
 * verification, and the parent's button follows that result.
 */
package callera.sw.editors.tileset;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

@SuppressWarnings("serial")
public final class BoxEditor extends JPanel implements FieldVerifier 
{
    private static final Logger log = Logger.getLogger(BoxEditor.class);
    
    //Box coordinates are edited as percentages.
    private static final int PRECISION = 100;
    
    private static final LanguagePack lang = LanguagePack.get();
        
    /** The shape's name. */
    private AutoVerifyField nameField;
    private JSpinner xField, yField;
    private JSpinner wField, hField;
    
    /** The current data profile. */
    private ShapeEntry model;
    private final BoxEditorPanel parentPanel;
    
    
    ///////////////////////////////////////////////////////////////////////////
    // INITIALIZATION /////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    
    public BoxEditor(BoxEditorPanel parentPanel, ShapeEntry model)
    {
        this.model = model;
        this.parentPanel = parentPanel;
        
        setOpaque(false);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        
        add(createContentPanel(), BorderLayout.CENTER);
    }
    
    public void dispose()
    {
        // With the spinners cleared, a width or height reset still queued by updateW or updateH
        // does nothing if it runs after disposal.
        xField = yField = null;
        wField = hField = null;
        
        model = null;        
        removeAll();
        setVisible(false);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    //  UI COMPONENT CREATORS /////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    public JComponent createContentPanel() 
    {
        DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR); 
        
        nameField = new AutoVerifyField(this, "");
        nameField.getTextField().setText(model.getName());
        panel.addTextField(lang.get("shape.name"), nameField);
        
        // The shape must be a PolygonDef with at least four vertices; the cast and the four-vertex
        // loops below depend on it.
        final PolygonDef shape = (PolygonDef) (model.getShape());
        final Vec2[] pts = shape.getVertexArray();
        
        // Each of the four listeners passes every insert, remove or attribute change of its
        // spinner's text to one update method, always for this same shape.
        DocumentListener xl = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e) {
                updateX(shape);
            }
            
            public void insertUpdate(DocumentEvent e) {
                updateX(shape);
            }
            public  void removeUpdate(DocumentEvent e) {
                updateX(shape);
            }                
        };
        
        DocumentListener yl = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e) {
                updateY(shape);
            }
            
            public void insertUpdate(DocumentEvent e) {
                updateY(shape);
            }
            public  void removeUpdate(DocumentEvent e) {
                updateY(shape);
            }                
        };
        
        DocumentListener wl = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e) {
                updateW(shape);
            }
            
            public void insertUpdate(DocumentEvent e) {
                updateW(shape);
            }
            public  void removeUpdate(DocumentEvent e) {
                updateW(shape);
            }                
        };
        
        DocumentListener hl = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e) {
                updateH(shape);
            }
            
            public void insertUpdate(DocumentEvent e) {
                updateH(shape);
            }
            public  void removeUpdate(DocumentEvent e) {
                updateH(shape);
            }                
        };
        
        // Turns stored fractions into whole percentages in place, flooring them: 0.257 becomes
        // 25.7, then 25. Only the first four vertices are scaled.
        for (int i = 0; i < 4; ++i)
        {
            shape.getVertexList().get(i).x = (int) (Math.floor(shape.getVertexList().get(i).x * PRECISION));
            shape.getVertexList().get(i).y = (int) (Math.floor(shape.getVertexList().get(i).y * PRECISION));
        }
         
        panel.addGenericRow(lang.get("tset.shapes.x"), DialogPanel.wrapSpinner(
            xField = DialogPanel.createSpinner(0, PRECISION, (int) pts[0].x, 1, xl), "%"));
        
        panel.addGenericRow(lang.get("tset.shapes.y"), DialogPanel.wrapSpinner(
            yField = DialogPanel.createSpinner(0, PRECISION, (int) pts[0].y, 1, yl), "%"));
        
        panel.addGenericRow(lang.get("shape.w"), DialogPanel.wrapSpinner(
            wField = DialogPanel.createSpinner(0, PRECISION, (int) (pts[3].x - pts[0].x), 1, wl), "%"));
        
        panel.addGenericRow(lang.get("shape.h"), DialogPanel.wrapSpinner(
            hField = DialogPanel.createSpinner(0, PRECISION, (int) (pts[1].y - pts[0].y), 1, hl), "%"));
                
        panel.finishBlock();
        panel.addVerticalGlue();
        
        // Verifies the starting name at once, so the field state and the parent's button match it
        // from the start.
        verify();    
        
        // When the spinners match the vertices these calls move nothing, but they apply the
        // clamping rules and redraw: a box at x 30 with width 80 is cut to width 70.
        updateX(shape);
        updateY(shape);
        updateW(shape);
        updateH(shape);
        
        return panel;
    }
   
    /**
     * Moves the whole box along x by the difference between the spinner and vertex 0. If the new x
     * plus the current width passes 100, the spinner is set back to the old x and nothing moves:
     * with width 40, choosing x 70 gives 110 and is undone. A spinner value that does not parse as
     * an integer is logged at debug level and ignored.
     */
    public void updateX(PolygonDef shape)
    {
        try
        {
            int newX = Integer.parseInt(xField.getValue().toString());
            int oldX = (int) shape.getVertexArray()[0].x;
            int width = Integer.parseInt(wField.getValue().toString());
            
            if ((newX + width) > PRECISION)
            {
                xField.setValue(oldX);           
                return;
            }
            
            int dx = newX - oldX;
        
            for (int i = 0; i < 4; ++i)
            {
                shape.getVertexList().get(i).x += dx;
            }
          
            parentPanel.refreshShape();
       }
       catch (NumberFormatException e) { log.debug("Ignore", e); }    
    }
    
    /**
     * Same rule along y: all four vertices shift by the y difference unless the new y plus the
     * current height exceeds 100, in which case the spinner returns to the old y.
     */
    public void updateY(PolygonDef shape)
    {
        try
        {
            int newY = Integer.parseInt(yField.getValue().toString());
            int oldY = (int) shape.getVertexArray()[0].y;
            int height = Integer.parseInt(hField.getValue().toString());
            
            if ((newY + height) > PRECISION)
            {
                yField.setValue(oldY);           
                return;
            }
            
            int dy = newY - oldY;
        
            for (int i = 0; i < 4; ++i)
            {
                shape.getVertexList().get(i).y += dy;
            }
            
            parentPanel.refreshShape();
       }
       catch (NumberFormatException e) { log.debug("Ignore", e); }    
    }
    
    /**
     * Resizes by moving only vertices 2 and 3 along x, so x stays fixed. A width that brings the
     * right edge to 100 or beyond is first cut to 100 minus x: at x 30, asking for 85 gives 70.
     * The edge then moves by 70 minus the old width, and the spinner shows 70 once the queued
     * update runs.
     */
    public void updateW(PolygonDef shape)
    {
        try
        {
            int oldWidth = (int) (shape.getVertexArray()[3].x - shape.getVertexArray()[0].x);
            int newWidth = Integer.parseInt(wField.getValue().toString());
            int x = (int) shape.getVertexArray()[0].x;
                    
            if ((x + newWidth) >= PRECISION)
            {
                // The spinner can't change its text while it is telling of a change, so it is set
                // later.
                final int max = newWidth = PRECISION - x;
                SwingUtilities.invokeLater(() -> { if (wField != null) wField.setValue(max); });
            }
            
            int dw = newWidth - oldWidth;
        
            shape.getVertexList().get(2).x += dw;
            shape.getVertexList().get(3).x += dw;
            
            parentPanel.refreshShape();
        }
        catch (NumberFormatException e) { log.debug("Ignore", e); }    
    }
    
    /**
     * Counterpart of updateW along y: vertices 1 and 2 move by the height change. A height that
     * reaches 100 minus y or more is cut to that value and written back to the spinner later.
     */
    public void updateH(PolygonDef shape)
    {
        try
        {
            int oldHeight = (int) (shape.getVertexArray()[1].y - shape.getVertexArray()[0].y);
            int newHeight = Integer.parseInt(hField.getValue().toString());        
            int y = (int) shape.getVertexArray()[0].y;
            
            if ((y + newHeight) >= PRECISION)
            {
                final int max = newHeight = PRECISION - y;
                SwingUtilities.invokeLater(() -> { if (hField != null) hField.setValue(max); });
            }
            
            int dh = newHeight - oldHeight;
        
            shape.getVertexList().get(1).y += dh;
            shape.getVertexList().get(2).y += dh;
            
            parentPanel.refreshShape();            
        }
        catch (NumberFormatException e) { log.debug("Ignore", e); }    
    }
        
    
    ///////////////////////////////////////////////////////////////////////////
    // VERIFY METHODS //////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    public boolean verify() {
        return nameField.verify();
    }
    
    /**
     * Accepts a trimmed name that is neither empty nor a duplicate by the model's check, and
     * stores it in the model right away. The same result sets the field's state and enables or
     * disables the parent panel's button.
     */
    @Override
    public boolean verifyText(JTextField field, String text) 
    {       
        if (text != null)
            text = text.trim();
        
        boolean result = !VerificationHelper.isNullOrEmpty(text) && !model.isDuplicate(text);
        
        if (result) 
            model.setName(text);
        
        nameField.setState(result);
        parentPanel.getButton().setEnabled(result);
        return result;
    }
}

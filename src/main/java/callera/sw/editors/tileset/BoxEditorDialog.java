/*
 * Hosts a BoxEditorPanel with OK and Cancel, and shows itself as soon as it is built. OK closes
 * only when the editor verifies. Before closing, it divides every vertex by 100, turning the
 * editor's whole percentages back into fractions. Cancel clears the result, so getResult then
 * returns null.
 */
package callera.sw.editors.tileset;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.SW;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

@SuppressWarnings("serial")
public final class BoxEditorDialog extends CalleraDialog
{
    private static final LanguagePack lang = LanguagePack.get();
    private static final int WIDTH = 370, HEIGHT = 270;
       
    private ShapeEntry result;
    
    private BoxEditorPanel editor;
    private JButton okButton;
    
    /**
     * Builds the content and shows the dialog before returning; the title depends on whether a new
     * shape is being added.
     */
    public BoxEditorDialog(ShapeEntry result, boolean createNew)
    {
        super(SW.get(), (createNew ? lang.get("tset.shapes.add.title") : lang.get("tset.shapes.edit.title")), 
                WIDTH, HEIGHT, false);
        
        this.result = result;
        
        add(createContentPanel(), BorderLayout.CENTER);
        setVisible(true);
    }
    
    @Override
    public JComponent createContentPanel() 
    {
        return editor = new BoxEditorPanel(okButton, result);
    }
    
    @Override
    public JPanel createButtonPanel() 
    {
        okButton = new GroupButton(0);
        okButton.setAction(new AbstractAction(lang.get("globals.ok"))
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // A vertex edited to (25, 60) is stored as (0.25, 0.6), which undoes the scale of
                // 100 the box editor applies when it loads the shape.
                if (editor.verify())
                {                    
                    //Update polygon vectors before hiding;
                    result = editor.getResult();                    
                    PolygonDef polygon = (PolygonDef)(result.getShape());                    
                    for (Vec2 v : polygon.getVertexList())
                    {
                        v.x /= 100.0f;
                        v.y /= 100.0f;
                    }
                    
                    setVisible(false);
                }
            }
        });
        
        JButton cancelButton = new GroupButton(0);
        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        
        return ButtonBarFactory.createCurvedButtonBar(this, 
            new AbstractButton[] { okButton, cancelButton }, 0);
    }
    
    @Override
    public void cancel()
    {
        result = null;
        setVisible(false);
    }
    
    /**
     * Null after cancel or dispose; otherwise the editor panel's current entry, not the field
     * itself.
     */
    public ShapeEntry getResult()
    {
        if (result != null)
            return editor.getResult();
        
        return null;
    }
    
    /**
     * Clears the editor's children and drops every reference before the base dialog is disposed,
     * so getResult returns null afterwards.
     */
    @Override
    public void dispose()
    {
        editor.removeAll();
        result = null;
        editor = null;
        okButton = null;
        
        super.dispose();
    }
}

/*
 * Shows a dialog that collects a name and a type for a new blank and records them in a static
 * BlockBlank that callers read after the dialog closes. The constructor builds the content, sets
 * the OK button state, focuses the name field and shows the dialog. Edits to the name field come
 * back through verifyText, which keeps the OK button disabled while the trimmed name is empty. OK
 * stores the entered values in the shared blank and leaves the result at 0, while cancel sets the
 * result to 2.
 */
package callera.sw.editors.snippet.byob;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.CalleraDialog;

@SuppressWarnings("serial")
public final class AddBlankDialog extends CalleraDialog implements FieldVerifier
{	
	private static final LanguagePack lang = LanguagePack.get();
    public static final int WIDTH = 430;
    public static final int HEIGHT = 200;
    
    /**
     * Shared by every instance and replaced each time a dialog is constructed, so
     * getLastCreatedBlank always returns the blank of the most recent dialog.
     */
    private static BlockBlank blank;
    
    private AutoVerifyField descField;
    private JComboBox<BYOBPanel.StringVarType> typeField;
    /**
     * Stays 0 unless cancel() runs, so a dialog hidden by OK reports 0.
     */
    private int result = 0;
    private JButton okButton;
    
    /**
     * Holds the values entered in the dialog; both fields stay null until OK runs commitChanges.
     */
    public static class BlockBlank
    {
    	public String blockName;
    	public AttributeType blockType;
    }
    
    /**
     * Shows a dialog asking for a new blank and returns the dialog's result code
     * (0 when confirmed, 2 when canceled).
     */
    public static int showAddDialog(JFrame owner)
    {
    	// The constructor makes the dialog visible itself, so this reads the result as it stands
    	// once setVisible(true) in the constructor has returned.
    	AddBlankDialog dg;
        dg = new AddBlankDialog(owner);
        return dg.getResult();
    }
    
    private AddBlankDialog(JFrame owner)
    {
        super(owner, lang.get("byob.blank.add"), WIDTH, HEIGHT, false, false);
        // A fresh blank per dialog, so a canceled dialog leaves getLastCreatedBlank returning an
        // object whose fields are null.
        blank = new BlockBlank();
        add(createContentPanel(), BorderLayout.CENTER);       
        // Sets the OK button from the initially empty name; okButton must already exist from
        // createButtonPanel at this point.
        verify();
        
        descField.getTextField().requestFocus();
        
        if(!Util.isMacOSX())
        {
        	setBackground(Theme.APP_COLOR);
        }
        
        setVisible(true);
    }
    
    public int getResult()
    {
    	return result;
    }

    public static BlockBlank getLastCreatedBlank()
    {
    	return blank;
    }
    
    @Override
    public JComponent createContentPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Theme.BG_COLOR);
        panel.add(createEditPanel(), BorderLayout.CENTER);
        return panel;
    }
    
    public JPanel createEditPanel()
    {
        DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
        panel.finishBlock();
        
        descField = new AutoVerifyField(this, lang.get("sb.var.error.name"));
        panel.addTextField(lang.get("sb.var.header.lname"), descField);
        
        ArrayList<BYOBPanel.StringVarType> duplex = new ArrayList<>();
        
        // Adds one combo entry per IVariable.TYPES value, in that order; commitChanges reads the
        // chosen type back from the selected entry.
        for(AttributeType type : IVariable.TYPES)
        {
        	duplex.add(new BYOBPanel.StringVarType(type));
        }
                
        typeField = new JComboBox<BYOBPanel.StringVarType>(duplex.toArray(new BYOBPanel.StringVarType[duplex.size()]));
        
        panel.addDropdown(lang.get("byob.blank.type"), typeField);
        
        JLabel l = new JLabel(HTML.wrap(lang.get("byob.blank.type.i")));
        l.setForeground(Theme.TEXT_COLOR.darker());
        
        panel.addGenericRow("", l);
        
        panel.finishBlock();
        return panel;
    }
    
    @Override
    public JPanel createButtonPanel()
    {
        // Kept in a field because verify and verifyText enable and disable it as the name changes.
        okButton = new GroupButton(0);
        
        JButton cancelButton = new GroupButton(0);
        
        okButton.setAction(new AbstractAction(lang.get("globals.ok")) {
            public void actionPerformed(ActionEvent e)
            {
            	// Checks the name again at click time, so an empty name neither commits nor closes
            	// the dialog.
            	if (verify())
            	{
            		commitChanges();
                    setVisible(false);
                }
            }
        });
        
        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel")) {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
        
        return ButtonBarFactory.createButtonBar(this, new JButton[] { okButton, cancelButton }, SwingConstants.CENTER, false);
    }
    
    private void commitChanges()
    {
    	// The name is trimmed here, matching the trimmed emptiness check in verifyText.
    	blank.blockName = descField.getText().trim();
    	blank.blockType = ((BYOBPanel.StringVarType)typeField.getSelectedItem()).getType();
    }
    
    @Override
    public void cancel()
    {
    	// Sets 2 only here; the OK path hides the dialog without touching result.
    	result = 2;
        setVisible(false);
    }

    private boolean verify()
    {
    	boolean ok = descField.verify();
        okButton.setEnabled(ok);
        return ok;
    }

	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		// Fields other than the name field pass by default.
		boolean result = true;
		
		if(descField.getTextField().equals(field))
		{
			result = !text.trim().isEmpty();
			descField.setState(result);
		}
		
		// The button also requires the name field not to be flagged as bad input, so valid text
		// alone does not enable it.
		boolean ok = !descField.isBadInput();
		okButton.setEnabled(ok && result);
		
		return result;
	}
}

/*
 * Builds a scene editor page that edits gravity as two parts for each axis: a non-negative
 * magnitude in a text field and a direction picked from two grouped toggle buttons. While the
 * panel is built, the model's gravity is split: its absolute value fills the field and its sign
 * selects a button. Typing or clicking marks the tab's document dirty. verifyText refreshes each
 * field's status label and a shared validity flag. save joins sign and magnitude again and writes
 * both axes back only when the form passes these checks, and dispose drops the fields and
 * references.
 */
package callera.sw.editors.scene;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.sw.app.doc.CalleraDoc;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

@SuppressWarnings("serial")
public final class PhysicsPage extends JPanel implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private EditorSceneModel model;
	private SceneTab tab;
	private AutoVerifyField xField;
	private TabGroupButton xDirectionLeft;
	private TabGroupButton xDirectionRight;
	private JLabel xErrorRow;
	private AutoVerifyField yField;
	private TabGroupButton yDirectionUp;
	private TabGroupButton yDirectionDown;
	private JLabel yErrorRow;
	
	/**
	 * Shared by both fields and set by whichever field was verified last, so on its own it can be
	 * true while the other field holds bad text.
	 */
	private boolean isValid;
	
    public PhysicsPage(SceneTab tab, EditorSceneModel model)
    {
    	isValid = false;
        this.tab = tab;
        this.model = model;
        
        setLayout(new BorderLayout());
        setBackground(Theme.LIGHT_BG_COLOR);
        add(createContentPanel(), BorderLayout.CENTER);
        add(UI.createBlankBottomBar(), BorderLayout.SOUTH);
    }
    
    public void setDirty()
    {
    	// The null checks let edit events that arrive after dispose, when tab is null, pass
    	// without error.
    	if(tab != null && tab.getDocument() != null)
    	{
    		tab.getDocument().markAsDirty();
    	}
    }
    
    public CalleraDoc getDocument()
    {
    	return tab.getDocument();
    }

    public JComponent createContentPanel()
    {
    	JPanel panel = new JPanel();
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    	panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setBackground(Theme.LIGHT_BG_COLOR);      
        
        DialogPanel mainPanel = new DialogPanel(Theme.EDITOR_BG_COLOR);
        
    	JPanel wrapper = new DecoratedPanel();    	
    	wrapper.setBackground(Theme.EDITOR_BG_COLOR);
    	wrapper.setLayout(new BorderLayout());
    	wrapper.add(mainPanel, BorderLayout.WEST);
    	wrapper.setAlignmentX(LEFT_ALIGNMENT);
    	wrapper.setMaximumSize(new Dimension(700, 350));		
    	panel.add(wrapper);
    	panel.add(Box.createVerticalGlue());
    	
    	//Add label at the top
    	JLabel desc = new JLabel(new HTML(lang.get("scene.top.physics")).biggerFont().bold().wrap());
    	desc.setForeground(Theme.TEXT_COLOR);
    	mainPanel.addGenericRow(desc);
    	
    	xErrorRow = new JLabel();
    	xErrorRow.setForeground(Theme.TEXT_COLOR.darker());
    	xErrorRow.setIconTextGap(8);
    	
    	xField = new AutoVerifyField(this, "");
    	xField.disableErrorIcon();
    	// Only the magnitude is shown; the sign is carried by the direction buttons, so a gravity
    	// of -9.8 shows "9.8".
    	xField.setText(String.valueOf(Math.abs(model.getModel().getXGravity())));
    	mainPanel.addTextField(lang.get("scene.physics.gravx"), xField, xErrorRow, 200);    
    	xField.getTextField().getDocument().addDocumentListener
    	(
			new DocumentListener()
			{
				@Override
				public void insertUpdate(DocumentEvent e) 
				{
					setDirty();
				}

				@Override
				public void removeUpdate(DocumentEvent e) 
				{
					setDirty();
				}

				// Plain-text documents report only inserts and removals for text edits, so those
				// two alone mark the page dirty.
				@Override
				public void changedUpdate(DocumentEvent e) 
				{					
				}	
			}
    	);
    	
    	mainPanel.finishBlock();
    	
    	ButtonGroup group = new ButtonGroup();
    	xDirectionLeft = new TabGroupButton(1, lang.get("scene.physics.left"));
    	xDirectionRight = new TabGroupButton(3, lang.get("scene.physics.right"));
    	xDirectionLeft.switchToBlueTheme();
    	xDirectionRight.switchToBlueTheme();
    	group.add(xDirectionLeft);
    	group.add(xDirectionRight);    	
   	 	
    	xDirectionLeft.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
	        {
    			setDirty();
	        }
    	});
    	
    	xDirectionRight.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
	        {
    			setDirty();
	        }
    	});
    	
    	// Zero counts as left here, while the y axis below treats zero as down because it tests
    	// with a strict less-than.
    	if(model.getModel().getXGravity() <= 0)
    	{
    		xDirectionLeft.setSelected(true);  	
    	}

    	else
    	{
    		xDirectionRight.setSelected(true);
    	}
    	
    	JPanel buttonRow = new JPanel();
    	buttonRow.setOpaque(false);
    	buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
    	buttonRow.add(xDirectionLeft);
        buttonRow.add(xDirectionRight);
    	mainPanel.addGenericRow(buttonRow);
        
        mainPanel.finishBlock();
        mainPanel.finishBlock();
    	
        yErrorRow = new JLabel();
    	yErrorRow.setForeground(Theme.TEXT_COLOR.darker());
    	yErrorRow.setIconTextGap(8);
    	
    	yField = new AutoVerifyField(this, "");
    	yField.disableErrorIcon();
    	yField.setText(String.valueOf(Math.abs(model.getModel().getYGravity())));
    	mainPanel.addTextField(lang.get("scene.physics.gravy"), yField, yErrorRow, 200);
    	yField.getTextField().getDocument().addDocumentListener
     	(
 			new DocumentListener()
 			{
 				@Override
 				public void insertUpdate(DocumentEvent e) 
 				{
 					setDirty();
 				}

 				@Override
 				public void removeUpdate(DocumentEvent e) 
 				{
 					setDirty();
 				}

 				@Override
 				public void changedUpdate(DocumentEvent e) 
 				{					
 				}	
 			}
     	);
    	
    	mainPanel.finishBlock();
    	
    	group = new ButtonGroup();
    	yDirectionUp = new TabGroupButton(1, lang.get("scene.physics.up"));
    	yDirectionDown = new TabGroupButton(3, lang.get("scene.physics.down"));
    	yDirectionUp.switchToBlueTheme();
    	yDirectionDown.switchToBlueTheme();
    	group.add(yDirectionUp);
    	group.add(yDirectionDown);  	
    	
    	if(model.getModel().getYGravity() < 0)
    	{
    		yDirectionUp.setSelected(true);
    	}
    	
    	else
    	{
    		yDirectionDown.setSelected(true);
    	}
    	
    	yDirectionUp.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
	        {
    			setDirty();
	        }
    	});
    	
    	yDirectionDown.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
	        {
    			setDirty();
	        }
    	});
    	
    	buttonRow = new JPanel();
    	buttonRow.setOpaque(false);
    	buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
    	buttonRow.add(yDirectionUp);
        buttonRow.add(yDirectionDown);
    	mainPanel.addGenericRow(buttonRow);
    	
    	JLabel description = new JLabel(HTML.wrap(lang.get("scene.physics.desc")));
    	description.setForeground(Theme.TEXT_COLOR.darker());
    	mainPanel.addGenericRow(description);
    	
    	mainPanel.finishBlock();
        mainPanel.finishBlock();
        mainPanel.addFinalRow(new JLabel());
        
        // Runs the x field's check and then the y field's, stopping at the first that fails, so
        // the status labels match the loaded values when the page first appears.
        verify();
        
        return panel;
    }
    
    public void save() 
    {    	
    	// Both texts are checked again here because isValid reflects only the field verified last.
    	// If any check fails, the model is left unchanged.
    	if(isValid && isSavable(xField.getText()) && isSavable(yField.getText()))
    	{
    		// Left or up turns the typed magnitude negative. For example, "9.8" with up selected
    		// stores -9.8 as y gravity, and "3" with right selected stores 3.
    		float multX = 1;
    		float multY = 1;
    		
    		if(xDirectionLeft.isSelected())
    		{
    			multX = -1;
    		}
    		
    		if(yDirectionUp.isSelected())
    		{
    			multY = -1;
    		}
    		
    		float gravX = multX*Float.parseFloat(xField.getText());
    		float gravY = multY*Float.parseFloat(yField.getText());
	    	model.getModel().setXGravity(gravX);
	    	model.getModel().setYGravity(gravY);  
    	}
    }
       
    /**
     * True only for text that is present and passes the non-negative float check, the same rule
     * verifyText uses for an OK label.
     */
    private static boolean isSavable(String text)
    {
    	return !VerificationHelper.isNullOrEmpty(text) && VerificationHelper.isNonNegativeFloat(text);
    }
    
    /**
     * Verifies the form
     */
    private boolean verify()
    {
    	if(!xField.verify()) 
        {
    		return false;
    	}
    	
    	if(!yField.verify()) 
        {
    		return false;
    	}
    	  	
    	return true;
    }    

    public boolean verifyText(JTextField field, String text)
    {
    	JLabel errorRow;
    	
    	// Any field other than the x field's own text field is treated as the y field and reports
    	// to its label.
    	if(xField.getTextField() == field)
    	{
    		errorRow = xErrorRow;
    	}
    	
    	else
    	{
    		errorRow = yErrorRow;
    	}
    	
    	// Picks one of three labels: OK for a non-negative number, a negative-value error for a
    	// number below zero, and a not-a-number error otherwise.
    	isValid = !VerificationHelper.isNullOrEmpty(text);
    	
    	if(isValid)
    	{
    		if(VerificationHelper.isNonNegativeFloat(text))
    		{
                VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), VerificationHelper.LabelType.OK);
    		}
    		
    		else if(VerificationHelper.isFloat(text))
    		{
    			isValid = false;
    			VerificationHelper.refreshErrorLabel(errorRow, lang.get("error.negative"), VerificationHelper.LabelType.ERROR);
    		}
    		
    		else
    		{
    			isValid = false;
                VerificationHelper.refreshErrorLabel(errorRow, lang.get("error.nan"), VerificationHelper.LabelType.ERROR);
    		}
    		
    		return isValid;
    	}
    	
    	// Blank text shows a required marker and returns true, yet isValid stays false, so save
    	// writes nothing until a value is entered.
    	VerificationHelper.refreshErrorLabel(errorRow, lang.get("error.blank"), VerificationHelper.LabelType.REQUIRED);
    	
		return true;
    }

    /**
     * Clears the child components, disposes both fields and drops the model and tab. After this,
     * save and verification can no longer run, and setDirty ignores events.
     */
    public void dispose()
    {
    	removeAll();
        
        xField.dispose();
        yField.dispose();
        
        model = null;
        tab = null;
    }
}

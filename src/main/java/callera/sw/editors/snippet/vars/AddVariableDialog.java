/*
 * Shows a dialog that asks for a display name, a type and a hidden flag, and adds a new variable
 * to a snippet's variable map. The static showAddDialog builds the dialog, and the constructor
 * shows it. It then reads the result and disposes of the dialog. While the user types, verifyText
 * checks the name, updates an error row and enables OK. Pressing OK calls commitChanges, which
 * derives a unique internal name and stores the variable. The new variable is kept in a static
 * field that getLastCreatedVariable returns.
 */
package callera.sw.editors.snippet.vars;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.CalleraDialog;

public final class AddVariableDialog extends CalleraDialog implements FieldVerifier
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 450;
	private static final int HEIGHT = 240;

	/**
	 * Static, so it is shared by every dialog instance; cancel sets it to null, and commitChanges
	 * replaces it.
	 */
	private static IVariable var;
	
	private final ISnippet model;

	private AutoVerifyField displayNameField;

	private JCheckBox hidden;
	
	/**
	 * Stays 0 when OK commits, and cancel sets it to 2; showAddDialog returns it.
	 */
	private int result = 0;
	
	private JButton okButton;
	
	/**
	 * Starts as ACTOR once the edit panel is built, then follows the dropdown or the type passed
	 * to the constructor.
	 */
	private AttributeType chosenType;
	private JComboBox<StringVarType> types;

	private JLabel errorRow;
	
	/**
	 * Creates and displays a new dialog for adding a variable.
	 * 
	 * @return OK if we've added a variable, Cancel otherwise.
	 */
	
	public static int showAddDialog(JFrame owner, ISnippet model, AttributeType type)
	{			
		AddVariableDialog dg = new AddVariableDialog(owner, model, type);
		// Read only after the constructor has called setVisible(true), so it reflects how the
		// dialog was closed.
		int result = dg.getResult();
		dg.dispose();
		return result;
	}

	/**
	 * Creates and shows the dialog, preselecting the given type if one is passed in.
	 */

    private AddVariableDialog(JFrame owner, ISnippet model, AttributeType type)
	{
		super(owner, lang.get("sb.var.add"), WIDTH, HEIGHT, false);
		this.model = model;
		
		add(createContentPanel(), BorderLayout.CENTER);

		// verify touches okButton, so the button panel must already exist here; this sets OK's
		// enabled state for the empty field.
		verify();
		displayNameField.getTextField().requestFocus();

		if(!Util.isMacOSX())
		{
			setBackground(Theme.APP_COLOR);
		}
		
		if(type != null)
		{
			ComboBoxModel<StringVarType> m = types.getModel();
			
			for(int i = 0; i < m.getSize(); ++i)
			{
				StringVarType choice = m.getElementAt(i);
				
				// Compared by identity; if no entry matches, the dropdown keeps its selection but
				// chosenType is still set to the given type.
				if(type == choice.type)
				{
					// Selecting an index fires the dropdown's listener, which also updates
					// chosenType.
					types.setSelectedIndex(i);
					break;
				}
			}
			
			chosenType = type;
		}

		setVisible(true);
	}
    
    public int getResult()
    {
    	return result;
    }

	public static IVariable getLastCreatedVariable()
	{
		return var;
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
		
		errorRow = new JLabel();
		errorRow.setForeground(Theme.TEXT_COLOR.darker());
		errorRow.setIconTextGap(8);
		
		displayNameField = new AutoVerifyField(this, lang.get("sb.var.error.name"));
		displayNameField.requestFocusInWindow();
		displayNameField.disableErrorIcon();
		panel.addTextField(lang.get("sb.var.header.lname"), displayNameField, errorRow, 175);

		ArrayList<StringVarType> duplex = new ArrayList<StringVarType>();
		
		for(AttributeType type : IVariable.TYPES)
		{
			// These two types are never offered, so they can only be reached through the type
			// passed to the constructor.
			if(type == AttributeType.GAME_ATTRIBUTE || type == AttributeType.FILTER)
			{
				continue;
			}
			
			duplex.add(new StringVarType(type.getDisplayName(), type));
		}
		
		types = new JComboBox<StringVarType>(duplex.toArray(new StringVarType[duplex.size()]));
		// Shows every entry at once, without a scrollbar.
		types.setMaximumRowCount(duplex.size());
		panel.addDropdown(lang.get("sb.var.header.type"), types, 175);
		
		types.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				chosenType = ((StringVarType) types.getSelectedItem()).type;
			}
		});
		
		chosenType = AttributeType.ACTOR;
		
		hidden = new JCheckBox();
		hidden.setSelected(false);
		
		// For attached-event snippets the checkbox is never shown, so it stays unselected and new
		// variables are never hidden.
		if(!model.isAttachedEvent())
		{
			panel.addCheckbox(lang.get("sb.var.hidden"), hidden);
			panel.finishBlock();
			
			JLabel l = new JLabel(HTML.wrap(lang.get("sb.var.hidden.info")));
			l.setForeground(Theme.TEXT_COLOR.darker());
			panel.addGenericRow(l);
		}
		
		panel.finishBlock();
		
		return panel;
	}
	
	//Pairs a type with the name shown for it in the dropdown
	
	private static final class StringVarType
	{	
		public String displayName;
		public AttributeType type;
		
		public StringVarType(String displayName, AttributeType type)
		{
			this.displayName = displayName;
			this.type = type;
		}
		
		@Override
		public String toString()
		{	
			return displayName;
		}
	}

	@Override
	public JPanel createButtonPanel()
	{	
		okButton = new GroupButton(0);
		JButton cancelButton = new GroupButton(0);
		
		okButton.setAction
		(
			new AbstractAction(lang.get("globals.ok"))
			{
				// Nothing is stored unless the name passes verification at the moment of the
				// click.
				public void actionPerformed(ActionEvent e) 
				{
					if(verify())
					{
						commitChanges();
						setVisible(false);
					}
				}
			}
		);
		
		cancelButton.setAction
		(
			new AbstractAction(lang.get("globals.cancel"))
			{
				public void actionPerformed(ActionEvent e)
				{
					cancel();
				}
			}
		);

		return ButtonBarFactory.createButtonBar(this, new JButton[] {okButton, cancelButton}, 0);
	}
	
	private void commitChanges()
	{
		// Every character other than an ASCII letter or digit is removed, so "My Var 1" becomes
		// "MyVar1", and "_" is then prefixed.
		String variableName = displayNameField.getText().replaceAll("[^a-zA-Z0-9]", "");
		String displayName = displayNameField.getText().trim();
		
		AttributeType type = chosenType;
		boolean isHidden = hidden.isSelected();
		
		//Check for dups and accommodate
		
		variableName = "_" + variableName;
		int counter = 2;
		String varName = variableName;
		
		boolean taken = true;
		
		// Each rename starts a new scan of all variables, so the loop ends only when no variable
		// has varName. For example, with "_MyVar1" and "_MyVar12" taken, it tries "_MyVar12" and
		// then settles on "_MyVar13".
		while(taken)
		{
			taken = false;
			
			for(IVariable v : model.getVariables().values())
			{
				if(v.getName().equals(varName))
				{
					varName = variableName + counter;
					
					counter++;
					taken = true;
					break;
				}
			}
		}
				
		variableName = varName;
		int id = model.nextVarID();
		// The variable is keyed by a fresh id from nextVarID and is also remembered in the static
		// var.
		model.getVariables().put(id, var = new IVariable(id, 0, variableName, displayName, "", type, isHidden, ""));
	}
	
	@Override
	public void cancel()
	{
		var = null;
		result = 2;
		setVisible(false);
	}

	private boolean verify()
	{
		boolean ok = displayNameField.verify();
		okButton.setEnabled(ok);
		
		return ok;
	}
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		boolean result = true;
		
		if(displayNameField.getTextField().equals(field))
		{
			result = !text.trim().isEmpty();
			displayNameField.setState(result);
		}

		// A field can be non-empty but still flagged as bad input, so the two checks are kept
		// separate.
		boolean ok = !displayNameField.isBadInput();
		
		boolean alreadyTaken = false;
		
		// Exact, case-sensitive match against the trimmed text.
		for(IVariable v : model.getVariables().values())
		{
			// " Speed " collides with an existing "Speed", but "speed" does not.
			if(v.getDisplayName().equals(text.trim()))
			{
				alreadyTaken = true;
				result = false;
				break;
			}
		}
		
		// Label priority is taken name, then success, then blank, then invalid, so only one
		// message shows at a time.
		if(alreadyTaken)
		{
			VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name"), VerificationHelper.LabelType.ERROR);
		}
		
		else if(ok && result)
		{
			VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), VerificationHelper.LabelType.OK);
		}
		
		else if(!result)
		{
			VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.blank"), VerificationHelper.LabelType.REQUIRED);
		}
		
		else if(!ok)
		{
			VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name.invalid"), VerificationHelper.LabelType.ERROR);
		}
		
		// OK needs both checks to pass, while the return value reflects only the blank and
		// duplicate checks.
		okButton.setEnabled(ok && result);
		return result;
	}
}

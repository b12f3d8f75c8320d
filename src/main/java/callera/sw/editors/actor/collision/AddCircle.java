/*
 * Dialog that asks for a name, center coordinates and a radius, and returns a circle collision
 * shape built from them, or null when cancelled. show creates the dialog, reads the result once
 * the constructor returns and disposes it, so it depends on setVisible(true) blocking until OK or
 * Cancel hides it. verifyText checks each edit and enables OK only while all four fields are
 * valid.
 */
package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

public final class AddCircle extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 350;
	private static final int HEIGHT = 250;
	
	private AutoVerifyField xField;
	private AutoVerifyField yField;
	private AutoVerifyField rField;
	private AutoVerifyField nameField;
	
	private JButton okButton;
	
	/**
	 * Stays null until OK succeeds; cancel resets it to null.
	 */
	private ShapeEntry result;
	
	public static ShapeEntry show(JFrame owner)
	{
		AddCircle dg = new AddCircle(owner);
		ShapeEntry result = dg.getResult();
		dg.dispose();
		return result;
	}

	private AddCircle(JFrame owner)
	{
		super(owner, lang.get("shape.add.circle"), WIDTH, HEIGHT, false);
		
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}

	public ShapeEntry getResult()
	{
		return result;
	}

	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		
		// The name field is created before the numeric fields, so verifyText's guard only needs to
		// check those three.
		nameField = new AutoVerifyField(this, lang.get("sprite.warning.name"));
		nameField.getTextField().setText(lang.get("shape.circle"));
		nameField.requestFocusInWindow(); 
		panel.addTextField(lang.get("shape.name"), nameField);
		
		xField = new AutoVerifyField(this, "");
		xField.getTextField().setText("0");
		panel.addTextField(lang.get("shape.xc"), xField);
		
		yField = new AutoVerifyField(this, "");
		yField.getTextField().setText("0");
		panel.addTextField(lang.get("shape.yc"), yField);
		
		// The circle starts with radius 16 centered at 0,0.
		rField = new AutoVerifyField(this, "");
		rField.getTextField().setText("16");
		panel.addTextField(lang.get("shape.r"), rField);
		
		panel.finishBlock();
		
		panel.addVerticalGlue();
		
		// verify calls okButton.setEnabled, so createButtonPanel must already have created
		// okButton when this runs.
		verify();
		
		return panel;
	}

	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		okButton.setAction(new AbstractAction(lang.get("globals.ok")) 
		{
			public void actionPerformed(ActionEvent e)
			{
				if(verify())
				{		
					// Parsing is reached only after verify passed, so each field holds an integer.
					// The circle gets density 0.1, and hiding the dialog lets show return it.
					int x = Integer.parseInt(xField.getTextField().getText());
					int y = Integer.parseInt(yField.getTextField().getText());
					int r = Integer.parseInt(rField.getTextField().getText());
					
					ShapeDef c = ShapeFactory.createCircle(x, y, r);
					c.density = 0.1f;
					result = new ShapeEntry(-1, nameField.getTextField().getText(), c);
					setVisible(false);
				}
			}
		});

		JButton cancelButton = new GroupButton(0);
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		
		return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[]{ okButton, cancelButton }, 0);
	}

	public void cancel()
	{
		result = null;
		setVisible(false);
	}
	
	private boolean verify()
	{
		// The && chain stops at the first invalid field, so for example a bad radius leaves the x
		// and y states unrefreshed in this pass.
		boolean ok = nameField.verify() && rField.verify() && xField.verify() && yField.verify();

		okButton.setEnabled(ok);
		
		return ok;
	}

	public boolean verifyText(JTextField field, String text)
	{
		boolean result = false;
		
		// While createContentPanel is still assigning the numeric fields, any check returns false
		// without touching them or okButton.
		if(rField == null || xField == null || yField == null)
			return result;
		
		if(field.equals(nameField.getTextField()))
		{
			result = !VerificationHelper.isNullOrEmpty(text);
			nameField.setState(result);
		}
		else if(field.equals(xField.getTextField()))
		{
			result = VerificationHelper.isNonNegativeInteger(text);
			xField.setState(result);
		}
		else if(field.equals(yField.getTextField()))
		{
			result = VerificationHelper.isNonNegativeInteger(text);
			yField.setState(result);
		}
		else if (field.equals(rField.getTextField()))
		{
			// The radius must be a positive integer; the center coordinates above accept zero but
			// not negative values.
			result = VerificationHelper.isPositiveInteger(text);
			rField.setState(result);
		}

		// OK is enabled from every field's stored state, while the return value reports only the
		// field just edited.
		boolean ok = !nameField.isBadInput() && !rField.isBadInput() && !xField.isBadInput() && !yField.isBadInput();

		okButton.setEnabled(ok);
		
		return result;
	}
}

/*
 * Dialog that asks for a name, a position and a size, and returns a box collision shape built from
 * them, or null when cancelled. show constructs the dialog, reads getResult once the constructor
 * returns and then disposes it, so it relies on setVisible(true) blocking until OK or Cancel hides
 * the dialog. Each field edit goes through verifyText, which flags that field and enables OK only
 * while all five fields are valid. The OK handler verifies again before parsing.
 */
package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;
import java.awt.Image;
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
import callera.sw.data.EditableAnimation;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;

public final class AddBox extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 350;
	private static final int HEIGHT = 250;
	
	private AutoVerifyField xField;
	private AutoVerifyField yField;
	private AutoVerifyField wField;
	private AutoVerifyField hField;
	private AutoVerifyField nameField;
	
	private JButton okButton;
	
	/**
	 * Stays null until OK succeeds; cancel resets it to null.
	 */
	private ShapeEntry result;
	
	private final EditableAnimation model;
	
	public static ShapeEntry show(JFrame owner, EditableAnimation model)
	{
		AddBox dg = new AddBox(owner, model);
		ShapeEntry result = dg.getResult();
		dg.dispose();
		return result;
	}

	private AddBox(JFrame owner, EditableAnimation model)
	{
		super(owner, lang.get("shape.add.box"), WIDTH, HEIGHT, false);
		
		this.model = model;
		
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
		// check those four.
		nameField = new AutoVerifyField(this, lang.get("sprite.warning.name"));
		nameField.getTextField().setText(lang.get("shape.box"));
		nameField.requestFocusInWindow(); 
		panel.addTextField(lang.get("shape.name"), nameField);
		
		xField = new AutoVerifyField(this, "");
		xField.getTextField().setText("0");
		panel.addTextField(lang.get("shape.x"), xField);
		
		yField = new AutoVerifyField(this, "");
		yField.getTextField().setText("0");
		panel.addTextField(lang.get("shape.y"), yField);
		
		// Width and height default to the size of the animation's first frame; for example, a
		// 32x48 frame gives 32 and 48. With no frame image, both are 16.
		Image img = model.getImage(0);
		int w = 16;
		int h = 16;
		if(img != null)
		{
			w = img.getWidth(null);
			h = img.getHeight(null);
		}

		wField = new AutoVerifyField(this, "");
		wField.getTextField().setText(String.valueOf(w));
		panel.addTextField(lang.get("shape.w"), wField);
		
		hField = new AutoVerifyField(this, "");
		hField.getTextField().setText(String.valueOf(h));
		panel.addTextField(lang.get("shape.h"), hField);
		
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
					// The box gets density 0.1, and hiding the dialog lets show return it.
					int x = Integer.parseInt(xField.getTextField().getText());
					int y = Integer.parseInt(yField.getTextField().getText());
					int w = Integer.parseInt(wField.getTextField().getText());
					int h = Integer.parseInt(hField.getTextField().getText());
					
					PolygonDef box = ShapeFactory.createBox2(x, y, w, h); 
					box.density = 0.1f;
					result = new ShapeEntry(-1, nameField.getTextField().getText(), box);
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
		// Cancel clears any result, so show returns null.
		result = null;
		setVisible(false);
	}
	
	private boolean verify()
	{
		// The && chain stops at the first invalid field, so the fields after it are not
		// re-verified in this pass; for example, an empty name leaves the width state as it was.
		boolean ok = nameField.verify() && wField.verify() && hField.verify() && xField.verify() && yField.verify();

		okButton.setEnabled(ok);
		
		return ok;
	}

	public boolean verifyText(JTextField field, String text)
	{
		boolean result = false;
		
		// While createContentPanel is still assigning the numeric fields, any check returns false
		// without touching them or okButton.
		if(wField == null || hField == null || xField == null || yField == null)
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
		
		if(field.equals(wField.getTextField()))
		{
			// Width and height must be positive integers, while x and y above may be zero but not
			// negative.
			result = VerificationHelper.isPositiveInteger(text);
			wField.setState(result);
		}
		else if(field.equals(hField.getTextField()))
		{
			result = VerificationHelper.isPositiveInteger(text);
			hField.setState(result);
		}

		// OK is enabled from every field's stored state, not only the one just edited, while the
		// return value reports the edited field alone.
		boolean ok = !nameField.isBadInput() && !wField.isBadInput() && !hField.isBadInput() && !xField.isBadInput() && !yField.isBadInput();

		okButton.setEnabled(ok);
		
		return result;
	}
}

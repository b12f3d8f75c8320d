package callera.sw.editors.scene.joints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import callera.core.lib.joints.CalleraJointDef;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.dg.DialogPanel;

/**
 * What the joint editors share: the name and collide fields of the general panel, and number
 * fields that fall back to the joint's value while their text is not a number.
 */
abstract class JointEditor
{
	protected static final LanguagePack lang = LanguagePack.get();

	private final AutoVerifyField name;
	private final JCheckBox collide = new JCheckBox();

	JointEditor(CalleraJointDef def)
	{
		name = field(def.name);
		collide.setSelected(def.collideConnected);
	}

	public JPanel createGeneralPanel()
	{
		return panel(new Object[] {"globals.name", name, "joint.edit.collide", collide});
	}

	public String getJointName()
	{
		return name.getText();
	}

	public boolean getCollideConnected()
	{
		return collide.isSelected();
	}

	/**
	 * A compact panel with one row per label key and component.
	 */
	protected static JPanel panel(Object[] rows)
	{
		DialogPanel p = new DialogPanel(Theme.DARK_BG_COLOR);
		p.enableCompactMode();

		for(int i = 0; i < rows.length; i += 2)
		{
			if(i > 0)
			{
				p.startRow();
			}

			p.addCompactComponent(lang.get((String) rows[i]), null, (java.awt.Component) rows[i + 1], 10, 5, true, false);
		}

		p.finishBlock(10, 0, true);
		return p;
	}

	protected static AutoVerifyField field(float value)
	{
		return field(String.valueOf(value));
	}

	/**
	 * A text field drawn like the inspector's own.
	 */
	private static AutoVerifyField field(String text)
	{
		AutoVerifyField f = new AutoVerifyField(null, "");
		f.setOpaque(false);
		f.setText(text);
		return f;
	}

	protected static JCheckBox box(boolean value)
	{
		JCheckBox b = new JCheckBox();
		b.setSelected(value);
		return b;
	}

	/**
	 * The field's number, or the fallback while its text is not one.
	 */
	protected static float value(AutoVerifyField field, float fallback)
	{
		try
		{
			return Float.parseFloat(field.getText().trim());
		}
		catch(NumberFormatException e)
		{
			return fallback;
		}
	}
}

package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;

import javax.swing.JTextField;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.lnf.Theme;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.collision.CircleDef;

/**
 * Side panel for a circle collision shape: the top-left x and y of its bounds and its radius
 * (applied with Enter), and the physics controls.
 */
@SuppressWarnings("serial")
public final class CircleEditor extends ShapeEditor implements FieldVerifier
{
	private AutoVerifyField xField, yField, rField;

	public CircleEditor(ShapePane parentPanel, ShapeEntry model)
	{
		this.model = model;
		this.parentPanel = parentPanel;

		DialogPanel panel = new DialogPanel(Theme.BG_COLOR);
		addNameRow(panel);
		xField = addField(panel, lang.get("shape.x"), this, this::apply);
		yField = addField(panel, lang.get("shape.y"), this, this::apply);
		rField = addField(panel, lang.get("shape.r"), this, this::apply);
		panel.finishBlock();
		createPhysics(panel);

		add(panel, BorderLayout.CENTER);
		update();
	}

	private void apply()
	{
		CircleDef c = (CircleDef) model.getShape();
		c.localPosition.x = valueOf(xField);
		c.localPosition.y = valueOf(yField);
		c.radius = valueOf(rField);
	}

	public void update()
	{
		CircleDef c = (CircleDef) model.getShape();
		update(Math.round(c.localPosition.x), Math.round(c.localPosition.y));
		rField.setText(String.valueOf(Math.round(c.radius)));
	}

	public void update(int x, int y)
	{
		xField.setText(String.valueOf(x));
		yField.setText(String.valueOf(y));
	}

	@Override
	protected boolean verify()
	{
		return rField != null && xField.verify() && yField.verify() && rField.verify();
	}

	public boolean verifyText(JTextField field, String text)
	{
		if(rField == null)
		{
			return false;
		}

		boolean result = field == rField.getTextField() ? VerificationHelper.isPositiveInteger(text) : VerificationHelper.isNonNegativeInteger(text);

		for(AutoVerifyField f : new AutoVerifyField[] { xField, yField, rField })
		{
			if(f.getTextField() == field)
			{
				f.setState(result);
			}
		}

		return result;
	}

	public void dispose()
	{
		xField = yField = rField = null;
		dSlider = null;
		sensor = null;
		model = null;
		parentPanel = null;
		removeAll();
		setVisible(false);
	}
}

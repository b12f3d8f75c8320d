package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTextField;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.lnf.Theme;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Side panel for a box collision shape: x, y, width and height (applied with Enter) and the
 * physics controls. The box keeps the vertex order ShapeFactory.createBox2 gives it.
 */
@SuppressWarnings("serial")
public final class BoxEditor extends ShapeEditor implements FieldVerifier
{
	private AutoVerifyField xField, yField, wField, hField;

	public BoxEditor(ShapePane parentPanel, ShapeEntry model)
	{
		this.model = model;
		this.parentPanel = parentPanel;

		DialogPanel panel = new DialogPanel(Theme.BG_COLOR);
		addNameRow(panel);
		xField = addField(panel, lang.get("shape.x"), this, this::apply);
		yField = addField(panel, lang.get("shape.y"), this, this::apply);
		wField = addField(panel, lang.get("shape.w"), this, this::apply);
		hField = addField(panel, lang.get("shape.h"), this, this::apply);
		panel.finishBlock();
		createPhysics(panel);

		add(panel, BorderLayout.CENTER);
		update();
	}

	/**
	 * Makes the box the rectangle the fields give, e.g. 2, 3, 10, 5 gives (2,3) (12,3) (12,8) (2,8).
	 */
	private void apply()
	{
		int x = valueOf(xField), y = valueOf(yField), w = valueOf(wField), h = valueOf(hField);
		List<Vec2> v = ((PolygonDef) model.getShape()).getVertexList();
		v.set(0, new Vec2(x, y));
		v.set(1, new Vec2(x + w, y));
		v.set(2, new Vec2(x + w, y + h));
		v.set(3, new Vec2(x, y + h));
	}

	public void update()
	{
		update(Math.round(ShapeUtil.getX(model)), Math.round(ShapeUtil.getY(model)));
		wField.setText(String.valueOf(Math.round(ShapeUtil.getWidth(model))));
		hField.setText(String.valueOf(Math.round(ShapeUtil.getHeight(model))));
	}

	public void update(int x, int y)
	{
		xField.setText(String.valueOf(x));
		yField.setText(String.valueOf(y));
	}

	@Override
	protected boolean verify()
	{
		return xField != null && xField.verify() && yField.verify() && wField.verify() && hField.verify();
	}

	public boolean verifyText(JTextField field, String text)
	{
		if(hField == null)
		{
			return false;
		}

		boolean sized = field == wField.getTextField() || field == hField.getTextField();
		boolean result = sized ? VerificationHelper.isPositiveInteger(text) : VerificationHelper.isNonNegativeInteger(text);

		for(AutoVerifyField f : new AutoVerifyField[] { xField, yField, wField, hField })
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
		xField = yField = wField = hField = null;
		dSlider = null;
		sensor = null;
		model = null;
		parentPanel = null;
		removeAll();
		setVisible(false);
	}
}

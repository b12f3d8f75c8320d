package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;

import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.ScrollableSizeHint;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.lnf.Theme;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * Side panel for a shape given by numbers: x and y (0 or more) and the sizes the subclass names
 * (1 or more), applied with Enter, then the physics controls.
 */
@SuppressWarnings("serial")
abstract class BoundsShapeEditor extends ShapeEditor implements FieldVerifier
{
	/** x, y and then the sizes; null once disposed. */
	protected AutoVerifyField[] fields;

	protected BoundsShapeEditor(ShapePane parentPanel, ShapeEntry model, String... sizeKeys)
	{
		this.model = model;
		this.parentPanel = parentPanel;

		DialogPanel panel = new DialogPanel(Theme.BG_COLOR);
		addNameRow(panel);
		fields = new AutoVerifyField[2 + sizeKeys.length];

		for(int i = 0; i < fields.length; i++)
		{
			fields[i] = addField(panel, lang.get(i == 0 ? "shape.x" : i == 1 ? "shape.y" : sizeKeys[i - 2]), this, this::apply);
		}

		panel.finishBlock();
		createPhysics(panel);

		// Scrolls up and down only, so the texts still wrap to the side panel's width.
		JXPanel view = new JXPanel(new BorderLayout());
		view.setScrollableHeightHint(ScrollableSizeHint.PREFERRED_STRETCH);
		view.add(panel);
		add(UI.createScrollPane(view), BorderLayout.CENTER);
		update();
	}

	/**
	 * Puts the numbers in the fields into the shape.
	 */
	protected abstract void apply();

	public void update(int x, int y)
	{
		fields[0].setText(String.valueOf(x));
		fields[1].setText(String.valueOf(y));
	}

	/**
	 * Whether all the fields are made and not disposed.
	 */
	private boolean ready()
	{
		return fields != null && fields[fields.length - 1] != null;
	}

	@Override
	protected boolean verify()
	{
		if(!ready())
		{
			return false;
		}

		for(AutoVerifyField f : fields)
		{
			if(!f.verify())
			{
				return false;
			}
		}

		return true;
	}

	public boolean verifyText(JTextField field, String text)
	{
		if(!ready())
		{
			return false;
		}

		boolean place = field == fields[0].getTextField() || field == fields[1].getTextField();
		boolean result = place ? VerificationHelper.isNonNegativeInteger(text) : VerificationHelper.isPositiveInteger(text);

		for(AutoVerifyField f : fields)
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
		fields = null;
		dSlider = null;
		sensor = null;
		model = null;
		parentPanel = null;
		removeAll();
		setVisible(false);
	}
}

package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

/**
 * Side panel that edits the selected collision shape: its place and size (in the subclass) and
 * its physics: friction, bounciness, density and whether it is a sensor. Physics changes go into
 * the shape at once and mark the actor dirty.
 */
@SuppressWarnings("serial")
public abstract class ShapeEditor extends JPanel implements Updateable
{
	protected static final LanguagePack lang = LanguagePack.get();

	protected ShapeEntry model;
	protected ShapePane parentPanel;

	protected JSpinner friction, bounce;
	protected JSlider dSlider;
	protected JRadioButton sensor;

	protected abstract boolean verify();

	protected ShapeEditor()
	{
		setBackground(Theme.APP_COLOR);
		setLayout(new BorderLayout());
	}

	/**
	 * Adds the physics rows in their own blocks after what the panel holds.
	 */
	protected void createPhysics(DialogPanel panel)
	{
		ShapeDef s = model.getShape();

		panel.startBlock();
		friction = panel.createSpinner("res/physics/friction.png", lang.get("shape.fric"), lang.get("shape.fric.info"), 0f, 1f, s.friction, 0.01f, "");
		panel.finishBlock();

		panel.startBlock();
		bounce = panel.createSpinner("res/physics/bounciness.png", lang.get("shape.rest"), lang.get("shape.rest.info"), 0f, 1f, s.restitution, 0.01f, "");
		panel.finishBlock();

		// Density in hundredths: the slider's 10 is a density of 0.1.
		panel.startBlock();
		dSlider = panel.createSlider("res/physics/mini-mass.png", lang.get("shape.density"), lang.get("shape.density.info"), "0", "10", 100, 0, 1000, s.density * 100);
		panel.finishBlock();

		panel.startBlock();
		JRadioButton[] noYes = panel.createCheckbox("res/shape/physics.png", lang.get("shape.sensor"), lang.get("shape.sensor.info"), s.isSensor);
		sensor = noYes[1];
		panel.finishBlock();
		panel.addVerticalGlue();

		friction.addChangeListener(e -> physicsChanged());
		bounce.addChangeListener(e -> physicsChanged());
		dSlider.addChangeListener(e -> physicsChanged());
		noYes[0].addActionListener(e -> physicsChanged());
		sensor.addActionListener(e -> physicsChanged());
	}

	private void physicsChanged()
	{
		save();
		parentPanel.setDirty();
	}

	/**
	 * Writes the physics controls into the shape. Does nothing once disposed.
	 */
	public void save()
	{
		if(model == null || dSlider == null)
		{
			return;
		}

		ShapeDef s = model.getShape();
		s.friction = ((Number) friction.getValue()).floatValue();
		s.restitution = ((Number) bounce.getValue()).floatValue();
		s.density = dSlider.getValue() / 100f;
		s.isSensor = sensor.isSelected();
	}

	/**
	 * A read-only row with the shape's name.
	 */
	protected void addNameRow(DialogPanel panel)
	{
		JTextField name = new JTextField(model.getName());
		name.setEditable(false);
		panel.addTextField(lang.get("shape.name"), name);
	}

	/**
	 * A number field whose value is applied when Enter is pressed, if every field verifies.
	 */
	protected AutoVerifyField addField(DialogPanel panel, String label, FieldVerifier verifier, Runnable apply)
	{
		AutoVerifyField field = new AutoVerifyField(verifier, "");
		panel.addTextField(label, field);

		field.getTextField().registerKeyboardAction(e ->
		{
			if(verify())
			{
				apply.run();
				parentPanel.refreshShape();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		return field;
	}

	protected static int valueOf(AutoVerifyField field)
	{
		return Integer.parseInt(field.getText().trim());
	}
}

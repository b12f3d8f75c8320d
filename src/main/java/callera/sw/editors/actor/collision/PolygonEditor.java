/*
 * Builds the side panel that edits a polygon collision shape. It holds a read-only name field, a
 * button that opens a polygon editor dialog on a copy of the shape, x and y offset fields, and the
 * physics controls added by createPhysics. Each accepted change is written into the shared model,
 * and the parent pane is then asked to refresh. The x and y fields move the shape by the
 * difference from the stored offset, so the stored x and y must follow the shape's actual
 * position.
 */
package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.SW;
import callera.sw.data.EditableAnimation;
import callera.sw.editors.tileset.PolyEditorDialog;
import callera.sw.lnf.Theme;
import callera.sw.util.HTML;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;

public final class PolygonEditor extends ShapeEditor implements FieldVerifier
{
	private AutoVerifyField xField;
	private AutoVerifyField yField;
	
	private AutoVerifyField nameField;	
	private final EditableAnimation anim;
	
	/**
	 * Last applied offset. Pressing Enter translates by the difference from these values, not to
	 * an absolute position.
	 */
	private int x;
	private int y;
	
	public PolygonEditor(ShapePane parentPanel, ShapeEntry model, EditableAnimation anim, int x, int y)
	{
		this.x = x;
		this.y = y;
		this.anim = anim;
		this.model = model;
		this.parentPanel = parentPanel;
		
		setBackground(Theme.APP_COLOR);
		setLayout(new BorderLayout());
		add(createContentPanel(), BorderLayout.CENTER);
	}
	
	/**
	 * After the fields are nulled here, verify and verifyText return false because of their null
	 * checks.
	 */
	public void dispose()
	{
		xField.dispose();
		yField.dispose();
		nameField.dispose();
		
		xField = null;
		yField = null;	
		nameField = null;	
		
		dSlider = null;
		sensor = null;
		model = null;
		parentPanel = null;
		
		removeAll();
		setVisible(false);
	}
	
	@SuppressWarnings("serial")
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.BG_COLOR);
		
		nameField = new AutoVerifyField(this, lang.get("sprite.warning.name"));
		
		nameField.getTextField().setText(lang.get("shape.poly"));
		nameField.getTextField().setText(model.getName());
		nameField.getTextField().setEditable(false);
		nameField.requestFocusInWindow();
		panel.addTextField(lang.get("shape.name"), nameField);
		
		GroupButton builder = new GroupButton(4);
		builder.disableEtching();
		builder.setText(lang.get("tset.poly.edit.title"));
		builder.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Edit a copy so cancelling the dialog leaves the shape untouched
				ShapeEntry copied = model.copy();

				// The dialog gets the current animation frame image along with that image's width
				// and height.
				PolyEditorDialog dg = new PolyEditorDialog
				(
					SW.get(),
					copied,
					false,
					false,					
					anim.getCurrentImage(),
					anim.getCurrentImage().getWidth(null),
					anim.getCurrentImage().getHeight(null),
					false
				);
				
				// A null result leaves the model alone. Otherwise the edited polygon is copied
				// into the existing PolygonDef through set, so the model keeps the same shape
				// object.
				if(dg.getResult() != null)
				{
					((PolygonDef) model.getShape()).set((PolygonDef) dg.getResult().getShape());
					parentPanel.refreshShape();
					revalidate();
					repaint();
				}

				dg.dispose();
			}
		});
		panel.addGenericRow(builder);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("shape.poly.desc")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		panel.addGenericRow(l);
		
		xField = new AutoVerifyField(this, "");
		xField.getTextField().setText(String.valueOf(x));
		
		yField = new AutoVerifyField(this, "");
		yField.getTextField().setText(String.valueOf(y));
		
		panel.addTextField(lang.get("shape.x"), xField);
		panel.addTextField(lang.get("shape.y"), yField);

		xField.getTextField().registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// verify checks all three fields, so an invalid y value also blocks an x change.
				if(verify())
				{
					// For example, with x at 10 and 25 typed, dx is 15. The shape moves right by
					// 15 and x becomes 25, so a second Enter with the same text moves it by 0.
					int dx = Integer.parseInt(xField.getText()) - x;
					x = x + dx; ShapeUtil.translate(model, dx, 0);
					parentPanel.refreshShape();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		yField.getTextField().registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(verify())
				{
					int dy = Integer.parseInt(yField.getText()) - y;
					y = y + dy; ShapeUtil.translate(model, 0, dy);
					parentPanel.refreshShape();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		
		panel.finishBlock();	
		
		createPhysics(panel);
					
		return panel;
	}
	
	/**
	 * Both update methods do nothing, so the offset changes only through Enter in the x and y
	 * fields.
	 */
	public void update() {}
	public void update(int x, int y) {}
	
	@Override
	protected boolean verify()
	{
		// The fields are null before createContentPanel has built them and after dispose.
		if(nameField == null || xField == null || yField == null)
		{
			return false;
		}
		else
		{
			boolean ok = true;
			
			// The && short-circuits, so after the first failing field, the later fields' verify is
			// not called.
			ok = ok && nameField.verify();	
			ok = ok && xField.verify();
			ok = ok && yField.verify();
			
			return ok;
		}
	}

	/**
	 * Finds which field is being checked by comparing it with each wrapped text field, then sets
	 * that field's state indicator. The name must be non-empty, and x and y must be non-negative
	 * integers, so an offset below zero is rejected. An unmatched field returns false.
	 */
	public boolean verifyText(JTextField field, String text)
	{
		boolean result = false;
		
		if(nameField == null || xField == null || yField == null)
		{
			return false;
		}
		
		else if(field.equals(nameField.getTextField()))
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
		
		return result;		
	}
}

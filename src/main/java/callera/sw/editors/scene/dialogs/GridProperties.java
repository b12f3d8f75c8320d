/*
 * Popup dialog for editing the scene canvas grid's cell width, height and color. The constructor
 * snapshots the current grid values, which seed the input fields and let cancel() put them back. A
 * color pick is pushed to the canvas as soon as it is made. Width and height reach the canvas only
 * when Apply passes verify() and calls submit(). Because color changes are live, cancel() also
 * undoes any color already previewed.
 */
package callera.sw.editors.scene.dialogs;

import com.jidesoft.combobox.ColorComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.VerifiedPropertyUpdater;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.LightDialogPanel;
import callera.sw.util.dg.PopupDialog;

public final class GridProperties extends PopupDialog
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	private EditorSceneModel model;
	
	private JTextField widthField;
	private JTextField heightField;
	private ColorComboBox colorPicker;

	/**
	 * Grid values captured when the dialog opens; cancel() restores exactly these, even after live
	 * color changes.
	 */
	private final int oldGridWidth;
	private final int oldGridHeight;
	
	private final Color oldGridColor;
	
	private AbstractButton okButton;

	/**
	 * Returns nothing, so callers cannot reach the dialog after it opens; its results go only into
	 * the model's canvas.
	 */
	public static void show(EditorSceneModel model, Point p)
	{
		new GridProperties(model, p);
	}

	private GridProperties(final EditorSceneModel model, final Point p)
	{
		this.model = model;
		// The snapshot is taken before contentReady() so the fields and the rollback values both
		// hold the grid as it was on opening.
		oldGridWidth = model.getCanvas().getGridWidth();
		oldGridHeight = model.getCanvas().getGridHeight();
		oldGridColor = model.getCanvas().getGridColor();
		
		setBackground(Theme.LIGHT_BUTTON_BAR_START);
		contentReady();
		setLocation(p);
	}
	
	@Override
	public JPanel createContents()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BUTTON_BAR_START);
		panel.setBorder(BorderFactory.createEmptyBorder());
		
		JPanel propPanel = new JPanel();
		propPanel.setLayout(new BorderLayout());
		propPanel.setBackground(Theme.LIGHT_BUTTON_BAR_START);
		propPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,0,0,Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		
		DialogPanel propRightPanel = new LightDialogPanel();
		propRightPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		propPanel.add(propRightPanel, BorderLayout.CENTER);
		
		// Fields start from the snapshot as decimal text, e.g. a grid width of 32 shows "32".
		widthField = new JTextField("" + oldGridWidth);
		// The updater is built only for its effect on widthField; its verify() accepts text that
		// VerificationHelper.isPositiveInteger treats as a positive integer.
		new VerifiedPropertyUpdater(widthField)
		{
			@Override
			protected boolean verify()
			{
				return VerificationHelper.isPositiveInteger(widthField.getText());
			}
		};
		
		propRightPanel.addTextField(lang.get("globals.width"), widthField);
		
		heightField = new JTextField("" + oldGridHeight);
		new VerifiedPropertyUpdater(heightField)
		{
			@Override
			protected boolean verify()
			{
				return VerificationHelper.isPositiveInteger(heightField.getText());
			}
		};
		
		propRightPanel.addTextField(lang.get("globals.height"), heightField);
		
		colorPicker = new ColorComboBox();
		colorPicker.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1));
		colorPicker.setColorValueVisible(false);
		colorPicker.setButtonVisible(false);
		colorPicker.setSelectedColor(oldGridColor);
		
		// Fixing both preferred and maximum size keeps the swatch at 35 by 25 pixels instead of
		// stretching with the layout.
		Dimension d = new Dimension(35, 25);
		colorPicker.setPreferredSize(d);
		colorPicker.setMaximumSize(d);
		
		// Live preview: every color pick goes straight to the canvas, and a null selection is
		// ignored so the grid keeps its previous color.
		colorPicker.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(colorPicker.getSelectedColor() != null)
				{
					model.getCanvas().setGridColor(colorPicker.getSelectedColor());
				}
			}
		});
		
		propRightPanel.addColorPicker(lang.get("globals.color"), colorPicker);
		
		propRightPanel.finishBlock(5, 2, true);
				
		propRightPanel.addFinalRow(new JLabel());

		panel.add(propPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	@Override
	public JPanel createButtonBar()
	{
		okButton = new GroupButton(0);
		okButton.setAction(new AbstractAction(lang.get("globals.apply"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Invalid input leaves the dialog open with nothing applied; submit() runs only
				// when both sizes and the color pass.
				if(verify())
				{
					submit();
				}
			}
		});
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
				
		buttons.setBackground(getBackground());
		// Glue before the button pushes it to the right edge, and the 10-pixel strut keeps it off
		// the border.
		buttons.add(Box.createHorizontalGlue());
		buttons.add(okButton);
		buttons.add(Box.createHorizontalStrut(10));
		return buttons;
	}
	
	@Override
	public void submit()
	{		
		// From the Apply button these parses only see text that verify() accepted as a positive
		// integer, e.g. "16" becomes 16.
		model.getCanvas().setGridWidth(Integer.parseInt(widthField.getText()));
		model.getCanvas().setGridHeight(Integer.parseInt(heightField.getText()));
		model.getCanvas().setGridColor(colorPicker.getSelectedColor());
		
		// The canvas is updated before the superclass completes the submit.
		super.submit();
	}
	
	@Override
	public void cancel()
	{
		// Rolls back width, height and color, including any color already previewed through the
		// picker listener.
		model.getCanvas().setGridWidth(oldGridWidth);
		model.getCanvas().setGridHeight(oldGridHeight);
		model.getCanvas().setGridColor(oldGridColor);
		
		super.cancel();
	}
	
	private boolean verify()
	{
		// Checks run left to right and stop at the first failure; the color is required because
		// submit() writes the selected color directly to the canvas.
		return VerificationHelper.isPositiveInteger(widthField.getText())
			&& VerificationHelper.isPositiveInteger(heightField.getText())
			&& colorPicker.getSelectedColor() != null;
	}
}

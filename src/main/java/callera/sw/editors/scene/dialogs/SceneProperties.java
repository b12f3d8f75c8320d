package callera.sw.editors.scene.dialogs;

import java.awt.BorderLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * The dialog that edits an open scene's name and size.
 */
@SuppressWarnings("serial")
public final class SceneProperties extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	// okButton is set while the super constructor builds the buttons, so it has no initializer.
	private AbstractButton okButton;
	private ScenePropertiesPanel panel;
	private final Game game;
	private final EditorSceneModel model;
	private int result = 1;

	/**
	 * Shows the dialog and waits for it to close. Returns 0 when the changes were applied, 1 when
	 * it was cancelled.
	 */
	public static int showEditSceneDialog(Game game, EditorSceneModel model, SW owner)
	{
		SceneProperties d = new SceneProperties(game, model, owner);
		d.setVisible(true);
		return d.result;
	}

	private SceneProperties(Game game, EditorSceneModel model, SW owner)
	{
		super(owner, lang.get("menu.scene.props"), 420, 260, false);
		this.game = game;
		this.model = model;
		add(createContentPanel(), BorderLayout.CENTER);
	}

	@Override
	public JComponent createContentPanel()
	{
		return panel = new ScenePropertiesPanel(game, model, okButton);
	}

	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		AbstractButton[] okCancel = okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			if(panel.isValidInput())
			{
				panel.apply(model.getCanvas());
				result = 0;
				setVisible(false);
			}
		});

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(okCancel[0]);
		buttons.add(Box.createHorizontalStrut(8));
		buttons.add(okCancel[1]);
		return buttons;
	}

	@Override
	public void cancel()
	{
		result = 1;
		setVisible(false);
	}
}

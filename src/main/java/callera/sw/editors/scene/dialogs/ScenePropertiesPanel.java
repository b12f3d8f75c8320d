/*
 * Serves two callers: given an open scene's model it edits that scene in place, and given a null
 * model it gathers what create() needs to build and save a new one. The fields are built with this
 * panel as their verifier, and verifyText never refuses text; it only turns the shared OK button
 * on or off, so the button's state is the form's verdict. isValidInput re-runs that check so a
 * caller can confirm before apply or create parse the numbers. apply turns the change in size into
 * insert and delete edits gathered in one ResizeScene step.
 */
package callera.sw.editors.scene.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.undo.UndoableEdit;

import callera.core.lib.Game;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.core.lib.scene.TerrainLayer;
import callera.sw.app.center.create.CreateNewPage;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.undo.bounds.DeleteColumn;
import callera.sw.editors.scene.undo.bounds.DeleteRow;
import callera.sw.editors.scene.undo.bounds.InsertColumn;
import callera.sw.editors.scene.undo.bounds.InsertRow;
import callera.sw.editors.scene.undo.bounds.ResizeScene;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.BlendMode;

/**
 * The form for a scene's name and size in tiles. For a new scene (no model given) it also asks
 * for a description and the tile size, and create() makes the scene. OK is enabled while the name
 * is free and the numbers are positive whole numbers.
 */
@SuppressWarnings("serial")
public final class ScenePropertiesPanel extends JPanel implements FieldVerifier, CreateNewPage
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Game game;
	private final EditorSceneModel model;
	/**
	 * Owned by the dialog and only switched on or off here; its enabled state is how this form
	 * reports valid input.
	 */
	private final AbstractButton okButton;

	/**
	 * tileWidth and tileHeight are shown only for a new scene but are checked every time; while
	 * editing they hold the scene's own tile size, so they pass.
	 */
	private final AutoVerifyField name, cols, rows, tileWidth, tileHeight;
	/**
	 * Shown and read only for a new scene.
	 */
	private final JTextField description = new JTextField();

	public ScenePropertiesPanel(Game game, EditorSceneModel model, AbstractButton okButton)
	{
		super(new BorderLayout());
		this.game = game;
		this.model = model;
		this.okButton = okButton;
		setBackground(Theme.LIGHT_BG_COLOR);

		SceneModel s = model == null ? null : model.getModel();
		// Without a scene, tiles start at 32 by 32 pixels.
		int tw = s == null ? 32 : s.getTileWidth();
		int th = s == null ? 32 : s.getTileHeight();
		name = field(s == null ? "" : s.getName());
		// A new scene starts as many whole tiles as fit the game's screen, at least one: a
		// 640-pixel-wide screen gives 640 / 32 = 20 columns, and a 20-pixel one gives 0, raised to
		// 1.
		cols = field(String.valueOf(s == null ? Math.max(1, game.getScreenWidth() / tw) : s.getWidthInTiles()));
		rows = field(String.valueOf(s == null ? Math.max(1, game.getScreenHeight() / th) : s.getHeightInTiles()));
		tileWidth = field(String.valueOf(tw));
		tileHeight = field(String.valueOf(th));

		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		panel.addTextField(lang.get("globals.name"), name);

		if(model == null)
		{
			panel.addTextField(lang.get("forge.spec.desc"), description);
		}

		String tiles = " (" + lang.get("tools.tiles") + ")";
		panel.addTextField(lang.get("globals.width") + tiles, cols);
		panel.addTextField(lang.get("globals.height") + tiles, rows);

		// An open scene's tile size cannot be changed from this form.
		if(model == null)
		{
			panel.addTextField(lang.get("tools.tiles") + ": " + lang.get("globals.width"), tileWidth);
			panel.addTextField(lang.get("tools.tiles") + ": " + lang.get("globals.height"), tileHeight);
		}

		panel.finishBlock();
		add(panel, BorderLayout.NORTH);
		// Checks the starting texts so OK matches them from the start; for a new scene the name is
		// empty, so OK begins disabled.
		name.verify();
	}

	private AutoVerifyField field(String text)
	{
		AutoVerifyField f = new AutoVerifyField(16, this, "");
		f.setText(text);
		return f;
	}

	/**
	 * One more than the highest scene ID of the game.
	 */
	public static int nextSceneID(Game game)
	{
		// Starting at -1 gives 0 for a game with no scenes; with IDs 0, 3 and 5 the result is 6,
		// and gaps below the highest ID are not reused.
		int ID = -1;

		for(SceneModel s : game.getScenes())
		{
			ID = Math.max(ID, s.getID());
		}

		return ID + 1;
	}

	/**
	 * Always returns true; the arguments are not read, which is why isValidInput can pass nulls.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		// Giving the fields their first texts calls this before the last one is made.
		if(tileHeight == null)
		{
			return true;
		}

		String n = name.getText().trim();
		SceneModel other = game.getSceneByName(n);
		// The trimmed name must be non-empty and not belong to another scene; when editing, the
		// scene's own current name counts as free, so keeping it passes.
		boolean ok = !n.isEmpty() && (other == null || (model != null && other == model.getModel()));

		for(AutoVerifyField f : new AutoVerifyField[] {cols, rows, tileWidth, tileHeight})
		{
			// All four numbers must be positive integers, including the hidden tile-size fields
			// while editing.
			ok &= VerificationHelper.isPositiveInteger(f.getText());
		}

		okButton.setEnabled(ok);
		return true;
	}

	public boolean isValidInput()
	{
		// Re-checks the current texts instead of trusting the button's last state.
		verifyText(null, null);
		return okButton.isEnabled();
	}

	/**
	 * Gives the open scene the name and size entered. A size change is one step of the history:
	 * the tiles past a new, smaller edge are deleted with it.
	 */
	public void apply(Designer canvas)
	{
		SceneModel s = model.getModel();
		// The rename is applied directly, outside the edits gathered below.
		s.setName(name.getText().trim());

		// Both differences are taken before any edit runs: going from 20 to 15 columns gives dc =
		// -5, and a positive value means columns are added.
		int dc = Integer.parseInt(cols.getText()) - s.getWidthInTiles();
		int dr = Integer.parseInt(rows.getText()) - s.getHeightInTiles();
		ResizeScene action = new ResizeScene(canvas, lang.get("menu.scene.props"));

		if(dc < 0)
		{
			// For dc = -5 on a 20-column scene with 32-pixel tiles, the cleared strip starts at x
			// = 15 * 32 = 480 and is 160 pixels wide over the full height; its contents are
			// deleted into the same step before columns 15 to 19 go.
			clear(canvas, action, new Rectangle((s.getWidthInTiles() + dc) * s.getTileWidth(), 0, -dc * s.getTileWidth(), s.getHeight()));
			add(action, new DeleteColumn(canvas, model, s.getWidthInTiles() + dc, -dc));
		}

		else if(dc > 0)
		{
			// New columns go after the last one, at the old width in tiles.
			add(action, new InsertColumn(canvas, model, s.getWidthInTiles(), dc));
		}

		if(dr < 0)
		{
			// Rows are handled like columns, along the bottom edge.
			clear(canvas, action, new Rectangle(0, (s.getHeightInTiles() + dr) * s.getTileHeight(), s.getWidth(), -dr * s.getTileHeight()));
			add(action, new DeleteRow(canvas, model, s.getHeightInTiles() + dr, -dr));
		}

		else if(dr > 0)
		{
			add(action, new InsertRow(canvas, model, s.getHeightInTiles(), dr));
		}

		action.end();

		// With no size change and nothing cleared, the step is only committed if it still reports
		// itself significant.
		if(action.isSignificant())
		{
			canvas.getUndoManager().commitEdit(action);
		}
	}

	/**
	 * A null edit means nothing lay in the region, so nothing is recorded; the selection is
	 * dropped afterwards either way.
	 */
	private static void clear(Designer canvas, ResizeScene action, Rectangle r)
	{
		canvas.getSelectionController().selectAllInRegion(r, false);
		UndoableEdit delete = canvas.getSelectionController().deleteSelection(false, true, false);
		canvas.getSelectionController().deselect();

		if(delete != null)
		{
			action.addEdit(delete);
		}
	}

	private static void add(ResizeScene action, UndoableEdit edit)
	{
		// redo() is what performs the change, so each edit takes effect before it joins the step.
		edit.redo();
		action.addEdit(edit);
	}

	/**
	 * Makes the new scene: white, with one empty tile layer, written to the game's files and
	 * added to the game. It is read from those files when opened.
	 */
	@Override
	public Object create()
	{
		int tw = Integer.parseInt(tileWidth.getText());
		int th = Integer.parseInt(tileHeight.getText());
		// Pixel size is tiles times tile size: 20 columns of 32 pixels make 640.
		int width = Integer.parseInt(cols.getText()) * tw;
		int height = Integer.parseInt(rows.getText()) * th;
		int ID = nextSceneID(game);
		String sceneName = name.getText().trim();

		HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
		// The white colour background is stored under key -1 with ID -1, and it is the only entry
		// in this map.
		layers.put(-1, new BackgroundLayer(-1, "", -1, 100, BlendMode.Normal, 1, 1, true, true,
				new ColorBackground(Color.WHITE, false), false));

		SceneModel s = new SceneModel(ID, sceneName);
		// The values after the 1 are a position one tile before the origin and a size two tiles
		// larger than the scene: for 640 by 480 with 32-pixel tiles, -32, -32, 704 and 544.
		s.loadData(ID, sceneName, description.getText().trim(), "standard", width, height, 1, -tw, -th, width + 2 * tw,
				height + 2 * th, tw, th, 0, "", 0, true, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
				layers, new HashMap<>(), new ArrayList<>(), 0, 0, -1);
		s.setTerrain(Terrain.createTerrainWithExistingData(new HashMap<Integer, TerrainLayer>()));

		// Written while its data is loaded, then unloaded before it joins the game.
		SceneWriter.write(new EditorSceneModel(null, s), game);
		s.unload();
		game.addScene(s);
		return s;
	}

	@Override
	public void assignFocus()
	{
		name.getTextField().requestFocusInWindow();
	}
}

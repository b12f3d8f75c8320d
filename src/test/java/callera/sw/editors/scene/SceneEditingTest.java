package callera.sw.editors.scene;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.io.File;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.TileAnimation;
import callera.sw.editors.scene.Tools.Tool;
import callera.sw.editors.scene.inspector.InspectorPane;
import callera.sw.editors.scene.inventory.InventoryPane;
import callera.sw.editors.scene.layers.LayerPane;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.ScenePalette;
import callera.sw.editors.scene.palette.TileBrush;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.util.Locations;
import callera.sw.util.gfx.BlendMode;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * The scene canvas as the scene editor builds it, driven by mouse events and menu steps, on a 10
 * by 8 scene of 32 pixel tiles with one tile layer.
 */
public class SceneEditingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Game game;
	private ScenePalette palette;
	private Designer d;
	private EditorSceneModel m;
	private EditableTile grass, rock;

	@Before
	public void openScene() throws Exception
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
		game = GameTest.newGame("Scenes");
		game.loadNew();
		EditableTileset tileset = new EditableTileset(Reference.createReference(game.getNextResourceID()));
		grass = new EditableTile(tileset, 1, new TileAnimation(tileset, 1));
		rock = new EditableTile(tileset, 2, new TileAnimation(tileset, 2));
		tileset.addTile(grass);
		tileset.addTile(rock);
		game.addResource(tileset);

		HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
		layers.put(-1, new BackgroundLayer(-1, "", -1, 100, BlendMode.Normal, 1, 1, true, true,
			new ColorBackground(Color.WHITE, false), false));
		final SceneModel scene = new SceneModel(0, "Level");
		scene.loadData(0, "Level", "", "standard", 320, 256, 1, -32, -32, 384, 320, 32, 32, 32, "1", 0, true,
			new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), layers, new HashMap<>(),
			new ArrayList<>(), 0, 0, -1);
		scene.setTerrain(Terrain.createTerrainWithExistingData(new HashMap<>()));

		edt(() ->
		{
			palette = new ScenePalette(null, scene);
			d = new Designer(null, scene, palette, null, null, null);
			new LayerPane(d);
			new InventoryPane(d.getModel());
		});
		m = d.getModel();
	}

	@After
	public void closeGame() throws Exception
	{
		// The inventory lists the scene again on the event thread; that happens before the game goes.
		edt(() -> {});
		Game.setCurrentGame(null);
	}

	private static void edt(Runnable r) throws Exception
	{
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch(InvocationTargetException e)
		{
			if(e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	/**
	 * A mouse event at a point of the scene; the canvas shows the scene from -32, -32 at zoom 1.
	 */
	private void mouse(int id, int x, int y)
	{
		MouseEvent e = new MouseEvent(d, id, 0, id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x + 32,
			y + 32, 1, false, MouseEvent.BUTTON1);

		if(id == MouseEvent.MOUSE_PRESSED)
			d.mousePressed(e);
		else if(id == MouseEvent.MOUSE_DRAGGED)
			d.mouseDragged(e);
		else
			d.mouseReleased(e);
	}

	/**
	 * Presses in the middle of one cell, drags to the middle of another and lets go.
	 */
	private void drag(int col1, int row1, int col2, int row2)
	{
		mouse(MouseEvent.MOUSE_PRESSED, col1 * 32 + 8, row1 * 32 + 8);
		mouse(MouseEvent.MOUSE_DRAGGED, col2 * 32 + 8, row2 * 32 + 8);
		mouse(MouseEvent.MOUSE_RELEASED, col2 * 32 + 8, row2 * 32 + 8);
	}

	private Layer layer()
	{
		return (Layer) m.getLayer(d.getWorkingLayer());
	}

	private EditableTile tile(int col, int row)
	{
		TileSelection t = layer().getTileAt(col, row);
		return t == null ? null : t.getTile();
	}

	private int count(EditableTile t)
	{
		int n = 0;
		for(int col = 0; col < layer().getWidthInTiles(); col++)
			for(int row = 0; row < layer().getHeightInTiles(); row++)
				n += tile(col, row) == t ? 1 : 0;
		return n;
	}

	/**
	 * Pencil strokes, rectangles and eraser strokes each undo and redo as one step.
	 */
	@Test
	public void paintToolsUndoAndRedoAsOneStep() throws Exception
	{
		edt(() ->
		{
			palette.setBrush(new TileBrush(1, 1, Arrays.asList(grass)));
			d.useTool(Tool.PENCIL);
			drag(0, 2, 3, 2);
			assertEquals(4, count(grass));

			d.useTool(Tool.RECTANGLE);
			drag(5, 1, 7, 3);
			assertEquals(13, count(grass));
			assertSame(grass, tile(6, 2));

			d.useTool(Tool.ERASER);
			drag(1, 2, 1, 2);
			assertNull(tile(1, 2));

			d.getUndoManager().undo();
			assertSame(grass, tile(1, 2));
			d.getUndoManager().undo();
			assertEquals(4, count(grass));
			d.getUndoManager().undo();
			assertEquals(0, count(grass));

			d.getUndoManager().redo();
			d.getUndoManager().redo();
			assertEquals(13, count(grass));
		});
	}

	/**
	 * A fill spreads over the cells holding what the clicked cell holds, stops at other tiles and
	 * at the scene's edges, and is undone as one step.
	 */
	@Test
	public void floodFillStaysInsideItsArea() throws Exception
	{
		edt(() ->
		{
			for(int row = 0; row < 8; row++)
				m.setTileAt(d.getWorkingLayer(), 3, row, rock, (short) 0, false);

			palette.setBrush(new TileBrush(1, 1, Arrays.asList(grass)));
			d.useTool(Tool.FILL);
			drag(1, 1, 1, 1);
			assertEquals(24, count(grass));
			assertNull(tile(4, 0));
			assertEquals(8, count(rock));

			d.useTool(Tool.FILL);
			drag(3, 5, 3, 5);
			assertEquals(0, count(rock));
			assertEquals(32, count(grass));

			d.getUndoManager().undo();
			d.getUndoManager().undo();
			assertEquals(0, count(grass));
			assertEquals(8, count(rock));
		});
	}

	/**
	 * A new layer goes in front; deleting it takes its tiles along, and undo brings both back in
	 * its place. Undoing a delete gives the layer's handle colour back only once, so two new
	 * layers then get different colours.
	 */
	@Test
	public void deletedLayersComeBackInPlace() throws Exception
	{
		edt(() ->
		{
			LayerPane table = m.getTable();
			int back = d.getWorkingLayer();
			m.addTileLayer();
			int front = d.getWorkingLayer();
			assertNotEquals(back, front);
			assertEquals(front, table.getTopLayer(true).getID());
			assertEquals(back, table.getLayerBelow(front, true).getID());
			assertTrue(m.getLayer(front).getZOrder() < m.getLayer(back).getZOrder());

			m.setTileAt(front, 2, 2, rock, (short) 0, false);
			table.selectLayer(front);
			table.deleteLayer();
			assertNull(m.getLayer(front));
			assertEquals(back, table.getTopLayer(true).getID());

			d.getUndoManager().undo();
			assertEquals(front, table.getTopLayer(true).getID());
			assertSame(rock, ((Layer) m.getLayer(front)).getTileAt(2, 2).getTile());

			d.getUndoManager().undo();
			assertNull(m.getLayer(front));
			assertEquals(1, m.getNumTileLayers());

			// Nine handle colours; with one layer for each, every colour is used once.
			for(int i = 0; i < 8; i++)
				m.addTileLayer();
			table.selectLayer(d.getWorkingLayer());
			table.deleteLayer();
			d.getUndoManager().undo();

			m.addTileLayer();
			Color first = ((Layer) m.getLayer(d.getWorkingLayer())).getHandleColor();
			m.addTileLayer();
			assertNotEquals(first, ((Layer) m.getLayer(d.getWorkingLayer())).getHandleColor());
		});
	}

	/**
	 * Inserting a row or column moves what lies past it; deleting one removes what lies on it and
	 * moves the rest back. Undo restores the size and every tile.
	 */
	@Test
	public void rowsAndColumnsInsertAndDelete() throws Exception
	{
		edt(() ->
		{
			int l = d.getWorkingLayer();
			m.setTileAt(l, 2, 1, grass, (short) 0, false);
			m.setTileAt(l, 5, 1, rock, (short) 0, false);

			m.insertColumn(1, 1, null);
			m.insertRow(0, 2, null);
			assertEquals(11, m.getModel().getWidthInTiles());
			assertEquals(10, m.getModel().getHeightInTiles());
			assertSame(grass, tile(3, 3));
			assertSame(rock, tile(6, 3));
			assertNull(tile(2, 1));

			d.getUndoManager().undo();
			d.getUndoManager().undo();
			assertEquals(320, m.getWidth());
			assertEquals(256, m.getHeight());
			assertSame(grass, tile(2, 1));

			m.deleteColumn(2, 1, null);
			assertEquals(9, m.getModel().getWidthInTiles());
			assertEquals(0, count(grass));
			assertSame(rock, tile(4, 1));

			d.getUndoManager().undo();
			assertEquals(10, m.getModel().getWidthInTiles());
			assertSame(grass, tile(2, 1));
			assertSame(rock, tile(5, 1));
		});
	}

	/**
	 * Actors placed with the pencil can be moved, sent to another layer and deleted, each step
	 * undone; deleting an actor takes its joints along and undo brings them back.
	 */
	@Test
	public void actorsMoveReorderAndDeleteWithTheirJoints() throws Exception
	{
		final IActorType hero = IActorType.createNewActorType(game);
		game.addResource(hero);

		edt(() ->
		{
			int back = d.getWorkingLayer();
			m.addTileLayer();
			int front = d.getWorkingLayer();
			palette.setBrush(new ActorBrush(hero));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			drag(6, 2, 6, 2);
			assertEquals(2, m.getActors().size());
			ActorSelection a = m.getActorsInLayer(front).get(0);
			int x = a.getX();

			d.useTool(Tool.STICK);
			drag(2, 2, 6, 2);
			assertEquals(1, m.getJoints().size());

			d.useTool(Tool.SELECT);
			d.getSelectionController().select(a);
			d.getSelectionController().moveSelectionOld(1, 0, true, true);
			assertEquals(x + 32, m.getActor(a.getActor().getID()).getX());
			d.getSelectionController().select(m.getActor(a.getActor().getID()));
			d.getSelectionController().moveBack();
			assertEquals(back, m.getActor(a.getActor().getID()).getLayerID());

			d.getSelectionController().select(m.getActor(a.getActor().getID()));
			d.getSelectionController().deleteSelection();
			assertEquals(1, m.getActors().size());
			assertTrue(m.getJoints().isEmpty());

			d.getUndoManager().undo();
			assertEquals(1, m.getJoints().size());
			assertEquals(back, m.getActor(a.getActor().getID()).getLayerID());
			d.getUndoManager().undo();
			d.getUndoManager().undo();
			assertEquals(front, m.getActor(a.getActor().getID()).getLayerID());
			assertEquals(x, m.getActor(a.getActor().getID()).getX());
		});
	}

	/**
	 * The inspector shows a hinge's angle limits and a slider's travel limits, and stores them back
	 * the same way round when the selection moves on.
	 */
	@Test
	public void jointInspectorKeepsLimitsTheRightWayRound() throws Exception
	{
		final IActorType hero = IActorType.createNewActorType(game);
		game.addResource(hero);
		final RevoluteJointDef hinge = new RevoluteJointDef();
		final PrismaticJointDef slider = new PrismaticJointDef();

		edt(() ->
		{
			palette.setBrush(new ActorBrush(hero));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			int actor = m.getActors().iterator().next().getActor().getID();
			hinge.initialize(actor, -1);
			hinge.name = "Hinge";
			hinge.lowerAngle = -10;
			hinge.upperAngle = 20;
			m.addJoint(hinge, false);
			slider.initialize(actor, -1);
			slider.name = "Slider";
			slider.lowerTranslation = -5;
			slider.upperTranslation = 50;
			m.addJoint(slider, false);
		});
		edt(() ->
		{
			SW.get();
			if(Actions.getAction("actor.snippet.instance.add") == null)
				Actions.loadActions();
			InspectorPane inspector = new InspectorPane(m);
			inspector.setCurrentSelection(m.getJointSelection(hinge.ID));
			inspector.setCurrentSelection(m.getJointSelection(slider.ID));
			inspector.setCurrentSelection(null);
		});

		assertEquals(-10, hinge.lowerAngle, 0);
		assertEquals(20, hinge.upperAngle, 0);
		assertEquals(-5, slider.lowerTranslation, 0);
		assertEquals(50, slider.upperTranslation, 0);
	}

	/**
	 * A scene saved from the canvas opens again with the same layers, tiles and regions.
	 */
	@Test
	public void savedSceneOpensAgainTheSame() throws Exception
	{
		new File(Locations.getGameLocation(game) + Locations.SCENES).mkdirs();

		edt(() ->
		{
			palette.setBrush(new TileBrush(1, 1, Arrays.asList(grass)));
			d.useTool(Tool.PENCIL);
			drag(1, 1, 1, 1);
			m.addTileLayer();
			d.workWithRegions();
			d.useTool(Tool.BOX_REGION);
			drag(1, 1, 3, 2);
			assertEquals(1, m.getRegions().size());
			SceneWriter.write(m, game);
		});

		final SceneModel again = new SceneModel(0, "Level");
		SceneReader.read(game, again);

		edt(() ->
		{
			EditorSceneModel reopened = new Designer(null, again, new ScenePalette(null, again), null, null, null).getModel();
			assertEquals(2, reopened.getNumTileLayers());
			assertSame(grass, ((Layer) reopened.getLayer(0)).getTileAt(1, 1).getTile());
			assertNull(((Layer) reopened.getLayer(1)).getTileAt(1, 1));
			Region r = reopened.getRegions().iterator().next();
			assertEquals(40, r.getX());
			assertEquals(64, r.getWidth());
			assertEquals(32, r.getHeight());
		});
	}
}

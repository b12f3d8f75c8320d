package callera.sw.editors.scene;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.GameTest;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.data.TileAnimation;
import callera.sw.editors.scene.Tools.Tool;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;
import callera.sw.editors.scene.inspector.InspectorPane;
import callera.sw.editors.scene.inventory.InventoryPane;
import callera.sw.editors.scene.layers.LayerPane;
import callera.sw.editors.scene.layers.LayerRow;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.ActorPanel;
import callera.sw.editors.scene.palette.ScenePalette;
import callera.sw.editors.scene.palette.TileBrush;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.loc.LanguagePack;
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
	 * The inspector of the scene, as the scene editor adds it beside the canvas.
	 */
	private InspectorPane inspector()
	{
		SW.get();
		if(Actions.getAction("actor.snippet.instance.add") == null)
			Actions.loadActions();
		return new InspectorPane(m);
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

	/**
	 * The components of a type inside c, in the order they were added.
	 */
	private static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();

		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
			{
				found.add(type.cast(child));
			}

			if(child instanceof Container)
			{
				found.addAll(all((Container) child, type));
			}
		}

		return found;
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
	 * Undoing a stroke of a two-wide brush puts back each cell's own tile, also where the stroke
	 * reaches an odd column.
	 */
	@Test
	public void wideBrushUndoPutsEachTileBack() throws Exception
	{
		edt(() ->
		{
			m.setTileAt(d.getWorkingLayer(), 1, 1, grass, (short) 0, false);
			m.setTileAt(d.getWorkingLayer(), 2, 1, rock, (short) 0, false);
			palette.setBrush(new TileBrush(2, 1, Arrays.asList(grass, grass)));
			d.useTool(Tool.PENCIL);
			drag(0, 1, 1, 1);
			assertEquals(3, count(grass));

			d.getUndoManager().undo();
			assertNull(tile(0, 1));
			assertSame(grass, tile(1, 1));
			assertSame(rock, tile(2, 1));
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
			InspectorPane inspector = inspector();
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

	/**
	 * An eraser stroke clears every cell between the points the mouse reports, however fast it
	 * moves.
	 */
	@Test
	public void aFastEraserStrokeLeavesNoGaps() throws Exception
	{
		edt(() ->
		{
			for(int col = 0; col < 10; col++)
				m.setTileAt(d.getWorkingLayer(), col, 3, rock, (short) 0, false);

			palette.setBrush(new TileBrush(1, 1, Arrays.asList(grass)));
			d.useTool(Tool.ERASER);
			drag(1, 3, 8, 3);
			assertEquals(2, count(rock));
			assertSame(rock, tile(9, 3));

			d.getUndoManager().undo();
			assertEquals(10, count(rock));
		});
	}

	/**
	 * The row and column tools act on the row or column clicked; past the scene's edge only an
	 * insert right after the last one does something.
	 */
	@Test
	public void rowAndColumnToolsStayInsideTheScene() throws Exception
	{
		edt(() ->
		{
			d.useTool(Tool.DELETE_ROW);
			drag(0, 2, 0, 2);
			assertEquals(7, m.getModel().getHeightInTiles());
			drag(0, 7, 0, 7);
			drag(0, -1, 0, -1);
			assertEquals(7, m.getModel().getHeightInTiles());

			d.useTool(Tool.INSERT_COLUMN);
			drag(11, 0, 11, 0);
			assertEquals(10, m.getModel().getWidthInTiles());
			drag(10, 0, 10, 0);
			assertEquals(11, m.getModel().getWidthInTiles());
		});
	}

	/**
	 * With effects on, faded layers and their rotated actors are drawn through the layer's blend
	 * mode, on the screen as well, where Java2D cannot read back the pixels beneath.
	 */
	@Test
	public void effectsDrawFadedLayersOnTheScreen() throws Exception
	{
		final IActorType hero = IActorType.createNewActorType(game);
		game.addResource(hero);

		edt(() ->
		{
			palette.setBrush(new ActorBrush(hero));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			m.getActors().iterator().next().getActor().setAngle(30);
			layer().setBlendMode(BlendMode.Multiply);
			d.workWithJoints();
			d.setEffectsState(true);

			JScrollPane pane = new JScrollPane(d);
			d.setViewport(pane.getViewport());
			JFrame f = new JFrame();
			f.add(pane);
			f.setSize(400, 300);
			f.setVisible(true);

			try
			{
				d.paint(d.getGraphics());
			}
			finally
			{
				f.dispose();
			}
		});
	}

	/**
	 * An actor type listed again in the palette while its actor list is shown is laid out in the
	 * new list at once, not only after some later layout.
	 */
	@Test
	public void paletteListsANewActorTypeAtOnce() throws Exception
	{
		final JFrame f = new JFrame();

		try
		{
			edt(() ->
			{
				palette.showActors();
				f.add(palette);
				f.setSize(300, 400);
				f.setVisible(true);
			});
			// The window settles on the screen before the list is made again.
			Thread.sleep(500);
			edt(() -> {});
			game.addResource(IActorType.createNewActorType(game));
			edt(() -> palette.refreshActors());
			edt(() ->
			{
				ActorPanel list = all(palette, ActorPanel.class).get(0);
				assertEquals(1, list.getModel().getSize());
				assertNotEquals(0, list.getWidth());
			});
		}
		finally
		{
			edt(f::dispose);
		}
	}

	/**
	 * The inspector shows the layer an actor is on, also when the same actor is chosen again after
	 * it was sent to another layer.
	 */
	@Test
	public void inspectorFollowsAnActorToAnotherLayer() throws Exception
	{
		final IActorType hero = IActorType.createNewActorType(game);
		game.addResource(hero);

		edt(() ->
		{
			palette.setBrush(new ActorBrush(hero));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			m.addTileLayer();
		});
		edt(() ->
		{
			InspectorPane inspector = inspector();
			ActorSelection a = m.getActors().iterator().next();
			d.useTool(Tool.SELECT);
			d.getSelectionController().select(a);
			inspector.setCurrentSelection(a);
			d.getSelectionController().moveForward();
			inspector.setCurrentSelection(a);
			assertSame(m.getLayer(a.getLayerID()), all(inspector, JComboBox.class).get(0).getSelectedItem());
			assertNotEquals(0, a.getLayerID());
		});
	}

	/**
	 * Choosing an actor again keeps the values it holds for its actor type's event snippet.
	 */
	@Test
	public void inspectorKeepsTheActorsEventSnippetValues() throws Exception
	{
		final IActorType hero = IActorType.createNewActorType(game);
		ISnippet events = new ISnippet(game.getNextSnippetID(), "ActorEvents_" + hero.getID(), "scripts.ActorEvents_" + hero.getID(), -1, "",
			false, -1, 0, ISnippet.SnippetType.ACTOR, false, -1, true, false, "scripts.");
		events.setAttachedEvent(true);
		game.getSnippetList().put(events.getID(), events);
		hero.setEventSnippetID(events.getID());
		game.addResource(hero);

		edt(() ->
		{
			palette.setBrush(new ActorBrush(hero));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			drag(5, 5, 5, 5);
		});
		edt(() ->
		{
			InspectorPane inspector = inspector();
			List<ActorSelection> placed = new ArrayList<ActorSelection>(m.getActors());
			ActorSelection a = placed.get(0), b = placed.get(1);
			inspector.setCurrentSelection(a);
			a.getActor().getSnippets().get(events.getID()).setValue(1, "7");
			inspector.setCurrentSelection(b);
			inspector.setCurrentSelection(a);
			assertEquals("7", a.getActor().getSnippets().get(events.getID()).getValue(1));
		});
	}

	/**
	 * An actor type made on the dashboard, with a 32x48 frame added and not saved yet, is placed at
	 * the frame's size, and a click on its lower part selects it.
	 */
	@Test
	public void unsavedActorTypeIsPlacedAtItsFrameSize() throws Exception
	{
		final IActorType box = IActorType.createNewActorType(game);
		EditableSprite sprite = new EditableSprite(Reference.createReference(game.getNextResourceID()));
		EditableAnimation look = new EditableAnimation(sprite, sprite.getNextID());
		look.addFrame(new Frame(new BufferedImage(32, 48, BufferedImage.TYPE_INT_ARGB)), Scale.X1);
		sprite.addAnimation(look);
		sprite.setDefaultAnimation(look.getID());
		box.setSprite(sprite);
		game.addResource(box);

		edt(() ->
		{
			palette.setBrush(new ActorBrush(box));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			ActorSelection placed = m.getActors().iterator().next();
			assertEquals(32, placed.getWidth());
			assertEquals(48, placed.getHeight());

			d.useTool(Tool.SELECT);
			mouse(MouseEvent.MOUSE_PRESSED, placed.getX() + 16, placed.getY() + 40);
			mouse(MouseEvent.MOUSE_RELEASED, placed.getX() + 16, placed.getY() + 40);
			assertEquals(placed.getActor().getID(), ((ActorSelection) d.getSelectionController().getCurrentSelection()).getActor().getID());
		});
	}

	/**
	 * The layer list's buttons and rows reorder layers, lock one against painting, hide it and
	 * rename it.
	 */
	@Test
	public void layerListReordersLocksHidesAndRenames() throws Exception
	{
		edt(() -> m.addTileLayer());
		// The inventory lists the new layer on the event thread.
		edt(() ->
		{
			inspector();
			LanguagePack lang = LanguagePack.get();
			LayerPane table = m.getTable();
			int front = d.getWorkingLayer();
			int back = table.getLayerBelow(front, true).getID();

			for(JButton b : all(table, JButton.class))
				if(lang.get("scene.layer.down").equals(b.getToolTipText()))
					b.doClick();

			assertEquals(back, table.getTopLayer(true).getID());
			assertTrue(m.getLayer(back).getZOrder() < m.getLayer(front).getZOrder());

			LayerRow row = null;
			for(LayerRow r : all(table, LayerRow.class))
				row = r.getLayer().getID() == front ? r : row;
			List<JCheckBox> boxes = all(row, JCheckBox.class);

			boxes.get(1).doClick();
			palette.setBrush(new TileBrush(1, 1, Arrays.asList(grass)));
			d.useTool(Tool.PENCIL);
			drag(1, 1, 1, 1);
			assertTrue(m.getLayer(front).isLocked());
			assertEquals(0, count(grass));

			boxes.get(0).doClick();
			assertFalse(m.getLayer(front).isVisible());

			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			JTextField name = all(row, JTextField.class).get(0);
			name.setText("Clouds");
			name.postActionEvent();
			assertEquals("Clouds", m.getLayer(front).getName());
		});
	}

	/**
	 * Scene properties resize the scene as one step, dropping the tiles past a new edge; the same
	 * form without a scene makes a new one in the game's files.
	 */
	@Test
	public void scenePropertiesResizeAndCreate() throws Exception
	{
		new File(Locations.getGameLocation(game) + Locations.SCENES).mkdirs();

		edt(() ->
		{
			m.setTileAt(d.getWorkingLayer(), 9, 7, rock, (short) 0, false);
			m.setTileAt(d.getWorkingLayer(), 1, 1, grass, (short) 0, false);
			JButton ok = new JButton();
			ScenePropertiesPanel props = new ScenePropertiesPanel(game, m, ok);
			List<JTextField> fields = all(props, JTextField.class);
			fields.get(1).setText("8");
			fields.get(2).setText("12");
			assertTrue(props.isValidInput());
			props.apply(d);
			assertEquals(8, m.getModel().getWidthInTiles());
			assertEquals(12, m.getModel().getHeightInTiles());
			assertEquals(0, count(rock));
			assertSame(grass, tile(1, 1));

			d.getUndoManager().undo();
			assertEquals(10, m.getModel().getWidthInTiles());
			assertEquals(8, m.getModel().getHeightInTiles());
			assertSame(rock, tile(9, 7));

			ScenePropertiesPanel create = new ScenePropertiesPanel(game, null, ok);
			assertFalse(create.isValidInput());
			all(create, JTextField.class).get(0).setText("Second");
			assertTrue(create.isValidInput());
			SceneModel made = (SceneModel) create.create();
			assertSame(made, game.getSceneByName("Second"));
			assertTrue(new File(Locations.getGameLocation(game) + Locations.getSceneHeaderLocation(made.getID())).exists());
		});
	}

	/**
	 * Circle and polygon regions and terrain regions of each shape are drawn with their tools; a
	 * polygon closes on a click at its first point.
	 */
	@Test
	public void regionsAndTerrainRegionsOfEveryShape() throws Exception
	{
		edt(() ->
		{
			d.workWithRegions();
			d.useTool(Tool.CIRCLE_REGION);
			drag(1, 1, 3, 3);
			d.useTool(Tool.POLY_REGION);
			for(int[] p : new int[][] {{5, 1}, {8, 1}, {8, 4}, {5, 1}})
				drag(p[0], p[1], p[0], p[1]);

			d.workWithTerrainRegions();
			for(Tool t : new Tool[] {Tool.BOX_TERRAIN, Tool.CIRCLE_TERRAIN})
			{
				d.useTool(t);
				drag(1, 5, 2, 6);
			}
			d.useTool(Tool.POLY_TERRAIN);
			for(int[] p : new int[][] {{5, 5}, {8, 5}, {8, 7}, {5, 5}})
				drag(p[0], p[1], p[0], p[1]);

			HashSet<String> types = new HashSet<String>();
			for(Region r : m.getRegions())
				types.add(r.getType());
			assertEquals(new HashSet<String>(Arrays.asList("circle", "poly")), types);
			types.clear();
			for(TerrainRegion r : m.getTerrainRegions())
				types.add(r.getType());
			assertEquals(new HashSet<String>(Arrays.asList("box", "circle", "poly")), types);

			d.getUndoManager().undo();
			assertEquals(2, m.getTerrainRegions().size());
		});
	}

	/**
	 * A hinge joins the actor clicked to the one under it; a slider on a lone actor joins it to
	 * the world.
	 */
	@Test
	public void hingeAndSliderJoinTheActorsClicked() throws Exception
	{
		final IActorType hero = IActorType.createNewActorType(game);
		game.addResource(hero);

		edt(() ->
		{
			palette.setBrush(new ActorBrush(hero));
			d.useTool(Tool.PENCIL);
			drag(2, 2, 2, 2);
			drag(2, 2, 2, 2);
			drag(6, 2, 6, 2);
			d.workWithJoints();
			d.useTool(Tool.HINGE);
			drag(2, 2, 2, 2);
			d.useTool(Tool.SLIDING);
			drag(6, 2, 6, 2);

			HashSet<Integer> joined = new HashSet<Integer>();
			HashSet<Integer> actors = new HashSet<Integer>();
			for(ActorSelection a : m.getActors())
				actors.add(a.getActor().getID());
			for(CalleraJointDef j : m.getJoints())
			{
				joined.add(j.actor1);
				joined.add(j.actor2);
				assertEquals(j instanceof PrismaticJointDef, j.actor2 == -1);
			}
			assertEquals(2, m.getJoints().size());
			joined.remove(-1);
			assertEquals(actors, joined);
		});
	}
}

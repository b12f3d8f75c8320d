package callera.sw.editors.snippet.designer;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.SWTest;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.OpenResourceDialog;
import callera.sw.app.lists.AbstractList;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.BlockSceneObjectChooser;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.editors.snippet.designer.palette.FavoriteManager;
import callera.sw.editors.snippet.designer.palette.PaletteContainer;
import callera.sw.editors.snippet.designer.search.BlockDefinitionPattern;
import callera.sw.editors.snippet.designer.search.BlockFinder;
import callera.sw.editors.snippet.designer.search.BlockTransform;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;

/**
 * An actor behaviour with a number attribute and an "always" event turning the actor, open in the
 * program's behaviour designer and used with the mouse.
 */
public class SnippetDesignerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	private ISnippet snippet;
	private SnippetDesigner designer;
	private EditArea area;
	private Block always;

	@Before
	public void openBehavior() throws Exception
	{
		app = SWTest.start(tmp.getRoot());
		Session.instance().put("once.design", Boolean.TRUE);
		Game game = SWTest.openNew(app, "Behaviors");
		int id = game.getNextResourceID();
		snippet = new ISnippet(id, "Mover", "scripts.Design_" + id + "_" + id + "_Mover", -1, "", false, -1, 0,
			ISnippet.SnippetType.ACTOR, false, -1, true, false, "scripts");
		snippet.getVariables().put(1, new IVariable(1, 0, "_Lives", "Lives", "", AttributeType.NUMBER, "3", false, ""));
		snippet.getEvents().put(1, new BehaviorEvent(1, "Always", "step", true, 1, true));
		snippet.setUserData("<groups><group id=\"0\" eventID=\"1\"><step x=\"20\" y=\"20\" comment=\"false\"><group id=\"-1\" eventID=\"1\">"
			+ "<setangle x=\"0\" y=\"0\" comment=\"false\"><actor id=\"0\" eid=\"this\"/><int id=\"1\" val=\"45\"/></setangle>"
			+ "</group></step></group></groups>");
		game.getSnippetList().put(id, snippet);
		designer = SWTest.onEventThread(() ->
		{
			SW.get().getWorkspace().finishOpenResource(snippet, false);
			return ((SnippetDesignEditor) SW.get().getWorkspace().getDocumentForResource(snippet).getResourceEditor()).getSnippetDesigner();
		});
		area = designer.getEditAreas().get(1);
		always = area.getAllGroups().values().iterator().next().getFirst();
	}

	@After
	public void closeGame() throws Exception
	{
		SWTest.onEventThread(() ->
		{
			app.closeGame();
			return null;
		});
	}

	/**
	 * The Add Event menu shows each category's events, and pressing one gives the behaviour that
	 * event and an edit area starting with its block; the event list shows a picture for each.
	 */
	@Test
	public void eventsAreAddedFromTheMenu() throws Exception
	{
		JMenu category = SWTest.onEventThread(() ->
		{
			designer.getEventsPane().showAddEventPopup();
			JMenu basics = (JMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements()[0];
			basics.setPopupMenuVisible(true);
			return basics;
		});
		AbstractList<?> basics = SWTest.onEventThread(() -> find(category.getPopupMenu(), AbstractList.class));
		Rectangle created = basics.getCellBounds(0, 0);

		assertTrue(basics.getHeight() >= created.y + created.height);

		JTable table = SWTest.onEventThread(() ->
		{
			basics.dispatchEvent(new MouseEvent(basics, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				created.x + 5, created.y + 5, 1, false, MouseEvent.BUTTON1));
			category.setPopupMenuVisible(false);
			return find(designer.getEventsPane(), JTable.class);
		});
		BehaviorEvent added = null;

		for(BehaviorEvent e : snippet.getEvents().values())
		{
			added = e.getName().equals("init") ? e : added;
		}

		assertNotNull(added);
		assertEquals("init", designer.getEditAreas().get(added.getID()).getAllGroups().values().iterator().next().getFirst().getDefinition().tag);
		assertEquals(2, table.getRowCount());

		for(int row = 0; row < table.getRowCount(); row++)
		{
			assertNotNull(Loader.getResource("res/designer/" + table.getValueAt(row, 0) + ".png"));
		}
	}

	/**
	 * Blocks dragged by a field out of the palette into the event offer this behaviour's
	 * attributes in their dropdowns and start out on the behaviour's own actor, with the
	 * palette's values in their other fields, shown whole.
	 */
	@Test
	public void paletteBlocksDraggedInTakeTheBehavior() throws Exception
	{
		dragFromPalette("incdec");
		dragFromPalette("rotate");
		dragFromPalette("print");

		Block counter = always.getChildGroup().get(1);
		Block turn = always.getChildGroup().get(2);
		BlockField text = (BlockField) always.getChildGroup().get(3).getField(0);

		assertEquals("incdec", counter.getDefinition().tag);
		assertSame(snippet.getVariables().get(1), ((BlockDropdown) counter.getField(0)).getSelectedItem());
		assertEquals("rotate", turn.getDefinition().tag);
		assertEquals("Self", ((BlockSceneObjectChooser) turn.getField(0)).getText());
		assertEquals("0", ((BlockField) turn.getField(1)).getFieldValue());
		assertEquals(LanguagePack.get().get("blockfield.default.any"), text.getFieldValue());
		assertEquals(text.getPlainPreferredSize().width, text.getWidth());
	}

	/**
	 * A copied block pastes with its values; one dragged to the trash goes, comes back on undo
	 * and goes again on redo.
	 */
	@Test
	public void blocksAreCopiedTrashedAndBroughtBack() throws Exception
	{
		Block turn = always.getChildGroup().getFirst();
		choose(area, turn.getX() + 4, turn.getY() + 6, "block.act.copy");
		choose(area, 250, 250, "block.act.paste");
		Block pasted = SWTest.onEventThread(() -> turns().get(1));

		assertEquals("45", ((BlockField) pasted.getField(1)).getFieldValue());

		drag(SWTest.onEventThread(() -> onScreen(pasted, 4, 6)),
			SWTest.onEventThread(() -> onScreen(designer.getTrashCan(), designer.getTrashCan().getWidth() / 2, designer.getTrashCan().getHeight() / 2)));
		assertEquals(1, (int) SWTest.onEventThread(() -> turns().size()));

		assertEquals(2, (int) SWTest.onEventThread(() ->
		{
			designer.getUndoManager().undo();
			return turns().size();
		}));
		assertEquals(1, (int) SWTest.onEventThread(() ->
		{
			designer.getUndoManager().redo();
			return turns().size();
		}));
	}

	/**
	 * The palette's search shows the blocks whose text has the words typed, and a block of the
	 * event can be added to the game's favourites.
	 */
	@Test
	public void blocksAreSearchedForAndAddedToFavorites() throws Exception
	{
		PaletteContainer palette = SWTest.onEventThread(() ->
		{
			PaletteContainer p = find(designer, PaletteContainer.class);
			find(p, JTextField.class).setText("angle");
			return p;
		});

		assertNotNull(SWTest.onEventThread(() -> find(palette, "setangle")));
		assertNull(SWTest.onEventThread(() -> find(palette, "rotate")));

		Block turn = always.getChildGroup().getFirst();
		choose(area, turn.getX() + 4, turn.getY() + 6, "block.act.addfav", "cat.gamefav");
		assertEquals("setangle", FavoriteManager.getGameFavorites().getBlock(0).getDefinition().tag);
	}

	/**
	 * Finding the uses of a block lists them in a dialog made and shown on the event thread.
	 */
	@Test
	public void usesOfABlockAreListedFromTheEventThread() throws Exception
	{
		ArrayList<Boolean> shownOnEventThread = new ArrayList<Boolean>();
		AWTEventListener listener = e ->
		{
			if(e.getSource() instanceof OpenResourceDialog && (((HierarchyEvent) e).getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
			{
				shownOnEventThread.add(EventQueue.isDispatchThread());
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.HIERARCHY_EVENT_MASK);
		BlockFinder.findAllBlocks(Definitions.fetch("setangle"));

		for(int i = 0; i < 100 && SWTest.onEventThread(() -> shownOnEventThread.isEmpty()); i++)
		{
			Thread.sleep(50);
		}

		Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		SWTest.onEventThread(() ->
		{
			for(Window w : Window.getWindows())
			{
				if(w instanceof OpenResourceDialog)
				{
					w.dispose();
				}
			}
			return null;
		});

		assertFalse(shownOnEventThread.isEmpty());
		assertFalse(shownOnEventThread.contains(false));
	}

	/**
	 * A transform of all behaviours edits a closed behaviour's saved design too.
	 */
	@Test
	public void transformsReachClosedBehaviors() throws Exception
	{
		Game game = Game.getGame();
		int id = game.getNextResourceID();
		ISnippet closed = new ISnippet(id, "Turner", "scripts.Design_" + id + "_" + id + "_Turner", -1, "", false, -1, 0,
			ISnippet.SnippetType.ACTOR, false, -1, true, false, "scripts");
		closed.getEvents().put(1, new BehaviorEvent(1, "Always", "step", true, 1, true));
		game.getSnippetList().put(id, closed);
		File saved = new File(SnippetsWriter.getSourceLocation(game, closed));
		FileHelper.writeStringToFile(saved.getPath(), "<groups><group id=\"0\" eventID=\"1\"><step x=\"20\" y=\"20\" comment=\"false\">"
			+ "<group id=\"-1\" eventID=\"1\"><setangle x=\"0\" y=\"0\" comment=\"false\"><actor id=\"0\" eid=\"this\"/>"
			+ "<int id=\"1\" val=\"45\"/></setangle></group></step></group></groups>");

		SWTest.onEventThread(() ->
		{
			BlockFinder.applyToAll(new BlockDefinitionPattern("setangle"), new BlockTransform()
			{
				@Override
				public Element transformXML(Element e)
				{
					((Element) e.getElementsByTagName("int").item(0)).setAttribute("val", "90");
					return e;
				}

				@Override
				public Block transformBlock(Block b)
				{
					return b;
				}
			});
			return null;
		});

		assertTrue(FileHelper.readFileToString(saved).contains("<int id=\"1\" val=\"90\"/>"));
	}

	/**
	 * The "set angle" blocks of the event's area, loose or in the event.
	 */
	private ArrayList<Block> turns()
	{
		ArrayList<Block> turns = new ArrayList<Block>();

		for(Block b : always.getChildGroup().getBlocks())
		{
			turns.add(b);
		}

		for(Block b : area.getAllBlocks())
		{
			if(b.getDefinition().tag.equals("setangle") && !turns.contains(b))
			{
				turns.add(b);
			}
		}

		return turns;
	}

	/**
	 * Right-clicks the component at the point and chooses the menu item with the keys' texts, the
	 * later keys in the submenus of the earlier.
	 */
	private static void choose(Component c, int x, int y, String... keys) throws Exception
	{
		SWTest.onEventThread(() ->
		{
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
				x, y, 1, true, MouseEvent.BUTTON3));
			MenuElement menu = MenuSelectionManager.defaultManager().getSelectedPath()[0];

			for(String key : keys)
			{
				for(MenuElement item : menu.getSubElements())
				{
					if(item instanceof JMenuItem && ((JMenuItem) item).getText().equals(LanguagePack.get().get(key)))
					{
						menu = item instanceof JMenu ? ((JMenu) item).getPopupMenu() : item;
					}
				}
			}

			MenuSelectionManager.defaultManager().clearSelectedPath();
			((JMenuItem) menu).doClick();
			return null;
		});
	}

	/**
	 * Drags the palette's block of the tag to the bottom of the event's blocks.
	 */
	private void dragFromPalette(String tag) throws Exception
	{
		SWTest.onEventThread(() ->
		{
			designer.highlightInPalette(Definitions.fetch(tag));
			return null;
		});
		// The palette has scrolled to the block once it is laid out again: it shows whole and stays put.
		Point at = null;
		Point now = null;

		for(int i = 0; i < 50 && (now == null || !now.equals(at)); i++)
		{
			Thread.sleep(100);
			at = now;
			now = SWTest.onEventThread(() -> shownAt(find(designer, tag)));
		}

		Point[] ends = SWTest.onEventThread(() ->
		{
			// Taken hold of by its first field, and let go where that point goes under the last block
			Block template = find(designer, tag);
			Component field = (Component) template.getField(0);
			Block last = always.getChildGroup().get(always.getChildGroup().getNumBlocks() - 1);
			return new Point[] { onScreen(field, 4, 6), onScreen(last, field.getX() + 4, last.getHeight() + field.getY() + 6) };
		});
		drag(ends[0], ends[1]);
	}

	/**
	 * Where the shown component is on the screen, or null while it is missing or partly scrolled out
	 * of sight.
	 */
	private static Point shownAt(JComponent c)
	{
		return c != null && c.getVisibleRect().height == c.getHeight() ? c.getLocationOnScreen() : null;
	}

	private static Point onScreen(Component c, int x, int y)
	{
		Point p = c.getLocationOnScreen();
		return new Point(p.x + x, p.y + y);
	}

	/**
	 * Drags with the mouse from one point of the screen to the other.
	 */
	private static void drag(Point from, Point to) throws Exception
	{
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The block is taken hold of where the first drag (a few pixels on) finds the mouse, so
		// the rest waits until it has been.
		robot.mouseMove(from.x + 6, from.y);
		awaitDragging(robot, true);

		for(int i = 1; i <= 20; i++)
		{
			robot.mouseMove(from.x + 6 + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		}

		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The block has been dropped once the release has reached the program.
		awaitDragging(robot, false);
		SWTest.onEventThread(() -> null);
	}

	/**
	 * Waits, up to five seconds, until a block drag is or is no longer under way.
	 */
	private static void awaitDragging(Robot robot, boolean dragging) throws Exception
	{
		for(int i = 0; i < 250 && SWTest.onEventThread(() -> BlockDragManager.get().isDragging()) != dragging; i++)
		{
			robot.delay(20);
		}
	}

	private static <T> T find(Container c, Class<T> type)
	{
		for(Component child : c.getComponents())
		{
			Component found = type.isInstance(child) && child.isShowing() ? child
				: child instanceof Container ? (Component) find((Container) child, type) : null;

			if(found != null)
			{
				return type.cast(found);
			}
		}

		return null;
	}

	/**
	 * The block of the tag showing in the container.
	 */
	private static Block find(Container c, String tag)
	{
		for(Component child : c.getComponents())
		{
			Block found = child instanceof Block && child.isShowing() && ((Block) child).getDefinition().tag.equals(tag) ? (Block) child
				: child instanceof Container ? find((Container) child, tag) : null;

			if(found != null)
			{
				return found;
			}
		}

		return null;
	}
}

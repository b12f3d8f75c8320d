package callera.sw.editors.scene;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.SWTest;
import callera.sw.app.App;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;
import callera.sw.editors.scene.inventory.InventoryPane;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.ScenePalette;
import callera.standin.StandInRule;

/**
 * A scene open in the program's scene editor, with three actor types made through the dashboard,
 * used with the mouse over the canvas and the keyboard focus in the side panel.
 */
public class SceneCanvasKeysTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeGame() throws Exception
	{
		SWTest.onEventThread(() ->
		{
			SW.get().getApp().closeGame();
			return null;
		});
	}

	/**
	 * An arrow pressed over the canvas while the inventory's tabs have the focus reaches the
	 * palette's actor list once: the next actor type becomes the brush.
	 */
	@Test
	public void arrowOverTheCanvasMovesThroughTheActorList() throws Exception
	{
		App app = SWTest.start(tmp.getRoot());
		Game game = SWTest.openNew(app, "Keys");

		for(int i = 0; i < 3; i++)
		{
			String name = "Type" + i;
			SWTest.onEventThread(() ->
			{
				app.getGameCenter().create(name, IActorType.class);
				return null;
			});
		}

		SWTest.onEventThread(() ->
		{
			ScenePropertiesPanel props = new ScenePropertiesPanel(game, null, new JButton());
			find(props, JTextField.class).setText("Lvl");
			app.getGameCenter().create(props.create(), SceneModel.class);
			return null;
		});
		ScenePalette palette = StandInRule.await(() -> SWTest.onEventThread(() -> find(null, ScenePalette.class)));
		Point canvas = SWTest.onEventThread(() ->
		{
			palette.selectActor(type(game, "Type0"));
			return find(null, Designer.class).getLocationOnScreen();
		});
		Robot robot = new Robot();
		robot.mouseMove(0, 0);
		robot.mouseMove(canvas.x + 100, canvas.y + 100);
		// The focus goes to the inventory's tabs, as a click on one gives it.
		JTabbedPane sidePanel = SWTest.onEventThread(() ->
		{
			Component c = find(null, InventoryPane.class);

			while(!(c instanceof JTabbedPane))
			{
				c = c.getParent();
			}

			c.requestFocusInWindow();
			return (JTabbedPane) c;
		});

		StandInRule.await(() -> SWTest.onEventThread(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == sidePanel));
		robot.keyPress(KeyEvent.VK_RIGHT);
		robot.keyRelease(KeyEvent.VK_RIGHT);
		IActorType brush = null;

		for(int i = 0; i < 50 && brush != type(game, "Type1"); i++)
		{
			Thread.sleep(100);
			brush = SWTest.onEventThread(() -> ((ActorBrush) palette.getBrush()).getType());
		}

		assertSame(type(game, "Type1"), brush);
	}

	private static IActorType type(Game game, String name)
	{
		for(IActorType t : game.getAllActorTypes())
		{
			if(t.getName().equals(name))
			{
				return t;
			}
		}

		return null;
	}

	/**
	 * The first component of the type inside c, or inside any window for null.
	 */
	private static <T> T find(Container c, Class<T> type)
	{
		for(Component child : c == null ? Window.getWindows() : c.getComponents())
		{
			Component found = type.isInstance(child) ? child
				: child instanceof Container ? (Component) find((Container) child, type) : null;

			if(found != null)
			{
				return type.cast(found);
			}
		}

		return null;
	}
}

package callera.sw.editors.tileset;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import javax.swing.JButton;
import javax.swing.JSpinner;

import org.junit.Rule;
import org.junit.Test;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.sw.editors.game.SettingsFixture;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public class BoxEditorPanelTest
{
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * A tile box widened in the editor comes back in fractions of the tile, and a spinner that
	 * commits after the dialog took its result (as one does when it loses the focus) leaves the
	 * result alone.
	 */
	@Test
	public void resultKeepsTheBoxTakenAtOk() throws Exception
	{
		edt(() ->
		{
			BoxEditorPanel panel = new BoxEditorPanel(new JButton(), new ShapeEntry(30, "Half", ShapeFactory.createBox(0, 0, .5f, .5f)));
			JSpinner width = find(panel, JSpinner.class, 2);
			width.setValue(100);

			// What BoxEditorDialog's OK does with the result: percent back to fractions.
			ShapeEntry result = panel.getResult();
			for(Vec2 v : ((PolygonDef) result.getShape()).getVertexList())
			{
				v.x /= 100;
				v.y /= 100;
			}

			width.setValue(80);
			assertSame(result, panel.getResult());
			Vec2[] pts = ((PolygonDef) result.getShape()).getVertexArray();
			assertEquals(1f, pts[2].x, 0);
			assertEquals(1f, pts[3].x, 0);
			assertEquals(.5f, pts[2].y, 0);
		});
	}
}

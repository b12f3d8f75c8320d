package callera.sw.editors.actor.collision;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.HashMap;

import org.junit.Test;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;

public class CollisionModelTest
{
	/**
	 * What the collision preview does with an animation's shapes: hit-test, rubber-band select,
	 * drag and delete, all on the animation's own shape map (where a new animation's box sits
	 * under key 0 with ID -1).
	 */
	@Test
	public void shapesAreSelectedMovedAndDeletedInTheAnimation()
	{
		HashMap<Integer, ShapeEntry> shapes = new HashMap<Integer, ShapeEntry>();
		shapes.put(0, new ShapeEntry(-1, "default", ShapeFactory.createBox2(0, 0, 10, 10)));
		shapes.put(3, new ShapeEntry(3, "ball", ShapeFactory.createCircle(20, 20, 5)));
		CollisionModel model = new CollisionModel(shapes);

		assertEquals(4, model.getNextID());
		Selection box = model.getObjectAtPoint(5, 5);
		assertSame(model.getShapeSelection(0), box);
		assertNull(model.getObjectAtPoint(15, 5));
		assertSame(box, model.getObjectsInRegion(new Rectangle(-5, -5, 8, 8)));

		Selection both = model.getObjectsInRegion(new Rectangle(0, 0, 40, 40));
		assertEquals(2, both.getNumObjects());
		assertTrue(both.contains(box));
		assertEquals(new Rectangle(0, 0, 30, 30), both.getBounds());

		both.translate(3, 4);
		assertEquals(new Rectangle(3, 4, 10, 10), box.getBounds());
		assertEquals(new Rectangle(3, 4, 30, 30), both.getBounds());

		both.delete(model);
		assertTrue(shapes.isEmpty());
		assertNull(model.getObjectAtPoint(8, 8));
		assertEquals(0, model.getNextID());
	}
}

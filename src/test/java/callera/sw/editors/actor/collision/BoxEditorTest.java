package callera.sw.editors.actor.collision;

import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.sw.util.comp.text.AutoVerifyField;

public class BoxEditorTest
{
	/**
	 * In the room the side panel has at the usual window size, no field of a box is cut off.
	 */
	@Test
	public void noFieldIsCutOff() throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			BoxEditor editor = new BoxEditor(null, new ShapeEntry(0, "box", ShapeFactory.createBox2(0, 0, 16, 16)));
			JWindow window = new JWindow();
			window.add(editor);
			window.pack();
			window.setSize(410, 490);
			window.validate();

			for(AutoVerifyField field : editor.fields)
			{
				assertTrue(new Rectangle(field.getParent().getSize()).contains(field.getBounds()));
			}

			window.dispose();
		});
	}
}

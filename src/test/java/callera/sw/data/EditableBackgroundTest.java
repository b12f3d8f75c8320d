package callera.sw.data;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import callera.core.api.Reference;
import callera.core.lib.Game.Scale;

public class EditableBackgroundTest
{
	/**
	 * A background is as big as its first frame (what it is saved and exported with) until it is
	 * given a size of its own.
	 */
	@Test
	public void sizeFollowsTheFirstFrameUnlessResized()
	{
		EditableBackground b = new EditableBackground(Reference.createReference(3), "Sky");
		assertEquals(0, b.getWidth());

		b.getAnimation().addFrame(new Frame(new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB)), Scale.X1);
		assertEquals(64, b.getWidth());
		assertEquals(48, b.getHeight());

		b.setResized(true);
		b.setWidth(200);
		b.setHeight(100);
		assertEquals(200, b.getWidth());
		assertEquals(100, b.getHeight());
	}
}

/*
 * Drives the frame dialogs and the frame list of the animation editor through the same steps a
 * user takes. Images reach the dialogs through the system clipboard, and buttons are found by
 * their localized labels. Before each test, images are set to import at 4x. Every check runs
 * against the editor's own animation and document, and covers how edits spread across scales, how
 * the dirty flag changes, and how tile import sizes come out.
 */
package callera.sw.editors.animation;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.lib.Game.Scale;
import callera.standin.StandInRule;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.editors.actor.appearance.ImageSelection;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.text.AutoVerifyField;

public class FrameDialogsTest
{
	/**
	 * Buttons are looked up by their label text, so the keys used here have to match the ones the
	 * dialogs use.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	@Rule
	public SettingsFixture f = new SettingsFixture();

	/**
	 * The tile sizes and widths checked below all depend on this 4x import scale.
	 */
	@Before
	public void importAt4x()
	{
		// Images are imported as drawn at 4x, as a new user's are.
		Session.instance().setDefaultScale(Scale.X4);
	}

	/**
	 * Fills the left half with one colour and the right half with the other; with an odd width the
	 * right half gets the extra column, so width 5 gives 2 and 3 pixels.
	 */
	private static BufferedImage image(int width, int height, Color left, Color right)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		g.setColor(left);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(right);
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return img;
	}

	/**
	 * The dialogs' paste buttons read the system clipboard, so this has to be called before the
	 * button is pressed.
	 */
	private static void paste(BufferedImage img)
	{
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(img), null);
	}

	/**
	 * Durations set for several frames and an image pasted into one frame reach every scale and the
	 * frame list that shows the animation, without the list being rebuilt.
	 */
	@Test
	public void editedFramesShowInTheFrameList() throws Exception
	{
		edt(() ->
		{
			EditableSprite sprite = new EditableSprite(Reference.createReference(1));
			EditableAnimation anim = new EditableAnimation(sprite, 0);

			for(Scale s : f.game.projectScales.getEnabledScales())
			{
				for(int i = 0; i < 3; i++)
				{
					// Three frames of 8 × scale pixels are added at each enabled scale, so every
					// scale has indices 0 to 2.
					anim.addFrame(new Frame(new BufferedImage((int) (8 * s.value), (int) (8 * s.value), BufferedImage.TYPE_INT_ARGB)), s);
				}
			}

			CalleraDoc doc = CalleraDoc.createNormalDocument(sprite);
			// The list is built once, before any edit, and is never rebuilt, so its model only
			// shows the edits if they reach the same frames it holds.
			AnimationEditor list = new AnimationEditor(doc, null, anim);

			MultiFrameEditDialog several = new MultiFrameEditDialog(doc, SW.get(), anim, new int[] {0, 2});
			// Only frames 0 and 2 are selected, so frame 1 has to keep its own duration of 100.
			find(several, AutoVerifyField.class, 0).setText("250");
			press(several, lang.get("globals.ok"));

			FrameEditDialog one = new FrameEditDialog(doc, SW.get());
			// Frame 1 is opened at X4, and the asserts that follow look at that frame at other
			// scales.
			one.reset(1, anim.getFrame(1, Scale.X4), anim);
			paste(image(40, 20, Color.RED, Color.BLUE));
			press(one, lang.get("sprite.menu.pasteimage"));
			press(one, lang.get("globals.ok"));

			assertEquals(250, list.getModel().getElementAt(0).getDuration());
			assertEquals(100, list.getModel().getElementAt(1).getDuration());
			// Frame 2 is read at X2 to show that the duration reached a scale other than the one
			// the dialog edited.
			assertEquals(250, anim.getFrame(2, Scale.X2).getDuration());
			// The 40-pixel paste at X4 appears 10 wide in the list, which is a quarter of its
			// width.
			assertEquals(10, list.getModel().getElementAt(1).getImage().getWidth());
			assertEquals(40, anim.getFrame(1, Scale.X4).getImage().getWidth());
			assertTrue(doc.isDirty());
		});
	}

	/**
	 * A drop on the frame list that no drag from the list started, such as a file from the desktop,
	 * is rejected and leaves the frames where they were.
	 */
	@Test
	public void aDropNotDraggedFromTheListMovesNoFrame() throws Exception
	{
		edt(() ->
		{
			EditableSprite sprite = new EditableSprite(Reference.createReference(1));
			EditableAnimation anim = new EditableAnimation(sprite, 0);
			Frame first = new Frame(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
			anim.addFrame(first, Scale.X1);
			anim.addFrame(new Frame(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)), Scale.X1);

			CalleraDoc doc = CalleraDoc.createNormalDocument(sprite);
			AnimationEditor list = new AnimationEditor(doc, null, anim);
			// The drop event is made directly, with no drag from the list behind it, the same as a
			// drop from outside the list.
			list.drop(new DropTargetDropEvent(list.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));

			assertSame(first, anim.getFrame(0, Scale.X1));
			assertEquals(2, anim.getNumFrames());
			// A rejected drop also leaves the document unchanged.
			assertFalse(doc.isDirty());
		});
	}

	/**
	 * Tiles cut from an image imported at 4x are the size typed in (in 1x pixels), and the new
	 * tileset keeps that size.
	 */
	@Test
	public void tilesCutFromAnImageKeepTheTypedSize() throws Exception
	{
		edt(() ->
		{
			EditableTileset tileset = new EditableTileset(Reference.createReference(1));
			FrameImportDialog dialog = new FrameImportDialog(CalleraDoc.createNormalDocument(tileset), SW.get(), tileset, true, null);
			paste(image(256, 128, Color.RED, Color.BLUE));
			press(dialog, lang.get("sprite.menu.pasteimage"));
			// runImport cuts the tiles and finishImport puts them into the tileset, in that order.
			dialog.runImport();
			dialog.finishImport();

			assertEquals(32, tileset.getTileWidth());
			assertEquals(32, tileset.getTileHeight());
			// The 256×128 paste at 4x is 64×32 at 1x, and with 32-pixel tiles that is two columns
			// and one row.
			assertEquals(2, tileset.getTiles().size());
			Frame second = tileset.getTiles().get(1).getAnimation().getFrame(0, Scale.X1);
			assertEquals(32, second.getWidth());
			// The second tile is cut from the right half, so its first pixel is the blue side.
			assertEquals(Color.BLUE.getRGB(), second.getImage().getRGB(0, 0));
			assertEquals(128, tileset.getTiles().get(1).getAnimation().getFrame(0, Scale.X4).getWidth());
		});
	}

	/**
	 * An import that fails on a tile width that is no number adds no tiles, and Add imports once
	 * the width is corrected.
	 */
	@Test
	public void failedImportCanBeCorrected() throws Exception
	{
		EditableTileset tileset = new EditableTileset(Reference.createReference(1));
		// The array lets the dialog made on one thread be used in the lambda that runs afterwards.
		FrameImportDialog[] dialog = new FrameImportDialog[1];
		edt(() ->
		{
			dialog[0] = new FrameImportDialog(CalleraDoc.createNormalDocument(tileset), SW.get(), tileset, true, null);
			paste(image(256, 128, Color.RED, Color.BLUE));
			press(dialog[0], lang.get("sprite.menu.pasteimage"));
			find(dialog[0], AutoVerifyField.class, 0).setText("abc");
			press(dialog[0], lang.get("globals.add"));
		});
		AbstractButton ok = find(dialog[0], AbstractButton.class, 0);
		// The test waits for the button to come back on, which tells it the failed attempt is over
		// before it counts the tiles.
		StandInRule.await(ok::isEnabled);
		assertEquals(0, tileset.getTiles().size());

		edt(() ->
		{
			find(dialog[0], AutoVerifyField.class, 0).setText("32");
			press(dialog[0], lang.get("globals.add"));
		});
		// With the width corrected to 32, the same paste produces the same two tiles as before.
		StandInRule.await(() -> tileset.getTiles().size() == 2);
	}
}

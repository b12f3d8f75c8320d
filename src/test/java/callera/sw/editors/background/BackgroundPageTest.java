/*
 * Checks that a frame added through the external image editor action takes the editor's image at
 * every scale. The editor is a shell script: it waits a second, then copies a prepared PNG over
 * the file it is handed. Because of that delay the result comes in after the action returns, and
 * the test waits until both the 1x and the 4x frame show the new colour.
 */
package callera.sw.editors.background;

import static callera.sw.editors.game.SettingsFixture.edt;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.lib.Game.Scale;
import callera.standin.StandInRule;
import callera.sw.Session;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableBackground;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.loc.LanguagePack;

public class BackgroundPageTest
{
	@Rule
	public SettingsFixture f = new SettingsFixture();

	/**
	 * A frame added in the image editor, at a default scale other than the largest, takes the
	 * image the editor saves, at every scale.
	 */
	@Test
	public void frameAddedInTheImageEditorTakesItsImage() throws Exception
	{
		BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// fillRect uses the graphics' default colour, white, which is the colour the wait at the
		// end looks for.
		red.getGraphics().fillRect(0, 0, 16, 16);
		File png = f.tmp.newFile("red.png");
		ImageIO.write(red, "png", png);
		File editor = f.tmp.newFile("editor.sh");
		// The script copies the PNG over its first argument, the file the editor is given; the
		// one-second sleep makes the result arrive after the action has returned.
		FileUtils.writeStringToFile(editor, "#!/bin/sh\nsleep 1\ncp '" + png + "' \"$1\"\n", StandardCharsets.UTF_8);
		editor.setExecutable(true);
		Session.instance().put("ext.imageeditor", 1);
		Session.instance().put("ext.imageeditor.path", editor.getPath());
		// X1 is the default scale, not the largest, so the 4x frame has to be made from the 1x
		// one.
		Session.instance().setDefaultScale(Scale.X1);

		EditableBackground bg = new EditableBackground(Reference.createReference(1), "Sky");
		// The action is picked by its localized label, passed in as the command string.
		edt(() -> new BackgroundPage(new BackgroundTab(CalleraDoc.createNormalDocument(bg), bg), bg)
			.actionPerformed(new ActionEvent(this, 0, LanguagePack.get().get("sprite.menu.addframe.pencyl"))));

		// The sync sets the default scale's frame first, then makes the others from it.
		StandInRule.await(() -> bg.getAnimation().getFrame(0, Scale.X1).getImage().getRGB(0, 0) == Color.WHITE.getRGB()
			&& bg.getAnimation().getFrame(0, Scale.X4).getImage().getRGB(0, 0) == Color.WHITE.getRGB());
	}
}

package callera.sw.editors.game;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.text.AutoVerifyField;

public class GameSettingsDialogTest
{
	private static final LanguagePack lang = LanguagePack.get();
	
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * The general page's description, and the logo picked with its image chooser, reach the game
	 * when the dialog is closed with OK, which saves every page.
	 */
	@Test
	public void generalPageSaves() throws Exception
	{
		File logo = f.tmp.newFile("logo.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", logo);
		
		f.answer(d ->
		{
			find(d, AutoVerifyField.class, 1).setText("Jump and run");
			f.answer(chooser ->
			{
				find(chooser, JFileChooser.class, 0).setSelectedFile(logo);
				find(chooser, JFileChooser.class, 0).approveSelection();
			});
			press(d, lang.get("dg.game.logo.choose"));
			press(d, lang.get("globals.ok"));
		});
		edt(() -> GameSettingsDialog.showGameSettings(SW.get(), null));
		
		assertEquals("Jump and run", f.game.getDescription());
		assertEquals(200, f.game.getLogo().getWidth(null));
	}
}

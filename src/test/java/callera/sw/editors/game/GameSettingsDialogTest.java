package callera.sw.editors.game;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;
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
	
	/**
	 * A keystore made on the mobile page holds its key under the alias given, and the page's
	 * keystore field names it.
	 */
	@Test
	public void createdKeystoreHoldsItsKey() throws Exception
	{
		File keystore = new File(Locations.getKeystoreLocation());
		keystore.getParentFile().mkdirs();
		
		assertEquals(lang.get("mobile.settings.android.keystore.success1"), createKeystore("jumper"));
		assertTrue(KeyStore.getInstance(keystore, "secret1".toCharArray()).containsAlias("jumper"));
		assertEquals(Locations.getKeystoreLocation(), f.game.androidCert);
	}
	
	/**
	 * A keystore asked for on the mobile page under an alias that the keystore already holds is
	 * reported as not created, and the page's keystore field stays empty.
	 */
	@Test
	public void keystoreWithATakenAliasIsNotReportedAsCreated() throws Exception
	{
		File keystore = new File(Locations.getKeystoreLocation());
		keystore.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "cn=Ann", "-alias", "jumper",
			"-keystore", keystore.getPath(), "-storepass", "secret1").start().waitFor());
		
		assertEquals(lang.get("mobile.settings.android.keystore.error1"), createKeystore("jumper"));
		assertEquals("", f.game.androidCert);
	}
	
	/**
	 * The mobile page's fingerprints, asked for where there is no debug keystore, show the debug
	 * one as not found.
	 */
	@Test
	public void fingerprintsWithoutADebugKeystore() throws Exception
	{
		assertNull(Locations.getDebugKeystoreLocation());
		String[] shown = new String[1];
		f.answer(d -> shown[0] = find(d, JTextComponent.class, 0).getText());
		edt(() ->
		{
			MobilePage page = new MobilePage();
			press(page, lang.get("mobile.pages.certs2"));
			press(page, "View Fingerprints");
		});
		
		assertTrue(shown[0], shown[0].endsWith("Debug: Not Found"));
	}
	
	/**
	 * Fills the mobile page's keystore dialog with the alias and the password "secret1", with a
	 * JDK set up for the page's check, then saves the page; returns the title of the message shown.
	 */
	private String createKeystore(String alias) throws Exception
	{
		File jdk = f.tmp.newFolder("jdk");
		new File(jdk, "lib").mkdirs();
		new File(jdk, "lib/tools.jar").createNewFile();
		Object javaHome = Session.instance().put(Session.JAVA_HOME, jdk.getPath());
		String[] shown = new String[1];
		
		try
		{
			f.answer(d ->
			{
				String[] values = {alias, "secret1", "Ann", "Acme", "US"};
				
				for(int i = 0; i < values.length; i++)
				{
					find(d, JTextField.class, i).setText(values[i]);
				}
				
				press(d, lang.get("globals.ok"));
			});
			f.answer(d -> shown[0] = d.getTitle());
			edt(() ->
			{
				MobilePage page = new MobilePage();
				press(page, lang.get("mobile.pages.certs2"));
				press(page, lang.get("mobile.settings.android.keystore.title"));
				page.save();
			});
		}
		finally
		{
			Session.instance().put(Session.JAVA_HOME, javaHome);
		}
		
		return shown[0];
	}
}

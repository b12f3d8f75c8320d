package callera.sw.app.tasks;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.thirdparty.pulpcore.net.Download;

public class UpdateLanguageTaskTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * The language list and the language files come with the account's name and password, as the
	 * update asks for them, over https; a file that isn't there, or a wrong password, gives nothing.
	 */
	@Test
	public void languageFilesComeWithTheAccount() throws Exception
	{
		File folder = new File(standIn.folder(), "language");
		FileUtils.writeStringToFile(new File(folder, "locales.txt"), "en=English\nfr=Fran\u00e7ais\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(folder, "lang/fr/app.lang"), "forge.guest=Invit\u00e9\n", StandardCharsets.UTF_8);
		String locales = "http://downloads.example/language/locales.txt";
		
		assertEquals("en=English\nfr=Fran\u00e7ais\n", new String(UpdateLanguageTask.fetchSecuredFile(locales), StandardCharsets.UTF_8));
		assertNull(UpdateLanguageTask.fetchSecuredFile("http://downloads.example/language/modules.txt"));
		
		Download d = Download.startDownload(Addresses.getLangFileURL("fr", "app") + UpdateLanguageTask.getAuthenticationSuffix());
		StandInRule.await(() -> d.getState() == 2 || d.getState() == 4);
		assertEquals("forge.guest=Invit\u00e9\n", new String(d.getData(), StandardCharsets.UTF_8));
		
		standIn.signIn("alice", "wrong");
		assertNull(UpdateLanguageTask.fetchSecuredFile(locales));
		
		assertEquals("CONNECT downloads.example:443 HTTP/1.1", standIn.firstLineToProxy(() -> UpdateLanguageTask.fetchSecuredFile(locales)));
		assertEquals("CONNECT studiolang.example:443 HTTP/1.1", standIn.firstLineToProxy(() -> Download.startDownload(Addresses.getLangFileURL("fr", "app") + UpdateLanguageTask.getAuthenticationSuffix())));
	}
	
	/**
	 * An update that finds no language list on the server says so and stops before the restart.
	 */
	@Test
	public void missingLanguageListIsReported() throws Exception
	{
		try
		{
			new UpdateLanguageTask().doInBackground();
			fail("The update went on without a language list");
		}
		
		catch(IllegalStateException e)
		{
		}
		
		String url = "http://downloads.example/language/locales.txt";
		assertTrue(standIn.dialogs.toString().contains(LanguagePack.get().get("downloader.fail", new String[] {url})));
	}
}

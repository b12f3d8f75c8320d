/*
 * Checks LanguagePack against phrase files that the write helper lays out in a temporary folder as
 * lang/<code>/<module>.lang with key=value lines. One test fills placeholders and looks up unknown
 * keys in an English pack. The other layers Portuguese over English across two roots and modules.
 */
package callera.sw.loc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguagePackTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void argumentsFillPlacesAndMissingKeysShowThemselves() throws Exception
	{
		write("lang/en/main.lang", "# comment\ngreet=Hello {0}, you have {1} new\ndup=Duplicate {0}\neq=a[eq]b\n");
		LanguagePack lang = new LanguagePack("en", false, new File(tmp.getRoot(), "lang"));

		assertEquals("Hello Ann, you have 3 new", lang.get("greet", "Ann", "3"));
		assertEquals("Hello Ann, you have 3 new", lang.get("greet", new String[]{"Ann", "3"}));
		// An argument is not read again for places, and a place with no argument is dropped.
		assertEquals("Hello {1}, you have x new", lang.get("greet", "{1}", "x"));
		// With no argument given, the test expects "Duplicate {0}" to give "Duplicate", with no
		// trailing space.
		assertEquals("Duplicate", lang.get("dup"));
		assertEquals("a=b", lang.get("eq"));

		assertFalse(lang.contains("nope"));
		// An unknown key comes back as itself, with or without arguments, until addPhrase gives it
		// text.
		assertEquals("nope", lang.get("nope"));
		assertEquals("nope", lang.get("nope", "x"));
		lang.addPhrase("nope", "Now {0}");
		assertTrue(lang.contains("nope"));
		assertEquals("Now here", lang.get("nope", "here"));
	}

	@Test
	public void chosenLanguageOverridesEnglishAcrossModulesAndRoots() throws Exception
	{
		write("a/lang/en/main.lang", "yes=Yes\nno=No\n");
		write("a/lang/en/blocks.lang", "say=say {0}\n");
		write("b/lang/pt_BR/main.lang", "yes=Sim\n");
		// The code pt_br is expected to find the pt_BR folder. Keys that Portuguese lacks, no and
		// say, come from English in the other root.
		LanguagePack lang = new LanguagePack("pt_br", false, new File(tmp.getRoot(), "a/lang"), new File(tmp.getRoot(), "b/lang"));

		assertEquals("Sim", lang.get("yes"));
		assertEquals("No", lang.get("no"));
		assertEquals("say hi", lang.get("say", "hi"));
		assertFalse(lang.usingEnglish());
		assertEquals(LanguagePack.getLocaleByLanguageAndCountryCode("pt-BR").getDisplayName(), lang.getLanguageName());

		LanguagePack debug = new LanguagePack("pt_br", true, new File(tmp.getRoot(), "a/lang"), new File(tmp.getRoot(), "b/lang"));
		// With debug set, the key is returned even though yes is defined.
		assertEquals("yes", debug.get("yes"));

		// The shipped English pack is read by the same rules.
		LanguagePack shipped = new LanguagePack("en", false, new File("lang"));
		// The lang folder above is a relative path, so these checks need the tests to run from the
		// folder holding it.
		assertTrue(shipped.usingEnglish());
		assertTrue(shipped.get("globals.confirmdelete", "Hero").contains("Hero"));
	}
}

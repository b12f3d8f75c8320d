package callera.sw.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Document sample()
	{
		Document doc = FileHelper.newDocument();
		Element root = doc.createElement("game");
		root.setAttribute("name", "Café \"<Quest>\" & co");
		Element child = doc.createElement("note");
		child.setTextContent("line 1\nline 2 é");
		root.appendChild(child);
		doc.appendChild(root);
		return doc;
	}

	private static void assertSample(Document doc)
	{
		Element root = doc.getDocumentElement();
		assertEquals("game", root.getTagName());
		assertEquals("Café \"<Quest>\" & co", root.getAttribute("name"));
		assertEquals("line 1\nline 2 é", root.getElementsByTagName("note").item(0).getTextContent());
	}

	@Test
	public void xmlRoundTrips() throws Exception
	{
		File f = new File(tmp.getRoot(), "sub/game.xml");
		FileHelper.writeXMLToFile(sample(), f);
		assertSample(FileHelper.readXMLFromFile(f));
		assertSample(FileHelper.readXMLFromString(FileHelper.writeXMLToString(sample())));
		// Copied blocks travel through the clipboard as Base64 on one line.
		String base64 = FileHelper.writeXMLToBase64String(sample());
		assertFalse(base64.contains("\n"));
		assertSample(FileHelper.readXMLFromBase64String(base64));

		// A damaged file is read from its backup, which is put back in its place.
		FileHelper.createBackup(f.getPath());
		Files.write(f.toPath(), "<game".getBytes(StandardCharsets.UTF_8));
		try
		{
			FileHelper.readXMLFromFile(f);
			fail("a damaged file must not read");
		}
		catch(java.io.IOException expected)
		{
		}
		assertSample(FileHelper.readXMLFromFileWithBackup(f.getPath()));
		assertSample(FileHelper.readXMLFromFile(f));
	}

	@Test
	public void zipRoundTrips() throws Exception
	{
		File src = tmp.newFolder("game");
		FileHelper.writeStringToFile(new File(src, "game.xml").getPath(), "<game/>");
		FileHelper.writeStringToFile(new File(src, "scenes/0.xml").getPath(), "<scene/>");

		File zip = new File(tmp.getRoot(), "export.zip");
		FileHelper.createZIPFile(zip.getPath(), src.getPath(), src.list(), true);
		File out = tmp.newFolder("unzipped");
		assertTrue(FileHelper.unzip(zip, out));
		assertEquals("<game/>", FileHelper.readFileToString(new File(out, "game.xml")));
		assertEquals("<scene/>", FileHelper.readFileToString(new File(out, "scenes/0.xml")));

		// A game is exported as an archive and imported by copying the archive's contents out.
		File archive = new File(tmp.getRoot(), "archive.zip");
		assertTrue(FileHelper.archiveCopyAllTo(src.getPath(), archive.getPath()));
		assertTrue(archive.isFile());
		File imported = new File(tmp.getRoot(), "imported");
		assertTrue(FileHelper.copyAllTo(archive.getPath(), imported.getPath()));
		assertEquals("<scene/>", FileHelper.readFileToString(new File(imported, "scenes/0.xml")));

		assertTrue(FileHelper.delete(imported));
		assertFalse(imported.exists());
	}

	@Test
	public void tileNumbersReadBackAsShorts()
	{
		// Scene files store each tile number in two bytes, read back with ByteBuffer.getShort.
		for(int n : new int[]{0, -1, 258, 32767, -32768})
		{
			assertEquals(n, ByteBuffer.wrap(FileHelper.intToDoubleByte(n)).getShort());
		}
	}

	/**
	 * Before the workspace is moved to the home folder on a first start, its root is the empty
	 * path: the working directory, which start-up must find writable.
	 */
	@Test
	public void emptyPathIsTheWorkingDirectory()
	{
		assertTrue(FileHelper.checkDirectoryReadWritePermissions(new File("")));
		assertTrue(FileHelper.checkDirectoryReadWritePermissions(new File(tmp.getRoot(), "made/here")));
	}
}

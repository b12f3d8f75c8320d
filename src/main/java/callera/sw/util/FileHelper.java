package callera.sw.util;

import com.jidesoft.utils.Base64;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import callera.core.lib.Game;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.pulpcore.net.Download;

/**
 * File, folder, zip and XML helpers.
 */
public final class FileHelper
{
	private FileHelper()
	{}

	private static final Logger log = Logger.getLogger(FileHelper.class);

	/** The backup of a file is kept beside it under this ending. */
	private static final String BACKUP = ".bak";

	// ------------------------------------------------------------ Files and folders

	/**
	 * Deletes the file, or the folder with everything in it.
	 *
	 * @return whether it was deleted
	 */
	public static boolean delete(File f)
	{
		// An archive-aware file would be emptied entry by entry; the plain path deletes it whole.
		return FileUtils.deleteQuietly(new File(f.getPath()));
	}

	public static String readFileToString(File f) throws IOException
	{
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text as UTF-8, creating the parent folders.
	 */
	public static void writeStringToFile(String path, String s) throws IOException
	{
		FileUtils.writeStringToFile(new File(path), s, StandardCharsets.UTF_8);
	}

	/**
	 * Copies a classpath resource to the file.
	 */
	public static void writeResourceToFile(String resource, String path) throws IOException
	{
		try(InputStream in = Loader.getResourceAsStream(resource))
		{
			FileUtils.copyInputStreamToFile(in, new File(path));
		}
	}

	/**
	 * Writes the bytes to the path inside the game's folder.
	 */
	public static void writeToGameFile(Game game, String path, byte[] bytes) throws IOException
	{
		FileUtils.writeByteArrayToFile(new File(Locations.getGameLocation(game) + path), bytes);
	}

	/**
	 * Copies the file to its backup beside it, if it exists. Failures are logged.
	 */
	public static void createBackup(String path)
	{
		File f = new File(path);

		try
		{
			if(f.isFile())
			{
				FileUtils.copyFile(f, new File(path + BACKUP));
			}
		}
		catch(IOException e)
		{
			log.error("Could not back up " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The file with the extension added unless its name already ends with it (in any case):
	 * "logs" gives "logs.zip", "a.ZIP" stays.
	 */
	public static File ensureFileEndsWith(File f, String extension)
	{
		if(f.getName().toLowerCase(Locale.ENGLISH).endsWith(extension.toLowerCase(Locale.ENGLISH)))
		{
			return f;
		}

		return new File(f.getPath() + extension);
	}

	/**
	 * Makes the file, or everything in the folder, readable, writable and runnable by its owner,
	 * as unpacked tools and scripts need.
	 */
	public static void makeFileWritable(File f)
	{
		f.setReadable(true);
		f.setWritable(true);
		f.setExecutable(true);

		File[] children = f.listFiles();

		if(children != null)
		{
			for(File c : children)
			{
				makeFileWritable(c);
			}
		}
	}

	/**
	 * The folders directly in the folder; empty if it doesn't exist.
	 */
	public static Collection<File> listDirs(File dir)
	{
		return list(dir, File::isDirectory);
	}

	/**
	 * The files (not folders) directly in the folder.
	 */
	public static Collection<File> listFiles(File dir)
	{
		return list(dir, File::isFile);
	}

	/**
	 * The files directly in the folder whose extension is the given one, in any case.
	 */
	public static Collection<File> listFiles(File dir, String extension)
	{
		return listFiles(dir, false, false, new String[]{extension});
	}

	/**
	 * The files with one of the extensions, also in sub-folders if recursive, sorted by path if
	 * sorted.
	 */
	public static Collection<File> listFiles(File dir, boolean recursive, boolean sorted, String[] extensions)
	{
		List<File> result = new ArrayList<File>();

		for(File f : list(dir, null))
		{
			if(f.isDirectory())
			{
				if(recursive)
				{
					result.addAll(listFiles(f, true, false, extensions));
				}
			}
			else
			{
				String name = f.getName().toLowerCase(Locale.ENGLISH);

				for(String e : extensions)
				{
					if(name.endsWith("." + e.toLowerCase(Locale.ENGLISH)))
					{
						result.add(f);
						break;
					}
				}
			}
		}

		if(sorted)
		{
			Collections.sort(result);
		}

		return result;
	}

	private static List<File> list(File dir, FileFilter filter)
	{
		File[] files = dir.listFiles(filter);
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/**
	 * Copies the folder's contents into dest, which is created. Failures are logged.
	 */
	public static void copyDirectory(File src, File dest)
	{
		copyDirectory(src, dest, (FileFilter) null);
	}

	/**
	 * Copies the folder's contents into dest, leaving out the excluded files and folders.
	 */
	public static void copyDirectory(File src, File dest, final Collection<File> excludes)
	{
		copyDirectory(src, dest, f ->
		{
			for(File x : excludes)
			{
				if(x.getAbsoluteFile().equals(f.getAbsoluteFile()))
				{
					return false;
				}
			}

			return true;
		});
	}

	/**
	 * Copies the folder's contents into dest; files already in dest are replaced only if override.
	 */
	public static void copyDirectory(File src, File dest, final boolean override)
	{
		final File srcDir = src.getAbsoluteFile();
		final File destDir = dest.getAbsoluteFile();

		copyDirectory(srcDir, destDir, f -> override || f.isDirectory()
			|| !new File(destDir, srcDir.toPath().relativize(f.getAbsoluteFile().toPath()).toString()).exists());
	}

	private static void copyDirectory(File src, File dest, FileFilter filter)
	{
		try
		{
			FileUtils.copyDirectory(src, dest, filter);
		}
		catch(IOException e)
		{
			log.error("Could not copy " + src + " to " + dest + ": " + e.getMessage(), e);
		}
	}

	public static boolean checkFileReadPermissions(File f)
	{
		return !f.exists() || f.canRead();
	}

	/**
	 * Whether a file can be made and read in the folder (which is created if missing). An empty
	 * path is the working directory.
	 */
	public static boolean checkDirectoryReadWritePermissions(File dir)
	{
		dir = dir.getAbsoluteFile();
		dir.mkdirs();

		try
		{
			File test = File.createTempFile("permission", ".tmp", dir);
			return test.delete() && dir.canRead();
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Shows the file in the system's file browser, selected where the system can do that.
	 */
	public static void revealInExplorer(File f)
	{
		String path = f.getAbsolutePath();

		if(Util.isMacOSX())
		{
			Util.runCommand(new String[]{"open", "-R", path});
		}
		else if(Util.isWindows())
		{
			Util.runCommand(new String[]{"explorer", "/select," + path});
		}
		else
		{
			Util.runCommand(new String[]{"xdg-open", f.isDirectory() ? path : f.getAbsoluteFile().getParent()});
		}
	}

	public static void revealInExplorer(String path)
	{
		revealInExplorer(new File(path));
	}

	// ------------------------------------------------------------ Zip

	/**
	 * Unpacks the zip into the folder. Failures are logged.
	 *
	 * @return whether it was unpacked
	 */
	public static boolean unzip(File zip, File dest)
	{
		try(ZipFile z = new ZipFile(zip))
		{
			Enumeration<? extends ZipEntry> entries = z.entries();

			while(entries.hasMoreElements())
			{
				ZipEntry e = entries.nextElement();
				File out = new File(dest, e.getName());

				if(!out.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath()))
				{
					throw new IOException("Entry outside the target folder: " + e.getName());
				}

				if(e.isDirectory())
				{
					out.mkdirs();
				}
				else
				{
					try(InputStream in = z.getInputStream(e))
					{
						FileUtils.copyInputStreamToFile(in, out);
					}
				}
			}

			return true;
		}
		catch(IOException e)
		{
			log.error("Could not unzip " + zip + ": " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Zips the named entries of the folder (a sub-folder with its contents only if recursive) into
	 * zipPath. Failures are logged.
	 */
	public static void createZIPFile(String zipPath, String dir, String[] names, boolean recursive)
	{
		try(ZipOutputStream zip = new ZipOutputStream(FileUtils.openOutputStream(new File(zipPath))))
		{
			for(String name : names)
			{
				addToZip(zip, new File(dir, name), name, recursive, new File(zipPath).getAbsoluteFile());
			}
		}
		catch(IOException e)
		{
			log.error("Could not create " + zipPath + ": " + e.getMessage(), e);
		}
	}

	private static void addToZip(ZipOutputStream zip, File f, String name, boolean recursive, File zipFile) throws IOException
	{
		if(f.getAbsoluteFile().equals(zipFile))
		{
			return;
		}

		if(f.isDirectory())
		{
			if(recursive)
			{
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();

				for(String child : f.list())
				{
					addToZip(zip, new File(f, child), name + "/" + child, true, zipFile);
				}
			}
		}
		else if(f.isFile())
		{
			zip.putNextEntry(new ZipEntry(name));
			FileUtils.copyFile(f, zip);
			zip.closeEntry();
		}
	}

	/**
	 * Copies everything under src into the folder dest; a zip on the way is read as a folder.
	 */
	public static boolean copyAllTo(String src, String dest) throws IOException
	{
		boolean done = new de.schlichtherle.io.File(src).copyAllTo(new java.io.File(dest));
		de.schlichtherle.io.File.umount();
		return done;
	}

	/**
	 * Copies everything under src into dest; a dest ending in .zip is written as a zip.
	 */
	public static boolean archiveCopyAllTo(String src, String dest) throws IOException
	{
		boolean done = new de.schlichtherle.io.File(src).archiveCopyAllTo(new de.schlichtherle.io.File(dest));
		de.schlichtherle.io.File.umount();
		return done;
	}

	// ------------------------------------------------------------ Download

	/**
	 * Downloads the file in the background with a progress dialog, then runs the callback on the
	 * event thread.
	 */
	public static void downloadFile(String url, String title, String description, File dest, LanguagePack lang, Runnable callback)
	{
		downloadFile(url, title, description, dest, lang, callback, null);
	}

	/**
	 * Downloads the file in the background, showing progress in the bar (or in a dialog when the
	 * bar is null), then runs the callback on the event thread. A failure is shown and the callback
	 * is not run.
	 */
	public static void downloadFile(String url, final String title, final String description, final File dest,
		final LanguagePack lang, final Runnable callback, final ProgressBar bar)
	{
		if(bar == null)
		{
			ArrayList<MultiFileDownloader.FileToDownload> files = new ArrayList<MultiFileDownloader.FileToDownload>();
			files.add(new MultiFileDownloader.FileToDownload(url, description, dest.getAbsolutePath()));
			MultiFileDownloader.downloadFiles(title, files, callback);
			return;
		}

		final Download d = Download.startDownload(url);

		new SwingWorker<Boolean, Void>()
		{
			@Override
			protected Boolean doInBackground() throws Exception
			{
				// 2 = finished, 4 = failed
				while(d.getState() != 2 && d.getState() != 4)
				{
					final int pct = (int) (100 * d.getPercentDownloaded());
					SwingUtilities.invokeLater(() -> bar.setValue(pct));
					Thread.sleep(100);
				}

				if(d.getState() == 4)
				{
					return false;
				}

				FileUtils.writeByteArrayToFile(dest, d.getData());
				return true;
			}

			@Override
			protected void done()
			{
				boolean ok;

				try
				{
					ok = get();
				}
				catch(Exception e)
				{
					log.error("Download failed: " + url, e);
					ok = false;
				}

				if(ok)
				{
					bar.setValue(100);
					callback.run();
				}
				else
				{
					MessageDialog.showErrorDialog(title, lang.get("downloader.fail", new String[]{description}));
				}
			}
		}.execute();
	}

	public static String downloadFileToString(String url) throws IOException
	{
		try(InputStream in = new URL(url).openStream())
		{
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	// ------------------------------------------------------------ Images and bytes

	/**
	 * The two low bytes of the number, high byte first (as a short): 258 gives {1, 2}, -1 gives
	 * {-1, -1}.
	 */
	public static byte[] intToDoubleByte(int n)
	{
		return new byte[]{(byte) (n >> 8), (byte) n};
	}

	/**
	 * Writes the image as a PNG, creating the parent folders.
	 */
	public static void writeToPNG(String path, BufferedImage img) throws IOException
	{
		File f = new File(path);
		f.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	/**
	 * The image encoded in the format ("png", "jpg", ...).
	 */
	public static byte[] readImageToByteArray(Image img, String format) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(ImageUtil.getBufferedImage(img), format, out);
		return out.toByteArray();
	}

	/**
	 * The file's bytes in Base64, on one line.
	 */
	public static String imageToBase64(File f) throws IOException
	{
		return Base64.encodeBytes(FileUtils.readFileToByteArray(f), Base64.DONT_BREAK_LINES);
	}

	// ------------------------------------------------------------ XML

	public static Document newDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch(ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Document parse(InputSource in) throws IOException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		catch(ParserConfigurationException | SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the XML file. A file that is missing or not well-formed throws an IOException.
	 */
	public static Document readXMLFromFile(File f) throws IOException
	{
		try(InputStream in = FileUtils.openInputStream(f))
		{
			return readXMLFromStream(in);
		}
	}

	public static Document readXMLFromFile(String path) throws IOException
	{
		return readXMLFromFile(new File(path));
	}

	/**
	 * Reads the XML file; if that fails, reads its backup and puts the backup back in its place.
	 */
	public static Document readXMLFromFileWithBackup(String path) throws IOException
	{
		try
		{
			return readXMLFromFile(path);
		}
		catch(IOException e)
		{
			File backup = new File(path + BACKUP);

			if(!backup.isFile())
			{
				throw e;
			}

			log.warn("Could not read " + path + ", restoring its backup.", e);
			Document doc = readXMLFromFile(backup);
			FileUtils.copyFile(backup, new File(path));
			return doc;
		}
	}

	public static Document readXMLFromStream(InputStream in) throws IOException
	{
		return parse(new InputSource(in));
	}

	public static Document readXMLFromString(String s) throws IOException
	{
		return parse(new InputSource(new StringReader(s)));
	}

	/**
	 * Reads XML written by writeXMLToBase64String.
	 */
	public static Document readXMLFromBase64String(String s) throws IOException
	{
		byte[] bytes = Base64.decode(s);

		if(bytes == null)
		{
			throw new IOException("Not Base64 text.");
		}

		return readXMLFromStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * The document as UTF-8 XML text, without added indentation.
	 */
	public static String writeXMLToString(Document doc) throws IOException
	{
		StringWriter w = new StringWriter();
		transform(doc, new StreamResult(w));
		return w.toString();
	}

	/**
	 * The document's UTF-8 XML in Base64, on one line.
	 */
	public static String writeXMLToBase64String(Document doc) throws IOException
	{
		return Base64.encodeBytes(writeXMLToString(doc).getBytes(StandardCharsets.UTF_8), Base64.DONT_BREAK_LINES);
	}

	/**
	 * Writes the document as UTF-8 XML, creating the parent folders.
	 */
	public static void writeXMLToFile(Document doc, File f) throws IOException
	{
		byte[] bytes = writeXMLToString(doc).getBytes(StandardCharsets.UTF_8);

		FileUtils.writeByteArrayToFile(f, bytes);
	}

	private static void transform(Document doc, StreamResult result) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), result);
		}
		catch(TransformerException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}

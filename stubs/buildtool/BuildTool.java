// Stand-in for the Haxe/OpenFL build tool ("haxelib run openfl ..."), a host program that isn't
// rebuilt. plaf/haxe/haxelib runs this file with java; only the openfl library is there. It reads
// the project.xml it is handed, checks the Haxe sources (every import must resolve; a line
// starting with #error fails the build with a compiler-style error line), and leaves what the
// program opens next: for html5 an index.html, a script and the assets under <app path>/html5/bin;
// for flash a minimal SWF; for desktop, android and ios the executable, package or Xcode folder,
// with the lines those builds end with. It compiles no game code.
package buildtool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BuildTool
{
	private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+([\\w.]+)\\s*;");
	private static final Pattern ERROR = Pattern.compile("^\\s*#error\\b\\s*(?:\"([^\"]*)\")?");

	private BuildTool()
	{
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length < 2 || !args[0].equals("run"))
		{
			System.out.println("Usage: haxelib run openfl [-verbose] test|build|update [-debug|-release] project.xml target [flags]");
			System.exit(1);
		}

		if(!args[1].equals("openfl"))
		{
			System.out.println("Error: Library " + args[1] + " is not installed");
			System.exit(1);
		}

		String command = null, projectFile = null, target = null;
		boolean debug = false;

		// Every flag but -debug is skipped, -verbose and -release among them, and everything from
		// -args on is dropped. The openfl tool acts on -verbose and hands the words after -args to
		// the program it starts.
		for(int i = 2; i < args.length && !args[i].equals("-args"); i++)
		{
			String a = args[i];

			if(a.equals("-debug"))
				debug = true;
			else if(a.startsWith("-"))
				continue;
			else if(command == null)
				command = a;
			else if(projectFile == null && a.endsWith(".xml"))
				projectFile = a;
			else if(target == null)
				target = a;
		}

		File project = new File(projectFile == null ? "project.xml" : projectFile);

		if(command == null || target == null || !project.isFile())
		{
			System.out.println("Error: Could not find project file \"" + project + "\" or no command and target given.");
			System.exit(1);
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(project);
		Element app = first(doc, "app"), window = first(doc, "window"), meta = first(doc, "meta");
		String file = attr(app, "file", "ApplicationMain");
		File out = new File(attr(app, "path", "Export"), target);
		System.out.println("Building " + attr(meta, "title", file) + " for " + target + (debug ? " (debug)" : " (release)"));

		List<String> sources = new ArrayList<String>();
		NodeList nl = doc.getElementsByTagName("source");

		for(int i = 0; i < nl.getLength(); i++)
		{
			sources.add(((Element) nl.item(i)).getAttribute("path"));
		}

		int errors = 0;

		// Only #error lines and imports are checked here, where the Haxe compiler that openfl runs
		// type-checks all of the code.
		for(String src : sources)
		{
			errors += check(new File(src), sources);
		}

		if(errors > 0)
		{
			System.exit(1);
		}

		int width = Integer.parseInt(attr(window, "width", "0"));
		int height = Integer.parseInt(attr(window, "height", "0"));
		String title = attr(meta, "title", file);

		// Only the linux and mac targets start anything on test; for the others test does the same
		// as build. openfl test also launches the result, for html5 in a browser.
		if(target.equals("html5"))
		{
			File bin = new File(out, "bin");
			copyAssets(doc, bin);
			write(new File(bin, "index.html"), "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + escape(title)
				+ "</title>\n</head>\n<body style=\"margin:0; background:#000\">\n<canvas id=\"game\" width=\"" + width + "\" height=\""
				+ height + "\"></canvas>\n<script src=\"" + file + ".js\"></script>\n</body>\n</html>\n");
			write(new File(bin, file + ".js"), "// Written by the stand-in build tool: no game code was compiled.\n"
				+ "(function() {\n\tvar c = document.getElementById(\"game\"), g = c.getContext(\"2d\");\n"
				+ "\tg.fillStyle = \"#333\";\n\tg.fillRect(0, 0, c.width, c.height);\n\tg.fillStyle = \"#fff\";\n"
				+ "\tg.fillText(\"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + " (stand-in build)\", 10, 20);\n})();\n");
		}
		else if(target.equals("flash"))
		{
			write(new File(out, "bin/" + file + ".swf"), swf(width, height, Integer.parseInt(attr(window, "fps", "30"))));
		}
		else if(target.equals("linux") || target.equals("mac") || target.equals("windows"))
		{
			File bin = new File(out, "cpp/bin");
			File exe = target.equals("mac") ? new File(bin, file + ".app/Contents/MacOS/" + file)
				: new File(bin, file + (target.equals("windows") ? ".exe" : ""));
			copyAssets(doc, target.equals("mac") ? new File(exe.getParentFile().getParentFile(), "Resources") : bin);
			write(exe, "#!/bin/sh\necho \"" + title.replace("\"", "'") + ": stand-in build, no game code compiled\"\n");
			exe.setExecutable(true);

			if(command.equals("test") && !target.equals("windows"))
			{
				run(exe);
			}
		}
		else if(target.equals("android"))
		{
			File apk = new File(out, "bin/bin/" + file + (debug ? "-debug" : "-release") + ".apk");
			copyAssets(doc, new File(out, "bin"));
			// The .apk is a plain zip of the assets under an assets/ prefix. It has no manifest,
			// compiled code or signature, all of which a real Android package carries.
			zip(new File(out, "bin/assets"), apk);
			System.out.println("BUILD SUCCESSFUL");
		}
		else if(target.equals("ios"))
		{
			if(command.equals("update"))
			{
				File xcode = new File(out, file + ".xcodeproj");
				write(new File(xcode, "project.pbxproj"), "// Written by the stand-in build tool.\n");
				System.out.println("Created " + xcode.getPath());
			}
			else
			{
				copyAssets(doc, new File(out, "build/" + (debug ? "Debug" : "Release") + "-iphoneos/" + file + ".app"));
				System.out.println("** BUILD SUCCEEDED **");
			}
		}

		System.out.println("Done: " + command + " " + target);
	}

	/**
	 * Prints a compiler-style error for each #error line and each import that names a missing
	 * class in one of the source folders' packages; returns how many.
	 */
	private static int check(File dir, List<String> sources) throws IOException
	{
		int errors = 0;
		File[] files = dir.listFiles();

		if(files == null)
		{
			return 0;
		}

		for(File f : files)
		{
			if(f.isDirectory())
			{
				errors += check(f, sources);
				continue;
			}

			if(!f.getName().endsWith(".hx"))
			{
				continue;
			}

			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			String path = f.getPath().replace(File.separatorChar, '/');

			for(int i = 0; i < lines.size(); i++)
			{
				String line = lines.get(i);
				Matcher e = ERROR.matcher(line);
				Matcher m = IMPORT.matcher(line);

				if(e.find())
				{
					int at = line.indexOf('#');
					System.out.println(path + ":" + (i + 1) + ": characters " + at + "-" + e.end() + " : " + (e.group(1) == null ? "#error" : e.group(1)));
					errors++;
				}
				else if(m.find() && !resolves(m.group(1), sources))
				{
					System.out.println(path + ":" + (i + 1) + ": characters " + m.start(1) + "-" + m.end(1) + " : Type not found : " + m.group(1));
					errors++;
				}
			}
		}

		return errors;
	}

	/**
	 * Names outside the source folders' packages (the libraries' classes) are taken as found.
	 */
	private static boolean resolves(String name, List<String> sources)
	{
		String top = name.split("\\.")[0];
		boolean ours = false;

		for(String src : sources)
		{
			if(new File(src, name.replace('.', '/') + ".hx").isFile())
			{
				return true;
			}

			ours |= new File(src, top).isDirectory();
		}

		return !ours;
	}

	/**
	 * Copies each assets element's files (filtered by its include and exclude patterns) to its
	 * rename (or path) under the folder.
	 */
	private static void copyAssets(Document doc, File dest) throws IOException
	{
		NodeList nl = doc.getElementsByTagName("assets");

		for(int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			File from = new File(e.getAttribute("path"));
			String to = e.hasAttribute("rename") ? e.getAttribute("rename") : e.getAttribute("path");
			copy(from, new File(dest, to), matcher(e.getAttribute("include")), matcher(e.getAttribute("exclude")));
		}
	}

	private static PathMatcher matcher(String globs)
	{
		return globs.isEmpty() ? null : FileSystems.getDefault().getPathMatcher("glob:{" + globs.replace('|', ',') + "}");
	}

	private static void copy(File from, File to, PathMatcher include, PathMatcher exclude) throws IOException
	{
		File[] files = from.listFiles();

		if(files == null)
		{
			return;
		}

		for(File f : files)
		{
			if(f.isDirectory())
			{
				copy(f, new File(to, f.getName()), include, exclude);
			}
			else if((include == null || include.matches(Paths.get(f.getName()))) && (exclude == null || !exclude.matches(Paths.get(f.getName()))))
			{
				to.mkdirs();
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void zip(File dir, File zip) throws IOException
	{
		zip.getParentFile().mkdirs();

		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			zip(out, dir, "assets/");
		}
	}

	private static void zip(ZipOutputStream out, File dir, String prefix) throws IOException
	{
		File[] files = dir.listFiles();

		for(File f : files == null ? new File[0] : files)
		{
			if(f.isDirectory())
			{
				zip(out, f, prefix + f.getName() + "/");
				continue;
			}

			out.putNextEntry(new ZipEntry(prefix + f.getName()));
			out.write(Files.readAllBytes(f.toPath()));
			out.closeEntry();
		}
	}

	/**
	 * An uncompressed SWF 10 of the stage size and frame rate with one empty frame.
	 */
	private static byte[] swf(int width, int height, int fps)
	{
		int twipsW = width * 20, twipsH = height * 20;
		int nbits = Math.max(Integer.toBinaryString(twipsW).length(), Integer.toBinaryString(twipsH).length()) + 1;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		long bits = 0;
		int count = 0;
		int[][] fields = { { nbits, 5 }, { 0, nbits }, { twipsW, nbits }, { 0, nbits }, { twipsH, nbits } };

		for(int[] f : fields)
		{
			for(int b = f[1] - 1; b >= 0; b--)
			{
				bits = (bits << 1) | ((f[0] >> b) & 1);

				if(++count == 8)
				{
					body.write((int) bits);
					bits = 0;
					count = 0;
				}
			}
		}

		if(count > 0)
		{
			body.write((int) (bits << (8 - count)));
		}

		byte[] tail = { 0, (byte) fps, 1, 0, (byte) 0x40, 0, 0, 0 };
		body.write(tail, 0, tail.length);
		int length = 8 + body.size();
		ByteArrayOutputStream swf = new ByteArrayOutputStream();
		swf.write('F');
		swf.write('W');
		swf.write('S');
		swf.write(10);

		for(int i = 0; i < 4; i++)
		{
			swf.write(length >> (8 * i));
		}

		swf.write(body.toByteArray(), 0, body.size());
		return swf.toByteArray();
	}

	private static void run(File exe) throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder(exe.getAbsolutePath()).redirectErrorStream(true).start();

		try(BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
		{
			for(String line; (line = r.readLine()) != null;)
			{
				System.out.println(line);
			}
		}

		p.waitFor();
	}

	private static Element first(Document doc, String tag)
	{
		NodeList nl = doc.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	private static String attr(Element e, String name, String otherwise)
	{
		return e == null || !e.hasAttribute(name) ? otherwise : e.getAttribute(name);
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	private static void write(File f, String s) throws IOException
	{
		write(f, s.getBytes(StandardCharsets.UTF_8));
	}

	private static void write(File f, byte[] bytes) throws IOException
	{
		f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}
}

// Stands in for the maker's web services, which can't be reached here: sign-in, the online
// resource store ("Forge") and its files, arcade publishing, the language files and extension
// repositories. It runs as an HTTP proxy, so the program reaches it through its own proxy
// preference and keeps every address it names: requests are answered by the host and path asked
// for. Addresses with https are tunnelled with CONNECT, and the stand-in speaks TLS on the tunnel
// itself with a certificate of its own, which the program trusts through the JVM's trust store
// setting (see StandIn.main). Everything is kept in one folder.
package callera.standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * The server. Its folder holds:
 * <ul>
 * <li>standin.p12: the key pair and certificate the tunnelled https requests are answered with,
 * and truststore.p12: that certificate alone, for the program to trust; both made on the first
 * start, with the password "standin";</li>
 * <li>accounts.txt: one account a line, "name TAB user|admin TAB sha-256 of the password's SHA-1
 * hex (what the program sends as the password once signed in)",
 * added with the adduser command or by signing up (the name must be free);</li>
 * <li>store.xml and files/: what is shared to the store and published to the arcade, kept by
 * Store;</li>
 * <li>language/: locales.txt ("code=Name" lines), modules.txt (one module a line) and
 * lang/CODE/MODULE.lang;</li>
 * <li>extensions/TYPE/ID/ (TYPE "engine" or "toolset"): info.txt ("Key=Value" lines: Name,
 * Author, Description, Website, Type), icon.png, and for each version VERSION.zip with optional
 * VERSION.changes and VERSION.dependencies texts. A repository's address is any address that ends
 * where the repository's paths (access/, v1/...) begin.</li>
 * </ul>
 */
public final class StandIn extends NanoHTTPD
{
	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final Pattern EXT = Pattern.compile(".*?/v1/([^/]+)/(?:list/?|([^/]+)/(versions/?|get/([^/]+)))");
	private static final byte[] CONNECT = "CONNECT ".getBytes(StandardCharsets.ISO_8859_1);
	static final String PASSWORD = "standin";
	
	private final File dir;
	private final Store store;
	private final SSLContext tls;
	
	public StandIn(String host, int port, File dir) throws IOException
	{
		super(host, port);
		this.dir = dir;
		this.store = new Store(this, dir);
		this.tls = tls(dir);
	}
	
	/**
	 * StandIn FOLDER [PORT] serves from the folder (made if missing) on the port (8090 if not
	 * given) of every interface. StandIn FOLDER adduser NAME PASSWORD [admin] adds or replaces an
	 * account.
	 */
	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		
		if(args.length > 1 && args[1].equals("adduser"))
		{
			addAccount(dir, args[2], args[3], args.length > 4 && args[4].equals("admin"));
			return;
		}
		
		StandIn server = new StandIn(null, args.length > 1 ? Integer.parseInt(args[1]) : 8090, dir);
		server.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("Stand-in serving " + dir.getAbsolutePath() + " on port " + server.getListeningPort());
		System.out.println("Start the program with -Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getAbsolutePath()
			+ " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
	}
	
	// ------------------------------------------------------------ TLS
	
	/**
	 * The TLS context the tunnels are served with, from the folder's standin.p12. Missing, it is
	 * made with the JDK's keytool (one self-signed key pair for the https hosts the program names),
	 * and truststore.p12 is written beside it with the certificate alone.
	 */
	static SSLContext tls(File dir) throws IOException
	{
		File keys = new File(dir, "standin.p12");
		
		try
		{
			if(!keys.exists())
			{
				Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Callera stand-in",
					"-ext", "SAN=dns:*.gamehost.example,dns:*.gamestudio.example,dns:*.studio.example,dns:studiolang.example,dns:downloads.example,"
					+ "dns:forge.example,dns:*.forge.example,dns:*.forge-site.example,dns:*.forge-host.example,dns:*.gamehub.example,dns:*.toolmaker.example", "-storetype", "PKCS12", "-keystore", keys.getPath(),
					"-storepass", PASSWORD).inheritIO().start();
				
				if(keytool.waitFor() != 0)
				{
					throw new IOException("keytool could not make " + keys);
				}
				
				KeyStore trust = KeyStore.getInstance("PKCS12");
				trust.load(null, null);
				trust.setCertificateEntry("standin", KeyStore.getInstance(keys, PASSWORD.toCharArray()).getCertificate("standin"));
				
				try(OutputStream out = new FileOutputStream(new File(dir, "truststore.p12")))
				{
					trust.store(out, PASSWORD.toCharArray());
				}
			}
			
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(KeyStore.getInstance(keys, PASSWORD.toCharArray()), PASSWORD.toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(km.getKeyManagers(), null, null);
			return c;
		}
		
		catch(GeneralSecurityException | InterruptedException e)
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * A connection that opens with CONNECT is tunnelled (see tunnel); any other is served as it is.
	 */
	@Override
	protected ClientHandler createClientHandler(Socket socket, InputStream in)
	{
		PushbackInputStream peek = new PushbackInputStream(in, CONNECT.length);
		
		return new ClientHandler(peek, socket)
		{
			@Override
			public void run()
			{
				try
				{
					byte[] start = peek.readNBytes(CONNECT.length);
					peek.unread(start);
					
					if(Arrays.equals(start, CONNECT))
					{
						tunnel(socket, peek);
						asyncRunner.closed(this);
						return;
					}
				}
				
				catch(IOException e)
				{
					// The session below meets the same broken connection and closes it.
				}
				
				super.run();
			}
		};
	}
	
	/**
	 * Reads the CONNECT request, answers as a proxy that has reached the host, then speaks TLS on
	 * the connection as the server and serves the requests that come through it like the plain
	 * ones (by the Host header and the path), until the connection closes.
	 */
	private void tunnel(Socket socket, InputStream in) throws IOException
	{
		StringBuilder head = new StringBuilder();
		
		while(head.indexOf("\r\n\r\n") < 0)
		{
			int b = in.read();
			
			if(b < 0)
			{
				throw new EOFException();
			}
			
			head.append((char) b);
		}
		
		System.out.println(head.substring(0, head.indexOf("\r\n")));
		socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		Socket secure = tls.getSocketFactory().createSocket(socket, null, true);
		new ClientHandler(secure.getInputStream(), secure).run();
	}
	
	// ------------------------------------------------------------ Accounts
	
	public static void addAccount(File dir, String name, String password, boolean admin) throws IOException
	{
		StringBuilder kept = new StringBuilder();
		
		for(String[] a : readAccounts(dir))
		{
			if(!a[0].equalsIgnoreCase(name))
			{
				kept.append(String.join("\t", a)).append('\n');
			}
		}
		
		kept.append(name).append('\t').append(admin ? "admin" : "user").append('\t').append(hash(DigestUtils.sha1Hex(password))).append('\n');
		Files.write(new File(dir, "accounts.txt").toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	private static List<String[]> readAccounts(File dir) throws IOException
	{
		List<String[]> accounts = new ArrayList<String[]>();
		File f = new File(dir, "accounts.txt");
		
		if(f.exists())
		{
			for(String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			{
				if(line.split("\t").length == 3)
				{
					accounts.add(line.split("\t"));
				}
			}
		}
		
		return accounts;
	}
	
	private static String hash(String password)
	{
		try
		{
			StringBuilder s = new StringBuilder();
			
			for(byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
			{
				s.append(String.format("%02x", b));
			}
			
			return s.toString();
		}
		
		catch(NoSuchAlgorithmException e)
		{
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Signs up a new user account: "200", or "503" if the name is taken.
	 */
	private synchronized String register(String name, String password) throws IOException
	{
		for(String[] a : readAccounts(dir))
		{
			if(a[0].equalsIgnoreCase(name))
			{
				return "503";
			}
		}
		
		addAccount(dir, name, password, false);
		return "200";
	}
	
	/**
	 * The account the request's username and password fields sign in to, as {name, role}; null if
	 * they don't.
	 */
	String[] account(Map<String, String> p) throws IOException
	{
		for(String[] a : readAccounts(dir))
		{
			if(a[0].equalsIgnoreCase(p.getOrDefault("username", "")) && a[2].equals(hash(p.getOrDefault("password", ""))))
			{
				return new String[] {a[0], a[1]};
			}
		}
		
		return null;
	}
	
	// ------------------------------------------------------------ Requests
	
	@Override
	public Response serve(IHTTPSession s)
	{
		// A proxy is asked for the whole address; a server asked directly gets the path only.
		String uri = s.getUri();
		String host = s.getHeaders().getOrDefault("host", "");
		String path = uri;
		Matcher m = Pattern.compile("https?://([^/]*)(.*)").matcher(uri);
		
		if(m.matches())
		{
			host = m.group(1);
			path = m.group(2).isEmpty() ? "/" : m.group(2);
		}
		
		System.out.println(s.getMethod() + " " + host + path);
		
		try
		{
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			readFields(s, p, files);
			Response r = route(path, p, files);
			
			// nanohttpd would send the body after the headers even for HEAD, which spoils the
			// next reply on a kept-alive connection.
			if(s.getMethod() == Method.HEAD)
			{
				r.close();
				return newFixedLengthResponse(r.getStatus(), r.getMimeType(), "");
			}
			
			return r;
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
			return text(Response.Status.INTERNAL_ERROR, e.toString());
		}
	}
	
	/**
	 * Puts the query's and the multipart form's text fields in p and the form's files (the parts
	 * with a file name) in files.
	 */
	@SuppressWarnings("deprecation")
	private static void readFields(IHTTPSession s, Map<String, String> p, Map<String, byte[]> files) throws IOException
	{
		p.putAll(s.getParms());
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(s.getHeaders().getOrDefault("content-type", ""));
		
		if(!boundary.find())
		{
			return;
		}
		
		byte[] body = s.getInputStream().readNBytes(Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0")));
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "\r\n--" + boundary.group(1);
		int at = text.indexOf(delimiter.substring(2));
		
		// Each part runs from after a delimiter's line to the next delimiter; "--" ends the form.
		while(at >= 0 && !text.startsWith("--", at + delimiter.length() - 2))
		{
			int start = text.indexOf("\r\n", at) + 2;
			int next = text.indexOf(delimiter, start);
			int headersEnd = text.indexOf("\r\n\r\n", start);
			
			if(next < 0 || headersEnd < 0)
			{
				return;
			}
			
			String headers = text.substring(start, headersEnd);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
			
			if(name.find())
			{
				if(headers.contains("filename="))
				{
					files.put(name.group(1), data);
				}
				
				else
				{
					p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			
			at = next + 2;
		}
	}
	
	private Response route(String path, Map<String, String> p, Map<String, byte[]> files) throws IOException
	{
		if(path.startsWith("/sw/auth/check30"))
		{
			// Only the account's kind is told: the words for paid programs are never sent.
			String[] a = account(p);
			return text(Response.Status.OK, a == null ? "denied" : a[1]);
		}
		
		if(path.startsWith("/register/submitFromCalleraWorks"))
		{
			return text(Response.Status.OK, register(p.getOrDefault("username", ""), p.getOrDefault("password", "")));
		}
		
		if(path.startsWith("/sw/usage/ping") || path.startsWith("/login/confirmAgreement"))
		{
			return text(Response.Status.OK, account(p) == null ? "403" : "200");
		}
		
		if(path.matches("/forge/(assets|screenshots)/.*"))
		{
			return store.serveFile(path.substring("/forge/".length()), p);
		}
		
		if(path.matches("/game/files/[^/]+"))
		{
			return store.serveFile("games/" + path.substring("/game/files/".length()), p);
		}
		
		if(path.startsWith("/forge/") || path.startsWith("/game/"))
		{
			return store.serve(path, p, files);
		}
		
		if(path.startsWith("/language/"))
		{
			return account(p) == null ? text(Response.Status.FORBIDDEN, "403") : file(new File(dir, "language"), path.substring("/language/".length()));
		}
		
		if(path.startsWith("/translate/getLanguageList"))
		{
			return file(new File(dir, "language"), "locales.txt");
		}
		
		if(path.startsWith("/translate/exportLanguagePackByCode/"))
		{
			return languageZip(path.substring("/translate/exportLanguagePackByCode/".length()));
		}
		
		return extensions(path, p);
	}
	
	// ------------------------------------------------------------ Replies
	
	static Response text(Response.IStatus status, String text)
	{
		return newFixedLengthResponse(status, TEXT, text);
	}
	
	static Response bytes(String mime, byte[] data)
	{
		return newFixedLengthResponse(Response.Status.OK, mime, new java.io.ByteArrayInputStream(data), data.length);
	}
	
	/**
	 * The file at the path under the base folder; 404 if there is none, or if the path leads out of
	 * the folder.
	 */
	static Response file(File base, String path) throws IOException
	{
		File f = new File(base, path).getCanonicalFile();
		
		if(!f.isFile() || !f.getPath().startsWith(base.getCanonicalPath() + File.separator))
		{
			return text(Response.Status.NOT_FOUND, "404");
		}
		
		return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(f.getName()), new FileInputStream(f), f.length());
	}
	
	/**
	 * The language's .lang files, zipped without folders.
	 */
	private Response languageZip(String code) throws IOException
	{
		File folder = new File(dir, "language/lang/" + new File(code).getName());
		File[] langFiles = folder.listFiles((d, name) -> name.endsWith(".lang"));
		
		if(langFiles == null || code.isEmpty())
		{
			return text(Response.Status.NOT_FOUND, "404");
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try(ZipOutputStream zip = new ZipOutputStream(out))
		{
			for(File f : langFiles)
			{
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		
		return bytes("application/zip", out.toByteArray());
	}
	
	// ------------------------------------------------------------ Extension repositories
	
	private Response extensions(String path, Map<String, String> p) throws IOException
	{
		File root = new File(dir, "extensions");
		
		if(path.matches(".*/access/?"))
		{
			return json(new JSONObject().put("versions", new JSONArray().put("v1")));
		}
		
		Matcher m = EXT.matcher(path);
		
		if(!m.matches())
		{
			return text(Response.Status.NOT_FOUND, "404");
		}
		
		File typeDir = new File(root, new File(m.group(1).toLowerCase()).getName());
		
		if(m.group(2) == null)
		{
			JSONArray ids = new JSONArray();
			File[] folders = typeDir.listFiles(File::isDirectory);
			
			for(File f : folders == null ? new File[0] : folders)
			{
				ids.put(f.getName());
			}
			
			return json(new JSONObject().put("extensions", ids));
		}
		
		File ext = new File(typeDir, new File(m.group(2)).getName());
		
		if(m.group(4) != null)
		{
			String what = m.group(4);
			return file(ext, what.equals("icon") ? "icon.png" : what.equals("info") ? "info.txt" : what + ".zip");
		}
		
		List<String> versions = new ArrayList<String>();
		File[] zips = ext.listFiles((d, name) -> name.endsWith(".zip"));
		
		for(File f : zips == null ? new File[0] : zips)
		{
			String v = f.getName().substring(0, f.getName().length() - ".zip".length());
			
			if(!p.containsKey("from") || compareVersions(v, p.get("from")) > 0)
			{
				versions.add(v);
			}
		}
		
		versions.sort(StandIn::compareVersions);
		
		if("true".equals(p.get("latest")) && !versions.isEmpty())
		{
			versions = versions.subList(versions.size() - 1, versions.size());
		}
		
		JSONArray list = new JSONArray();
		
		for(String v : versions)
		{
			list.put(new JSONObject().put("version", v).put("changes", readText(new File(ext, v + ".changes"))).put("dependencies", readText(new File(ext, v + ".dependencies"))));
		}
		
		return json(new JSONObject().put("versions", list));
	}
	
	private static Response json(JSONObject o)
	{
		return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", o.toString());
	}
	
	private static String readText(File f) throws IOException
	{
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "";
	}
	
	/**
	 * Compares dotted version numbers part by part, a missing part counting as 0: 1.10 is after 1.9.
	 */
	static int compareVersions(String a, String b)
	{
		String[] x = a.split("\\."), y = b.split("\\.");
		
		for(int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			
			if(c != 0)
			{
				return c;
			}
		}
		
		return 0;
	}
}

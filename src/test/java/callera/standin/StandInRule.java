package callera.standin;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import callera.sw.Session;
import callera.sw.util.Addresses;
import callera.sw.util.Util;
import callera.thirdparty.pulpcore.net.Upload;
import fi.iki.elonen.NanoHTTPD;

/**
 * Runs the stand-in server on 127.0.0.1 at a free port for one test, with a workspace of the
 * test's own, and sets it as the program's proxy, as the proxy preference does. Its certificate
 * for https is made once for the test run and set as the JVM's trust store, as the program's
 * command line sets it (the JVM reads its trust store once). The accounts
 * alice and bob (password "secret") and root ("toor", an administrator) exist, and alice is
 * signed in. Each dialog the program opens meanwhile is closed at once; its title and texts are
 * kept in dialogs.
 */
public class StandInRule extends ExternalResource
{
	public final TemporaryFolder tmp = new TemporaryFolder();
	public final List<String> dialogs = new CopyOnWriteArrayList<String>();
	
	private static File keys;
	
	private File folder;
	private StandIn server;
	
	private final AWTEventListener closer = new AWTEventListener()
	{
		@Override
		public void eventDispatched(AWTEvent e)
		{
			if(e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog)
			{
				Dialog d = (Dialog) e.getSource();
				dialogs.add(d.getTitle() + texts(d));
				SwingUtilities.invokeLater(d::dispose);
			}
		}
	};
	
	@Override
	protected void before() throws Throwable
	{
		tmp.create();
		folder = tmp.newFolder("standin");
		StandIn.addAccount(folder, "alice", "secret", false);
		StandIn.addAccount(folder, "bob", "secret", false);
		StandIn.addAccount(folder, "root", "toor", true);
		
		if(keys == null)
		{
			keys = Files.createTempDirectory("standin-keys").toFile();
			keys.deleteOnExit();
			StandIn.tls(keys);
			new File(keys, "standin.p12").deleteOnExit();
			new File(keys, "truststore.p12").deleteOnExit();
			System.setProperty("javax.net.ssl.trustStore", new File(keys, "truststore.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", StandIn.PASSWORD);
		}
		
		Files.copy(new File(keys, "standin.p12").toPath(), new File(folder, "standin.p12").toPath());
		server = new StandIn("127.0.0.1", 0, folder);
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		
		String port = String.valueOf(server.getListeningPort());
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.newFolder("workspace").getPath());
		Session.instance().put(Session.PROXY_HOST, "127.0.0.1");
		Session.instance().put(Session.PROXY_PORT, port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		signIn("alice", "secret");
		
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
	}
	
	@Override
	protected void after()
	{
		Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
		server.stop();
		Session.instance().put(Session.PROXY_HOST, "");
		Session.instance().put(Session.PROXY_PORT, "");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		tmp.delete();
	}
	
	/**
	 * The stand-in's folder.
	 */
	public File folder()
	{
		return folder;
	}
	
	/**
	 * Sets the account the program uses, as signing in does (it keeps the password's SHA-1 hex).
	 */
	public void signIn(String name, String password)
	{
		Session.instance().put("global.user", name);
		Session.instance().put("global.password", Util.getSHA1Hash(password));
		Session.instance().put("signin", true);
	}
	
	/**
	 * Shares a resource record (no files) as the signed-in user, as ShareTask does; its store ID.
	 */
	public int publish(String title, String type, String description, String depends) throws IOException
	{
		Upload u = Addresses.createForgeRequest(Addresses.SHARE_URL);
		u.addField("title", title);
		u.addField("description", description);
		u.addField("type", type);
		u.addField("depends", depends);
		u.addField("hidden", "f");
		u.addField("metadata", "");
		u.addField("license", "0");
		u.sendNow();
		return Integer.parseInt(u.getResponse());
	}
	
	/**
	 * The first line that request sends to the proxy, which is a socket of this test's for the
	 * time, closed after that line: an address in the clear is named whole, an https one is asked
	 * for with CONNECT.
	 */
	public String firstLineToProxy(Callable<?> request) throws Exception
	{
		try(ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Session.instance().put(Session.PROXY_PORT, String.valueOf(proxy.getLocalPort()));
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			new Thread(() ->
			{
				try
				{
					request.call();
				}
				
				catch(Exception e)
				{
					// The closed proxy fails the request.
				}
			}).start();
			
			try(Socket s = proxy.accept())
			{
				return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
			}
		}
		
		finally
		{
			Session.instance().put(Session.PROXY_PORT, String.valueOf(server.getListeningPort()));
			System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
		}
	}
	
	/**
	 * Calls c every 100 ms until it gives something other than null or false, for at most a
	 * minute.
	 */
	public static <T> T await(Callable<T> c) throws Exception
	{
		for(int i = 0; i < 600; i++)
		{
			T t = c.call();
			
			if(t != null && !Boolean.FALSE.equals(t))
			{
				return t;
			}
			
			Thread.sleep(100);
		}
		
		throw new AssertionError("Timed out");
	}
	
	private static String texts(Container c)
	{
		StringBuilder s = new StringBuilder();
		
		for(Component child : c.getComponents())
		{
			s.append(child instanceof JLabel ? " " + ((JLabel) child).getText() : "");
			s.append(child instanceof Container ? texts((Container) child) : "");
		}
		
		return s.toString();
	}
	
	/**
	 * The first component of the type inside c, depth first.
	 */
	public static <T extends Component> T find(Container c, Class<T> type)
	{
		for(Component child : c.getComponents())
		{
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			
			if(found != null)
			{
				return found;
			}
		}
		
		return null;
	}
}

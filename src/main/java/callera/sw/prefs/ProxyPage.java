package callera.sw.prefs;

import java.awt.BorderLayout;
import java.net.Authenticator;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

import callera.sw.Session;
import callera.sw.lnf.Theme;
import callera.sw.util.Util;
import callera.sw.util.dg.DialogPanel;

/**
 * Preferences page for the HTTP proxy. Saving stores the settings and applies them to the
 * program's connections at once; configureToUseProxy applies them to an HttpClient.
 */
public class ProxyPage extends BaseOptionPage
{
	private JTextField hostField, portField, userField;
	private JPasswordField passwordField;
	
	public ProxyPage(String name, Icon icon)
	{
		super(name, icon);
	}
	
	@Override
	public void initComponents()
	{
		super.initComponents();
		
		Session s = Session.instance();
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		
		panel.addHeader("Proxy");
		panel.addTextField("Host", hostField = new JTextField(s.fetchString(Session.PROXY_HOST)));
		panel.addTextField("Port", portField = new JTextField(s.fetchString(Session.PROXY_PORT)));
		panel.finishBlock();
		
		panel.startBlock();
		panel.addHeader("Proxy Sign-In");
		panel.addTextField("User Name", userField = new JTextField(s.fetchString(Session.PROXY_AUTH_USERNAME)));
		panel.addTextField("Password", passwordField = new JPasswordField(s.fetchString(Session.PROXY_AUTH_PASSWORD)));
		panel.finishBlock();
		
		panel.addFinalRow(new JLabel());
		add(panel, BorderLayout.CENTER);
	}
	
	/**
	 * Stores the fields in the session, which the dialog saves next, and sets the JVM's proxy
	 * properties from them; an empty field clears its property.
	 */
	public void save()
	{
		Session s = Session.instance();
		s.put(Session.PROXY_HOST, hostField.getText().trim());
		s.put(Session.PROXY_PORT, portField.getText().trim());
		s.put(Session.PROXY_AUTH_USERNAME, userField.getText().trim());
		s.put(Session.PROXY_AUTH_PASSWORD, new String(passwordField.getPassword()));
		
		setProperty("http.proxyHost", Session.PROXY_HOST);
		setProperty("http.proxyPort", Session.PROXY_PORT);
		setProperty("http.proxyUser", Session.PROXY_AUTH_USERNAME);
		setProperty("http.proxyPassword", Session.PROXY_AUTH_PASSWORD);
		
		if(!s.fetchString(Session.PROXY_AUTH_USERNAME).isEmpty())
		{
			// The same authenticator as the one set at start-up, so it reads the new credentials.
			Authenticator.setDefault(new Session.ProxyAuthenticator());
		}
	}
	
	private static void setProperty(String property, String key)
	{
		String value = Session.instance().fetchString(key);
		
		if(value.isEmpty())
		{
			System.clearProperty(property);
		}
		
		else
		{
			System.setProperty(property, value);
		}
	}
	
	/**
	 * Sends the client's requests through the configured proxy, signing in to it if a user name is
	 * set. Without a proxy host the client is left as it is. A port that isn't a number gives 80.
	 */
	public static void configureToUseProxy(HttpClient client)
	{
		Session s = Session.instance();
		String host = s.fetchString(Session.PROXY_HOST);
		
		if(host.isEmpty())
		{
			return;
		}
		
		client.getHostConfiguration().setProxy(host, Util.parseInt(s.fetchString(Session.PROXY_PORT), 80));
		
		String user = s.fetchString(Session.PROXY_AUTH_USERNAME);
		
		if(!user.isEmpty())
		{
			client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, s.fetchString(Session.PROXY_AUTH_PASSWORD)));
		}
	}
}

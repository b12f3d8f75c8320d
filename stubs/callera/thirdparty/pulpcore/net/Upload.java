// Stand-in for the vendored pulpcore form upload: a multipart POST through commons-httpclient.
package callera.thirdparty.pulpcore.net;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * Posts form fields to a URL as multipart/form-data and keeps the reply.
 */
public class Upload
{
	private final URL url;
	private final List<Part> fields = new ArrayList<Part>();
	private String response;

	public Upload(URL url)
	{
		this.url = url;
	}

	public void addField(String name, String value)
	{
		fields.add(new StringPart(name, value, "UTF-8"));
	}

	public void addFile(String name, String fileName, String contentType, byte[] data)
	{
		fields.add(new FilePart(name, new ByteArrayPartSource(fileName, data), contentType, null));
	}

	/**
	 * Sends the fields and waits for the reply.
	 */
	public void sendNow() throws IOException
	{
		PostMethod post = new PostMethod(url.toString());
		try
		{
			post.setRequestEntity(new MultipartRequestEntity(fields.toArray(new Part[0]), post.getParams()));
			client().executeMethod(post);
			response = post.getResponseBodyAsString();
		}
		finally
		{
			post.releaseConnection();
		}
	}

	/**
	 * A client that goes through the proxy that the JVM's http.proxyHost and http.proxyPort name.
	 */
	static HttpClient client()
	{
		HttpClient client = new HttpClient();
		String host = System.getProperty("http.proxyHost");
		if(host != null && !host.isEmpty())
		{
			client.getHostConfiguration().setProxy(host, Integer.getInteger("http.proxyPort", 80));
		}
		return client;
	}

	/**
	 * The body of the reply, or null before sendNow.
	 */
	public String getResponse()
	{
		return response;
	}
}

// Stand-in for the vendored pulpcore background download, through commons-httpclient.
package callera.thirdparty.pulpcore.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Fetches a URL into memory on a thread of its own. getState gives 1 while it runs, then 2 when
 * the data is complete or 4 when it failed (an error status such as 404 included).
 */
public class Download
{
	private static final Logger log = Logger.getLogger(Download.class);

	private static final int DOWNLOADING = 1, SUCCESS = 2, ERROR = 4;

	private final String url;
	private volatile int state = DOWNLOADING;
	private volatile int size = -1;
	private volatile int bytesRead;
	private volatile long startTime;
	private byte[] data;

	private Download(String url)
	{
		this.url = url;
	}

	public static Download startDownload(String url)
	{
		Download d = new Download(url);
		Thread t = new Thread(d::run, "Download " + url);
		t.setDaemon(true);
		t.start();
		return d;
	}

	private void run()
	{
		startTime = System.currentTimeMillis();
		GetMethod get = null;
		try
		{
			get = new GetMethod(url);
			if(Upload.client().executeMethod(get) != HttpStatus.SC_OK)
			{
				throw new IOException("HTTP " + get.getStatusCode());
			}
			size = (int) get.getResponseContentLength();
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 1024));
			try(InputStream in = get.getResponseBodyAsStream())
			{
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1;)
				{
					out.write(buffer, 0, n);
					bytesRead += n;
				}
			}
			data = out.toByteArray();
			size = data.length;
			state = SUCCESS;
		}
		catch(IOException | RuntimeException e)
		{
			// Any failure must end in ERROR: callers wait for state 2 or 4.
			log.warn("Download failed: " + url, e);
			state = ERROR;
		}
		finally
		{
			if(get != null)
			{
				get.releaseConnection();
			}
		}
	}

	public int getState()
	{
		return state;
	}

	/**
	 * The whole length in bytes, or -1 while it is not known.
	 */
	public int getSize()
	{
		return size;
	}

	public int getBytesRead()
	{
		return bytesRead;
	}

	/**
	 * The share done so far, from 0 to 1; 0 while the length is unknown.
	 */
	public float getPercentDownloaded()
	{
		return state == SUCCESS ? 1 : size > 0 ? bytesRead / (float) size : 0;
	}

	/**
	 * Milliseconds left at the speed so far, or -1 while that cannot be told.
	 */
	public long getEstimatedTimeRemaining()
	{
		long elapsed = System.currentTimeMillis() - startTime;
		if(state == SUCCESS)
		{
			return 0;
		}
		return size <= 0 || bytesRead == 0 ? -1 : elapsed * (size - bytesRead) / bytesRead;
	}

	/**
	 * The downloaded bytes, once getState is 2; null before.
	 */
	public byte[] getData()
	{
		return data;
	}
}

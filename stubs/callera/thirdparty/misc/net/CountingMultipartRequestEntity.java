// Stand-in for the vendored misc upload entity that reports progress; wraps commons-httpclient's multipart entity.
package callera.thirdparty.misc.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Sends another request entity unchanged, telling the listener the running count of bytes
 * written.
 */
public class CountingMultipartRequestEntity implements RequestEntity
{
	public interface ProgressListener
	{
		void transferred(long num);
	}

	private final RequestEntity delegate;
	private final ProgressListener listener;

	public CountingMultipartRequestEntity(RequestEntity entity, ProgressListener listener)
	{
		this.delegate = entity;
		this.listener = listener;
	}

	@Override
	public boolean isRepeatable()
	{
		return delegate.isRepeatable();
	}

	@Override
	public long getContentLength()
	{
		return delegate.getContentLength();
	}

	@Override
	public String getContentType()
	{
		return delegate.getContentType();
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException
	{
		delegate.writeRequest(new FilterOutputStream(out)
		{
			private long count;

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
				count += len;
				listener.transferred(count);
			}

			@Override
			public void write(int b) throws IOException
			{
				out.write(b);
				listener.transferred(++count);
			}
		});
	}
}

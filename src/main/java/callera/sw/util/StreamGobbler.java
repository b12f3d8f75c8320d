package callera.sw.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads a process stream on its own thread, line by line. Each line is handed to the runnable,
 * which says at which level it is logged; when the stream ends the runnable gets one last line,
 * "&lt;EOF&gt;", which is not logged.
 */
public final class StreamGobbler extends Thread
{
	private static final Logger log = Logger.getLogger(StreamGobbler.class);

	/**
	 * Told of each output line and of the process's end.
	 */
	public interface StreamRunnable
	{
		/**
		 * @return the level to log the line at
		 */
		Level parse(String output);

		void done(int resultCode);
	}

	private final InputStream in;
	private final StreamRunnable r;
	private final Level level;
	private final StringBuilder out;

	/**
	 * Logs each line at the level and, if keepOutput, keeps the lines for getOutput.
	 */
	public StreamGobbler(String name, InputStream in, boolean keepOutput, Level level)
	{
		this(name, in, null, level, keepOutput);
	}

	/**
	 * Hands each line to the runnable, then "&lt;EOF&gt;".
	 */
	public StreamGobbler(String name, InputStream in, StreamRunnable r)
	{
		this(name, in, r, null, false);
	}

	private StreamGobbler(String name, InputStream in, StreamRunnable r, Level level, boolean keepOutput)
	{
		super("StreamGobbler: " + name);
		this.in = in;
		this.r = r;
		this.level = level;
		this.out = keepOutput ? new StringBuilder() : null;
		setDaemon(true);
	}

	/**
	 * Waits for the stream to end, then gives the lines read, each ended by '\n'; null when the
	 * output isn't kept.
	 */
	public String getOutput()
	{
		try
		{
			join();
		}
		catch(InterruptedException e)
		{
			log.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}

		if(out == null)
		{
			return null;
		}

		synchronized(out)
		{
			return out.toString();
		}
	}

	@Override
	public void run()
	{
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
		{
			String line;

			while((line = reader.readLine()) != null)
			{
				Level l = r == null ? level : r.parse(line);

				if(l != null)
				{
					log.log(l, line);
				}

				if(out != null)
				{
					synchronized(out)
					{
						out.append(line).append('\n');
					}
				}
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		if(r != null)
		{
			r.parse("<EOF>");
		}
	}
}

package callera.sw.app.filewatcher;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListenerAdapter;

import callera.sw.util.StreamGobbler;

/**
 * Follows a log file that a running game writes, handing each new line to the runnable on a
 * background thread. Only lines written after run() are read; a file that doesn't exist yet is
 * waited for.
 */
public final class TailTask
{
	private static final int DELAY = 500;
	private static final ArrayList<Tailer> tails = new ArrayList<Tailer>();
	
	private final File file;
	private final StreamGobbler.StreamRunnable runnable;
	
	public TailTask(File file, StreamGobbler.StreamRunnable runnable)
	{
		this.file = file;
		this.runnable = runnable;
	}
	
	/**
	 * Starts following the file and returns at once.
	 */
	public void run()
	{
		Tailer tailer = Tailer.builder().setFile(file).setDelayDuration(java.time.Duration.ofMillis(DELAY)).setTailFromEnd(file.exists()).setTailerListener(new TailerListenerAdapter()
		{
			@Override
			public void handle(String line)
			{
				runnable.parse(line);
			}
		}).get();
		
		synchronized(tails)
		{
			tails.add(tailer);
		}
	}
	
	/**
	 * Stops following every file.
	 */
	public static void clearTails()
	{
		synchronized(tails)
		{
			for(Tailer t : tails)
			{
				t.close();
			}
			
			tails.clear();
		}
	}
}

/*
 * Copies a chosen sound file into the scratch directory under a name built from a counter and the
 * sound format. If the copy succeeded, done hands the counter and format to the callback. copied
 * is volatile because the worker thread writes it and done reads it.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.sw.editors.sound.SoundImportCallback;
import callera.sw.editors.sound.SoundPlaybackPanel;
import callera.sw.util.Locations;

public class SoundImportTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(SoundImportTask.class);
	
	private long start;
	/**
	 * Set only after the copy completes, and gates the callback in done.
	 */
	private volatile boolean copied;
	
	private final int taskCounter;
	private final ISoundClip.SoundFormat format;
	private final String srcFile;
	private final SoundImportCallback mpp;
	
	public SoundImportTask(SoundImportCallback mpp, String srcFile, ISoundClip.SoundFormat format)
	{
		this.mpp = mpp;
		this.format = format;
		this.srcFile= srcFile;
		// Captured at construction, so the temp name and the callback use the same number. For
		// example, counter 3 gives "convert-3." followed by the format's string form.
		this.taskCounter = SoundPlaybackPanel.counter;
	}
	
	public Integer doInBackground() 
	{
		start = System.currentTimeMillis();
		
		setMessage(lang.get("sound.import1"));	
		
		try
		{
			String temp = Locations.getScratchDirectory() + "convert-" + taskCounter + "." + format;
			FileUtils.copyFile(new File(srcFile), new File(temp));		
			copied = true;
			setMessage(lang.get("sound.import3"));
		}
		
		catch(IOException ioe)
		{
			log.error("Could not load sound due to unrecognized format (or blank file).", ioe);
			// Returning 1 leaves copied false, so done skips the callback.
			return 1;
		}
		   
		return 0;
	}
	
	/**
	 * Lets other code push progress text into this task's message.
	 */
	public void updateProgress(String s)
	{
		setMessage(s);
	}
	 
	public void done()
	{
		super.done();
		
		long end = System.currentTimeMillis();
		long length = end - start;
		
		log.debug("Length: " + length + "ms");
		
		// Runs only when the copy succeeded.
		if (copied)
			mpp.callback(taskCounter, format);
    }	  
}

package callera.sw.app.tasks;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.loc.LanguagePack;

/**
 * A background task of the application, usually run through the TaskManager, which shows the
 * progress overlay. doInBackground returns 0 on success. When the task ends, done(boolean) runs on
 * the event thread: it hides the overlay and hands the result to the callback, if one is set.
 */
public abstract class CalleraWorker extends SwingWorker<Integer, Void>
{
	private static final Logger log = Logger.getLogger(CalleraWorker.class);
	protected static final LanguagePack lang = LanguagePack.get();
	
	private AppCallback callback;
	private boolean hideWhenDone = true;
	
	public void setCallback(AppCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Shows the message on the progress overlay. Safe to call from any thread.
	 */
	public void setMessage(String message)
	{
		SW.get().getTaskManager().showProgress(message);
	}
	
	/**
	 * Hides the progress overlay.
	 */
	public void hide()
	{
		SW.get().getTaskManager().hideProgress();
	}
	
	/**
	 * Leaves the progress overlay up when this task ends, for a task that hands on to more work.
	 */
	public void doNotHideWhenDone()
	{
		hideWhenDone = false;
	}
	
	/**
	 * A cancelled task, one that threw, or one that returned anything but 0 has failed.
	 */
	@Override
	protected void done()
	{
		boolean status = false;
		
		try
		{
			status = !isCancelled() && get() == 0;
		}
		
		catch(InterruptedException | ExecutionException e)
		{
			log.error(e.getMessage(), e);
		}
		
		done(status);
	}
	
	public void done(boolean status)
	{
		if(hideWhenDone)
		{
			hide();
		}
		
		if(callback != null)
		{
			callback.callWhenDone(status);
		}
	}
}

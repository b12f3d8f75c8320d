package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import callera.core.lib.sprite.Animated;

/**
 * Drives every registered animation from one timer on the event thread, telling each how many
 * milliseconds passed since the last tick. The timer runs while there are listeners, and stops
 * while a dialog is shown. The last one constructed is the one instance() returns.
 */
public final class AnimationManager implements ActionListener
{
	private static final int TICK = 1000 / 30;
	
	private static AnimationManager instance;
	
	// Listeners remove themselves from within refreshAnimation and endAnimation, so the list is
	// copied on write.
	private final CopyOnWriteArrayList<Animated> listeners = new CopyOnWriteArrayList<Animated>();
	private final Timer timer = new Timer(TICK, this);
	
	private long lastTick;
	private boolean paused;
	
	public AnimationManager()
	{
		instance = this;
	}
	
	public static AnimationManager instance()
	{
		if(instance == null)
		{
			new AnimationManager();
		}
		
		return instance;
	}
	
	public void addListener(Animated a)
	{
		listeners.addIfAbsent(a);
		start();
	}
	
	public void removeListener(Animated a)
	{
		listeners.remove(a);
	}
	
	/**
	 * An editor that shows animations was opened; the timer starts if it isn't running.
	 */
	public void openedAnimatedEditor()
	{
		start();
	}
	
	public void pauseIfRunning()
	{
		if(timer.isRunning())
		{
			timer.stop();
			paused = true;
			
			for(Animated a : listeners)
			{
				a.pauseAnimation();
			}
		}
	}
	
	public void resumeIfRunning()
	{
		if(paused)
		{
			paused = false;
			start();
		}
	}
	
	private void start()
	{
		if(!paused && !timer.isRunning())
		{
			lastTick = System.currentTimeMillis();
			timer.start();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(listeners.isEmpty())
		{
			timer.stop();
			return;
		}
		
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastTick);
		lastTick = now;
		
		for(Animated a : listeners)
		{
			a.refreshAnimation(elapsed);
		}
	}
}

package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * The default listener of every SAction: it passes each action on to the registered listeners
 * that accept it. The last one constructed is the one instance() returns.
 */
public final class ActionManager implements ActionListener
{
	private static ActionManager instance;
	
	private final ArrayList<SListener> listeners = new ArrayList<SListener>();
	
	public ActionManager()
	{
		instance = this;
	}
	
	public static ActionManager instance()
	{
		if(instance == null)
		{
			new ActionManager();
		}
		
		return instance;
	}
	
	public void register(SListener listener)
	{
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A copy, so a listener may register another while the action is handed on.
		for(SListener listener : new ArrayList<SListener>(listeners))
		{
			if(listener.accepts(e))
			{
				listener.actionPerformed(e);
			}
		}
	}
}

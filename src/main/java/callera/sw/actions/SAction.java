/*
 * Swing action that stores a type string and uses one text as tooltip, command key and name.
 * actionPerformed sets itself as the event source and forwards the event to each listener in
 * insertion order. Constructors without a listener fall back to ActionManager.instance(). copy and
 * getCopy duplicate it in different ways.
 */
package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import callera.sw.util.Loader;

/**
 * Basic action with a type and a list of listeners.
 * 
 */
public class SAction extends AbstractAction
{
    /** The ActionListeners associated with this Action */
    private ArrayList<ActionListener> listeners;
    
    /** The type of the action */
    private String type;
    
    /**
     * Used only by getCopy, which assigns every field itself.
     */
    private SAction()
    { }
    
    public SAction(String type, String text)
    {
        this(type, ActionManager.instance(), text);
    }
    
    public SAction(String type, ActionListener listener, String text)
    {
        // The empty name is replaced right after by the text.
        super("");
        putValue(Action.SHORT_DESCRIPTION, text);
        putValue(Action.ACTION_COMMAND_KEY, text);
        putValue(Action.NAME, text);
        
        this.type = type;

        listeners = new ArrayList<ActionListener>();
        listeners.add(listener);
    }

    public SAction(String type, String text, String iconURL)
    {
        this(type, ActionManager.instance(), text, iconURL);
    }
    
    public SAction(String type, ActionListener listener, String text, String iconURL)
    {
        super("", Loader.loadIcon(iconURL));
        putValue(Action.SHORT_DESCRIPTION, text);
        putValue(Action.ACTION_COMMAND_KEY, text);
        putValue(Action.NAME, text);
        
        this.type = type;

        listeners = new ArrayList<ActionListener>();
        listeners.add(listener);
    }

    /**
     * Shallow clone: the copy shares the listener list, so setListener or addListener on either
     * one changes both.
     */
    public SAction copy()
    {
        try
        {
            return (SAction) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // AbstractAction is Cloneable, so this should not be reached.
            throw new AssertionError();
        }
    }
    
    public void setListener(ActionListener a)
    {
        listeners.clear();
        listeners.add(a);
    }
    
    public void addListener(ActionListener a)
    {
        // Stops a listener from being added twice, so it runs once per event.
        if (!listeners.contains(a))
        {
            listeners.add(a);
        }
    }
    
    public void removeListener(ActionListener a)
    {
        listeners.remove(a);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Listeners see this action as the source, not the component that fired.
        e.setSource(this);
        
        for (ActionListener listener : listeners)
        {
            listener.actionPerformed(e);
        }
    }
    
    public String getType()
    {
        return type;
    }
    
    /**
     * Copies text, icon and type but starts with an empty listener list, so the copy does nothing
     * when fired until listeners are added.
     */
    public SAction getCopy()
    {
        SAction toReturn = new SAction();

        Object text = getValue(Action.SHORT_DESCRIPTION);
        toReturn.putValue(Action.SHORT_DESCRIPTION, text);
        toReturn.putValue(Action.ACTION_COMMAND_KEY, text);
        toReturn.putValue(Action.NAME, text);
        toReturn.putValue(Action.SMALL_ICON, getValue(Action.SMALL_ICON));
        toReturn.type = type;

        toReturn.listeners = new ArrayList<ActionListener>();
        
        return toReturn;
    }
    
    /**
     * Gets the icon of this Action.
     * 
     * @return the icon of this Action
     */
    public Icon getIcon()
    {
        return (Icon) getValue(Action.SMALL_ICON);
    }
    
    @Override
    public String toString()
    {
        // For type "edit" and name "Copy" this gives edit: "Copy".
        return type + ": \"" + super.getValue(Action.NAME) + "\"";
    }
}

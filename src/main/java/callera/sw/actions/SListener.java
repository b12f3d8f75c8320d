package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener of the application's actions. ActionManager hands an action only to the listeners
 * that accept it.
 */
public interface SListener extends ActionListener
{
	boolean accepts(ActionEvent e);
}

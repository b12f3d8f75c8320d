package callera.sw.editors.scene;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.awt.KeyboardFocusManager;

import javax.swing.text.JTextComponent;

/**
 * The scene editor's menus use plain keys (1 to 8, C, G, P, I, L, N) as shortcuts, which would
 * also fire while the user types those letters into a text field. While enabled, this takes the
 * shortcuts off whenever a text field has the focus and puts them back when it loses it.
 */
public final class MenuAcceleratorBypass implements PropertyChangeListener
{
	private TopSceneBar bar;
	private SceneMainPage page;

	public void enable(TopSceneBar bar, SceneMainPage page)
	{
		if(this.bar == null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
		}

		this.bar = bar;
		this.page = page;
	}

	public void disable()
	{
		if(bar != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);
			bar.enableAccelerators();
			page.enableAccelerators();
		}

		bar = null;
		page = null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		if(bar == null)
		{
			return;
		}

		if(e.getNewValue() instanceof JTextComponent)
		{
			bar.disableAccelerators();
			page.disableAccelerators();
		}

		else
		{
			bar.enableAccelerators();
			page.enableAccelerators();
		}
	}
}

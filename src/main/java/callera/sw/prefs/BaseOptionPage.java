package callera.sw.prefs;

import com.jidesoft.dialog.AbstractDialogPage;

import java.awt.BorderLayout;

import javax.swing.Icon;

import callera.sw.lnf.Theme;

/**
 * A page of the preferences dialog. A subclass builds its controls in initComponents, after
 * calling this one; a page not built beforehand is built when first painted.
 */
public abstract class BaseOptionPage extends AbstractDialogPage
{
	private boolean built;
	
	public BaseOptionPage(String name, Icon icon)
	{
		super(name, icon);
	}
	
	@Override
	public void lazyInitialize()
	{
		if(!built)
		{
			initComponents();
		}
	}
	
	public void initComponents()
	{
		built = true;
		setLayout(new BorderLayout());
		setBackground(Theme.LIGHT_BG_COLOR);
	}
}

package callera.sw.editors.snippet.designer.palette;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A row of category buttons, one selected, over what the selected one shows.
 */
@SuppressWarnings("serial")
public abstract class SubcategoryListing extends JPanel
{
	protected final ArrayList<SubcategoryButton> buttons = new ArrayList<SubcategoryButton>();
	protected SubcategoryButton selectedButton;

	public void selectButton(SubcategoryButton button)
	{
		selectedButton = button;
	}

	public void repaintButtons()
	{
		for(SubcategoryButton b : buttons)
		{
			b.repaint();
		}
	}

	public SubcategoryButton getActiveButton()
	{
		return selectedButton;
	}

	/**
	 * Shows what the selected button stands for.
	 */
	public abstract void refreshParent(SubcategoryButton button);

	/**
	 * Selects and shows the button with the name, if there is one.
	 */
	public void refresh(String name)
	{
		for(SubcategoryButton b : buttons)
		{
			if(b.getName().equals(name))
			{
				selectButton(b);
				repaintButtons();
				refreshParent(b);
			}
		}
	}
}

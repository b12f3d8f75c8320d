package callera.sw.editors.behavior;

import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import callera.sw.app.TaskManager;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * A button action choosing a value in a dialog and showing the choice on an image label: its
 * picture, sized to fit, and its name.
 */
@SuppressWarnings("serial")
public abstract class MyAbstractAction extends AbstractAction
{
	protected static final LanguagePack lang = LanguagePack.get();

	protected JLabel imageLabel;
	protected int width;
	protected int height;
	protected int padding;
	protected boolean compact;

	protected MyAbstractAction(String name, JLabel imageLabel, int width, int height, int padding, boolean compact)
	{
		super(name);
		this.imageLabel = imageLabel;
		this.width = width;
		this.height = height;
		this.padding = padding;
		this.compact = compact;
	}

	public void setImageLabel(JLabel imageLabel)
	{
		this.imageLabel = imageLabel;
	}

	/**
	 * Shows a choice: its picture (a warning for none) and its name. Nothing is chosen without a
	 * name.
	 */
	protected void show(Image picture, String name)
	{
		if(imageLabel == null)
		{
			return;
		}

		Icon icon = picture == null ? (compact ? Loader.getSmallWarningIcon() : Loader.getWarningIcon())
			: new ImageIcon(ImageUtil.downsize(picture, width - padding, height - padding));
		imageLabel.setIcon(icon);
		imageLabel.setText(name == null ? (String) getValue(NAME) : name);
	}

	/**
	 * Lets the user choose, with the program's dialog handling around it.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		TaskManager.preShowDialog();
		choose();
		TaskManager.postShowDialog();
	}

	protected abstract void choose();
}

package callera.sw.app.center.create;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Edits a folder's name, description and icon, for a new folder or an existing one. No two
 * folders of one kind share a name. Shown at once; getResult() is 0 once the folder was changed
 * and 2 if the dialog was cancelled.
 */
@SuppressWarnings("serial")
public class FolderPropertiesDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final Folder folder;
	private AbstractButton okButton;
	private PackPanel panel;
	private int result = 2;
	
	public FolderPropertiesDialog(Frame owner, Folder folder, boolean isNew)
	{
		super(owner, lang.get(isNew ? "library.menu.create.folder" : "sb.new.props"), 520, 330, false);
		this.folder = folder;
		okButton.setText(lang.get(isNew ? "globals.create" : "globals.savechanges"));
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	public int getResult()
	{
		return result;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		List<Folder> sameKind = new ArrayList<Folder>();
		
		for(Folder f : Game.getGame().getFolders().getAllFolders())
		{
			if(f.getType().equals(folder.getType()))
			{
				sameKind.add(f);
			}
		}
		
		return panel = new PackPanel(folder, sameKind, folder.getIcon(), okButton);
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			panel.apply(folder);
			folder.setIcon(panel.getIcon());
			result = 0;
			setVisible(false);
		}), 0);
	}
	
	@Override
	public void cancel()
	{
		result = 2;
		setVisible(false);
	}
}

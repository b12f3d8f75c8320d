/*
 * Offers the game's folders for one resource type in a combo box, with the ALL_FOLDERS entry
 * always first. The model builds an array from the current FolderMap, and getSize rebuilds it
 * whenever the array length no longer matches the collection read at the last rebuild.
 */
package callera.sw.util.comp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import callera.core.lib.Folder;
import callera.core.lib.FolderMap;
import callera.core.lib.Game;
import callera.core.lib.ResourceType;
import callera.sw.loc.LanguagePack;

public class FolderComboBox extends JComboBox<Folder>
{
	private static final LanguagePack lang = LanguagePack.get();
	public static final Folder ALL_FOLDERS = Folder.createNewFolder(lang.get("library.allfolders"), "", "", 0);
	
	private final FolderComboModel model;
	
	public FolderComboBox(ResourceType type)
	{
		model = new FolderComboModel(type);
		setModel(model);
	}
	
	public void setType(ResourceType type)
	{
		model.setType(type);
	}
	
	public Folder getFolder()
	{
		return ((Folder) model.getSelectedItem());
	}
	
	private static final class FolderComboModel extends DefaultComboBoxModel<Folder>
	{
		private ResourceType type;
		private Folder[] folders;
		private Collection<Folder> list;

		public FolderComboModel(ResourceType type)
		{
			this.type = type;
			folders = new Folder[] { ALL_FOLDERS };
			updateFolderListing();
		}
		
		public void setType(ResourceType type)
		{
			this.type = type;
			updateFolderListing();
		}
		
		public void updateFolderListing()
		{
			FolderMap map = Game.getGame().getFolders();
			// When the map has no entry for this type, every folder is offered.
			if(map.getTypedFolders(type) == null)
			{
				//default to all folders
				list = map.getAllFolders();
			}
			else
			{
				list = map.getTypedFolders(type).values();
			}

			ArrayList<Folder> sortedList = new ArrayList<Folder>(list);
			// Folder must be comparable; the folders are listed in descending natural order after
			// the all-folders entry.
			Collections.sort(sortedList, Collections.reverseOrder());

			// One extra slot holds ALL_FOLDERS at index 0, so three folders give an array of four
			// entries.
			folders = new Folder[list.size() + 1];
			folders[0] = ALL_FOLDERS;
			int i = 1;
			for(Folder f : sortedList)
			{
				folders[i] = f;
				i++;
			}

			fireContentsChanged(this, 0, folders.length);
		}

		@Override
		public Folder getElementAt(int index)
		{
			return folders[index];
		}

		@Override
		public int getSize()
		{
			//Rebuild the listing when the number of folders has changed
			if(folders.length != (list.size() + 1))
			{
				// The check uses list.size() + 1 because of the leading ALL_FOLDERS entry.
				updateFolderListing();
			}
			
			return folders.length;
		}
	}
}

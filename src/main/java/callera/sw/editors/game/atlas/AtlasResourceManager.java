/*
 * Lets the user reassign the game's atlas resources between texture atlases. A top bar picks the
 * atlas, a resource type, a folder and a name pattern. refreshLists then splits the matching
 * resources into those in the chosen atlas (left list) and all the others (right list). Each list
 * is fed by a CustomModel that sits behind a quick filter field. Resources move through the
 * move-left and move-right actions or by drag and drop; a move rewrites each resource's atlas ID,
 * tells every affected atlas that its memory usage changed, and the lists are rebuilt.
 */
package callera.sw.editors.game.atlas;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.ResourceType;
import callera.core.lib.ResourceTypes;
import callera.core.lib.background.Background;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.FolderComboBox;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.gfx.ImageUtil;

/**
 * Acts as the listener for its own move actions; actionPerformed tells them apart by comparing the
 * action command with the localized labels.
 */
public class AtlasResourceManager extends JPanel implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final Logger log = Logger.getLogger(AtlasResourceManager.class);

	private JPanel wrapper;
	
		/**
		 * Only atlasField is placed in the layout. nonAtlasField gets its text copied from it on
		 * every edit, so one search box filters both lists.
		 */
		private GenQuickListFilterField<Resource> atlasField, nonAtlasField;
		private JComboBox<Atlas> atlasChooser;
		private JComboBox<ResourceFilter> typeChooser;
		private FolderComboBox folderChooser;
		
		//Current selections of filters
		private ResourceFilter typeFilter;
		/**
		 * Stays null until the folder chooser fires; getResourceListsByAtlas treats null as "any
		 * folder".
		 */
		private Folder folderFilter;
		
		private SAction moveLeft;
		private SAction moveRight;
		
		private GroupButton moveLeftButton;
		private GroupButton moveRightButton;
	
		/**
		 * ID of the atlas shown in the left list; every resource in that list has exactly this
		 * atlas ID, and the right list holds the rest.
		 */
		private int mainAtlas;
		private AtlasResourceList atlasResourceList;
		private AtlasResourceList nonAtlasResourceList;
		
	/**
	 * Builds the whole UI at once. It needs Game.getGame() to be loaded, with an entry its atlases
	 * collection returns for 0.
	 */
	public AtlasResourceManager()
	{
		super(new BorderLayout());
		add(createContentPanel(), BorderLayout.CENTER);
	}
	
	/**
	 * Order matters here: fields and lists must exist before refreshLists runs, and the selection
	 * listeners are attached after the first fill. The final setSelectedIndex(0) then drives the
	 * first enable/disable of the actions. folderChooser is created after the typeChooser listener
	 * that uses it, which works only because that listener runs later.
	 */
	public JComponent createContentPanel()
	{
		wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(true);
		wrapper.setBackground(Theme.EDITOR_BG_COLOR);
		
		// Each field gets its own CustomModel; AtlasResourceList later casts field.getListModel()
		// back to CustomModel to push new contents into it.
		atlasField = new GenQuickListFilterField<Resource>(new CustomModel());
		
		atlasField.setPreferredSize(new Dimension(1, 20));
		atlasField.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 8));
		atlasField.setBackground(Color.WHITE);
		atlasField.setOpaque(false);
		atlasField.getTextField().setBackground(Color.WHITE);
		atlasField.getTextField().setOpaque(false);
		atlasField.getTextField().setForeground(Color.DARK_GRAY);
		atlasField.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Wildcards, matching from the start of the name and zero delay make the lists re-filter
		// on each keystroke.
		atlasField.setWildcardEnabled(true);
		atlasField.setFromStart(true);
		atlasField.setSearchingDelay(0);
		
		nonAtlasField = new GenQuickListFilterField<Resource>(new CustomModel());
		nonAtlasField.setWildcardEnabled(true);
		nonAtlasField.setFromStart(true);
		nonAtlasField.setSearchingDelay(0);
		
		// Each action is a copy with this panel as its listener, so enabling or disabling it here
		// only touches these two buttons.
		moveLeft = Actions.getAction("atlas.manage.left").getCopy();
		moveLeft.setListener(this);
		moveRight = Actions.getAction("atlas.manage.right").getCopy();
		moveRight.setListener(this);
	
		// Initial atlas comes from the entry the atlases collection returns for 0.
		mainAtlas = Game.getGame().getAtlases().get(0).getAtlasID();
		// Must be set before refreshLists, because getResourceListsByAtlas dereferences
		// typeFilter.type.
		typeFilter = ResourceTypeComboModel.DEFAULT;
		
		atlasResourceList = new AtlasResourceList(this, atlasField, Game.getGame().getAtlas(mainAtlas).getName());
		nonAtlasResourceList = new AtlasResourceList(this, nonAtlasField, lang.get("atlas.manage.other"));
		
		refreshLists();
		
		// Selecting in one list clears the other, so a move always acts on one side only. Clearing
		// fires the other list's listener with an empty selection, which disables its action.
		atlasResourceList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if(!lsm.isSelectionEmpty())
				{
					// Moving right needs a destination other than mainAtlas, so with a single
					// atlas the action stays disabled.
					moveRight.setEnabled(Game.getGame().getAtlases().values().size() > 1 ? true : false);
					nonAtlasResourceList.getSelectionModel().clearSelection();
				}
				else
				{
					moveRight.setEnabled(false);
				}
			}
		});
		
		nonAtlasResourceList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if(!lsm.isSelectionEmpty())
				{
					moveLeft.setEnabled(true);
					atlasResourceList.getSelectionModel().clearSelection();
				}
				else
				{
					moveLeft.setEnabled(false);
				}
			}
		});
		
		// Fires the listener above to set the initial button state.
		atlasResourceList.setSelectedIndex(0);
		
		// Insert, remove and attribute changes all copy the full text, so the right list's pattern
		// always equals the visible search text.
		atlasField.getTextField().getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				nonAtlasField.setText(atlasField.getText());
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				nonAtlasField.setText(atlasField.getText());
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				nonAtlasField.setText(atlasField.getText());
			}
		});

		// BoxLayout honours maximum size, so this caps the buttons at 28x22 instead of stretching
		// them to the column width; X alignment 0.5 centers them.
		Dimension buttonSize = new Dimension(28, 22);
		
		moveLeftButton = new GroupButton(0);
		moveLeftButton.setAction(moveLeft);
		// setAction copies the action's name onto the button, so the text has to be cleared after
		// it, or the label returns and only the icon would not be shown alone.
		moveLeftButton.setText(""); // LEAVE AS EMPTY/
		moveLeftButton.setMaximumSize(buttonSize);
		moveLeftButton.setAlignmentX(0.5f);
		
		moveRightButton = new GroupButton(0);
		moveRightButton.setAction(moveRight);
		moveRightButton.setText(""); // LEAVE AS EMPTY.
		moveRightButton.setMaximumSize(buttonSize);
		moveRightButton.setAlignmentX(0.5f);

		JPanel listButtonPanel = new JPanel();
		listButtonPanel.setLayout(new BoxLayout(listButtonPanel, BoxLayout.Y_AXIS));
		// Glue above and below centers the two buttons vertically, with a 10 pixel gap between
		// them.
		listButtonPanel.add(Box.createVerticalGlue());
		listButtonPanel.add(moveLeftButton);
		listButtonPanel.add(Box.createVerticalStrut(10));
		listButtonPanel.add(moveRightButton);
		listButtonPanel.add(Box.createVerticalGlue());
		listButtonPanel.setBackground(Theme.EDITOR_BG_COLOR);
		
		RoundedPanel roundedPanel = new RoundedPanel(0, 20);
		roundedPanel.setBackground(Color.WHITE);
		roundedPanel.setLayout(new BorderLayout());
		roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		roundedPanel.add(atlasField, BorderLayout.CENTER);
		roundedPanel.setPreferredSize(new Dimension(1, 20));
		roundedPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

		// Choosing an atlas makes it the left list's atlas and rebuilds both lists and the left
		// header. A null selection is ignored.
		atlasChooser = new JComboBox<Atlas>(new AtlasComboBoxModel());
		atlasChooser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				Atlas a = (Atlas) atlasChooser.getSelectedItem();
				
				if(a != null)
				{
					mainAtlas = a.getAtlasID();
					refreshLists();
				}
			}	
		});
				
		// Looks up the entry by mainAtlas, the atlas ID found above.
		atlasChooser.setSelectedItem(Game.getGame().getAtlases().get(mainAtlas));
		atlasChooser.setPreferredSize(new Dimension(200, atlasChooser.getPreferredSize().height));
		
		typeChooser = new JComboBox<ResourceFilter>(new ResourceTypeComboModel());
		// Set before the listener is attached, so this preselection triggers no refresh.
		typeChooser.setSelectedItem(ResourceTypeComboModel.DEFAULT);
		typeChooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// typeFilter is assigned before refreshLists, because refreshLists reads it. A
				// null type (the "all" entry) is passed on to the folder chooser as well.
				typeFilter = (ResourceFilter) typeChooser.getSelectedItem();
				refreshLists();
				folderChooser.setType(typeFilter.type);
			}
		});
		
		// Starts with no type, matching the initial "all types" filter.
		folderChooser = new FolderComboBox(null);
		folderChooser.setSelectedItem(FolderComboBox.ALL_FOLDERS);
		folderChooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Whatever getFolder returns becomes the filter; null lets every folder through.
				folderFilter = folderChooser.getFolder();
				refreshLists();
			}
		});
		
		PaintPanel panel = UI.createButtonPanel
		(
			BorderFactory.createCompoundBorder
			(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
			)
		);
		
		panel.add(Box.createHorizontalStrut(5));
		panel.add(new JLabel(lang.get("atlas.manage.filter.atlas")));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(atlasChooser);

		panel.add(Box.createHorizontalStrut(15));
		
		panel.add(new JLabel(lang.get("atlas.manage.filter.type")));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(typeChooser);

		panel.add(Box.createHorizontalStrut(15));
		
		panel.add(new JLabel(lang.get("atlas.manage.filter.folder")));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(folderChooser);
		
		panel.add(Box.createHorizontalStrut(15));
		
		panel.add(new JLabel(lang.get("atlas.manage.filter.name")));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(roundedPanel);
		
		panel.add(Box.createHorizontalStrut(5));
		
		wrapper.add(panel, BorderLayout.NORTH);
		
		JPanel dualPane = new JPanel(new BorderLayout());
		
		// The display panel (header plus list) is what scrolls, so the header moves with the rows.
		JScrollPane scroll1 = UI.createScrollPane(atlasResourceList.getDisplayPanel());
		scroll1.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
		scroll1.setBackground(Theme.LIGHT_BG_COLOR);
		// Fixed preferred width of 350 for each side; the huge height lets the BorderLayout decide
		// the real height.
		scroll1.setPreferredSize(new Dimension(350, Integer.MAX_VALUE));
		
		JScrollPane scroll2 = UI.createScrollPane(nonAtlasResourceList.getDisplayPanel());
		scroll2.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
		scroll2.setBackground(Theme.LIGHT_BG_COLOR);
		scroll2.setPreferredSize(new Dimension(350, Integer.MAX_VALUE));

		// Chosen atlas on the west, move buttons in the center, every other atlas on the east.
		dualPane.add(scroll1, BorderLayout.WEST);
		dualPane.add(listButtonPanel, BorderLayout.CENTER);
		dualPane.add(scroll2, BorderLayout.EAST);
		
		wrapper.add(dualPane, BorderLayout.CENTER);
		
		return wrapper;
	}
	
	/**
	 * Pairs a combo label with a resource type. A null type stands for "every AtlasResource kind".
	 * toString supplies the label the combo box shows.
	 */
	private static class ResourceFilter
	{
		private final String name;
		private final ResourceType type;
		
		public ResourceFilter(final String name, final ResourceType type)
		{
			this.name = name;
			this.type = type;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
	}
	
	/**
	 * Serves a fixed set of six choices by overriding getElementAt and getSize. The superclass
	 * still stores the current selection.
	 */
	private static class ResourceTypeComboModel extends DefaultComboBoxModel<ResourceFilter>
	{
		private static final ResourceFilter[] types =
		{
			new ResourceFilter(lang.get("library.all"), null),
			new ResourceFilter(lang.get("library.actortypes"), ResourceTypes.actor),
			new ResourceFilter(lang.get("library.bgs"), ResourceTypes.background),
			new ResourceFilter(lang.get("library.fonts"), ResourceTypes.font),
			new ResourceFilter(lang.get("library.tsets"), ResourceTypes.tileset),
			new ResourceFilter(lang.get("library.sounds"), ResourceTypes.sound),
		};
		/**
		 * The "all" entry, whose type is null.
		 */
		private static final ResourceFilter DEFAULT = types[0];

		@Override
		public ResourceFilter getElementAt(int index)
		{
			return types[index];
		}
	
		@Override
		public int getSize()
		{
			return types.length;
		}
	}
	
	/**
	 * JList that shows the field's filtered view while refreshList writes into the CustomModel
	 * beneath it. Indices and selected values therefore refer to the filtered rows.
	 */
	private final static class AtlasResourceList extends JList<Resource>
	{
		private final CustomModel customModel;
		
		private final JPanel displayPanel;
		private final JLabel headerLabel;
		
		public JPanel getDisplayPanel()
		{
			return displayPanel;
		}
		
		public AtlasResourceList(AtlasResourceManager manager, GenQuickListFilterField<Resource> field, String header)
		{
			// The field's display model is the filtered wrapper around the CustomModel that was
			// given to the field when it was built.
			super(field.getGenDisplayListModel());
			customModel = (CustomModel) field.getListModel();
			setCellRenderer(new CustomRenderer());
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			setBackground(Theme.LIGHT_BG_COLOR);
			setForeground(Color.WHITE);
			setFixedCellHeight(22);
			setVisibleRowCount(-1); //Capacity as many rows as the list can fit.
			
			setDragEnabled(true);
			setDropMode(DropMode.ON);
			// Created through manager.new because the handler reads the manager's fields
			// (mainAtlas, the lists) and calls its methods.
			setTransferHandler(manager.new ResourceTransferHandler(this));
			
			headerLabel = new JLabel(header);
			headerLabel.setBackground(Theme.LIGHT_BG_COLOR);
			headerLabel.setForeground(Theme.TEXT_COLOR);
			headerLabel.setFont(headerLabel.getFont().deriveFont(20f));
			headerLabel.setHorizontalAlignment(JLabel.CENTER);
			headerLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
			
			displayPanel = new JPanel(new BorderLayout());
			displayPanel.setBackground(Theme.LIGHT_BG_COLOR);
			displayPanel.add(headerLabel, BorderLayout.NORTH);
			// Adding the list here makes displayPanel its parent, so callers must place
			// getDisplayPanel(), not the list.
			displayPanel.add(this, BorderLayout.CENTER);
		}

		/**
		 * Replaces the whole contents and the header text in one step.
		 */
		public void refreshList(ArrayList<Resource> resources, String header)
		{
			customModel.refresh(resources);
			headerLabel.setText(header);
		}
	}
	
	/**
	 * Moves whatever is currently selected in the given list, as seen through its filter.
	 */
	public void moveResources(AtlasResourceList selectedFrom, int toAtlas)
	{
		List<Resource> values = selectedFrom.getSelectedValuesList();
		moveResources(values, toAtlas);
	}
	
	/**
	 * Every element must be an AtlasResource, or the cast throws. The set gathers the target atlas
	 * and each old atlas, so each touched atlas recalculates once. For example, moving two
	 * resources from atlas 3 and one from atlas 5 into atlas 1 notifies atlases 1, 3 and 5.
	 */
	public void moveResources(Collection<Resource> resources, int toAtlas) 
	{
		HashSet<Integer> atlases = new HashSet<Integer>();
		atlases.add(toAtlas);
		
		for(Resource r : resources)
		{
			AtlasResource ar = (AtlasResource) r;
			// The old ID is read before it is overwritten, so the source atlas also gets its
			// memory update.
			atlases.add(ar.getAtlasID());
			ar.setAtlasID(toAtlas);
		}

		for(int atlasID : atlases)
		{
			Game.getGame().getAtlas(atlasID).memoryUsageUpdated();
		}
		
		refreshLists();
	}
	
	/**
	 * Holds an array snapshot of the rows. refresh sorts the passed list in place and then
	 * reverses it, so the rows appear in reverse natural order of Resource and the caller's list
	 * is reordered too.
	 */
	private final static class CustomModel extends AbstractListModel<Resource> 
	{
		private Resource[] list = new Resource[0];
		
		public void refresh(ArrayList<Resource> resources)
		{
			int oldLength = list.length;

			list = new Resource[resources.size()];
			Collections.sort(resources);
			Collections.reverse(resources);
			
			int i = 0;
			for(Resource r : resources)
			{
				list[i++] = r;
			}
			
			// Reports the change as a full removal followed by a full insertion, skipping an empty
			// range on either side. For example, going from 4 rows to 2 fires removed 0..3 and
			// then added 0..1.
			if(oldLength > 0)
			{
				fireIntervalRemoved(this, 0, oldLength - 1);
			}
			if(getSize() > 0)
			{
				fireIntervalAdded(this, 0, getSize() - 1);
			}
		}
		
		@Override
		public Resource getElementAt(int i) 
		{
			return list[i];
		}
		
		@Override
		public int getSize() 
		{
			return list.length;
		}
	}
	
	/**
	 * One panel is reused for every cell. The west label holds the icon and name; the east label
	 * holds the memory use and the atlas name.
	 */
	private final static class CustomRenderer extends JPanel implements ListCellRenderer<Resource>
	{
		JLabel mainLabel;
		JLabel atlasLabel;
		
		public CustomRenderer()
		{
			super(new BorderLayout());
			
			mainLabel = new JLabel();
			atlasLabel = new JLabel();
			
			add(mainLabel, BorderLayout.WEST);
			add(atlasLabel, BorderLayout.EAST);
			
			setOpaque(true);
		}
		
		@Override
		public Component getListCellRendererComponent(JList<? extends Resource> list, Resource r,
				int index, boolean isSelected, boolean cellHasFocus) 
		{
			// A null value returns the panel still showing the previous cell's contents.
			if(r == null)
			{
				return this;
			}
			
			mainLabel.setForeground(list.getForeground());
			// The atlas label uses a darker version of the list's foreground so it reads as
			// secondary text.
			atlasLabel.setForeground(list.getForeground().darker());
			
			if(isSelected)
			{
				setBackground(new Color(0x336699));
			}
			
			else
			{
				setBackground(list.getBackground());
			}
			
			// The first matching type wins. Actor types show the first frame of their sprite's
			// default animation, shrunk to 16. The generic actor icon is used when there is no
			// sprite, no animation or no frame.
			if(r instanceof IActorType)
			{
				IActorType type = (IActorType) r;
				EditableSprite sprite = type.getSprite();
				Image img = null;
				
				if(sprite != null)
				{
					int def = type.getSprite().getDefaultAnimation();
					EditableAnimation anim = type.getSprite().getAnimation(def);
					
					if(anim != null)
					{
						img = anim.getImage(0);
					}
				}
				
				if(img == null)
				{
					img = Loader.loadIcon("res/libraries/actor.png").getImage();
					img = ImageUtil.getBufferedImage(img);
				}
				
				mainLabel.setIcon(new ImageIcon(ImageUtil.downsize(img, 16)));
			}
		
			else if(r instanceof EditableTileset)
			{
				mainLabel.setIcon(Loader.loadIcon("res/libraries/tileset.png"));
			}
		
			else if(r instanceof Background)
			{
				mainLabel.setIcon(Loader.loadIcon("res/libraries/background.png"));
			}
		
			else if(r instanceof ISoundClip)
			{
				mainLabel.setIcon(Loader.loadIcon("res/libraries/sound.png"));
			}
		
			else
			{
				mainLabel.setIcon(Loader.loadIcon("res/libraries/actor.png"));
			}
		
			mainLabel.setText(r.getName());
			
			// Every row is assumed to be an AtlasResource. The right side shows the formatted
			// memory, three spaces, then the name of the atlas the resource belongs to.
			AtlasResource ar = (AtlasResource) r;
			String atlasName = Game.getGame().getAtlas(ar.getAtlasID()).getName();
			String atlasMem = AtlasPage.formatMemory(ar.getMemoryUsage(false));
			atlasLabel.setText(atlasMem + "   " + atlasName);
			
			setToolTipText(r.getName());
			
			return this;
		}
	}
	
	/**
	 * Returns two lists: index 0 holds resources in atlasID and index 1 holds all others. With no
	 * type filter the source is every AtlasResource in the game; otherwise it is the resources of
	 * the chosen type. Both lists reserve the full source size up front.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ArrayList<Resource>> getResourceListsByAtlas(int atlasID)
	{
		ArrayList<ArrayList<Resource>> resources = new ArrayList<ArrayList<Resource>>();
		ArrayList<Resource> included = new ArrayList<Resource>();
		ArrayList<Resource> excluded = new ArrayList<Resource>();
		
		resources.add(included);
		resources.add(excluded);

		ArrayList<?> atlasResources = 
			typeFilter.type == null ? Game.getGame().getResourcesOfArbitraryType(AtlasResource.class)
			: Game.getGame().getResourcesOfType(typeFilter.type);
		
		included.ensureCapacity(atlasResources.size());
		excluded.ensureCapacity(atlasResources.size());
		
		for(Object o : atlasResources)
		{
			// The folder test compares identity with the chosen folder object.
			if(folderFilter != null && ((Resource) o).getParentFolder() != folderFilter)
			{
				continue;
			}
			
			// EditableSprite instances are skipped whatever filters are set, so they never appear
			// in either list.
			if(o instanceof EditableSprite)
			{
				continue;
			}
			
			AtlasResource r = (AtlasResource) o;
			
			if(r.getAtlasID() == atlasID)
			{
				included.add((Resource) r);
			} 
			else
			{
				excluded.add((Resource) r);
			}
		}

		return resources;
	}

	/**
	 * The left command moves the right list's selection straight into mainAtlas. The right command
	 * only opens a popup of the other atlases centered on the button; the move happens when an
	 * item is chosen. Commands are matched against the localized labels, so the action commands
	 * must equal them.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String msg = e.getActionCommand();

		if(msg.equals(lang.get("atlas.manage.left")))
		{
			moveResources(nonAtlasResourceList, mainAtlas);
		} 
		
		else if(msg.equals(lang.get("atlas.manage.right")))
		{
			JPopupMenu atlasPopup = new JPopupMenu();
			atlasPopup.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), new EmptyBorder(0, 0, 3, 0)));
			
			for(final Atlas a: Game.getGame().getAtlases().values())
			{
				if(a.getAtlasID() != mainAtlas)
				{
					// Each item captures its own atlas, so the chosen entry decides the
					// destination.
					JMenuItem item = new JMenuItem(a.getName());
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							moveResources(atlasResourceList, a.getAtlasID());
						}
					});
					
					atlasPopup.add(item);
				}
			}
			
			atlasPopup.show(moveRightButton, moveRightButton.getWidth() / 2, moveRightButton.getHeight() / 2);
		}
	}
	
	/**
	 * Rebuilds both lists from the current mainAtlas, typeFilter and folderFilter. The left header
	 * tracks the chosen atlas's name.
	 */
	public void refreshLists()
	{
		ArrayList<ArrayList<Resource>> resources = getResourceListsByAtlas(mainAtlas);

		atlasResourceList.refreshList(resources.get(0), Game.getGame().getAtlas(mainAtlas).getName());
		nonAtlasResourceList.refreshList(resources.get(1), lang.get("atlas.manage.other"));
	}
	
	/**
	 * Used when resources are dropped out of the atlas list. It builds the same popup of every
	 * atlas except mainAtlas, and the captured list is moved only when an item is picked.
	 */
	public void beginDeferredTransfer(final List<Resource> resources)
	{
		JPopupMenu atlasPopup = new JPopupMenu();
		atlasPopup.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), new EmptyBorder(0, 0, 3, 0)));
		
		for(final Atlas a: Game.getGame().getAtlases().values())
		{
			if(a.getAtlasID() != mainAtlas)
			{
				JMenuItem item = new JMenuItem(a.getName());
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						moveResources(resources, a.getAtlasID());
					}
				});
				
				atlasPopup.add(item);
			}
		}
		
		// A drop gives no menu invoker, so the popup appears at the pointer's screen position
		// converted into this panel's coordinates.
		final Point mouse = MouseInfo.getPointerInfo().getLocation();
		SwingUtilities.convertPointFromScreen(mouse, this);
		
		atlasPopup.show(AtlasResourceManager.this, mouse.x, mouse.y);
	}

	//List that the current drag started from
	private static AtlasResourceList transferSource;
	
	/**
	 * One handler exists per list, bound to that list. The drag start records its list in the
	 * static transferSource, and canImport rejects a drop back onto that same list. A drop into
	 * the atlas list assigns mainAtlas at once. A drop from the atlas list defers the move to a
	 * popup.
	 */
	private final class ResourceTransferHandler extends TransferHandler 
	{
		DataFlavor resourcesFlavor;
		DataFlavor[] flavors = new DataFlavor[1];
		AtlasResourceList source;
		
		public ResourceTransferHandler(AtlasResourceList source)
		{
			try
			{
				// A JVM-local flavor, so the list object itself is handed over inside the same JVM
				// without serialization.
				String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + AtlasResource[].class.getName() + "\"";
				resourcesFlavor = new DataFlavor(mimeType);
				flavors[0] = resourcesFlavor;
				this.source = source;
			}
			catch(ClassNotFoundException e) 
			{
				log.error(e.getMessage(), e);
			}
		}
		
		public boolean canImport(TransferSupport support)
		{
			if(!support.isDrop())
			{
				return false;
			}
			
			if(!support.isDataFlavorSupported(resourcesFlavor))
			{
				return false;
			}
			
			if(!(support.getComponent() instanceof AtlasResourceList))
			{
				return false;
			}
			
			// transferSource is static and is shared by both handlers. It stays set after a drag
			// ends and is overwritten by the next createTransferable.
			if(transferSource == source)
			{
				return false;
			}
			
			return true;
		}
	
		protected Transferable createTransferable(JComponent c)
		{
			AtlasResourceList source = (AtlasResourceList)c;
			
			transferSource = source;
			
			// The payload is the selection as it stood when the drag began.
			return new ResourcesTransferable(source.getSelectedValuesList());
		}
		
		/**
		 * Runs on the source list after the drop; both lists are rebuilt here because the direct
		 * branch of importData changes atlas IDs without refreshing.
		 */
		protected void exportDone(JComponent source, Transferable data, int action)
		{
			refreshLists();
		}
		
		public int getSourceActions(JComponent c) 
		{
			// Only moves are offered, never copies.
			return MOVE;
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public boolean importData(TransferSupport support) 
		{
			if(!canImport(support)) 
			{
				return false;
			}
			
			List<Resource> resources = null;
	
			try
			{
				Transferable t = support.getTransferable();
				resources = (List) t.getTransferData(resourcesFlavor);
			} 
			catch (UnsupportedFlavorException e) 
			{
				log.error(e.getMessage(), e);
			}
			catch (IOException e) 
			{
				log.error(e.getMessage(), e);
			}

			// The dragged rows came from the atlas list, so their destination could be any other
			// atlas. The user picks one from a popup, and false reports that nothing was imported
			// yet.
			if(transferSource == atlasResourceList)
			{
				beginDeferredTransfer(resources);
				return false;
			}
			
			else
			{
				// The dragged rows came from the right list, so they all join mainAtlas now. The
				// set of touched atlases is notified once each, as in moveResources.
				HashSet<Integer> atlases = new HashSet<Integer>();
				atlases.add(mainAtlas);
				
				for(int i = 0; i < resources.size(); ++i)
				{
					AtlasResource ar = (AtlasResource) resources.get(i);
					atlases.add(ar.getAtlasID());
					ar.setAtlasID(mainAtlas);
				}
				
				for(int atlasID : atlases)
				{
					Game.getGame().getAtlas(atlasID).memoryUsageUpdated();
				}
				
				return true;
			}
		}
		
		public String toString() 
		{
			return getClass().getName();
		}
		
		/**
		 * Wraps the dragged list and offers it only under resourcesFlavor; the flavor array it
		 * reports is the handler's shared one.
		 */
		public class ResourcesTransferable implements Transferable
		{
			List<Resource> resources;
			
			public ResourcesTransferable(List<Resource> list) 
			{
				resources = list;
			}
			
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
			{
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return resources;
			}
			
			public DataFlavor[] getTransferDataFlavors() 
			{
				return flavors;
			}
			
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return resourcesFlavor.equals(flavor);
			}
		}
	}
}

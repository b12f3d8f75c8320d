/*
 * Swing panel for editing which atlases belong to which scenes: a primary list on the left and, on
 * the right, a checkbox list of the other kind for the selected entry. The combo box sets which of
 * the two AtlasSceneTable instances is primary; a row selection in the primary table sets
 * primaryScene or primaryAtlas and rebuilds only the right side. The static maps are shared by
 * every instance and hold atlas-to-scene and scene-to-atlas links by ID, each scene's retain flag
 * and the set of dirty scene IDs. initAtlasSceneMapping must run before the other static
 * accessors, except getScenesForAtlas, which runs it itself when the maps are null; save pushes
 * dirty scenes back to their models and files, and reset drops all the maps.
 */
package callera.sw.editors.game.atlas;

import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import callera.core.lib.Atlas;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.comp.FolderComboBox;
import callera.sw.util.comp.RoundedPanel;

/**
 * Registered as the selection listener of both tables, but valueChanged acts only on events from
 * whichever table is currently primary.
 */
public class AtlasSceneManager extends JPanel implements ListSelectionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/** Maps each atlas to the scenes it can be used in */
	private static HashMap<Integer,HashSet<Integer>> atlasSceneMap;
	
	/** Maps each scene to the atlases it contains */
	private static HashMap<Integer,HashSet<Integer>> sceneAtlasMap;
	
	/** Keeps track of any scene that has been changed since last load/save */
	private static HashSet<Integer> dirtyScenes;
	
	/** Keeps track of the status of each scene's "Retain Atlases" property */
	private static HashMap<Integer,Boolean> sceneRetainsAtlases;
	
	private final AtlasPage page;
	private JPanel wrapper;
	
	//LEFT
	private JComboBox<PrimaryField> primaryFieldChooser;
	/**
	 * Null until the constructor selects SCENES; the combo listener compares it by reference to
	 * detect a real mode change.
	 */
	private PrimaryField primaryField;
	/**
	 * On a mode change the listener sets the field for the other mode to null, so only the one
	 * matching primaryField is in use.
	 */
	private SceneModel primaryScene;
	private Atlas primaryAtlas;
	
	//TOP
	private FolderComboBox folderChooser;
	/**
	 * Null until the folder chooser first fires; the tables read it through getFolderFilter.
	 */
	private Folder folderFilter;
	
	//TABLES
	private AtlasSceneTable<Atlas> atlasTable;
	private AtlasSceneTable<SceneModel> sceneTable;
	/**
	 * Both alias atlasTable or sceneTable, are assigned in refresh, and are null before the first
	 * refresh.
	 */
	private AtlasSceneTable<?> primaryTable;
	private AtlasSceneTable<?> secondaryTable;
	
	private JPanel primaryWrapper;
	private JPanel secondaryWrapper;
	private JLabel secondaryLabel;
	
	private JPanel listPane;

	
	
	
	public AtlasSceneManager(AtlasPage page)
	{
		super(new BorderLayout());
		
		this.page = page;
		primaryScene = null;
		primaryAtlas = null;
		
		initAtlasSceneMapping();
		
        add(createContentPanel(), BorderLayout.CENTER);
        
        // primaryField is still null, so this selection passes the listener's check and triggers
        // refresh; it must come after createContentPanel, because refresh uses listPane and the
        // tables built there.
        primaryFieldChooser.setSelectedItem(PrimaryFieldModel.SCENES);
	}
	
	public JComponent createContentPanel()
	{
		wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(true);
		wrapper.setBackground(Theme.EDITOR_BG_COLOR);
		
		
		
		primaryFieldChooser = new JComboBox<PrimaryField>(new PrimaryFieldModel());
		
        primaryFieldChooser.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) 
            {
                // Reselecting the mode already shown does nothing, so the current primary entry
                // survives.
                if(primaryField != (PrimaryField) primaryFieldChooser.getSelectedItem())
                {
	               	primaryField = (PrimaryField) primaryFieldChooser.getSelectedItem();

	               	if(primaryField.type == Atlas.class)
	                {
	               		// Atlas mode starts on whatever Game returns for atlas ID 0.
	               		primaryAtlas = Game.getGame().getAtlas(0);
	               		primaryScene = null;
	                }
	               	else
	                {
	               		// Scene mode starts on the first scene, or null when there are none;
	               		// refreshRight then leaves the right pane empty.
	               		primaryScene = getFirstScene();
	               		primaryAtlas = null;
	                }
	               	
	               	refresh();
                }
            }
        });
        
        primaryFieldChooser.setPreferredSize(new Dimension(200, primaryFieldChooser.getPreferredSize().height));
		
        
        
        folderChooser = new FolderComboBox(ResourceTypes.scene);
        folderChooser.setSelectedItem(FolderComboBox.ALL_FOLDERS);
        folderChooser.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	folderFilter = folderChooser.getFolder();   
                // Only the scene table is refreshed, because the chooser lists scene folders.
                sceneTable.refreshModel();
            }
        });
        
        
		//Search Field
		
		QuickTableFilterField searchField = new QuickTableFilterField();
		
		searchField.setPreferredSize(new Dimension(1, 20));
		searchField.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 8));
		searchField.setBackground(Color.WHITE);
		searchField.setOpaque(false);
		searchField.getTextField().setBackground(Color.WHITE);
		searchField.getTextField().setOpaque(false);
		searchField.getTextField().setForeground(Color.DARK_GRAY);
		searchField.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		searchField.setWildcardEnabled(true);
		searchField.setFromStart(true);
		searchField.setSearchingDelay(0);
		
		RoundedPanel roundedPanel = new RoundedPanel(0, 20);
		roundedPanel.setBackground(Color.WHITE);
		roundedPanel.setLayout(new BorderLayout());
		roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		roundedPanel.add(searchField, BorderLayout.CENTER);
		roundedPanel.setPreferredSize(new Dimension(1, 20));
		// Unlimited maximum width with a fixed 20 px height lets the search field stretch along
		// the row without growing taller.
		roundedPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		
		
        PaintPanel panel = UI.createButtonPanel(BorderFactory.createCompoundBorder(
        		BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR),
        		BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        panel.add(Box.createHorizontalStrut(5));
        panel.add(new JLabel(lang.get("atlas.scene.filter.primary")));
        panel.add(Box.createHorizontalStrut(5));
        panel.add(primaryFieldChooser);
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
		
		
		// The atlas table gets no search field, so the name filter applies only to scenes.
		atlasTable = new AtlasSceneTable<Atlas>(this, Atlas.class, null);
		atlasTable.setCheckboxDisplayed(false);
		atlasTable.refreshModel();
		// The first row is selected before the listener is attached, so this selection fires no
		// valueChanged.
		atlasTable.getSelectionModel().setSelectionInterval(0, 0);
		atlasTable.getSelectionModel().addListSelectionListener(this);
		
		sceneTable = new AtlasSceneTable<SceneModel>(this, SceneModel.class, searchField);
		sceneTable.setCheckboxDisplayed(true);
		sceneTable.refreshModel();
		sceneTable.getSelectionModel().addListSelectionListener(this);
		

		// Holds two scroll panes side by side: the primary one fixed at 310 px wide and the
		// secondary one taking the rest.
		listPane = new JPanel();
		listPane.setLayout(new BoxLayout(listPane, BoxLayout.X_AXIS));
		listPane.setBackground(Theme.LIGHT_BG_COLOR);
		
		wrapper.add(listPane, BorderLayout.CENTER);
		
		primaryWrapper = new JPanel();
		primaryWrapper.setLayout(new BoxLayout(primaryWrapper, BoxLayout.Y_AXIS));
		primaryWrapper.setBackground(Theme.BG_COLOR);
		
		
		secondaryWrapper = new JPanel(new BorderLayout());
		secondaryWrapper.setBackground(Theme.EDITOR_BG_COLOR);
		
		// Created once and reused; each refreshRight adds it to a new infoWrapper, and Swing
		// removes it from its previous parent when it is added again.
		secondaryLabel = new JLabel();
		secondaryLabel.setForeground(Theme.TEXT_COLOR);
		secondaryLabel.setFont(secondaryLabel.getFont().deriveFont(20.0f));
		secondaryLabel.setBackground(Theme.LIGHT_BG_COLOR);
		secondaryLabel.setHorizontalAlignment(JLabel.CENTER);
		secondaryLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
		
		
		return wrapper;
	}
	
	
	/*
	 * Return the first scene in the hierarchy
	 */
	private static SceneModel getFirstScene()
	{
		Collection<SceneModel> scenes = Game.getGame().getScenes();
		
		if(!scenes.isEmpty())
		{
			// Returns the first scene in the collection's iteration order; null on an empty
			// collection.
			return scenes.toArray(new SceneModel[scenes.size()])[0];
		}
		
		return null;
	}
	
	
	/**
	 * Pairs a display name with the class whose table becomes primary; refresh and the listeners
	 * compare type with == against Atlas.class or SceneModel.class.
	 */
	private static class PrimaryField
	{
		private final String name;
		private final Class<?> type;
		
		public PrimaryField(String name, Class<?> type)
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
	 * Overrides getElementAt and getSize to serve the static array instead of the internal list,
	 * while the selected item is still stored by DefaultComboBoxModel.
	 */
	private static class PrimaryFieldModel extends DefaultComboBoxModel<PrimaryField>
    {
		/**
		 * The order matters: SCENES is taken from index 0.
		 */
		private static final PrimaryField[] types = {
				new PrimaryField(lang.get("library.scenes"), SceneModel.class),
				new PrimaryField(lang.get("library.atlas"), Atlas.class),
		};
		
		/**
		 * One shared instance, so setSelectedItem(SCENES) matches the element the model returns.
		 */
		private static final PrimaryField SCENES = types[0];

		@Override
		public PrimaryField getElementAt(int i)
       	{
			return types[i];
       	}
       	
		@Override
		public int getSize()
       	{
			return types.length;
       	}
    }
	
	
	/**
	 * Re-updates everything in the screen.
	 */
	public void refresh()
	{
		// The whole list pane is rebuilt on each call, and fresh scroll panes are made around the
		// same wrapper panels.
		listPane.removeAll();
		atlasTable.refreshModel();
		sceneTable.refreshModel();
		
		// Requires primaryField to be set, which the constructor's initial selection does.
		boolean atlasIsPrimary = (primaryField.type == Atlas.class);
		
		primaryTable = atlasIsPrimary ? atlasTable : sceneTable;
		secondaryTable = atlasIsPrimary ? sceneTable : atlasTable;
		
		refreshLeft();
		
		JScrollPane scroller = UI.createScrollPane(primaryWrapper);
		// Setting both maximum and preferred width keeps the left column at 310 px in the
		// horizontal BoxLayout.
		scroller.setMaximumSize(new Dimension(310, Integer.MAX_VALUE));
		scroller.setPreferredSize(new Dimension(310, Integer.MAX_VALUE));
		scroller.getViewport().setOpaque(true);
		scroller.getViewport().setBackground(Theme.LIGHT_BG_COLOR);
		
		listPane.add(scroller);
		
		refreshRight();
		
		scroller = UI.createScrollPane(secondaryWrapper);
		scroller.getViewport().setOpaque(true);
		scroller.getViewport().setBackground(Theme.LIGHT_BG_COLOR);
        
		listPane.add(scroller);
        
        revalidate();
        repaint();
	}
	
	/**
	 * Re-updates only primaryTable's display.
	 */
	public void refreshLeft()
	{
		primaryWrapper.removeAll();
		
		// The primary table never shows checkboxes; after refresh only the secondary table does.
		primaryTable.setCheckboxDisplayed(false);
		primaryTable.updateTable();
		primaryTable.showSelection();
    	
        primaryWrapper.add(primaryTable.getTableDisplay());
        
        primaryWrapper.revalidate();
	}
	
	/**
	 * Re-updates only secondaryTable's display.
	 */
	public void refreshRight()
	{
		secondaryWrapper.removeAll();
		
		// In scene mode with no scene, the right pane stays empty and neither the label nor the
		// options are built.
		if(primaryField.type == SceneModel.class && primaryScene == null)
		{
			return;
		}
		
		updateSecondaryLabel();
		
		JPanel tableOptions = new JPanel();
		tableOptions.setBackground(Theme.EDITOR_BG_COLOR);
		tableOptions.setLayout(new BoxLayout(tableOptions, BoxLayout.Y_AXIS));
		
		// In atlas mode the checkbox is the atlas's every-scene flag, and when it is set the scene
		// checkboxes are disabled. In scene mode the checkbox shows the inverse of the retain
		// flag: with retain true the box is unchecked and the atlas checkboxes are disabled.
		if(primaryField.type == Atlas.class)
		{
			JCheckBox allScenes = createCheckBox(lang.get("atlas.scene.includeall"));
			allScenes.setSelected(primaryAtlas.isEveryScene());
			sceneTable.setAtlasSceneEnabled(!primaryAtlas.isEveryScene());
			
			// The listener objects are fields, so the same instance is attached to each new
			// checkbox, and the old box is discarded on the next rebuild.
			allScenes.addActionListener(allScenesListener);
			tableOptions.add(allScenes);
		}
		else
		{
			JCheckBox retainAtlases = createCheckBox(lang.get("atlas.scene.enablebinding"));
			retainAtlases.setSelected(!getSceneRetainsAtlases(primaryScene));
			atlasTable.setAtlasSceneEnabled(!getSceneRetainsAtlases(primaryScene));
			
			retainAtlases.addActionListener(retainsAtlasesListener);
			tableOptions.add(retainAtlases);
		}
		
		tableOptions.add(Box.createVerticalStrut(10));
		
		JPanel infoWrapper = new JPanel(new BorderLayout());
		infoWrapper.setBackground(Theme.EDITOR_BG_COLOR);
		infoWrapper.add(secondaryLabel, BorderLayout.NORTH);
		infoWrapper.add(tableOptions, BorderLayout.CENTER);
		
		
		secondaryTable.setCheckboxDisplayed(true);
		secondaryTable.updateTable();
		
		
		secondaryWrapper.add(infoWrapper, BorderLayout.NORTH);
		secondaryWrapper.add(secondaryTable.getTableDisplay(), BorderLayout.CENTER);
		secondaryWrapper.revalidate();
		secondaryWrapper.repaint();
	}
	
	private void updateSecondaryLabel()
	{
		String label;
		if(primaryField.type == Atlas.class)
		{
			// Atlas mode shows the atlas name followed by its formatted space usage.
			label = primaryAtlas + " " + AtlasPage.formatMemory(primaryAtlas.getSpaceUsage(false));
		}
		else
		{
			label = primaryScene + " ";
			
			// In scene mode a scene that retains atlases shows "(---)" in place of its memory
			// figure.
			if(getSceneRetainsAtlases(primaryScene))
			{
				label += "(---)";
			}
			else
			{
				label += AtlasPage.formatMemory(primaryScene.getMemoryUsage(false));
			}
		}
		
		secondaryLabel.setText(label);
	}
	
	private static JCheckBox createCheckBox(String label)
	{
		JCheckBox box = new JCheckBox(label);
		box.setForeground(Theme.TEXT_COLOR);
		box.setBackground(Theme.EDITOR_BG_COLOR);
		box.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		return box;
	}
	
	
	
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Assumes both tables use DefaultListSelectionModel; a minimum index of -1 means the
		// selection was cleared, and that is ignored.
		int row = ((DefaultListSelectionModel) e.getSource()).getMinSelectionIndex();
		
		if(row == -1)
		{
			return;
		}
		
		// Selections in the secondary table change nothing; a primary selection rebuilds only the
		// right side and leaves the left list as it is.
		if(e.getSource() == primaryTable.getSelectionModel())
        {
			if(primaryField.type == Atlas.class)
			{
				primaryAtlas = atlasTable.getValueAtRow(row);
			}
			else
			{
				primaryScene = sceneTable.getValueAtRow(row);
			}
        	
       		refreshRight();
        }
	}
	
	private final ActionListener allScenesListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Toggles the flag directly on the Atlas model, then tells every scene its memory
			// usage changed, because the atlas may now count toward all of them.
			primaryAtlas.setEveryScene(!primaryAtlas.isEveryScene());
			sceneTable.setAtlasSceneEnabled(!primaryAtlas.isEveryScene());
			
			for(SceneModel model : Game.getGame().getScenes())
			{
				model.memoryUsageUpdated();
			}
			
			atlasTable.repaint();
			
			refreshRight();
		}
	};
	
	private final ActionListener retainsAtlasesListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Toggles only the tracked flag in the static map; marking the scene dirty makes save
			// copy it onto the model and write it.
			setSceneRetainsAtlases(primaryScene, !getSceneRetainsAtlases(primaryScene));
			atlasTable.setAtlasSceneEnabled(!getSceneRetainsAtlases(primaryScene));
			setSceneDirty(primaryScene);
			sceneTable.repaint();
			
			refreshRight();
		}
	};
	
	
	/**
	 * Forces all scenes to be "Retain Atlases" or not.
	 */
	public void setAllScenesRetainAtlases(boolean value)
	{
		for(SceneModel scene : Game.getGame().getScenes())
		{
			// Only scenes whose flag actually changes are marked dirty, so save does not rewrite
			// unchanged scenes.
			if(getSceneRetainsAtlases(scene) != value)
			{
				setSceneRetainsAtlases(scene, value);
				setSceneDirty(scene);
			}
		}
		
		atlasTable.setAtlasSceneEnabled(!value);
		sceneTable.repaint();
		
		refreshRight();
	}
	
	/**
	 * Called from AtlasSceneTable whenever a checkbox is checked.
	 **/
	public void atlasSceneChecked(AtlasSceneTable<?> source, int row)
	{
		// Since only the secondary table shows checkboxes, an atlas-table checkbox means scene
		// mode: the selected scene's usage changed and its label is recomputed. A scene-table
		// checkbox means atlas mode, and only the checked scene's usage is updated.
		if(source == atlasTable)
		{
			primaryScene.memoryUsageUpdated();
			updateSecondaryLabel();
		}
		else if(source == sceneTable)
		{
			sceneTable.getValueAtRow(row).memoryUsageUpdated();
		}
		
		atlasTable.repaint();
		sceneTable.repaint();
	}
	
	
	

	


	/*
	 * 
	 * Manage the Atlas/Scene hierarchy
	 * 
	 */
	
	
	/**
	 * Builds the atlas hierachy.
	 */
	public static void initAtlasSceneMapping()
	{
		// Replaces all four structures, discarding any unsaved dirty marks.
		atlasSceneMap = new HashMap<Integer, HashSet<Integer>>();
		sceneAtlasMap = new HashMap<Integer, HashSet<Integer>>();
		dirtyScenes = new HashSet<Integer>();
		sceneRetainsAtlases = new HashMap<Integer, Boolean>();
		
		// Atlases are entered first because initSceneModel adds each scene's ID to the set of
		// every atlas it contains, so those atlas entries must already exist.
		for(Atlas a : Game.getGame().getAtlases().values())
		{
			initAtlas(a);
		}
		
		for(SceneModel m : Game.getGame().getScenes())
		{
			initSceneModel(m);
		}
	}
	
	
	public static void initAtlas(Atlas atlas)
	{
		atlasSceneMap.put(atlas.getAtlasID(), new HashSet<Integer>());
	}
	
	
	public static void initSceneModel(SceneModel scene)
	{
		HashSet<Integer> containedAtlases = new HashSet<Integer>();
		
		// An unloaded scene is replaced by its header-loaded model, and the ID, atlases and retain
		// flag are read from that model.
		if(!scene.hasLoaded())
		{
			scene = scene.headerLoad();
		}
		
		for(Atlas a : scene.getAtlases())
		{
			containedAtlases.add(a.getAtlasID());
			atlasSceneMap.get(a.getAtlasID()).add(scene.getID());
		}
		
		// Overwrites any earlier set for this scene, and the retain flag below is re-read from the
		// model.
		sceneAtlasMap.put(scene.getID(), containedAtlases);
		
		sceneRetainsAtlases.put(scene.getID(), scene.isRetainsAtlases());
	}
	

	/** Updates all scenes marked as "dirty" in the atlas representation. */
	public static void save()
	{
		// Scenes whose ID no longer resolves are skipped, and their dirty mark is still cleared at
		// the end.
		for(Integer i : dirtyScenes)
		{
			SceneModel m = Game.getGame().getScene(i);
			
			if(m != null)
			{
				ArrayList<Atlas> toEdit;
				
				// The scene's own list is reused when present and cleared in place before it is
				// refilled.
				if(m.getAtlases() != null)
				{
					toEdit = m.getAtlases();
				}
				else
				{
					toEdit = new ArrayList<Atlas>();
				}
				
				toEdit.clear();
				
				// Rebuilt from sceneAtlasMap, dropping IDs whose atlas no longer exists in the
				// game.
				for(Integer a : sceneAtlasMap.get(i))
				{
					if(Game.getGame().getAtlas(a) != null)
					{
						toEdit.add(Game.getGame().getAtlas(a));
					}
				}
				
				m.setAtlases(toEdit);
				m.setRetainsAtlases(sceneRetainsAtlases.get(i));
				
				// A scene open as a new document gets the updated model in memory but is not
				// written by SceneWriter here.
				if(SW.get().getWorkspace().isResourceOpen(m) && SW.get().getWorkspace().getDocumentForResource(m).isNew())
				{
					continue;
				}
				
				SceneWriter.overwriteAtlases(m, Game.getGame());
			}
		}
		
		dirtyScenes.clear();
	}
	
	public static void reset()
	{
		// After this, only getScenesForAtlas rebuilds the maps itself; the other static accessors
		// need initAtlasSceneMapping to be called first.
		atlasSceneMap = null;
		sceneAtlasMap = null;
		dirtyScenes = null;
		sceneRetainsAtlases = null;
	}
	
	/**
	 * Opens the Scenes tab, and highlights the first instance of the scene requested.
	 */
	public void showScene(SceneModel m)
	{
		// Switching to scene mode triggers refresh only if the mode actually changes; selecting
		// the row then fires valueChanged, which sets primaryScene and rebuilds the right side.
		primaryFieldChooser.setSelectedItem(PrimaryFieldModel.SCENES);
		
		int row = sceneTable.getRowForValue(m);
		
		// When getRowForValue returns -1, the current selection is left as it is.
		if(row != -1)
		{
			sceneTable.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	/**
	 * Returns all atlases contained in a given scene.
	 */
	public static HashSet<Integer> getAtlasesForScene(SceneModel scene)
	{
		// Returns the set stored in the map itself, not a copy, or null for a scene that was never
		// entered.
		return sceneAtlasMap.get(scene.getID());
	}
	
	/**
	 * Returns all scenes that contain a given atlas.
	 */
	public static HashSet<Integer> getScenesForAtlas(Atlas atlas)
	{
		if(atlasSceneMap == null)
		{
			initAtlasSceneMapping();
		}
		
		return atlasSceneMap.get(atlas.getAtlasID());
	}
	
	/**
	 * Sets a scene as "dirty", indicating that it will need to be updated whenever save()
	 * is called.
	 */
	public static void setSceneDirty(SceneModel scene)
	{
		dirtyScenes.add(scene.getID());
	}
	
	/**
	 * Sets the status of a scene's "Retain Atlases" property.
	 */
	public static void setSceneRetainsAtlases(SceneModel scene, boolean value)
	{
		sceneRetainsAtlases.put(scene.getID(), value);
	}
	
	/**
	 * Returns the status of a scene's "Retain Atlases" property, reading it from the scene
	 * if it hasn't been tracked yet.
	 */
	public static boolean getSceneRetainsAtlases(SceneModel scene)
	{
		// An untracked scene is entered through initSceneModel, which also records its atlas
		// links.
		if(!sceneRetainsAtlases.containsKey(scene.getID()))
		{
			initSceneModel(scene);
		}
		
		return sceneRetainsAtlases.get(scene.getID());
	}
	
	
	
	
	
	public AtlasPage getPage()
	{
		return page;
	}
	
	public SceneModel getPrimaryScene()
	{
		return primaryScene;
	}
	
	public Atlas getPrimaryAtlas()
	{
		return primaryAtlas;
	}
	
	public Folder getFolderFilter()
	{
		// Null until the folder chooser has fired at least once.
		return folderFilter;
	}
}

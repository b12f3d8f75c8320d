/*
 * Shows the scene's contents in a filterable, searchable side list, with actor layers (actors
 * nested under them), terrain regions, regions and joints each in their own category of a
 * SourceList. Each refresh method rebuilds one category from the editor model's sorted
 * collections. It reuses items cached in forward maps (selection to item) and reverse maps (item
 * to selection), and the type filter and search text are state read by every refresh. Picking an
 * item selects the matching object on the canvas, and the model calls removeSelection,
 * updateSelection, matchSelection and updateLayer to keep the list in step. The refresh methods
 * dereference listModel, which exists only after the event-thread task queued by createSourceList
 * has run.
 */
package callera.sw.editors.scene.inventory;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListContextMenuProvider;
import com.explodingpixels.macwidgets.SourceListDarkColorScheme;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.lib.actor.ActorInstance;
import callera.core.lib.scene.LayerBase;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupToggleButton;
import callera.sw.util.comp.HorizontalStrut;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.gfx.ImageUtil;

@SuppressWarnings("serial")
public class InventoryPane extends JPanel implements MouseListener, ActionListener, SourceListSelectionListener
{
	/**
	 * Its strings serve both as visible labels and as the filter values that the refresh methods
	 * compare with equals.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Static, so icons are shared by every pane. Entries are keyed by the source image, with
	 * customized icons kept in their own map.
	 */
	private static final HashMap<Image, ImageIcon> imgCache = new HashMap<Image, ImageIcon>();
	private static final HashMap<Image, ImageIcon> customizedImgCache = new HashMap<Image, ImageIcon>();
	
	/**
	 * Trimmed text of the search field; when empty, searchMatch accepts every name.
	 */
	private String searchText;
	/**
	 * Holds the localized label of the chosen category, and the "inventory.all" label shows every
	 * category.
	 */
	private String filter;
	
	/**
	 * Its text always equals filter, and mouseClicked uses it to leave the current choice out of
	 * the popup.
	 */
	private JButton typeDropButton;
	private SearchBar searchBar;
		
	private EditorSceneModel editorModel;
	
	 private final Icon regionIcon = Loader.loadIcon("res/toolbox/region2.png");
	 
	 private final Icon terrainRegionIcon = Loader.loadIcon("res/toolbox/terrain_region.png");
	 
	 private final Icon jointIcon = Loader.loadIcon("res/toolbox/joints.png");
	
	private SourceListModel listModel;
	private SourceList sourceList;
	private SourceListContextMenuProvider menuProvider;
		
	/**
	 * Each refresh replaces these with new objects, so a category reference kept from an earlier
	 * refresh no longer matches the list.
	 */
	private SourceListCategory actorCategory;
	private SourceListCategory regionCategory;
	private SourceListCategory jointCategory;
	private SourceListCategory terrainCategory;
		
	/**
	 * Rebuilt on every refreshActors call, unlike the four maps below, whose items live until
	 * removeSelection or dispose drops them.
	 */
	private final HashMap<Layer, SourceListItem> layerItems = new HashMap<Layer, SourceListItem>();
	private final HashMap<ActorSelection, SourceListItem> actorItems = new HashMap<ActorSelection, SourceListItem>();
	private final HashMap<RegionSelection, SourceListItem> regionItems = new HashMap<RegionSelection, SourceListItem>();
	private final HashMap<JointSelection, SourceListItem> jointItems = new HashMap<JointSelection, SourceListItem>();
	private final HashMap<TerrainRegionSelection, SourceListItem> terrainItems = new HashMap<TerrainRegionSelection, SourceListItem>();
	
	/**
	 * List callbacks only receive a SourceListItem, so these maps lead back to the scene object;
	 * each must change together with its forward map.
	 */
	private final HashMap<SourceListItem, ActorSelection> reverseActorItems = new HashMap<SourceListItem, ActorSelection>();
	private final HashMap<SourceListItem, Layer> reverseLayerItems = new HashMap<SourceListItem, Layer>();
	private final HashMap<SourceListItem, RegionSelection> reverseRegionItems = new HashMap<SourceListItem, RegionSelection>();
	private final HashMap<SourceListItem, JointSelection> reverseJointItems = new HashMap<SourceListItem, JointSelection>();
	private final HashMap<SourceListItem, TerrainRegionSelection> reverseTerrainItems = new HashMap<SourceListItem, TerrainRegionSelection>();
	
	public InventoryPane(EditorSceneModel editorModel)
	{
		this.editorModel = editorModel;		
		// Registers before the list exists so the model can reach this pane; the refresh methods
		// still need the list built by the queued task.
		editorModel.setInventory(this);

		filter = lang.get("inventory.all");
		searchText = "";

		// The list is built in a queued task, so the center component is added after the north
		// button bar.
		createSourceList();		
		setLayout(new BorderLayout());
		add(createButtonBar(), BorderLayout.NORTH);
	}
	
	public void createSourceList()
	{
		// Only item menus are supplied; the whole list and categories get none because those
		// overloads return null.
		menuProvider = new SourceListContextMenuProvider() {			
			
			@Override
			public JPopupMenu createContextMenu()
			{
				return null;
			}
			
			@Override
			public JPopupMenu createContextMenu(final SourceListItem item) 
			{
				if (item == null)
				{
					return null;
				}
				
				// Selecting the item first makes sourceListItemSelected put its object in the
				// canvas selection, which removeItem and the canvas edit menu then act on.
				sourceList.setSelectedItem(item);

				if(reverseActorItems.containsKey(item))
				{
					// Actors reuse the canvas's own edit menu, which works on the canvas selection
					// set just above.
					return editorModel.getCanvas().createEditPopupMenu();
				}
				else
				{
					JPopupMenu m = new JPopupMenu();
					
					JMenuItem menuItem = new JMenuItem();
					// The item's text is passed as the argument of the localized "remove"
					// template.
					menuItem.setText(lang.get("globals.remove.item", new String[]{item.getText()}));
					m.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							removeItem(item);
						}		
					});

					menuItem = new JMenuItem();
					menuItem.setText(lang.get("globals.edit.item", new String[]{item.getText()}));
					m.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							// Layers open the layer page; every other item opens the inspector.
							if(reverseLayerItems.containsKey(item))
							{
								editorModel.getCanvas().getMainPage().flipToLayer();
							}
							else
							{
								editorModel.getCanvas().getMainPage().flipToInspector();
							}
						}		
					});
					
					return m;
				}
			}
			
			@Override
			public JPopupMenu createContextMenu(SourceListCategory category)
			{
				return null;
			}
		};
		
		// Captured because inside the Runnable below, this would refer to the Runnable and not the
		// pane.
		InventoryPane ref = this;
		// The list, its model and the first fill are created on the event thread, and listModel
		// stays null until this runs.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				listModel = new SourceListModel();
				    		
				//Create the list 
				sourceList = new SourceList(listModel);  		  
				sourceList.useIAppStyleScrollBars();
				sourceList.setColorScheme(new SourceListDarkColorScheme());
				sourceList.getComponent().setBorder(BorderFactory.createMatteBorder(1,1,1,1,Theme.BORDER_COLOR));
				sourceList.addSourceListSelectionListener(ref);
				sourceList.setSourceListContextMenuProvider(menuProvider);
				add(sourceList.getComponent(), BorderLayout.CENTER);
				
				refresh();
			}
		});
	}
	
	public JComponent createButtonBar()
	{
		PaintPanel buttonBar = UI.createButtonPanel(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1,1,0,1,Theme.BORDER_COLOR),
				BorderFactory.createEmptyBorder()));
		
		// In the NORTH slot BorderLayout stretches the width, so only the 18-pixel height takes
		// effect.
		buttonBar.setPreferredSize(new Dimension(1, 18));

		typeDropButton = new JButton();

		typeDropButton.setIcon(GroupToggleButton.CORNER);
		typeDropButton.setHorizontalTextPosition(SwingUtilities.LEFT);
		typeDropButton.setHorizontalAlignment(SwingUtilities.LEFT);
		typeDropButton.setText(lang.get("inventory.all"));
		typeDropButton.setToolTipText(lang.get("globals.filter"));
		typeDropButton.setIconTextGap(8);
		typeDropButton.setContentAreaFilled(false); 
		typeDropButton.setBorderPainted(false);

		// A mouse listener rather than an action listener, because actionPerformed on this pane is
		// used only for the filter menu items.
		typeDropButton.addMouseListener(this);

		searchBar = new SearchBar();
		searchBar.setOpaque(false);
		searchBar.setBackground(Theme.LIGHT_BG_COLOR);

		buttonBar.add(typeDropButton);
		buttonBar.add(Box.createHorizontalStrut(2));
		buttonBar.add(new HorizontalStrut(24));
		buttonBar.add(Box.createHorizontalStrut(2));
		buttonBar.add(searchBar);
		buttonBar.add(Box.createHorizontalGlue());
		
		return buttonBar;
	}
	
	/**
	 * Queued on the event thread, so it may be called from any thread; categories are appended in
	 * the order actors, terrains, regions, joints, which sets their order in the list.
	 */
	public void refresh()
	{		
		//Separate them out into sections, one for each type
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				refreshActors();
				refreshTerrains();
				refreshRegions();
				refreshJoints();
			}
		});
	}
	
	/**
	 * Layer items are made fresh each time, while actor items are cached; actors hang under their
	 * layer's item rather than directly under the category.
	 */
	public void refreshActors()
	{
		layerItems.clear();
		reverseLayerItems.clear();
		
		if(listModel.getCategories().contains(actorCategory))
		{
			listModel.removeCategory(actorCategory);
		}
		
		boolean existsInModel = false;
		actorCategory = new SourceListCategory(lang.get("inventory.actors"));
		
		// Layer and actor items are still built when the category is filtered out, so updateLayer
		// and removeItem can find them.
		if(filter.equals(lang.get("inventory.all")) ||
		   filter.equals(lang.get("inventory.actors")))
		{
			listModel.addCategory(actorCategory);
			existsInModel = true;
		}
		
		for (LayerBase l : editorModel.getSortedLayers())
		{
			// Only Layer instances hold actors here, so other layer kinds are skipped.
			if (!(l instanceof Layer)) { continue; } //not an Actor Layer
			
			layerItems.put((Layer)l, new SourceListItem(l.getName()));
			reverseLayerItems.put(layerItems.get(l), (Layer) l);
			
			if(existsInModel)
			{
				listModel.addItemToCategory(layerItems.get(l), actorCategory);
			}
		}
		
		for(ActorSelection actorSel : editorModel.getSortedActors())
		{
			// An actor item is created once and kept; later changes reach it through
			// updateSelection.
			if(!actorItems.containsKey(actorSel))
			{
				actorItems.put(actorSel, createActorItem(actorSel.getActor()));
				reverseActorItems.put(actorItems.get(actorSel), actorSel);
			}
			
			// An actor whose layer ID matches no layer is cached but not shown.
			LayerBase l = editorModel.getLayer(actorSel.getLayerID());
			
			if(l != null && existsInModel)
			{
				// Only actor names are searched; a layer stays visible only if one of its actors
				// matches.
				if(searchMatch(actorItems.get(actorSel).getText()))
				{
					listModel.addItemToItem(actorItems.get(actorSel), layerItems.get(l));
				}
			}
		}
		
		// Layers left with no visible actors are dropped and the others show a count; for example
		// a layer with three actors, one matching the search, shows 1.
		if(existsInModel)
		{
			for(SourceListItem item : layerItems.values())
			{
				if(item.getChildItems().isEmpty())
				{
					listModel.removeItemFromCategory(item, actorCategory);
				}
				else
				{					
					item.setCounterValue(item.getChildItems().size());
				}
			}
		}
	}
	
	/**
	 * Same pattern as refreshActors without layers: drop the old category, add a new one if the
	 * filter allows, then add cached items that match the search.
	 */
	public void refreshRegions()
	{
		if(listModel.getCategories().contains(regionCategory))
		{
			listModel.removeCategory(regionCategory);
		}
		
		regionCategory = new SourceListCategory(lang.get("inventory.regions"));
		
		boolean existsInModel = false;
		
		if(filter.equals(lang.get("inventory.all")) ||
		   filter.equals(lang.get("inventory.regions")))
		{
			listModel.addCategory(regionCategory);
			existsInModel = true;
		}
		
		for(RegionSelection regSel : editorModel.getSortedRegionSelections())
		{
			if(!regionItems.containsKey(regSel))
			{
				// The item text is taken from the region name only on creation; renames reach it
				// through updateSelection.
				regionItems.put(regSel, new SourceListItem(regSel.getRegion().getName(), regionIcon));
				reverseRegionItems.put(regionItems.get(regSel), regSel);
			}
			
			if(existsInModel)
			{
				// The search is tested against the current region name, not the item's text.
				if(searchMatch(regSel.getRegion().getName()))
				{
					listModel.addItemToCategory(regionItems.get(regSel), regionCategory);
				}
			}
		}
	}
	
	/**
	 * Same pattern as refreshRegions, keyed by joint selections and searched by joint name.
	 */
	public void refreshJoints()
	{
		if(listModel.getCategories().contains(jointCategory))
		{
			listModel.removeCategory(jointCategory);
		}
		
		jointCategory = new SourceListCategory(lang.get("inventory.joints"));
		
		boolean existsInModel = false;
		
		if(filter.equals(lang.get("inventory.all")) ||
		   filter.equals(lang.get("inventory.joints")))
		{
			listModel.addCategory(jointCategory);
			existsInModel = true;
		}
		
		for(JointSelection jointSel : editorModel.getSortedJointSelections())
		{
			if(!jointItems.containsKey(jointSel))
			{
				jointItems.put(jointSel, new SourceListItem(jointSel.getJoint().name, jointIcon));
				reverseJointItems.put(jointItems.get(jointSel), jointSel);
			}
			
			if(existsInModel)
			{
				if(searchMatch(jointSel.getJoint().name))
				{
					listModel.addItemToCategory(jointItems.get(jointSel), jointCategory);
				}
			}
		}
	}
	
	/**
	 * Same pattern as refreshRegions, keyed by terrain region selections and searched by terrain
	 * region name.
	 */
	public void refreshTerrains()
	{	
		if(listModel.getCategories().contains(terrainCategory))
		{
			listModel.removeCategory(terrainCategory);
		}
		
		terrainCategory = new SourceListCategory(lang.get("inventory.terrains"));
		
		boolean existsInModel = false;
		
		if(filter.equals(lang.get("inventory.all")) ||
		   filter.equals(lang.get("inventory.terrains")))
		{
			listModel.addCategory(terrainCategory);
			existsInModel = true;
		}
		
		for(TerrainRegionSelection terrainSel : editorModel.getSortedTerrainRegionSelections())
		{
			if(!terrainItems.containsKey(terrainSel))
			{
				terrainItems.put(terrainSel, new SourceListItem(terrainSel.getTerrainRegion().getName(), terrainRegionIcon));
				reverseTerrainItems.put(terrainItems.get(terrainSel), terrainSel);
			}
			
			if(existsInModel)
			{
				if(searchMatch(terrainSel.getTerrainRegion().getName()))
				{
					listModel.addItemToCategory(terrainItems.get(terrainSel), terrainCategory);
				}
			}
		}
	}
	
	//When a selection is dropped or scrubbed
	public void removeSelection(Selection sel)
	{		
		// Removing from the maps alone leaves the item in the list; the refresh that follows
		// rebuilds the category without it. A selection with no item makes remove return null, and
		// removing null from the reverse map changes nothing.
		if(sel instanceof ActorSelection)
		{
			SourceListItem reverse = actorItems.remove(sel);
			reverseActorItems.remove(reverse);
			refresh();
		}
		else if(sel instanceof RegionSelection)
		{
			SourceListItem reverse = regionItems.remove(sel);
			reverseRegionItems.remove(reverse);
			refresh();
		}
		else if(sel instanceof JointSelection)
		{
			SourceListItem reverse = jointItems.remove(sel);
			reverseJointItems.remove(reverse);
			refresh();
		}
		else if(sel instanceof TerrainRegionSelection)
		{
			SourceListItem reverse = terrainItems.remove(sel);
			reverseTerrainItems.remove(reverse);
			refresh();
		}
	}
	
	public void updateSelection(Selection sel)
	{
		if(sel instanceof ActorSelection)
		{
			//Update the text and icon to reflect selection
			final ActorSelection aSel = (ActorSelection)sel;
			// The actor's icon and text are rebuilt on the event thread, with the same icon choice
			// as createActorItem.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					ActorInstance actorInst = aSel.getActor();
					EditableSprite actorSprite = actorInst.getActorType().getSprite();
					Icon icon = null;
					
					if(actorSprite != null)
					{
						EditableAnimation anim = actorSprite.getAnimation(
								actorSprite.getDefaultAnimation()
								);
						
						if(anim != null)
						{
							icon = createIcon(anim.getImage(0), actorInst.isCustomized());
						}
					}

					if(icon == null)
					{
						icon = createIcon(null, actorInst.isCustomized());
					}

					// An actor not yet placed by a refresh has no item, and then nothing is
					// updated.
					SourceListItem item = actorItems.get(aSel);
					
					if(item != null)
					{				
						item.setText(EditorSceneModel.getSelectionName(aSel));
						item.setIcon(icon);
					}
				}
			});
		}
		else if(sel instanceof RegionSelection)
		{
			// Requires that a refresh has already created an item for this region; the same holds
			// for joints and terrain regions below.
			regionItems.get(sel).setText(EditorSceneModel.getSelectionName(sel));
		}
		else if(sel instanceof JointSelection)
		{
			jointItems.get(sel).setText(EditorSceneModel.getSelectionName(sel));
		}
		else if(sel instanceof TerrainRegionSelection)
		{
			terrainItems.get(sel).setText(EditorSceneModel.getSelectionName(sel));
		}
	}
	
	/**
	 * Mirrors a canvas selection in the list only when the item is shown under the current filter
	 * and search; a null selection clears the list selection by reaching the JTree that the
	 * SourceList component wraps in a JScrollPane.
	 */
	public void matchSelection(Selection sel)
	{		
		if(sel instanceof ActorSelection)
		{
			SourceListItem layerItem = layerItems.get(editorModel.getLayer(((ActorSelection)sel).getLayerID()));
			SourceListItem actorItem = actorItems.get(sel);
			if(listModel.getCategories().contains(actorCategory) &&
		       actorCategory.containsItem(layerItem)             &&
		       layerItem.containsItem(actorItem))
			{
				// The layer item is expanded first so the actor under it is visible when selected.
				sourceList.setExpanded(layerItem, true);
				sourceList.setSelectedItem(actorItem);
			}
		}
		else if(sel instanceof RegionSelection)
		{
			SourceListItem regionItem = regionItems.get(sel);
			if(listModel.getCategories().contains(regionCategory) &&
			   regionCategory.containsItem(regionItem))
			{
				sourceList.setExpanded(regionCategory, true);
				sourceList.setSelectedItem(regionItem);
			}
		}
		else if(sel instanceof JointSelection)
		{
			SourceListItem jointItem = jointItems.get(sel);

			if(listModel.getCategories().contains(jointCategory) &&
			   jointCategory.containsItem(jointItem))
			{
				sourceList.setExpanded(jointCategory, true);
				sourceList.setSelectedItem(jointItem);
			}
		}
		else if(sel instanceof TerrainRegionSelection)
		{
			SourceListItem terrainItem = terrainItems.get(sel);

			if(listModel.getCategories().contains(terrainCategory) &&
			   terrainCategory.containsItem(terrainItem))
			{
				sourceList.setExpanded(terrainCategory, true);
				sourceList.setSelectedItem(terrainItem);
			}
		}
		else if(sel == null)
		{
			((javax.swing.JTree) ((javax.swing.JScrollPane) sourceList.getComponent().getComponent(0)).getViewport().getView()).clearSelection();
		}
	}
	
	/**
	 * Requires that the layer already has an item from refreshActors.
	 */
	public void updateLayer(Layer l)
	{
		layerItems.get(l).setText(l.getName());
	}
	
	public boolean searchMatch(String text)
	{
		// A plain, case-sensitive substring test: searching "Box" matches "BigBox" but not "box".
		return searchText.length() == 0 || text.contains(searchText);
	}
	
	/**
	 * Uses the first frame of the sprite's default animation as the icon; actors without a sprite
	 * or that animation fall back to the warning icon through createIcon(null, ...).
	 */
	public SourceListItem createActorItem(ActorInstance actorInst)
	{	
		EditableSprite actorSprite = actorInst.getActorType().getSprite();

		if(actorSprite != null)
		{
			EditableAnimation anim = actorSprite.getAnimation(
					actorSprite.getDefaultAnimation()
					);
			
			if(anim != null)
			{
				return new SourceListItem(actorInst.getName(), 
						                  createIcon(anim.getImage(0), actorInst.isCustomized()));
			}
		}
		
		return new SourceListItem(actorInst.getName(), createIcon(null, actorInst.isCustomized()));
	}
	
	//Either removes the layer, or removes the selection's contents
	public void removeItem(SourceListItem item)
	{
		// A layer is deleted through the table by selecting it first; for any other item the
		// canvas's current selection is deleted, which the context menu has just set to this item.
		if(reverseLayerItems.containsKey(item))
		{
			Layer l = reverseLayerItems.get(item);				
			editorModel.getTable().selectLayer(l.getID());
			editorModel.getTable().deleteLayer();
		}
		else
		{
			editorModel.getCanvas().getSelectionController().deleteSelection();
		}
	}
	
	public ImageIcon createIcon(Image img, boolean customized)
	{		
		if(img == null)
		{
			// Actors without a sprite or default animation get the warning icon, and all of them
			// share its cache entries.
			img = Loader.getWarningIcon().getImage();
		}

		// Two caches because the same image yields one plain and one badged icon.
		HashMap<Image, ImageIcon> cache = customized ? customizedImgCache : imgCache;

		if(cache.containsKey(img))
		{
			return cache.get(img);
		}
		
		ImageUtil.downsize(img, 16);
		
		// The badge image is loaded on every cache miss, even when no badge is drawn.
		Image custImg = Loader.loadIcon("res/global/customized.png").getImage();
		// A transparent 16 by 16 canvas; any part of the image beyond 16 pixels is clipped.
		BufferedImage bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.drawImage(img, 0, 0, null);
		
		if(customized)
		{
			// The badge's top-left corner sits at the center, so it covers the lower-right quarter
			// of the icon.
			g.drawImage(custImg, 8, 8, null);			
		}
		
		g.dispose();
		
		// The key is the image after the null fallback, so all actors lacking a sprite share one
		// entry per cache.
		cache.put(img, new ImageIcon(bufferedImage));
		
		return cache.get(img);
	}
	
	public void mouseClicked(MouseEvent e) 
	{
		// A new popup is built on each click, listing every category except the current one as
		// radio items whose action commands are the localized labels.
		if(typeDropButton == e.getSource())
		{
			JidePopupMenu menu = new JidePopupMenu();
			
			ButtonGroup group = new ButtonGroup();
			
			JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(); 
			if(!typeDropButton.getText().equals(lang.get("inventory.all")))
			{
				menuItem.setText(lang.get("inventory.all"));
				menuItem.setActionCommand(lang.get("inventory.all"));
				menuItem.addActionListener(this);
				menu.add(menuItem);
				group.add(menuItem);
			}
			
			if(!typeDropButton.getText().equals(lang.get("inventory.actors")))
			{
				menuItem = new JRadioButtonMenuItem();
				menuItem.setText(lang.get("inventory.actors"));
				menuItem.setActionCommand(lang.get("inventory.actors"));
				menuItem.addActionListener(this);
				menu.add(menuItem);
				group.add(menuItem);
			}
			
			if(!typeDropButton.getText().equals(lang.get("inventory.regions")))
			{
				menuItem = new JRadioButtonMenuItem();
				menuItem.setText(lang.get("inventory.regions"));
				menuItem.setActionCommand(lang.get("inventory.regions"));
				menuItem.addActionListener(this);
				menu.add(menuItem);
				group.add(menuItem);
			}
			
			if(!typeDropButton.getText().equals(lang.get("inventory.joints")))
			{
				menuItem = new JRadioButtonMenuItem();
				menuItem.setText(lang.get("inventory.joints"));
				menuItem.setActionCommand(lang.get("inventory.joints"));
				menuItem.addActionListener(this);
				menu.add(menuItem);
				group.add(menuItem);
			}
			
			if(!typeDropButton.getText().equals(lang.get("inventory.terrains")))
			{
				menuItem = new JRadioButtonMenuItem();
				menuItem.setText(lang.get("inventory.terrains"));
				menuItem.setActionCommand(lang.get("inventory.terrains"));
				menuItem.addActionListener(this);
				menu.add(menuItem);
				group.add(menuItem);
			}
						
			// Opens just below the button.
			menu.show(typeDropButton, 0, typeDropButton.getHeight());
		}
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if(e.getSource() instanceof JMenuItem)
		{
			// The action command is the localized label, so the equals tests in the refresh
			// methods match it.
			filter = e.getActionCommand();
			typeDropButton.setText(filter);
			
			//Reset list model
			while(!listModel.getCategories().isEmpty())
			{
				// Removes the first category until none are left, so refresh adds back only those
				// the new filter allows.
				listModel.removeCategoryAt(0);
			}
			refresh();
		}
	}
	
	/**
	 * Needs the list to have been built, because sourceList is used to drop this listener;
	 * afterwards the pane cannot be refreshed again.
	 */
	public void dispose()
	{
		removeAll();
		
		searchBar.dispose();
		
		layerItems.clear();
		regionItems.clear();
		terrainItems.clear();
		actorItems.clear();
		jointItems.clear();
		
		reverseActorItems.clear();
		reverseRegionItems.clear();
		reverseJointItems.clear();
		reverseTerrainItems.clear();
		
		typeDropButton.removeMouseListener(this);
		sourceList.removeSourceListSelectionListener(this);
		
		editorModel = null;
		
		actorCategory = null;
		regionCategory = null;
		terrainCategory = null;
		jointCategory = null;
		
		typeDropButton = null;
		sourceList = null;
		listModel = null;
	}

	/**
	 * Maps the picked item back to its object and switches the canvas tool and top bar to that
	 * object's kind. Layer items, and items whose object is already selected on the canvas (as
	 * after matchSelection), leave s null and change nothing.
	 */
	@Override
	public void sourceListItemSelected(SourceListItem item) 
	{
		Designer d = editorModel.getCanvas();
		Selection s = null; 

		if(reverseActorItems.containsKey(item) && !reverseActorItems.get(item).isSelected())
		{
			s = reverseActorItems.get(item);
			editorModel.getCanvas().getMainPage().flipToInspector();
			d.useTool(Tools.Tool.SELECT);
			d.getTopBar().switchToActorsAndTiles();
		}
		else if(reverseRegionItems.containsKey(item) && !reverseRegionItems.get(item).isSelected())
		{
			s = reverseRegionItems.get(item);
			editorModel.getCanvas().getMainPage().flipToInspector();
			d.useTool(Tools.Tool.SELECT);
			d.getTopBar().switchToRegions();
		}
		else if(reverseJointItems.containsKey(item) && !reverseJointItems.get(item).isSelected())
		{
			s = reverseJointItems.get(item);
			editorModel.getCanvas().getMainPage().flipToInspector();
			d.useTool(Tools.Tool.SELECT);
			d.getTopBar().switchToJoints();
		}
		else if(reverseTerrainItems.containsKey(item) && !reverseTerrainItems.get(item).isSelected())
		{
			s = reverseTerrainItems.get(item);
			editorModel.getCanvas().getMainPage().flipToInspector();
			d.useTool(Tools.Tool.SELECT);
			d.getTopBar().switchToTerrainRegions();
		}
		
		if(s != null)
		{
			// Clearing first leaves the picked object as the only selection.
			d.getSelectionController().deselect();
			d.getSelectionController().select(s);
			
			// Scrolls the canvas so the object's bounds come into view.
			editorModel.getCanvas().scrollRectToVisible(new Rectangle(s.getX(), s.getY(), s.getWidth(), s.getHeight()));
		}		
	}
	
	/**
	 * A search field inside a painted rounded panel; every edit updates searchText and rebuilds
	 * the list.
	 */
	private final class SearchBar extends PaintPanel
	{
		private JTextField field;
		
		public SearchBar()
		{
			field = new JTextField(5);			
			field.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			field.setBackground(Theme.TEXT_COLOR);
			field.setOpaque(false);
			field.setForeground(Color.black);
			
			field.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e){}
				// Inserts are handled the same way as removals.
				public void insertUpdate(DocumentEvent e)
				{
					removeUpdate(e);
				}
				public void removeUpdate(DocumentEvent e)
				{
					// Surrounding spaces are ignored, so "  tree " searches for "tree".
					searchText = field.getText().trim();
					
					refresh();				//refresh forces whole tree to rebuild
					// Takes focus back so typing continues after the list rebuilds.
					field.requestFocus();
				}
			});
			
			// Paints its own white rounded background and search icon; the 15-pixel left border
			// keeps the text clear of the icon.
			RoundedPanel roundedPanel = new RoundedPanel(0)
			{
				ImageIcon icon = Loader.loadIcon("res/common/search-small.png");
				int padding = 1;
				
				@Override
				public void paintComponent(Graphics g)
				{
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					
					g.setColor(getBackground());
					// Fills the full width, inset by padding at top and bottom, with 12-pixel
					// corner arcs.
					g.fillRoundRect(0, padding, getSize().width, getSize().height - 2 * padding, 12, 12);
					
					// Centers the icon vertically: with height 18 and a 10-pixel icon, y is 9 - 5
					// = 4.
					g.drawImage(icon.getImage(), 3, getSize().height/2 - (icon.getImage().getHeight(null))/2, null);
				}
			};
			
			// Minimum, maximum and preferred sizes are all set so layouts keep the bar at exactly
			// 150 by 18.
			Dimension d = new Dimension(150, 18);
			roundedPanel.setMinimumSize(d);
			roundedPanel.setMaximumSize(d);
			roundedPanel.setPreferredSize(d);
			
			roundedPanel.setBackground(Color.WHITE);			
			roundedPanel.setLayout(new BorderLayout());
			roundedPanel.setBorder(BorderFactory.createEmptyBorder(0,15,0,12));			
			roundedPanel.add(field, BorderLayout.CENTER);
			
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			
			add(roundedPanel);
		}
		
		/**
		 * Called from the pane's dispose; the field's listener is not removed, only the reference
		 * is cleared.
		 */
		public void dispose()
		{
			removeAll();
			field = null;
		}
	}	
}

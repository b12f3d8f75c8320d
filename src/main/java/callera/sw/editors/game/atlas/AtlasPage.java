/*
 * Hosts the atlas editor: a title bar, a toolbar whose four toggle buttons swap one viewport among
 * main, resources, scenes and preferences pages, and a bottom strip whose text follows the current
 * page. The main page pairs an AtlasTree with a slot showing the AtlasEditor of the chosen atlas,
 * looked up in a map keyed by atlas ID. A static memory scale chosen in the toolbar combo is read
 * by formatMemory, so every view formats memory for the same scale; changing it refreshes the
 * resource and scene managers and repaints the tree. save() commits all editors, the scene manager
 * and preferences, then refreshes the tree and the set of atlas names.
 */
package callera.sw.editors.game.atlas;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.App;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;

@SuppressWarnings("serial")
public final class AtlasPage extends JPanel implements ActionListener
{
	private static final Logger log = Logger.getLogger(AtlasPage.class);
	private static final LanguagePack lang = LanguagePack.get();

	private JPanel viewport;
	private JComboBox<Game.Scale> memScaleChooser;
	/**
	 * Static, so every AtlasPage and the static formatMemory share it; it indexes both
	 * Game.Scale.values() and the per-scale memory arrays, and 0 matches the combo's first entry.
	 */
	private static int selectedScale = 0;
		
	//Pages
	private final JPanel mainPage;
	private final JPanel resourcesPage;
	private final JPanel scenesPage;
	private final JPanel preferencesPage;
	
	private JToggleButton mainButton; 
	private JToggleButton resourcesButton;
	private JToggleButton scenesButton;
	private JToggleButton preferencesButton;
	
	private JPanel atlasEditor;
	/**
	 * Created by createResourcesPage during construction and set to null by reset().
	 */
	private AtlasResourceManager atlasResourceManager;
	private AtlasSceneManager atlasSceneManager; 
	private AtlasPreferencesPage atlasPreferencesPage;
	
	//Map of AtlasEditors keyed by Atlas ID
    private HashMap<Integer, AtlasEditor> editors;
    
    //Atlas tree
    private AtlasTree list;
    
    //Atlas names
 	private final HashSet<String> atlasNames = new HashSet<String>();
 	
 	private JLabel explanationLabel;
		
	public AtlasPage()
	{
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
	
		// The pages are built first; createMainPage also creates the tree and the editors map that
		// getCurrentEditor relies on.
		mainPage = createMainPage();
		resourcesPage = createResourcesPage();
		scenesPage = createScenesPage();
		preferencesPage = createPreferencesPage();
		
		add(new TitlePanel(), BorderLayout.NORTH);
		add(createEditPanel(), BorderLayout.CENTER);
		add(createExplanationPanel(), BorderLayout.SOUTH);
		
		// Uses switchTo directly because the main button is already selected in createToolbar and
		// the label starts with the main page text; switchTo needs the viewport made by
		// createEditPanel.
		switchTo(mainPage);
	}
	
	public JPanel createEditPanel()
	{			
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		panel.setPreferredSize(new Dimension(450,1));
		panel.add(createToolbar(), BorderLayout.NORTH);
		
		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());
		panel.add(viewport, BorderLayout.CENTER);
		
		return panel;
	}
	
	private void switchTo(JPanel p)
	{
		// The viewport holds one page at a time, so the old page is removed before the new one is
		// added.
		viewport.removeAll();
		viewport.add(p, BorderLayout.CENTER);
		viewport.revalidate();
		viewport.repaint();
	}

	public JPanel createToolbar()
	{
		PaintPanel smallScreenPane = UI.createLightButtonPanel1();
			
		final ButtonGroup group = new ButtonGroup();

		// The group keeps one button selected; this page is the listener, and actionPerformed
		// matches the action command against the localized text of the same key.
		mainButton = UI.addMacPreferencesButton("atlas.pages.main", smallScreenPane, group, this);
		mainButton.setSelected(true);

		resourcesButton = UI.addMacPreferencesButton("atlas.pages.resources", smallScreenPane, group, this);
		scenesButton = UI.addMacPreferencesButton("atlas.pages.scenes", smallScreenPane, group, this);
		preferencesButton = UI.addMacPreferencesButton("atlas.pages.prefs", smallScreenPane, group, this);
					
		smallScreenPane.add(Box.createHorizontalGlue());

		// The model reports Game.Scale.values() directly instead of stored items, so index i is
		// always the i-th scale.
		memScaleChooser = new JComboBox<Game.Scale>(new ScaleComboBoxModel());
		memScaleChooser.setSelectedIndex(0);
		memScaleChooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The index is stored first because the refreshed lists and the tree format their
				// memory through it.
				selectedScale = memScaleChooser.getSelectedIndex();
				atlasResourceManager.refreshLists();
				atlasSceneManager.refresh();
				list.repaint();
			}
		});
		// Capped at its preferred size so the horizontal BoxLayout does not stretch the combo
		// across the toolbar.
		memScaleChooser.setMaximumSize(memScaleChooser.getPreferredSize());
		smallScreenPane.add(new JLabel(lang.get("atlas.viewmemory")));
		smallScreenPane.add(Box.createHorizontalStrut(5));
		smallScreenPane.add(memScaleChooser);
		smallScreenPane.add(Box.createHorizontalStrut(5));
		
		return smallScreenPane;
	}
	
	private static final class ScaleComboBoxModel extends DefaultComboBoxModel<Game.Scale>
	{
		@Override
		public Game.Scale getElementAt(int index) 
		{
			Game.Scale[] scales = Game.Scale.values();
			// An out-of-range index is logged and yields null instead of throwing.
			if(index >= 0 && index < scales.length)
			{
				return scales[index];
			}
			
			log.error("Index out of bounds in " + ScaleComboBoxModel.class.getSimpleName() + ".");
			return null;
		}

		@Override
		public int getSize() 
		{
			return Game.Scale.values().length;
		}		
	}
	
	public void actionPerformed(ActionEvent e)

	{
		String msg = e.getActionCommand();

		// A command matching none of the four keys is ignored.
		if(msg.equals(lang.get("atlas.pages.main")))
		{
			switchToMainPage();
		}

		else if(msg.equals(lang.get("atlas.pages.resources")))
		{
			switchToResourcesPage();
		}

		else if(msg.equals(lang.get("atlas.pages.scenes")))
		{
			switchToScenesPage();
		}

		else if(msg.equals(lang.get("atlas.pages.prefs")))
		{
			switchToPreferencesPage();
		}
	}

	private void switchToMainPage()
	{
		switchTo(mainPage);
		// There may be no selected atlas or no editor for it.
		AtlasEditor current = getCurrentEditor();
		if(current != null)
		{
			current.updateMemoryLabels();
		}
		explanationLabel.setText(lang.get("atlas.info.main"));
		mainButton.setSelected(true);
	}

	private void switchToResourcesPage()
	{
		switchTo(resourcesPage);
		// Refreshed on every switch so the lists reflect changes made on other pages.
		atlasResourceManager.refreshLists();
		explanationLabel.setText(lang.get("atlas.info.resources"));
		resourcesButton.setSelected(true);
	}

	private void switchToScenesPage()
	{
		switchTo(scenesPage);
		atlasSceneManager.refresh();
		explanationLabel.setText(lang.get("atlas.info.scenes")); 
		scenesButton.setSelected(true);
	}

	private void switchToPreferencesPage()
	{
		switchTo(preferencesPage);
		// The preferences page has no explanation, so the strip is blanked.
		explanationLabel.setText("");
		preferencesButton.setSelected(true);
	}
	
	private JPanel createMainPage()
	{		
		atlasEditor = new JPanel(new BorderLayout());
		editors = new HashMap<Integer, AtlasEditor>();
		list = new AtlasTree(this);
		atlasNames.clear();
		
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Theme.LIGHT_BG_COLOR);
        // LINE_END places the tree on the trailing side of the editor slot.
        wrapper.add(list, BorderLayout.LINE_END);
        wrapper.add(atlasEditor, BorderLayout.CENTER);
        return wrapper;		
	}
	
	private JPanel createResourcesPage()
	{		
		atlasResourceManager = new AtlasResourceManager();
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Theme.LIGHT_BG_COLOR);
        wrapper.add(atlasResourceManager, BorderLayout.CENTER);
        return wrapper;		
	}
	
	private JPanel createScenesPage()
	{		
		atlasSceneManager = new AtlasSceneManager(this);
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Theme.LIGHT_BG_COLOR);
        wrapper.add(atlasSceneManager, BorderLayout.CENTER);
        return wrapper;
	}
		
	private JPanel createPreferencesPage()
	{		
		atlasPreferencesPage = new AtlasPreferencesPage(this);
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Theme.LIGHT_BG_COLOR);
        wrapper.add(atlasPreferencesPage, BorderLayout.CENTER);
        return wrapper;
	}
	
	@SuppressWarnings("serial")
	private static final class TitlePanel extends PaintPanel
	{
		public TitlePanel()
		{
			super();
			this.setVertical(true);
			this.setStartColor(Theme.COMMAND_BAR_START);
			this.setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));  
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel(lang.get("library.atlas"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);

			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(0.5f);
			add(title);
			add(Box.createHorizontalGlue());

			CapsuleButton help = new CapsuleButton(lang.get("atlas.help"));
			help.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					App.showWebpage("http://www.callera.com/help/view/mobile-atlases/");
				}				
			});	

			help.setAlignmentY(0.5f);
			add(help);			
			add(Box.createHorizontalStrut(10));
		}
	}
	
	public void addAtlas()
	{
		Atlas newAtlas = Game.getGame().createAtlas();
		// The new atlas is prepared by the scene manager before the tree refresh so it appears
		// ready to use.
		AtlasSceneManager.initAtlas(newAtlas);
		refreshList();
		list.requestFocusInWindow();
	}
	
	public void removeAtlas(int atlasID)
	{	
		// IDs of zero or below are ignored, as is any ID with no atlas in the game.
		if(atlasID > 0)
		{
			Atlas a = Game.getGame().atlases.get(atlasID);
		
			if(a != null)
			{
				a.delete();
				refreshList();
				list.requestFocusInWindow();
			}
		}
	}
	
	private PaintPanel createExplanationPanel()
	{
		PaintPanel panel = new PaintPanel();		
		panel.setVertical(true);
		panel.setStartColor(Theme.COMMAND_BAR_START);
		panel.setEndColor(Theme.COMMAND_BAR_END);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));  
		panel.setPreferredSize(new Dimension(1, 35));
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR)); // top left bottom right
		
		explanationLabel = new JLabel(lang.get("atlas.info.main"));
		explanationLabel.setFont(Fonts.getNormalFont());
		explanationLabel.setForeground(Theme.TEXT_COLOR);
		
		panel.add(Box.createHorizontalStrut(10));
		explanationLabel.setAlignmentY(0.5f);
		panel.add(explanationLabel);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}
	
	public HashMap<Integer, AtlasEditor> getEditors()
	{
		return editors;
	}

	//Swaps the current AtlasEditor to the one specified in the arguments.
	public void switchEditor(int atlasID)
	{		
		// Precondition: editors must hold an entry for atlasID, otherwise get returns null and
		// this call throws; its memory labels are refreshed before it is shown.
		editors.get(atlasID).updateMemoryLabels();
		atlasEditor.removeAll();		
		atlasEditor.add(editors.get(atlasID), BorderLayout.CENTER);
		atlasEditor.revalidate();
		atlasEditor.repaint();
	}
	
	public AtlasEditor getCurrentEditor()
	{
		// Yields null when nothing is selected or the selected ID has no editor.
		return editors.get(list.getSelectedValue());
	}
	
	public static int getSelectedScale()
	{
		return selectedScale;
	}
	
	private static final String[] MEM_TERMS = {"B", "KB", "MB", "GB", "TB"};
	/**
	 * Picks the figure for the current scale, e.g. mem[1] when the second scale is chosen; the
	 * array needs at least selectedScale + 1 entries.
	 */
	public static String formatMemory(long[] mem)
	{
		return formatMemory(mem[selectedScale]);
	}
	
	/**
	 * Divides by 1024 until the value is below 1024, counting steps into MEM_TERMS: 500 gives
	 * "(500 B)", 1536 gives 1.5 at step 1 and "(2 KB)", 5242880 gives 5.0 at step 2 and "(5.0
	 * MB)".
	 */
	public static String formatMemory(float mem)
	{
		int i = 0;
		while(mem >= 1024.0f)
		{
			mem /= 1024.0f;
			i++;
		}
		
		// Bytes and kilobytes show no decimals; megabytes and larger show one.
		if(i < 2)
		{
			return String.format("(%.0f %s)", mem, MEM_TERMS[i]);
		}
		else
		{
			return String.format("(%.1f %s)", mem, MEM_TERMS[i]);
		}
	}

	public void save()
	{	
		// Each editor commits its own atlas before the shared scene data and preferences are
		// saved, and the tree is refreshed last so names changed in editors show up.
		for(AtlasEditor s : editors.values())
		{
			s.commitChanges();
		}
		
		AtlasSceneManager.save();
		atlasPreferencesPage.save();
		refreshList();
	}
	
	public void reset()
	{
		// Clears the scene manager's static state and drops both manager references; the pages
		// themselves are not rebuilt here.
		AtlasSceneManager.reset();
		atlasSceneManager = null;
		atlasResourceManager = null;
	}
	
	public void refreshList()
	{
		if(list != null)
		{
			list.refresh();
		}
		refreshAtlasNames();
	}
	
	public void refreshAtlasNames()
	{
		// Rebuilt from the game's current atlases; atlases sharing a name collapse into one entry.
		atlasNames.clear();
		for(Atlas a : Game.getGame().getAtlases().values())
		{
			atlasNames.add(a.getName());
		}
		list.repaint();
	}
	
	public HashSet<String> getAtlasNames()
	{
		return atlasNames;
	}
	
	public AtlasSceneManager getSceneManager()
	{
		return atlasSceneManager;
	}
	
	public void showScene(SceneModel m)
	{
		// Switching first refreshes the scene manager and puts it on screen before it is asked to
		// show the model.
		switchToScenesPage();
		atlasSceneManager.showScene(m);
	}
}

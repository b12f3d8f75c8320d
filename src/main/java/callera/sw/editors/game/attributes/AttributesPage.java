/*
 * Editor page for game attributes. It has a title bar with create, remove and help buttons, an
 * AttributeTree at the line end, and a centre panel that shows the selected attribute's
 * AttributeSheet or a placeholder. editors maps each attribute to its sheet: the tree fills it,
 * and switchEditor, refreshAll and save read it. Creating runs dialog, game, tree, editor and then
 * adds getter and setter snippets; deleting asks first, then removes from the tree, the game and
 * the snippets, and notifies the workspace.
 */
package callera.sw.editors.game.attributes;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.CreateNewPanel;
import callera.sw.util.listeners.CreateNewListener;
import callera.sw.util.listeners.DeleteListener;

@SuppressWarnings("serial")
public final class AttributesPage extends JPanel implements CreateNewListener, DeleteListener
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	private CapsuleButton createAttribute, removeAttribute, save;
    private SAction help;
	
	private final HashMap<GameAttribute, AttributeSheet> editors;
	private final AttributeTree list;
	/**
	 * Initialised at declaration so it exists when the AttributeTree constructor's refresh calls
	 * switchEditor.
	 */
	private final JPanel mainPanel = new JPanel();
	
	public AttributesPage()
	{
		mainPanel.setLayout(new BorderLayout());
				
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		
		// The title panel must be built before the tree, because the tree's refresh calls
		// nothingSelected or somethingSelected, which use removeAttribute.
		add(new TitlePanel(), BorderLayout.NORTH);
		
		// Must exist before the tree is created, because its refresh clears this map and fills it
		// again.
		editors = new HashMap<GameAttribute, AttributeSheet>();
		
		list = new AttributeTree(this);
		JPanel snippetContent = new JPanel();
		snippetContent.setLayout(new BorderLayout());
		snippetContent.setBackground(Theme.LIGHT_BG_COLOR);
		snippetContent.add(list, BorderLayout.LINE_END);
		snippetContent.add(mainPanel, BorderLayout.CENTER);
		
		add(snippetContent, BorderLayout.CENTER);		
	}
	
	public void addAddon(String metadata)
	{
		GameAttribute a = new AttributeDialog(SW.get()).getResult();
		
		// A null result means no attribute came back from the dialog, and nothing changes.
		if(a != null)
		{
			// The attribute is added to the game before the tree, because internalAdd resolves its
			// category from the game's tables.
			Game.getGame().addAttribute(a);
			list.internalAdd(a);
			switchEditor(a);
			
			SnippetDesigner.createGameVarGetter(a);
			SnippetDesigner.createGameVarSetter(a);
		}
	}
	
	public void delete(Object item)
	{
		// item must be a non-null GameAttribute; the remove button passes the tree's selection and
		// is enabled only while a row is selected.
		GameAttribute a = (GameAttribute) item;
				
		if(UI.showYesNoPrompt(lang.get("globals.confirmdelete", new String[] {a.getName()}), "", lang.get("globals.remove"), lang.get("globals.noremove")) == UI.Choice.YES)
		{
			// The row is removed first, while the attribute still holds the category ID used to
			// find its list category.
			list.removeItem(a);
			Game.getGame().removeAttribute(a);	
			
			SnippetDesigner.removeGameVarGetter(a);
			SnippetDesigner.removeGameVarSetter(a);
						
			SW.get().getWorkspace().onDeleteResource();
		}
	}
	
	/**
	 * Gradient bar 35 pixels high, with the title on the left and horizontal glue pushing the
	 * three buttons to the right.
	 */
	private final class TitlePanel extends PaintPanel
	{
		public TitlePanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));			
	
			JLabel title = new JLabel(lang.get("library.attributes"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			add(title);
			
			add(Box.createHorizontalGlue());
			
			createAttribute = new CapsuleButton();
			
			createAttribute.useGreenTheme();
			createAttribute.setAction(new SAction("menu.gameedit", lang.get("library.menu.create")));
	       
			createAttribute.addActionListener(new ActionListener()
	       	{
	           	public void actionPerformed(ActionEvent e)
	           	{            		
					addAddon("");
	        	}
		    });
			        
			createAttribute.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			add(createAttribute);
			
			add(Box.createHorizontalStrut(10));
			
			removeAttribute = new CapsuleButton();
			
			removeAttribute.useRedTheme();
			removeAttribute.setAction(new SAction("menu.gameedit", lang.get("library.menu.delete")));
	       
			removeAttribute.addActionListener(new ActionListener()
	       	{
	           	public void actionPerformed(ActionEvent e)
	           	{            		
					delete(list.getSelectedValue());
	        	}
		    });
			        
			removeAttribute.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			add(removeAttribute);
			
			add(Box.createHorizontalStrut(10));
			
			save = new CapsuleButton();
			help = new SAction("menu.gameedit", lang.get("att.about"));
			
			save.setAction(help);	        
			// This third button opens the attribute help page through App.showWebpage.
			save.addActionListener(new ActionListener()
	       	{
	           	public void actionPerformed(ActionEvent e)
	           	{
	    			App.showWebpage("http://www.docs.example/help/view/game-attributes/");
	        	}
		    });
	        
			save.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			add(save);
			
			add(Box.createHorizontalStrut(10));
		}
	}
	
	public HashMap<GameAttribute, AttributeSheet> getEditors()
	{
		return editors;
	}
	
	public void switchEditor(GameAttribute a)
	{
		// The placeholder path revalidates inside setDefaultPanel.
		mainPanel.removeAll();
		
		if(a == null)
		{
			setDefaultPanel();
		}
		
		else
		{
			// Shows the sheet that internalAdd registered for a.
			mainPanel.add(editors.get(a), BorderLayout.CENTER);
			mainPanel.revalidate();
			mainPanel.repaint();
		}
	}
	
	/**
	 * Null when nothing is selected.
	 */
	public AttributeSheet getCurrentEditor()
	{
		return editors.get(list.getSelectedValue());
	}
	
	public void refreshAll()
	{
		for(AttributeSheet s : editors.values())
		{
			s.refresh();
		}
	}
	
	/**
	 * Commits every sheet, not only the one on screen.
	 */
	public void save()
	{
		for(AttributeSheet s : editors.values())
		{
			s.commitChanges();
		}
	}
	
	public void refreshList()
	{
		// list is still null while the AttributeTree constructor runs.
		if(list != null)
		{
			list.refresh();
		}
	}
	
	public void refreshItem(int oldCat, GameAttribute item)
	{
		if(list != null)
		{
			list.refreshItem(oldCat, item);
		}
	}
	
	private void setDefaultPanel()
	{		
		// This page is passed as the CreateNewListener, so the placeholder's create action reaches
		// addAddon.
		CreateNewPanel label = new CreateNewPanel(this, HTML.wrap(lang.get("att.none")));
		label.setPreferredSize(new Dimension(450, 80));
		label.setLabelFont(Fonts.getTitleBoldFont());
		
		DefaultOverlayable overlay = new DefaultOverlayable(new JLabel());		
		overlay.addOverlayComponent(label);
		overlay.setBackground(Theme.EDITOR_BG_COLOR);
		overlay.setBorder(BorderFactory.createEmptyBorder());
		mainPanel.add(overlay, BorderLayout.CENTER);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	/**
	 * Called by the tree's refreshButtonStates.
	 */
	public void somethingSelected() {
		removeAttribute.setEnabled(true);		
	}
	
	public void nothingSelected() {
		removeAttribute.setEnabled(false);
	}
}

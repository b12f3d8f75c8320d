/*
 * A snippet editor tab that shows a title bar with page buttons above a content area holding
 * either the snippet designer or a preview page built from the same snippet. The title bar, the
 * page buttons and the first switch to the designer are built in a task queued with
 * SwingUtilities.invokeLater, so the button fields and titlePanel stay null until that task has
 * run. Switching pages swaps the content area and rebuilds the app's edit and view menus for the
 * tab. Saving copies the designer text into the snippet model and reloads the preview. The static
 * attach flow lets the user pick an actor type or a scene, opens it, and adds the snippet to its
 * behavior page.
 */
package callera.sw.editors.snippet;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.vars.ActorChooser;
import callera.sw.editors.snippet.vars.SceneChooser;
import callera.sw.io.write.resource.HXError;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;

@SuppressWarnings("serial")
public class SnippetDesignTab extends JPanel implements AbstractEditorComponent, ActionListener
{
	/**
	 * Shared language pack; the view-menu texts it returns also act as keys for telling menu items
	 * apart in actionPerformed.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Set inside createTabPanel while the deferred title panel is built, so they are null until
	 * the queued task has run.
	 */
	private TabGroupButton main;
	private TabGroupButton preview;
	
	private TabGroupButton2 properties;
	private TabGroupButton2 attach;
	
	private TitlePanel titlePanel;
	
	/**
	 * Holds a single page at a time; switchToPage clears it before adding the new one.
	 */
	private final JPanel currView;
	
	private SnippetDesignEditor editor;
	
	private CalleraDoc doc;
	private SnippetDesigner sd;
	
	/**
	 * Takes the same snippet and designer, and is reloaded on every save and every switch to it.
	 */
	private final HXPreviewPage previewPage;
	
	private final ISnippet model;
	
	//-------------------------------------------------------
	
	public SnippetDesignTab(CalleraDoc doc, ISnippet snip)
	{
		this.doc = doc;
		model = snip;
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);
		
		setLayout(new BorderLayout());
		
		// The designer must exist before the preview page, since the preview page is given it.
		sd = new SnippetDesigner(this, snip, snip.getUserData());
		previewPage = new HXPreviewPage(snip, sd);
		
		//Lazy load tab.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				// Building the title panel also creates the page buttons through createTabPanel,
				// which fills main, preview, properties and attach.
				add(titlePanel = new TitlePanel(snip.getName()), BorderLayout.NORTH);
				add(currView, BorderLayout.CENTER);
				
				// Matches the button selection that createTabPanel sets on main.
				switchToMain();
				
				// YES and NO both store the flag so the prompt is not shown again; any other
				// choice leaves it unset, so the prompt returns the next time a tab is built.
				if(!Session.instance().fetchBool("once.design"))
				{
					UI.Choice result = UI.showYesNoCancelPrompt
					(
						lang.get("sb.cc1"), 
						lang.get("sb.cc2"),
						lang.get("sb.cc3"), 
						lang.get("globals.noshowagain"), 
						lang.get("signin.no")
					);
					
					if(result == UI.Choice.YES)
					{
						Session.instance().put("once.design", Boolean.TRUE);
						App.showWebpage("http://docs.example/help/view/crash-course-invaders-1/");
					}
					
					else if(result == UI.Choice.NO)
					{
						Session.instance().put("once.design", Boolean.TRUE);
					}
				}
			}
		});
	}
	
	//-------------------------------------------------------
	
	public void init(AbstractEditor editor)
	{
		// The editor passed in must be a SnippetDesignEditor, or the cast throws
		// ClassCastException.
		this.editor = (SnippetDesignEditor) editor;
	}
	
	public CalleraDoc getDocument()
	{
		return doc;
	}
	
	public AbstractEditor getEditor()
	{
		return editor;
	}
	
	public void save(boolean saveToMemory)
	{
		// sd is null after close, so a save after closing does nothing.
		if(sd != null)
		{
			String s = sd.getText();
			
			model.setUserData(s);		
							
			previewPage.load();				
			// Runs after the model holds the new text, so the workspace preloads the current
			// version.
			SW.get().getWorkspace().preloadSnippet(doc, model);
		}
	}
	
	public String getSource()
	{
		return sd.getText();
	}
	
	public SnippetDesigner getSnippetDesigner()
	{
		return sd;
	}
	
	//---- Menus ----------------------------------------------
	
	public void mountMenu(JMenu editMenu)
	{
		sd.mountMenu(editMenu);
	}
	
	public void mountViewMenu(JMenu editMenu)
	{
		editMenu.addSeparator();
		
		// Gives the view items accelerators 1, 2 and 5; the code item is added only when code
		// preview is enabled, like its tab button.
		createMenuItem(lang.get("font.view.main"), KeyEvent.VK_1, editMenu);

		if(AppCapabilities.get().dmCodePreviewEnabled())
		{
			createMenuItem(lang.get("sb.design.code.tab"), KeyEvent.VK_2, editMenu);
		}
		
		createMenuItem(lang.get("font.view.props"), KeyEvent.VK_5, editMenu);
		
		sd.mountViewMenu(editMenu);
	}
	
	private void createMenuItem(String text, int code, JMenu editMenu)
	{
		JMenuItem m = new JMenuItem(text);
		Menu.setAccelerator(m, code, false);
		// Every item shares this tab as listener, and actionPerformed tells them apart by text.
		m.addActionListener(this);
		editMenu.add(m);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// A JMenuItem's action command defaults to its text, so it is compared with the same
		// localized strings used to build the items.
		String s = e.getActionCommand();
				
		if(s.equals(lang.get("font.view.main")))
		{
			main.setSelected(true);
			switchToMain();
		}
		
		else if(s.equals(lang.get("sb.design.code.tab")))
		{
			preview.setSelected(true);
			switchToPreview();
		}
		
		else if(s.equals(lang.get("font.view.props")))
		{
			// Opens the properties without changing the page shown or the selected button.
			sd.editProperties();
		}
	}
	
	//---- GUI Creation ---------------------------------------
	
	private final class TitlePanel extends PaintPanel
	{					
		public JLabel nameLabel;
		
		//-------------------------------------------------------
			
		public TitlePanel(String name)
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END.brighter());
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// The width of 1 is a placeholder, since the NORTH slot of BorderLayout stretches the
			// panel to the full width; the height stays 35.
			setPreferredSize(new Dimension(1, 35));
			
			setBorder(BorderFactory.createCompoundBorder
			(
				BorderFactory.createEmptyBorder(2, 0, 0, 0), 
				BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)
			));
			
			nameLabel = HudWidgetFactory.createHudLabel(name);
			nameLabel.setForeground(Theme.TEXT_COLOR);
			nameLabel.setFont(Fonts.getTitleBoldFont());
	
			add(Box.createHorizontalStrut(6));
			add(nameLabel);
			add(Box.createHorizontalGlue());
			
			// Called on the outer tab so the buttons it creates land in the tab's fields.
			JPanel tabPanel = SnippetDesignTab.this.createTabPanel();
			add(tabPanel);
		}
	}
	
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
				
		// The group keeps only one page button selected at a time.
		ButtonGroup group = new ButtonGroup();
						
		panel.add(main = UI.addButton(1, lang.get("snip.page.main"), panel, group));
		preview = UI.addButton(2, lang.get("snip.page.previewcode"), panel, group);
		
		if(!AppCapabilities.get().dmCodePreviewEnabled())
		{
			// The preview button stays in its field even when removed, so the later listener setup
			// and close still find it.
			panel.remove(preview);
		}
		
		panel.add(properties = UI.addButton2(3, lang.get("snip.page.properties"), panel, group));
		panel.add(Box.createHorizontalGlue());
		
		// The label's placeholder gets the actor word or the scene word, depending on what the
		// snippet is for.
		attach = UI.addButton2(0, lang.get("snip.page.attach", new String[]{model.isActor() ? lang.get("library.actor") : lang.get("library.scene")}), panel, group);
		attach.switchToGreenTheme();
		
		//Scene-specific snippets get no attach button
		if(!model.isSceneSpecific())
		{
			panel.add(attach);
		}
		
		panel.add(Box.createHorizontalStrut(8));
		
		//Listeners
		
		main.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				switchToMain();
			}
		});
		
		preview.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				switchToPreview();
			}
		});
		
		properties.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				sd.editProperties();
			}
		});
		
		attach.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				attach(model);
			}
		});
		
		// Starts with the main page marked, matching the switchToMain call in the constructor.
		main.setSelected(true);
				
		return panel;
	}
	
	/**
	 * Static so it can run without a tab; a cancelled chooser returns null, and then nothing is
	 * opened.
	 */
	public static void attach(final ISnippet model)
	{
		// Brackets the chooser dialogs; postShowDialog runs on both branches, whether or not
		// anything was chosen.
		TaskManager.preShowDialog();
		
		if(model.isActor())
		{
			IActorType type = chooseType();
			
			if(type != null)
			{
				// The callback does the attaching once the resource has been opened.
				SW.get().getWorkspace().openResource(type, false, new AttachCallback(model, type, SW.get().getApp()));
			}
		}
		
		else
		{
			SceneModel scene = chooseScene();
			
			if(scene != null)
			{
				SW.get().getWorkspace().openResource(scene, false, new AttachCallback(model, scene, SW.get().getApp()));
			}
		}	
				
		TaskManager.postShowDialog();
	}
	
	private static final class AttachCallback extends AppCallback
	{
		private final AbstractResource r;
		private final ISnippet model;
		
		public AttachCallback(ISnippet model, AbstractResource r, App app)
		{
			super(app);
			this.r = r;
			this.model = model;
		}
				
		@Override
		public void callWhenDone(boolean status)
		{
			// Branches on isActor just as attach does, so r always has the type it is cast to
			// here.
			if(model.isActor())
			{
				IActorType type = (IActorType) r;
				CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(type);
				
				// If no document is found for the resource, nothing is added.
				if(doc != null)
				{
					ActorEditor editor = (ActorEditor) doc.getResourceEditor();
					ActorTab tab = (ActorTab) editor.getEditorComponent();
					
					// Shows the behavior page first so the new snippet is added where the user can
					// see it.
					tab.switchToBehavior(true);
					
					tab.getBehaviorPage().addSnippet(model);
				}
			}
			
			else
			{
				SceneModel scene = (SceneModel) r;
				CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(scene);
				
				if(doc != null)
				{
					SceneEditor editor = (SceneEditor) doc.getResourceEditor();
					SceneTab tab = (SceneTab) editor.getEditorComponent();
					
					tab.switchToBehavior(true);
					
					tab.getBehaviorPage().addSnippet(model);
				}
			}
		}
	}
	
	private static IActorType chooseType()
	{
		// A null parent is passed to the chooser, and it is disposed right after its choice is
		// read.
		ActorChooser chooser = new ActorChooser(null);
		IActorType result = chooser.getChosenActor();
		chooser.dispose();

		return result;
	}
	
	private static SceneModel chooseScene()
	{
		SceneChooser chooser = new SceneChooser(null);
		SceneModel result = chooser.getChosenScene();
		chooser.dispose();

		return result;
	}
	
	public void switchToPage(JPanel page)
	{
		// Removes the old page, then revalidates and repaints so the new page is laid out and
		// drawn.
		currView.removeAll();
		currView.add(page, BorderLayout.CENTER);
		currView.revalidate();
		currView.repaint();
		
		// The edit menu comes from the designer and the view menu ends with this tab's items, so
		// both are rebuilt on each switch.
		SW.get().getApp().unmountEditMenu();
		mountMenu(SW.get().getApp().getEditMenu());
			
		SW.get().getApp().unmountViewMenu();	
		SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());			
		mountViewMenu(SW.get().getApp().getViewMenu());
	}
	
	public void switchToMain()
	{
		switchToPage(sd);
	}
	
	public void switchToPreview()
	{
		// Reloads before showing so the preview reflects the designer's latest state.
		previewPage.load();
		switchToPage(previewPage);
	}
	
	public void rename(String newName)
	{
		model.setName(newName);
		
		SW.get().getWorkspace().refreshCurrentTab();
		getDocument().markAsDirty();
		
		// titlePanel exists only after the deferred build, so renaming before that throws.
		titlePanel.nameLabel.setText(newName);		
	}
	
	public void close()
	{
		// The designer saves before it is closed, and the editor, preview and designer are
		// disposed before the fields are cleared.
		sd.save();
		
		editor.dispose();
		previewPage.close();
		sd.close();
		
		// Removes only the first listener registered on each page button.
		main.removeActionListener(main.getActionListeners()[0]);
		preview.removeActionListener(preview.getActionListeners()[0]);
		
		properties.removeActionListener(properties.getActionListeners()[0]);
		attach.removeActionListener(attach.getActionListeners()[0]);

		removeAll();
		titlePanel.removeAll();
		currView.removeAll();
		
		// After this, methods that use sd, such as getSource or updateFavorites, throw
		// NullPointerException.
		editor = null;
		doc = null;
		sd = null;
	}	

	public void flipToMain()
	{
		// Unlike switchToMain, this also marks the button, so the tab bar and the page stay in
		// step.
		main.setSelected(true);
		switchToMain();
	}

	public void flipToPreview()
	{
		preview.setSelected(true);
		switchToPreview();		
	}
	
	public String exportState()
	{
		// Any state other than main or preview gives an empty string, which importState ignores.
		if(main.isSelected())
		{
			return "main";
		}
		
		else if(preview.isSelected())
		{
			return "preview";
		}
		
		return "";
	}
	
	public void importState(String state)
	{
		// state must not be null; unknown values leave the current page unchanged.
		if(state.equals("main"))
		{
			flipToMain();
		}
		
		else if(state.equals("preview"))
		{
			flipToPreview();
		}
	}
	
	public void updateFavorites()
	{
		sd.updateFavorites();
	}
	
	public void highlightDesignModeErrors(List<HXError> errorOutput) 
	{
		sd.highlightDesignModeErrors(errorOutput);
	}

	public void highlightDefinition(Definition d)
	{
		sd.highlightDefinition(d);
	}
}

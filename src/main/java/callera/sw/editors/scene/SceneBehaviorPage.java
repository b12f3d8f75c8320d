/*
 * Shows one scene's snippet instances in a side list, with a toolbar, a bottom bar and a gear
 * popup menu that all drive the same add, open and remove actions through actionPerformed. Each
 * snippet instance can have a SnippetSheet in the editors map; switchEditor places that sheet, or
 * a "create new" prompt when nothing is selected, in the main panel. Removing a scene-specific
 * snippet queues it in orphans, and save first purges those from the game's snippet list, then
 * verifies and saves every sheet. Actions must exist before the bottom bar and menu are built, and
 * dispose must be the last call.
 */
package callera.sw.editors.scene;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.behavior.AbstractBehaviorPage;
import callera.sw.editors.behavior.SnippetChooser;
import callera.sw.editors.behavior.SnippetList;
import callera.sw.editors.behavior.SnippetSheet;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.comp.CreateNewPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.listeners.CreateNewListener;

@SuppressWarnings("serial")
public final class SceneBehaviorPage 
	extends JPanel 
	implements ActionListener, AbstractBehaviorPage, CreateNewListener
{
	/** Logger for this class. */
	private static final Logger log = Logger.getLogger(SceneBehaviorPage.class);
	
	/**
	 * Shared localized strings; actionPerformed identifies commands by comparing against these
	 * same labels, so a label change affects dispatch.
	 */
	private final static LanguagePack lang = LanguagePack.get();
	
	/**
	 * Enabled and disabled together by somethingSelected and nothingSelected.
	 */
	private SAction editSnippet;
	private SAction removeSnippet;
	
	private SnippetList list;
	private JPanel mainPanel;
	
	private EditorSceneModel model;
	private CalleraDoc doc;
	/**
	 * Sheets keyed by the instance they edit; this class only reads and removes entries, and
	 * getEditors hands the map to callers.
	 */
	private HashMap<SnippetInstance, SnippetSheet> editors;
	
	private SAction importSnippet;
	
	//Represents scene-specific snippets that were created and removed
	//and will need to be discarded from a later save operation --
	//in this case, on saving the scene.
	private ArrayList<ISnippet> orphans;
	
	public SceneBehaviorPage(EditorSceneModel data, CalleraDoc doc)
	{
		// Created first so remove can queue orphans as soon as the list is live.
		orphans = new ArrayList<ISnippet>();
		
		setLayout(new BorderLayout());
		editors = new HashMap<SnippetInstance, SnippetSheet>();
		
		model = data;
		this.doc = doc;

		// Must run before createBottomBar and mountMenu, because it creates the three action
		// copies those reuse; the panel it returns is not added to this page.
		createToolbar();		
		add(createContentPanel(), BorderLayout.CENTER);
		add(createBottomBar(), BorderLayout.SOUTH);
		
		// Safe only here, after createContentPanel has built the list.
		list.refresh();
	}
	
	public void setDirty()
	{
		doc.markAsDirty();
	}

	public CalleraDoc getDocument()
	{
		return doc;
	}	
		
	public JPanel createToolbar()
	{
		PaintPanel buttonPanel = 
			UI.createButtonPanel
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createMatteBorder
					(
						0, 1, 1, 1, 
						Theme.BG_COLOR
					),
					BorderFactory.createEmptyBorder(6, 6, 6, 6) 
				)
			);

		buttonPanel.add(Box.createHorizontalStrut(16));

		// This page listens on a copy of the action; the button label is the same localized text
		// that actionPerformed tests for.
		importSnippet = Actions.getAction("actor.snippet.instance.add").getCopy();
		importSnippet.setListener(SceneBehaviorPage.this);
		
		buttonPanel.add(UI.createMacButton(importSnippet, lang.get("actor.snippet.instance.add")));
		
		buttonPanel.add(Box.createHorizontalStrut(16));

		editSnippet = Actions.getAction("scene.snippet.instance.open").getCopy();
		editSnippet.setListener(SceneBehaviorPage.this);
		
		buttonPanel.add(UI.createMacButton(editSnippet, lang.get("scene.snippet.instance.open")));
		
		buttonPanel.add(Box.createHorizontalStrut(16));
		
		removeSnippet = Actions.getAction("scene.snippet.instance.delete").getCopy();
		removeSnippet.setListener(SceneBehaviorPage.this);
		
		buttonPanel.add(UI.createMacButton(removeSnippet, lang.get("scene.snippet.instance.delete")));
		
		return buttonPanel;
	}
	
	public JPanel createContentPanel()
	{
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		
		JPanel snippetContent = new JPanel();
		snippetContent.setLayout(new BorderLayout());
		snippetContent.setBackground(Theme.LIGHT_BG_COLOR);
		
		snippetContent.add(createSnippetList(), BorderLayout.LINE_START);
		snippetContent.add(mainPanel, BorderLayout.CENTER);
		
		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BorderLayout());
		mainPane.add(snippetContent, BorderLayout.CENTER);		
		
		return mainPane;
	}
	
	private JPanel createSnippetList()
	{
		// Built from the scene's snippet map with this page as its callback target; the 140 height
		// is a hint only, since the enclosing panel fixes a 240 by 400 preferred size.
		list = new SnippetList(model, null, model.getModel().getSnippets(), this, true);
		list.setPreferredSize(new Dimension(1, 140));
		
		JPanel listPanel = new JPanel();
		listPanel.setBackground(Theme.BG_COLOR);
		listPanel.setLayout(new BorderLayout());
		listPanel.add(UI.createScrollPane(list), BorderLayout.CENTER);
		listPanel.setPreferredSize(new Dimension(240, 400));
		listPanel.setBorder(UI.createShadowBorder(false, false, false, true));
		
		return listPanel;
	}

	public JComponent createBottomBar()
	{
		PaintPanel bottomBar = UI.createBlankBottomBar();
		Dimension d = new Dimension(30, 23);

		GroupButton addButton = new GroupButton(1);
		// Bottom buttons share the toolbar's action objects, so selection changes enable or
		// disable both places at once.
		addButton.setAction(importSnippet);
		addButton.setIcon(MacIcons.PLUS);
		addButton.setTargetHeight(23);
		addButton.setIconTextGap(8);
		addButton.setMargin(new Insets(3, 8, 3, 8));
		
		GroupButton removeButton = new GroupButton(3);
		removeButton.setAction(removeSnippet);
		removeButton.setIcon(MacIcons.MINUS);
		removeButton.setTargetHeight(23);
		removeButton.setIconTextGap(8);
		removeButton.setMargin(new Insets(3, 8, 3, 8));

		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(addButton);
		bottomBar.add(removeButton);
		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(Box.createHorizontalGlue());
		bottomBar.add(Box.createHorizontalGlue());
		
		// Gear button fixed at 30 by 23 by making its minimum, preferred and maximum sizes equal.
		final GroupButton act = new GroupButton(0);

		act.setIcon(MacIcons.GEAR);
		act.setTargetHeight(23);
		act.setMargin(new Insets(0, 0, 0, 0));
		
		act.setMinimumSize(d);
		act.setPreferredSize(d);
		act.setMaximumSize(d);

		final JPopupMenu popup = new JPopupMenu();
		mountMenu(popup);
		
		class PopupListener extends MouseAdapter 
		{
			@Override
            public void mousePressed(MouseEvent e) 
			{
				maybeShowPopup(e);
			}
			
			private void maybeShowPopup(MouseEvent e) {
				// Opens on any mouse press, not only the platform popup trigger, and drops the
				// menu just below the button using its height.
				popup.show(e.getComponent(), 0, act.getSize().height);
			}
		}

		act.addMouseListener(new PopupListener());
		bottomBar.add(act);
		bottomBar.add(Box.createHorizontalStrut(20));

		return bottomBar;
	}
	
	/**
	 * Adds the three actions with P and E accelerators for add and open and DELETE for remove.
	 */
	public void mountMenu(JComponent editMenu)
	{
		JMenuItem item;

		editMenu.add(item = MenuHelper.createMenuItem(importSnippet));
		Menu.setAccelerator(item, KeyEvent.VK_P, false);

		editMenu.add(item = MenuHelper.createMenuItem(editSnippet));
		Menu.setAccelerator(item, KeyEvent.VK_E, false);
		
		editMenu.add(item = MenuHelper.createMenuItem(removeSnippet));
		Menu.setDirectAccelerator(item, "DELETE");
	}

	public void actionPerformed(ActionEvent e)
	{
		// The three tests are independent; a command matching none of the labels does nothing.
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("scene.snippet.instance.open")))
		{
			list.openSelectedSnippet();
		}
		
		if(msg.equals(lang.get("actor.snippet.instance.add")))
		{
			// The metadata argument is not used by addAddon.
			addAddon("");
		}
		
		if(msg.equals(lang.get("scene.snippet.instance.delete")))
		{
			// Delete does nothing when the list has no selection.
			SnippetInstance snip = list.getSelectedValue();
			
			if(snip != null)
			{
				remove(snip);
			}
		}
	}
	
	/**
	 * Asks for confirmation, then removes the given snippet from the list.
	 */
	public void remove(SnippetInstance snip)
	{
		// Proceeds only on an explicit YES; the prompt names the snippet being removed.
		if(UI.showYesNoPrompt(
				lang.get("globals.confirmdelete", new String[] { snip.getSnippet().getName() }),
				"",
				lang.get("globals.remove"),
				lang.get("globals.noremove")) == UI.Choice.YES)
		{
			// Removal is by snippet type, so any list entry for that snippet goes.
			list.removeSnippetOfType(snip.getSnippet());
			
			//If the snippet is a new, unsaved scene-specific one,
			//remove it from the workspace.
			ISnippet s = snip.getSnippet();
			// This local doc is the resource's own document and shadows the page's field; setDirty
			// below still marks the scene's document.
			CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(s);
			
			if(doc != null)
			{
				if(doc.isNew())
				{
					// A never-saved scene-specific snippet is dropped from the workspace at once,
					// since no save would ever reference it.
					if(s.isSceneSpecific())
					{
						SW.get().getWorkspace().onDeleteResource(s);
					}
				}
			}
			
			// Every scene-specific snippet, new or previously saved, is queued; save later deletes
			// it from the game's snippet list by ID.
			if(s.isSceneSpecific())
			{
				log.debug("Adding Orphaned Scene-Specific Snippet: " + s + " : from " + model.getModel().getName());
				orphans.add(s);
			}
				
			this.setDirty();
			
		}
	}
	
	public void refresh(ISnippet s)
	{
		// Drops the list entry for that snippet type rather than reloading the list.
		list.removeSnippetOfType(s);
	}
	
	public HashMap<SnippetInstance, SnippetSheet> getEditors()
	{
		return editors;
	}
	
	public SnippetSheet getCurrentEditor()
	{
		// Yields null when nothing is selected or the selection has no sheet yet.
		return editors.get(list.getSelectedValue());
	}

	public void removeEditor(SnippetInstance s)
	{
		editors.remove(s);
	}
	
	/**
	 * Switches the editor for the currently selected snippet.
	 * In essence, replaces the view to edit a different snippet.
	 */
	public boolean switchEditor(SnippetInstance oldSnippet, SnippetInstance newSnippet)
	{
		//Verify old edits before switching editors
		
		SnippetSheet editor = editors.get(oldSnippet);
		
		// The switch happens only when the old sheet's data verifies; returning false lets the
		// caller keep the old selection.
		if(editor.verify())
		{
			switchEditor(newSnippet);
			return true;
		}
		
		return false;
	}
	
	public void switchEditor(SnippetInstance s)
	{
		// Cleared first so exactly one view is ever shown in the main panel.
		mainPanel.removeAll();
		
		if(s == null)
		{
			setDefaultPanel();
		}
		
		else
		{
			// Adds whatever sheet the map holds for this instance.
			mainPanel.add(editors.get(s), BorderLayout.CENTER);
			
			mainPanel.revalidate();
			mainPanel.repaint();	
		}
	}
	
	private void setDefaultPanel()
	{
		// This page is passed as the CreateNewListener of the empty-state prompt.
		CreateNewPanel label = new CreateNewPanel(this, HTML.wrap(lang.get("actor.warning.nosnippets2")));
		label.setPreferredSize(new Dimension(550, 150));
		label.setLabelFont(Fonts.getTitleBoldFont());

		// An empty label is the overlay base, so the prompt floats over a blank area in the editor
		// background color.
		DefaultOverlayable overlay = new DefaultOverlayable(new JLabel());
		overlay.addOverlayComponent(label);
		overlay.setBackground(Theme.EDITOR_BG_COLOR);
		overlay.setBorder(BorderFactory.createEmptyBorder());
						
		mainPanel.add(overlay, BorderLayout.CENTER);
		
		mainPanel.revalidate();
		mainPanel.repaint();			
	}
		
	@Override
	public void addAddon(String metadata)
	{
		// The modal chooser is bracketed by preShowDialog and postShowDialog, and is disposed
		// whether or not a snippet was picked.
		TaskManager.preShowDialog();
		
		SnippetChooser chooser = new SnippetChooser(false);			
		ISnippet snippets = chooser.getResult();

		if(snippets != null)
		{
			addSnippet(snippets);
		}
		
		chooser.dispose();
		TaskManager.postShowDialog();
	}	
	
	public void addSnippet(ISnippet snip)
	{
		list.addSnippet(snip);
		setDirty();
	}
	
	public boolean save()
	{	
		//Delete orphaned scene-specific snippets (from previous operations)
		for(ISnippet s: orphans)
		{	
			log.debug("Removing Orphaned Scene-Specific Snippet: " + s + " : from " + model.getModel().getName());

			Game.getGame().getSnippetList().remove(Integer.valueOf(s.getID()));
		}
		
		orphans.clear();
		
		// Sheets go in hash-map order and stop at the first one that fails verify or save, so
		// earlier sheets may already be saved when false is returned.
		for(SnippetSheet s: editors.values())
		{
			if(!s.verify())
			{
				log.debug("Bad Snippet Data: " + s);
				return false;
			}
			
			if(!s.save())
			{
				log.debug("Cannot Save Snippet Data: " + s);
				return false;
	    	}
		}
		
		return true;
	}

	public void somethingSelected()
	{	
		editSnippet.setEnabled(true);
		removeSnippet.setEnabled(true);
	}

	public void nothingSelected()
	{
		editSnippet.setEnabled(false);
		removeSnippet.setEnabled(false);
	}
	
	public void onDeleteResource(AbstractResource resource) 
	{
		//Remove Direct References	
		for(SnippetSheet s: editors.values())
		{
			s.onDeleteResource(resource);
		}
	}
	
	/**
	 * Removes a newly created scene-specific snippet from the list
	 * when its creation is cancelled.
	 */
	public void onCancelNewSceneSpecificSnippet(ISnippet snip)
	{
		list.removeSnippetOfType(snip);
	}
	
	public void dispose()
	{	
		removeAll();
		
		// Detaches this page from its action copies so they stop calling back into it.
		removeSnippet.removeListener(this);
		editSnippet.removeListener(this);
		importSnippet.removeListener(this);
		
		mainPanel.removeAll();
		// Fields are nulled, so any call other than dispose after this will fail.
		mainPanel = null;

		model = null;
		doc = null;
		orphans = null;
		
		// The list is disposed before the sheets it was selecting.
		list.dispose();
		
		for(SnippetSheet s: editors.values())
		{
			s.dispose();
		}
		
		editors.clear();
		editors = null;
	}
}

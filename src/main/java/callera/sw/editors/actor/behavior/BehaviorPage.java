/*
 * Builds and drives the behavior tab of an actor editor. The tab has a snippet list on the left,
 * the editor sheet of the selected snippet instance in the center, and a bottom bar with add and
 * remove buttons plus a gear button whose popup repeats the add, open and remove commands. Those
 * three actions report to actionPerformed, which forwards to the list or to the snippet chooser,
 * and each change marks the owning tab's document dirty. Editor sheets are kept in a map keyed by
 * snippet instance: switchEditor swaps them into the center panel, save verifies and saves them,
 * and dispose releases them.
 */
package callera.sw.editors.actor.behavior;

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
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.behavior.AbstractBehaviorPage;
import callera.sw.editors.behavior.SnippetChooser;
import callera.sw.editors.behavior.SnippetList;
import callera.sw.editors.behavior.SnippetSheet;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.comp.CreateNewPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.listeners.CreateNewListener;

public final class BehaviorPage extends JPanel implements ActionListener, AbstractBehaviorPage, CreateNewListener
{	
	private static final Logger log = Logger.getLogger(BehaviorPage.class);
	private static final LanguagePack lang = LanguagePack.get();

	//Snippet Actions
	private SAction removeSnippet;
	private SAction openSnippet;
	private SAction addSnippet;
	
	/**
	 * Shows the actor's snippet instances and holds the selection that open, remove and
	 * getCurrentEditor act on.
	 */
	private SnippetList list;
	/**
	 * Center area that holds one child at a time: either the selected instance's SnippetSheet or
	 * the placeholder built by setDefaultPanel.
	 */
	private JPanel mainPanel;
	
	private IActorType model;
	/**
	 * One SnippetSheet per snippet instance; getEditors hands out this same map rather than a
	 * copy, and switchEditor, save and onDeleteResource read it here.
	 */
	private HashMap<SnippetInstance, SnippetSheet> editors;
	private ActorTab tab;
	
	/**
	 * The model is set before showWindow because createSnippetList reads model.getSnippets() while
	 * the window is built.
	 */
	public BehaviorPage(ActorTab tab, IActorType actor)
	{
		this.tab = tab;
		editors = new HashMap<SnippetInstance, SnippetSheet>();
		
		model = actor;
		showWindow();
	}
	
	/**
	 * Detaches this page from the three actions, disposes the list and every sheet, and nulls the
	 * references. After this, setDirty, getDocument and the editor methods would throw
	 * NullPointerException, so the page must not be used again.
	 */
	public void dispose()
	{
		removeSnippet.removeListener(this);
		openSnippet.removeListener(this);
		addSnippet.removeListener(this);

		mainPanel.removeAll();
		mainPanel = null;

		model = null;
		
		list.dispose();
		
		for(SnippetSheet s : editors.values())
		{
			s.dispose();
		}
		
		editors.clear();
		editors = null;
		tab = null;
	}
	
	/**
	 * Delegates to the owning tab's document; addSnippet and a confirmed removeSnippet call it
	 * after changing the list.
	 */
	public void setDirty()
	{
		tab.getDocument().markAsDirty();
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}
	
	private void showWindow()
	{	
		setLayout(new BorderLayout());
		
		// createToolbar assigns the three action fields, and createBottomBar and mountMenu read
		// them, so this call has to come first.
		createToolbar();
		add(createContentPanel(), BorderLayout.CENTER);
		add(createBottomBar(), BorderLayout.SOUTH);
		
		// The refresh can only run after createContentPanel has built the list.
		list.refresh();
	}
	
	public JComponent createBottomBar()
	{
		PaintPanel bb = UI.createBlankBottomBar();
		
		Dimension dim = new Dimension(30, 23);
		
		GroupButton add = new GroupButton(1);
		add.setAction(addSnippet);
		add.setIcon(MacIcons.PLUS);
		add.setTargetHeight(23); 
		add.setIconTextGap(8);
		add.setMargin(new Insets(3,8,3,8));
		
		GroupButton rem = new GroupButton(3);
		rem.setAction(removeSnippet);
		rem.setIcon(MacIcons.MINUS);
		rem.setTargetHeight(23);
		rem.setIconTextGap(8);
		rem.setMargin(new Insets(3,8,3,8));
		
		bb.add(Box.createHorizontalStrut(10));
		bb.add(add);
		bb.add(rem);
		
		// The two glues take up the free width, which pushes the gear button and its trailing
		// strut to the right end of the bar.
		bb.add(Box.createHorizontalGlue());
		bb.add(Box.createHorizontalGlue());
		
		//ACTIONS
		final GroupButton act = new GroupButton(0);
		act.setIcon(MacIcons.GEAR);
		
		act.setTargetHeight(23);
		
		act.setMargin(new Insets(0,0,0,0));
		
		act.setMinimumSize(dim);
		act.setPreferredSize(dim);
		act.setMaximumSize(dim);
		
		final JPopupMenu popup = new JPopupMenu();
		mountMenu(popup);
		
		// Opens the popup on any mouse press, not only on the platform popup trigger, and places
		// it just below the gear button by using the button's current height as the y offset.
		class PopupListener extends MouseAdapter 
		{
	        public void mousePressed(MouseEvent e) 
	        {
	            maybeShowPopup(e);
	        }

	        private void maybeShowPopup(MouseEvent e) 
	        {
	        	popup.show(e.getComponent(), 0, act.getSize().height);
	        }
	    }
	
		act.addMouseListener(new PopupListener());
		
		bb.add(act);
		
		bb.add(Box.createHorizontalStrut(20));
		
		return bb;
	}
	
	/**
	 * Adds the add, open and remove items to whatever container is passed in, as the gear popup
	 * does. Add gets a P accelerator, open gets E, and remove is bound directly to the Delete key.
	 */
	public void mountMenu(JComponent editMenu)
	{
		JMenuItem item;
		editMenu.add(item = MenuHelper.createMenuItem(addSnippet));
		Menu.setAccelerator(item, KeyEvent.VK_P, false);
		editMenu.add(item = MenuHelper.createMenuItem(openSnippet));
		Menu.setAccelerator(item, KeyEvent.VK_E, false);
		editMenu.add(item = MenuHelper.createMenuItem(removeSnippet));
		Menu.setDirectAccelerator(item, "DELETE");
	}

	public JPanel createToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel2();

		// Each action is a copy of the registered one with this page as its listener, so its
		// events reach actionPerformed here; dispose removes that listener again.
		addSnippet = Actions.getAction("actor.snippet.instance.add").getCopy();
		addSnippet.putValue(Action.SMALL_ICON, Loader.loadIcon("res/sprite/add.png"));
		addSnippet.setListener(this);
		buttonPanel.add(UI.createMacButton(addSnippet, lang.get("actor.snippet.instance.add")));
		buttonPanel.add(Box.createHorizontalStrut(8));
		
		openSnippet = Actions.getAction("actor.snippet.instance.open").getCopy();
		openSnippet.putValue(Action.SMALL_ICON, Loader.loadIcon("res/sprite/edit.png"));
		openSnippet.setListener(this);
		buttonPanel.add(UI.createMacButton(openSnippet, lang.get("actor.snippet.instance.open")));
		buttonPanel.add(Box.createHorizontalStrut(8));

		removeSnippet = Actions.getAction("actor.snippet.instance.delete").getCopy();
		removeSnippet.putValue(Action.SMALL_ICON, Loader.loadIcon("res/sprite/delete.png"));
		removeSnippet.setListener(this);
		buttonPanel.add(UI.createMacButton(removeSnippet, lang.get("actor.snippet.instance.delete")));

		return buttonPanel;
	}
	
	public JPanel createContentPanel()
	{
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		
		JPanel snippetContent = new JPanel();
		snippetContent.setLayout(new BorderLayout());
		snippetContent.setBackground(Theme.LIGHT_BG_COLOR);
		snippetContent.add(createSnippetList(), BorderLayout.BEFORE_LINE_BEGINS);
		snippetContent.add(mainPanel, BorderLayout.CENTER);
		

		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BorderLayout());
		mainPane.add(snippetContent, BorderLayout.CENTER);
		
		return mainPane;
	}
	
	private JPanel createSnippetList()
	{
		list = new SnippetList(null, null, model.getSnippets(), this, true);
		list.setPreferredSize(new Dimension(1, 140));
		JPanel listPanel = new JPanel();
		listPanel.setBackground(Theme.BG_COLOR);
		listPanel.setLayout(new BorderLayout());
		listPanel.add(list, BorderLayout.CENTER);
		// Under BEFORE_LINE_BEGINS this preferred width sets the left column to 240 pixels.
		listPanel.setPreferredSize(new Dimension(240, 400));
		
		return listPanel;
	}
	
	/**
	 * Matches the action command against each action's localized label, so a command whose text
	 * equals none of the three labels does nothing.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("actor.snippet.instance.open")))
		{
			openSnippet();
		}
		
		if(msg.equals(lang.get("actor.snippet.instance.add")))
		{
			addAddon("");
		}
		
		if(msg.equals(lang.get("actor.snippet.instance.delete")))
		{
			removeSnippet();
		}
	}	
	
	public void openSnippet()
	{
		list.openSelectedSnippet();
	}
	
	/**
	 * Reads the selected instance's name for the prompt first, so it needs a selection;
	 * nothingSelected disables this action when there is none. Only a Yes answer removes the
	 * instance and marks the document dirty.
	 */
	public void removeSnippet()
	{
		if(UI.showYesNoPrompt
		(
			lang.get("globals.confirmdelete", new String[]{list.getSelectedValue().getSnippet().getName()}),
			"",
			lang.get("globals.remove"),
			lang.get("globals.noremove")
		) == UI.Choice.YES)
		{
			list.removeSelectedSnippet();
			setDirty();
		}
	}
	
	/**
	 * Open and remove are enabled only while an instance is selected; add is not touched by either
	 * callback.
	 */
	public void somethingSelected()
	{
		openSnippet.setEnabled(true);
		removeSnippet.setEnabled(true);
	}
	
	public void nothingSelected()
	{
		openSnippet.setEnabled(false);
		removeSnippet.setEnabled(false);
	}
	
	//===============================
	//Behavior Implementations
	public HashMap<SnippetInstance, SnippetSheet> getEditors()
	{
		return editors;
	}
	
	public SnippetSheet getCurrentEditor()
	{
		// Yields null when nothing is selected or when the selected instance has no sheet in the
		// map.
		return editors.get(list.getSelectedValue());
	}
	
	public void removeEditor(SnippetInstance s)
	{
		editors.remove(s);
	}
	
	/**
	 * Moves away from oldSnippet only if its sheet passes verify; on false the current sheet stays
	 * shown. oldSnippet must have a sheet in the map, or editor.verify() throws
	 * NullPointerException.
	 */
	public boolean switchEditor(SnippetInstance oldSnippet, SnippetInstance newSnippet)
	{
		SnippetSheet editor = editors.get(oldSnippet);
		
		if(editor.verify())
		{
			switchEditor(newSnippet);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Passing null shows the placeholder. Any other instance must already have a sheet in the map,
	 * because Container.add rejects a null component.
	 */
	public void switchEditor(SnippetInstance b)
	{
		mainPanel.removeAll();
				
		if(b == null)
		{
			setDefaultPanel();
		}
		
		else
		{
			mainPanel.add(editors.get(b), BorderLayout.CENTER);
			mainPanel.revalidate();
			mainPanel.repaint();
		}
	}
	
	private void setDefaultPanel()
	{		
		// The message panel gets this page as its listener and is laid as an overlay on an empty
		// label, so it shows over the editor background color.
		CreateNewPanel label = new CreateNewPanel(this, HTML.wrap(lang.get("actor.warning.nosnippets")));
		label.setPreferredSize(new Dimension(550, 150));		
		label.setLabelFont(Fonts.getTitleBoldFont());
		
		DefaultOverlayable overlay = new DefaultOverlayable(new JLabel());
		overlay.addOverlayComponent(label);
		overlay.setBackground(Theme.EDITOR_BG_COLOR);
		overlay.setBorder(BorderFactory.createEmptyBorder());
		
		mainPanel.add(overlay, BorderLayout.CENTER);
		mainPanel.revalidate();
		mainPanel.repaint();		
	}
	//===============================
	
	public void addAddon(String metadata)
	{
		// Brackets the chooser with TaskManager's pre and post dialog calls. The result is read
		// right after construction, so the chooser is finished once its constructor returns. A
		// null result adds nothing, and the chooser is disposed on both paths.
		TaskManager.preShowDialog();
		
		SnippetChooser chooser = new SnippetChooser(true);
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
	
	//returns false if not saved
	public boolean save()
	{
		// Each sheet is verified, then saved. The loop stops at the first failure, so sheets
		// visited earlier stay saved and later ones are skipped. HashMap order is unspecified, and
		// an empty map returns true.
		for(SnippetSheet s : editors.values())
		{
			if(!s.verify())
			{
				log.debug("Behavior Page has Bad Data. Snippet: " + s.getSnippet().getName());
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
	
	public void onDeleteResource(AbstractResource resource)
	{
		// Forwards the deleted resource to every sheet in the editors map.
		for(SnippetSheet s : editors.values())
		{
			s.onDeleteResource(resource);
		}
	}
}

/*
 * Builds the collision-groups page: a title bar with create, delete and help buttons, a
 * CollisionGroupTree listing the groups, and a scroll area showing the selected group's
 * CollisionGroupSheet. model holds, for each group, the groups it has been set to collide with,
 * and editors holds one sheet per group; the tree refills editors and the sheets read and write
 * model. Creating and deleting change the game's groups at once, while save writes names,
 * descriptions, the group set and the collision pairs back to the game.
 */
package callera.sw.editors.game.cgroups;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.app.TaskManager;
import callera.sw.app.notice.GroupEvent;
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
public final class CollisionGroupsPage extends JPanel implements CreateNewListener, DeleteListener
{
	private static final LanguagePack lang = LanguagePack.get();
	private CapsuleButton createGroup;
	private CapsuleButton removeGroup;
	
	//Library Tree
	private final HashMap<ActorGroup, CollisionGroupSheet> editors;
	private final CollisionGroupTree list;
	
	private final JPanel mainPanel = new JPanel();
	private final JScrollPane scroller;
	
	/**
	 * Each group's list of partners; a pair loaded from the game or toggled on a sheet is stored
	 * under one group only, while both sheets show it checked.
	 */
	private final HashMap<ActorGroup, ArrayList<ActorGroup>> model;
	
	public CollisionGroupsPage()
	{ 
		mainPanel.setLayout(new BorderLayout());
		
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		
		// TitlePanel is built first because it assigns removeGroup, which the tree uses through
		// nothingSelected and somethingSelected as soon as it is constructed.
		add(new TitlePanel(), BorderLayout.NORTH);

		editors = new HashMap<ActorGroup, CollisionGroupSheet>();
		model = new HashMap<ActorGroup, ArrayList<ActorGroup>>();

		// Every group gets an empty list before the tree is built, so sheets created during its
		// refresh find a list and check nothing yet.
		for(ActorGroup g : Game.getGame().getActorGroups().values())
		{
			ArrayList<ActorGroup> list = new ArrayList<ActorGroup>();
			model.put(g, list);					
		}
		
		// The tree fills editors with one sheet per group, so editors must exist before this line
		// and the loop below can look sheets up.
		list = new CollisionGroupTree(this);
				
		// Each stored pair goes into g1's list only, while both sheets are checked so either sheet
		// shows it.
		for(CollisionGroup c : Game.getGame().getCollisionGroups())
		{
			ActorGroup g1 = Game.getGame().getActorGroups().get(c.getGroup1());
			ActorGroup g2 = Game.getGame().getActorGroups().get(c.getGroup2());
			
			model.get(g1).add(g2);
			
			editors.get(g1).check(g2);
			editors.get(g2).check(g1);
		}

		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BorderLayout());
		wrapper.setBackground(Theme.LIGHT_BG_COLOR);
		wrapper.add(list, BorderLayout.LINE_END);
				
		scroller = UI.createScrollPane(mainPanel);
		wrapper.add(scroller, BorderLayout.CENTER);
		
		add(wrapper, BorderLayout.CENTER);
	}
	
	public void addAddon(String metadata)
	{
		TaskManager.preShowDialog();
		// A null result leaves everything unchanged.
		ActorGroup a = new CollisionGroupDialog(SW.get()).getResult();
		TaskManager.postShowDialog();
		
		if(a != null)
		{
			// The group goes into the game, then into the tree, which builds its sheet; its empty
			// list is put only after that, which is why sheets tolerate a missing list. Every
			// sheet is then rebuilt so the new group appears as a button.
			Game.getGame().addGroup(a);
			list.internalAdd(a);
			
			switchEditor(a);

			model.put(a, new ArrayList<ActorGroup>());
			
			for(CollisionGroupSheet s : editors.values())
			{
				s.refreshCollisionPanel();
			}
		}	
	}
	
	public void delete(Object item) 
	{
		// Only a confirmed prompt deletes; the group leaves the tree and the game first, so the
		// sheets rebuilt below no longer show it as a button, and then its list and every mention
		// of it in other lists are dropped from model. Its sheet stays in editors, and
		// saveCollisionPairs skips it because the group is no longer a model key.
		if(UI.showYesNoPrompt(
				lang.get("globals.confirmdelete", new String[] { ((ActorGroup) item).getName() }),
				"",
				lang.get("globals.remove"), 
				lang.get("globals.noremove")) == UI.Choice.YES)
		{
			list.removeItem((ActorGroup) item);
			Game.getGame().removeGroup((ActorGroup) item);
			SW.get().getWorkspace().onDeleteResource();
			
			for(CollisionGroupSheet s : editors.values())
			{
				s.refreshCollisionPanel();
			}
			
			model.remove(item);
			
			for(ArrayList<ActorGroup> list : model.values())
			{
				list.remove(item);
			}
		} 
	}
	
	/**
	 * Gradient title bar holding the page title and the create, delete and help buttons; its
	 * constructor assigns the outer createGroup and removeGroup fields.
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
			
			JLabel title = new JLabel(lang.get("library.cgroups"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(CENTER_ALIGNMENT);
			add(title);
			
			add(Box.createHorizontalGlue());
	
			createGroup = new CapsuleButton();
			createGroup.useGreenTheme();
			createGroup.setAction
			(
				new SAction
				(
					"menu.gameedit",
					lang.get("library.menu.create")
				)
			);
			
			createGroup.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					addAddon("");
				}
			});
			
			createGroup.setAlignmentY(CENTER_ALIGNMENT);
		
			add(createGroup);
			add(Box.createHorizontalStrut(10));
	
			removeGroup = new CapsuleButton();
			removeGroup.useRedTheme();
			removeGroup.setAction
			(
				new SAction
				(
					"menu.gameedit",
					lang.get("library.menu.delete")
				)
			);
			
			removeGroup.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Deletes whichever group the tree has selected, after delete's confirmation.
					delete(list.getSelectedValue());
				}
			});
			
			removeGroup.setAlignmentY(CENTER_ALIGNMENT);
		
			add(removeGroup);			
			add(Box.createHorizontalStrut(10));
			
			//TODO: Localized help page
			CapsuleButton help = new CapsuleButton(lang.get("groups.help"));
			help.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					App.showWebpage("http://www.docs.example/help/view/collisions-and-groups/");
				}
			});
			
			help.setAlignmentY(CENTER_ALIGNMENT);
			add(help);

			add(Box.createHorizontalStrut(10));
					
		}
	}
	
	public HashMap<ActorGroup, CollisionGroupSheet> getEditors()
	{
		return editors;
	}

	/**
	 * A null group shows the default panel with its create prompt; otherwise the group's sheet
	 * replaces whatever mainPanel held.
	 */
	public void switchEditor(ActorGroup a)
	{			
		mainPanel.removeAll();
				
		if(a == null)
		{
			setDefaultPanel();
		}
		
		else
		{
			mainPanel.add(editors.get(a), BorderLayout.CENTER);
			mainPanel.revalidate();
			mainPanel.repaint();
		}

		revalidate();
	}
	
	public CollisionGroupSheet getCurrentEditor()
	{
		// Null when nothing is selected or the selected group has no sheet.
		return editors.get(list.getSelectedValue());
	}
	
	/**
	 * Sheets commit first so edited names are in the groups before the group set is rewritten, and
	 * pairs are rebuilt last from the sheets' buttons.
	 */
	public void save()
	{
		for(CollisionGroupSheet s : editors.values())
		{
			s.commitChanges();
		}
		
		saveGroups();
		saveCollisionPairs();
	}
	
	private void saveGroups()
	{
		// The game's group set is replaced by model's keys, so groups deleted here are dropped and
		// added ones kept; actor types whose group ID no longer exists fall back to the actor
		// group, and a GroupEvent then tells the workspace.
		Game.getGame().clearGroups();
		
		for(ActorGroup group : model.keySet())
		{
			Game.getGame().addGroup(group);
		}

		for(IActorType type : Game.getGame().getAllActorTypes())
		{
			if(!Game.getGame().getActorGroups().containsKey(type.getGroupID()))
			{
				type.setGroupID(ActorGroup.ACTOR_GROUP.getID());
			}
		}
		
		Game.getGame().cleanupCollisionGroups();
		
		GroupEvent evt = new GroupEvent();
		SW.get().getWorkspace().broadcastEvent(evt);
	}
	
	private void saveCollisionPairs()
	{
		// Pairs are rebuilt from scratch: for each sheet of a group still in model, every selected
		// partner becomes a pair, and containsCollisionGroup skips pairs the game already holds. A
		// pair checked on both sheets is offered twice, once in each order.
		Game.getGame().clearCollisionGroups();

		for(CollisionGroupSheet sheet : editors.values())
		{
			for(ActorGroup g : model.keySet())
			{
				if(model.containsKey(sheet.getGroup()) && sheet.isGroupSelected(g))
				{
					CollisionGroup group = 
						new CollisionGroup(sheet.getGroup().getID(), g.getID());
					
					if(!Game.getGame().containsCollisionGroup(group))
					{
						Game.getGame().addCollisionGroup(group);
					}										
				}
			}
		}
	}
	
	public void refreshList()
	{
		if(list != null)
		{
			list.refresh();
		}
	}
	
	private void setDefaultPanel()
	{	
		// Shown when no group is selected; the CreateNewPanel reports to this page as its
		// CreateNewListener.
		CreateNewPanel label = new CreateNewPanel(this, HTML.wrap(lang.get("groups.none")));		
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
	 * flag is false for default groups, so they cannot be removed from the title bar.
	 */
	public void somethingSelected(boolean flag)
	{
		removeGroup.setEnabled(flag);
	}

	public void nothingSelected()
	{
		removeGroup.setEnabled(false);
	}

	/**
	 * Mirrors a pair onto both groups' sheets; check and uncheck select without notifying this
	 * page, so the call does not loop back.
	 */
	public void addedCollisionGroup(ActorGroup g1, ActorGroup g2)
	{
		editors.get(g1).check(g2);
		editors.get(g2).check(g1);
	}

	public void removedCollisionGroup(ActorGroup g1, ActorGroup g2)
	{	
		editors.get(g1).uncheck(g2);
		editors.get(g2).uncheck(g1);
	}
	
	public HashMap<ActorGroup, ArrayList<ActorGroup>> getModel()
	{
		return model;
	}
}

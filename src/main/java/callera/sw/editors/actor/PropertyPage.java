package callera.sw.editors.actor;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JMenu;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.sw.editors.animation.ResourcePropertyPage;

/**
 * The actor's Properties page: name, description and the actor group it belongs to.
 */
@SuppressWarnings("serial")
public final class PropertyPage extends ResourcePropertyPage
{
	private final JComboBox<ActorGroup> groupChooser = new JComboBox<ActorGroup>();
	private IActorType model;
	private ActorTab tab;
	private boolean refreshing;

	public PropertyPage(ActorTab tab, IActorType model)
	{
		super(model, lang.get("actor.props"), tab::rename, () -> tab.getDocument().markAsDirty());
		this.tab = tab;
		this.model = model;

		refresh();
		groupChooser.addActionListener(e ->
		{
			ActorGroup g = (ActorGroup) groupChooser.getSelectedItem();

			if(!refreshing && g != null && this.model != null && g.getID() != this.model.getGroupID())
			{
				this.model.setGroupID(g.getID());
				this.tab.getDocument().markAsDirty();
			}
		});

		panel.addDropdown(lang.get("globals.group"), groupChooser);
		panel.finishBlock();
		finish();
	}

	/**
	 * Relists the game's actor groups by name, e.g. after one was added or renamed, and selects the
	 * actor's own.
	 */
	public void refresh()
	{
		ArrayList<ActorGroup> groups = new ArrayList<ActorGroup>(Game.getGame().getActorGroups().values());
		Collections.sort(groups, ActorGroup.defaultNameComparator);

		ActorGroup selected = null;
		refreshing = true;
		groupChooser.removeAllItems();

		for(ActorGroup g : groups)
		{
			groupChooser.addItem(g);
			selected = g.getID() == model.getGroupID() ? g : selected;
		}

		groupChooser.setSelectedItem(selected);
		refreshing = false;
	}

	/**
	 * This page has no Edit menu entries.
	 */
	public void mountMenu(JMenu editMenu)
	{
	}

	public void dispose()
	{
		model = null;
		tab = null;
		removeAll();
		setVisible(false);
	}
}

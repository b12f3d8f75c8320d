package callera.sw.editors.game.cgroups;

import javax.swing.JComponent;
import javax.swing.JFrame;

import callera.core.engine.actor.ActorGroup;
import callera.core.lib.Game;
import callera.sw.editors.game.NewItemDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;

/**
 * Creates a collision group: a new group's sheet (name and description) with OK and Cancel.
 * Shown at once; modal. getResult() gives the group, not yet added to the game, or null if
 * cancelled.
 */
@SuppressWarnings("serial")
public class CollisionGroupDialog extends NewItemDialog<ActorGroup>
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private CollisionGroupSheet sheet;
	
	public CollisionGroupDialog(JFrame owner)
	{
		super(owner, lang.get("cgroups.create"), 330);
	}
	
	@Override
	public JComponent createContentPanel()
	{
		ActorGroup group = new ActorGroup(Util.nextID(Game.getGame().getActorGroups()), "", "");
		sheet = new CollisionGroupSheet(null, true, group, okButton, Theme.LIGHT_BG_COLOR);
		return sheet;
	}
	
	@Override
	protected ActorGroup commit()
	{
		if(!sheet.verify())
		{
			return null;
		}
		sheet.commitChanges();
		return sheet.getGroup();
	}
}

package callera.sw.editors.game.cgroups;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import callera.core.engine.actor.ActorGroup;
import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Creates a collision group: a new group's sheet (name and description) with OK and Cancel.
 * Shown at once; modal. getResult() gives the group, not yet added to the game, or null if
 * cancelled.
 */
@SuppressWarnings("serial")
public class CollisionGroupDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private JButton okButton;
	private CollisionGroupSheet sheet;
	private ActorGroup result;
	
	public CollisionGroupDialog(JFrame owner)
	{
		super(owner, lang.get("cgroups.create"), 520, 330, false);
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	public ActorGroup getResult()
	{
		return result;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		ActorGroup group = new ActorGroup(Util.nextID(Game.getGame().getActorGroups()), "", "");
		sheet = new CollisionGroupSheet(null, true, group, okButton, Theme.LIGHT_BG_COLOR);
		return sheet;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		JButton cancelButton = new GroupButton(0);
		
		okButton.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(sheet.verify())
				{
					sheet.commitChanges();
					result = sheet.getGroup();
					setVisible(false);
				}
			}
		});
		
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		
		return ButtonBarFactory.createButtonBar(this, new JButton[] {okButton, cancelButton}, 0);
	}
	
	@Override
	public void cancel()
	{
		result = null;
		setVisible(false);
	}
}

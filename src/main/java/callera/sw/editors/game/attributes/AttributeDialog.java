package callera.sw.editors.game.attributes;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Creates a game attribute: a new attribute's sheet with OK and Cancel. Shown at once; modal.
 * getResult() gives the attribute, not yet added to the game, or null if cancelled.
 */
@SuppressWarnings("serial")
public class AttributeDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private JButton okButton;
	private AttributeSheet sheet;
	private GameAttribute result;
	
	public AttributeDialog(JFrame owner)
	{
		super(owner, lang.get("att.create"), 520, 420, false);
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	public GameAttribute getResult()
	{
		return result;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		GameAttribute a = new GameAttribute(Util.nextID(Game.getGame().getAttributes()), -1, "", AttributeType.NUMBER, 0f);
		sheet = new AttributeSheet(null, true, a, okButton, Theme.LIGHT_BG_COLOR);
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
					result = sheet.getAttribute();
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

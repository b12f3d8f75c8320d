package callera.sw.editors.game.attributes;

import javax.swing.JComponent;
import javax.swing.JFrame;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.Game;
import callera.sw.editors.game.NewItemDialog;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;

/**
 * Creates a game attribute: a new attribute's sheet with OK and Cancel. Shown at once; modal.
 * getResult() gives the attribute, not yet added to the game, or null if cancelled.
 */
@SuppressWarnings("serial")
public class AttributeDialog extends NewItemDialog<GameAttribute>
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private AttributeSheet sheet;
	
	public AttributeDialog(JFrame owner)
	{
		super(owner, lang.get("att.create"), 420);
	}
	
	@Override
	public JComponent createContentPanel()
	{
		GameAttribute a = new GameAttribute(Util.nextID(Game.getGame().getAttributes()), -1, "", AttributeType.NUMBER, 0f);
		sheet = new AttributeSheet(null, true, a, okButton, Theme.LIGHT_BG_COLOR);
		return sheet;
	}
	
	@Override
	protected GameAttribute commit()
	{
		if(!sheet.verify())
		{
			return null;
		}
		sheet.commitChanges();
		return sheet.getAttribute();
	}
}

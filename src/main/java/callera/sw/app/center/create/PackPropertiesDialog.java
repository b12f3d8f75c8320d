/*
 * Wraps a PackPanel for an existing pack in a dialog. The panel checks the name and turns Save on
 * or off through the shared button, and Save's callback has the panel write its fields into the
 * pack.
 */
package callera.sw.app.center.create;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import callera.core.lib.Pack;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Edits a pack's name, description and icon; shown at once, and the pack changes on Save.
 */
@SuppressWarnings("serial")
public class PackPropertiesDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final Pack pack;
	private AbstractButton okButton;
	private PackPanel panel;
	
	public PackPropertiesDialog(Frame owner, Pack pack)
	{
		super(owner, lang.get("library.menu.props.pack"), 520, 330, false);
		this.pack = pack;
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	@Override
	public JComponent createContentPanel()
	{
		return panel = new PackPanel(pack, okButton);
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(okButton, lang.get("globals.savechanges"), () ->
		{
			// With a pack given, create writes the name, description and icon into that same pack,
			// so the returned object is not needed.
			panel.create();
			setVisible(false);
		}), 0);
	}
	
	@Override
	public void cancel()
	{
		// The pack is left as it was, since only Save writes to it.
		setVisible(false);
	}
}

/*
 * Edits one actor group: its name, its description and, as a grid of toggle buttons, the other
 * groups it collides with. The name field calls back into verifyText, which also enables or
 * disables the owner's button, and the description is written into the group on every edit.
 * Toggling a collision button updates this group's list in the page model and asks
 * CollisionGroupsPage to mirror the pair on the other group's sheet. check and uncheck set
 * manualSet around programmatic selections so they skip that call. commitChanges copies the name
 * back into the group when the page saves.
 */
package callera.sw.editors.game.cgroups;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.engine.actor.ActorGroup;
import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

@SuppressWarnings("serial")
public class CollisionGroupSheet extends JPanel implements FieldVerifier
{		
	private static final LanguagePack lang = LanguagePack.get();
	
	private final ActorGroup model;
	private final Color backgroundColor;
	
	private AutoVerifyField nameField;
	private JTextArea descriptionField;
	
	private final AbstractButton button;

	private JPanel cPanel;
	private final CollisionGroupsPage parentPanel;
	private final boolean isNew;
	private HashMap<ActorGroup, TabGroupButton> buttons;
	
	/**
	 * True only inside check and uncheck; the collision buttons' listener skips notifying
	 * parentPanel while it is set, so mirroring a pair onto a sheet cannot call back into the
	 * page.
	 */
	private boolean manualSet = false;
	
	public CollisionGroupSheet(final CollisionGroupsPage parentPanel, boolean isNew, final ActorGroup group, final AbstractButton button)
	{
		this(parentPanel, isNew, group, button, Theme.EDITOR_BG_COLOR);
	}

	public CollisionGroupSheet(final CollisionGroupsPage parentPanel, boolean isNew, final ActorGroup group, AbstractButton button, final Color backgroundColor)
	{	
		this.parentPanel = parentPanel;
		this.isNew = isNew;
		this.model = group;
		this.backgroundColor = backgroundColor;
		
		// A null button is replaced by a new GroupButton so verifyText can always call setEnabled
		// on it; the tree creates its sheets this way.
		if(button == null)
		{	
			button = new GroupButton(0);
		}
		
		this.button = button;
		
		setLayout(new FlowLayout(FlowLayout.LEFT));
		setBackground(backgroundColor);

		add(createMain(), BorderLayout.CENTER);
		
		// Runs the name check once so the button state matches the initial name.
		verify();
	}
	
	public JPanel createMain()
	{
		DialogPanel panel = new DialogPanel(backgroundColor);

		nameField = new AutoVerifyField(this, "");
		nameField.setText(model.getName());
		nameField.getTextField().setEditable(!model.isDefault());
		nameField.getTextField().setEnabled(!model.isDefault());
		panel.addTextField(lang.get("att.name"), nameField);
		
		descriptionField = new JTextArea(5, 30);
		descriptionField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		descriptionField.setText(model.getDescription());
		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		descriptionField.setEditable(!model.isDefault());
		descriptionField.setEnabled(!model.isDefault());
		
		// Default groups show a localized notice instead of their description; commitChanges skips
		// the description for them, so this text is not written back.
		if(model.isDefault())
		{
			descriptionField.setText(lang.get("groups.defaults"));
		}
		
		
		// The listener is attached after the text is set, so loading the initial or default text
		// does not call setDescription.
		descriptionField.getDocument().addDocumentListener(new DocumentListener()
		{	
			public void removeUpdate(DocumentEvent e)
			{
				model.setDescription(descriptionField.getText());
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				model.setDescription(descriptionField.getText());
			}

			// Doesn't change anything
			public void changedUpdate(DocumentEvent e){}
		});

		JScrollPane scroll = UI.createScrollPane(descriptionField);
		scroll.setMinimumSize(new Dimension(100, 100));

		panel.addGenericRow(lang.get("actor.description"), scroll);
		panel.addGenericRow(" ", Box.createVerticalStrut(25));

		cPanel = new JPanel();
		cPanel.setOpaque(false);
		int n = Game.getGame().getActorGroups().size();
		// Two columns and n/2 rows rounded up, e.g. n = 5 gives 2 + 1 = 3 rows; n counts every
		// group in the game, including the doodad and region groups that refreshCollisionPanel
		// leaves out.
		cPanel.setLayout(new GridLayout((n / 2) + (n % 2 == 0 ? 0 : 1), 2, 10, 10));
		refreshCollisionPanel();

		// Groups that never collide get a notice instead of buttons, and a new sheet gets no
		// collision row at all.
		if(model.neverCollides())
		{
			JLabel l = new JLabel(HTML.wrap(lang.get("groups.nocollide")));
			l.setForeground(Theme.TEXT_COLOR);
			panel.addGenericRow(" ", l);
		}

		else if (!isNew)
		{
			panel.addGenericRow(lang.get("groups.collideswith"), cPanel);
		}

		panel.finishBlock();
		panel.addVerticalGlue();

		return panel;	
	}	

	public boolean verify()
	{
		if(!nameField.verify())
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Trims the text, then accepts it only when it is non-empty and Game.containsGroup(model,
	 * text) is false; the same result enables or disables button.
	 */
	public boolean verifyText(JTextField field, String text)
	{
		if(text != null)
		{
			text = text.trim();
		}

		boolean result = 
			!VerificationHelper.isNullOrEmpty(text)
			&& !Game.getGame().containsGroup(model, text);
					
		button.setEnabled(result);
		return result;
	}

	/**
	 * Only the name is copied here; the description was already written live by the document
	 * listener, and default groups keep theirs.
	 */
	public void commitChanges()
	{
		model.setName(nameField.getText());
		if(!model.isDefault())
		{
			model.setDescription(descriptionField.getText());
		}
	}
	
	/**
	 * Rebuilds one toggle button per game group, skipping the doodad and region groups, and
	 * selects those listed for this group in the page model. On a doodad or region sheet the panel
	 * stays empty and buttons has no entries, so isGroupSelected always returns false there.
	 */
	public void refreshCollisionPanel()
	{
		cPanel.removeAll();
		buttons = new HashMap<ActorGroup, TabGroupButton>();

		if(model.equals(ActorGroup.DOODADS_GROUP)
			|| model.equals(ActorGroup.REGION_GROUP))
		{
			revalidate();
			repaint();
			return;
		}

		for(final ActorGroup g : Game.getGame().getActorGroups().values())
		{
			if(g.equals(ActorGroup.DOODADS_GROUP)
				|| g.equals(ActorGroup.REGION_GROUP))
			{
				continue;
			}

			final TabGroupButton b = new TabGroupButton(0, g.getName());
			b.switchToBlueTheme2();
			b.setMinimumSize(new Dimension(1, 25));
			cPanel.add(b);
			
			buttons.put(g, b);
			
			// The null check covers a group whose list the page has not created yet, as when
			// addAddon builds the sheet before putting its list into the model. Only this group's
			// own list is read, so a pair stored under the other group is not selected here.
			if(!isNew 
				&& parentPanel != null
				&& parentPanel.getModel().get(model) != null
				&& parentPanel.getModel().get(model).contains(g))
			{
				check(g);
			}			

			b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// New groups have no list in the page model yet, so clicks change nothing.
					if(isNew)
					{
						return;
					}
					
					// Selecting adds g to this group's list and, unless manualSet is on, checks
					// the pair on g's sheet too through addedCollisionGroup; deselecting removes
					// it the same way.
					if(b.isSelected())
					{	
						parentPanel.getModel().get(model).add(g);
						
						if(!manualSet)
						{
							parentPanel.addedCollisionGroup(model, g);
						}
					}
					
					else
					{
						parentPanel.getModel().get(model).remove(g);
						
						if(!manualSet)
						{
							parentPanel.removedCollisionGroup(model, g);
						}
					}
				}
			});
		}

		revalidate();
		repaint();
	}

	public ActorGroup getGroup()
	{
		return model;
	}	

	/**
	 * Returns false for groups with no button, such as the doodad and region groups.
	 */
	public boolean isGroupSelected(ActorGroup g)
	{
		if(buttons.get(g) != null)
		{
			return buttons.get(g).isSelected();
		}
		
		return false;
	}

	/**
	 * Selects g's button without notifying parentPanel; a group with no button is ignored.
	 */
	public void check(ActorGroup g)
	{
		manualSet = true;
		
		if(buttons.get(g) != null)			
		{
			buttons.get(g).setSelected(true);
		}
		
		manualSet = false;
	}

	public void uncheck(ActorGroup g)
	{
		manualSet = true;
		
		if(buttons.get(g) != null)
		{
			buttons.get(g).setSelected(false);
		}
		
		manualSet = false;
	}
}

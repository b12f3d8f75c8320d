/*
 * Builds the scene palette's actor list: a header with a folder combo box and a text filter field,
 * above a scrolled ActorPanel. reload() replaces the ActorPanel with one built from all actor
 * types of the current game, passing it the shared filter field and reapplying the last chosen
 * folder, so the folder choice survives each rebuild.
 */
package callera.sw.editors.scene.palette;

import com.jidesoft.swing.PaintPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.lnf.Theme;
import callera.sw.util.UI;
import callera.sw.util.comp.FolderComboBox;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.RoundedPanel;

@SuppressWarnings("serial")
public final class ActorPalette extends JPanel
{
	private final ScenePalette parent;

	private final FolderComboBox folderChooser;
	/**
	 * The last folder chosen in the combo box; null at construction, and reapplied by reload to
	 * each new list.
	 */
	private Folder folderFilter;

	private final GenQuickListFilterField<IActorType> field;
	private ActorPanel actorPanel;
	private JScrollPane scroller;

	public ActorPalette(final ScenePalette parent)
	{
		this.parent = parent;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR));

		folderChooser = new FolderComboBox(ResourceTypes.actor);
		// Selected before the listener is added, so no action event reaches the listener while
		// actorPanel is still null.
		folderChooser.setSelectedItem(FolderComboBox.ALL_FOLDERS);

		folderChooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Stores the folder and applies it to the current list in one step, so a later
				// reload keeps the same filter.
				actorPanel.setFilter(folderFilter = folderChooser.getFolder());
			}
		});

		folderChooser.setPreferredSize(new Dimension(130, folderChooser.getPreferredSize().height));
		folderFilter = null;

		// Created before reload because each ActorPanel is built with this field.
		field = new GenQuickListFilterField<IActorType>(new ActorPanel.CustomModel());
		field.setBorder(BorderFactory.createEmptyBorder(0,3,0,8));
		field.setBackground(Color.WHITE);
		field.setOpaque(false);
		field.getTextField().setBackground(Color.WHITE);
		field.getTextField().setOpaque(false);
		field.getTextField().setForeground(Color.DARK_GRAY);
		field.getTextField().setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		field.setFromStart(true);

		reload();

		RoundedPanel roundedPanel = new RoundedPanel(0, 15);
		roundedPanel.setBackground(Color.WHITE);
		roundedPanel.setLayout(new BorderLayout());
		roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		roundedPanel.add(field, BorderLayout.CENTER);
		// A preferred width of 1 with an unbounded maximum leaves the width to the layout, while
		// the height is fixed at 20.
		roundedPanel.setPreferredSize(new Dimension(1, 20));
		roundedPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

		PaintPanel panel = UI.createButtonPanel(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR),
						BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		panel.add(folderChooser);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(roundedPanel, BorderLayout.CENTER);

		add(panel, BorderLayout.NORTH);
	}

	public void reload()
	{
		Game g = Game.getGame();

		// Removes the old scroll pane so that only one list occupies the CENTER slot.
		if(scroller != null)
			remove(scroller);

		final ActorPanel list = new ActorPanel(parent, field, g.getAllActorTypes());
		list.setFilter(folderFilter);
		add(scroller = UI.createScrollPane(list), BorderLayout.CENTER);
		actorPanel = list;
		// The container's children changed, so it must be laid out and painted again.
		revalidate();
		repaint();
	}

	public void refreshSelection()
	{
		if (actorPanel != null)
		{
			actorPanel.selectActor();
		}
	}

	/**
	 * Relies on actorPanel already existing, which holds once the constructor has called reload.
	 */
	public void selectActor(final IActorType type)
	{
		actorPanel.selectActor(type, true);
	}

	/**
	 * Passes the event to the current list, so events keep reaching the new panel after reload
	 * replaces it.
	 */
	public void forwardEvent(final AWTEvent e)
	{
		actorPanel.dispatchEvent(e);
	}
}

package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.jidesoft.swing.PaintPanel;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.actor.appearance.AnimationList;
import callera.sw.editors.actor.appearance.AnimationListModel;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.comp.GradientPanel;

/**
 * The actor's Collision page, laid out like the Appearance page: the animation list on the left
 * and, for the selected animation, its shape pane. The panes are made by the shared list model,
 * one per animation, and kept in getEditors().
 */
@SuppressWarnings("serial")
public final class CollisionPage extends JPanel implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();

	private ActorTab tab;
	private AnimationList animationList;
	private JPanel mainPanel;
	private ShapePane current;
	private SAction remove;

	private final HashMap<EditableAnimation, ShapePane> editors = new HashMap<EditableAnimation, ShapePane>();

	public CollisionPage(ActorTab tab, EditableSprite sprite, AnimationListModel listModel)
	{
		this.tab = tab;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));

		mainPanel = new JPanel(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);

		JPanel animationPanel = new JPanel(new BorderLayout());
		animationPanel.setBackground(Theme.BG_COLOR);
		animationPanel.setPreferredSize(new Dimension(175, 1));
		animationPanel.setBorder(UI.createShadowBorder(false, false, false, true));

		PaintPanel title = new GradientPanel(lang.get("sprite.animations"));
		title.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
		animationPanel.add(title, BorderLayout.PAGE_START);

		animationList = new AnimationList(sprite, this, listModel);
		animationPanel.add(UI.createScrollPane(animationList), BorderLayout.CENTER);
		add(animationPanel, BorderLayout.LINE_START);

		remove = Actions.getAction("shape.remove").getCopy();
		remove.setListener(this);
	}

	public HashMap<EditableAnimation, ShapePane> getEditors()
	{
		return editors;
	}

	public void setDirty()
	{
		tab.getDocument().markAsDirty();
	}

	public void refreshList()
	{
		animationList.refresh();
	}

	/**
	 * Adds the shape to the animation through its pane, which gives it the next free ID.
	 */
	public void addShapeTo(ShapeEntry shape, EditableAnimation anim)
	{
		ShapePane pane = editors.get(anim);

		if(pane != null)
		{
			pane.addShape(shape);
			pane.update();
		}
	}

	/**
	 * Shape edits need no checking, so the switch always goes ahead.
	 */
	public boolean switchEditor(EditableAnimation oldAnim, EditableAnimation newAnim)
	{
		ShapePane old = editors.get(oldAnim);

		if(old != null)
		{
			old.save();
		}

		switchEditor(newAnim);
		return true;
	}

	/**
	 * Shows the pane for anim, or a note that there are no animations when anim is null.
	 */
	public void switchEditor(EditableAnimation anim)
	{
		mainPanel.removeAll();
		current = anim == null ? null : editors.get(anim);

		if(current == null)
		{
			JLabel label = new JLabel(HTML.wrap(lang.get("sprite.warning.noanims")), SwingConstants.CENTER);
			label.setForeground(Theme.TEXT_COLOR);
			mainPanel.setBackground(Theme.LIGHT_BG_COLOR);
			mainPanel.add(label, BorderLayout.CENTER);
		}
		else
		{
			mainPanel.add(current, BorderLayout.CENTER);
		}

		remove.setEnabled(current != null);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	public void mountMenu(JMenu editMenu)
	{
		editMenu.add(MenuHelper.createMenuItem(remove));
	}

	/**
	 * Remove Shape deletes what is selected in the shown preview.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(current != null && e.getActionCommand().equals(lang.get("shape.remove")))
		{
			current.getPreviewPanel().deleteSelection();
		}
	}

	public void save()
	{
		for(ShapePane pane : editors.values())
		{
			pane.save();
		}
	}

	public void dispose()
	{
		animationList.dispose();

		for(ShapePane pane : editors.values())
		{
			pane.dispose();
		}

		editors.clear();
		remove.removeListener(this);
		remove = null;
		current = null;
		animationList = null;
		tab = null;

		removeAll();
		setVisible(false);
	}
}

/*
 * Builds one row of the layer list for a single layer and keeps it in step with the layer pane.
 * The two check boxes and the mouse listener only forward user actions to the pane (show, lock,
 * select), and refresh reads the layer and the pane's selected ID back into the widgets. A double
 * click swaps the name label for a text field; startRename and endRename share the editor field,
 * which is non-null only while renaming, and endRename puts the label back in the same slot before
 * handing the trimmed text to the pane.
 */
package callera.sw.editors.scene.layers;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;

/**
 * One layer in the layer list: whether it is shown, whether it is locked, and its name, which a
 * double click lets the user change.
 */
@SuppressWarnings("serial")
public final class LayerRow extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final LayerPane pane;
	private final LayerBase layer;
	private final JCheckBox visible = new JCheckBox();
	private final JCheckBox locked = new JCheckBox(faded(Loader.loadIcon("res/snippet/events/lock.png")));
	private final JLabel name = new JLabel();
	/**
	 * Non-null only while a rename is in progress; both rename methods test it to ignore a second
	 * start or a second end.
	 */
	private JTextField editor;

	public LayerRow(LayerPane pane, LayerBase layer)
	{
		this.pane = pane;
		this.layer = layer;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		// Capping the height at 24 keeps a vertical box layout from stretching the row, while the
		// width may still grow to fill the list.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
		setOpaque(true);

		visible.setOpaque(false);
		visible.setToolTipText(lang.get("show"));
		locked.setOpaque(false);
		locked.setSelectedIcon(Loader.loadIcon("res/snippet/events/lock.png"));
		name.setForeground(Theme.TEXT_COLOR);
		name.setIcon(Loader.loadIcon(layer instanceof BackgroundLayer ? "res/libraries/background.png" : "res/main/layers.png"));

		add(visible);
		add(locked);
		add(Box.createHorizontalStrut(4));
		add(name);
		add(Box.createHorizontalGlue());
		// Action listeners fire on user clicks, not on setSelected, so this and later refresh
		// calls never call back into the pane.
		refresh();

		visible.addActionListener(e -> pane.setLayerVisible(layer, visible.isSelected()));
		locked.addActionListener(e -> pane.setLayerLocked(layer, locked.isSelected()));

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Each press selects the layer first; the second press of a double click, with a
				// click count of 2, then opens the name for editing.
				pane.selectLayer(layer.getID());

				if(e.getClickCount() == 2)
				{
					startRename();
				}
			}
		});
	}

	public LayerBase getLayer()
	{
		return layer;
	}

	private static Icon faded(Icon icon)
	{
		// An ARGB image of the icon's size keeps the icon's transparent parts transparent.
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// SRC_OVER at 0.3 paints the icon onto the empty image at 30% of its alpha.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(img);
	}

	/**
	 * Shows the layer's current state, and whether it is the working layer.
	 */
	public void refresh()
	{
		visible.setSelected(layer.isVisible());
		locked.setSelected(layer.isLocked());
		name.setText(layer.getName());
		// The pane's selected layer gets the normal background and every other row the dark one.
		setBackground(pane.getSelectedLayerID() == layer.getID() ? Theme.BG_COLOR : Theme.DARK_BG_COLOR);
	}

	/**
	 * Puts a text field over the name; enter or leaving it renames, escape cancels.
	 */
	private void startRename()
	{
		if(editor != null)
		{
			return;
		}

		editor = new JTextField(layer.getName());
		editor.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		// Children are visible (0), locked (1), strut (2), name (3), so the field takes index 3,
		// ahead of the glue.
		remove(name);
		add(editor, 3);
		revalidate();
		editor.requestFocusInWindow();
		editor.selectAll();

		// Enter ends the rename here; when the field then loses focus, endRename runs again but
		// returns at once because editor is already null.
		editor.addActionListener(e -> endRename(true));
		editor.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Escape ends without applying, and the focus loss that follows finds editor null,
				// so the typed text is never applied.
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					endRename(false);
				}
			}
		});
		editor.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				endRename(true);
			}
		});
	}

	private void endRename(boolean apply)
	{
		if(editor == null)
		{
			return;
		}

		// The text is read before the field is dropped and is trimmed, so "  Sky " is passed on as
		// "Sky".
		String text = editor.getText().trim();
		remove(editor);
		editor = null;
		add(name, 3);

		if(apply)
		{
			pane.renameLayer(layer, text);
		}

		// refresh rewrites the label from the layer, so a cancelled rename shows the old name
		// again.
		refresh();
		revalidate();
		repaint();
	}
}

package callera.sw.editors.tileset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.editors.actor.collision.ShapeUtil;
import callera.sw.lnf.Theme;

/**
 * Editor for a box tile shape, like PolyEditorPanel for polygons: the BoxEditor's fields on the
 * left and, on the right, the box drawn over a tile. While it is open the box's vertices are in
 * percent of the tile (BoxEditor scales them up and BoxEditorDialog back down).
 */
@SuppressWarnings("serial")
public class BoxEditorPanel extends JPanel
{
	/** The drawn tile is 100 percent times this many pixels wide and high (the dialog is small). */
	private static final int SCALE = 1;

	private final ShapeEntry model;
	private final JButton okButton;
	private final BoxEditor editor;
	private final JPanel canvas;
	private ShapeEntry result;

	public BoxEditorPanel(JButton okButton, ShapeEntry model)
	{
		this.model = model;
		this.okButton = okButton;

		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		canvas = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.scale(SCALE, SCALE);
				ShapeUtil.fill(g2, 0, BoxEditorPanel.this.model, true, -1, false, false);
				g2.dispose();
			}
		};

		Dimension d = new Dimension(100 * SCALE + 1, 100 * SCALE + 1);
		canvas.setPreferredSize(d);
		canvas.setMinimumSize(d);
		canvas.setBackground(Theme.LIGHT_BG_COLOR);
		canvas.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR));

		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setBackground(Theme.APP_COLOR);
		wrapper.add(canvas);
		add(wrapper, BorderLayout.EAST);

		editor = new BoxEditor(this, model);
		add(editor, BorderLayout.CENTER);
	}

	public JButton getButton()
	{
		return okButton;
	}

	public void refreshShape()
	{
		canvas.repaint();
	}

	/**
	 * A copy of the box, taken at the first call (the dialog's OK) and returned from then on. The
	 * editor's spinners go on moving the box they edit when they lose the focus after the dialog
	 * closes, and must not reach the result the dialog has turned back into fractions.
	 */
	public ShapeEntry getResult()
	{
		if(result == null)
		{
			result = model.copy();
		}

		return result;
	}

	public boolean verify()
	{
		return editor.verify();
	}
}

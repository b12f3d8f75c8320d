/*
 * Builds a vertical tool bar: one toggle per tool, all in one button group, then three zoom
 * buttons, with every button reporting to actionPerformed here. setCanvas must come before refresh
 * or any button press, since both use the canvas without a null check. refresh shows only the
 * toggles that allows permits for the canvas's current working mode. Tool presses go to the
 * canvas's useTool, and zoom presses set its zoom scale.
 */
package callera.sw.editors.scene;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import callera.sw.actions.Actions;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;

/**
 * The scene canvas's tool bar: one toggle per tool, showing only the tools of the canvas's working
 * mode, and the zoom buttons.
 */
@SuppressWarnings("serial")
public final class Tools extends JPanel implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * The tools of the scene canvas, each with its action key and the working mode it belongs to.
	 */
	public enum Tool
	{
		/**
		 * ANY falls to the default branch of allows, so SELECT stays visible in every working
		 * mode.
		 */
		SELECT("tools.select", Kind.ANY),
		PENCIL("tools.pencil", Kind.PAINT),
		ERASER("tools.eraser", Kind.PAINT),
		FILL("tools.fill", Kind.PAINT),
		RECTANGLE("tools.rectangle", Kind.PAINT),
		INSERT_ROW("tools.insrow", Kind.PAINT),
		INSERT_COLUMN("tools.inscol", Kind.PAINT),
		DELETE_ROW("tools.delrow", Kind.PAINT),
		DELETE_COLUMN("tools.delcol", Kind.PAINT),
		BOX_REGION("tools.region.box", Kind.REGION),
		CIRCLE_REGION("tools.region.circle", Kind.REGION),
		POLY_REGION("tools.region.poly", Kind.REGION),
		BOX_TERRAIN("tools.terrain.region.box", Kind.TERRAIN),
		CIRCLE_TERRAIN("tools.terrain.region.circle", Kind.TERRAIN),
		POLY_TERRAIN("tools.terrain.region.poly", Kind.TERRAIN),
		STICK("tools.stick", Kind.JOINT),
		HINGE("tools.hinge", Kind.JOINT),
		SLIDING("tools.sliding", Kind.JOINT);

		enum Kind
		{
			ANY, PAINT, REGION, TERRAIN, JOINT
		}

		final String key;
		final Kind kind;

		Tool(String key, Kind kind)
		{
			this.key = key;
			this.kind = kind;
		}
	}

	private final EnumMap<Tool, JToggleButton> buttons = new EnumMap<Tool, JToggleButton>(Tool.class);
	private final ButtonGroup group = new ButtonGroup();
	private final JButton zoomIn, zoomOut, zoomActual;
	private Designer canvas;

	public Tools()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Theme.LIGHT_BG_COLOR);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

		// Buttons are added in enum declaration order, so reordering the constants reorders the
		// bar.
		for(Tool t : Tool.values())
		{
			JToggleButton b = new JToggleButton();
			setUp(b, t.key);
			group.add(b);
			buttons.put(t, b);
			add(b);
		}

		add(Box.createVerticalStrut(10));
		add(zoomIn = new JButton());
		add(zoomOut = new JButton());
		add(zoomActual = new JButton());
		setUp(zoomIn, "tools.zoom.in");
		setUp(zoomOut, "tools.zoom.out");
		setUp(zoomActual, "tools.zoom.actual");
		add(Box.createVerticalGlue());

		// setSelected fires no action event, so the canvas is not told that SELECT is chosen; the
		// same holds for select below.
		buttons.get(Tool.SELECT).setSelected(true);
	}

	private void setUp(AbstractButton b, String key)
	{
		b.setIcon(Actions.getAction(key).getIcon());
		b.setToolTipText(lang.get(key));
		b.setMargin(new Insets(2, 2, 2, 2));
		// A button that cannot take the focus leaves the keyboard focus where it was when clicked.
		b.setFocusable(false);
		Dimension d = new Dimension(30, 28);
		b.setPreferredSize(d);
		b.setMaximumSize(d);
		b.addActionListener(this);
	}

	public void setCanvas(Designer canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Shows the tool as chosen, without telling the canvas.
	 */
	public void select(Tool t)
	{
		buttons.get(t).setSelected(true);
	}

	/**
	 * Whether the tool belongs to the canvas's working mode.
	 */
	public static boolean allows(Designer d, Tool t)
	{
		switch(t.kind)
		{
			case PAINT:
				// Paint tools show only when none of the joint, region or terrain region modes is
				// on.
				return !d.isWorkingWithJoints() && !d.isWorkingWithRegions() && !d.isWorkingWithTerrainRegions();
			case REGION:
				return d.isWorkingWithRegions();
			case TERRAIN:
				return d.isWorkingWithTerrainRegions();
			case JOINT:
				return d.isWorkingWithJoints();
			default:
				return true;
		}
	}

	/**
	 * Shows the tools of the canvas's working mode and hides the others.
	 */
	public void refresh()
	{
		for(Tool t : Tool.values())
		{
			buttons.get(t).setVisible(allows(canvas, t));
		}

		revalidate();
		repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == zoomIn)
		{
			// Doubling stops at 8; from 6, min(12, 8) gives 8.
			canvas.setZoomScale(Math.min(canvas.getZoomScale() * 2, 8));
		}

		else if(e.getSource() == zoomOut)
		{
			// Halving stops at 0.125; from 0.2, max(0.1, 0.125) gives 0.125.
			canvas.setZoomScale(Math.max(canvas.getZoomScale() / 2, 0.125f));
		}

		else if(e.getSource() == zoomActual)
		{
			canvas.setZoomScale(1);
		}

		else
		{
			// Each toggle is a separate button, so at most one tool matches the source.
			for(Tool t : Tool.values())
			{
				if(buttons.get(t) == e.getSource())
				{
					canvas.useTool(t);
				}
			}
		}
	}

	public void dispose()
	{
		// After this, select and refresh find no buttons in the map, so dispose must be the last
		// call.
		removeAll();
		buttons.clear();
		canvas = null;
	}
}

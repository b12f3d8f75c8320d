package callera.sw.editors.scene.palette;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.SceneMainPage;
import callera.sw.editors.scene.Tools.Tool;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * The scene editor's palette, with a tab of tiles and a tab of actor types. Picking a block of
 * tiles or an actor type makes the brush the pencil paints with; the tab shown decides which of
 * the two brushes is in use.
 */
@SuppressWarnings("serial")
public final class ScenePalette extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final SceneMainPage page;
	private final JTabbedPane tabs = new JTabbedPane();
	private final JComboBox<EditableTileset> tilesets = new JComboBox<EditableTileset>();
	private final TileGrid grid = new TileGrid();
	private final ActorPalette actorPalette;

	private Brush brush;
	private TileBrush tileBrush;
	private ActorBrush actorBrush;

	public ScenePalette(SceneMainPage page, SceneModel model)
	{
		this.page = page;

		setLayout(new BorderLayout());

		JPanel tilePanel = new JPanel(new BorderLayout());
		tilePanel.add(tilesets, BorderLayout.NORTH);
		tilePanel.add(UI.createScrollPane(grid), BorderLayout.CENTER);
		tilesets.addActionListener(e -> grid.show((EditableTileset) tilesets.getSelectedItem()));

		actorPalette = new ActorPalette(this);
		tabs.addTab(lang.get("tools.tiles"), tilePanel);
		tabs.addTab(lang.get("tools.actors"), actorPalette);
		tabs.addChangeListener(e -> tabChanged());
		add(tabs, BorderLayout.CENTER);

		refreshTiles();
	}

	private Designer getCanvas()
	{
		return page == null ? null : page.getCanvas();
	}

	public Brush getBrush()
	{
		return brush;
	}

	/**
	 * Makes b the brush; it is also kept as the brush of its tab.
	 */
	public void setBrush(Brush b)
	{
		brush = b;

		if(b instanceof TileBrush)
		{
			tileBrush = (TileBrush) b;
		}

		else if(b instanceof ActorBrush)
		{
			actorBrush = (ActorBrush) b;
		}

		if(getCanvas() != null)
		{
			getCanvas().brushChanged();
		}
	}

	/**
	 * Has the canvas paint with the brush: the pencil, unless a tile brush is used with the fill or
	 * rectangle tool.
	 */
	public void swapToPencil()
	{
		Designer d = getCanvas();

		if(d == null)
		{
			return;
		}

		if(d.isWorkingWithJoints() || d.isWorkingWithRegions() || d.isWorkingWithTerrainRegions())
		{
			d.getTopBar().switchToActorsAndTiles();
		}

		if(!(brush instanceof TileBrush && (d.usingTool(Tool.FILL) || d.usingTool(Tool.RECTANGLE))))
		{
			d.useTool(Tool.PENCIL);
		}
	}

	private void tabChanged()
	{
		if(tabs.getSelectedIndex() == 0)
		{
			setBrush(tileBrush);
		}

		else if(actorBrush != null)
		{
			setBrush(actorBrush);
		}

		else
		{
			setBrush(null);
			actorPalette.refreshSelection();
		}
	}

	public void showActors()
	{
		tabs.setSelectedIndex(1);
	}

	public void selectActor(IActorType type)
	{
		showActors();
		actorPalette.selectActor(type);
	}

	/**
	 * Hands a key to the actor list while it is shown, so the arrows move through it.
	 */
	public void forwardEvent(AWTEvent e)
	{
		if(tabs.getSelectedIndex() == 1)
		{
			actorPalette.forwardEvent(e);
		}
	}

	/**
	 * Lists the actor types again. A brush of a type that is gone is dropped.
	 */
	public void refreshActors()
	{
		actorPalette.reload();

		if(actorBrush != null && !Game.getGame().getAllActorTypes().contains(actorBrush.getType()))
		{
			actorBrush = null;

			if(brush instanceof ActorBrush)
			{
				setBrush(null);
			}
		}
	}

	/**
	 * Lists the tilesets again, keeping the one shown when it still exists. A tile brush with
	 * tiles of a tileset that is gone is dropped.
	 */
	public void refreshTiles()
	{
		ArrayList<EditableTileset> all = Game.getGame().getResourcesOfType(EditableTileset.class);
		Object shown = tilesets.getSelectedItem();
		tilesets.removeAllItems();

		for(EditableTileset t : all)
		{
			tilesets.addItem(t);
		}

		if(shown != null && all.contains(shown))
		{
			tilesets.setSelectedItem(shown);
		}

		grid.show((EditableTileset) tilesets.getSelectedItem());

		if(tileBrush != null)
		{
			for(int y = 0; y < tileBrush.getHeight(); ++y)
			{
				for(int x = 0; x < tileBrush.getWidth(); ++x)
				{
					EditableTile t = tileBrush.getTile(x, y);

					if(t != null && !all.contains(t.getParent()))
					{
						tileBrush = null;

						if(brush instanceof TileBrush)
						{
							setBrush(null);
						}

						return;
					}
				}
			}
		}
	}

	/**
	 * A tileset's tiles in its grid. Dragging over them picks a block, which becomes the brush.
	 */
	private final class TileGrid extends JComponent
	{
		private EditableTileset tileset;
		private Point anchor;
		private final Rectangle picked = new Rectangle();

		TileGrid()
		{
			MouseAdapter m = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					anchor = tileset == null ? null : cellAt(e.getPoint());
					mouseDragged(e);
				}

				@Override
				public void mouseDragged(MouseEvent e)
				{
					if(anchor == null || tileset == null)
					{
						return;
					}

					Point p = cellAt(e.getPoint());
					picked.setBounds(Math.min(anchor.x, p.x), Math.min(anchor.y, p.y), Math.abs(p.x - anchor.x) + 1,
							Math.abs(p.y - anchor.y) + 1);
					repaint();
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					if(anchor == null || tileset == null)
					{
						return;
					}

					anchor = null;
					ArrayList<EditableTile> tiles = new ArrayList<EditableTile>();

					for(int y = picked.y; y < picked.y + picked.height; ++y)
					{
						for(int x = picked.x; x < picked.x + picked.width; ++x)
						{
							int i = y * tileset.getFramesAcross() + x;
							tiles.add(i < tileset.getTiles().size() ? tileset.getTiles().get(i) : null);
						}
					}

					setBrush(new TileBrush(picked.width, picked.height, tiles));
					swapToPencil();
				}
			};

			addMouseListener(m);
			addMouseMotionListener(m);
			setBackground(Theme.EDITOR_BG_COLOR);
			setOpaque(true);
		}

		void show(EditableTileset t)
		{
			tileset = t;
			picked.setBounds(0, 0, 0, 0);
			revalidate();
			repaint();
		}

		private int cell()
		{
			return tileset == null ? 32 : Math.max(8, Math.min(tileset.getTileWidth(), 48));
		}

		private Point cellAt(Point p)
		{
			int across = Math.max(1, tileset.getFramesAcross());
			int down = Math.max(1, tileset.getFramesDown());
			return new Point(Math.max(0, Math.min(across - 1, p.x / cell())), Math.max(0, Math.min(down - 1, p.y / cell())));
		}

		@Override
		public Dimension getPreferredSize()
		{
			return tileset == null ? new Dimension(1, 1)
					: new Dimension(Math.max(1, tileset.getFramesAcross() * cell()), Math.max(1, tileset.getFramesDown() * cell()));
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			if(tileset == null)
			{
				return;
			}

			int c = cell();

			for(int i = 0; i < tileset.getTiles().size(); ++i)
			{
				EditableTile t = tileset.getTiles().get(i);
				EditableAnimation anim = t == null ? null : t.getDefaultAnimation();
				Image img = anim == null ? null : anim.getImage(0);

				if(img != null && tileset.getFramesAcross() > 0)
				{
					g.drawImage(img, (i % tileset.getFramesAcross()) * c, (i / tileset.getFramesAcross()) * c, c, c, null);
				}
			}

			if(picked.width > 0)
			{
				g.setColor(Color.YELLOW);
				g.drawRect(picked.x * c, picked.y * c, picked.width * c - 1, picked.height * c - 1);
			}
		}
	}
}

package callera.sw.editors.scene.layers;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import callera.core.lib.Game;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.sw.data.EditableBackground;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;

/**
 * The scene's layers, frontmost at the top, with buttons to add a tile or background layer,
 * delete the chosen one and move it up or down. The chosen layer is the canvas's working layer.
 * The scene's colour background is not listed.
 */
@SuppressWarnings("serial")
public final class LayerPane extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Designer canvas;
	private final EditorSceneModel model;
	private final ArrayList<LayerRow> rows = new ArrayList<LayerRow>();
	private final JPanel list = new JPanel();
	private final AbstractButton addTiles, addBackground, delete, up, down;
	private int selected = -1;

	public LayerPane(Designer canvas)
	{
		this.canvas = canvas;
		this.model = canvas.getModel();
		model.setTable(this);

		setLayout(new BorderLayout());
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		list.setBackground(Theme.DARK_BG_COLOR);

		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		bar.setBackground(Theme.LIGHT_BG_COLOR);
		bar.add(addTiles = button("scene.layer.newtilelayer", "res/main/layers.png"));
		bar.add(addBackground = button("scene.layer.newbackgroundlayer", "res/libraries/background.png"));
		bar.add(delete = button("scene.layer.delete", "res/common/minus.png"));
		bar.add(Box.createHorizontalGlue());
		bar.add(up = button("scene.layer.up", "res/common/up_arrow.png"));
		bar.add(down = button("scene.layer.down", "res/common/down_arrow.png"));

		addTiles.addActionListener(e -> model.addTileLayer());
		addBackground.addActionListener(e -> chooseBackground());
		delete.addActionListener(e -> deleteLayer());
		up.addActionListener(e -> moveSelected(-1));
		down.addActionListener(e -> moveSelected(1));

		add(bar, BorderLayout.NORTH);
		add(UI.createScrollPane(list), BorderLayout.CENTER);

		// A background made while the scene is open can be added once the pane shows again.
		addHierarchyListener(e ->
		{
			if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
			{
				refreshLayerActions();
			}
		});

		for(LayerBase l : model.getSortedLayers())
		{
			if(listed(l))
			{
				rows.add(new LayerRow(this, l));
			}
		}

		selected = canvas.getWorkingLayer();
		rebuild();
	}

	private static AbstractButton button(String key, String icon)
	{
		JButton b = new JButton(Loader.loadIcon(icon));
		b.setToolTipText(lang.get(key));
		b.setMargin(new Insets(1, 1, 1, 1));
		b.setFocusable(false);
		b.setMaximumSize(new Dimension(24, 22));
		return b;
	}

	/**
	 * Tile layers and image background layers are listed; colour backgrounds are drawn behind
	 * everything and are not.
	 */
	private static boolean listed(LayerBase l)
	{
		return l instanceof Layer || (l instanceof BackgroundLayer && ((BackgroundLayer) l).getBackground() instanceof EditableBackground);
	}

	private void rebuild()
	{
		list.removeAll();

		for(LayerRow r : rows)
		{
			r.refresh();
			list.add(r);
		}

		list.add(Box.createVerticalGlue());
		list.revalidate();
		list.repaint();
		refreshLayerActions();
	}

	private int indexOf(int layerID)
	{
		for(int i = 0; i < rows.size(); ++i)
		{
			if(rows.get(i).getLayer().getID() == layerID)
			{
				return i;
			}
		}

		return -1;
	}

	// ------------------------------------------------------------ Rows

	/**
	 * Puts the row at a place in the list (0 is the top) and chooses it.
	 */
	public void addLayer(LayerRow row, int pos)
	{
		rows.add(Math.max(0, Math.min(pos, rows.size())), row);
		Layer.syncTerrain(model);
		selectLayer(row.getLayer().getID());
		rebuild();
	}

	/**
	 * Takes the layer's row out. When it was the chosen one, the frontmost tile layer is chosen.
	 */
	public void removeLayer(int layerID)
	{
		int i = indexOf(layerID);

		if(i != -1)
		{
			rows.remove(i);
		}

		Layer.syncTerrain(model);

		if(selected == layerID)
		{
			LayerBase top = getTopLayer(true);
			selected = -1;

			if(top != null)
			{
				selectLayer(top.getID());
			}
		}

		rebuild();
	}

	/**
	 * Deletes the chosen layer, as one step of the history.
	 */
	public void deleteLayer()
	{
		int i = indexOf(selected);

		if(i != -1 && canDelete(rows.get(i).getLayer()))
		{
			model.deleteLayer(rows.get(i), i);
		}
	}

	/**
	 * Takes out a layer whose background no longer exists. This cannot be undone.
	 */
	public void deleteLayer(Integer layerID)
	{
		int i = indexOf(layerID);

		if(i != -1)
		{
			model.removeLayer(rows.get(i));
		}
	}

	/**
	 * The last tile layer stays.
	 */
	private boolean canDelete(LayerBase l)
	{
		return !(l instanceof Layer) || model.getNumTileLayers() > 1;
	}

	public int getSelectedLayerID()
	{
		return selected;
	}

	/**
	 * Chooses the layer and makes it the canvas's working layer.
	 */
	public void selectLayer(int layerID)
	{
		if(indexOf(layerID) == -1 && model.getLayer(layerID) == null)
		{
			return;
		}

		selected = layerID;

		for(LayerRow r : rows)
		{
			r.refresh();
		}

		if(canvas.getWorkingLayer() != layerID)
		{
			canvas.setWorkingLayer(layerID);
		}

		refreshLayerActions();
	}

	public void refreshLayerActions()
	{
		int i = indexOf(selected);
		delete.setEnabled(i != -1 && canDelete(rows.get(i).getLayer()));
		up.setEnabled(i > 0);
		down.setEnabled(i != -1 && i < rows.size() - 1);
		addBackground.setEnabled(!Game.getGame().getAllBackgrounds().isEmpty());
	}

	/**
	 * Moves the chosen layer one place up (-1, to the front) or down (1) by swapping its place in
	 * the z-order with its neighbour's.
	 */
	private void moveSelected(int step)
	{
		int i = indexOf(selected);
		int j = i + step;

		if(i == -1 || j < 0 || j >= rows.size())
		{
			return;
		}

		LayerBase a = rows.get(i).getLayer();
		LayerBase b = rows.get(j).getLayer();
		int z = a.getZOrder();
		a.setZOrder(b.getZOrder());
		b.setZOrder(z);
		rows.set(j, rows.set(i, rows.get(j)));

		model.layersMoved();
		canvas.markAsDirty();
		rebuild();
	}

	private void chooseBackground()
	{
		JPopupMenu m = new JPopupMenu();

		for(final EditableBackground b : Game.getGame().getAllBackgrounds())
		{
			JMenuItem item = new JMenuItem(b.getName());
			item.addActionListener(e -> model.addBackground(b));
			m.add(item);
		}

		m.show(addBackground, 0, addBackground.getHeight());
	}

	// ------------------------------------------------------------ Layer state

	public void makeLayerVisible(int layerID)
	{
		LayerBase l = model.getLayer(layerID);

		if(l != null && !l.isVisible())
		{
			setLayerVisible(l, true);
		}
	}

	void setLayerVisible(LayerBase l, boolean visible)
	{
		l.setVisible(visible);
		layerChanged(l);
	}

	void setLayerLocked(LayerBase l, boolean locked)
	{
		l.setLocked(locked);
		layerChanged(l);
	}

	/**
	 * Renames the layer unless the name is empty or another layer has it.
	 */
	void renameLayer(LayerBase l, String name)
	{
		if(name.isEmpty() || name.equals(l.getName()) || model.hasLayerWithName(name))
		{
			return;
		}

		model.updateLayerName(l, name);
		l.setName(name);
		model.updateInformation(l);
		canvas.markAsDirty();
	}

	/**
	 * A hidden or locked layer can no longer be edited, so what is selected on it is let go.
	 */
	private void layerChanged(LayerBase l)
	{
		if((!l.isVisible() || l.isLocked()) && canvas.getSelectionController().getCurrentSelection() != null)
		{
			canvas.getSelectionController().deselect();
		}

		int i = indexOf(l.getID());

		if(i != -1)
		{
			rows.get(i).refresh();
		}

		canvas.markAsDirty();
		canvas.repaint();
	}

	// ------------------------------------------------------------ Neighbours

	/**
	 * The next layer toward the front; with tilesOnly, the next tile layer. Null when there is
	 * none.
	 */
	public LayerBase getLayerAbove(int layerID, boolean tilesOnly)
	{
		for(int i = indexOf(layerID) - 1; i >= 0; --i)
		{
			if(!tilesOnly || rows.get(i).getLayer() instanceof Layer)
			{
				return rows.get(i).getLayer();
			}
		}

		return null;
	}

	/**
	 * The next layer toward the back; with tilesOnly, the next tile layer. Null when there is none.
	 */
	public LayerBase getLayerBelow(int layerID, boolean tilesOnly)
	{
		int i = indexOf(layerID);

		for(int j = i == -1 ? rows.size() : i + 1; j < rows.size(); ++j)
		{
			if(!tilesOnly || rows.get(j).getLayer() instanceof Layer)
			{
				return rows.get(j).getLayer();
			}
		}

		return null;
	}

	public LayerBase getTopLayer(boolean tilesOnly)
	{
		for(LayerRow r : rows)
		{
			if(!tilesOnly || r.getLayer() instanceof Layer)
			{
				return r.getLayer();
			}
		}

		return null;
	}

	public LayerBase getBottomLayer(boolean tilesOnly)
	{
		for(int i = rows.size() - 1; i >= 0; --i)
		{
			if(!tilesOnly || rows.get(i).getLayer() instanceof Layer)
			{
				return rows.get(i).getLayer();
			}
		}

		return null;
	}
}

/*
 * Lets the user pick, add, edit and delete collision shapes and assigns the chosen one to either
 * one tile or a list of tiles. The list shows a leading "none" entry followed by the game's shape
 * map, drawn as a wrapping grid of icons behind a filter field. Each finished selection calls
 * save, which writes the entry to the working tiles, repaints the tile grid when it draws shapes
 * and marks the page dirty. Add and edit open box or polygon editor dialogs and write confirmed
 * results into the shared shape map.
 */
package callera.sw.editors.tileset;

import com.jidesoft.list.FilterableListModel;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.data.EditableTile;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Acts as the listener both for its three toolbar action copies and for selection changes in the
 * shape list.
 */
public final class ShapeChooserPanel extends JPanel implements ActionListener, ListSelectionListener
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Fixed cell size for the wrapping grid, larger than the 60 px icon so the name fits below it.
	 */
	private static final int ITEM_WIDTH = 92;
	private static final int ITEM_HEIGHT = 92;
		
	private final SAction newAction;
	private final SAction editAction;
	private final SAction deleteAction;

	private GroupButton newButton;
	
	private JList<ShapeEntry> shapeList;
	private ShapeListModel listModel;
	
	/**
	 * Set only when the working model is a single EditableTile; init uses it to preselect that
	 * tile's shape.
	 */
	private EditableTile type;
	/**
	 * Either one EditableTile or an ArrayList of them; save casts it to one of the two.
	 */
	private final Object workingModel;
	
	private final TilesetPage page;

	
	public ShapeChooserPanel(TilesetPage page, Object model)
	{		
		super();
		setLayout(new BorderLayout());
		
		this.newAction = Actions.getAction("tset.shapes.add").getCopy();
		this.editAction = Actions.getAction("tset.shapes.edit").getCopy();
		this.deleteAction = Actions.getAction("tset.shapes.remove").getCopy();
		
		newAction.setListener(this);
		editAction.setListener(this);
		deleteAction.setListener(this);

		JPanel bar = createBar();
		add(bar, BorderLayout.WEST);

		this.page = page;
		this.workingModel = model;

		if(model instanceof EditableTile)
		{
			type = (EditableTile) model;
		}
		
		setMinimumSize(new Dimension(100, 200));
		setPreferredSize(new Dimension(100, 200));
		// Must run after type is set, because createContentPanel calls init, which reads it; it
		// also creates shapeList, so refreshActions can only run after this.
		add(createContentPanel(), BorderLayout.CENTER);
		
		refreshActions();
	}
	
	private JPanel createBar()
	{
		PaintPanel buttonPanel = UI.createVerticalButtonPanel1();
		buttonPanel.add(Box.createHorizontalGlue());
		
		Dimension d = new Dimension(23, 23);
		
		// Builds three fixed 23x23 buttons, keeping the add button in newButton so the add popup
		// can be anchored under it.
		for(SAction action : new SAction[] { newAction, editAction, deleteAction })
		{
			GroupButton act = new GroupButton(0);

			act.setAction(action);		
			// Clears the text the action supplied so the button stays a small square.
			act.setText("");
			act.setTargetHeight(23);
			act.setMargin(new Insets(0, 0, 0, 0));
			act.setMinimumSize(d);
			act.setPreferredSize(d);
			act.setMaximumSize(d);
			
			if(action == newAction)
			{
				newButton = act;
			}
			
			buttonPanel.add(act);
			buttonPanel.add(Box.createVerticalStrut(5));
		}

		
		buttonPanel.add(Box.createHorizontalGlue());
		return buttonPanel;
	}
	
	public void refreshActions()
	{
		// Edit and delete need a selected entry whose ID is above 1, so the "none" entry (ID -1)
		// can never be edited or removed.
		boolean canDo = shapeList.getModel().getSize() >= 1 && shapeList.getSelectedIndex() != -1 && shapeList.getSelectedValue().getID() > 1;
		
		if(canDo)
		{
			editAction.setEnabled(true);
			deleteAction.setEnabled(true);
		}
		
		else
		{	
			editAction.setEnabled(false);
			deleteAction.setEnabled(false);
		}
	}	

	/**
	 * Needs a selection; it calls toString on the selected value directly.
	 */
	public String getSelected()
	{		
		return shapeList.getSelectedValue().toString();
	}
	
	public void actionPerformed(ActionEvent e)
	{	
		// Chooses the branch by matching the action command against the localized label of each
		// action key.
		if (e.getActionCommand().equals(lang.get("tset.shapes.add"))) 
		{		
			JPopupMenu popup = new JPopupMenu();
			
			JMenuItem menuItem = new JMenuItem(lang.get("tset.shapes.add.box"));
			menuItem.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						//Create Box
						
						int id = Game.getGame().getNextShapeID();
						// The result is kept only when the dialog returns non-null, so cancelling
						// leaves the map and list unchanged; the dialog is disposed in both cases.
						BoxEditorDialog dg = new BoxEditorDialog(new ShapeEntry(id, "", ShapeFactory.createBox(0,0,.5f,.5f)), true);
						
						if(dg.getResult() != null)
						{
							// The same instance goes into the map, keyed by its ID, and into the
							// list, so later in-place edits show up in both.
							Game.getGame().getShapeMap().put(dg.getResult().getID(), dg.getResult());
							
							listModel.addElement(dg.getResult());
							
							ShapeChooserPanel.this.revalidate();
	            			ShapeChooserPanel.this.repaint();
						}
						
						dg.dispose();			
					}
				}
			);	
			
			popup.add(menuItem);
			
			menuItem = new JMenuItem(lang.get("tset.shapes.add.poly"));
			menuItem.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						//Create Polygon
						
						PolygonDef b = new PolygonDef();
						// The starting shape is the triangle (0,0), (0,1), (1,1), which the icon
						// draws as a 40 px right triangle.
						b.addVertex(new Vec2(0,0));
						b.addVertex(new Vec2(0,1));
						b.addVertex(new Vec2(1,1));
						
						Image img = null;

						// The current tile image is passed to the dialog only when a page exists;
						// otherwise img stays null.
						if(page != null)
						{
							img = page.getCurrentTileImage();
						}

						int id = Game.getGame().getNextShapeID();
						PolyEditorDialog dg = new PolyEditorDialog(SW.get(), new ShapeEntry(id, "", b), true, true, img, 120, 120, true);
						
						if(dg.getResult() != null)
						{
							Game.getGame().getShapeMap().put(dg.getResult().getID(), dg.getResult());
							
							listModel.addElement(dg.getResult());
							
							ShapeChooserPanel.this.revalidate();
	            			ShapeChooserPanel.this.repaint();
						}
						
						dg.dispose();			
					}
				}
			);
			
			popup.add(menuItem);
			
			Component c = newButton;
			// Opens the popup directly below the add button, at y equal to the button's height.
			popup.show(c, 0, c.getHeight());
		}
		
		else if (e.getActionCommand().equals(lang.get("tset.shapes.remove"))) 
		{
			// The prompt text is filled in with the selected entry's name.
			if (UI.showYesNoPrompt(lang.get("globals.confirmdelete", new String[] {getSelected() }), "", lang.get("globals.remove"), lang.get("globals.noremove")) == UI.Choice.YES) 
			{
				ShapeEntry se = shapeList.getSelectedValue();
				// The entry is removed from both the map and the list; selecting index 0 then
				// triggers valueChanged, which saves that entry to the working tiles.
				Game.getGame().getShapeMap().remove(se.getID());
				listModel.removeElement(se);
				
				shapeList.setSelectedIndex(0);
			}
		} 
		
		else if (e.getActionCommand().equals(lang.get("tset.shapes.edit"))) 
		{
        	//Edit Shape
        	
        	ShapeEntry copied = shapeList.getSelectedValue().copy();
        	// Edits work on a copy, so the live entry changes only when the dialog returns a
        	// result. The cast needs a PolygonDef, and the "none" entry cannot reach this because
        	// edit is disabled for it.
        	PolygonDef p = (PolygonDef) copied.getShape();
        	PolygonDef c = p;
        	
    		// A four-vertex polygon counts as a box when its edges alternate horizontal and
    		// vertical. For (0,0),(0,1),(1,1),(1,0): v3.y=0=v0.y, v1.x=0=v0.x, v2.y=1=v1.y,
    		// v3.x=1=v2.x. The default triangle has 3 vertices and goes to the polygon editor.
    		boolean isBox = 
    			p.getVertexCount() == 4 &&
    			c.getVertexArray()[3].y == c.getVertexArray()[0].y &&
    			c.getVertexArray()[1].x == c.getVertexArray()[0].x &&
    			c.getVertexArray()[2].y == c.getVertexArray()[1].y &&
    			c.getVertexArray()[3].x == c.getVertexArray()[2].x;
    		
    		if(p.getVertexCount() == 4 && isBox)
    		{
    			BoxEditorDialog dg = new BoxEditorDialog(copied, false);
    			
    			// The result is copied into the existing map entry with set and setName instead of
    			// replacing it, so the list cell and any tile holding that entry see the change.
    			if(dg.getResult() != null)
    			{
    				((PolygonDef)(((ShapeEntry) Game.getGame().getShapeMap().get(dg.getResult().getID())).getShape())).set((PolygonDef) (dg.getResult().getShape()));
    				((ShapeEntry) Game.getGame().getShapeMap().get(dg.getResult().getID())).setName(dg.getResult().getName());
    				
    				revalidate();
        			repaint();
    			}
    			
    			dg.dispose();
    		}
    		
    		else
    		{
    			Image img = null;

				if(page != null)
				{
					img = page.getCurrentTileImage();
				}

    			// The same in-place write-back as the box path, but through the polygon editor
    			// with the tile image as backdrop.
    			PolyEditorDialog dg = new PolyEditorDialog(SW.get(), copied, false, true, img, 120, 120, true);
    			
    			if(dg.getResult() != null)
    			{        				
    				((PolygonDef)(((ShapeEntry) Game.getGame().getShapeMap().get(dg.getResult().getID())).getShape())).set((PolygonDef) (dg.getResult().getShape()));
    				((ShapeEntry) Game.getGame().getShapeMap().get(dg.getResult().getID())).setName(dg.getResult().getName());

					revalidate();
					repaint();
    			}
    			
    			dg.dispose();
    		}
    	}
	}
	
	public void init(FilterableListModel model, HashMap<Integer, ShapeEntry> list)
	{
		// Puts the unfiltered shape list behind the filter field's display model.
		model.setActualModel(listModel);
		
		// Preselects the single tile's current shape; when the tile has none, index 0, the "none"
		// entry, is chosen. A list of tiles starts with nothing selected.
		if(type != null && shapeList.getModel().getSize() > 0 && type.getShape() != null)
		{
			selectShape(type.getShape());
		}
		
		else if(type != null)
		{
			shapeList.setSelectedIndex(0);
		}
	}
	
	/**
	 * List model seeded from a shape map. refresh appends and does not clear what is already
	 * there.
	 */
	private static final class ShapeListModel extends DefaultListModel<ShapeEntry>
	{
		public ShapeListModel(HashMap<Integer, ShapeEntry> shapes)
		{
			super();
			refresh(shapes);
		}
		
		public void refresh(HashMap<Integer, ShapeEntry> shapes)
		{
			// The "none" entry always comes first, with ID -1 and a null shape; save turns
			// choosing it into clearing the tile's shape.
			addElement(new ShapeEntry(-1, lang.get("shape.none"), null));
			
			// Entries follow the HashMap's iteration order, not ID order.
			for(ShapeEntry i : shapes.values())
			{
				addElement(i);
			}
		}
	}
	
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.BG_COLOR);
		panel.setBorder(BorderFactory.createMatteBorder(1,1,1,1, Theme.BORDER_COLOR));
		
		listModel = new ShapeListModel(Game.getGame().getShapeMap());
		GenQuickListFilterField<ShapeEntry> field = new GenQuickListFilterField<ShapeEntry>(listModel);

		field.setMinimumSize(new Dimension(1, 20));
		field.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		field.setBackground(Color.WHITE);
		field.setOpaque(false);

		field.getTextField().setBackground(Color.WHITE);
		field.getTextField().setOpaque(false);
		field.getTextField().setForeground(Color.DARK_GRAY);
		field.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		field.setFromStart(true);

		// The list shows the field's display model, so it holds only the entries the filter text
		// lets through.
		shapeList = new JList<ShapeEntry>(field.getGenDisplayListModel());
		
		shapeList.setCellRenderer(new ShapeItemRenderer());
		shapeList.setBorder(null);
		shapeList.setBackground(Theme.EDITOR_BG_COLOR);

		shapeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With HORIZONTAL_WRAP and a visible row count of -1, the fixed 92 px cells flow into as
		// many columns as the width allows. Horizontal scrolling is turned off, so overflow
		// scrolls vertically.
		shapeList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		shapeList.setFixedCellWidth(ITEM_WIDTH);
		shapeList.setFixedCellHeight(ITEM_HEIGHT);
		shapeList.setVisibleRowCount(-1);

		JScrollPane scroller = UI.createScrollPane(shapeList);
		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add(scroller, BorderLayout.CENTER);
		// Runs before the selection listener is added, so the initial preselection does not call
		// save or mark the page dirty.
		init(field.getDisplayListModel(), Game.getGame().getShapeMap());
		
		shapeList.addListSelectionListener(this);
		
		RoundedPanel roundedPanel = new RoundedPanel(0);
		roundedPanel.setMaximumSize(new Dimension(100, 20));
		roundedPanel.setBackground(Color.WHITE);
		roundedPanel.setLayout(new BorderLayout());
		roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 8));
		roundedPanel.add(field, BorderLayout.CENTER);

		PaintPanel topPanel = UI.createButtonPanel
		(
			BorderFactory.createEmptyBorder(2, 2, 2, 5)
		);
		
		topPanel.add(Box.createVerticalStrut(25));
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(roundedPanel);
		
		return panel;
	}

	public void valueChanged(ListSelectionEvent e) 
	{
		// Only final selection events are acted on. An empty selection is pushed back to the first
		// shown entry, which fires this method again and then saves.
		if(!e.getValueIsAdjusting())
		{
			if(shapeList.getSelectedIndex() == -1)
			{
				shapeList.setSelectedIndex(0);
			}
			
			else
			{
				save();
			}
		}
		
		// Runs on every event, including adjusting ones, so the edit and delete buttons follow the
		// selection.
		refreshActions();
	}
	
	public void save()
	{
		// Needs a selection; every branch below dereferences it.
		ShapeEntry shape = shapeList.getSelectedValue();

		if(workingModel instanceof EditableTile)
		{
			// A null-shape entry is stored as null rather than as the "none" entry itself.
			if(shape.getShape() == null)
			{
				((EditableTile)workingModel).setShape(null);
			}
			
			else
			{
				((EditableTile)workingModel).setShape(shape);
			}
		}
		
		else
		{
			// Any working model that is not a single tile is treated as a list of tiles, each of
			// which gets the same entry instance.
			ArrayList<EditableTile> list = (ArrayList<EditableTile>) workingModel;
			
			for(EditableTile tile : list)
			{
				if(shape.getShape() == null)
				{
					tile.setShape(null);
				}
				
				else
				{
					tile.setShape(shape);
				}
			}
		}
		
		// Only the tile grid is repainted, and only when it shows shapes; the page is marked dirty
		// in both cases.
		TileGrid display = page.getMainPanel().getDataPanel();

		if(display.drawsShapes())
		{
			display.repaint();
		}
		
		page.setDirty();
	}

	/**
	 * Walks the unfiltered model, counting positions, and selects each entry equal to s. If
	 * several match, the last one stays selected.
	 */
	private void selectShape(ShapeEntry s)
	{
		int i = 0;
		
		Enumeration<?> e = listModel.elements();
		
		while(e.hasMoreElements())
		{
			Object o = e.nextElement();
			
			if(o != null)
			{
				ShapeEntry ds = (ShapeEntry) o;
				
				if(ds.equals(s))
				{
					shapeList.setSelectedIndex(i);
				}
			}
			
			// Also advances past null elements, so i stays aligned with model positions.
			i++;
		}
	}
	
	/**
	 * Draws a 60x60 preview tile for one shape entry; the renderer creates a new one for each cell
	 * it paints.
	 */
	private static final class ShapeIcon implements Icon
	{
		private final ShapeEntry shape;
		/**
		 * Set by the renderer before painting; when true, the icon adds a highlight behind its
		 * frame.
		 */
		private boolean selected;
		
		private static final int BORDER_THICKNESS = 2;
		private static final int DEFAULT_WIDTH = 60;
		private static final int DEFAULT_HEIGHT = 60;
		
		public ShapeIcon(ShapeEntry shape)
		{
			this.shape = shape;
		}

		public int getIconHeight()
		{
			return DEFAULT_HEIGHT;
		}

		public int getIconWidth()
		{
			return DEFAULT_WIDTH;
		}
	
		public void paintIcon(Component c, Graphics g, int x, int y) 
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			int width = DEFAULT_WIDTH;
			int height = DEFAULT_HEIGHT;

			g.translate(x, y);

			if(selected)
			{
				// The highlight fills the whole 60x60 area, so it shows as a ring around the inset
				// frame.
				g.setColor(new Color(220, 155, 55));
				g.fillRoundRect(0, 0, width, height, 15, 15);
			}

			g.setColor(new Color(50, 50, 50));
			// The dark frame is inset by 3 px, covering 3..57 (54 px); the gray face below is
			// inset by 4 px, covering 4..56 (52 px).
			g.fillRoundRect(BORDER_THICKNESS + 1, BORDER_THICKNESS + 1, width - (BORDER_THICKNESS*2) - 2, height - (BORDER_THICKNESS*2) - 2, 15, 15);
			
			g.setColor(Color.GRAY);
			g.fillRoundRect(BORDER_THICKNESS + 2, BORDER_THICKNESS + 2, width - (BORDER_THICKNESS*2) - 4, height - (BORDER_THICKNESS*2) - 4, 15, 15);
			
			// Shape coordinates start 10 px in, leaving a 40 px drawing area for unit-scale
			// shapes.
			g.translate(10, 10);
			
			if(shape.getShape() != null)
			{
				ShapeDef bounds = shape.getShape();
				g.setColor(Color.ORANGE);
	
				if(bounds instanceof PolygonDef)
				{
					Vec2[] verts = ((PolygonDef)bounds).getVertexArray();
					
					int[] xp = new int[verts.length];
					int[] yp = new int[verts.length];
					
					for(int i=0; i < verts.length; i++)
					{
						// Vertices are scaled by 40 and truncated, so (1,1) maps to (40,40) and
						// 0.5 to 20. Shapes that are not polygons draw nothing.
						xp[i] = (int)(verts[i].x * 40);
						yp[i] = (int)(verts[i].y * 40);
					}
					
					g.fillPolygon(xp, yp, verts.length);
				}
			}
			
			else
			{
				// The null-shape "none" entry is drawn as a crossed 40 px square.
				g.setColor(Color.LIGHT_GRAY);
				g.drawRect(0, 0, 40, 40);
				g.drawLine(0, 0, 40, 40);
				g.drawLine(40, 0, 0, 40);
			}
			
			// Both translations are undone so the Graphics origin is returned as it was received.
			g.translate(-10, -10);
			
			g.translate(-x, -y);
		}
	}

	private static final class ShapeItemRenderer extends JLabel implements ListCellRenderer<ShapeEntry>
	{
		public ShapeItemRenderer()
		{
			super();
			
			setOpaque(false);
			
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			
			setForeground(Color.WHITE);
		}
		
		public Component getListCellRendererComponent
		(
			JList<? extends ShapeEntry> list,
			ShapeEntry s,
			int index,
			boolean isSelected,
			boolean cellHasFocus
		)
		{
			// Each call builds a fresh icon and sets its selected flag directly, so the highlight
			// follows the current selection.
			ShapeIcon icon = new ShapeIcon(s);
			icon.selected = isSelected;
			setIcon(icon);
			// A null name shows as "-"; otherwise the name is replaced by a bold HTML version.
			setText(s.getName() != null ? s.getName() : "-");
			
			if(s.getName() != null)
			{
				setText(new HTML(s.getName()).bold().wrap());
			}
			
			return this;
		}
	}
}

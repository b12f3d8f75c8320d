/*
 * Builds the tileset editor's grid view, with lettered column labels along the top, numbered row
 * labels down the left and the tile grid in the centre. Pressing on a column or row label opens a
 * popup of add, delete and duplicate actions. Opening the popup stores that label's zero-based
 * index in actionValue, and actionPerformed later passes that index to the tileset model. After
 * each edit, refresh rebuilds the labels and the grid, re-enables or disables the delete actions,
 * marks the document dirty and rewrites the page's detail text.
 */
package callera.sw.editors.tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableTileset;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.MenuHelper;

public class TileGridContainer extends JPanel implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();

	private SAction addColBefore;
	private SAction addColAfter;
	private SAction deleteCol;
	private SAction duplicateCol;
	
	private SAction addRowBefore;
	private SAction addRowAfter;
	private SAction deleteRow;
	private SAction duplicateRow;

	private final TilesetPage page;
	private final TilesetTab tab;

	private final EditableTileset workingModel;
	
	private ColumnPanel colPanel;
	private RowPanel rowPanel;
	
	private TileGrid dataPanel;
	/**
	 * Zero-based index of the column or row whose label last opened a popup, or -1 before any
	 * popup has opened; one field serves all labels, so the most recently opened popup decides
	 * which index an action uses.
	 */
	private int actionValue = -1;
	
	public TileGridContainer(TilesetPage page, TilesetTab tab, EditableTileset tileset)
	{
		this.page = page;
		this.tab = tab;
		workingModel = tileset;
		
		// Must run before the panels are built, because every RolloverLabel adds menu items made
		// from these action fields.
		initActions();
		
		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);

		// The column panel is built before the data panel, so its first sizing finds dataPanel
		// null and uses a scale of 1; the refresh call at the end of the constructor resizes it
		// with the real zoom scale.
		add(createColumnPanel(), BorderLayout.NORTH);
		add(createDataPanel(), BorderLayout.CENTER); 
		add(createRowPanel(), BorderLayout.WEST);
		
		refresh();
	}
	
	public void initActions()
	{		
		//----------------------------------------------------------
		
		addColBefore = Actions.getAction("tset.col.add.before").getCopy();
		addColAfter = Actions.getAction("tset.col.add.after").getCopy();
		deleteCol = Actions.getAction("tset.col.delete").getCopy();
		duplicateCol = Actions.getAction("tset.col.duplicate").getCopy();
		
		// Every action routes back to actionPerformed here, which uses actionValue to pick the
		// column or row.
		addColBefore.setListener(this);
		addColAfter.setListener(this);
		deleteCol.setListener(this);
		duplicateCol.setListener(this);
		
		//----------------------------------------------------------
		
		addRowBefore = Actions.getAction("tset.row.add.before").getCopy();
		addRowAfter = Actions.getAction("tset.row.add.after").getCopy();
		deleteRow = Actions.getAction("tset.row.delete").getCopy();
		duplicateRow = Actions.getAction("tset.row.duplicate").getCopy();
		
		addRowBefore.setListener(this);
		addRowAfter.setListener(this);
		deleteRow.setListener(this);
		duplicateRow.setListener(this);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Commands are compared against the language pack's translated text for each key, so a
		// command that matches none of them does nothing.
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("tset.col.add.before")))
		{
			workingModel.addColumnBefore(actionValue);
			refresh();
            
            // Called after refresh, which has already marked the document dirty through setDirty,
            // so the model is flagged for writing as well.
            workingModel.markAsMustWrite();
		}
		
		else if(msg.equals(lang.get("tset.col.add.after")))
		{			
			workingModel.addColumnAfter(actionValue);
			refresh();
            
            workingModel.markAsMustWrite();
		}
		
		else if(msg.equals(lang.get("tset.row.add.before")))
		{
			workingModel.addRowBefore(actionValue);
			refresh();

			workingModel.markAsMustWrite();
		}

		else if(msg.equals(lang.get("tset.row.add.after")))
		{
			workingModel.addRowAfter(actionValue);
			refresh();
            
            workingModel.markAsMustWrite();
		}
		
		else if(msg.equals(lang.get("tset.col.delete")))
		{
			// Only reachable while there are at least two columns, because refreshActions disables
			// deleteCol at one column or fewer.
			workingModel.removeColumn(actionValue);
			refresh();
            
            workingModel.markAsMustWrite();
		}
		
		else if(msg.equals(lang.get("tset.row.delete")))
		{
			workingModel.removeRow(actionValue);
			refresh();
            
            workingModel.markAsMustWrite();
		}
		
		else if(msg.equals(lang.get("tset.col.duplicate")))
		{
			workingModel.copyColumn(actionValue);
			refresh();
            
            workingModel.markAsMustWrite();
		}
	
		else if(msg.equals(lang.get("tset.row.duplicate")))
		{
			workingModel.copyRow(actionValue);
			refresh();
            
            workingModel.markAsMustWrite();
		}
	}

	public void setDirty()
	{
		tab.getDocument().markAsDirty();
	}

	public EditableTileset getWorkingModel()
	{
		return workingModel;
	}

	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}

	public TileGrid getDataPanel()
	{
		return dataPanel;
	}
			
	public ColumnPanel createColumnPanel()
	{
		// Stores the panel in its field as it returns it, so refresh can reach the same instance
		// that was added to the layout.
		return colPanel = new ColumnPanel();
	}
	
	public RowPanel createRowPanel()
	{
		return rowPanel = new RowPanel();		
	}
	
	public TileGrid createDataPanel()
	{
		return dataPanel = new TileGrid(page, workingModel);
	}
	
	/**
	 * Rebuilds only the header labels; unlike refresh, it leaves the grid, the actions, the dirty
	 * flag and the page text untouched.
	 */
	public void refreshPanels()
	{
		colPanel.refresh();
		rowPanel.refresh();
		
		revalidate();
		repaint();
	}
	
	/**
	 * Also runs at the end of the constructor, so building the container marks the document dirty.
	 */
	public void refresh()
	{
		colPanel.refresh();
		rowPanel.refresh();
		dataPanel.refresh();
		
		revalidate();
		repaint();
		
		refreshActions();

		setDirty();
		
		// Fills three detail lines: the tile count, then the frames down and across, then the tile
		// width and height.
		page.setLabelText(
			lang.get("tset.details1", new String[] { String.valueOf(workingModel.getTiles().size()) }),
			lang.get("tset.details2", new String[] { String.valueOf(workingModel.getFramesDown()), String.valueOf(workingModel.getFramesAcross()) }),
			lang.get("tset.details3", new String[] { String.valueOf(workingModel.getTileWidth()), String.valueOf(workingModel.getTileHeight()) })
		);
	}
	
	public void refreshActions()
	{
		// Disabling deletion at one column, and at one row below, keeps the tileset from being
		// reduced to zero columns or rows through these menus.
		if(workingModel.getFramesAcross() <= 1)
		{
			deleteCol.setEnabled(false);
		}
		
		else
		{
			deleteCol.setEnabled(true);
		}
			
		if(workingModel.getFramesDown() <= 1)
		{
			deleteRow.setEnabled(false);
		}
		
		else
		{
			deleteRow.setEnabled(true);
		}		
	}
	
	//------------------------------------------------
	
	private final class ColumnPanel extends JPanel
	{
		public ColumnPanel()
		{
			refresh();
		}
		
		public void refresh()
		{
			// Drops the old labels and rebuilds them for the current column count, so added or
			// removed columns show up.
			removeAll();

			setBackground(Theme.BG_COLOR);
			// One row with as many columns as there are labels.
			setLayout(new GridLayout(1, 0));
			setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.LIGHT_BG_COLOR));
				
			//------------------------
			
			add(createEntry("", -1));
			
			// The blank first entry is the corner cell above the row labels; its value of -1 means
			// it gets no hover or popup listeners.
			for(int i = 0; i < workingModel.getFramesAcross(); i++)
			{
				// Adding 65 turns index 0 into 'A' and 2 into 'C'; indices past 25 run beyond 'Z'
				// into other characters.
				char c = (char) (i + 65);
				
				add(createEntry(c + "", i));
			}
			
			//------------------------
			
			float scale = dataPanel != null ? dataPanel.getZoomScale() : 1;
			
			// Width covers every column plus the corner cell. For example, 16-pixel tiles, 4
			// columns and a zoom of 2 give 16*5*2+1 = 161 pixels wide and 16*2+1 = 33 pixels high.
			Dimension d = new Dimension
			(
				(int) (workingModel.getTileWidth() * (workingModel.getFramesAcross() + 1) * scale) + 1,
				(int) (workingModel.getTileHeight() * scale) + 1
			);

			// Setting preferred, minimum and maximum to one size keeps the strip from stretching
			// with the container.
			setPreferredSize(d);
			setMinimumSize(d);
			setMaximumSize(d);
		}
		
		public JLabel createEntry(String s, int val)
		{
			JLabel l = new RolloverLabel(s, true, val);
			
			l.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Theme.LIGHT_BG_COLOR));
			l.setForeground(Theme.TEXT_COLOR.darker().darker());
			l.setHorizontalTextPosition(JLabel.CENTER);
			l.setHorizontalAlignment(JLabel.CENTER);			
			l.setFont(Fonts.getNormalFont());
				
			float scale = dataPanel != null ? dataPanel.getZoomScale() : 1;
			
			Dimension d = new Dimension
			(
				(int) (workingModel.getTileWidth() * scale),
				(int) (workingModel.getTileHeight() * scale)
			);
				
			l.setPreferredSize(d);
			l.setMinimumSize(d);
			l.setMaximumSize(d);	
			
			return l;
		}
	}
	
	private final class RowPanel extends JPanel
	{
		public RowPanel()
		{
			refresh();
		}
		
		public void refresh()
		{
			removeAll();
			
			setBackground(Theme.BG_COLOR);
			// One column with as many rows as needed; no fixed size is set here, so each label's
			// preferred size determines the height.
			setLayout(new GridLayout(0, 1));
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LIGHT_BG_COLOR));

			for(int i = 0; i < workingModel.getFramesDown(); i++)
			{
				// Row labels count from 1, while the stored value stays the zero-based row index
				// used by the model.
				add(createEntry((i + 1) + "", i));
			}
		}
		
		public JLabel createEntry(String s, int val)
		{
			JLabel l = new RolloverLabel(s, false, val);
			
			l.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Theme.LIGHT_BG_COLOR));
			l.setForeground(Theme.TEXT_COLOR.darker().darker());
			l.setHorizontalTextPosition(JLabel.CENTER);
			l.setHorizontalAlignment(JLabel.CENTER);			
			l.setFont(Fonts.getNormalFont());
				
			float scale = dataPanel != null ? dataPanel.getZoomScale() : 1;
			
			Dimension d = new Dimension
			(
				(int) (workingModel.getTileWidth() * scale),
				(int) (workingModel.getTileHeight() * scale)
			);
				
			l.setPreferredSize(d);
			l.setMinimumSize(d);
			l.setMaximumSize(d);	
			
			return l;
		}
	}
	
	private final class RolloverLabel extends JLabel
	{
		private boolean mouseOver = false;
		private boolean popupShowing = false;
		
		public RolloverLabel(String s, boolean isCol, int val)
		{
			super(s);

			// Only real column or row labels highlight on hover; the corner cell, whose value is
			// -1, stays plain.
			if(val >= 0)
			{
				addMouseListener(new MouseAdapter()
				{		
					@Override public void mouseEntered(MouseEvent e)
					{
						mouseOver = true;
						repaint();
					}
					
					@Override public void mouseExited(MouseEvent e)
					{
						mouseOver = false;
						repaint();
					}	
				});
			}
			
			final JLabel self = this;
			// A popup is built for every label, but it is shown only where the PopupListener below
			// is attached.
			JPopupMenu popup = new JPopupMenu();
			popup.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
				{
					// Runs before the user can choose an item, so actionValue already holds this
					// label's index when actionPerformed fires.
					actionValue = val;
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
				{
					// Clearing the flag and repainting removes the highlight once the menu closes.
					popupShowing = false;
					repaint();
				}

				public void popupMenuCanceled(PopupMenuEvent e)
				{
					popupShowing = false;
					repaint();
				}
			});
				
			if(isCol)
			{
				mountColumnMenu(popup);
			}
			
			else
			{
				mountRowMenu(popup);
			}
			
			class PopupListener extends MouseAdapter 
			{				
				/**
				 * Any mouse button press opens the menu. The flag is set first so the label stays
				 * highlighted while the menu is open, even after the pointer leaves it.
				 */
				public void mousePressed(MouseEvent e)
				{
					popupShowing = true;
					popup.show(self, e.getX(), e.getY());
				}					
			}
			
			if(val >= 0)
			{
				addMouseListener(new PopupListener());
			}
		}

		public void mountColumnMenu(JPopupMenu editMenu)
		{
			editMenu.add(MenuHelper.createMenuItem(addColBefore));
			editMenu.add(MenuHelper.createMenuItem(addColAfter));
			editMenu.addSeparator();
			editMenu.add(MenuHelper.createMenuItem(deleteCol));
			editMenu.addSeparator();
			editMenu.add(MenuHelper.createMenuItem(duplicateCol));			
		}
		
		public void mountRowMenu(JPopupMenu editMenu)
		{
			editMenu.add(MenuHelper.createMenuItem(addRowBefore));
			editMenu.add(MenuHelper.createMenuItem(addRowAfter));
			editMenu.addSeparator();
			editMenu.add(MenuHelper.createMenuItem(deleteRow));
			editMenu.addSeparator();
			editMenu.add(MenuHelper.createMenuItem(duplicateRow));			
		}
		
		public void paintComponent(Graphics g)
		{
			// With no hover and no open menu, normal label painting is enough.
			if(!mouseOver && !popupShowing)
			{
				super.paintComponent(g);
				return;
			}
			
			// Painting on a copy keeps the paint setting off the original graphics; the copy is
			// disposed once the fill is done.
			Graphics2D g2d = (Graphics2D) g.create();

			// The gradient runs from the top edge to the bottom edge and is cyclic.
			GradientPaint p = new GradientPaint(
				0, 0, Theme.BUTTON_BAR_START,
				0, getHeight(), Theme.BUTTON_BAR_END,
				true 
			);
			
            g2d.setPaint(p);
			g2d.fillRect(0, 0, getWidth(), getHeight());            
            
            g2d.dispose();
            
			// The foreground is swapped only while the text is drawn on the gradient, then
			// restored, so the label keeps its normal colour.
			Color c = getForeground();
            setForeground(Theme.BG_COLOR.darker());
			super.paintComponent(g);
			setForeground(c);
		}
	}
}

/*
 * Displays an animation's frames as a reorderable list of thumbnails, and paints a dashed "create
 * new" box after the last cell; clicking that box asks the ButtonBarHandler to import a strip. The
 * list model is a snapshot of the animation's X1 frames, and each reorder, drop or removal in the
 * list is repeated on every enabled project scale of the EditableAnimation and marks the document
 * dirty. Key shortcuts (delete, copy, paste) and selection changes are forwarded to the handler.
 */
package callera.sw.editors.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.Frame;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarHandler;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.gfx.PaintUtil;
import callera.sw.util.list.ReorderableList;
import callera.thirdparty.misc.comp.FileDrop;

@SuppressWarnings("serial")
public final class AnimationEditor extends ReorderableList<Frame> implements ListSelectionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Corner arc and inset sizes in pixels, shared by the "create new" box geometry and the frame
	 * icon painting.
	 */
	private static final int ARC_SIZE = 15;
	private static final int BORDER = 3;
	private static final int OUTER_BORDER = 5;
	private static final int INNER_BORDER = 4;

	/**
	 * The same CustomModel instance that refresh() installs with setModel, kept typed so removals
	 * can call remove(index).
	 */
	private CustomModel listModel;	
	private EditableAnimation model;
	private ButtonBarHandler handler;
	
	/**
	 * Cell size including 7 px of padding; the constructor overwrites these starting values.
	 */
	private int defaultWidth = 96;
	private int defaultHeight = 88;
	
	private CalleraDoc doc;
	
	/**
	 * True while the pointer is over the "create new" box; chooses that box's fill colour in
	 * paintComponent.
	 */
	private boolean overCreateNew = false;
	
	public AnimationEditor(CalleraDoc doc, ButtonBarHandler handler, EditableAnimation model)
	{
		this(doc, handler, model, 96, 88);
	}
	
	public AnimationEditor(CalleraDoc doc, ButtonBarHandler handler, EditableAnimation model, int itemWidth, int itemHeight)
	{
		// Cells are 7 px larger than the item size on each axis, so the default 96x88 gives 103x95
		// cells.
		super(itemWidth + 7, itemHeight + 7, itemWidth, itemHeight);
		defaultWidth = itemWidth + 7;
		defaultHeight = itemHeight + 7;
		
		this.doc = doc;
		this.model = model;
		
		// Runs before the renderer is installed, so the list model and preferred size exist from
		// the start.
		refresh();						
		
		setCellRenderer(new CustomRenderer());
		setBorder(BorderFactory.createEmptyBorder(OUTER_BORDER, OUTER_BORDER, OUTER_BORDER, OUTER_BORDER));
		setBackground(Theme.EDITOR_BG_COLOR);
		setOpaque(true);
		addListSelectionListener(this);		
		
		// Dropped files go to the application's drop handling with this editor as target; dropped
		// strings are ignored.
		new FileDrop(this, getBorder(), true, new FileDrop.Listener()
		{
			public void filesDropped(File[] files)
			{
				SW.get().handleDrop(AnimationEditor.this, files);
			}
			
			public void stringDropped(String data, String target)
			{
				
			}
		});
		
		this.handler = handler;
		addMouseListener(handler);	
		
		// Delete and Backspace both remove frames, but only while the list has focus; copy and
		// paste below use the platform menu shortcut and fire anywhere in the focused window.
		registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{									
				handler.removeFrames();				
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);	
				
		registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{									
				handler.removeFrames();				
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
				
		registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{							
				// Copy is skipped when nothing is selected, so the handler is never asked to copy
				// without a current frame.
				if(getSelectedIndex() != -1)
				{
					handler.copyImage();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);		
				
		registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{							
				handler.pasteImage();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// Only the box area is repainted on each move, so hover feedback stays cheap.
				Rectangle r = getCreateNewBounds();
				overCreateNew = r.contains(new Point(e.getX(), e.getY()));
				
				repaint(r);
			}
		});
		
		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent e)
			{
				overCreateNew = false;
				repaint();
			}
			
			// This listener only tests the box; the handler registered above receives the same
			// presses too.
			public void mousePressed(MouseEvent e)
			{
				Rectangle r = getCreateNewBounds();
				
				if(r.contains(new Point(e.getX(), e.getY())))
				{
					handler.importStrip();
				}														
			}			
		});		
	}		
	
	public void dispose()
	{
		super.dispose();
		
		removeListSelectionListener(this);
		listModel.clear();
		listModel = null;
		model = null;
		handler = null;
		doc = null;
		
		removeAll();
		setVisible(false);
	}
	
	/**
	 * Places the box one cell to the right of the last cell. With 103x95 cells, w=97 and h=89, so
	 * x = p.x+104 and y = p.y+3. With an empty list the box is pulled back by one cell, to
	 * (1,-92). If the box does not fit inside the component's bounds, it wraps to the left edge,
	 * 12 px below its own height: from (1,-92) it goes to (5,9).
	 */
	private Rectangle getCreateNewBounds()
	{
		Point p = indexToLocation(getModel().getSize() - 1);
		
		if(p == null || getModel().getSize() == 0)
		{
			p = new Point(0, 0);
		}
		
		
		int w = getFixedCellWidth() - (BORDER * 2);
		int h = getFixedCellHeight() - (BORDER * 2);
		
		int x = p.x + w + BORDER + INNER_BORDER;
		int y = p.y + BORDER;
		
		if(getModel().getSize() == 0)
		{
			x -= getFixedCellWidth();
			y -= getFixedCellHeight();
		}
		
		Rectangle r = new Rectangle(x, y, w, h);
		
		if(!getBounds().contains(r))
		{
			r.x = OUTER_BORDER;
			r.y += 12 + h;
		}
		
		return r;
	}
	
	public void paintComponent(Graphics g)
	{	
		super.paintComponent(g);	
		
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);	
		
		Rectangle r = getCreateNewBounds();			
		
		Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, ARC_SIZE, new float[]{7, 7}, 1.5f);		
		g2d.setStroke(stroke);	
		
		// The hover state only changes the fill; the dashed outline is always the same light
		// colour.
		if(overCreateNew)
		{
			g2d.setColor(Theme.BG_COLOR);
		}
		
		else
		{
			g2d.setColor(Theme.EDITOR_BG_COLOR);
		}
								
		g2d.fillRoundRect(r.x , r.y, r.width, r.height, ARC_SIZE, ARC_SIZE);
		
		g2d.setColor(Theme.LIGHT_BG_COLOR.brighter());
		g2d.drawRoundRect(r.x , r.y, r.width, r.height, ARC_SIZE, ARC_SIZE);
		
		// This off-screen graphics is used only to measure the wrapped text height and is disposed
		// at once.
		Graphics temp = createImage(r.width, r.height).getGraphics();
		int textHeight = PaintUtil.print(temp, lang.get("sprite.anim.empty"), 10, 10, iconWidth);
		temp.dispose();
		
		// The text is moved to the box's left inset and centred vertically, then raised by 6 px.
		g2d.translate(r.x + OUTER_BORDER, r.y + r.height/2 - textHeight/2 - 6);

		PaintUtil.print(g2d, lang.get("sprite.anim.empty"), 10, 10, iconWidth);
	}
		
	/**
	 * Copies the X1 frames once; later changes to the EditableAnimation only appear after
	 * refresh() rebuilds it.
	 */
	private static final class CustomModel extends DefaultListModel<Frame>
	{	
		public CustomModel(EditableAnimation model)
		{
			for(Frame frame : model.getImages(Game.Scale.X1))
			{
				addElement(frame);
			}
		}
	}
	
	/**
	 * Swaps the selected frame with the one before it and moves the selection along with it.
	 * finishMoveFrame then gets the frame's former index.
	 */
	public void moveBack()
	{
		int pos = getSelectedIndex();
		
		if(pos != -1)
		{
			CustomModel model = ((CustomModel)getModel());				
			
			Frame before = model.getElementAt(getSelectedIndex() - 1);			
			Frame curr = model.getElementAt(getSelectedIndex());
			
			model.setElementAt(before, getSelectedIndex());
			model.setElementAt(curr, getSelectedIndex() - 1);
			
			setSelectedIndex(getSelectedIndex() - 1);
			
			finishMoveFrame(getSelectedIndex() + 1);
		}
	}
	
	public void moveForward()
	{
		int pos = getSelectedIndex();
		
		if(pos != -1)
		{
			CustomModel model = ((CustomModel)getModel());				
			
			Frame after = model.getElementAt(getSelectedIndex() + 1);
			Frame curr = model.getElementAt(getSelectedIndex());
			
			model.setElementAt(after, getSelectedIndex());
			model.setElementAt(curr, getSelectedIndex() + 1);
			
			setSelectedIndex(getSelectedIndex() + 1);
			
			finishMoveFrame(getSelectedIndex() - 1);
		}
	}
	
	/**
	 * Repeats a one-step swap on every enabled scale. With frames A,B,C and C selected, moveBack
	 * shows A,C,B with index 1 selected; here the frame at 1 (B) is removed, giving A,C, and
	 * reinserted at 2, giving A,C,B.
	 */
	private void finishMoveFrame(int oldIndex)
	{
		for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			Frame f = model.removeFrame(getSelectedIndex(), scale);
			model.addFrame(f, oldIndex, scale);
		}
		
		doc.markAsDirty();
	}
	
	/**
	 * Finds the frame's index at the default scale and rescales its image from the default scale
	 * to the given scale. The result replaces the image of the frame at that index for the given
	 * scale, but only if that scale has a frame there.
	 */
	public void refreshPageForScale(Frame frame, Game.Scale scale)
	{
		Game.Scale defaultScale = Game.getGame().projectScales.getScaleIfEnabled(Session.instance().getDefaultScale());
		int index = model.indexOf(frame, defaultScale);
		
		//Take the default scale image and rescale it
		Image img = frame.getImage();
		
		if(model.getFrame(index, scale) != null)
		{
			BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, defaultScale);
			model.getFrame(index, scale).setImage(scaledImage);
		}
	}
	
	/**
	 * Rebuilds the list from the animation and selects the first frame if there is one. The height
	 * leaves one spare row plus 50 px for the "create new" box; three frames with 95 px cells give
	 * 3*95+95+50 = 430.
	 */
	public void refresh()
	{
		setModel(listModel = new CustomModel(model));
		
		if(getModel().getSize() > 0)
		{
			setSelectedIndex(0);
		}
				
		setPreferredSize(new Dimension(getPreferredSize().width, getModel().getSize() * defaultHeight + defaultHeight + 50));		
	}
	
	/**
	 * Each selected frame is found by its X1 index, so removals shift later indices before the
	 * next lookup.
	 */
	public void removeSelectedImages()
	{
		for(Frame frame : getSelectedValuesList())
		{
			removeImage(frame);			
		}
	}
	
	private void removeImage(Frame f)
	{
		int index = model.indexOf(f, Game.Scale.X1);
		removeImage(index);
	}
	
	/**
	 * Removes the index from the list and from every enabled scale, then selects the previous
	 * frame, or the first frame when index 0 was removed. Nothing happens for -1.
	 */
	private void removeImage(int index)
	{
		if(index != -1)
		{		
			doc.markAsDirty();
			
			listModel.remove(index);
			
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				model.removeImage(index, scale);
			}
			
			if(listModel.getSize() > 0)
			{
				if(index > 0)
				{
					setSelectedIndex(index - 1);
				}
				
				else
				{
					setSelectedIndex(0);
				}
			}
		}
	}
			
	public void valueChanged(ListSelectionEvent e)
	{
		handler.refreshButtonStates();
	}
	
	/**
	 * The superclass performs the visible move and sets dropped, draggedIndex and dropIndex; the
	 * same move is then repeated on each enabled scale.
	 */
	public void drop(DropTargetDropEvent e)
	{
		super.drop(e);
			
		if(dropped)
		{
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				Frame f = model.removeFrame(draggedIndex, scale);
				model.addFrame(f, dropIndex, scale);
			}
			
			doc.markAsDirty();
		}		
	}
	
	public ButtonBarHandler getHandler()
	{
		return handler;
	}
	
	/**
	 * The renderer reuses a single instance, overwriting image, index, duration and selection
	 * before each cell is painted.
	 */
	private final class CustomIcon implements Icon
	{		
		private static final int BORDER_THICKNESS = 2;
		
		private Image img;
		private int duration;
		private boolean selected;
		
		private final int width;
		private final int height;
		
		private int index;
		
		public CustomIcon()
		{
			this(true, defaultWidth, defaultHeight);
		}
		
		public CustomIcon(boolean selected, int width, int height)
		{
			this.selected = selected;
			this.width = width;
			this.height = height;
		}
		
		public int getIconHeight()
		{
			return height;
		}

		public int getIconWidth()
		{
			return width;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			// Painting uses the editor's cell height rather than the icon's own height field.
			int height = defaultHeight;			
			
			// Selected cells get an orange rounded backing, then a dark panel, then a grey inner
			// panel inset by INNER_BORDER.
			if(selected)
			{
				g.setColor(new Color(220, 155, 55));
				g.fillRoundRect(0, 0, width, height, 15, 15);					
			}
			
			g.setColor(new Color(50, 50, 50));
			g.fillRoundRect(BORDER, BORDER, width - INNER_BORDER - BORDER_THICKNESS, height - INNER_BORDER - BORDER_THICKNESS, 15, 15);						
			
			g.setColor(Color.GRAY);
			g.fillRoundRect(INNER_BORDER, INNER_BORDER, width - INNER_BORDER - INNER_BORDER, height - INNER_BORDER - INNER_BORDER, 15, 15);						
			
			if(img != null)
			{
				// The image is centred and raised 6 px. Below it, the frame index is drawn at the
				// bottom left and the localised duration is right-aligned 7 px from the cell edge.
				g.drawImage(img, (width - img.getWidth(null)) / 2, -6 + (height - img.getHeight(null)) / 2 , null);			
				
				g.setColor(Theme.TEXT_COLOR);						
				
				g.drawString(String.valueOf(index), 8, defaultHeight - 7);
				
				String dur = lang.get("sprite.anim.duration", new String[] {String.valueOf(duration)});
				int durSize = g.getFontMetrics().stringWidth(dur);
				
				g.setColor(Theme.TEXT_COLOR);				
				g.drawString(dur, defaultWidth - 7 - durSize , defaultHeight - 7);
			}					
		}		
	}
	
	private final class CustomRenderer extends ReorderableListCellRenderer
	{		
		private final CustomIcon icon = new CustomIcon();
		
		public CustomRenderer()
		{
			setOpaque(false);
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setForeground(Theme.TEXT_COLOR);
		}
		
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if(index != -1)
			{
				Frame frame = (Frame)value;
				icon.selected = showSelected;
				icon.img = frame.getImage();
				icon.index = index;
				icon.duration = frame.getDuration();
				
				// Thumbnails are 25 px smaller than the icon but never under 25 px; a 103x95 icon
				// gives 78x70. The image is downsized again on every render call.
				int thumbWidth = Math.max(25, icon.width - 25);
				int thumbHeight = Math.max(25, icon.height - 25);
				
				icon.img = ImageUtil.downsize(icon.img, thumbWidth, thumbHeight);
				
				setIcon(icon);				
			}
			
			setOpaque(false);
			
			return this;			
		}				
	}	
}

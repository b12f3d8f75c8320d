/*
 * Shows the game's actor types as a wrapping grid of icon tiles with names, and paints a dashed
 * create-new tile after the last cell. The list displays the filter field's display model, while
 * setFilter collects the matching actor types and passes them to CustomModel.refresh. Selecting an
 * item builds an ActorBrush, hands it to the parent palette and switches the palette to the pencil
 * tool. A double click or the popup's edit item opens the selected actor in the workspace, and a
 * press inside the create-new tile asks the app for a new actor and refreshes the palette. As an
 * Animated listener it repaints on every tick and unregisters from the AnimationManager when the
 * animation ends.
 */
package callera.sw.editors.scene.palette;

import java.awt.AWTException;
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
import java.awt.Robot;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.sprite.Animated;
import callera.sw.SW;
import callera.sw.actions.AnimationManager;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.gfx.PaintUtil;

public final class ActorPanel
    extends JList<IActorType>
    implements MouseListener, ListSelectionListener, Animated
{
    private static final Logger log = Logger.getLogger(ActorPanel.class);
    private static final LanguagePack lang = LanguagePack.get();

    /**
     * Fixed cell size for every tile; getCreateNewBounds and the width of the create-new caption
     * are derived from these.
     */
    private static final int WIDTH = 68;
    private static final int HEIGHT = 74;

    private final ScenePalette parent;
    private final CustomModel listModel;

    private static final int ARC_SIZE = 10;
    private static final int BORDER = 8;
    private static final int OUTER_BORDER = 12;
    private static final int INNER_BORDER = 4;
    /**
     * True while the pointer is inside the create-new tile; the motion listener sets it,
     * mouseExited clears it, and paintComponent reads it to pick the tile's fill color.
     */
    private boolean overCreateNew;

    public ActorPanel(ScenePalette parent, GenQuickListFilterField<IActorType> field,
        ArrayList<IActorType> list)
    {
        // The list shows the field's display model, but listModel keeps the underlying model that
        // setFilter refreshes; the cast throws ClassCastException if the field was built around
        // any other model.
        super(field.getGenDisplayListModel());
        this.listModel = (CustomModel) field.getListModel();

        this.parent = parent;
        setCellRenderer(new CustomRenderer());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setBackground(Theme.EDITOR_BG_COLOR);
        setForeground(Color.WHITE);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setFixedCellWidth(WIDTH);
        setFixedCellHeight(HEIGHT);
        // A visible row count of -1 with HORIZONTAL_WRAP lets the cells fill as many rows as the
        // width needs.
        setVisibleRowCount(-1);

        addListSelectionListener(this);
        addMouseListener(this);

        addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                Rectangle r = getCreateNewBounds();
                overCreateNew = r.contains(new Point(e.getX(), e.getY()));
                // Only the tile's rectangle is repainted, which is enough to switch its hover
                // fill.
                repaint(r);
            }
        });
        
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                overCreateNew = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                Rectangle r = getCreateNewBounds();
                if (r.contains(new Point(e.getX(), e.getY())))
                {
                    // Creates a resource on the game center's actor page, then has the palette
                    // reload its actors so the new type shows up.
                    SW.get().getApp().createNew(SW.get().getApp().getGameCenter().getActorPage());
                    parent.refreshActors();
                }
            }
        });
    }

    @Override
    public Dimension getPreferredSize()
    {
        // One extra cell height is reserved because the create-new tile can wrap onto a row below
        // the last item.
        return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + getFixedCellHeight());
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        Rectangle r = getCreateNewBounds();
        // Round-capped stroke, 2 pixels wide, dashed 7 on and 7 off, for the tile outline.
        Stroke stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 15.0f, new float[] { 7, 7 }, 1.5f);
        g2d.setStroke(stroke);
        
        if (overCreateNew)
            g2d.setColor(Theme.BG_COLOR);
        else
            g2d.setColor(Theme.EDITOR_BG_COLOR);

        g2d.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
        g2d.setColor(Theme.LIGHT_BG_COLOR.brighter());
        g2d.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);
    
        // The caption is printed once into an offscreen graphics only to measure its height, so
        // the real print can be centered vertically. For example, with a tile height of 58 and a
        // text height of 20, the offset is r.y + 29 - 10 - 6 = r.y + 13.
        Graphics temp = createImage(r.width, r.height).getGraphics();
        int textHeight = PaintUtil.print(temp, lang.get("library.empty.palette.actor"), 0, 10, WIDTH - 10);
        temp.dispose();
        g2d.translate(r.x - 3, r.y + r.height / 2 - textHeight / 2 - 6);
        PaintUtil.print(g2d, lang.get("library.empty.palette.actor"), 0, 10, WIDTH - 10);
    }

    /**
     * Puts the tile one cell to the right of the last item's location, inset by BORDER and sized
     * at the cell size minus 16 (52 by 58). If it does not fit in the preferred width, it wraps to
     * x = OUTER_BORDER on the row below. For an empty list, x = 0 + 68 + 8 - 68 = 8 and y = 8 - 74
     * = -66. That rectangle fails the containment test, so the tile ends at (12, 8).
     */
    private Rectangle getCreateNewBounds()
    {
        int listSize = getModel().getSize();
        Point p = indexToLocation(listSize - 1);
        if (p == null || listSize == 0)
            p = new Point(0, 0);
        
        int w = getFixedCellWidth() - 16;
        int h = getFixedCellHeight() - 16;
        int x = p.x + getFixedCellWidth() + BORDER;
        int y = p.y + BORDER;
        
        if (listSize == 0)
        {   
            x -= getFixedCellWidth();
            y -= getFixedCellHeight();
        }
        
        Rectangle r = new Rectangle(x, y, w, h);
        r.x += OUTER_BORDER;

        // The candidate is shifted right by OUTER_BORDER, and the bounds are widened by the same
        // amount, so the test checks the tile against the preferred size including the margin.
        if (!new Rectangle(0, 0, getPreferredSize().width + OUTER_BORDER, getPreferredSize().height).contains(r))
        {
            r.x = OUTER_BORDER;
            // The OUTER_BORDER terms cancel, so the net move is one cell height down.
            r.y += OUTER_BORDER + getFixedCellHeight() - OUTER_BORDER;
        }
        else
            r.x -= OUTER_BORDER;

        return r;
    }

    /**
     * Holds an array snapshot of the filtered actor types; refresh replaces the whole array rather
     * than editing it in place.
     */
    static final class CustomModel extends AbstractListModel<IActorType>
    {
        // Backing list, replaced when new filters are applied
        private IActorType[] list = new IActorType[0];

        public CustomModel()
        {
        }

        /**
         * Sorts the caller's list in place by the natural order of IActorType, then reverses it,
         * so items appear in descending order and the passed list is left changed. Removal of the
         * whole old range fires before the new range is added, so listeners never see indices from
         * both arrays. Empty input fires only the removal.
         */
        public void refresh(ArrayList<IActorType> source)
        {
            int oldLength = list != null ? list.length : 0;
            list = new IActorType[source.size()];
            Collections.sort(source);
            Collections.reverse(source);

            int i = 0;
            for (IActorType r : source)
                list[i++] = r;

            if (oldLength > 0)
                fireIntervalRemoved(this, 0, oldLength - 1);

            if (getSize() > 0)
                fireIntervalAdded(this, 0, getSize()-1);
        }

        @Override
        public IActorType getElementAt(int i)
        {
            return list[i];
        }

        @Override
        public int getSize()
        {
            return list.length;
        }
    }

    /**
     * A null folder keeps every actor type. Otherwise only types whose parent folder is that same
     * instance pass, because the comparison is by identity, not equals.
     */
    public void setFilter(Folder f)
    {
        ArrayList<IActorType> newList = new ArrayList<IActorType>();

        for (IActorType a : Game.getGame().getAllActorTypes())
        {
            if (f != null && a.getParentFolder() != f)
                continue;

            newList.add(a);
        }
        
        listModel.refresh(newList);
    }

    /**
     * The edit action reads the selection when it is clicked, not when the menu is shown.
     */
    public void popupMenu(int x, int y)
    {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem(lang.get("library.menu.edit"));
        menuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                SW.get().getWorkspace().openResource(getSelectedValue(), false);
            }
        });
        popup.add(menuItem);
        popup.show(this, x, y);
    }

    /**
     * index starts from the selection before this press. On macOS, a single popup-trigger press
     * selects the cell under the pointer and updates index. On other platforms a right press makes
     * Robot emit a left press and release at the pointer's screen position, so the list's own
     * handling selects that cell; those events arrive later, and index keeps the earlier
     * selection. If Robot cannot be created, the exception is logged and handling goes on.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        int clickCount = e.getClickCount();
        int index = getSelectedIndex();

        if (Util.isMacOSX())
        {
            if (e.isPopupTrigger() && clickCount == 1)
            {
                Point p = new Point(e.getX(), e.getY());
                index = locationToIndex(p);
                setSelectedIndex(index);
            }
        }
        else if (SwingUtilities.isRightMouseButton(e))
        {
            // Simulate a left click so the item under the cursor gets selected
            try
            {
                Robot robot = new Robot();
                robot.mousePress(InputEvent.BUTTON1_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_MASK);
            }
            catch(AWTException ex)
            {
                log.warn(ex.getMessage(), ex);
            }
        }

        if (index != -1)
        {
            if (e.getButton() == MouseEvent.BUTTON1 && clickCount > 1)
                doubleClicked();

            // This covers platforms where the press is the popup trigger; mouseReleased covers
            // those where the release is.
            if (e.isPopupTrigger() && clickCount == 1)
                popupMenu(e.getX(), e.getY());
        }
    }

    public void doubleClicked()
    {
        SW.get().getWorkspace().openResource(getSelectedValue(), false);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        int clickCount = e.getClickCount();

        // Unlike mousePressed, this path shows the menu without checking for a selection.
        if (e.isPopupTrigger() && clickCount == 1)
            popupMenu(e.getX(), e.getY());
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Intermediate adjusting events are skipped, so a drag across cells creates one brush at
        // the end. manual is false because the list already holds the selection.
        if (!e.getValueIsAdjusting())
        {
            int i = getSelectedIndex();
            if (i != -1)
                selectActor((getSelectedValue()), false);
        }
    }

    /**
     * When manual is true, the call comes from outside the list, so the type is selected and
     * scrolled into view first. If that changes the selection, valueChanged runs selectActor(type,
     * false) as well, and the brush is built again.
     */
    public void selectActor(IActorType type, boolean manual)
    {
        if (manual)
            setSelectedValue(type, true);

        ActorBrush brush = new ActorBrush(type);
        parent.setBrush(brush);
        parent.swapToPencil();
        repaint();
    }
    
    /**
     * On a non-empty model this makes sure something is selected, defaulting to index 0. That
     * setSelectedIndex call fires valueChanged, which installs a brush for the first actor. The
     * direct call replaces the brush only when the palette currently holds a TileBrush. An empty
     * model clears the brush.
     */
    public void selectActor()
    {
        if (listModel.getSize() > 0)
        {
            IActorType type = getSelectedValue();
            if (type == null)
                setSelectedIndex(0);

            if (parent.getBrush() instanceof TileBrush)
                selectActor(type, false);
        }
        else
            parent.setBrush(null);
    }

    /**
     * The renderer shares a single instance across all cells and sets img and selected before each
     * cell paints, which is why those fields are mutable.
     */
    private static final class CustomIcon implements Icon
    {
        private Image img;
        private boolean selected;

        private final int width;
        private final int height;

        private static final int DEFAULT_WIDTH = 52;
        private static final int DEFAULT_HEIGHT = 52;
        private static final int BORDER_THICKNESS = 2;
        
        public CustomIcon()
        {
            this(true, DEFAULT_WIDTH, DEFAULT_HEIGHT);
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
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.translate(x, y);

            // The orange fill covers the full bounds and shows only as a rim around the darker and
            // gray rounded rectangles inset on top of it.
            if (selected)
            {
                g.setColor(new Color(220, 155, 55));
                g.fillRoundRect(0, 0, width, height, 15, 15);
            }

            g.setColor(new Color(50, 50, 50));
            g.fillRoundRect(3, 3, width - 4 - BORDER_THICKNESS, height - 4 - BORDER_THICKNESS, 15, 15);
            
            g.setColor(Color.GRAY);
            g.fillRoundRect(4, 4, width - 4 - 4, height - 4 - 4, 15, 15);
            
            if (img != null)
            {
                // Scales by the longer side so the aspect ratio holds, capped at the icon size
                // minus 10. For example, a 40x20 image has a ratio of 2, so w = min(40, 42) = 40
                // and h = 20, drawn at (6, 16) in a 52x52 icon.
                double ratio = (double) img.getWidth(null) / (double) img.getHeight(null);
                int w, h;
                if (ratio >= 1)
                {
                    w = Math.min(img.getWidth(null), width - 10);
                    h = (int) (w / ratio);
                }
                else
                {                
                    h = Math.min(img.getHeight(null), height - 10);
                    w = (int) (h * ratio);
                }

                int dx = (width - w) / 2;
                int dy = (height - h) / 2;
                g.drawImage(img, dx, dy, w, h, null);
            }

            // The translation is undone before paintBorder because paintBorder takes absolute x
            // and y.
            g.translate(-x, -y);

            if (!selected)
                paintBorder(c, g, x, y, width, height);
        }

        /**
         * Copies 5-pixel corner slices of an 11x11 shadow image to the bottom-left, top-right and
         * bottom-right corners. The 1-pixel middle slices are stretched along the bottom and right
         * edges. The image is loaded through Loader on every call.
         */
        public static void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            Image shadow = Loader.loadIcon("res/global/shadow.png").getImage();
            g.drawImage(shadow, x + 5, y + height - 5, x + 10, y + height, 0, 6, 5, 11, null, c);
            g.drawImage(shadow, x + 10, y + height - 5, x + width - 5, y + height, 5, 6, 6, 11, null, c);
            g.drawImage(shadow, x + width - 5, y + 5, x + width, y + 10, 6, 0, 11, 5, null, c);
            g.drawImage(shadow, x + width - 5, y + 10, x + width, y + height - 5, 6, 5, 11, 6, null, c);
            g.drawImage(shadow, x + width - 5, y + height - 5, x + width, y + height, 6, 6, 11, 11, null, c);
        }
    }

    @Override
    public void refreshAnimation(int timeElapsed)
    {
        // Repaints the whole list on every tick, whatever the elapsed time.
        repaint();
    }

    @Override
    public void pauseAnimation()
    {        
    }

    @Override
    public void endAnimation()
    {
        AnimationManager.instance().removeListener(this);
    }

    /**
     * A single label is reused for every cell; each call reconfigures it and returns the same
     * instance.
     */
    private static final class CustomRenderer extends JLabel implements ListCellRenderer<IActorType>
    {
        private final CustomIcon icon;
        private static final int WIDTH = 44, HEIGHT = 44;

        public CustomRenderer()
        {
            icon = new CustomIcon();

            setOpaque(false);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
            setHorizontalTextPosition(CENTER);
            setVerticalTextPosition(BOTTOM);
            setIconTextGap(2);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends IActorType> list,
            IActorType value, int index, boolean isSelected, boolean cellHasFocus)
        {
            IActorType type = (IActorType) value;

            setBackground(list.getBackground());
            setForeground(list.getForeground());
            icon.selected = isSelected;

            // The icon shows frame 0 of the sprite's default animation. If the sprite, the
            // animation or the frame is missing, it falls back to the warning icon. The result is
            // passed through downsize with a 44x44 bound before it is set on the shared icon.
            EditableSprite sprite = type.getSprite();
            Image img = null;
            if (sprite != null)
            {
                int def = type.getSprite().getDefaultAnimation();
                EditableAnimation anim = type.getSprite().getAnimation(def);
                if (anim != null)
                    img = anim.getImage(0);
            }

            if (img == null)
                img = Loader.loadIcon("res/global/warning.png").getImage();

            icon.img = ImageUtil.downsize(img, WIDTH, HEIGHT);
            setIcon(icon);
            setFont(Fonts.getBoldFont());
            
            setText(type.getName());
            setToolTipText(type.getName());
            return this;
        }
    }
}

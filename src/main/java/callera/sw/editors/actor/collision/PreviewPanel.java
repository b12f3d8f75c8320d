package callera.sw.editors.actor.collision;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.data.EditableAnimation;
import callera.sw.lnf.Theme;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

/**
 * Collision-shape preview for frame 0 of an animation. It drives selection, Ctrl multi-select,
 * ghost dragging, rubber-band selection, arrow nudging and deletion. All shape coordinates are
 * image pixels, and screen positions pass through scale and OFFSET.
 */
public class PreviewPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener
{
	private static final Logger log = Logger.getLogger(PreviewPanel.class);

    //The main editor
    private ShapePane editor;

    //The animation to draw
    private EditableAnimation animModel;

    //List of shapes in this animation
    private CollisionModel shapes;

    //Tells us the position of the cursor in terms of the image
    private BottomShapeBar bottomBar;

    //Offsets the image away from the edge of the preview panel
    private static final int OFFSET = 60;

    //Is CTRL key being pressed?
    private boolean ctrlDown = false;

    //Relative positioning, during "Mouse Dragged" method
    private int relativeX, relativeY;

    //If relative == (mouse location - previous selection location),
    //update ghost rectangle by setting its position to (mouse location - relative)

    //Make room for rubberband rectangle - represents what is being selected by the user
    private final Rectangle rubberBand = new Rectangle(0, 0, 1, 1);
    /**
     * The band's end points are held in image pixels.
     */
    private final Point rubberBandStart = new Point(0, 0);
    private final Point rubberBandEnd = new Point(0, 0);
    private boolean usingRubberband = false;

    //Only one Selection is current at a time
    //If one object is selected, ShapeSelection
    //If multiple objects are selected, GroupSelection - which holds list of ShapeSelections
    private Selection currentSelection;

    //Store previous position of ghost (for dirty regions)
    private final Rectangle dirtyOld = new Rectangle(0, 0, 1, 1);

    private float scale = 1;

    /**
     * Image size from the last resetSize, reused when zooming.
     */
    private int currWidth;

    private int currHeight;

    public void zoomIn()
    {
        setZoomScale(scale * 2);
        // Must run after setZoomScale, because the preferred size is computed from the new scale.
        // revalidate lets an enclosing scroll pane pick up the changed size.
        resetSize(currWidth, currHeight);
        revalidate();
        repaint();
    }

    public void zoomOut()
    {
        setZoomScale(scale / 2);
        resetSize(currWidth, currHeight);
        revalidate();
        repaint();
    }

    private void setZoomScale(float scale)
    {
        // Zoom is clamped to 0.25..8. Stepping by halves and doubles from 1 gives 0.25, 0.5, 1, 2,
        // 4 and 8. Zooming past either end leaves the scale unchanged.
        if(scale > 8)
        {
            scale = 8;
        }
        else if(scale < 0.25)
        {
            scale = 0.25f;
        }

        this.scale = scale;
        bottomBar.updateZoom(scale);
    }

    public void dispose()
    {
        editor = null;
        animModel = null;
        shapes = null;
        bottomBar = null;

        if(currentSelection != null)
        {
            // The selection is disposed before its reference is dropped.
            currentSelection.dispose();
        }

        currentSelection = null;

        removeAll();

        setVisible(false);
    }

    public void markDirty()
    {
        editor.setDirty();
    }

    public PreviewPanel(EditableAnimation model, CollisionModel shapes, BottomShapeBar bottomBar, ShapePane editor)
    {
        setBackground(Theme.LIGHT_BG_COLOR);

        this.editor = editor;

        Image img = model.getImage(0);
        int w = 16;
        int h = 16;

        if(img != null)
        {
            w = img.getWidth(null);
            h = img.getHeight(null);
        }

        resetSize(w, h);

        animModel = model;
        this.shapes = shapes;
        this.bottomBar = bottomBar;
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        //See if there is a single shape to initially select
        if (shapes.getShapes().size() == 1)
        {
            // The sole shape is found with a region from the image origin reaching 120 pixels past
            // the image's far edges.
            selectObjectsInRegion(new Rectangle(0, 0, w + (2 * OFFSET), h + (2 * OFFSET)));

        //Select the first shape
        }
        else if (shapes.getShapes().size() > 1)
        {
            // With several shapes, the first entry of getSelections is preselected.
            Iterator i = shapes.getSelections().iterator();

            if (i.hasNext())
            {
                Selection e = (Selection) i.next();
                select(e);
            }
        }

        bottomBar.updateZoom(scale);
    }

    public void resetSize(int w, int h)
    {
        currWidth = w;
        currHeight = h;

        // The padding is scaled with the image, the same as in paintComponent. For a 32-pixel-wide
        // image at scale 2, the width is 2 * (120 + 32) = 304.
        Dimension d = new Dimension(
            (int) (scale * (2 * OFFSET + w)),
            (int) (scale * (2 * OFFSET + h)));

        setMinimumSize(d);
        setPreferredSize(d);
    }

    public void setAnimationName(String name)
    {
        bottomBar.setAnimationName(name);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Image img = animModel.getImage(0);
        int w = 16;
        int h = 16;

        if(img != null)
        {
            w = img.getWidth(null);
            h = img.getHeight(null);
        }

        //Clear previous painting
        super.paintComponent(g);

        //Scale everything (image, ghost, shapes, etc) according to the current scale
        Graphics2D g2 = (Graphics2D) g;
        // Scale is applied before the translate, so OFFSET is in image pixels and the padding
        // grows with zoom. At scale 2 the padding is 120 screen pixels, which matches the size
        // computed in resetSize.
        g2.scale(scale, scale);

        //Shift image away from border of the preview panel
        g2.translate(OFFSET, OFFSET);

        //Draw the animation image
        Composite composite = g2.getComposite();
        // The frame is drawn at half opacity so the shapes stay readable on top of it. The old
        // composite is restored so the shapes draw opaque.
        g2.setComposite(ALPHA);
        g2.drawImage(img, 0, 0, null);
        g2.setComposite(composite);
        g2.setColor(Theme.BG_COLOR);
        // drawRect spans w+1 by h+1 pixels, so the outline sits just outside the image's last row
        // and column.
        g2.drawRect(0, 0, w, h);

        //Draw shapes
        for (ShapeEntry e : shapes.getShapes())
        {
            ShapeUtil.draw(g2, e);
        }

        //Draw highlighted selections
        paintSelection(g2);

        //Shift image back for rest of preview panel
        g2.translate(-OFFSET, -OFFSET);

        //Unscale for rest of preview panel
        g2.scale(1 / scale, 1 / scale);

        //Rest of the preview panel, regardless of current scale
        g2.setColor(Theme.BORDER_COLOR);
        // Drawn after both transforms are undone, so the panel border stays one pixel wide at
        // every zoom.
        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    public int translateToLocalX(MouseEvent e)
    {
        // Reverses paintComponent's scale-then-translate, giving image pixels. At scale 2, screen
        // x 200 maps to 200 / 2 - 60 = 40. The int cast truncates toward zero, so -0.5 becomes 0.
        return (int) ((e.getX() / scale) - OFFSET);
    }

    public int translateToLocalY(MouseEvent e)
    {
        return (int) ((e.getY() / scale) - OFFSET);
    }

    public Selection getCurrentSelection()
    {
        return currentSelection;
    }

    // == MOUSE MOTION ============================================================

    /**
     * Fired when mouse moves
     */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        //Translate according to scale
        if (bottomBar != null)
        {
            // Same mapping as translateToLocalX/Y, written inline. The two must change together,
            // or the cursor readout drifts from the hit-testing.
            bottomBar.update((int) ((e.getX() / scale) - OFFSET), (int) ((e.getY() / scale) - OFFSET));
        }

        // Taking focus on hover lets the arrow, Delete and Ctrl keys reach this panel without a
        // click first.
        requestFocusInWindow();
    }

    /**
     * Fired when cursor enters the panel
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
        requestFocusInWindow();
    }

    /**
     * Fired when cursor leaves the panel
     */
    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Fired when the mouse button was clicked
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    // == KEY EVENTS ===============================================================

    /**
     * Fired when key is pressed
     */
    @Override
    public void keyPressed(KeyEvent e)
    {
        //Ctrl key press
        if (e.getKeyCode() == KeyEvent.VK_META
                || e.getKeyCode() == KeyEvent.VK_CONTROL
                || e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
        {
            // Also set when the modifiers equal the menu shortcut mask exactly, so Command on
            // macOS counts as Ctrl. ctrlDown stays true until a matching release arrives.
            ctrlDown = true;
        }

        //Delete key press
        if (e.getKeyCode() == KeyEvent.VK_DELETE
                || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        {
            deleteSelection();
        }

        //Nudge shape by one pixel
        if (e.getKeyCode() == KeyEvent.VK_UP
                || e.getKeyCode() == KeyEvent.VK_DOWN
                || e.getKeyCode() == KeyEvent.VK_LEFT
                || e.getKeyCode() == KeyEvent.VK_RIGHT)
        {
            nudge(e);
            editor.update();
        }
    }

    /**
     * Fired when key is released
     */
    @Override
    public void keyReleased(KeyEvent e)
    {
        //Ctrl key held
        if (e.getKeyCode() == KeyEvent.VK_META
                || e.getKeyCode() == KeyEvent.VK_CONTROL
                || e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
        {
            ctrlDown = false;
        }
    }

    /**
     * Fired when key is typed
     */
    @Override
    public void keyTyped(KeyEvent e)
    {
    }

    // == MOVING/SELECTING =========================================================

    /**
     * Selects all image-areas that lie inside the rubber-band selection.
     */
    private void selectObjectsInRubberband()
    {
        selectObjectsInRegion(rubberBand);
    }

    public void selectObjectsInRegion(Rectangle r)
    {
        currentSelection = shapes.getObjectsInRegion(r);
        select();
    }

    /**
     * Select image at point (x, y), if any
     */
    private void selectObjectAtPoint(int x, int y)
    {
        currentSelection = shapes.getObjectAtPoint(x, y);
        setSelectionPoint(x, y);
        select();
    }

    /**
     * Fired when mouse button is released
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        int x = translateToLocalX(e);
        int y = translateToLocalY(e);

        handleMouseRelease(x, y);
        
        editor.update();
    }

    private void handleMouseRelease(int x, int y)
    {
        //Rubberband selection
        if (usingRubberband)
        {
            endRubberBandGesture(x, y);
        }
        else
        {
            if (!checkNoItemsSelected())
            {
                // Read the ghost flag before endMoveObject clears it, so deselectIfHitNothing can
                // tell a finished drag from a plain click. A drop onto empty space must keep the
                // selection, and a click there must clear it.
                boolean wasDrawingGhost = currentSelection.isDrawingGhost();

                if (wasDrawingGhost)
                {
                    endMoveObject();
                }
                deselectIfHitNothing(wasDrawingGhost, x, y);
            }
        }
    }

    private void endRubberBandGesture(int x, int y)
    {
        // Selection uses the band as it stood after the last drag event. The release point is
        // stored only afterwards.
        selectObjectsInRubberband();
        rubberBandEnd.setLocation(x, y);
        refreshRubberBand();
        usingRubberband = false;
        repaint();
        log.debug("End Rubberband Selection.");
    }

    private void endMoveObject()
    {
        Rectangle ghost = currentSelection.getGhost();
        // Records the bounds before the move. The delta is ghost minus old origin. For example,
        // with bounds at (10,10) and the ghost at (14,8), the selection moves by (4,-2).
        dirtyOld.setBounds(currentSelection.getBounds());

        //Move current selection to the position of the ghost
        if (withinBounds(ghost))
        {
            // A ghost dropped even partly outside the image is discarded and the shape stays put.
            // moveSelection then repeats the bounds check and adds the box check.
            moveSelection(ghost.x - dirtyOld.x, ghost.y - dirtyOld.y);
        }

        repaint();

        //No longer dragging ghost
        currentSelection.drawingGhost(false);
        log.debug("End Move Object.");
    }

    private boolean withinBounds(Rectangle r)
    {
        Image img = animModel.getImage(0);
        int w = 16;
        int h = 16;

        if(img != null)
        {
            w = img.getWidth(null);
            h = img.getHeight(null);
        }

        // The rectangle must lie wholly inside the image. The image is 16x16 when frame 0 has no
        // image, matching the constructor and paintComponent.
        return new Rectangle(0, 0, w, h).contains(r);
    }

    private boolean hitNothing(int x, int y)
    {
        return (shapes.getObjectAtPoint(x, y) == null);
    }

    private void deselectIfHitNothing(boolean wasDrawingGhost, int x, int y)
    {
        boolean hitNothing = hitNothing(x, y);

        if (hitNothing)
        {
            //If we weren't dragging, clear the current selection
            if (!wasDrawingGhost)
            {
                deselect();
                log.debug("Deselect (Hit Nothing).");
            }
        }
    }

    /**
     * Returns true if currentSelection is missing or has no objects in it
     */
    private boolean checkNoItemsSelected()
    {
        log.debug("Checking if no items: " + currentSelection);
        return (currentSelection == null || currentSelection.getNumObjects() == 0);
    }

    private void select()
    {
        if (currentSelection != null)
        {
            log.debug("Selected: " + currentSelection);
            currentSelection.setSelected(true);
            repaint();
        }

        editor.setSelection(currentSelection);
    }

    public void select(Selection s)
    {
        if (s != null)
        {
            currentSelection = s;
            select();
        }
    }

    public void deselect()
    {
        if (currentSelection != null)
        {
            currentSelection.setSelected(false);
            currentSelection.setOnlyOneSelected(false);
            currentSelection.drawingGhost(false);
            log.debug("Deselect");
            // clearSelection also tells the editor that the selection is now null.
            clearSelection();
        }
    }

    private void clearSelection()
    {
        log.debug("Clear Selection");
        currentSelection.setSelected(false);
        repaint();
        currentSelection = null;
        editor.setSelection(null);
    }

    /**
     * Fired when the mouse button is down and dragged
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
        int x = translateToLocalX(e);
        int y = translateToLocalY(e);

        if (usingRubberband)
        {
            updateRubberBand(x, y);
        }
        else
        {
            //If a mouse button is pressed, we update the ghost position
            //and that shows the selection being dragged
            if (!ctrlDown)
            {
                setGhostPos(x, y);
                editor.update();
            }
        }
    }

    private void updateRubberBand(int x, int y)
    {
        dirtyOld.setBounds(rubberBand);
        rubberBandEnd.setLocation(x, y);
        refreshRubberBand();
        repaint();
        log.debug("Rubberband Dragging.");
    }

    private void setGhostPos(int x, int y)
    {
        if (currentSelection != null)
        {
            //Calculate relative position to current selection
            x -= relativeX;
            y -= relativeY;

            //Move ghost rectangle to new location, do not actually move shape (yet)
            Rectangle ghost = currentSelection.getGhost();
            // The old ghost bounds are saved before the ghost moves.
            dirtyOld.setBounds(ghost);
            currentSelection.setGhostLocation(x, y);
            currentSelection.resetGhostSize();
            currentSelection.drawingGhost(true);

            repaint();
            log.debug("Normal Dragging.");
        }
    }

    /**
     * Fires when the mouse button is pressed
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        int x = translateToLocalX(e);
        int y = translateToLocalY(e);
        
        handleMousePress(x, y);
        
        editor.update();
    }

    private Selection getSelectionAtPoint(int x, int y)
    {
        return shapes.getObjectAtPoint(x, y);
    }

    private void handleMousePress(int x, int y)
    {
        // Hit-test once, before any case changes currentSelection.
        Selection newSelection = getSelectionAtPoint(x, y);

        if (!usingRubberband)
        {
            //CASE 1: Nothing previously selected - select new object
            if (checkNoItemsSelected())
            {
                // With nothing under the cursor, this leaves currentSelection null, and the editor
                // is told the selection is null.
                selectObjectAtPoint(x, y);
                log.debug("Case 1: Select New Object (Nothing Previously Selected).");

            //CASE 2: Something already selected
            }
            else
            {
                //CASE 2A: No image under mouse pointer
                if (newSelection == null)
                {
                    deselect();
                    log.debug("Case 2A: Nothing selected.");
                }
                else
                {
                    //2B: Clicking on current selection
                    if (currentSelection.contains(newSelection))
                    {
                        log.debug("Case 2B: Select Same Object.");

                        //ctrl pressed, remove the clicked object from the selection
                        if (ctrlDown)
                        {
                            // Ctrl-clicking the only selected shape removes it through deselect,
                            // which leaves currentSelection null. setSelectionPoint and select
                            // below then do nothing, apart from passing null to the editor.
                            removeFromSelection(newSelection);
                        }
                    }
                    else
                    {
                        //ctrl key down -- select multiple items
                        if (ctrlDown)
                        {
                           addToSelection(newSelection);
                        }
                        else
                        {
                            deselect();
                            currentSelection = newSelection;
                            log.debug("Case 2C: Select Different Object (Something Previously Selected).");
                        }
                    }

                    setSelectionPoint(x, y);
                    select();
                }
            }
            // The rubber band starts only when the press hit no shape and no selection remains
            // after the cases above, e.g. after Case 2A's deselect.
            startUsingRubberBand(newSelection, x, y);
        }
    }

    private void addToSelection(Selection newSelection)
    {
        log.debug("Case 2D: Add new object to current selection.");
        newSelection.setSelected(true);
        if (!(currentSelection instanceof GroupSelection))
        {
            // The group must be built before deselect, because deselect nulls currentSelection.
            GroupSelection g = new GroupSelection(currentSelection);
            g.setSelected(true);
            deselect();
            select(g);
        }
        ((GroupSelection) currentSelection).addObject(newSelection);
        editor.setSelection(currentSelection);
    }

    private void removeFromSelection(Selection newSelection)
    {
        log.debug("Case 2E: Remove object from current selection.");
        newSelection.setSelected(false);
        if (!(currentSelection instanceof GroupSelection))
        {
            deselect();
        }
        else
        {
            ((GroupSelection) currentSelection).removeObject(newSelection);
            repaint();
        }
        editor.setSelection(currentSelection);
    }

    private void startUsingRubberBand(Selection newSelection, int x, int y)
    {
        //If nothing clicked, setup rubberband
        boolean noShapeSelected = (newSelection == null);
        boolean noCurrentSelection = (currentSelection == null);

        if (noShapeSelected && noCurrentSelection)
        {
            usingRubberband = true;
            rubberBandStart.setLocation(x, y);
            rubberBandEnd.setLocation(rubberBandStart);
            rubberBand.setLocation(rubberBandStart);
            // A press without movement leaves a zero-size band.
            rubberBand.setSize(0, 0);
            log.debug("Start Rubberband.");
        }
    }

    private void setSelectionPoint(int x, int y)
    {
        if (currentSelection != null)
        {
            // Stores the grab offset from the selection's origin, in image pixels. setGhostPos
            // subtracts it so the ghost keeps the point that was grabbed. For example, with the
            // selection at x 10 and a press at x 14, relativeX is 4. Dragging to x 30 then puts
            // the ghost at x 26.
            relativeX = x - currentSelection.getX();
            relativeY = y - currentSelection.getY();
        }
    }

    public void deleteSelection()
    {
        if (!usingRubberband && currentSelection != null)
        {
            // Deleting is ignored while a ghost drag is in progress, and also during a rubber
            // band.
            if (!currentSelection.isDrawingGhost())
            {
                currentSelection.delete(shapes);
                // currentSelection is non-null here, which clearSelection requires since it
                // dereferences it.
                clearSelection();
                markDirty();
            }
        }
    }

    private void refreshRubberBand()
    {
        //Make a rectangle with the user's current rubberband values
        int width = Math.abs(rubberBandStart.x - rubberBandEnd.x);
        int height = Math.abs(rubberBandStart.y - rubberBandEnd.y);
        boolean toLeft = (rubberBandStart.x > rubberBandEnd.x);
        boolean toTop = (rubberBandStart.y > rubberBandEnd.y);

        //Dragging up and to left
        if (toLeft && toTop)
        {
            rubberBand.setLocation(rubberBandEnd.x, rubberBandEnd.y);
        }
        //dragging to left
        else if (toLeft)
        {
            rubberBand.setLocation(rubberBandEnd.x, rubberBandStart.y);
        }
        //dragging up
        else if (toTop)
        {
            rubberBand.setLocation(rubberBandStart.x, rubberBandEnd.y);
        }
        //dragging down-right
        else
        {
            rubberBand.setLocation(rubberBandStart);
        }

        rubberBand.setSize(width, height);
    }

    private void nudge(KeyEvent e)
    {
        // The arrow key is marked as handled here.
        e.consume();
        int dx = 0;
        int dy = 0;

        //UP
        if (e.getKeyCode() == KeyEvent.VK_UP)
        {
            // Up/down and left/right are separate chains. Each event carries one key code, so only
            // one axis changes per press.
            dy = -1;
        }
        //DOWN
        else if (e.getKeyCode() == KeyEvent.VK_DOWN)
        {
            dy = 1;
        }
        //LEFT
        if (e.getKeyCode() == KeyEvent.VK_LEFT)
        {
            dx = -1;
        }
        //RIGHT
        else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
        {
            dx = 1;
        }

        //Translate selection 1 pixel in the direction of the arrow key
        if (!usingRubberband && currentSelection != null)
        {
            if (dx != 0 || dy != 0)
            {
                moveSelection(dx, dy);
            }
        }
    }

    private void moveSelection(int dx, int dy)
    {
        // An empty selection is a no-op, so nothing is marked dirty.
        if (currentSelection.getNumObjects() <= 0)
        {
            return;
        }

        log.debug("Translating selection: " + currentSelection + " by (" + dx + "," + dy + ")");
        dirtyOld.setBounds(currentSelection.getBounds());
        //check that the moved selection stays inside the image
        Rectangle check = currentSelection.getBounds();
        check.translate(dx, dy);
        // The bounds after the move must lie wholly inside the image, or nothing moves.
        boolean inBounds = withinBounds(check);

        //polygons may only be moved if they are boxes
        if (currentSelection instanceof GroupSelection)
        {
            Collection<Selection> shapes = ((GroupSelection) currentSelection).getObjects();

            for (Selection s : shapes)
            {
                // Every member of a group must be a ShapeSelection here. A nested GroupSelection
                // would throw ClassCastException, although paintEverything does accept nesting.
                ShapeSelection shape = (ShapeSelection) s;
                ShapeDef shapeDef = shape.getShape().getShape();

                if (shapeDef instanceof PolygonDef)
                {
                    PolygonDef p = (PolygonDef) shapeDef;
                    PolygonDef c = p;
                    // A box is 4 vertices where v0-v1 and v2-v3 share y and v1-v2 and v3-v0 share
                    // x, i.e. an axis-aligned rectangle in that vertex order. One non-box polygon
                    // blocks the whole group move. Shapes that are not PolygonDef never block it.
                    boolean isBox = (p.getVertexCount() == 4
                            && c.getVertexArray()[1].y == c.getVertexArray()[0].y
                            && c.getVertexArray()[3].x == c.getVertexArray()[0].x
                            && c.getVertexArray()[3].y == c.getVertexArray()[2].y
                            && c.getVertexArray()[2].x == c.getVertexArray()[1].x);

                    if (!isBox)
                    {
                        inBounds = false;
                        break;
                    }
                }
            }
        }
        else
        {
            // A non-group selection is assumed to be a ShapeSelection. Any other Selection type
            // throws ClassCastException.
            ShapeSelection shape = (ShapeSelection) currentSelection;
            ShapeDef shapeDef = shape.getShape().getShape();

            if (shapeDef instanceof PolygonDef)
            {
                PolygonDef p = (PolygonDef) shapeDef;
                PolygonDef c = p;
                boolean isBox = (p.getVertexCount() == 4
                        && c.getVertexArray()[1].y == c.getVertexArray()[0].y
                        && c.getVertexArray()[3].x == c.getVertexArray()[0].x
                        && c.getVertexArray()[3].y == c.getVertexArray()[2].y
                        && c.getVertexArray()[2].x == c.getVertexArray()[1].x);

                if (!isBox)
                {
                    inBounds = false;
                }
            }
        }

        if (inBounds)
        {
            // The editor is marked dirty only when the move is actually applied.
            markDirty();
            currentSelection.translate(dx, dy);
            repaint();
        }
        else
        {
            log.debug("Out of Bounds");
        }
    }

// == PAINTING ===========================================================

    private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    private static final int HANDLE_SIZE = 5;
    private static final Color BLUE_HANDLE = Color.ORANGE;
    private static final Color BAND_COLOR = Color.DARK_GRAY;
    private final Point topLeft = new Point(0, 0);
    private final Point topRight = new Point(0, 0);
    private final Point botLeft = new Point(0, 0);
    private final Point botRight = new Point(0, 0);

    public void paintSelection(Graphics2D g)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        Selection group = currentSelection;

        //Is there a Selection containing multiple ShapeSelections?
        boolean multiSelection = (group != null && group.getNumObjects() > 1);

        if (multiSelection)
        {
            //Paint just one bounding box around all selected objects
            PaintUtil.paintHandles(g, BLUE_HANDLE, group.getBounds(), false, topLeft, topRight,
                    botLeft, botRight, HANDLE_SIZE);
        }

        if (group != null)
        {
            //There is more than one selected object
            if (group instanceof GroupSelection)
            {
                paintEverything(g, (GroupSelection) group);

            //Only a single selected object
            }
            else
            {
                paintSingle(g, group, true);
            }
        }

        //Then paint the handles for multiple selections
        if (multiSelection)
        {
            PaintUtil.paintHandles(g, BLUE_HANDLE, group.getBounds(), true, topLeft, topRight,
                    botLeft, botRight, HANDLE_SIZE);
        }

        if (usingRubberband)
        {
            PaintUtil.drawRubberband(g, rubberBand, BAND_COLOR, ALPHA);
        }
    }

    private void paintEverything(Graphics2D g, GroupSelection group)
    {
        //First loop: draw ghost for all objects
        for (Selection s : group.getObjects())
        {
            // Nested groups are painted recursively. Handles are drawn only for selected members
            // that are not groups.
            if (s instanceof GroupSelection)
            {
                paintEverything(g, (GroupSelection) s);
            }
            else
            {
                paintSingle(g, s, false);
            }
        }

        //Second loop: paint the handles
        for (Selection s : group.getObjects())
        {
            Rectangle rect = s.getBounds();

            if (!(s instanceof GroupSelection) && s.isSelected())
            {
                PaintUtil.paintHandles(g, BLUE_HANDLE, rect, false, topLeft, topRight,
                        botLeft, botRight, HANDLE_SIZE);
            }
        }
    }

    private void paintSingle(Graphics2D g, Selection s, boolean drawHandles)
    {
        Rectangle rect = s.getBounds();

        if (s.isDrawingGhost())
        {
            paintGhost(g, BLUE_HANDLE, s.getGhost());
        }

        if (drawHandles && s.isSelected())
        {
            PaintUtil.paintHandles(g, BLUE_HANDLE, rect, false, topLeft, topRight,
                    botLeft, botRight, HANDLE_SIZE);
        }
    }

    private void paintGhost(Graphics2D g, Color handleColor, Rectangle ghost)
    {
        //Draw ghost with handle color if it is within the image
        if (withinBounds(ghost))
        {
            g.setColor(handleColor);
        }
        //Draw ghost with red if it's outside the image
        else
        {
            g.setColor(Color.RED);
        }

        PaintUtil.drawCursor(g, ghost, ALPHA);
        PaintUtil.drawCross(g, g.getColor(), ghost);
        g.drawRect(ghost.x, ghost.y, ghost.width, ghost.height);
    }
}

/*
 * Paints the scene editor's selection overlay on a Graphics2D: the translucent rollover highlight,
 * outlines and handle boxes for the current selection, dragged ghost previews with a cursor image,
 * and the rubber band. Selection coordinates are unzoomed, so every rectangle is multiplied by the
 * view's zoom scale before drawing. Each item is drawn between preScaleRotate and postScaleRotate,
 * which save the incoming transform in the shared fields old, transform and gtransform and then
 * restore it, so those pairs must not overlap. For a multi-object selection the group box is drawn
 * below the items and its handle boxes again above them.
 */
package callera.sw.editors.scene.select;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import callera.core.engine.actor.IActorType;
import callera.core.lib.actor.ActorInstance;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.SceneRenderer;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;

public final class SelectionRenderer
{
    private final SelectionController selectController;
    private final EditorSceneModel selectModel;
    private final Designer view;

    /**
     * Half opacity is used for ghost images and the rubber band; the 0.15 composite is used only
     * for the rollover fill.
     */
    private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    private static final AlphaComposite ALPHA_R = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f);

    public static final int HANDLE_SIZE = 5;
    /**
     * Each handle box starts at its anchor point minus this radius and spans 2 + 2 + 1 = 5 pixels,
     * so it is centred on the anchor.
     */
    public static final int HANDLE_RADIUS = 2;

    public static final Color BLUE_HANDLE = new Color(100, 168, 234);
    public static final Color BAND_COLOR = Color.DARK_GRAY;

    public static final int REPAINT_TOLERANCE = 10;

    /**
     * Anchor points reused by every paintHandles call to avoid allocating per paint; their values
     * are only meaningful during that call.
     */
    private final Point topLeft = new Point(0, 0), topRight = new Point(0, 0);
    private final Point botLeft = new Point(0, 0), botRight = new Point(0, 0);
    private final Point middleTop = new Point(0, 0), middleBottom = new Point(0, 0);
    private final Point middleLeft = new Point(0, 0), middleRight = new Point(0, 0);

    // Transforms for proper zooming with a rotated selection.
    private AffineTransform old;
    /**
     * old holds the transform to restore, transform rotates about the item centre and gtransform
     * about its ghost centre; paintRubberband overwrites old as well.
     */
    private AffineTransform transform;
    private AffineTransform gtransform;

    public SelectionRenderer(Designer view, EditorSceneModel selectModel, SelectionController selectController)
    {
        this.view = view;
        this.selectController = selectController;
        this.selectModel = selectModel;
    }

    public void paintRollover(Graphics2D g)
    {
        if (selectController.getRollover() != null)
        {
            preScaleRotate(g, selectController.getRollover());

            Composite composite = g.getComposite();
            g.setComposite(ALPHA_R);

            g.setColor(Color.YELLOW);
            Rectangle r = selectController.getRollover().getBounds();

            // Bounds are not zoomed so we must do it ourselves.
            r.x *= view.getZoomScale();
            // Each compound assignment truncates the zoomed value to int, e.g. 5 at zoom 1.5
            // becomes 7.
            r.y *= view.getZoomScale();
            r.width *= view.getZoomScale();
            r.height *= view.getZoomScale();

            g.fillRect(r.x, r.y, r.width, r.height);

            g.setComposite(composite);
            postScaleRotate(g);
        }
    }

    public void paintSelection(Graphics2D g)
    {
        Selection group = selectController.getCurrentSelection();
        // A null selection or one with a single object is not a multi-selection, which skips both
        // group-box passes.
        boolean multiSelection = group != null ? group.getNumObjects() > 1 : false;

        /* Paint the rollover indicator. */
        paintRollover(g);

        // These hints stay set on g afterwards; the rollover above is painted before they take
        // effect.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        /* Paint the "bottom" box. */
        if (multiSelection)
        {
            // Outline and boxes go first, so the items painted next cover the group box.
            preScaleRotate(g, group);
            paintHandles(g, BLUE_HANDLE, group.getBounds(), false);
            postScaleRotate(g);
        }

        /* Paint items in the selection. */
        if (group != null)
        {
            if (group instanceof GroupSelection)
                paintActorsAndTiles(g, (GroupSelection) group);
            else
                paintSingle(g, group, true);
        }

        /* Paint the "top" box showing an actor rotation. */
        if (multiSelection)
        {
            preScaleRotate(g, group);
            // Passing true redraws only the handle boxes over the items, without repeating the
            // outline.
            paintHandles(g, BLUE_HANDLE, group.getBounds(), true);
            postScaleRotate(g);
        }

        /* Paint the selection band. */
        if (selectController.isRubberbandActive())
        {
            paintRubberband(g);
        }
    }

    private void paintActorsAndTiles(Graphics2D g, GroupSelection group)
    {
        // First pass paints every leaf from bottom to top, recursing into nested groups, whose own
        // call also draws their handles.
        for (Selection s : group.getObjectsInBottomTopOrder())
        {
            if (s instanceof GroupSelection)
            {
                paintActorsAndTiles(g, (GroupSelection) s);
                continue;
            }

            paintSingle(g, s, false);
        }

        // Second pass draws handles after all items so they stay on top; nested groups are skipped
        // here and only selected items get handles.
        for (Selection s : group.getObjectsInBottomTopOrder())
        {
            Rectangle rect = s.getBounds();

            int layerID = s.getLayerID();
            Color handleColor;

            // Layer ID -1 means no layer, as for joints, so the blue default is used instead of a
            // layer colour.
            if (layerID == -1)
                handleColor = BLUE_HANDLE;
            else
                handleColor = ((Layer) selectModel.getLayer(layerID)).getHandleColor();

            if (!(s instanceof GroupSelection) && s.isSelected())
            {
                preScaleRotate(g, s);
                paintHandles(g, handleColor, rect, false);
                postScaleRotate(g);
            }
        }
    }

    private void preScaleRotate(Graphics2D g, Selection s)
    {
        float angle = 0;

        old = g.getTransform();
        transform = (AffineTransform) old.clone();
        gtransform = (AffineTransform) old.clone();

        // A single actor's angle wins and a group uses its own angle; any other selection stays at
        // angle 0.
        if (s != null && s.getSingleActor() != null)
            angle = s.getSingleActor().getAngle();
        else if (s instanceof GroupSelection)
            angle = s.getAngle();

        if (angle != 0)
        {
            // The pivot is the item centre in zoomed space, e.g. x = 100, width 32 and zoom 2 give
            // (100 + 16) * 2 = 232.
            transform.rotate
            (
                Math.toRadians(angle),
                (s.getX() + (s.getWidth() / 2)) * view.getZoomScale(),
                (s.getY() + (s.getHeight() / 2)) * view.getZoomScale()
            );

            // The ghost rotates about its own centre, so the preview shows the same rotation
            // around its own position.
            gtransform.rotate
            (
                Math.toRadians(angle),
                (s.getGhostX() + s.getGhost().getWidth() / 2.0) * view.getZoomScale(),
                (s.getGhostY() + s.getGhost().getHeight() / 2.0) * view.getZoomScale()
            );
        }

        // Only transform is installed here; gtransform waits until paintSingle draws a ghost.
        g.setTransform(transform);
    }

    private void postScaleRotate(Graphics2D g)
    {
        // Restores the transform saved by the last preScaleRotate or paintRubberband.
        g.setTransform(old);
    }

    private void paintSingle(Graphics2D g, Selection s, boolean drawHandles)
    {
        preScaleRotate(g, s);

        Rectangle rect = s.getBounds();

        int layerID = s.getLayerID();

        // Defaults to blue, but will be set to theme based colors for
        // layer items.
        Color handleColor = BLUE_HANDLE;
        if (layerID != -1)
            handleColor = ((Layer) selectModel.getLayer(layerID)).getHandleColor();

        // The ghost is painted under the ghost-centred rotation, then the item rotation is
        // reinstated for the handles.
        if (s.isDrawingGhost())
        {
            g.setTransform(gtransform);
            paintGhost(g, handleColor, s.getGhost(), s);
        }
        g.setTransform(transform);

        if (drawHandles && s.isSelected())
        {
            // A stick joint is first drawn by the view's stick joint renderer under the unrotated
            // transform, then handles go on both ends, the second box placed at getX2, getY2 with
            // the same size.
            if (s instanceof StickJointSelection)
            {
                StickJointSelection sj = (StickJointSelection) s;
                g.setTransform(old);
                view.getStickJointRenderer().paintStickJoint((DistanceJointDef) sj.joint, g, true);
                g.setTransform(transform);
            }
            paintHandles(g, handleColor, rect, false);
            if (s instanceof StickJointSelection)
            {
                StickJointSelection sj = (StickJointSelection) s;
                paintHandles(g, handleColor, new Rectangle(sj.getX2(), sj.getY2(), sj.getWidth(), sj.getHeight()), false);
            }
        }

        postScaleRotate(g);
    }

    private void paintHandles(Graphics g, Color handleColor, Rectangle rect, boolean justBoxes)
    {
        g.setColor(handleColor);
        // Sizes and corners are zoomed and truncated, e.g. rect (10, 10, 24, 24) at zoom 1.5 gives
        // x1 = 15, w = 36 and x2 = 51, since the -1 and +1 cancel.
        int w = (int) (rect.width * view.getZoomScale());
        int h = (int) (rect.height * view.getZoomScale());

        int x1 = (int) (rect.x * view.getZoomScale());
        int y1 = (int) (rect.y * view.getZoomScale());

        // x1 + but pixelized
        int x2 = x1 + w - 1 + 1;
        int y2 = y1 + h - 1 + 1;

        topLeft.x = x1 - HANDLE_RADIUS;
        topLeft.y = y1 - HANDLE_RADIUS;

        topRight.x = x2 - HANDLE_RADIUS;
        topRight.y = topLeft.y;

        botRight.x = topRight.x;
        botRight.y = y2 - HANDLE_RADIUS;

        botLeft.x = topLeft.x;
        botLeft.y = botRight.y;

        // Edge boxes sit at the zoomed midpoints; with the numbers above, middleTop.x = 15 + 18 -
        // 2 = 31.
        middleTop.x = ((x1 + (w / 2)) - HANDLE_RADIUS);
        middleTop.y = topLeft.y;
        middleBottom.x = middleTop.x;
        middleBottom.y = botLeft.y;

        middleLeft.x = topLeft.x;
        middleLeft.y = (y1 + (h / 2)) - HANDLE_RADIUS;
        middleRight.x = topRight.x;
        middleRight.y = middleLeft.y;

        // Only draw outlines when there is not a selection band on the screen
        if (!justBoxes)
        {
            /* Draw the outline (using pixelized coordinates). */
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x1, y2, x2, y2);
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x2, y1, x2, y2);
        }

        // NOTE: Let sizes throughout this method in case HANDLE_RADIUS or HANDLE_SIZE change...
        // NOTE: Fill each box in white first, then draw the border.
        g.setColor(Color.WHITE);

        /* Draw the corner boxes. */
        g.fillRect(topLeft.x, topLeft.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.fillRect(botLeft.x, botLeft.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.fillRect(topRight.x, topRight.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.fillRect(botRight.x, botRight.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));

        /* Draw the edge boxes. */
        g.fillRect(middleTop.x, middleTop.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.fillRect(middleBottom.x, middleBottom.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1),
                HANDLE_RADIUS + (HANDLE_RADIUS + 1));
        g.fillRect(middleLeft.x, middleLeft.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.fillRect(middleRight.x, middleRight.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1),
                HANDLE_RADIUS + (HANDLE_RADIUS + 1));

        // Outlines go over the white fills drawn above, which keeps each box visible on any
        // background; drawRect with size 5 covers 6 pixels, one more than the fill.
        g.setColor(handleColor);

        // NOTE: Let sizes throughout this method in case HANDLE_RADIUS or HANDLE_SIZE change...

        /* Draw the corner boxes. */
        g.drawRect(topLeft.x, topLeft.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.drawRect(botLeft.x, botLeft.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.drawRect(topRight.x, topRight.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.drawRect(botRight.x, botRight.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));

        /* Draw the edge boxes. */
        g.drawRect(middleTop.x, middleTop.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.drawRect(middleBottom.x, middleBottom.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.drawRect(middleLeft.x, middleLeft.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));
        g.drawRect(middleRight.x, middleRight.y, HANDLE_RADIUS + (HANDLE_RADIUS + 1), HANDLE_RADIUS
                + (HANDLE_RADIUS + 1));

        // Draw the rotate line.
        g.drawLine((x1 + w / 2), (y1 + h / 2), (x1 + w), (y1 + h / 2));
    }

    private void paintGhost(Graphics2D g, Color handleColor, Rectangle ghost, Selection s)
    {
        // A ghost of a selection holding tiles turns red when the controller reports it outside
        // bounds; the check uses the unzoomed rectangle.
        if (s.containsTiles() && !selectController.withinBounds(ghost))
            g.setColor(Color.RED);
        else
            g.setColor(handleColor);

        // Rectangle.getBounds returns a new copy, so the zoom below leaves the selection's own
        // ghost rectangle unchanged.
        ghost = ghost.getBounds();

        // We must zoom here.
        ghost.x *= view.getZoomScale();
        ghost.y *= view.getZoomScale();
        ghost.width *= view.getZoomScale();
        ghost.height *= view.getZoomScale();

        // Order is image, then cross, then box, so the outline stays on top of the translucent
        // image.
        drawActorCursor(g, s, ghost);

        PaintUtil.drawCross(g, g.getColor(), ghost);

        /* Draw a box around it. */
        g.drawRect(ghost.x, ghost.y, ghost.width, ghost.height);
    }

    private void drawActorCursor(Graphics2D g, Selection s, Rectangle cursor)
    {
        Image img = null;

        // Tiles show their animation's current frame and actors their type image; other selections
        // draw no image.
        if (s instanceof TileSelection)
        {
            TileSelection ts = (TileSelection) s;

            img = ts.getTile().getAnimation().getCurrentImage();
        }
        else if (s instanceof ActorSelection)
        {
            ActorInstance actor = ((ActorSelection) s).getActor();
            IActorType type = actor.getActorType();

            img = SceneRenderer.getImageForType(view, type);
        }

        if (img != null)
        {
            Composite composite = g.getComposite();
            g.setComposite(ALPHA);
            g.drawImage(img, cursor.x, cursor.y, cursor.width, cursor.height, null);
            g.setComposite(composite);
        }
    }

    private void paintRubberband(Graphics2D g)
    {
        g.setPaint(BAND_COLOR);

        // The band is in unzoomed coordinates, so the view is scaled instead of the rectangle;
        // this reuses old, so it runs outside any preScaleRotate pair.
        old = g.getTransform();
        transform = (AffineTransform) old.clone();
        transform.scale(view.getZoomScale(), view.getZoomScale());
        g.setTransform(transform);

        PaintUtil.drawRubberband(g, selectController.getRubberBand(),
                                 BAND_COLOR, ALPHA);

        g.setTransform(old);
    }

}

package callera.sw.editors.snippet.designer.dnd;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.Group;

/**
 * Manages all block dragging events in the editor. There will be at most one
 * such event at any given time.
 */
public final class BlockDragManager implements MouseListener,
		MouseMotionListener, MouseWheelListener {

	private static final Logger log = Logger.getLogger(BlockDragManager.class);
	private final BlockGlassPane glassPane;
	private Robot robot; // Used to press the mouse button once a drag begins

	private BlockDragSource dragSource; // Where the drag came from
	private Group draggedGroup; // The group being dragged, if that's the case
	private Block draggedBlock; // The primary block being dragged
	private Point dragAnchor; // The location in the dragged block where the
								// initial mousedown event occurred
	private Component lastTarget; // The last component under the dragged block
	private Component currentTarget; // The current component under the dragged
										// block
	private Point currentTargetDragPoint; // The coordinates of the dragged
											// block, relative to the current
											// poll target
	private long currentTargetDragDuration; // The time since the last component
											// change, in ms

	/**
	 * Retrieves the block drag manager.
	 * 
	 * @return the block drag manager
	 */
	public static BlockDragManager get() {
		return SW.get().getBlockDragManager();
	}

	/**
	 * Creates an instance and initializes the glass pane and listeners.
	 */
	public BlockDragManager() {
		glassPane = new BlockGlassPane();
		glassPane.setVisible(false);

		try {
			robot = new Robot();
		} catch (AWTException e) {
			log.error(e.getMessage(), e);
		}

		// Add drag listeners to the glass pane
		glassPane.addMouseListener(this);
		glassPane.addMouseMotionListener(this);
		glassPane.addMouseWheelListener(this);

		// Set a global listener so that drag events fired on other components
		// while a block is being dragged are forwarded to the glass pane
		// instead
		Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener,
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/**
	 * Returns true to indicate that a drag should begin in response to a mouse
	 * event. This method will only examine the modifiers of the mouse event
	 * passed, so other event listeners should implement any necessary checking
	 * of, for example, source component and mouse button. The logic that
	 * determines whether a drag should begin is located in this method.
	 * 
	 * @param me the mouse pressed event to test
	 * @return <code>true</code> if a block drag should proceed
	 */
	public static boolean shouldBeginDrag(MouseEvent me) {
		final int e = me.getModifiersEx();

		// Left button must be held while middle and right are up; keyboard modifiers are ignored.
		if ((e & ONMASK) == ONMASK) {

			// Left button on, middle and right buttons off
			if ((e & OFFMASK) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts a drag for a concrete block source. The current mouse position
	 * will be used to determine the initial position of the block.
	 * 
	 * @param <T> the type of component
	 * @param dragSource the source where the drag was initiated
	 * @param dragged the block being dragged
	 * @param ax the x coordinate of the anchor within the dragged block
	 * @param ay the y coordinate of the anchor within the dragged block
	 */
	public <T extends Component & BlockDragSource> void beginDrag(
			T dragSource, Block dragged, int ax, int ay) {
		glassPane.setVisible(true);
		this.dragSource = dragSource;
		draggedBlock = dragged;
		dragAnchor = new Point(ax, ay);

		// Obtain the initial position of the dragged block
		final Point mousePoint = MouseInfo.getPointerInfo().getLocation();
		// The pointer is read in screen coordinates and must be mapped into the glass pane before
		// comparing with block positions.
		SwingUtilities.convertPointFromScreen(mousePoint, glassPane);
		final Point blockPos = dragged.getLocation();
		
		// Position the dragged block
		int dx = mousePoint.x - ax - blockPos.x;
		int dy = mousePoint.y - ay - blockPos.y;
		draggedGroup = dragged.getParentGroup();

		// Dragging a grouped block carries its whole group along: every block plus each wrapper's
		// brace, bottom cap and nested child group.
		if (draggedGroup != null) {
			addGroup(draggedGroup);
			moveGroupBy(draggedGroup, dx, dy);
		} else {
			glassPane.add(dragged);
			moveBy(dragged, dx, dy);
		}

		// The hover timer starts counting from the source as the first target.
		currentTarget = dragSource;
		currentTargetDragDuration = 0;
		dragTimer.start();

		// Simulate a left button press so the drag continues on the glass pane
		dragged.requestFocus();
		robot.mousePress(InputEvent.BUTTON1_MASK);
	}

	/**
	 * Handles the movement a block drag event.
	 * 
	 * @param e the mouse event to handle
	 */
	private void handleDrag(MouseEvent e) {
		final Point p = SwingUtilities.convertPoint(
				(Component) e.getSource(), e.getPoint(), glassPane);

		// Check if there is a block that needs to be dragged with the primary
		// block
		if (draggedGroup != null) {
			// Group position is measured from its first block, so the anchor applies to that block
			// and the group must hold at least one block.
			moveGroupTo(draggedGroup, p.x - dragAnchor.x, p.y - dragAnchor.y);
		} else {
			moveBlockTo(draggedBlock, p.x - dragAnchor.x, p.y - dragAnchor.y);
		}

		if (!isOverTarget(e, currentTarget)) {
			// Clears the stale bounds of the old target before a new one is looked up.
			cachedTargetBounds = null;

			// Find the deepest component under the mouse and walk up to the
			// nearest gesture listener
			final Container container = SW.get().getContentPane();
			final Point containerPoint = SwingUtilities.convertPoint(
					glassPane, p, container);
			currentTarget = SwingUtilities.getDeepestComponentAt(container,
					containerPoint.x, containerPoint.y);
			
			// Walks up from the deepest component to the nearest gesture listener; null means no
			// listener lies under the pointer.
			while (currentTarget != null
					&& !(currentTarget instanceof BlockGestureListener)) {
				currentTarget = currentTarget.getParent();
			}
		}

		if (currentTarget != null) {
			currentTargetDragPoint = SwingUtilities.convertPoint(glassPane, p,
					currentTarget);

			if (currentTarget instanceof BlockDragListener) {
				((BlockDragListener) currentTarget).blockDragged(dragSource,
						draggedBlock, currentTargetDragPoint.x,
						currentTargetDragPoint.y);
			}
		}
	}

	/**
	 * Handles the end of a block drag event.
	 * 
	 * @param e the mouse event to handle
	 */
	private void handleRelease(MouseEvent e) {
		// Only a left-button release ends the drag; other releases leave it running.
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		final Point p = SwingUtilities.convertPoint(
				(Component) e.getSource(), e.getPoint(), glassPane);

		// The current target is reused only if it also accepts drops and the pointer is still
		// inside it; otherwise the search walks up to the nearest drop listener rather than the
		// nearest gesture listener.
		if (!(currentTarget instanceof BlockDropListener)
				|| !isOverTarget(e, currentTarget)) {
			final Container container = SW.get().getContentPane();
			final Point containerPoint = SwingUtilities.convertPoint(glassPane,
					p, container);
			currentTarget = SwingUtilities.getDeepestComponentAt(container,
					containerPoint.x, containerPoint.y);

			while (currentTarget != null
					&& !(currentTarget instanceof BlockDropListener)) {
				currentTarget = currentTarget.getParent();
			}
		}

		final Block releasedBlock = draggedBlock;
		draggedBlock = null; // Important. Otherwise, this might trigger again
								// after the code below removes all components
								// from the glass pane.
		dragTimer.stop();
		glassPane.setVisible(false);
		// The glass pane is emptied before the drop listener or the source gets the released
		// block.
		glassPane.removeAll();

		if (currentTarget instanceof BlockDropListener) {
			final Point targetPoint = SwingUtilities.convertPoint(
					glassPane, p, currentTarget);
			final BlockDropListener bdl = (BlockDropListener) currentTarget;

			if (bdl.canAcceptBlock(dragSource, releasedBlock, targetPoint.x,
					targetPoint.y)) {
				bdl.blockDropped(dragSource, releasedBlock, targetPoint.x,
						targetPoint.y);
			} else {
				dragSource.dragCancelled(releasedBlock);
			}
		} else {
			dragSource.dragCancelled(releasedBlock);
		}

		dragSource = null;
		draggedGroup = null;
		dragAnchor = null;
		lastTarget = null;
		currentTarget = null;
		cachedTargetBounds = null;
		// A negative duration marks the drag as ended, as getCurrentTargetDragDuration documents.
		currentTargetDragDuration = -1;
		currentTargetDragPoint = null;
	}

	/**
	 * Returns <code>true</code> if the mouse movement of the specified event
	 * occurred within the bounds of the passed-in component.
	 * 
	 * @param e the mouse even to clip to the bounds of <code>c</code>
	 * @param c the component over which to check the event
	 * @return <code>true</code> if <code>e</code> occurred over <code>c</code>
	 */
	private boolean isOverTarget(MouseEvent e, Component c) {
		if (c == null || !c.isVisible()) {
			return false;
		}

		// The cached bounds belong to whichever component first filled them, so callers must null
		// the cache whenever the target changes. JComponents use their visible rect, so
		// scrolled-out parts do not count as inside.
		if (cachedTargetBounds == null) {
			if (c instanceof JComponent) {
				cachedTargetBounds = ((JComponent) c).getVisibleRect();
			} else {
				cachedTargetBounds = c.getBounds();
			}
		}

		final Point checkPoint = SwingUtilities.convertPoint(
				(Component) e.getSource(), e.getPoint(), c);

		return cachedTargetBounds.contains(checkPoint);
	}

	/**
	 * Retrieves the drag glass pane. Components being dragged will be attached
	 * to this pane.
	 * 
	 * @return the glass pane
	 */
	public BlockGlassPane getGlassPane() {
		return glassPane;
	}

	/**
	 * Returns <code>true</code> if a block drag is currently active.
	 * 
	 * @return <code>true</code> if a block drag is active
	 */
	public boolean isDragging() {
		// True only between beginDrag and a left-button release.
		return draggedBlock != null;
	}

	/**
	 * Retrieves the block being dragged. Will return <code>null</code> if no
	 * such block exists.
	 * 
	 * @return the dragged block or <code>null</code>
	 */
	public Block getDraggedBlock() {
		return draggedBlock;
	}

	/**
	 * Retrieves the anchor associated with the dragged block. A copy of the
	 * point will be returned, so modifications will not affect manager state.
	 * Will return <code>null</code> if no block is being dragged.
	 * 
	 * @return the anchor point or <code>null</code>
	 */
	public Point getDragAnchor() {
		if (dragAnchor == null) {
			return null;
		}

		return new Point(dragAnchor);
	}

	/**
	 * Retrieves the duration that the dragged block has been hovering over its
	 * current target, in milliseconds. Will return a value less than zero once
	 * a drag has ended.
	 * 
	 * @return the hover duration, in milliseconds
	 */
	public long getCurrentTargetDragDuration() {
		return currentTargetDragDuration;
	}

	/**
	 * Resets the drag timer to zero.
	 */
	public void resetDragTimer() {
		currentTargetDragDuration = 0;
	}

	/** The interval, in milliseconds, with which to poll for hover events */
	public static final int FPS = 100;

	/** A timer that handles hover events */
	private final Timer dragTimer = new Timer(FPS, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Each tick adds FPS (100 ms) while the target stays the same; a tick that sees a new
			// target resets to zero and records it. After a target change, ticks report 0, then
			// hover at 100, then 200.
			if (currentTarget == lastTarget) {
				currentTargetDragDuration += FPS;

				if (currentTarget instanceof BlockHoverListener) {
					((BlockHoverListener) currentTarget).blockHovered(
							dragSource, draggedBlock, currentTargetDragPoint.x,
							currentTargetDragPoint.y, currentTargetDragDuration);
				}
			} else {
				currentTargetDragDuration = 0;
				lastTarget = currentTarget;
			}
		}
	});

	/** Redirects normal mouse events to the glass pane */
	private final AWTEventListener mouseListener = new AWTEventListener() {
		@Override
		public void eventDispatched(AWTEvent e) {
			// The null check ends forwarding once a release clears the dragged block, and events
			// whose source is already the glass pane are skipped because its own listeners handle
			// them, so nothing is handled twice.
			if (draggedBlock == null
					|| e.getSource() == BlockDragManager.this.glassPane) {
				return;
			}

			final MouseEvent me = (MouseEvent) e;

			// The event is converted to glass pane coordinates and consumed, so the component
			// under the pointer does not act on it.
			if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
				handleDrag(SwingUtilities.convertMouseEvent(me.getComponent(),
						me, glassPane));
				me.consume();
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				handleRelease(SwingUtilities.convertMouseEvent(me
						.getComponent(), me, glassPane));
				me.consume();
			}
		}
	};

	private static final int ONMASK = InputEvent.BUTTON1_DOWN_MASK;
	private static final int OFFMASK = InputEvent.BUTTON2_DOWN_MASK
			| InputEvent.BUTTON3_DOWN_MASK;

	private Rectangle cachedTargetBounds;

	/**
	 * A glass pane specialized for block drags.
	 */
	public final class BlockGlassPane extends JPanel {

		public BlockGlassPane() {
			setBackground(new Color(0, 0, 0, 0));
			setOpaque(false);
			// A null layout keeps the positions set by setLocation during the drag.
			setLayout(null);
		}

		@Override
		public void repaint(Rectangle r) {
			// Add an offset so edges don't get clipped
			super.repaint(r.x, r.y, r.width, r.height + 6);
		}

		private Rectangle editAreaClip = null;
		private final Point zeroPoint = new Point(0, 0);

		@Override
		protected void paintChildren(Graphics g) {
			// Flush the edit area clip before painting is performed
			if (currentTarget instanceof EditArea) {
				editAreaClip = ((EditArea) currentTarget).getScrollArea(this);
				// Extends the scroll-area rectangle to include the glass pane origin:
				// (50,40,200,100) becomes (0,0,250,140).
				editAreaClip.add(zeroPoint); // Set clip origin to top-left
				g.setClip(editAreaClip);
			} else {
				editAreaClip = null;
			}

			super.paintChildren(g);
		}

		public Rectangle getClip() {
			return editAreaClip;
		}
	}

	/**
	 * Adds all blocks in the group to the glass pane.
	 * 
	 * @param g the group to add
	 */
	private void addGroup(Group g) {
		for (int i = 0; i < g.getNumBlocks(); ++i) {
			final Block b = g.get(i);
			// Index 0 puts each added component on top of the Z-order, so later blocks, braces and
			// caps paint over earlier ones and a child group paints over its wrapper.
			glassPane.add(b, 0);

			if (b.isWrapper()) {
				glassPane.add(b.getBrace(), 0);
				glassPane.add(b.getBottomCap(), 0);

				if (b.getChildGroup().getNumBlocks() > 0) {
					addGroup(b.getChildGroup());
				}
			}
		}
	}

	/**
	 * Moves the group to the specified location.
	 * 
	 * @param g the group to move
	 * @param x the <i>x</i> coordinate of the group
	 * @param y the <i>y</i> coordinate of the group
	 */
	private void moveGroupTo(Group g, int x, int y) {
		final Block b = g.get(0);
		moveGroupBy(g, x - b.getX(), y - b.getY());
	}

	/**
	 * Moves the group by the specified displacement.
	 * 
	 * @param g the group to move
	 * @param dx the <i>x</i> displacement of the group
	 * @param dy the <i>y</i> displacement of the group
	 */
	private void moveGroupBy(Group g, int dx, int dy) {
		for (int i = 0; i < g.getNumBlocks(); ++i) {
			final Block b = g.get(i);
			moveBy(b, dx, dy);

			if (b.isWrapper()) {
				moveBy(b.getBrace(), dx, dy);
				moveBy(b.getBottomCap(), dx, dy);

				if (b.getChildGroup().getNumBlocks() > 0) {
					moveGroupBy(b.getChildGroup(), dx, dy);
				}
			}
		}
	}

	/**
	 * Moves the block to the specified location.
	 * 
	 * @param b the block to move
	 * @param x the <i>x</i> coordinate of the block
	 * @param y the <i>y</i> coordinate of the block
	 */
	private void moveBlockTo(Block b, int x, int y) {
		moveBy(b, x - b.getX(), y - b.getY());
	}

	/**
	 * Moves a component by some displacement. All that really matters here is
	 * that <code>getX</code> and <code>getY</code> should return the updated
	 * values.
	 * 
	 * @param c the component to move
	 * @param dx the <i>x</i> displacement of the component
	 * @param dy the <i>y</i> displacement of the component
	 */
	private void moveBy(Component c, int dx, int dy) {
		// Repaint the old location
		glassPane.repaint(c.getBounds());
		// Both the old and the new bounds are repainted so no trace of the block is left behind.
		c.setLocation(c.getX() + dx, c.getY() + dy);
		// Repaint the new location
		glassPane.repaint(c.getBounds());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		handleDrag(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		handleRelease(e);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (isOverTarget(e, currentTarget)) {
			// Wheel events are passed through so the target can still scroll while the glass pane
			// covers it.
			currentTarget.dispatchEvent(SwingUtilities.convertMouseEvent(
					glassPane, e, currentTarget));
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
}

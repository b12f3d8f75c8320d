/*
 * A Swing canvas for editing one scene. Mouse and key events arrive in this component's pixels;
 * toScene turns them into scene pixels by dividing by the zoom and adding the extended area's
 * origin, and toComponent does the reverse for repaint and scroll requests. Each event goes to the
 * controller picked by controller() from the current tool, while the eraser and the row and column
 * tools are handled here. paintComponent draws the scene through SceneRenderer, then the grid,
 * screen outlines, regions, joints and selection over it, and draws nothing until setViewport has
 * been called. The subclassed history marks the document dirty on each change, and dispose is the
 * last call a canvas gets.
 */
package callera.sw.editors.scene;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.EventListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.sprite.Animated;
import callera.sw.SW;
import callera.sw.actions.AnimationManager;
import callera.sw.app.Menu;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.scene.Tools.Tool;
import callera.sw.editors.scene.joints.AddHingeJointController;
import callera.sw.editors.scene.joints.AddHingeJointRenderer;
import callera.sw.editors.scene.joints.AddSlidingJointController;
import callera.sw.editors.scene.joints.AddSlidingJointRenderer;
import callera.sw.editors.scene.joints.AddStickJointController;
import callera.sw.editors.scene.joints.AddStickJointRenderer;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.Brush;
import callera.sw.editors.scene.palette.ScenePalette;
import callera.sw.editors.scene.palette.TileBrush;
import callera.sw.editors.scene.pencil.PencilController;
import callera.sw.editors.scene.pencil.PencilRenderer;
import callera.sw.editors.scene.regions.RegionController;
import callera.sw.editors.scene.regions.RegionRenderer;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionController;
import callera.sw.editors.scene.regions.TerrainRegionRenderer;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.SelectionController;
import callera.sw.editors.scene.select.SelectionRenderer;
import callera.sw.editors.scene.undo.DragPlaceTiles;
import callera.sw.editors.scene.undo.PlaceTiles;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.selection.DeleteSelectionC;
import callera.sw.editors.snippet.designer.Undo;
import callera.sw.loc.LanguagePack;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * The scene canvas. It shows the extended scene area at the zoom scale and hands the mouse and
 * keys to the controller of the current tool. Positions given to and taken from it (the mouse
 * position, repaint and scroll rectangles) are in scene pixels; it turns them into its own pixels.
 * <p>
 * It holds the editor model, the history and the working state: the working layer, the working
 * mode (actors and tiles, tiles, actors, joints, regions or terrain regions), whether only the
 * working layer is edited, the tool, the pencil cursor, the grid and the snap.
 */
@SuppressWarnings("serial")
public final class Designer extends JPanel implements MouseListener, MouseMotionListener, KeyListener, Animated
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * The working modes that setMode switches between. ALL is both the starting mode and the
	 * starting cached mode, and showPopup picks objects only in ALL, TILES and ACTORS.
	 */
	private static final int ALL = 0, TILES = 1, ACTORS = 2, JOINTS = 3, REGIONS = 4, TERRAIN = 5;

	/**
	 * Parts given by the scene page. Any of them may be null, which is why each use is checked,
	 * and dispose sets all of them to null.
	 */
	private SceneMainPage mainPage;
	private ScenePalette palette;
	private Tools tools;
	private TopSceneBar topbar;
	private BottomSceneBar bottombar;

	/**
	 * One model, created here around the scene, is shared by the renderer, the undo factory and
	 * every controller and renderer built in the constructor.
	 */
	private final EditorSceneModel model;
	private final SceneRenderer renderer;
	private final UndoFactory undoFactory;
	private final Undo undoManager;
	/**
	 * These actions call undoManager when fired, and Undo gets them so it can turn them on and off
	 * as history steps come and go.
	 */
	private final Action undoAction, redoAction;

	/**
	 * One controller and renderer pair per tool group. The pencil, region and terrain controllers
	 * get the same cursor rectangle as this class.
	 */
	private final SelectionController selectController;
	private final SelectionRenderer selectRenderer;
	private final PencilController pencilController;
	private final PencilRenderer pencilRenderer;
	private final RegionController regionController;
	private final RegionRenderer regionRenderer;
	private final TerrainRegionController terrainController;
	private final TerrainRegionRenderer terrainRenderer;
	private final AddStickJointController stickController;
	private final AddStickJointRenderer stickRenderer;
	private final AddHingeJointController hingeController;
	private final AddHingeJointRenderer hingeRenderer;
	private final AddSlidingJointController slidingController;
	private final AddSlidingJointRenderer slidingRenderer;

	/**
	 * Null until setViewport is called. Until then paintComponent draws nothing and
	 * getCameraBounds falls back to the game's screen size.
	 */
	private JViewport viewport;
	private JScrollPane scrollPane;

	/**
	 * A layer ID as the model knows it, not a position in a list, and -1 when the scene has no
	 * tile layer.
	 */
	private int workingLayer;
	private int mode = ALL;
	/**
	 * Saved by cacheMode and brought back by restoreMode.
	 */
	private int cachedMode = ALL;
	private boolean currentLayerOnly;
	private Tool tool = Tool.SELECT;

	/**
	 * The pencil cursor in scene pixels. brushChanged resizes this object in place and never
	 * replaces it, so the controllers holding it always see the current size.
	 */
	private final Rectangle cursor = new Rectangle(0, 0, 1, 1);
	/** The last mouse position in this component's pixels, or null before the mouse came in. */
	private Point mouse;
	/**
	 * Collects the steps of one eraser stroke between mouse press and release, so the whole stroke
	 * undoes as one step. It is null outside a stroke.
	 */
	private CompoundEdit eraseGesture;
	/**
	 * The last point erased in the current stroke, in scene pixels, or null at the start of a
	 * stroke.
	 */
	private Point eraseFrom;

	private boolean snapToGrid;
	private int gridWidth, gridHeight;
	/**
	 * Black at alpha 60, so the grid stays faint over the tiles.
	 */
	private Color gridColor = new Color(0, 0, 0, 60);
	private boolean animationState;
	private boolean effectsState;

	public Designer(SceneMainPage mainPage, SceneModel scene, ScenePalette palette, Tools tools, TopSceneBar topbar,
			BottomSceneBar bottombar)
	{
		this.mainPage = mainPage;
		this.palette = palette;
		this.tools = tools;
		this.topbar = topbar;
		this.bottombar = bottombar;

		// The terrain is synced into the model's layers before the renderer is built on that
		// model.
		model = new EditorSceneModel(this, scene);
		Layer.syncTerrain(model);
		renderer = new SceneRenderer(this, model);
		// The grid starts at one tile per cell.
		gridWidth = scene.getTileWidth();
		gridHeight = scene.getTileHeight();

		// The anonymous action reads the undoManager field only when it fires, by which time the
		// constructor has assigned it.
		undoAction = new AbstractAction(lang.get("menu.edit.undo"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				undoManager.undo();
			}
		};

		redoAction = new AbstractAction(lang.get("menu.edit.redo"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				undoManager.redo();
			}
		};

		// Each committed step marks the document dirty. Undo and redo clear the selection before
		// stepping, so no selection is left over from the state being left, then mark the document
		// dirty and repaint the whole canvas. Discarding the history also turns off both actions.
		undoManager = new Undo(undoAction, redoAction)
		{
			@Override
			public void commitEdit(UndoableEdit edit)
			{
				super.commitEdit(edit);
				markAsDirty();
			}

			@Override
			public synchronized void undo()
			{
				selectController.deselect();
				super.undo();
				markAsDirty();
				repaint();
			}

			@Override
			public synchronized void redo()
			{
				selectController.deselect();
				super.redo();
				markAsDirty();
				repaint();
			}

			@Override
			public synchronized void discardAllEdits()
			{
				super.discardAllEdits();
				undoAction.setEnabled(false);
				redoAction.setEnabled(false);
			}
		};

		undoFactory = new UndoFactory(this, model);
		selectController = new SelectionController(undoFactory, this, model);
		selectRenderer = new SelectionRenderer(this, model, selectController);
		pencilController = new PencilController(undoFactory, this, model, cursor);
		pencilRenderer = new PencilRenderer(this, scene, pencilController);
		regionController = new RegionController(undoFactory, this, model, cursor);
		regionRenderer = new RegionRenderer(this, regionController);
		terrainController = new TerrainRegionController(undoFactory, this, model, cursor);
		terrainRenderer = new TerrainRegionRenderer(this, model, terrainController);
		stickController = new AddStickJointController(undoFactory, this, model);
		stickRenderer = new AddStickJointRenderer(stickController, this, model);
		hingeController = new AddHingeJointController(undoFactory, this, model);
		hingeRenderer = new AddHingeJointRenderer(hingeController, this, model);
		slidingController = new AddSlidingJointController(undoFactory, this, model);
		slidingRenderer = new AddSlidingJointRenderer(slidingController, this, model);

		// The frontmost tile layer is worked on first.
		workingLayer = -1;

		// The layer with the lowest z-order wins, and -1 means none has been chosen yet. For
		// z-orders 3, 1 and 2 the second layer is picked. With no tile layers the value stays -1.
		for(Layer l : model.getTileLayers())
		{
			if(workingLayer == -1 || l.getZOrder() < model.getLayer(workingLayer).getZOrder())
			{
				workingLayer = l.getID();
			}
		}

		// The tools are refreshed after they are given this canvas, since refreshing reads the
		// canvas's mode and tool.
		if(tools != null)
		{
			tools.setCanvas(this);
			tools.refresh();
		}

		// Focusable so key events reach keyPressed; mousePressed asks for the focus.
		setFocusable(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	// ------------------------------------------------------------ Parts

	public EditorSceneModel getModel()
	{
		return model;
	}

	public Undo getUndoManager()
	{
		return undoManager;
	}

	public UndoFactory getUndoFactory()
	{
		return undoFactory;
	}

	public SelectionController getSelectionController()
	{
		return selectController;
	}

	public AddStickJointRenderer getStickJointRenderer()
	{
		return stickRenderer;
	}

	public SceneMainPage getMainPage()
	{
		return mainPage;
	}

	public SceneTab getTab()
	{
		return mainPage.getTab();
	}

	public CalleraDoc getDocument()
	{
		return mainPage.getDocument();
	}

	public TopSceneBar getTopBar()
	{
		return topbar;
	}

	public JViewport getViewport()
	{
		return viewport;
	}

	public void setViewport(JViewport viewport)
	{
		this.viewport = viewport;
		renderer.setViewport(viewport);
	}

	public void setScrollPane(JScrollPane scrollPane)
	{
		this.scrollPane = scrollPane;
	}

	public void markAsDirty()
	{
		// A canvas without a page or a document never marks anything dirty.
		if(mainPage != null && getDocument() != null)
		{
			getDocument().markAsDirty();
		}
	}

	/**
	 * Forgets every step of the history.
	 */
	public void clearUndo()
	{
		undoManager.discardAllEdits();
	}

	// ------------------------------------------------------------ Coordinates

	public float getZoomScale()
	{
		return renderer.getZoomScale();
	}

	public void setZoomScale(float zoomScale)
	{
		renderer.setZoomScale(zoomScale);
		// The preferred size comes from the scaled wrapper, so revalidating lets the scroll pane
		// take up the new size.
		sceneResized();
	}

	/**
	 * Lays the canvas out again after the scene's size or the zoom changed.
	 */
	public void sceneResized()
	{
		revalidate();
		repaint();
	}

	/**
	 * The extended scene area, in scene pixels.
	 */
	public Rectangle getWrapper()
	{
		return model.getExtendedSceneBounds();
	}

	public Rectangle getScaledWrapper()
	{
		// Each value is multiplied by the zoom and truncated toward zero. A wrapper at x -64 and
		// 1000 wide at zoom 0.5 gives x -32 and width 500.
		Rectangle w = getWrapper();
		float z = getZoomScale();
		return new Rectangle((int) (w.x * z), (int) (w.y * z), (int) (w.width * z), (int) (w.height * z));
	}

	/**
	 * The scene itself at the zoom scale, with its corner at 0, 0.
	 */
	public Rectangle getScaledCanvas()
	{
		return new Rectangle(0, 0, (int) (model.getWidth() * getZoomScale()), (int) (model.getHeight() * getZoomScale()));
	}

	/**
	 * The part of the scene the view shows, in scene pixels.
	 */
	public Rectangle getCameraBounds()
	{
		// Without a viewport there is no view to measure, so the game's screen size is used.
		if(viewport == null)
		{
			return new Rectangle(0, 0, Game.getGame().getScreenWidth(), Game.getGame().getScreenHeight());
		}

		// The view position and extent are divided by the zoom, then shifted by the wrapper's
		// origin. A view at 200, 100 and zoom 2 with the wrapper at x -64 gives x 100 - 64 = 36.
		Point p = viewport.getViewPosition();
		Dimension d = viewport.getExtentSize();
		float z = getZoomScale();
		return new Rectangle((int) (p.x / z) + getWrapper().x, (int) (p.y / z) + getWrapper().y, (int) (d.width / z),
				(int) (d.height / z));
	}

	@Override
	public Dimension getPreferredSize()
	{
		// The whole extended area at the zoom scale, so the scroll pane can reach every part of
		// it.
		Rectangle sw = getScaledWrapper();
		return new Dimension(sw.width, sw.height);
	}

	/**
	 * Math.floor rounds down rather than toward zero, so points left of or above the scene's
	 * origin still map to the right pixel. Point 3 at zoom 2 with the wrapper at x -64 gives 1 -
	 * 64 = -63.
	 */
	private Point toScene(Point p)
	{
		float z = getZoomScale();
		return new Point((int) Math.floor(p.x / z) + getWrapper().x, (int) Math.floor(p.y / z) + getWrapper().y);
	}

	/**
	 * The inverse of toScene. Width and height are rounded up and one pixel is added, so pixels
	 * only partly covered at the edges are repainted too. Example: x 10 and w 5 at zoom 1.5 with
	 * sw.x -96 give x 15 + 96 = 111 and width ceil(7.5) + 1 = 9.
	 */
	private Rectangle toComponent(int x, int y, int w, int h)
	{
		float z = getZoomScale();
		Rectangle sw = getScaledWrapper();
		return new Rectangle((int) (x * z) - sw.x, (int) (y * z) - sw.y, (int) Math.ceil(w * z) + 1, (int) Math.ceil(h * z) + 1);
	}

	/**
	 * Where the mouse was last seen over the canvas, in scene pixels; null before it came in.
	 */
	@Override
	public Point getMousePosition()
	{
		// Unlike Component's own version, this returns the last position stored by the mouse
		// handlers, in scene pixels, instead of asking where the pointer is now.
		return mouse == null ? null : toScene(mouse);
	}

	/**
	 * Repaints the scene area x, y, w, h.
	 */
	@Override
	public void repaint(int x, int y, int w, int h)
	{
		Rectangle r = toComponent(x, y, w, h);
		// A delay of 0 asks for the repaint as soon as possible.
		super.repaint(0, r.x, r.y, r.width, r.height);
	}

	@Override
	public void repaint(Rectangle r)
	{
		// This goes through the scene-pixel overload, so callers pass rectangles in scene pixels
		// here too.
		repaint(r.x, r.y, r.width, r.height);
	}

	public void repaintWithTolerance(Rectangle r)
	{
		int t = SelectionRenderer.REPAINT_TOLERANCE;
		// The area grows by the tolerance on every side, so outlines and handles drawn just
		// outside the rectangle are repainted as well.
		repaint(r.x - t, r.y - t, r.width + 2 * t, r.height + 2 * t);
	}

	public void repaintBounds(Rectangle r)
	{
		// Five more pixels on each side, on top of the tolerance that repaintWithTolerance adds.
		repaintWithTolerance(new Rectangle(r.x - 5, r.y - 5, r.width + 10, r.height + 10));
	}

	public void repaintCursor()
	{
		repaintWithTolerance(cursor);
	}

	/**
	 * Scrolls the scene area into view.
	 */
	@Override
	public void scrollRectToVisible(Rectangle r)
	{
		// Callers give a rectangle in scene pixels, and it is converted before Swing scrolls.
		super.scrollRectToVisible(toComponent(r.x, r.y, r.width, r.height));
	}

	// ------------------------------------------------------------ Working state

	public int getWorkingLayer()
	{
		return workingLayer;
	}

	public void setWorkingLayer(int ID)
	{
		workingLayer = ID;

		// The layer table is only asked to select the layer when it shows a different one.
		if(model.getTable() != null && model.getTable().getSelectedLayerID() != ID)
		{
			model.getTable().selectLayer(ID);
		}

		brushChanged();
		repaint();
	}

	/**
	 * The working layer when it is a tile layer, otherwise null.
	 */
	private Layer getWorkingTileLayer()
	{
		LayerBase l = model.getLayer(workingLayer);
		// Null both for layers that are not tile layers and for an ID the model does not know,
		// since instanceof is false for null.
		return l instanceof Layer ? (Layer) l : null;
	}

	public void workOnCurrentLayer()
	{
		currentLayerOnly = true;
	}

	public void workOnAllLayers()
	{
		currentLayerOnly = false;
	}

	public boolean isWorkingOnCurrentLayer()
	{
		return currentLayerOnly;
	}

	private void setMode(int mode)
	{
		// The selection is cleared on every mode change. If the current tool is not allowed in the
		// new mode, the canvas falls back to the select tool.
		this.mode = mode;
		selectController.deselect();

		if(tools != null)
		{
			tools.refresh();
		}

		if(!Tools.allows(this, tool))
		{
			useTool(Tool.SELECT);
		}

		repaint();
	}

	public void workWithActorsAndTiles()
	{
		setMode(ALL);
	}

	public void workWithTiles()
	{
		setMode(TILES);
	}

	public void workWithActors()
	{
		setMode(ACTORS);
	}

	public void workWithJoints()
	{
		setMode(JOINTS);
	}

	public void workWithRegions()
	{
		setMode(REGIONS);
	}

	public void workWithTerrainRegions()
	{
		setMode(TERRAIN);
	}

	public boolean isWorkingWithTiles()
	{
		return mode == TILES;
	}

	public boolean isWorkingWithActors()
	{
		return mode == ACTORS;
	}

	public boolean isWorkingWithJoints()
	{
		return mode == JOINTS;
	}

	public boolean isWorkingWithRegions()
	{
		return mode == REGIONS;
	}

	public boolean isWorkingWithTerrainRegions()
	{
		return mode == TERRAIN;
	}

	/**
	 * Remembers the working mode, for restoreMode.
	 */
	public void cacheMode()
	{
		cachedMode = mode;
	}

	public void restoreMode()
	{
		// This goes through setMode, so restoring also clears the selection and may reset the
		// tool.
		setMode(cachedMode);
	}

	public boolean usingTool(Tool t)
	{
		return tool == t;
	}

	public void useTool(Tool t)
	{
		// The status is cleared so a message from the old tool does not linger. brushChanged runs
		// because the eraser has no brush, which shrinks the cursor to one cell.
		tool = t;

		if(tools != null)
		{
			tools.select(t);
		}

		clearStatus();
		brushChanged();
		repaint();
	}

	public boolean usingAddJoint()
	{
		return tool == Tool.STICK || tool == Tool.HINGE || tool == Tool.SLIDING;
	}

	public boolean usingAddRegion()
	{
		return tool == Tool.BOX_REGION || tool == Tool.CIRCLE_REGION || tool == Tool.POLY_REGION;
	}

	public boolean usingAddTerrainRegion()
	{
		return tool == Tool.BOX_TERRAIN || tool == Tool.CIRCLE_TERRAIN || tool == Tool.POLY_TERRAIN;
	}

	private boolean usingPaintTool()
	{
		return tool == Tool.PENCIL || tool == Tool.ERASER || tool == Tool.FILL || tool == Tool.RECTANGLE;
	}

	// ------------------------------------------------------------ Brush and cursor

	/**
	 * The palette's brush, or null while the eraser is used.
	 */
	public Brush getBrush()
	{
		// Also null when there is no palette.
		return tool == Tool.ERASER || palette == null ? null : palette.getBrush();
	}

	/**
	 * The palette's tab decides what the paint tools work on: tiles or actors.
	 */
	public boolean paintingTiles()
	{
		return palette != null && palette.getBrush() instanceof TileBrush;
	}

	public boolean paintingActors()
	{
		return palette != null && palette.getBrush() instanceof ActorBrush;
	}

	/**
	 * Sizes the pencil cursor for the brush: an actor's size, the brush's cells, or one cell.
	 */
	public void brushChanged()
	{
		Brush b = getBrush();
		// The cursor starts as one cell and is then sized for the brush. Tiles of 32 x 32 with a 3
		// x 2 tile brush give a 96 x 64 cursor. An actor brush uses its sprite's size whatever the
		// tile size, or the animation defaults when the type has no sprite.
		cursor.width = model.getTileWidth();
		cursor.height = model.getTileHeight();

		if(b instanceof TileBrush)
		{
			cursor.width *= ((TileBrush) b).getWidth();
			cursor.height *= ((TileBrush) b).getHeight();
		}

		else if(b instanceof ActorBrush)
		{
			EditableSprite sprite = ((ActorBrush) b).getType().getSprite();
			cursor.width = sprite == null ? EditableAnimation.DEFAULT_WIDTH : sprite.getWidth();
			cursor.height = sprite == null ? EditableAnimation.DEFAULT_HEIGHT : sprite.getHeight();
		}

		repaint();
	}

	public Rectangle getCursorBounds()
	{
		return cursor;
	}

	public boolean snapToGrid()
	{
		return snapToGrid;
	}

	public void setSnapToGrid(boolean snap)
	{
		snapToGrid = snap;
	}

	public int getGridWidth()
	{
		return gridWidth;
	}

	public void setGridWidth(int gridWidth)
	{
		this.gridWidth = gridWidth;
		repaint();
	}

	public int getGridHeight()
	{
		return gridHeight;
	}

	public void setGridHeight(int gridHeight)
	{
		this.gridHeight = gridHeight;
		repaint();
	}

	public Color getGridColor()
	{
		return gridColor;
	}

	public void setGridColor(Color gridColor)
	{
		this.gridColor = gridColor;
		repaint();
	}

	/**
	 * Whether tiles and actors are shown animated.
	 */
	public boolean getAnimationState()
	{
		return animationState;
	}

	public void setAnimationState(boolean animate)
	{
		// While the flag is on, this canvas is registered with the animation manager, so
		// refreshAnimation repaints it on each tick.
		animationState = animate;

		if(animate)
		{
			AnimationManager.instance().addListener(this);
		}

		else
		{
			AnimationManager.instance().removeListener(this);
		}

		repaint();
	}

	/**
	 * Whether layers are shown with their opacity and blend mode.
	 */
	public boolean getEffectsState()
	{
		return effectsState;
	}

	public void setEffectsState(boolean effects)
	{
		effectsState = effects;
		repaint();
	}

	@Override
	public void refreshAnimation(int timeElapsed)
	{
		// The elapsed time is not used; each tick just repaints the whole canvas.
		repaint();
	}

	@Override
	public void pauseAnimation()
	{
	}

	@Override
	public void endAnimation()
	{
		// This unregisters the canvas but leaves the animation flag as it is.
		AnimationManager.instance().removeListener(this);
	}

	// ------------------------------------------------------------ Palette and status

	public void refreshPalette()
	{
		// These palette calls need a palette; after dispose it is null.
		palette.refreshTiles();
		palette.refreshActors();
	}

	public void switchToActorPalette()
	{
		palette.showActors();
	}

	public void selectActorInPalette(IActorType type)
	{
		palette.selectActor(type);
	}

	public void forwardEventToPalette(KeyEvent e)
	{
		palette.forwardEvent(e);
	}

	public void clearStatus()
	{
		if(bottombar != null)
		{
			// BottomSceneBar shows a single space for an empty text, which keeps the status line
			// from collapsing.
			bottombar.setStatus("");
		}
	}

	private void setStatus(String text)
	{
		if(bottombar != null)
		{
			bottombar.setStatus(text);
		}
	}

	public void displayRegionInfo(int x, int y, int w, int h)
	{
		setStatus(lang.get("tools.region") + ": " + x + ", " + y + "  " + w + " x " + h);
	}

	public void displayTerrainRegionInfo(int x, int y, int w, int h)
	{
		setStatus(lang.get("tools.terrain.region") + ": " + x + ", " + y + "  " + w + " x " + h);
	}

	/**
	 * Names, in the status line, the actors a new hinge would join: none, one or two.
	 */
	public void hingeJointRollover(int count, Selection[] rollover)
	{
		jointRollover(lang.get("joints.hinge"), count, rollover);
	}

	public void slidingJointRollover(int count, Selection[] rollover)
	{
		jointRollover(lang.get("joints.sliding"), count, rollover);
	}

	private void jointRollover(String joint, int count, Selection[] rollover)
	{
		// With no actor nothing is shown. With one actor the line reads "Hinge: A", and with two
		// or more it reads "Hinge: A + B"; only the first two names are used.
		if(count == 0)
		{
			clearStatus();
		}

		else
		{
			String text = joint + ": " + EditorSceneModel.getSelectionName(rollover[0]);
			setStatus(count > 1 ? text + " + " + EditorSceneModel.getSelectionName(rollover[1]) : text);
		}
	}

	public void regionSelected(RegionSelection r)
	{
		repaintBounds(r.getBounds());
	}

	/**
	 * Turns the edit actions on or off to match the selection.
	 */
	public void selectionChanged()
	{
		// All five actions follow the same rule: on when something is selected. MenuAction starts
		// each of them off.
		boolean any = selectController.getCurrentSelection() != null;
		deleteAction.setEnabled(any);
		sendBack.setEnabled(any);
		sendForward.setEnabled(any);
		sendToBack.setEnabled(any);
		sendToFront.setEnabled(any);
	}

	// ------------------------------------------------------------ Menus

	// These have no shortcuts: a plain key would also fire while typing in a text field. The
	// canvas handles delete itself.
	private final Action deleteAction = new MenuAction("menu.edit.delete");
	private final Action sendBack = new MenuAction("menu.edit.sendback");
	private final Action sendForward = new MenuAction("menu.edit.sendforward");
	private final Action sendToBack = new MenuAction("menu.edit.sendtoback");
	private final Action sendToFront = new MenuAction("menu.edit.sendtofront");

	/**
	 * The key names the label to look up and also picks what the action does. Any key without its
	 * own case falls to moveToFront, so a new action needs a new case.
	 */
	private final class MenuAction extends AbstractAction
	{
		private final String key;

		MenuAction(String key)
		{
			super(lang.get(key));
			this.key = key;
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			switch(key)
			{
				case "menu.edit.delete":
					selectController.deleteSelection();
					break;
				case "menu.edit.sendback":
					selectController.moveBack();
					break;
				case "menu.edit.sendforward":
					selectController.moveForward();
					break;
				case "menu.edit.sendtoback":
					selectController.moveToBack();
					break;
				default:
					selectController.moveToFront();
			}
		}
	}

	public void mountMenu(JMenu menu)
	{
		JMenuItem undo = new JMenuItem(undoAction);
		JMenuItem redo = new JMenuItem(redoAction);
		// Undo and redo share the Z key; redo is set with the flag that tells them apart.
		Menu.setAccelerator(undo, KeyEvent.VK_Z, false);
		Menu.setAccelerator(redo, KeyEvent.VK_Z, true);
		menu.add(undo);
		menu.add(redo);
		menu.addSeparator();
		menu.add(new JMenuItem(deleteAction));
		menu.addSeparator();
		menu.add(new JMenuItem(sendBack));
		menu.add(new JMenuItem(sendForward));
		menu.add(new JMenuItem(sendToBack));
		menu.add(new JMenuItem(sendToFront));
		topbar.mountMenu(menu);
	}

	public void mountViewMenu(JMenu menu)
	{
		menu.addSeparator();
		JMenuItem in = new JMenuItem(lang.get("tools.zoom.in"));
		JMenuItem out = new JMenuItem(lang.get("tools.zoom.out"));
		JMenuItem actual = new JMenuItem(lang.get("tools.zoom.actual"));
		Menu.setAccelerator(in, KeyEvent.VK_EQUALS, false);
		Menu.setAccelerator(out, KeyEvent.VK_MINUS, false);
		Menu.setAccelerator(actual, KeyEvent.VK_0, false);
		// Each step doubles or halves the zoom, kept between 0.125 and 8. From 1, zooming in gives
		// 2, 4, 8 and then stays at 8.
		in.addActionListener(e -> setZoomScale(Math.min(getZoomScale() * 2, 8)));
		out.addActionListener(e -> setZoomScale(Math.max(getZoomScale() / 2, 0.125f)));
		actual.addActionListener(e -> setZoomScale(1));
		menu.add(in);
		menu.add(out);
		menu.add(actual);
		topbar.mountViewMenu(menu);

		// Mounted each time the scene's tab is activated; leaving the tab turns the bypass off.
		if(mainPage != null)
		{
			SW.get().getMenuAcceleratorBypass().enable(topbar, mainPage);
		}
	}

	/**
	 * The menu shown on a right click in the canvas or on an actor in the inventory.
	 */
	public JPopupMenu createEditPopupMenu()
	{
		JPopupMenu m = new JPopupMenu();
		// These are the same Action objects as in the edit menu, so their on and off state matches
		// the selection there too.
		m.add(new JMenuItem(deleteAction));
		m.addSeparator();
		m.add(new JMenuItem(sendBack));
		m.add(new JMenuItem(sendForward));
		m.add(new JMenuItem(sendToBack));
		m.add(new JMenuItem(sendToFront));

		final Selection s = selectController.getCurrentSelection();

		if(s instanceof ActorSelection)
		{
			m.addSeparator();
			JMenuItem edit = new JMenuItem(lang.get("menu.edit.actortype"));
			// s is fixed when the menu is built, so the item opens that actor's type even if the
			// selection changes while the menu is open.
			edit.addActionListener(e -> SW.get().getWorkspace().openResource(((ActorSelection) s).getActor().getActorType(), false));
			m.add(edit);
		}

		return m;
	}

	// ------------------------------------------------------------ Capture

	public void captureFullScene()
	{
		renderer.captureFullScene();
	}

	public void captureThumbnail(String sceneURL)
	{
		renderer.captureThumbnail(sceneURL);
	}

	// ------------------------------------------------------------ Painting

	@Override
	protected void paintComponent(Graphics g)
	{
		// Order sets what lies on top: scene, scene bounds, grid, screen outlines, regions,
		// terrain regions, joints and finally the selection.
		super.paintComponent(g);

		if(viewport == null)
		{
			return;
		}

		// The model is told what part of the scene is visible before anything is drawn.
		model.cameraUpdated(getCameraBounds());

		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle sw = getScaledWrapper();
		// Translating by minus the wrapper's scaled origin places scene pixel 0 at the wrapper's
		// distance into the canvas. With sw.x at -32, scene x 0 lands at component x 32. g2 is a
		// copy, so this translation does not reach g.
		g2.translate(-sw.x, -sw.y);

		if(effectsState)
		{
			// Blend modes read the pixels beneath, which Java2D can't do on an accelerated screen
			// surface, so with effects on the scene is drawn on an image first.
			Rectangle clip = g.getClipBounds() != null ? g.getClipBounds() : new Rectangle(getSize());
			// The image covers only the clip, and is at least 1 x 1 because BufferedImage needs a
			// positive size. A clip of 100, 50, 200, 150 gives a 200 x 150 image, and bg is
			// shifted so the scene lands in it as it would on screen.
			BufferedImage buffer = new BufferedImage(Math.max(1, clip.width), Math.max(1, clip.height), BufferedImage.TYPE_INT_ARGB);
			Graphics2D bg = buffer.createGraphics();
			bg.setRenderingHints(g2.getRenderingHints());
			bg.translate(-clip.x - sw.x, -clip.y - sw.y);
			bg.setClip(g2.getClip());
			renderer.drawScene(bg, false, false);
			bg.dispose();
			// The image is drawn with g, not g2, because the clip's coordinates are component
			// pixels without the wrapper translation.
			g.drawImage(buffer, clip.x, clip.y, null);
		}

		else
		{
			renderer.drawScene(g2, false, false);
		}

		renderer.drawSceneBounds(g2);

		if(topbar != null && topbar.showGrid())
		{
			renderer.drawGrid(g2);
		}

		if(topbar != null && topbar.showScreenBounds())
		{
			paintScreenBounds(g2);
		}

		if(isWorkingWithRegions() || usingAddRegion())
		{
			for(Region r : model.getRegions())
			{
				regionRenderer.paintRegion(g2, r);
			}

			regionRenderer.paintRubberband(g2);
		}

		if(isWorkingWithTerrainRegions() || usingAddTerrainRegion())
		{
			for(TerrainRegion r : model.getTerrainRegions())
			{
				terrainRenderer.paintTerrainRegion(g2, r);
			}

			terrainRenderer.paintRubberband(g2);
		}

		if(isWorkingWithJoints() || usingAddJoint())
		{
			paintJoints(g2);
		}

		selectRenderer.paintSelection(g2);
		g2.dispose();
	}

	private void paintJoints(Graphics2D g)
	{
		// Stick joints are drawn at the current transform. Hinge and sliding joints are drawn with
		// the zoom added, and the old transform is restored after each one so the scale is never
		// applied twice.
		AffineTransform old = g.getTransform();

		for(CalleraJointDef j : model.getJoints())
		{
			if(j instanceof DistanceJointDef)
			{
				stickRenderer.paintStickJoint((DistanceJointDef) j, g, false);
			}

			else
			{
				// These draw in scene pixels, so the zoom is applied here.
				g.scale(getZoomScale(), getZoomScale());

				if(j instanceof RevoluteJointDef)
				{
					hingeRenderer.paintHingeJoint((RevoluteJointDef) j, g);
				}

				else if(j instanceof PrismaticJointDef)
				{
					slidingRenderer.paintSlidingJoint((PrismaticJointDef) j, g);
				}

				g.setTransform(old);
			}
		}

		// The cursor of the active joint tool is drawn only while the mouse is over the canvas.
		if(mouse != null)
		{
			if(tool == Tool.STICK)
			{
				stickRenderer.drawCursor(g);
			}

			else if(tool == Tool.HINGE)
			{
				hingeRenderer.drawCursor(g);
			}

			else if(tool == Tool.SLIDING)
			{
				slidingRenderer.drawCursor(g);
			}
		}

		g.setTransform(old);
	}

	/**
	 * Outlines the screen-sized parts of the scene, from its top-left corner.
	 */
	private void paintScreenBounds(Graphics2D g)
	{
		float z = getZoomScale();
		int sw = Game.getGame().getScreenWidth();
		int sh = Game.getGame().getScreenHeight();
		g.setColor(new Color(255, 120, 0, 160));
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {6, 4}, 0));

		// One outline per screen-sized cell, starting at the scene's corner. A scene 1000 wide
		// with a 640-wide screen gives outlines at x 0 and 640, and the second one runs past the
		// scene's edge.
		for(int x = 0; x < model.getWidth(); x += sw)
		{
			for(int y = 0; y < model.getHeight(); y += sh)
			{
				g.drawRect((int) (x * z), (int) (y * z), (int) (sw * z), (int) (sh * z));
			}
		}
	}

	/**
	 * Draws the cursor of the paint and row/column tools; the scene renderer calls this over the
	 * working layer.
	 */
	public void paintCursor(Graphics2D g)
	{
		if(mouse == null)
		{
			return;
		}

		// Paint tool cursors are shown only when the working layer is a tile layer, the same rule
		// controller() uses.
		if(usingPaintTool() && getWorkingTileLayer() != null)
		{
			pencilRenderer.drawCursor(g, tool == Tool.FILL);
		}

		else if(tool == Tool.INSERT_ROW || tool == Tool.INSERT_COLUMN || tool == Tool.DELETE_ROW || tool == Tool.DELETE_COLUMN)
		{
			Rectangle r = rowOrColumnAt(getMousePosition());
			float z = getZoomScale();
			// Translucent red for the delete tools and translucent blue for the insert tools.
			g.setColor(tool == Tool.DELETE_ROW || tool == Tool.DELETE_COLUMN ? new Color(255, 0, 0, 80) : new Color(0, 160, 255, 80));

			if(r != null)
			{
				g.fillRect((int) (r.x * z), (int) (r.y * z), (int) (r.width * z), (int) (r.height * z));
			}
		}
	}

	/**
	 * The row or column at the point that the row/column tool acts on, across the whole scene; null
	 * past the scene's edges, except that a row or column can be inserted just after the last.
	 */
	private Rectangle rowOrColumnAt(Point p)
	{
		int tw = model.getTileWidth();
		int th = model.getTileHeight();
		boolean rows = tool == Tool.INSERT_ROW || tool == Tool.DELETE_ROW;
		// floorDiv sends negative coordinates to negative indices, which are then rejected. With
		// 32-pixel rows and a scene 10 tiles high, y 320 gives index 10. That is allowed for
		// inserting, where last is 10, and rejected for deleting, where last is 9.
		int i = rows ? Math.floorDiv(p.y, th) : Math.floorDiv(p.x, tw);
		int last = (rows ? model.getModel().getHeightInTiles() : model.getModel().getWidthInTiles())
				- (tool == Tool.INSERT_ROW || tool == Tool.INSERT_COLUMN ? 0 : 1);

		if(i < 0 || i > last)
		{
			return null;
		}

		return rows ? new Rectangle(0, i * th, model.getWidth(), th) : new Rectangle(i * tw, 0, tw, model.getHeight());
	}

	// ------------------------------------------------------------ Input

	/**
	 * The controller of the current tool, or null for the tools the canvas handles itself.
	 */
	private EventListener controller()
	{
		// The eraser and the row and column tools fall to the default and are handled by this
		// class. The paint tools get no controller when the working layer is not a tile layer, so
		// nothing handles them then.
		switch(tool)
		{
			case SELECT:
				return selectController;
			case PENCIL:
			case FILL:
			case RECTANGLE:
				return getWorkingTileLayer() == null ? null : pencilController;
			case BOX_REGION:
			case CIRCLE_REGION:
			case POLY_REGION:
				return regionController;
			case BOX_TERRAIN:
			case CIRCLE_TERRAIN:
			case POLY_TERRAIN:
				return terrainController;
			case STICK:
				return stickController;
			case HINGE:
				return hingeController;
			case SLIDING:
				return slidingController;
			default:
				return null;
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// The point is stored first, so the controllers and the popup read this event's position
		// through getMousePosition.
		mouse = e.getPoint();
		requestFocusInWindow();

		// The popup trigger is checked on both press and release, because in Swing platforms
		// differ in which of the two events carries it.
		if(e.isPopupTrigger() && tool == Tool.SELECT)
		{
			showPopup(e);
			return;
		}

		if(controller() instanceof MouseListener)
		{
			((MouseListener) controller()).mousePressed(e);
		}

		else if(tool == Tool.ERASER && SwingUtilities.isLeftMouseButton(e))
		{
			// A fresh compound edit for each stroke. eraseFrom is cleared so the first point
			// erased does not join up with the last stroke.
			eraseGesture = new DragPlaceTiles();
			eraseFrom = null;
			erase();
		}

		else if(SwingUtilities.isLeftMouseButton(e) && !usingPaintTool())
		{
			// A paint tool only reaches here when it has no controller, and the check keeps it
			// from acting as a row or column tool.
			changeRowsOrColumns(getMousePosition());
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		mouse = e.getPoint();

		if(e.isPopupTrigger() && tool == Tool.SELECT)
		{
			showPopup(e);
			return;
		}

		if(controller() instanceof MouseListener)
		{
			((MouseListener) controller()).mouseReleased(e);
		}

		else if(eraseGesture != null)
		{
			// The edit is closed, then committed only if it holds a significant step, so a stroke
			// that erased nothing adds nothing to the history.
			eraseGesture.end();

			if(eraseGesture.isSignificant())
			{
				undoManager.commitEdit(eraseGesture);
			}

			eraseGesture = null;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		mouse = e.getPoint();
		showPosition();

		if(controller() instanceof MouseMotionListener)
		{
			((MouseMotionListener) controller()).mouseDragged(e);
		}

		else if(eraseGesture != null)
		{
			erase();
		}

		// The pencil cursor follows the mouse even when a controller handled the drag.
		if(usingPaintTool())
		{
			pencilController.setCursorPos(getMousePosition().x, getMousePosition().y);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		mouse = e.getPoint();
		showPosition();

		if(controller() instanceof MouseMotionListener)
		{
			((MouseMotionListener) controller()).mouseMoved(e);
		}

		if(usingPaintTool())
		{
			pencilController.setCursorPos(getMousePosition().x, getMousePosition().y);
		}

		else if(!usingAddRegion() && !usingAddTerrainRegion() && tool != Tool.SELECT)
		{
			// The joint and row or column tools draw their cursors in paintComponent, so they
			// repaint as the mouse moves. The select and region tools skip this.
			repaint();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		mouse = e.getPoint();

		if(mainPage != null)
		{
			// Entering the canvas turns on the global key dispatcher and the menu accelerator
			// bypass for this page.
			SW.get().getGlobalKeyDispatcher().enable(this);
			SW.get().getMenuAcceleratorBypass().enable(topbar, mainPage);
		}

		if(controller() instanceof MouseListener)
		{
			((MouseListener) controller()).mouseEntered(e);
		}
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		if(controller() instanceof MouseListener)
		{
			((MouseListener) controller()).mouseExited(e);
		}

		// Cleared only after the controller has seen the exit, so the cursors stop being drawn
		// from the next repaint on.
		mouse = null;
		clearStatus();
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if(controller() instanceof MouseListener)
		{
			((MouseListener) controller()).mouseClicked(e);
		}
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if(controller() instanceof KeyListener)
		{
			((KeyListener) controller()).keyPressed(e);
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if(controller() instanceof KeyListener)
		{
			((KeyListener) controller()).keyReleased(e);
		}
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	private void showPosition()
	{
		if(bottombar != null && getMousePosition() != null)
		{
			bottombar.setPosition(getMousePosition().x, getMousePosition().y);
		}
	}

	private void showPopup(MouseEvent e)
	{
		Point p = getMousePosition();
		boolean picksTiles = mode == ALL || mode == TILES || mode == ACTORS;
		Selection hit = picksTiles ? model.getObjectAtPoint(p.x, p.y) : null;

		// A hit that is not yet selected becomes the selection, so the menu acts on it. A click on
		// something already selected keeps the current selection as it is.
		if(hit != null && !hit.isSelected())
		{
			selectController.select(hit);
		}

		createEditPopupMenu().show(this, e.getX(), e.getY());
	}

	/**
	 * Erases, on the working layer, the tile or the actor under the mouse, depending on the
	 * palette's tab. The steps of one stroke are kept together.
	 */
	private void erase()
	{
		Point p = getMousePosition();

		if(p == null)
		{
			return;
		}

		// Erases along the line from the stroke's last point, so a fast drag leaves no gaps.
		Point from = eraseFrom == null ? p : eraseFrom;
		// The step length is half the smaller tile side, and at least 1. With 32 x 16 tiles, going
		// from 0, 0 to 40, 30 is a distance of 50 in steps of 8, so ceil(6.25) = 7 steps and 8
		// points are erased, both ends included.
		int steps = (int) Math.ceil(from.distance(p) / Math.max(1, Math.min(model.getTileWidth(), model.getTileHeight()) / 2));
		eraseFrom = p;

		for(int i = 0; i <= steps; i++)
		{
			// When from equals p, steps is 0, and the divisor of at least 1 erases p once instead
			// of dividing by zero.
			eraseAt(new Point(from.x + (p.x - from.x) * i / Math.max(1, steps), from.y + (p.y - from.y) * i / Math.max(1, steps)));
		}
	}

	private void eraseAt(Point p)
	{
		Layer l = getWorkingTileLayer();

		if(l == null || l.isLocked())
		{
			return;
		}

		// Tiles are tested in layer-local pixels, with the layer's offset removed, while actors
		// are looked up at the scene point p.
		int x = p.x - l.getXOffset();
		int y = p.y - l.getYOffset();

		if(paintingTiles() && model.getSceneBounds().contains(x, y) && model.getTileAtActualPoint(l.getID(), x, y) != null)
		{
			// A 1 x 1 brush holding a null tile; placing it empties the cell.
			TileBrush none = new TileBrush(1, 1, Collections.singletonList(null));
			PlaceTiles edit = undoFactory.createPlaceTilesAction(l.getID(), x, y, none, null, true);
			edit.placeTiles(none);
			eraseGesture.addEdit(edit);
		}

		else if(paintingActors())
		{
			ActorSelection a = model.getActorAtPoint(l.getID(), p.x, p.y);

			if(a != null)
			{
				selectController.select(a);
				// The actor is made the selection and then deleted. The returned edit joins the
				// stroke instead of being committed alone, and a null edit is skipped.
				DeleteSelectionC edit = selectController.deleteSelection(false, false, true);

				if(edit != null)
				{
					eraseGesture.addEdit(edit);
				}
			}
		}
	}

	/**
	 * Inserts or deletes the row or column at the point, as the tool says.
	 */
	private void changeRowsOrColumns(Point p)
	{
		if(rowOrColumnAt(p) == null)
		{
			return;
		}

		// floorDiv gives the tile column and row under the point, counting negative coordinates
		// correctly too.
		int col = Math.floorDiv(p.x, model.getTileWidth());
		int row = Math.floorDiv(p.y, model.getTileHeight());

		switch(tool)
		{
			case INSERT_ROW:
				model.insertRow(row, 1, null);
				break;
			case INSERT_COLUMN:
				model.insertColumn(col, 1, null);
				break;
			case DELETE_ROW:
				// Deleting is refused when only one row or column is left, so the scene never
				// reaches zero tiles in that direction.
				if(model.getModel().getHeightInTiles() > 1)
				{
					model.deleteRow(row, 1, null);
				}
				break;
			case DELETE_COLUMN:
				if(model.getModel().getWidthInTiles() > 1)
				{
					model.deleteColumn(col, 1, null);
				}
				break;
			default:
				return;
		}

		repaint();
	}

	// ------------------------------------------------------------ Disposal

	/**
	 * Lets go of the parts and unloads the scene, so that it is read again from disk when opened
	 * next.
	 */
	public void dispose()
	{
		// The canvas first stops taking events and drops its hooks into the app, then empties the
		// history, unloads the scene and lets go of the page's parts. Nothing that needs those
		// parts may be called afterwards.
		AnimationManager.instance().removeListener(this);
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeKeyListener(this);
		SW.get().getGlobalKeyDispatcher().disable();
		SW.get().getMenuAcceleratorBypass().disable();
		undoManager.discardAllEdits();
		model.getModel().unload();

		mainPage = null;
		palette = null;
		tools = null;
		topbar = null;
		bottombar = null;
		viewport = null;
		scrollPane = null;
	}
}

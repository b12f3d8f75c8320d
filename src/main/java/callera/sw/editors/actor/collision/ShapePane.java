/*
 * Shows an animation's collision shapes and lets the user add, select and edit them. The
 * constructor takes the shape map from the animation and builds the layout. That layout sets up a
 * toolbar, a CollisionModel wrapping the map, a PreviewPanel and a side panel whose content is
 * replaced on each setSelection call. Toolbar actions reach actionPerformed, which opens dialogs
 * and passes each result to addShape. The selected shape's editor reports edits back through
 * refreshShape and setDirty, and save writes the map back to the animation. dispose releases the
 * panels, editor and action listeners.
 */
package callera.sw.editors.actor.collision;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.data.EditableAnimation;
import callera.sw.editors.tileset.PolyEditorDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.GradientPanel;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

@SuppressWarnings(
{ "serial", "unchecked" })
public final class ShapePane extends JPanel implements ActionListener
{
	// Shared localisation lookup; toolbar buttons and the action commands compared in
	// actionPerformed both use these keys, so they must stay in step.
	private static final LanguagePack lang = LanguagePack.get();

	private SAction rename, phys, remove;
	private SAction zoomIn, zoomOut;

	private EditableAnimation model;

	private HashMap<Integer, ShapeEntry> workingModel;
	private CollisionModel shapes;

	private JPanel editorPanel;
	// The live shape editor, or null while the side panel shows a message; createMessagePanel
	// clears it and createShapeEditor sets it.
	private Updateable editor;

	private Selection currSelection;

	private PreviewPanel preview;
	private JPanel wrapper;

	private CollisionPage parentPage;

	public ShapePane(CollisionPage sc, EditableAnimation model)
	{
		parentPage = sc;

		this.model = model;
		workingModel = model.getShapes();

		setLayout(new BorderLayout());
		add(createContentPanel(), BorderLayout.CENTER);

		// createContentPanel has already built editorPanel and preview, which setSelection needs;
		// with no shapes it rebuilds and sizes the side panel for the empty case.
		if (workingModel.isEmpty())
		{
			setSelection(null);
		}
	}

	public void setDirty()
	{
		parentPage.setDirty();
	}

	public PreviewPanel getPreviewPanel()
	{
		return preview;
	}

	// Tears the pane down; the editor is disposed before its field is cleared, and the pane is
	// removed as listener from the rename, phys and remove actions.
	public void dispose()
	{
		model = null;
		workingModel = null;

		shapes.dispose();
		shapes = null;

		editorPanel.removeAll();
		editorPanel.setVisible(false);
		editorPanel = null;

		if (editor != null)
		{
			editor.dispose();
		}
		editor = null;

		rename.removeListener(this);
		phys.removeListener(this);
		remove.removeListener(this);

		rename = null;
		phys = null;
		remove = null;

		preview.dispose();

		parentPage = null;
		preview = null;

		removeAll();
		setVisible(false);
	}

	// ============================================================
	// EVENTS

	public void actionPerformed(ActionEvent e)
	{
		// Commands are matched against localised labels, so a button's command must equal the text
		// produced by the same key.
		if (e.getActionCommand().equals(lang.get("shape.add.box")))
		{
			TaskManager.preShowDialog();
			addShape(AddBox.show(SW.get(), model));
			TaskManager.postShowDialog();
		}
		else if (e.getActionCommand().equals(lang.get("shape.add.circle")))
		{
			TaskManager.preShowDialog();
			addShape(AddCircle.show(SW.get()));
			TaskManager.postShowDialog();

		}
		else if (e.getActionCommand().equals(lang.get("shape.add.poly")))
		{
			// Seeds the polygon dialog with a right triangle spanning the current image, or 16 by
			// 16 with no image; a 32x20 image gives vertices (0,0), (0,20), (32,20).
			PolygonDef b = new PolygonDef();

			int awidth;
			int aheight;

			if (model.getCurrentImage() != null)
			{
				awidth = model.getCurrentImage().getWidth(null);
				aheight = model.getCurrentImage().getHeight(null);
			}
			else
			{
				awidth = 16;
				aheight = 16;
			}

			b.addVertex(new Vec2(0, 0));
			b.addVertex(new Vec2(0, aheight));
			b.addVertex(new Vec2(awidth, aheight));

			int id = Game.getGame().getNextShapeID();
			ShapeEntry entry = new ShapeEntry(id, "", b);
			PolyEditorDialog dg = new PolyEditorDialog(SW.get(), entry, true, false, model.getCurrentImage(), awidth, aheight, false);

			if (dg.getResult() != null)
			{
				b.density = 0.1f;
				addShape(dg.getResult());
				revalidate();
				repaint();
			}

			dg.dispose();
		}
		else if (e.getActionCommand().equals(lang.get("tools.zoom.in")))
		{
			preview.zoomIn();
			revalidate();
			repaint();
		}
		else if (e.getActionCommand().equals(lang.get("tools.zoom.out")))
		{
			preview.zoomOut();
			revalidate();
			repaint();
		}
	}

	// A null shape is ignored. Otherwise the ID is overwritten with the collision model's next ID,
	// so any ID set earlier is discarded. The new shape becomes the only selection in the preview.
	public void addShape(ShapeEntry s)
	{
		if (s != null)
		{
			int ID = shapes.getNextID();
			s.setID(ID);
			shapes.add(s);

			preview.deselect();
			preview.select(shapes.getShapeSelection(s.getID()));

			preview.repaint();
			setDirty();
		}
	}

	// ============================================================

	public JPanel createToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel2();

		SAction add = Actions.getAction("shape.add.box").getCopy();
		add.setListener(this);
		buttonPanel.add(UI.createMacButton(add, lang.get("shape.add.box")));

		buttonPanel.add(Box.createHorizontalStrut(8));

		add = Actions.getAction("shape.add.circle").getCopy();
		add.setListener(this);
		buttonPanel.add(UI.createMacButton(add, lang.get("shape.add.circle")));

		buttonPanel.add(Box.createHorizontalStrut(8));

		add = Actions.getAction("shape.add.poly").getCopy();

		// The polygon button is added only when the application capabilities allow all collision
		// options, while the other two add buttons always appear.
		if (AppCapabilities.get().actorAllCollisionOptionsEnabled())
		{
			add.setListener(this);
			buttonPanel.add(UI.createMacButton(add, lang.get("shape.add.poly")));

			buttonPanel.add(Box.createHorizontalStrut(8));
		}

		buttonPanel.add(Box.createHorizontalStrut(20));

		zoomIn = Actions.getAction("tools.zoom.in").getCopy();
		zoomIn.setListener(this);

		AbstractButton b;

		buttonPanel.add(b = UI.createMacButton(zoomIn, lang.get("tools.zoom.in")));
		buttonPanel.add(Box.createHorizontalStrut(8));
		b.setText(lang.get("shape.zoom.in"));

		zoomOut = Actions.getAction("tools.zoom.out").getCopy();
		zoomOut.setListener(this);

		buttonPanel.add(b = UI.createMacButton(zoomOut, lang.get("tools.zoom.out")));
		buttonPanel.add(Box.createHorizontalStrut(8));
		b.setText(lang.get("shape.zoom.out"));

		// Copies of these three actions get this pane as listener but are not placed in the
		// toolbar; dispose removes the listener from them.
		phys = Actions.getAction("shape.editphys").getCopy();
		phys.setListener(this);

		rename = Actions.getAction("shape.rename").getCopy();
		rename.setListener(this);

		remove = Actions.getAction("shape.remove").getCopy();
		remove.setListener(this);

		return buttonPanel;
	}

	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setLayout(new BorderLayout());

		panel.add(createShapePanel(), BorderLayout.EAST);
		panel.add(createMainPanel(), BorderLayout.CENTER);

		return panel;
	}

	private JPanel createMainPanel()
	{
		JPanel panel = new JPanel();
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 10));

		JPanel titleWrapper = new JPanel();
		titleWrapper.setLayout(new BorderLayout());

		PaintPanel title = new GradientPanel(lang.get("shape.main"));
		title.setPreferredSize(new Dimension(258, 20));
		title.add(Box.createHorizontalStrut(5));
		title.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));

		titleWrapper.add(title, BorderLayout.NORTH);
		titleWrapper.add(createToolbar(), BorderLayout.CENTER);

		// The status bar is handed to the preview, and shapes must exist before the preview is
		// built from it.
		BottomShapeBar status = new BottomShapeBar();
		shapes = new CollisionModel(workingModel);
		preview = new PreviewPanel(model, shapes, status, this);

		wrapper = new JPanel();
		wrapper.setBackground(Theme.APP_COLOR);
		wrapper.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// A GridBagLayout with a single child keeps the preview at its preferred size and centered
		// inside the scroll pane.
		GridBagLayout layout = new GridBagLayout();
		wrapper.setLayout(layout);
		wrapper.add(preview);

		JScrollPane scroller = UI.createScrollPane(wrapper);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));

		panel.add(titleWrapper, BorderLayout.NORTH);
		panel.add(status, BorderLayout.SOUTH);
		panel.add(scroller, BorderLayout.CENTER);

		return panel;
	}

	private JPanel createShapePanel()
	{
		JPanel panel = new JPanel();
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 20));

		PaintPanel title = new GradientPanel(lang.get("shape.shape"));
		title.add(Box.createHorizontalStrut(5));
		title.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));

		editorPanel = new JPanel();
		editorPanel.setBackground(Theme.APP_COLOR);
		editorPanel.setLayout(new BorderLayout());

		// createEmptyPanel fills and returns the same panel it was given, so this assignment keeps
		// the panel built just above.
		editorPanel = createEmptyPanel();

		panel.add(title, BorderLayout.NORTH);
		panel.add(editorPanel, BorderLayout.CENTER);

		return panel;
	}

	// Shape definition shown by the editor, compared by identity so that reselecting the same
	// shape keeps the editor and its unsaved state.
	private ShapeDef lastShape = null;

	public void setSelection(Selection s)
	{
		// Only setSelectionHelper and the early return below set this again, so empty and
		// multi-object selections leave it null.
		currSelection = null;

		if (s == null || s instanceof GroupSelection)
		{
			lastShape = null;
		}
		else
		{
			ShapeSelection shape = (ShapeSelection) s;
			ShapeDef shapeDef = shape.getShape().getShape();

			// Same shape as before: only the selection is refreshed, and the editor panel is left
			// as it is.
			if (shapeDef == lastShape)
			{
				currSelection = s;
				return;
			}

			lastShape = shapeDef;
		}

		editorPanel.removeAll();

		if (s == null || s.getNumObjects() == 0)
		{
			createEmptyPanel();
		}
		else if (s.getNumObjects() > 1)
		{
			createManyPanel();
		}
		else if (s instanceof GroupSelection)
		{
			GroupSelection group = (GroupSelection) s;

			for (Selection selection : group.getObjects())
			{
				setSelectionHelper(selection);
			}
		}
		else
		{
			setSelectionHelper(s);
		}

		// Width is capped at 410 and the preferred and minimum height is 1, so the layout decides
		// the height. getSize returns a copy, so setting height to 1 leaves the maximum at
		// Integer.MAX_VALUE.
		Dimension dim = new Dimension(410, Integer.MAX_VALUE);
		editorPanel.setMaximumSize(dim);
		dim = dim.getSize();
		dim.height = 1;
		editorPanel.setPreferredSize(dim);
		editorPanel.setMinimumSize(dim);

		editorPanel.revalidate();
		editorPanel.repaint();
	}

	private void setSelectionHelper(Selection s)
	{
		currSelection = s;

		ShapeSelection shape = (ShapeSelection) s;
		ShapeDef shapeDef = shape.getShape().getShape();

		// The previous editor saves before it is replaced, so its pending edits are not lost when
		// the selection moves.
		if (editor != null)
		{
			editor.save();
		}

		if (shapeDef instanceof CircleDef)
		{
			createCirclePanel(shape.getShape());
		}
		else
		{
			PolygonDef p = (PolygonDef) shapeDef;
			PolygonDef c = (PolygonDef) p;

			// Vertices 0 and 1 share y, 1 and 2 share x, 2 and 3 share y, and 3 and 0 share x. For
			// example, (0,0),(10,0),(10,5),(0,5) counts as a box, but the same points in another
			// order do not.
			boolean isBox = p.getVertexCount() == 4 && c.getVertexArray()[1].y == c.getVertexArray()[0].y && c.getVertexArray()[3].x == c.getVertexArray()[0].x && c.getVertexArray()[3].y == c.getVertexArray()[2].y && c.getVertexArray()[2].x == c.getVertexArray()[1].x;

			// axis-aligned rectangles get the box editor, everything else the polygon editor
			if (p.getVertexCount() == 4 && isBox)
			{
				createBoxPanel(shape.getShape());
			}
			else
			{
				createPolygonPanel(shape.getShape(), s.getX(), s.getY());
			}
		}
	}

	public void refreshShape()
	{
		preview.repaint();
		setDirty();
	}

	private void createShapeEditor(ShapeEditor editor)
	{
		JPanel messagePanel = new JPanel();
		messagePanel.setBackground(Theme.APP_COLOR);
		messagePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));
		messagePanel.setLayout(new BorderLayout());

		this.editor = editor;

		messagePanel.add(editor, BorderLayout.CENTER);

		editorPanel.add(messagePanel, BorderLayout.CENTER);
		editorPanel.add(new BlankBottomBar(), BorderLayout.SOUTH);
	}

	public void createBoxPanel(ShapeEntry shape)
	{
		createShapeEditor(new BoxEditor(this, shape));
	}

	public void createCirclePanel(ShapeEntry shape)
	{
		createShapeEditor(new CircleEditor(this, shape));
	}

	public void createPolygonPanel(ShapeEntry shape, int x, int y)
	{
		createShapeEditor(new PolygonEditor(this, shape, model, x, y));
	}

	public JPanel createEmptyPanel()
	{
		return createMessagePanel(lang.get("shape.select.none"));
	}

	public JPanel createManyPanel()
	{
		return createMessagePanel(lang.get("shape.select.many"));
	}

	// Replaces the side panel content with a bold centered message and clears editor, so update
	// and setSelectionHelper then have no editor to act on.
	public JPanel createMessagePanel(String s)
	{
		JPanel messagePanel = new JPanel();
		messagePanel.setBackground(Theme.BG_COLOR);
		messagePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));
		messagePanel.setLayout(new BorderLayout());

		JLabel label = new JLabel(new HTML(s).bold().center().wrap());
		label.setForeground(Theme.TEXT_COLOR);
		label.setHorizontalAlignment(SwingConstants.CENTER);

		messagePanel.add(label, BorderLayout.CENTER);

		editorPanel.add(messagePanel, BorderLayout.CENTER);
		editorPanel.add(new BlankBottomBar(), BorderLayout.SOUTH);

		editor = null;

		return editorPanel;
	}

	// ============================================================

	public void update()
	{
		if (editor != null)
		{
			editor.update();

			if (currSelection != null)
			{
				editor.update(currSelection.getX(), currSelection.getY());
			}

			revalidate();
			repaint();

			preview.requestFocusInWindow();
		}
	}

	// Writes the map taken from the animation at construction back to it; a pane that has been
	// disposed has no model to write to.
	public void save()
	{
		model.setShapes(workingModel);
	}
}

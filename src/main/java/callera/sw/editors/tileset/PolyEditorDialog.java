/*
 * Shows a dialog for adding or editing a polygon shape over an actor or tile image, and returns
 * the edited shape entry. The constructor stores its inputs, adds the panel built by
 * createContentPanel, and shows itself. The OK action checks the shape through the panel and takes
 * its result. When precision is on, it divides every vertex coordinate by 120, then hides the
 * dialog. Cancel clears the model so that getResult returns null; otherwise getResult asks the
 * panel.
 */
package callera.sw.editors.tileset;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.actions.Actions;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class PolyEditorDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 650;
	private static final int HEIGHT = 505;
	
	private ShapeEntry model;
	
	private PolyEditorPanel editor;
	
	private JButton okButton;
	
	private final boolean usePrecision;
	private final int actorWidth;
	private final int actorHeight;
	private Image img;
	private final boolean isTile;
	
	/**
	 * Launches the dialog on its own with a three-vertex sample polygon and a sample image, then
	 * exits the process.
	 */
	public static void main(String[] args) throws Exception
	{
		Actions.loadActions();
		
		PolygonDef polygon = new PolygonDef();
		polygon.addVertex(new Vec2(0, 0));
		polygon.addVertex(new Vec2(1, 1));
		polygon.addVertex(new Vec2(0, 1));
		new PolyEditorDialog(null,
				new ShapeEntry(1, "", polygon),
				true,
				true,
				new ImageIcon(new URL("http://images.example/sample_th.jpg")).getImage(),
				120, 120,
				false);
		System.exit(0);
	}
	
	/**
	 * createNew only chooses between the add and edit title keys; the shape entry passed in is
	 * edited either way.
	 */
	public PolyEditorDialog
		(JFrame parentFrame,
		 ShapeEntry result,
		 boolean createNew,
		 boolean usePrecision,
		 Image img,
		 int actorWidth,
		 int actorHeight,
		 boolean isTile)
	{
		super
			(parentFrame,
			 createNew ? lang.get("tset.poly.add.title") : lang.get("tset.poly.edit.title"),
			 WIDTH,
			 HEIGHT,
			 false);
		
		this.model = result;
		
		this.usePrecision = usePrecision;
		
		this.actorWidth = actorWidth;
		this.actorHeight = actorHeight;
		
		this.img = img;
		
		this.isTile = isTile;
		
		// Every field must be assigned before this call, because createContentPanel reads them
		// all.
		add(createContentPanel(), BorderLayout.CENTER);		
		this.setVisible(true);		
	}
	
	public JComponent createContentPanel()
	{
		// The panel calls setEnabled on okButton in its constructor, so the button from
		// createButtonPanel must already exist when this runs.
		return this.editor = new PolyEditorPanel(okButton, model, usePrecision, img, actorWidth, actorHeight, isTile);
	}
	
	public JPanel createButtonPanel()
    {
		this.okButton = new GroupButton(SwingConstants.CENTER);
		okButton.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				if (editor.verify())
				{
					model = editor.getResult();
					
					if(usePrecision)
					{
						PolygonDef polygon = (PolygonDef) model.getShape();
						
						for(Vec2 v : polygon.getVertexList())
						{
							// Converts the editor's coordinates back to a 1/120 scale, so a vertex
							// at (60, 120) is stored as (0.5, 1.0).
							v.x /= 120.0f;
							v.y /= 120.0f;
						}
					}
					
					// When verify fails, the dialog stays open and the model is left unchanged.
					PolyEditorDialog.this.setVisible(false);
				}
			}
		});
		
		JButton cancelButton = new GroupButton(SwingConstants.CENTER);
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});

		return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[] { okButton, cancelButton }, SwingConstants.CENTER);
    }
	
	public void cancel()
	{
		// A null model is what marks the dialog as cancelled for getResult.
		model = null;
		this.setVisible(false);
	}
	
	public ShapeEntry getResult()
	{
		if(model != null)
		{
			return editor.getResult();
		}
		
		return null;
	}
	
	public void dispose()
	{
		// Components are removed before the panel is disposed, and the fields are cleared so the
		// image and shape can be released.
		removeAll();
		
		editor.dispose();
		model = null;
		editor = null;
		
		img = null;
		
		super.dispose();
	}
}

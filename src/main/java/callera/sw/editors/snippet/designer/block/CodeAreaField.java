/*
 * Wraps a syntax-highlighting code editor in a fixed-size, transparent panel so a block can hold a
 * multi-line code field. Any text inserted or removed in the editor marks the edit area dirty.
 * Presses, releases and drags on the panel go to the edit area in its own coordinates. When there
 * is no edit area, a drag goes to the parent block as a possible copy drag. Painting is faded
 * while the parent block is commented, and values from setFieldValue are XML-unescaped before they
 * are shown.
 */
package callera.sw.editors.snippet.designer.block;

import com.explodingpixels.macwidgets.IAppWidgetFactory;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.util.Util;

public class CodeAreaField extends JPanel implements FocusListener, MouseListener, MouseMotionListener, DocumentListener, AbstractField
{
	/**
	 * Composite used while the parent block is commented: source-over at one third opacity, so the
	 * whole field paints faded.
	 */
	private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.33f);

	private static final int WIDTH = 420;
	/**
	 * Preferred, minimum and maximum size are all set to this width and height, so layouts can
	 * neither stretch nor shrink the field.
	 */
	private static final int HEIGHT =  Util.isWindows() ? 240 : 190;

	/**
	 * Not final, because setEditArea replaces it. While it is null, presses and releases are
	 * dropped and drags go to the parent block instead.
	 */
	private EditArea editArea;
	
	private final Block parentBlock;

	private final RSyntaxTextArea editor;
	/**
	 * Captures the editor text on the first focus gain only. Later focus gains leave it unchanged.
	 */
	private String oldText;

	public CodeAreaField(EditArea editArea, Block parent)
	{
		this.editArea = editArea;
		parentBlock = parent;
		
		editor = new RSyntaxTextArea();
		editor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_ACTIONSCRIPT);
		
		RTextScrollPane scroller = new RTextScrollPane(editor);
		IAppWidgetFactory.makeIAppScrollPane(scroller);
		
		scroller.setBorder(BorderFactory.createEmptyBorder());
		editor.setBorder(BorderFactory.createEmptyBorder());
		
		setLayout(new BorderLayout());
		add(scroller, BorderLayout.CENTER);
		
		setBackground(new Color(0, 0, 0, 0));
		setOpaque(false);
		setBorder(null);

		Dimension d = new Dimension(WIDTH, HEIGHT);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		
		// Document changes are heard from the editor's document and focus from the editor itself,
		// but the mouse listeners are on this panel, so they get events that land on the panel
		// rather than inside the editor.
		editor.getDocument().addDocumentListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		editor.addFocusListener(this);

		// Replaces the null border set above with 5 pixels of top and bottom padding; the left and
		// right insets stay at zero.
		setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		setAutoscrolls(false);
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		if(oldText == null)
		{
			oldText = editor.getText();
		}
	}

	@Override
	public void focusLost(FocusEvent e)

	{
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		// The current composite is saved and restored after painting so the faded alpha does not
		// carry over into whatever else is painted with this Graphics.
		Composite composite = ((Graphics2D)g).getComposite();
		
		if(parentBlock.isCommented())
		{
			((Graphics2D)g).setComposite(ALPHA);
		}
		
		super.paintComponent(g);
		((Graphics2D)g).setComposite(composite);
	}
	
	@Override
	public void mouseMoved(MouseEvent e) 
	{
	}

	@Override
	public void mouseDragged(MouseEvent e) 
	{
		if(editArea != null)
		{
			// The event is re-expressed in the edit area's coordinate space before dispatch, so
			// the edit area handles it as if it had happened on itself.
			editArea.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, editArea));
		}
		
		else
		{
			// With no edit area, the drag is converted into the parent block's coordinates and
			// offered to the block as a possible copy drag.
			parentBlock.maybeBeginCopyDrag(SwingUtilities.convertMouseEvent(this, e, parentBlock));
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) 
	{
		if(editArea != null)
		{
			editArea.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, editArea));
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) 
	{
		if(editArea != null)
		{
			editArea.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, editArea));
		}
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
	public void disableField()
	{
		editor.setEnabled(false);
		editor.setEditable(false);
	}
	
	@Override
	public void setTo(Block parent, AbstractField f) 
	{
		// Copies only from another CodeAreaField; any other field type is ignored and the parent
		// argument is unused. The copied text is taken as it is, without the XML unescaping that
		// setFieldValue applies.
		if(f instanceof CodeAreaField)
		{
			CodeAreaField field = (CodeAreaField) f;
			editor.setText(field.getFieldValue());
		}
	}
	
	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
	}
	
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		if(editArea != null)
		{
			// Insertions and removals both mark the area dirty, while attribute-only changes,
			// reported through changedUpdate, do not.
			editArea.markDirty();
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) 
	{
		if(editArea != null)
		{
			editArea.markDirty();
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) 
	{
	}
	
	public String getFieldValue()
	{
		return editor.getText();
	}
	
	public void setFieldValue(Object val)
	{
		// val must be non-null, and the stored value is XML-unescaped, so "&lt;" becomes "<".
		// Changing the text fires the document listener, which marks the edit area dirty when one
		// is set.
		editor.setText(StringEscapeUtils.unescapeXml(val.toString()));
	}
}

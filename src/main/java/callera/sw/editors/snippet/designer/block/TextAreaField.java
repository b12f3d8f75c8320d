/*
 * A fixed 300 by 66 panel holds a word-wrapping text area inside a bordered scroll pane, so a
 * block can carry a comment of several lines. Every edit of the text marks the edit area dirty
 * through the document listener methods. Mouse presses, releases and drags on the panel are
 * re-sent to the edit area in its own coordinates. With no edit area, as on a palette block, a
 * drag asks the parent block to begin a copy drag instead. setEditArea must be called once the
 * block lands in an area, because forwarding and dirty marking do nothing while editArea is null.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringEscapeUtils;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.util.Fonts;

/**
 * A text of several lines inside a block, for long comments. Presses and drags on its edge move
 * the block.
 */
@SuppressWarnings("serial")
public class TextAreaField extends JPanel implements AbstractField, DocumentListener
{
	/**
	 * Used as preferred, minimum and maximum size, so layouts neither stretch nor shrink the field
	 * and longer text scrolls inside it.
	 */
	private static final Dimension SIZE = new Dimension(300, 66);

	private EditArea editArea;
	private final Block parentBlock;
	private final JTextArea text = new JTextArea();

	public TextAreaField(EditArea editArea, Block parent)
	{
		this.editArea = editArea;
		parentBlock = parent;

		text.setFont(Fonts.getBlockFieldFont());
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.getDocument().addDocumentListener(this);

		JScrollPane scroller = new JScrollPane(text);
		scroller.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 90)));

		setLayout(new BorderLayout());
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
		add(scroller, BorderLayout.CENTER);
		setPreferredSize(SIZE);
		setMinimumSize(SIZE);
		setMaximumSize(SIZE);

		// Registered on the panel only, so it sees the 3-pixel empty strips above and below the
		// scroll pane, while presses inside the text area stay there for editing.
		MouseAdapter forward = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				forward(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				forward(e);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// In the palette there is nothing to forward to, so the drag is converted into the
				// block's coordinates and offered to maybeBeginCopyDrag.
				if(TextAreaField.this.editArea == null)
				{
					parentBlock.maybeBeginCopyDrag(SwingUtilities.convertMouseEvent(TextAreaField.this, e, parentBlock));
				}
				else
				{
					forward(e);
				}
			}
		};

		addMouseListener(forward);
		addMouseMotionListener(forward);
	}

	private void forward(MouseEvent e)
	{
		if(editArea != null)
		{
			// The converted event is handled by the edit area as if it had happened there; with a
			// null area the event is dropped.
			editArea.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, editArea));
		}
	}

	public String getFieldValue()
	{
		return text.getText();
	}

	/**
	 * Takes a value as saved, with XML characters escaped.
	 */
	public void setFieldValue(Object val)
	{
		// setText fires the document listener, so loading a value also marks the area dirty once
		// an area is set.
		text.setText(StringEscapeUtils.unescapeXml(val.toString()));
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
	}

	@Override
	public void setTo(Block parent, AbstractField f)
	{
		if(f instanceof TextAreaField)
		{
			// Copies the plain text directly with no unescaping, since getFieldValue already
			// returns unescaped text.
			text.setText(((TextAreaField) f).getFieldValue());
		}
	}

	@Override
	public void disableField()
	{
		// Only the inner text area is disabled; the panel's forwarding listeners keep working.
		text.setEnabled(false);
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		// Inserts and removals both go through changedUpdate, so every kind of document change
		// marks the area dirty.
		changedUpdate(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		if(editArea != null)
		{
			editArea.markDirty();
		}
	}
}

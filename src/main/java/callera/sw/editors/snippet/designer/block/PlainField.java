package callera.sw.editors.snippet.designer.block;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.util.Fonts;
import callera.sw.util.VerificationHelper;

/**
 * The typed-in value of a block field. It grows with its text, and the block with it; a value that
 * does not fit the field's type is shown red by {@link #verify()}.
 */
@SuppressWarnings("serial")
public class PlainField extends JTextField implements DocumentListener
{
	private static final int MIN_WIDTH = 16;
	private static final int HEIGHT = 15;

	/**
	 * Orders block tags by the text of their blocks.
	 */
	public static final Comparator<String> blockSorter = new Comparator<String>()
	{
		@Override
		public int compare(String a, String b)
		{
			return text(a).compareToIgnoreCase(text(b));
		}

		private String text(String tag)
		{
			Definition d = Definitions.get().get(tag);
			return d == null ? tag : d.guiTemplate;
		}
	};

	private EditArea editArea;
	private final Block parent;
	private final AttributeType type;
	private final BlockField holder;
	private boolean valid = true;

	public PlainField(EditArea editArea, Block parent, AttributeType type, BlockField holder, int ID)
	{
		this.editArea = editArea;
		this.parent = parent;
		this.type = type;
		this.holder = holder;

		setFont(Fonts.getBlockFieldFont());
		setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		setOpaque(false);
		getDocument().addDocumentListener(this);

		// A drag that starts on the field moves the block.
		addMouseMotionListener(new MouseAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if(PlainField.this.editArea != null)
				{
					PlainField.this.editArea.dispatchEvent(SwingUtilities.convertMouseEvent(PlainField.this, e, PlainField.this.editArea));
				}
				else
				{
					PlainField.this.parent.maybeBeginCopyDrag(SwingUtilities.convertMouseEvent(PlainField.this, e, PlainField.this.parent));
				}
			}
		});
	}

	public void setEditArea(EditArea area)
	{
		editArea = area;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(Math.max(MIN_WIDTH, getFontMetrics(getFont()).stringWidth(getText()) + 8), HEIGHT);
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	/**
	 * Numbers must be numbers and booleans "true" or "false"; other values are free.
	 */
	public boolean verify()
	{
		String text = getText().trim();

		if(type == AttributeType.NUMBER)
		{
			valid = VerificationHelper.isFloat(text);
		}
		else if(type == AttributeType.BOOLEAN)
		{
			valid = text.equals("true") || text.equals("false");
		}
		else
		{
			valid = true;
		}

		return valid;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();

		if(parent.isCommented())
		{
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.33f));
		}

		g2.setColor(valid ? Color.WHITE : new Color(255, 170, 170));
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
		g2.setColor(new Color(0, 0, 0, 90));
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
		super.paintComponent(g2);
		g2.dispose();
	}

	/**
	 * Resizes the field, and its block by as much, to the new text, and checks the text.
	 */
	private void textChanged()
	{
		int oldWidth = holder.getPreferredSize().width;
		holder.refreshFieldSize();
		parent.expand(null, null, holder.getPreferredSize().width - oldWidth);
		verify();

		if(editArea != null)
		{
			editArea.markDirty();
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		textChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		textChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
	}
}

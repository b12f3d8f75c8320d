package callera.sw.editors.snippet.designer.block;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;

/**
 * Shows either a PlainField or a nested Block in its centre. Display changes only through
 * switchToField and switchToNested, and preferred and maximum size follow whichever is shown.
 */
public class BlockField extends JPanel implements AbstractField, BlockFieldOverride
{
	private static final Logger log = Logger.getLogger(BlockField.class);
	
	private final Block parent;
	private final PlainField field;
	private Block nested;
	
	public BlockField(EditArea editArea, Block parent, AttributeType type, int ID)
	{
		// Fully transparent and non-opaque, so the enclosing block's painting shows around the
		// field.
		setBackground(new Color(0, 0, 0, 0));
		setOpaque(false);
		setBorder(null);
		setLayout(new BorderLayout());
		
		this.parent = parent;
		
		field = new PlainField(editArea, parent, type, this, ID);
		field.setAlignmentY(0.5f);
		setAlignmentY(0.5f);
		
		switchToField();
	}
	
	@Override
	public void setEditArea(EditArea area)
	{
		if(nested != null)
		{
			nested.setEditArea(area);
		}
		
		if(field != null)
		{
			field.setEditArea(area);
		}
	}
	
	// uses a BlockFieldOverride (such a PlainField or BlockField) to set a field of this type
	public void setTo(Block parent, AbstractField f)
	{
		// Only overridden sources are copied. A BlockField source always qualifies because
		// isOverridden returns true.
		if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden())
		{
			BlockFieldOverride bfo = (BlockFieldOverride) f;
			BlockField field = bfo.getBlockField();
			
			if(field.hasNested())
			{
				// A clone is nested, so the source field keeps its own block.
				Block cloned = field.getNested().clone(false);
				cloned.setParentBlock(parent, this);
				
				// cache the increase in size so that the parent can expand
				int dw = cloned.getPreferredSize().width - bfo.getBFOSize().width;
				
				// setNested only stores the reference; the panel still shows whatever was added
				// last.
				setNested(cloned);	
				parent.expand(parent, this, dw);
				
				(parent.getEditArea()).refreshElement(parent);
			}
			
			else
			{
				// The local "field" here is the source's BlockField, so this.field is needed to
				// reach our own PlainField.
				this.field.setText(field.getFieldValue());
			}
		}
	}
	
	public void removeAllBlocksOfType(String tag)
	{
		if(hasNested())
		{
			nested.removeAllBlocksOfType(tag);
		}
	}
	
	// simply passes the verification task to the field that is currently showing
	public boolean verify()
	{
		if (!hasNested())
		{
			boolean result = field.verify();
			
			if (!result)
			{
				// A failed check moves focus to this field so the user sees which value is
				// rejected.
				field.requestFocusInWindow();
			}
			
			field.repaint();
			repaint();
			log.debug("Result for: " + parent.getDefinition().tag + " - " + result);
			
			return result;
		}
		else
		{
			return nested.verify();
		}

	}
	
	public PlainField getField()
	{
		return field;
	}

	public void disableField()
	{
		field.setEnabled(false);
	}
	
	public Block getParentBlock()
	{
		return parent;
	}
	
	public void setNested(Block b)
	{
		nested = b;
	}
	
	public Block getNested()
	{
		return nested;
	}
	
	public boolean hasNested()
	{
		return nested != null;
	}
	
	// redirects this to field's getter
	public String getFieldValue()
	{
		return field.getText();
	}
	
	// redirects this to the field's setter
	public void setFieldValue(Object val)
	{
		if(field != null)
		{
		    int oldWidth = getPreferredSize().width;
			// val must be non-null, and stored values are XML-escaped. For example, "&lt;" is
			// shown as "<".
			field.setText(StringEscapeUtils.unescapeXml(val.toString()));
            int newWidth = getPreferredSize().width;

            int dx = (newWidth-oldWidth);

            // A shrink passes 0. A growth of 15 passes -15.
            if(dx < 0)
            {
                getParentBlock().expand(null, null, 0);
            }

            else
            {
                getParentBlock().expand(null, null, -(newWidth - oldWidth));
            }
			
			getParentBlock().revalidate();
			getParentBlock().repaint();
		}
	}
	
	public void switchToField()
	{
		// Cleared first so refreshFieldSize takes the plain field's size.
		nested = null;
        removeAll();
        add(field, BorderLayout.CENTER);
		refreshFieldSize();
		revalidate();
	}
	
	public void refreshFieldSize()
	{
		if(!hasNested())
		{
			setMaximumSize(field.getPreferredSize());
			setPreferredSize(field.getPreferredSize());
		}
		
		else
		{
			// Null removes the cap, so a wider nested block is not clipped.
			setMaximumSize(null);
			setPreferredSize(nested.getPreferredSize());
		}
	}
	
	public Dimension getPlainPreferredSize()
	{
		return field.getPreferredSize();
	}
	
	/**
	 * nested must be set beforehand; Container.add throws on a null component.
	 */
	public void switchToNested()
	{
        removeAll();
        add(nested, BorderLayout.CENTER);
		refreshFieldSize();
		revalidate();
	}

	@Override
	public BlockField getBlockField()
	{
		return this;
	}

	@Override
	public boolean isOverridden()
	{
		return true; // always returns true because the field type is the same, otherwise it gets coverted to a nested type
	}

	// block attributes should never override other block attributes
	@Override
	public void setOverride(boolean override)
	{
		
	}

	@Override
	public Dimension getBFOSize()
	{
		return getPlainPreferredSize(); // BlockFields shouldn't technically have a larger block field, but I'll keep this method anyway
	}

	@Override
	public Rectangle getBFOBounds()
	{
		return getBounds();
	}
}

package callera.sw.editors.snippet.designer.block;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A field a block can be dropped into, so the block's value comes from the nested block.
 */
public interface BlockFieldOverride extends AbstractField
{
	/**
	 * The field that shows the nested block.
	 */
	BlockField getBlockField();

	/**
	 * True while a block can stand in for the typed value.
	 */
	boolean isOverridden();

	void setOverride(boolean override);

	/**
	 * The size of the empty field.
	 */
	Dimension getBFOSize();

	/**
	 * The bounds a dropped block must touch, relative to the field's block.
	 */
	Rectangle getBFOBounds();
}

package callera.sw.editors.snippet.designer.dropdown;

import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;

/**
 * Writes the code of the item chosen in a dropdown.
 */
public interface CodeConverter
{
	/**
	 * @param dropdownID the index of the dropdown's field in its block
	 * @param b the block, or null when the code is written from a saved design
	 * @param index the index of the chosen item
	 * @param o the chosen item
	 */
	void toCode(CodeBuilder builder, int dropdownID, Block b, int index, Object o);
}

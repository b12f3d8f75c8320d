/*
 * Writes a dropdown's code by looking up the chosen item's index in a fixed array of code texts,
 * one per item in list order.
 */
package callera.sw.editors.snippet.designer.dropdown;

import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;

/**
 * Writes the code text given for the chosen item's index.
 */
public class DefaultCodeConverter implements CodeConverter
{
	private final String[] codeTexts;

	public DefaultCodeConverter(String[] codeTexts)
	{
		this.codeTexts = codeTexts;
	}

	@Override
	public void toCode(CodeBuilder builder, int dropdownID, Block b, int index, Object o)
	{
		// A negative index or one past the array's end writes no text and marks an error instead.
		if(index >= 0 && index < codeTexts.length)
		{
			builder.append(codeTexts[index]);
		}
		else
		{
			builder.error();
		}
	}
}

package callera.sw.editors.snippet.designer.codebuilder;

import java.util.ArrayList;

/**
 * Writes a piece of Haxe into a code builder: a block's code, reading the block's fields through
 * {@link CodeBuilder#fillin()}, or a part of the behaviour class.
 */
public interface CodeElement
{
	void toCode(CodeBuilder builder);

	/**
	 * Elements written one after the other.
	 */
	@SuppressWarnings("serial")
	final class List extends ArrayList<CodeElement> implements CodeElement
	{
		@Override
		public void toCode(CodeBuilder builder)
		{
			for(CodeElement e : this)
			{
				e.toCode(builder);
			}
		}
	}
}

package callera.sw.editors.snippet.designer.codemap;

import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;

/**
 * Code given as text, in which each '~' is replaced by the next field of the block, in field
 * order. For example "~.setX(~);" with an actor and a number field.
 */
public class BasicCodeMap implements CodeElement
{
	private final String[] parts;

	public BasicCodeMap(String code)
	{
		parts = code.split("~", -1);
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		builder.append(parts[0]);

		for(int i = 1; i < parts.length; i++)
		{
			builder.fillin();
			builder.append(parts[i]);
		}
	}
}

package callera.sw.editors.snippet.designer.codemap;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;

/**
 * Reads a parameter of a custom block inside the block's receiver.
 */
public class BYOBGetterCodeMap implements CodeElement
{
	private final String name;

	/**
	 * @param returnType the parameter's type, which the function declares
	 */
	public BYOBGetterCodeMap(String name, AttributeType returnType)
	{
		this.name = name;
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		builder.append(BYOBCodeMap.parameter(name));
	}
}

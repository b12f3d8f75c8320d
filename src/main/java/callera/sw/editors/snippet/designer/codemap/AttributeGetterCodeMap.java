/*
 * Turns an attribute getter block into code by writing only the variable's name, a bare expression
 * with no fields to fill in.
 */
package callera.sw.editors.snippet.designer.codemap;

import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;

/**
 * Reads a behaviour attribute: the field of the behaviour's class.
 */
public class AttributeGetterCodeMap implements CodeElement
{
	private final IVariable variable;

	public AttributeGetterCodeMap(IVariable variable)
	{
		this.variable = variable;
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		// No semicolon is added, so the name can sit inside whichever expression holds the block.
		builder.append(variable.getName());
	}
}

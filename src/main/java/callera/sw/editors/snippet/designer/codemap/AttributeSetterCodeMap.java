/*
 * Turns an attribute setter block into one assignment statement built from the variable's name and
 * the block's single field.
 */
package callera.sw.editors.snippet.designer.codemap;

import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;

/**
 * Sets a behaviour attribute to the block's one field.
 */
public class AttributeSetterCodeMap implements CodeElement
{
	private final IVariable variable;

	public AttributeSetterCodeMap(IVariable variable)
	{
		this.variable = variable;
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		builder.append(variable.getName(), " = ");
		// Writes the block's only field as the assigned value, e.g. variable speed with field 5
		// gives "speed = 5;".
		builder.fillin();
		builder.append(";");
	}
}

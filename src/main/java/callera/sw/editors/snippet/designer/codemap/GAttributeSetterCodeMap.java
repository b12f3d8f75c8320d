/*
 * Turns a game attribute setter block into a setGameAttribute call whose first argument is the
 * attribute's name as a string literal.
 */
package callera.sw.editors.snippet.designer.codemap;

import callera.core.engine.snippet.GameAttribute;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;
import callera.sw.util.Util;

/**
 * Sets a game attribute, by its name, to the block's one field.
 */
public class GAttributeSetterCodeMap implements CodeElement
{
	private final GameAttribute attribute;

	public GAttributeSetterCodeMap(GameAttribute attribute)
	{
		this.attribute = attribute;
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		builder.append("setGameAttribute(\"", Util.escapeForString(attribute.getName()), "\", ");
		// The block's one field supplies the new value as the call's second argument, e.g.
		// setGameAttribute("Score", 10);.
		builder.fillin();
		builder.append(");");
	}
}

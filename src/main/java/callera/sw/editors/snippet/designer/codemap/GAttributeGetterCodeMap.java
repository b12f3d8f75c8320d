/*
 * Turns a game attribute getter block into a getGameAttribute call that names the attribute inside
 * a string literal.
 */
package callera.sw.editors.snippet.designer.codemap;

import callera.core.engine.snippet.GameAttribute;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;
import callera.sw.util.Util;

/**
 * Reads a game attribute by its name.
 */
public class GAttributeGetterCodeMap implements CodeElement
{
	private final GameAttribute attribute;

	public GAttributeGetterCodeMap(GameAttribute attribute)
	{
		this.attribute = attribute;
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		// The attribute's name goes through Util.escapeForString before it is placed between the
		// quotes.
		builder.append("getGameAttribute(\"", Util.escapeForString(attribute.getName()), "\")");
	}
}

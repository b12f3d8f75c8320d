package callera.sw.editors.snippet.designer.codemap;

import callera.core.engine.snippet.ISnippet;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;

/**
 * The receiver of a custom block ("when this hears"): the function the block calls, its
 * parameters being the block's blanks and its body the receiver's last field.
 */
public class BYOBCodeMap implements CodeElement
{
	private final CustomBlock block;

	/**
	 * @param model the behaviour whose class gets the function
	 */
	public BYOBCodeMap(CustomBlock block, ISnippet model)
	{
		this.block = block;
	}

	/**
	 * The name of a custom block's function, from its message name.
	 */
	public static String functionName(CustomBlock block)
	{
		return "_customBlock_" + block.getMessageName().replaceAll("[^A-Za-z0-9_]", "");
	}

	/**
	 * The name of the parameter for a blank.
	 */
	public static String parameter(String blank)
	{
		return "__" + blank.replaceAll("[^A-Za-z0-9_]", "");
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		Definition spec = block.getSpec();
		builder.append("\tpublic function ", functionName(block), "(");

		for(int i = 0; i < spec.fields.length; i++)
		{
			builder.append(i == 0 ? "" : ", ", parameter(spec.fieldNames[i]), ":", spec.fields[i].getTypeHX());
		}

		builder.append("):", spec.getReturnType().getTypeHX(), "\n\t{\n");
		builder.fillinAt(spec.fields.length);
		builder.append("\n\t}\n");
	}
}

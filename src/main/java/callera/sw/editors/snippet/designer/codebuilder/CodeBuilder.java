package callera.sw.editors.snippet.designer.codebuilder;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLGroup;

/**
 * Writes the Haxe class of a design-mode behaviour. Subclasses walk the behaviour's blocks; each
 * block's {@link CodeElement} writes its code and reads its fields through {@link #fillin()}.
 * The class around the events' code is {@link #template}, shared by all builders so they write
 * the same lines.
 */
public abstract class CodeBuilder
{
	private static final Logger log = Logger.getLogger(CodeBuilder.class);

	/**
	 * The parts of the class that come from the events, by the kind of their first block.
	 */
	protected enum Part
	{
		/** "event-custom-import" events, written above the class */
		IMPORTS,
		/** custom blocks and custom events, written as members of the class */
		SOURCE,
		/** the "init" events, written first in init() */
		INIT,
		/** every other event with blocks in it, written in init() after the init events */
		EVENTS
	}

	/**
	 * The behaviour class: package, imports, fields, constructor, init() and members.
	 */
	protected static final Template template = new Template();

	protected ISnippet snippet;
	protected StringBuilder builder = new StringBuilder();
	protected boolean success = true;

	/**
	 * Writes the whole class of the snippet. A failure while writing is logged and reported by
	 * {@link #wasSuccess()}.
	 */
	public String writeToString(ISnippet s)
	{
		snippet = s;
		builder = new StringBuilder();
		success = true;

		try
		{
			writeToString();
		}
		catch(RuntimeException e)
		{
			log.warn("Could not write the code of " + s.getName(), e);
			success = false;
		}

		return builder.toString();
	}

	/**
	 * False once a block could not be written, so the code is incomplete.
	 */
	public boolean wasSuccess()
	{
		return success;
	}

	public abstract void writeToString();

	/**
	 * Writes the current field of the current block and moves on to the next field.
	 */
	public abstract CodeBuilder fillin();

	public abstract CodeBuilder fillinAt(int i);

	public abstract int currentFieldIndex();

	public abstract void nextField();

	public CodeBuilder append(Object... parts)
	{
		for(Object o : parts)
		{
			builder.append(o);
		}

		return this;
	}

	public CodeBuilder nl()
	{
		builder.append('\n');
		return this;
	}

	/**
	 * Marks the code as failed, writing a marker the compiler rejects at this place.
	 */
	public void error()
	{
		success = false;
		builder.append(Definition.ERROR);
	}

	/**
	 * Blocks whose first field is written as a quoted string whatever its type: "print" takes
	 * anything, but what is typed in it is text.
	 */
	public static boolean isSpecialTextBlock(String tag)
	{
		return tag.equals("print");
	}

	/**
	 * Writes the event groups of one part, in the order of the snippet's events. This writes the
	 * lists XMLCodeBuilder sorts its groups into; DesignModeCodeBuilder writes its blocks' groups.
	 */
	protected void writeGroups(Part part)
	{
		XMLCodeBuilder x = (XMLCodeBuilder) this;
		ArrayList<XMLGroup> groups = part == Part.IMPORTS ? x.importGroups : part == Part.SOURCE ? x.sourceGroups
			: part == Part.INIT ? x.initGroups : x.fullInitGroups;

		for(XMLGroup g : groups)
		{
			x.toCode(g);
		}
	}

	/**
	 * The snippet's attributes that become fields, by ID; the actor of an actor behaviour is
	 * its own.
	 */
	private ArrayList<IVariable> fields()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>(snippet.getVariables().keySet());
		Collections.sort(ids);
		ArrayList<IVariable> vars = new ArrayList<IVariable>();

		for(int id : ids)
		{
			IVariable v = snippet.getVariables().get(id);

			if(!SnippetDesigner.attributeToCode(snippet, v).isEmpty())
			{
				vars.add(v);
			}
		}

		return vars;
	}

	protected static final class Template
	{
		private static final String IMPORTS = "package scripts;\n\n"
			+ "import com.callera.Engine;\n"
			+ "import com.callera.behavior.ActorScript;\n"
			+ "import com.callera.behavior.SceneScript;\n"
			+ "import com.callera.behavior.Script;\n"
			+ "import com.callera.behavior.Script.*;\n"
			+ "import com.callera.models.Actor;\n"
			+ "import com.callera.utils.Utils;\n";

		/**
		 * The parts of the class in order.
		 */
		public final CodeElement.List list = new CodeElement.List();

		private Template()
		{
			list.add(b -> b.append(IMPORTS));
			list.add(b -> b.writeGroups(Part.IMPORTS));
			list.add(b ->
			{
				String name = b.snippet.getClassname();
				b.append("\nclass ", name.substring(name.lastIndexOf('.') + 1), " extends ",
					b.snippet.isActor() ? "ActorScript" : "SceneScript", "\n{\n");

				for(IVariable v : b.fields())
				{
					b.append("\t", SnippetDesigner.attributeToCode(b.snippet, v), "\n");
				}

				b.append(b.snippet.isActor() ? "\n\tpublic function new(dummy:Int, actor:Actor, dummy2:Engine)\n\t{\n\t\tsuper(actor);\n"
					: "\n\tpublic function new(dummy:Int, dummy2:Engine)\n\t{\n\t\tsuper();\n");

				for(IVariable v : b.fields())
				{
					b.append("\t\tnameMap.set(\"", v.getDisplayName().replace("\"", "\\\""), "\", \"", v.getName(), "\");\n");
					String value = SnippetDesigner.defaultValueHX(v);

					if(!value.isEmpty())
					{
						b.append("\t\t", v.getName(), " = ", value, "\n");
					}
				}

				b.append("\t}\n\n\toverride public function init()\n\t{\n");
			});
			list.add(b -> b.writeGroups(Part.INIT));
			list.add(b -> b.writeGroups(Part.EVENTS));
			list.add(b -> b.append("\t}\n\n"));
			list.add(b -> b.writeGroups(Part.SOURCE));
			list.add(b -> b.append("}\n"));
		}
	}
}

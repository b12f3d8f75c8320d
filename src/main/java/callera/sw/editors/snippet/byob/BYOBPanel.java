/*
 * Builds the form for a custom block and applies it back. Given no block, the constructor makes a
 * blank one with an empty ACTION definition, then fills the fields and places a BlanksPane below
 * them. verify checks the required fields. commit writes the fields into the block's Definition,
 * registering a new block under the next resource ID. refreshCodeTemplate then installs the
 * generator that turns the block into a function call.
 */
package callera.sw.editors.snippet.byob;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codemap.BYOBCodeMap;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.DialogPanel;

/**
 * Makes or changes a custom block: its name, text (with %0, %1, ... for its blanks), message,
 * description, the type it gives, and its blanks.
 */
@SuppressWarnings("serial")
public class BYOBPanel extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * A type as the type dropdowns show it.
	 */
	public static final class StringVarType
	{
		private final AttributeType type;

		public StringVarType(AttributeType type)
		{
			this.type = type;
		}

		public AttributeType getType()
		{
			return type;
		}

		@Override
		public String toString()
		{
			// JComboBox shows each item by its toString, so the dropdown lists display names.
			return type.getDisplayName();
		}
	}

	private final ISnippet snippet;
	private final CustomBlock block;
	private final boolean createNew;
	private final JTextField nameField = new JTextField();
	private final JTextField textField = new JTextField();
	private final JTextField messageField = new JTextField();
	private final JTextField descField = new JTextField();
	private final JComboBox<StringVarType> returnField;

	/**
	 * @param block the block to change, or null to make one
	 */
	public BYOBPanel(ISnippet snippet, CustomBlock block, String messageName, boolean createNew, boolean global)
	{
		this.snippet = snippet;
		// This is decided from block alone, before block is replaced below.
		this.createNew = block == null;

		if(block == null)
		{
			// The empty spec has no fields, a VOID return and the ACTION type, so a new block
			// starts with no blanks and gives no value.
			Definition spec = new Definition(Definition.Category.CUSTOM, "custom", new AttributeType[0], new String[0], null, null,
				"", Block.BlockType.ACTION, AttributeType.VOID, null);
			// The null reference marks the block as not yet a game resource; commit makes the
			// registered one.
			block = new CustomBlock(Reference.getNullReference(), "", "", spec, messageName, global, snippet.getID());
		}

		this.block = block;

		ArrayList<StringVarType> types = new ArrayList<StringVarType>();
		// VOID comes first, ahead of the variable types, so a block can also give no value.
		types.add(new StringVarType(AttributeType.VOID));

		for(AttributeType t : IVariable.TYPES)
		{
			types.add(new StringVarType(t));
		}

		returnField = new JComboBox<StringVarType>(types.toArray(new StringVarType[types.size()]));

		nameField.setText(block.getName());
		textField.setText(this.createNew ? "" : block.getSpec().guiTemplate);
		messageField.setText(block.getMessageName());
		// The message can only be typed for a new block; an existing block keeps its own.
		messageField.setEditable(this.createNew);
		descField.setText(block.getDescription());

		for(StringVarType t : types)
		{
			// Types are matched by identity. If none matches, the combo keeps its first item,
			// VOID.
			if(t.getType() == block.getSpec().getReturnType())
			{
				returnField.setSelectedItem(t);
			}
		}

		DialogPanel fields = new DialogPanel(Theme.LIGHT_BG_COLOR);
		fields.finishBlock();
		fields.addTextField(lang.get("globals.name"), nameField);
		fields.addTextField(lang.get("byob.text"), textField);
		fields.addDescriptionRow(lang.get("byob.text.i"));
		fields.addTextField(lang.get("byob.message"), messageField);
		fields.addTextField(lang.get("sb.var.header.desc"), descField);
		fields.addDropdown(lang.get("byob.returns"), returnField);
		fields.finishBlock();

		setLayout(new BorderLayout());
		add(fields, BorderLayout.NORTH);
		add(new BlanksPane(block, this.createNew), BorderLayout.CENTER);
	}

	/**
	 * True when the block has a name, a text and a message.
	 */
	public boolean verify()
	{
		// Whitespace-only input counts as empty, matching the trimming in commit.
		return !nameField.getText().trim().isEmpty() && !textField.getText().trim().isEmpty()
			&& !messageField.getText().trim().isEmpty();
	}

	/**
	 * Applies the fields to the block; a new block becomes a resource of the game.
	 */
	public CustomBlock commit()
	{
		CustomBlock cb = block;
		Definition spec = cb.getSpec();

		// A new block gets a fresh ID and spec tag (ID 42 gives "custom-42") and is added to the
		// game. It reuses the same spec object, so blanks already edited in the BlanksPane carry
		// over.
		if(createNew)
		{
			int id = Game.getGame().getNextResourceID();
			cb = new CustomBlock(Reference.createReference(id), "", "", spec, messageField.getText().trim(), block.isGlobal(), snippet.getID());
			cb.setParentSnippet(snippet);
			spec.tag = "custom-" + id;
			Game.getGame().addResource(cb);
		}

		cb.setName(nameField.getText().trim());
		cb.setDescription(descField.getText().trim());
		spec.guiTemplate = textField.getText().trim();
		spec.returnType = ((StringVarType) returnField.getSelectedItem()).getType();
		// A block that returns VOID is an ACTION; any other return type makes it NORMAL.
		spec.blockType = spec.returnType == AttributeType.VOID ? Block.BlockType.ACTION : Block.BlockType.NORMAL;
		// The generator is rebuilt for cb, so a new block's generator refers to the registered
		// block.
		refreshCodeTemplate(cb);
		return cb;
	}

	/**
	 * Gives the block's spec the code that uses the block: a call of the function its receiver
	 * defines, through the engine for a block every behaviour can use.
	 */
	public static void refreshCodeTemplate(final CustomBlock cb)
	{
		final Definition spec = cb.getSpec();

		spec.codeGenerator = b ->
		{
			// The name is looked up each time code is generated, not once when the generator is
			// set.
			String name = BYOBCodeMap.functionName(cb);
			b.append(cb.isGlobal() ? "callGlobalBlock(\"" + name + "\", [" : name + "(");

			for(int i = 0; i < spec.fields.length; i++)
			{
				// A comma goes before every fill-in but the first. For a non-global block named f
				// with two fields, this gives f(a, b), with ";" added for an action; a global one
				// gives callGlobalBlock("f", [a, b]).
				b.append(i == 0 ? "" : ", ");
				b.fillin();
			}

			b.append(cb.isGlobal() ? "])" : ")", spec.isAction() ? ";" : "");
		};
	}
}

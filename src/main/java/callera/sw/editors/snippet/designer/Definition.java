/*
 * Describes one kind of designer block: its category, its field types and names, the code
 * generator behind it, the contexts it needs and a localized GUI template. The constructor looks
 * up that template from the language pack by guiKey unless the block is a literal. The template is
 * split on single spaces, and four methods read it token by token: parseForSearch builds search
 * text, parseForGUIStart and then parseForGUIEnd fill a Block with labels, icons, buttons, fields
 * and child blocks, and parseForText builds plain text. A "%N" token refers to the Nth field, so
 * fields, fieldNames, dropdowns and attachedDefs are parallel arrays indexed the same way.
 */
package callera.sw.editors.snippet.designer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.apache.log4j.Logger;

import callera.sw.app.App;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.snippet.byob.AddBlankDialog;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.BlockTheme;
import callera.sw.editors.snippet.designer.codebuilder.CodeElement;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;

public class Definition
{
	/**
	 * getColorTheme picks the block colour from this value.
	 */
	public enum Category
	{
		ACTORS, ATTRIBUTES, GATTRIBUTES, COLLISION,
		CUSTOM, DEBUG, DRAWING, EVENTS, FLOW, GAME,
		INPUT, NUMBERS, SCENE, SOUND, SNIPPET,
		TEXT, MOBILE, IMAGE
	}
	
	private static final Logger log = Logger.getLogger(Definition.class);
	private static final LanguagePack lang = LanguagePack.get();
	public static final String ERROR = "!ERROR!";
	public static final Context[] noContext = new Context[0];
	
	/**
	 * Orders definitions by their resolved template text, ignoring case.
	 */
	public static final Comparator<Definition> guiTemplateComparator = new Comparator<Definition>()
	{
		@Override
		public int compare(Definition a, Definition b)
		{
			return a.guiTemplate.compareToIgnoreCase(b.guiTemplate);
		}
	};
	
	public Category category;
	public String tag;
	/**
	 * Indexed by the N of each "%N" template token; fieldNames holds the matching names at the
	 * same positions.
	 */
	public AttributeType[] fields;
	public String[] fieldNames;
	public CodeElement codeGenerator;
	public String guiTemplate;
	public String guiKey;
	public String guiHelpKey;
	public String tooltip;
	public EngineExtension owner;
	public Block.BlockType blockType;
	/**
	 * Read only when category is CUSTOM; every other category has a fixed theme in getColorTheme.
	 */
	public BlockTheme customBlockTheme = BlockTheme.GREEN;
	public String helpURL;
	public AttributeType returnType;
	public boolean isAttributeBlock = false;
	public int ID;
	public int customBlockID;
	/**
	 * The constructor creates one slot per field, all null, until initDropdowns replaces the
	 * array.
	 */
	public DropdownData dropdowns[];
	public Definition[] attachedDefs;
	/**
	 * Shared empty array; the constructor also uses it in place of a null argument.
	 */
	public Context[] requiredContext = noContext;
	public Context[] innerContext = noContext;
	public boolean hidden;
	
	
	/**
	 * With useKey the copy is built from guiKey; otherwise the already-localized guiTemplate is
	 * handed to the constructor as its key and looked up again. fields and fieldNames are cloned,
	 * but codeGenerator and requiredContext are shared, and fields such as dropdowns,
	 * innerContext, ID and attachedDefs start over from constructor defaults.
	 */
	public Definition copy(boolean useKey)
	{
		Definition d;
		if(useKey)
		{
			d = new Definition
			(
				category,
				tag,
				fields.clone(),
				fieldNames.clone(),
				codeGenerator,
				requiredContext,
				guiKey,
				blockType,
				returnType,
				helpURL
			);	
		}
		
		else 
		{	
			d = new Definition
			(
				category,
				tag,
				fields.clone(),
				fieldNames.clone(),
				codeGenerator,
				requiredContext,
				guiTemplate,
				blockType,
				returnType,
				helpURL
			);
		}
		
		return d;
	}
	
	public Definition
	(
		Category category,
		String tag,
		AttributeType[] fields,
		CodeElement codeGenerator,
		Context[] requiredContexts,  
		String guiKey,
		Block.BlockType blockType,
		AttributeType returnType
	)
	{
		// Field names default to an array of nulls the same length as fields, and helpURL defaults
		// to null.
		this(category, tag, fields, new String[fields.length], codeGenerator, requiredContexts, guiKey, blockType, returnType, null);
    }
	
	public Definition
	(
		Category category,
		String tag,
		AttributeType[] fields,
		CodeElement codeGenerator,
		Context[] requiredContexts,
		String guiKey,
		Block.BlockType blockType,
		AttributeType returnType,
		String helpURL
	)
	{
		this(category, tag, fields, new String[fields.length], codeGenerator, requiredContexts, guiKey, blockType, returnType, helpURL);
    }
	
	public Definition
	(
		Category category,
		String tag,
		AttributeType[] fields,
		String[] fieldNames,
		CodeElement codeGenerator,
		Context[] requiredContext,
		String guiKey,
		Block.BlockType blockType,
		AttributeType returnType,
		String helpURL
	)
	{
		this.category = category;
		this.tag = tag;
		this.fields = fields;
		this.fieldNames = fieldNames;
		this.codeGenerator = codeGenerator;
		this.blockType = blockType;
		// Sized to fields.length so the "%N" indexes line up with fields; attachedDefs is sized
		// the same way further down.
		this.dropdowns = new DropdownData[fields.length];
		if(requiredContext == null)
		{
			requiredContext = noContext;
		}
		this.requiredContext = requiredContext;
		
		// A null return type is stored as VOID, so getReturnType never returns null when the
		// constructor has set it.
		if(returnType == null)
		{
			returnType = AttributeType.VOID;
		}
		
		this.returnType = returnType;
		
		// Literal blocks skip localization, which leaves guiKey, guiHelpKey and guiTemplate null.
		if(!isLiteral())
		{
			this.guiKey = guiKey;
			String guiHelpKey = guiKey + ".help";
			this.guiHelpKey = guiHelpKey.intern();
			guiTemplate = "";
			
			// A custom block whose key is missing from the language pack shows the shared
			// "globals.missing" text. Blocks in other categories always take the lookup result.
			if(category == Definition.Category.CUSTOM && !lang.contains(guiKey))
			{
				guiTemplate = lang.get("globals.missing");
			}
			else
			{
				guiTemplate = lang.get(guiKey);
			}
		}
		
		this.helpURL = helpURL;
		attachedDefs = new Definition[fields.length];
    }
	
	/**
	 * Should be called after construction
	 */
	public void resetText(String[] args)
	{
		// Re-resolves the template from guiKey, passing args to the language pack lookup.
		guiTemplate = lang.get(guiKey, args);
	}
	
	/**
	 * Should be called after construction
	 */
	public void initDropdowns(DropdownData[] data)
	{
		// Null entries are allowed for fields that have no dropdown and are skipped.
		dropdowns = data;
		
		for(DropdownData d : data)
		{
			if(d != null)
			{
				d.initList();
			}
		}
	}
	
	public void attachDefinitions(Definition[] a)
	{
		attachedDefs = a;
	}
	
	public Definition[] getAttachedDefinitions()
	{
		return attachedDefs;
	}
	
	public void setRequiredContext(Context[] cx)
	{
		this.requiredContext = cx;
	}
	
	public void setInnerContext(Context[] cx)
	{
		this.innerContext = cx;
	}
	
	public AttributeType getReturnType()
	{
		return returnType;
	}
	
	public boolean isAction()
	{
		return blockType == Block.BlockType.ACTION;
	}
	
	public boolean isNormal()
	{
		return blockType == Block.BlockType.NORMAL;
	}
	
	public boolean isLiteral()
	{
		return blockType == Block.BlockType.LITERAL;	
	}
	
	public boolean isWrapper()
	{
		return blockType == Block.BlockType.WRAPPER || blockType == Block.BlockType.EVENT;	
	}
	
	public boolean isEvent()
	{
		return blockType == Block.BlockType.EVENT;	
	}
	
	public BlockTheme getColorTheme()
	{
		if(category == Category.EVENTS)
		{
			return BlockTheme.ORANGE;
		}
		
		else if(category == Category.ACTORS)
		{
			return BlockTheme.BLUE;
		}
		
		else if(category == Category.INPUT)
		{
			return BlockTheme.GREEN;
		}
		
		else if(category == Category.NUMBERS)
		{
			return BlockTheme.LIME;
		}
		
		else if(category == Category.SCENE)
		{
			return BlockTheme.RED;
		}
		
		else if(category == Category.GAME)
		{
			return BlockTheme.RED;
		}
				
		else if(category == Category.FLOW)
		{
			return BlockTheme.ORANGE;
		}
		
		else if(category == Category.ATTRIBUTES)
		{
			return BlockTheme.BLUE;
		}
		
		else if(category == Category.GATTRIBUTES)
		{
			return BlockTheme.PURPLE;
		}
		
		else if(category == Category.SOUND)
		{
			return BlockTheme.RED;
		}
		
		else if(category == Category.TEXT)
		{
			return BlockTheme.LIME;
		}
		
		else if(category == Category.SNIPPET)
		{
			return BlockTheme.RED;
		}
		
		else if(category == Category.DRAWING)
		{
			return BlockTheme.LBLUE;
		}
		
		else if(category == Category.IMAGE)
		{
			return BlockTheme.LBLUE;
		}
		
		else if(category == Category.DEBUG)
		{
			return BlockTheme.GRAY;
		}
		
		else if(category == Category.MOBILE)
		{
			return BlockTheme.DARK_GRAY;
		}
		
		else if(category == Category.COLLISION)
		{
			return BlockTheme.GREEN;
		}
		
		else if(category == Category.CUSTOM)
		{
			return customBlockTheme;
		}
				
		return BlockTheme.GRAY;
	}
	
	/**
	 * Skips the first character and reads the digits that follow it. For "%12," the loop stops at
	 * the comma (end = 3), so substring(1, 3) gives "12" and the result is 12. Callers check first
	 * that the character at index 1 is a digit.
	 */
	private static int parseField(String s) throws NumberFormatException
	{
		int end = 1;
		
		while(end < s.length() && Character.isDigit(s.charAt(end)))
		{
			end++;
		}
		
		return Integer.parseInt(s.substring(1, end));
	}
	
	public String parseForSearch()
	{
		// Each token is preceded by a space, so the result begins with a space.
		String[] tokens = guiTemplate.split(" ");
		StringBuilder text = new StringBuilder();

		for(String s : tokens)
		{
			text.append(" ");

			if(s.equals("[sp]"))
			{
				text.append(" ");
			}

			else if(s.equals("[pct]"))
			{
				text.append("%");
			}
			
			else if(s.equals("[custom-button]") || s.equals("[custom-button2]"))
			{
				//Do nothing
			}

			else if(s.startsWith("[sp:"))
			{
				// "[sp:4]" becomes "4", which adds four spaces. A bad number here throws
				// NumberFormatException to the caller, unlike in parseForGUIStart and
				// parseForText.
				s = s.substring("[sp:".length(), s.length() - 1);
				int w = Integer.parseInt(s);
				text.append(Util.repeatString(" ", w));
			}

			else if(s.equals("\\leq"))
			{
				text.append("<=");
			}

			else if(s.equals("\\geq"))
			{
				text.append(">=");
			}

			else if(s.equals("\\neq"))
			{
				text.append("not =");
			}

			else if(s.equals("\\eq"))
			{
				text.append("=");
			}
			
			else if(s.startsWith("[i:") || s.startsWith("[e:") || s.startsWith("[c:"))
			{
				//Do nothing
			}

			else if(s.startsWith("%"))
			{
				// A "%" that is not followed by a digit adds nothing.
				if(s.length() > 1 && Character.isDigit(s.charAt(1)))
				{
					int i = parseField(s);

					if(i < fields.length)
					{
						// For a dropdown field, the search text is every String item in it, each
						// followed by a space. Other field types add their enum name, for example
						// NUMBER.
						if(fields[i] == AttributeType.DROPDOWN)
						{
							for(Object o : dropdowns[i].getItems())
							{
								if(o instanceof String)
								{
									text.append((String) o).append(" ");
								}
							}
						}

						else
						{
							text.append(fields[i]);
						}
					}

					else
					{
						log.warn("Could not add parameter index " + i + " for block " + tag);
					}
				}
			}

			else
			{
				text.append(s);
			}
		}
		
		return text.toString();
	}

	/**
	 * @param headless True if only fields should be added, without labels, icons or buttons
	 */
	public void parseForGUIStart(final Block b, ArrayList<Block> blocks, ArrayList<AbstractField> fields, boolean headless)
	{
		// The fields parameter hides the field array, so "%N" here indexes the list of field
		// widgets the caller passes in.
		String[] tokens = guiTemplate.split(" ");
		int counter = 0;
		for(String s : tokens)
		{
			// Headless mode adds only fields, but the spacing step at the bottom of the loop still
			// runs for every token.
			if(headless)
			{
				//Only add fields and ignore everything else
				if(s.startsWith("%") && s.length() > 1 && Character.isDigit(s.charAt(1)))
				{
					int i = parseField(s);

					if(i < fields.size())
					{
						b.addField(fields.get(i));
					}
					else
					{
						log.warn("Could not add parameter index " + i + " for block " + tag);
					}
				}
			}
			
			else if(s.equals("[sp]"))
			{
				b.addLabel(" ");
			}
			
			else if(s.equals("[pct]"))
			{
				b.addLabel("%");
			}
			
			else if(s.equals("[custom-button]"))
			{
				// The button gets a listener only when the block has an edit area. The two
				// custom-button tokens differ only in their label and the boolean passed to
				// showBYOBDialog.
				JButton button = b.addButton(lang.get("event.cmsg.text"));
				
				if(b.getEditArea() != null)
				{
					button.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							b.getEditArea().showBYOBDialog("", b, false);
						}
					});
				}
			}
			
			else if(s.equals("[custom-button2]"))
			{
				JButton button = b.addButton(lang.get("event.cmsg.text2"));
				
				if(b.getEditArea() != null)
				{
					button.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							b.getEditArea().showBYOBDialog("", b, true);
						}
					});
				}
			}
			
			else if(s.startsWith("[sp:"))
			{
				try
				{
					s = s.substring("[sp:".length(), s.length() - 1);
					int w = Integer.parseInt(s);
					b.addLabel(Util.repeatString(" ", w));
				}
				catch(NumberFormatException ex)
				{
					log.error("Could not add spaces: " + s, ex);
				}
			}
			
			else if(s.equals("\\leq"))
			{
				b.addLabel("<=");
			}
			
			else if(s.equals("\\geq"))
			{
				b.addLabel(">=");
			}
			
			else if(s.equals("\\neq"))
			{
			    b.addLabel("not =");
			}
			
			else if(s.equals("\\eq"))
			{
			    b.addLabel("=");
			}

			else if(s.startsWith("[i:"))
			{
				if(s.length() > "[i:".length())
				{
					s = s.substring("[i:".length(), s.length() - 1);
					// "[i:name]" loads res/designer/name.png; the trailing bracket is cut off by
					// the substring.
					ImageIcon icon = Loader.loadIcon("res/designer/" + s + ".png");
	                b.addLabel(icon);
				}
				else
				{
	                log.error("Could not add icon: " + s);
				}
			}
			
			else if(s.startsWith("[e:"))
			{
				if(s.length() > "[e:".length())
				{
					s = s.substring("[e:".length(), s.length() - 1);
					ImageIcon icon = Loader.loadIcon("res/snippet/events/" + s + ".png");
	                b.addLabel(icon);
				}
                
				else
				{
					log.error("Could not add event icon: " + s);
				}
			}
			
			else if(s.startsWith("[c:"))
			{
				if(s.length() > "[c:".length())
				{
					s = s.substring("[c:".length(), s.length() - 1);
					// Icon files come from the block-icons folder of the owning engine extension,
					// so this token needs owner to be set.
					ImageIcon icon = Loader.loadLocalIcon(Locations.getGameExtensionBlockIconsLocation(owner.getID(), s));
	                b.addLabel(icon);
				}
                
				else
				{
	                log.error("Could not add icon: " + s);
				}
			}

			else if(s.startsWith("%"))
			{
				if(s.length() > 1 && Character.isDigit(s.charAt(1)))
				{
					int i = parseField(s);
					
					if(i < fields.size())
					{
						b.addField(fields.get(i));
					}
					else
					{
						log.warn("Could not add parameter index " + i + " for block " + tag);
					}
				}
			}
			
			else
			{
				b.addLabel(s);
			}
			
			// Puts spacing between tokens but not after the last one.
			if(counter + 1 < tokens.length)
			{
				b.addBigCenterSpacing();
			}
			
			counter++;
		}
	}
	
	/**
	 * @param headless Not used
	 */
	public void parseForGUIEnd(Block b, ArrayList<Block> blocks, ArrayList<AbstractField> fields, boolean headless)
	{
		// Second pass, run after parseForGUIStart: it attaches the child block for each "%N" whose
		// field widget is a BlockFieldOverride and whose entry in blocks is not null. An index
		// past the end of either list is logged and skipped.
		String[] tokens = guiTemplate.split(" ");

		for(String s : tokens)
		{
			if(s.startsWith("%") && s.length() > 1 && Character.isDigit(s.charAt(1)))
			{
				int i = parseField(s);

				if(i < fields.size() && i < blocks.size())
				{
					Block block = blocks.get(i);
					
					if(block != null && fields.get(i) instanceof BlockFieldOverride)
					{
						b.addBlock(block, (BlockFieldOverride) fields.get(i));
					}
				}
				else
				{
					log.warn("Could not add parameter index " + i + " for block " + tag);
				}
			}
		}
	}
	
	//COPY OF ABOVE, FOR TEXT, NOT GUI
	public String parseForText()
	{
		// Joins tokens with single spaces. Icon, button and "%N" tokens fall through to the last
		// branch and are copied unchanged.
		String[] tokens = guiTemplate.split(" ");
		String result = "";
		boolean start = true;

		for(String s : tokens)
		{
			if(!start)
			{
				result += " ";
			}
			
			start = false;
			
			if(s.equals("[sp]"))
			{
				result += " ";
			}
			
			else if(s.equals("[pct]"))
			{
				result += "%";
			}
			
			else if(s.startsWith("[sp:"))
			{
				try
				{
					s = s.substring("[sp:".length(), s.length() - 1);
					int w = Integer.parseInt(s);
					result += Util.repeatString(" ", w);
				}
				catch(NumberFormatException ex)
				{
					log.error("Could not add spaces: " + s, ex);
				}
			}
			
			else if(s.equals("\\leq"))
			{
				result += "<=";
			}
			
			else if(s.equals("\\geq"))
			{
				result += ">=";
			}
			
			else if(s.equals("\\neq"))
			{
				result += "not =";
			}
			
			else if(s.equals("\\eq"))
			{
				result += "=";
			}

			else
			{
				result += s;
			}
		}
		
		return result;
	}
	
	public void toCode(DesignModeCodeBuilder builder, Block block)
	{
		// Pushing the block first lets the shared code generator write code for this block;
		// popping it afterwards restores the builder's previous block.
		builder.pushBlock(block);
		codeGenerator.toCode(builder);
		builder.popBlock();
	}
	
	public void setAttributeBlock(boolean b)
	{
		isAttributeBlock = b;
	}
	 
	public boolean isAttributeBlock()
	{
		return isAttributeBlock;
	}
	
	/**
	 * Appends a field at the end; the new type and name go at the last index of the grown arrays.
	 */
	public void addBlank(AddBlankDialog.BlockBlank b)
	{
		AttributeType[] newFields = new AttributeType[fields.length + 1];
		String[] newFieldNames = new String[fields.length + 1];
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		System.arraycopy(fieldNames, 0, newFieldNames, 0, fields.length);
		
		newFields[newFields.length - 1] = b.blockType;
		newFieldNames[newFields.length - 1] = b.blockName;
		
		fields = newFields;
		fieldNames = newFieldNames;
	}
	
	/**
	 * Copies every entry except the one at index. For example, with three fields and index 1,
	 * entries 0 and 2 become the new 0 and 1.
	 */
	public void removeBlank(int index)
	{
		AttributeType[] newFields = new AttributeType[fields.length - 1];
		String[] newFieldNames = new String[fields.length - 1];
		
		int counter = 0;
		
		for(int i = 0; i < fields.length; i++)
		{
			if(i != index)
			{
				newFields[counter] = fields[i];
				newFieldNames[counter] = fieldNames[i];
				counter++;
			}
			else
			{
				log.debug("Leaving out row #" + index);
			}
		}
		
		fields = newFields;
		fieldNames = newFieldNames;
	}
	
	public void showHelp()
	{
		if(helpURL != null)
		{
			// An absolute http or https link is opened unchanged, and any other value is added to
			// the end of a fixed help-site base.
			if(helpURL.startsWith("http:") || helpURL.startsWith("https:"))
			{
				App.showWebpage(helpURL);
			}
			else
			{
				App.showWebpage("http://static.callera.com/pedia2/" + helpURL);
			}
		}
		
		else
		{
			// Without a help link, an error dialog is shown instead.
			MessageDialog.showErrorDialog(lang.get("block.act.help.error"), "");
		}
	}
}

/*
 * Renders and manages one visual code block in the snippet designer, as a Swing panel whose shape
 * depends on its BlockType and return type. It holds numbered input fields, which may host nested
 * blocks; wrapper and event blocks also own a Brace, a BottomCap and a child Group. The static
 * factories (createBlock, createAppropriateBlock, fromXML) let the constructor create the fields
 * through initField, then pass them to the Definition's parseForGUIStart and parseForGUIEnd, and
 * toXML writes the form fromXML reads. Size changes travel upward: addBlock/expand and
 * unmountFromParent/shrink resize a block, then its parentBlock chain, then refresh the root in
 * its EditArea and reposition its group. Visual flags are bits in visualState that prepareGraphics
 * turns into alpha or a red tint for the block, its children, brace and cap.
 */
package callera.sw.editors.snippet.designer.block;

import com.explodingpixels.macwidgets.HudWidgetFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.read.ActorTypeReader;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.TaskManager;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.byob.BYOBDialog;
import callera.sw.editors.snippet.byob.BYOBPanel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.editors.snippet.designer.palette.FavoritePalette;
import callera.sw.editors.snippet.designer.palette.Palette;
import callera.sw.editors.snippet.designer.search.BlockFinder;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.gfx.ColorizeComposite;

@SuppressWarnings("serial")
public class Block extends JPanel implements Comparable<Block>
{	
	private static final Logger log = Logger.getLogger(Block.class);
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * NORMAL blocks are reporter shapes and ACTION blocks stack; WRAPPER and EVENT blocks get a
	 * brace, cap and child Group. createAppropriateBlock returns null for literal definitions, so
	 * LITERAL reaches the constructor only when passed directly to createTemplateBlock.
	 */
	public enum BlockType
	{
		NORMAL, ACTION, WRAPPER, LITERAL, EVENT;
	}

	private static final Font BLOCK_FONT = Fonts.getBlockFont();
	/**
	 * SPACING and BIG_SPACING are the pixel widths of the struts that addCenterSpacing and
	 * addBigCenterSpacing insert between labels and fields; V_PADDING is the top and bottom inset
	 * of normal blocks.
	 */
	private static final int SPACING = 3;
	private static final int BIG_SPACING = 4;
	private static final int V_PADDING = 2;

	/**
	 * SHORT_HEIGHT is the bottom cap height. ACTION_HEIGHT also sets the minimum brace height
	 * (ACTION_HEIGHT + 1 = 21) and the 27-pixel height used for blocks holding dropdowns or
	 * choosers.
	 */
	public static final int SHORT_HEIGHT = 12;
	public static final int ACTION_HEIGHT = 20;
	private static final int DEFAULT_HEIGHT = 19;
	private static final int WRAPPER_HEIGHT = 20;
	private static final int EVENT_HEIGHT = 25;

	private final BlockType type;
	/**
	 * hPadding is the left and right inset; width starts at twice it (10, or 26 for boolean blocks
	 * whose padding is 13), and each label, field and strut added later grows the preferred width.
	 */
	private int hPadding = 5;
	private int width = hPadding * 2;
	/**
	 * The block's own row height, excluding brace and cap. shrink and expand keep the part above
	 * 14 as a fixed extra: for an action block, 20 - 14 = 6 pixels are added to the tallest field.
	 */
	private int height = DEFAULT_HEIGHT;
	/**
	 * When true, getClip returns null and the bottom cap draws its lower tab without a clip.
	 */
	private boolean noClip;
	/**
	 * Set from the definition, but switchThemeForWrapper may swap ORANGE and ORANGE2 while
	 * painting.
	 */
	private BlockTheme theme;

	/**
	 * The stack this block sits in. setParentGroup will not give a normal block a group whose ID
	 * is -1.
	 */
	private Group parentGroup;

	/**
	 * Keyed by field index, so key i matches definition.fields[i]; initField fills it one ID at a
	 * time.
	 */
	private final HashMap<Integer, AbstractField> fields = new HashMap<Integer, AbstractField>();
	/**
	 * Set by addBlock when this block is placed into another block's field; unmountFromParent
	 * clears parentBlock again.
	 */
	private Block parentBlock;
	private BlockFieldOverride parentField;

	/**
	 * Blocks in an edit area have editor set and palette templates have palette set. Copies made
	 * for a drag start with neither.
	 */
	private EditArea editor;
	private Palette palette;

	private Definition definition;
	
	/**
	 * Returns the live map, so changes by callers alter this block's fields.
	 */
	public HashMap<Integer, AbstractField> getFields()
	{
		return fields;
	}
	
	/**
	 * Passes the area on to the child group and to every field, so their later snippet lookups and
	 * refreshes use the new area.
	 */
	public void setEditArea(EditArea area)
	{
		editor = area;
		
		if(isWrapper())
		{
			children.changeEditArea(area);
		}
		
		for(AbstractField field : fields.values())
		{
			field.setEditArea(area);
		}
	}
	
	public void setPalette(Palette p)
	{
		palette = p;
	}

	/**
	 * True for action blocks that end a stack (break, continue, stop, cancel, return);
	 * paintNotchBlock gives them a flat bottom with no tab.
	 */
	private boolean isBottom = false;

	private boolean isCommented = false;
	/**
	 * Marks a block built from one of the definition's attachedDefs. Fields holding such blocks
	 * are skipped by clone and toXML.
	 */
	private boolean isAttached = false;
	
	private boolean isMarkedForTrash = false;
	/**
	 * Bitmask of the flags below, read by prepareGraphics on every paint.
	 */
	private int visualState;

	/**
	 * The flags are 1, 2, 4, 8 and 16, each a distinct bit, so any mix can be set at once.
	 */
	private static final int COMMENTED = 1;
	private static final int OVER_TRASH = COMMENTED << 1;
	private static final int HAS_ERROR = COMMENTED << 2;
	private static final int SEARCH_RESULT = COMMENTED << 3;
	private static final int OUT_OF_CONTEXT = COMMENTED << 4;
	
	/**
	 * The span of generated code this block produced; getBlockForErrorLocation uses it to map an
	 * error position back to a block.
	 */
	private CodeRange codeRange;
	
	public CodeRange getCodeRange()
	{
		return codeRange;
	}
	
	public void setCodeRange(CodeRange range)
	{
		codeRange = range;
	}
	
	/**
	 * Returns the most deeply nested block whose range holds the position. It searches nested
	 * field blocks first, then the child stack of wrappers, then falls back to itself. It returns
	 * null when no range is set or the position lies outside it. Example: an error inside the
	 * condition of an "if" returns the condition block, not the "if".
	 */
	public Block getBlockForErrorLocation(int line, int col)
	{
		if(codeRange != null && codeRange.contains(line, col))
		{
			for(AbstractField a : fields.values())
			{
				if(a instanceof BlockFieldOverride)
				{
					BlockFieldOverride bfo = (BlockFieldOverride) a;
					
					// Empty fields have no nested block to search.
					if(bfo.getBlockField().getNested() == null)
					{
						continue;
					}
					
					Block b = bfo.getBlockField().getNested().getBlockForErrorLocation(line, col);
					
					if(b != null)
					{
						return b;
					}
				}
			}
			
			//do not move below the field logic in case we have a nested block in the same row
			if(isWrapper())
			{
				// The child stack is searched only after the fields, so a nested block in the
				// header row wins over the stack.
				Block b = children.getBlockForErrorLocation(line, col);
				
				if(b != null)
				{
					return b;
				}
			}
		
			// No nested or child block covers the position, so this block is the most specific
			// match.
			return this;
		}
		
		return null;
	}
	
	//Only for use by wrappers (event/if/forever/etc)
	private Brace brace;
	private BottomCap bottomCap;
	/**
	 * The stack inside a wrapper or event. It is null for normal and action blocks, so callers
	 * check isWrapper or null before using it.
	 */
	private Group children;

	public Group getChildGroup()
	{
		return children;
	}
	
	/**
	 * Sets the brace to the child group's height, with a floor of 21 so an empty wrapper still
	 * shows a slot. Example: a group 60 high gives a 60-pixel brace, and an empty group gives 21.
	 * syncChildren then moves the brace and cap to match.
	 */
	public void resetBraceHeight()
	{	
		int h = children.getPreferredHeight();
		h = Math.max(h, ACTION_HEIGHT + 1);

		brace.setPreferredSize(new Dimension(brace.getPreferredSize().width, h));
		syncChildren();
	}

	// Factory methods ----------------------------------------------------------

	public static Block createTemplateBlock(Definition def, BlockType t, Palette p)
	{
		// Palette templates have no edit area; the palette is stored for help text, menus and copy
		// drags.
		return new Block(def, t, null, p);
	}
	
	private static Block createNormalBlock(Definition def, EditArea editor)
	{
		return new Block(def, BlockType.NORMAL, editor, null);
	}

	private static Block createActionBlock(Definition def, EditArea editor)
	{
		return new Block(def, BlockType.ACTION, editor, null);
	}

	private static Block createWrapperBlock(Definition def, EditArea editor)
	{
		return new Block(def, BlockType.WRAPPER, editor, null);
	}

	private static Block createEventBlock(Definition def, EditArea editor)
	{
		return new Block(def, BlockType.EVENT, editor, null);
	}

	/**
	 * Tests the definition flags in the order action, event, wrapper, literal, then normal, and
	 * returns null for literals, so callers must check. createBlock tests event before action and
	 * has no literal case.
	 */
	public static Block createAppropriateBlock(Definition def, EditArea editor) 
	{
		Block b;

		if (def.isAction())
		{
			b = createActionBlock(def, editor);
		}
		else if (def.isEvent())
		{
			b = createEventBlock(def, editor);
		}
		else if (def.isWrapper())
		{
			b = createWrapperBlock(def, editor);
		}
		else if (def.isLiteral())
		{
			// Literal definitions get no block here; fromXML then skips parsing for them.
			b = null;
		}
		else
		{
			b = createNormalBlock(def, editor);
		}

		return b;
	}

	// Block creation and management ---------------------------------------------------------------------

	private Block(Definition def, BlockType type, EditArea editor, Palette palette)
	{
		// Stores the definition and theme, sizes the block by type, builds brace, cap and child
		// group for wrappers and events, sets border and layout, and creates one field per
		// definition entry. initField only stores fields in the map; they enter the panel through
		// addField.
		definition = def;
		this.type = type;

		theme = def.getColorTheme();
		
		this.palette = palette;
		this.editor = editor;

		// Boolean blocks are drawn with pointed ends by paintAngledBlock, so they get 13 pixels of
		// side padding instead of 5.
		if (definition.returnType == AttributeType.BOOLEAN)
		{
			hPadding = 5 + 8;
			width = hPadding * 2;
		}

		if (type == BlockType.ACTION)
		{
			height = ACTION_HEIGHT;
			// Stack-ending tags are flagged here once; paintNotchBlock reads the flag on every
			// paint.
			isBottom = def.tag.equals("break") || def.tag.equals("continue") || def.tag.equals("stop") || def.tag.equals("cancel") || def.tag.equals("return");
		}

		if (type == BlockType.WRAPPER || type == BlockType.EVENT)
		{
			if (type == BlockType.EVENT)
			{
				height = EVENT_HEIGHT;
			}
			else
			{
				height = WRAPPER_HEIGHT;
			}

			// Loop tags show the repeat icon on the bottom cap.
			boolean hasIcon = isLoop();
			brace = new Brace();
			bottomCap = new BottomCap(hasIcon);
			
			int eventID = -1;
			
			if(this.editor != null)
			{
				eventID = this.editor.getEventID();
			}
			
			// The child group gets ID -1 and the edit area's event ID, or -1 for both when there
			// is no editor, as for palette templates.
			children = new Group(-1, eventID, this.editor);
			
			// Links the group back to this block as its wrapper, which getWrapperNestLevel and
			// isLastBlockInGroup rely on.
			children.mountToWrapper(this);
		}

		if (type == BlockType.NORMAL)
		{
			setBorder(BorderFactory.createEmptyBorder(V_PADDING, hPadding, V_PADDING, hPadding));
		}
		else //wrapper/event/action
		{
			setBorder(BorderFactory.createEmptyBorder(3, hPadding, 1, hPadding));
		}

		setPreferredSize(new Dimension(width, height));
		setOpaque(false);
		setAutoscrolls(false);

		// A horizontal BoxLayout puts labels, spacing struts and fields in one row.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// One call per definition field; each call takes the next free ID, so IDs 0 to n-1 are
		// created in order.
		for (int i = 0; i < def.fields.length; i++)
		{
			initField();
		}
	}

	/**
	 * Removes this block's components, closes each ancestor block in turn and its enclosing group,
	 * then drops every reference into the designer. parentBlock is cleared before the parent is
	 * closed, so the chain is walked upward only.
	 */
	public void close() {
		removeAll();
		if(parentBlock != null) {
			Block cb = parentBlock;
			parentBlock = null;
			cb.close();
		}
		if(parentGroup != null) {
			parentGroup.close();
		}
		this.palette = null;
		this.parentGroup = null;
		this.parentBlock = null;
		this.editor = null;
	}
	
	/**
	 * Adds a hover listener for help text, a drag listener for copy drags, and a press listener
	 * for the right-click menu. The hover listener captures editor and palette now, so a later
	 * setEditArea does not change which panel shows the help.
	 */
	public void hookMouseover() {
		final EditArea editArea = editor;
		final Palette thisPalette = palette;
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// Chooses the help text by block kind; it stays empty when a custom block's
				// resource is not a CustomBlock.
				String s = "";
			
				// Custom tags have the form custom-<id>: "custom-12" reads resource 12 and uses
				// its description.
				if(isCustom())
				{
					int ID = Integer.parseInt(getDefinition().tag.split("-")[1]);
					Resource r = Game.getGame().getResource(ID);
				
					if(r instanceof CustomBlock)
					{					
						CustomBlock cb = (CustomBlock) r;						
						s = cb.getDescription();
					}
				}
				
				else if (isBYOB())
				{
					CustomBlock cb = (CustomBlock)Game.getGame().getResource(getDefinition().customBlockID);
					s = cb.getDescription();
				}
				
				else
				{
					// Ordinary blocks look up their help key in the language pack.
					s = lang.get(getDefinition().guiHelpKey);
				}	
				
				// The edit area's panel is preferred; palette blocks report to the designer
				// instead. Both need the session to allow designer help.
				if(editArea != null && Session.instance().canShowDesignerHelp())
				{
					editArea.getParentPanel().setLabelText(s);
				}

				else if (thisPalette != null && Session.instance().canShowDesignerHelp())
				{
					thisPalette.getDesigner().setLabelText(s);
				}

			}
			// Copies start only from palette blocks; maybeBeginCopyDrag returns at once for any
			// other block.
			public void mouseDragged(MouseEvent e) {
                            maybeBeginCopyDrag(e);
			}
		});
		
		
		final Block thisBlock = this;
		
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				int locationX = e.getX();
				int locationY = e.getY();
				
				// Reacts to button 3 or the platform popup trigger.
				if(e.getButton() == 3 || e.isPopupTrigger())	
				{
					// Blocks inside a favorites palette show that palette's own menu instead of
					// the one built below.
					FavoritePalette fp = FavoritePalette.parentFavoritePalette(thisBlock);
					
					if (fp != null)
					{
						fp.rightClickMenu(thisBlock, palette, e);
					}
					else
					{
						// Building this menu calls palette.getDesigner(), so this path requires a
						// block with a palette. The menu actions read the palette field when they
						// are chosen.
						JPopupMenu popupMenu = new JPopupMenu();
						
						JMenuItem help = new JMenuItem(lang.get("block.act.help"));
						JMenuItem viewCode = new JMenuItem("View Code");
						JMenuItem editCustom = new JMenuItem(lang.get("block.act.edit"));
						JMenuItem findAll = new JMenuItem("Find in Behaviors");
												
						help.addActionListener(new ActionListener() 
						{
							public void actionPerformed(ActionEvent e) 
							{								
								thisBlock.getDefinition().showHelp();
							}
						});
						
						viewCode.addActionListener(new ActionListener() 
						{
							public void actionPerformed(ActionEvent e) 
							{			
								// Generates code for this one block with a fresh builder over the
								// palette's snippet and shows it in a dialog.
								DesignModeCodeBuilder builder = new DesignModeCodeBuilder();
								String code = builder.writeToString(palette.getSnippet(), thisBlock);
							
								SnippetDesigner.showCodeSnippet(code);
							}
						});
						
						findAll.addActionListener(new ActionListener() 
						{
							public void actionPerformed(ActionEvent e) 
							{
								BlockFinder.findAllBlocks(thisBlock.getDefinition());
							}
						});										
						
						// "Find" appears only on the search page, where it highlights this
						// template in the palette.
						if (palette.getDesigner().isOnSearchPage())
						{
							JMenuItem find = new JMenuItem(lang.get("block.act.find"));
							
							find.addActionListener(new ActionListener() 
							{
								public void actionPerformed(ActionEvent e)
								{								
									palette.getDesigner().highlightInPalette(thisBlock);
								}
							});
							
							popupMenu.add(find);
						}
						
						popupMenu.add(findAll);
						popupMenu.add(help);
						popupMenu.add(viewCode);
						
						// Only custom blocks can be edited. If the resource is not a CustomBlock,
						// both customBlock and messageName stay empty in the action.
						if(thisBlock.isCustom())
						{
							int ID = Integer.parseInt(thisBlock.getDefinition().tag.split("-")[1]);
							Resource r = Game.getGame().getResource(ID);
						
							
							CustomBlock cb = null;
							String msg = "";
							
							if(r instanceof CustomBlock)
							{
								cb = (CustomBlock) r;
								msg = cb.getMessageName();
							}
							
							final CustomBlock customBlock = cb;
							final String messageName = msg;
							
							popupMenu.addSeparator();
							
							editCustom.addActionListener(new ActionListener() 
							{
								public void actionPerformed(ActionEvent e) 
								{								
									// The dialog is bracketed by TaskManager pre- and post-calls.
									// A result of 0 marks the designer's edit area dirty so the
									// change is saved.
									TaskManager.preShowDialog();
									BYOBDialog dg = new BYOBDialog(SW.get(), palette.getSnippet(), customBlock, messageName, false, customBlock.isGlobal());
									
									int result = dg.getResult();
									
									if(result == 0)
									{
										palette.getDesigner().getEditArea().markDirty();	
									}
									
									dg.dispose();
									
									TaskManager.postShowDialog();
								}
							});
							
							popupMenu.add(editCustom);
						}
						
						// The favorites submenu is added only when getAddMenu returns one.
						JMenu addFavorites = FavoritePalette.getAddMenu(thisBlock, false);
						
						if(addFavorites != null)
						{
							popupMenu.addSeparator();
							popupMenu.add(addFavorites);
						}

						
						popupMenu.show(thisBlock, locationX, locationY);
						
						// Consuming the press keeps later listeners from handling the click.
						e.consume();
					}
				}
			}
		});
	}
	

	
	/**
	 * Starts a drag that carries a copy, so the palette template stays in place. It needs a
	 * palette block, a MOUSE_DRAGGED event, no drag in progress, and the drag manager's threshold
	 * to be passed. The copy has no edit area, gets default field values and the template's width,
	 * and is placed at the template's position.
	 */
	public void maybeBeginCopyDrag (MouseEvent e)
	{
		if(palette == null || e.getID() != MouseEvent.MOUSE_DRAGGED || BlockDragManager.get().isDragging() || !BlockDragManager.shouldBeginDrag(e)) {
			return;
		}
		

		Block newBlock = Block.createBlock(definition, null, getX(), getY(), false);
		newBlock.setFieldDefaults();
		// Values set after the layout leave the block as wide as with empty fields; it takes the
		// template's width, which holds the same defaults.
		newBlock.expand(null, null, getPreferredSize().width - newBlock.getPreferredSize().width);
		palette.addElement(newBlock, getX(), getY());
		
		// A standalone group with ID 0 and no edit area holds the copy during the drag.
		Group newGroup = new Group(0, -1, null);
		newGroup.insertBlockAtTop(newBlock);
		
		if(newBlock.isWrapper())
		{
			// Wrappers take their brace and cap along: the brace goes one block height below the
			// copy, and the cap one pixel less than the brace height below the brace, so the two
			// overlap by a pixel.
			palette.addSubElement(newBlock, newBlock.getBrace(), 0, newBlock.getPreferredSize().height);
			// The cap is resized to the copy's width first, matching what syncChildren does for
			// placed wrappers.
			newBlock.getBottomCap().setPreferredSize(new Dimension(newBlock.getPreferredSize().width, SHORT_HEIGHT));
			palette.addSubElement(newBlock.getBrace(), newBlock.getBottomCap(), 0, newBlock.getBrace().getPreferredSize().height - 1);
		}

		
		BlockDragManager.get().beginDrag(palette, newBlock, e.getX(), e.getY());
	}
	

	public boolean isCommented()
	{
		return isCommented;
	}
	
	/**
	 * The short form always propagates into the child stack.
	 */
	public void setCommented(boolean state)
	{
		setCommented(state, true);
	}

	/**
	 * Sets the flag and its bit, dims labels, comments every block in the child stack and every
	 * nested field block, then dims dropdowns and scene choosers. Nested and child blocks use the
	 * one-argument form, so they always carry on into their own stacks; setChildren only controls
	 * this block's stack.
	 */
	public void setCommented(boolean state, boolean setChildren)
	{
		isCommented = state;		
		
		if (isCommented)
		{
			visualState |= COMMENTED;
		}
		else
		{
			visualState &= ~COMMENTED;
		}
		
		// Only AALabel text is recoloured; icon labels and buttons keep their colours.
		for(Component c : this.getComponents())
		{
			if (c instanceof AALabel)
			{
				if (!state)
				{
					c.setForeground(Color.WHITE);
				}
				else
				{
					c.setForeground(Color.WHITE.darker());
				}
			}
		}
		
		// Child blocks are visited only when they exist and setChildren is true.
		if(children != null && setChildren)
		{
			Group group = children;
			
			for(Block b : group.getBlocks())
			{
				b.setCommented(state);
			}
		}
		
		// Nested blocks are visited only in overridden fields that actually hold a block.
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				if (((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
				{
					((BlockFieldOverride) f).getBlockField().getNested().setCommented(state);
				}
			}
			
			if (f instanceof BlockDropdown)
			{
				if (!state)
				{
					((BlockDropdown) f).refreshColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY.brighter());
				}
				else
				{
					((BlockDropdown) f).refreshColor(Color.LIGHT_GRAY.darker(), Color.LIGHT_GRAY);
				}
			}
			
			if (f instanceof BlockSceneObjectChooser)
			{
				if (!state)
				{
					((BlockSceneObjectChooser) f).refreshColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY.brighter());
				}
				else
				{
					((BlockSceneObjectChooser) f).refreshColor(Color.LIGHT_GRAY.darker(), Color.LIGHT_GRAY);
				}
			}
		}
	}
	
	public boolean isMarkedForTrash()
	{
		return isMarkedForTrash;
	}
	
	public void setMarkedForTrash(boolean state)
	{
		setMarkedForTrash(state, true);
	}
	
	/**
	 * Same walk as setCommented, but nested field blocks are called with setChildren false, so
	 * their own stacks are left alone. Blocks in this block's child stack pass true down.
	 */
	public void setMarkedForTrash(boolean state, boolean setChildren)
	{
		isMarkedForTrash = state;
		
		if(isMarkedForTrash)
		{
			visualState |= OVER_TRASH;
		}
		else
		{
			visualState &= ~OVER_TRASH;
		}
		
		if(children != null && setChildren)
		{
			Group group = children;
			
			for(Block b : group.getBlocks())
			{
				b.setMarkedForTrash(state, true);
			}
		}
		
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride field = (BlockFieldOverride) f;
				
				// Nested field blocks take the flag on themselves and their fields only.
				if (field.isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
				{
					((BlockFieldOverride) f).getBlockField().getNested().setMarkedForTrash(state, false);
				}
			}
		}
	}
	
	/**
	 * Marks the whole subtree and then repaints this block; the two-argument form does not
	 * repaint.
	 */
	public void setErrorFlag(boolean state) 
	{
		setErrorFlag(state,true);
		this.repaint();
	}

	/**
	 * Sets or clears the error bit; prepareGraphics then dims or tints the block red.
	 */
	public void setErrorFlag(boolean state, boolean setChildren)
	{
		if(state)
		{
			visualState |= HAS_ERROR;
		}
		else
		{
			visualState &= ~HAS_ERROR;
		}
		
		if(children != null && setChildren)
		{
			Group group = children;
			
			for(Block b : group.getBlocks())
			{
				b.setErrorFlag(state, true);
			}
		}
		
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride field = (BlockFieldOverride) f;
				
				if (field.isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
				{
					((BlockFieldOverride) f).getBlockField().getNested().setErrorFlag(state, false);
				}
			}
		}
	}
	
	/**
	 * Marks the subtree as out of context and repaints; each flagged block is drawn at a third of
	 * its opacity.
	 */
	public void setOutOfContextFlag(boolean state) 
	{
		setOutOfContextFlag(state,true);
		this.repaint();
	}

	public void setOutOfContextFlag(boolean state, boolean setChildren)
	{
		if(state)
		{
			visualState |= OUT_OF_CONTEXT;
		}
		else
		{
			visualState &= ~OUT_OF_CONTEXT;
		}
		
		if(children != null && setChildren)
		{
			Group group = children;
			
			for(Block b : group.getBlocks())
			{
				b.setOutOfContextFlag(state, true);
			}
		}
		
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride field = (BlockFieldOverride) f;
				
				if (field.isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
				{
					((BlockFieldOverride) f).getBlockField().getNested().setOutOfContextFlag(state, false);
				}
			}
		}
	}

	/**
	 * Counts the wrappers that enclose this block, stopping at an event. Example: a block in an
	 * "if" that sits in a "repeat" inside an event returns 1 + (1 + 0) = 2. switchThemeForWrapper
	 * alternates orange shades on this count's parity.
	 */
	public int getWrapperNestLevel()
	{
		if(parentGroup == null || parentGroup.getWrapper() == null || parentGroup.getWrapper().isEvent())
		{
			return 0;
		}

		return 1 + parentGroup.getWrapper().getWrapperNestLevel();
	}
	
	/**
	 * Counts field nesting only, not group nesting: a block inside a field of a block that is
	 * itself in a field of a top-level block returns 2.
	 */
	public int getNestLevel()
	{
		if(parentBlock == null)
		{
			return 0;
		}

		return 1 + parentBlock.getNestLevel();
	}

	/**
	 * Compares two blocks by their z-order in the edit area. Returns the
	 * difference of their z-order indices, so a negative result means this
	 * block is closer to the top.
	 */
	public int compareTo(Block other)
	{
		//note that getComponentZOrder returns 0 for the top component
		//and increases from there... So larger return values mean the
		//component is obscured by one that is closer to the top.
		int thisLayer = editor.getComponentZOrder(this);
		// Needs a non-null editor. Container.getComponentZOrder gives -1 for a block that is not a
		// direct child, which sorts it ahead of every child.
		int otherLayer = editor.getComponentZOrder(other);

		return thisLayer - otherLayer;
	}
	
	public Definition getDefinition()
	{
		return definition;
	}
	
	public void setDefinition(Definition definition)
	{
		this.definition = definition;
	}
	
	public EditArea getEditArea()
	{
		return editor;
	}
	
	/**
	 * Builds a copy of the same definition offset by 48 pixels in both directions, in this block's
	 * edit area. It copies each field's state through setTo on the matching field of the copy, and
	 * duplicates the child stack for wrappers. It reads editor.getSnippet(), so it needs an edit
	 * area.
	 */
	public Block clone(boolean addToArea)
	{
		Block b = Block.createBlock(definition, editor, this.getX() + 48, this.getY() + 48, addToArea);
		
		for(Map.Entry<Integer, AbstractField> entry : fields.entrySet())
		{
			int id = entry.getKey();
			
			// Attached slots are skipped because createBlock already gave the copy its own
			// attached blocks.
			if(id < definition.attachedDefs.length && definition.attachedDefs[id] != null)
			{
				continue;
			}
			
			AbstractField af = entry.getValue();
			
			// attribute blocks from a different snippet are not copied into the clone
			if(af instanceof BlockFieldOverride && ((BlockFieldOverride) af).isOverridden())
			{
				BlockFieldOverride bfo = (BlockFieldOverride) af;
				
				if (bfo.getBlockField().hasNested())
				{
					Block inner = bfo.getBlockField().getNested();
					// Non-attribute blocks report -1 and are always copied. A get-val-7-3 nested
					// block cloned in snippet 9 is skipped, leaving the copy's field empty.
					int snippetID = inner.getSnippetIDForAttributeBlock();	
					
					log.debug("SnippetID: " + snippetID);
					log.debug("Edit Area ID: " + editor.getSnippet().getID());
					
					if(snippetID != -1 && editor.getSnippet().getID() != snippetID)
					{
						//if the snippet is different from where the attribute block originates, then
						//the field is left empty (non-overridden)
						
						//if the snippet is not different, fall through to nested
						continue;
					}
				}
			}
			
			AbstractField f = b.getField(id);
			f.setTo(b, fields.get(id));
		}
		
		// The duplicated stack is merged into the copy's empty child group, and its positions are
		// refreshed so the blocks sit under the new brace.
		if(this.isWrapper())
		{
			Group newGroup = this.getChildGroup().duplicate(b, true, addToArea);
			b.getChildGroup().combineAtTop(newGroup);	
			
			b.getChildGroup().refreshPositions();
		}
		
		return b;
	}

	/**
	 * Needs both the definition flag and a get-val- or set-val- prefix. Game attribute tags such
	 * as get-game-val- fail the prefix test.
	 */
	public boolean isAttributeBlock()
	{
		return definition.isAttributeBlock && (definition.tag.startsWith("get-val-") || definition.tag.startsWith("set-val-"));
	}
	
	/**
	 * Matches on tag prefix only, without the definition flag.
	 */
	public boolean isGameAttributeBlock()
	{
		return (definition.tag.startsWith("get-game-val-") || definition.tag.startsWith("set-game-val-"));
	}
	
	/**
	 * Only checks get-val- and set-val- blocks
	 */
	public int getSnippetIDForAttributeBlock()
	{
		// Attribute tags have the form get-val-<snippet>-<variable>. Splitting "set-val-42-5" on
		// "-" gives [set, val, 42, 5], so part 2 gives snippet ID 42; fromXML reads part 3 as the
		// variable ID.
		if(isAttributeBlock())
		{
			String[] parts = definition.tag.split("-");
			return Integer.parseInt(parts[2]);
		}
		
		else
		{
			return -1;
		}
	}
	
	/**
	 * Static form for callers that have only a definition.
	 */
	public static boolean isAttributeBlock(Definition definition)
	{
		return definition.isAttributeBlock && (definition.tag.startsWith("get-val-") || definition.tag.startsWith("set-val-"));
	}
	
	/**
	 * Only checks get-val- and set-val- blocks
	 */
	public static int getSnippetIDForAttributeBlock(Definition definition)
	{
		if(Block.isAttributeBlock(definition))
		{
			String[] parts = definition.tag.split("-");
			return Integer.parseInt(parts[2]);
		}
		
		else
		{
			return -1;
		}
	}
	
	/**
	 * First removes matching blocks from overridden fields. If this block matches, it is detached
	 * from its parent block when nested and removed from the edit area. Otherwise wrappers search
	 * their stack. The result is true only when this block itself was removed.
	 */
	public boolean removeAllBlocksOfType(String tag)
	{	
		//Check children of this block
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride field = (BlockFieldOverride) f;
				
				if (field.isOverridden())
				{
					field.getBlockField().removeAllBlocksOfType(tag);
				}
			}
		}
		
		// Removal needs a non-null editor.
		if(this.getDefinition().tag.equals(tag))
		{	
			if(hasParentBlock())
			{
				unmountFromParent();
			}
			
			editor.removeElement(this, true);
			return true; 
		}
		
		else if(isWrapper() || isEvent())
		{
			getChildGroup().removeAllBlocksOfType(tag);
		}
		
		return false;
	}
	
	/**
	 * ANDs the results of every child and field block, placing each call before "&& result" so
	 * every block is still checked after the first failure.
	 */
	public boolean verify()
	{
		boolean result = true;
		
		//Check children
		if(children != null)
		{
			Group group = children;
			
			for(Block b : group.getBlocks())
			{
				// Calling verify before testing result keeps the && from skipping later blocks.
				result = b.verify() && result;
			}
		}
		
		//Check children of this block
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride field = (BlockFieldOverride) f;
				
				if (field.isOverridden())
				{
					result = ((BlockFieldOverride) f).getBlockField().verify() && result;
				}
			}
		}
		
		return result;
	}

	/**
	 * Only wrappers have a child group to refresh.
	 */
	public void refreshChildGroup()
	{
		children.refreshPositions();
	}

	/**
	 * Walks field IDs 0 to fields.size() - 1, blanking the text of block fields that hold no
	 * nested block and recursing into nested blocks of overridden fields.
	 */
	public void cleanFields()
	{		
		for(int i = 0; i < fields.size(); i++)
		{
			AbstractField a = fields.get(i);
			
			if(a instanceof BlockFieldOverride)
			{	
				BlockFieldOverride bfo = (BlockFieldOverride) a;
				
				if(a instanceof BlockField && !((BlockField) a).hasNested())
				{
					BlockField bf = (BlockField) a;
					bf.setFieldValue("");
				}
				
				else if(bfo.isOverridden() && bfo.getBlockField().hasNested())
				{
					bfo.getBlockField().getNested().cleanFields();		
				}
			}
		}
	}
	
	/**
	 * For wrappers, puts the brace directly under the block's own row and the cap under the brace
	 * with a one-pixel overlap, then repeats for nested blocks. Example: a block at y = 50, 20
	 * high, with a 40-pixel brace puts the brace at y = 70 and the cap at 50 + 40 + 20 - 1 = 109.
	 * Without an editor only the cap width is updated.
	 */
	public void syncChildren()
	{
		if(isWrapper())
		{
			if (editor != null)
			{
				// The brace shares the block's x, so it forms the wrapper's left edge.
				editor.moveElement(brace, getBounds().x, getBounds().y + getPreferredSize().height);
			}
			bottomCap.setPreferredSize(new Dimension(getPreferredSize().width, SHORT_HEIGHT));

			if (editor != null)
			{
			// The cap always takes the block's current width, set just above.
			editor.moveElement(bottomCap, getBounds().x, getBounds().y
					+ brace.getPreferredSize().height + getPreferredSize().height - 1);
			}
		}
		
		// Nested wrappers inside fields need their own brace and cap moved as well.
		if (editor != null)
		{
			for (AbstractField a : fields.values())
			{	
				if(a instanceof BlockFieldOverride)
				{	
					BlockFieldOverride bfo = (BlockFieldOverride) a;
					
					if(bfo.isOverridden() && bfo.getBlockField().hasNested())
					{
						Block b = bfo.getBlockField().getNested();
						b.syncChildren();
					}
				}
			}
		}
	}

	public Brace getBrace()
	{
		return brace;
	}

	public BottomCap getBottomCap()
	{
		return bottomCap;
	}

	public Rectangle getBraceBounds()
	{
		return brace.getBounds();
	}

	public Rectangle getBottomCapBounds()
	{
		return bottomCap.getBounds();
	}

	/**
	 * Wrappers report row, brace and cap together: an empty action-height wrapper is 20 + 21 + 12
	 * = 53, and an event is 25 + 21 + 12 = 58.
	 */
	public int getPreferredHeight()
	{
		int toReturn = getPreferredSize().height;

		if(isWrapper() && brace != null)
		{
			toReturn += brace.getPreferredSize().height;
			toReturn += bottomCap.getPreferredSize().height;
		}

		return toReturn;
	}

	/**
	 * Picks the type by testing event before action, so a literal definition becomes a normal
	 * block here. It then collects the fields with one null block slot each, creates attached
	 * blocks into their slots, and runs parseForGUIStart. When add is true, it places and
	 * refreshes the block in the area before parseForGUIEnd runs.
	 */
	public static Block createBlock(Definition def, EditArea area, int x, int y, boolean add)
	{
		Block b = null;

		// Events are tested before actions, unlike createAppropriateBlock.
		if(def.isEvent())
		{
			b = createEventBlock(def, area);
		}

		else if(def.isAction())
		{
			b = createActionBlock(def, area);
		}

		else if(def.isWrapper())
		{
			b = createWrapperBlock(def, area);
		}

		else
		{
			b = createNormalBlock(def, area);
		}	

		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

		for(int i = 0; i < def.fields.length; i++)
		{
			fields.add(b.getField(i));
			blocks.add(null);
			
			// Scene choosers are finished before parsing so their actor type or group is known
			// early.
			if(b.getField(i) instanceof BlockSceneObjectChooser)
			{
				//Ensures that the actor type/group is cached sooner, so we can tell if it's an extension or class
				BlockSceneObjectChooser cb = (BlockSceneObjectChooser) b.getField(i);
				cb.finish();
			}
		}
		
		// blocks has one slot per field, so attachedDefs must not be longer than def.fields.
		for(int i = 0; i < def.attachedDefs.length; i++)
		{
			if(def.attachedDefs[i] != null)
			{
				Block attached = Block.createBlock(def.attachedDefs[i], area, 0, 0, false);
				attached.setAttached(true);
				blocks.set(i, attached);
			}
		}
		
		// Start and end parsing are split around the area insertion, so parseForGUIEnd sees the
		// block already placed when add is true.
		def.parseForGUIStart(b, blocks, fields, false);

		// With add false the block stays detached, as for clones built without an area and for
		// attached blocks.
		if(add)
		{
			area.addElement(b, x, y);
			area.refreshElement(b);
		}
		
		def.parseForGUIEnd(b, blocks, fields, false);

		return b;
	}
	
	public static Block createBlock(Block block, EditArea area, int x, int y, boolean add)
	{
		return createBlock(block.getDefinition(), area, x, y, add);
	}
	
	/**
	 * Swaps the definition in place: clears fields and components, resets the preferred size,
	 * recreates the fields, and parses them into the block again. It calls
	 * getEditArea().refreshElement, so it needs an edit area.
	 */
	public void resetBlock(Definition def)
	{		
		this.definition = def;
		fields.clear();
		removeAll();
		// The size resets to the width and height fields. height may already have been raised to
		// 27, 80 or 160 by earlier initField calls.
		setPreferredSize(new Dimension(width, height));

		for(int i = 0; i < def.fields.length; i++)
		{
			initField();
		}

		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

		for(int i = 0; i < def.fields.length; i++)
		{
			fields.add(getField(i));
			blocks.add(null);
			
			if(getField(i) instanceof BlockSceneObjectChooser)
			{
				//Finish early - keeps BSOC from being of settable type
				//Similar to code in createBlock
								
				BlockSceneObjectChooser cb = (BlockSceneObjectChooser) getField(i);
				
				// Choosers are set to show the generic actor text and finished before parsing.
				cb.toDisplay = lang.get("globals.actor");
				cb.updateDisplay();
				cb.finish();
			}
		}

		// Parsing is split around refreshElement, as in createBlock.
		def.parseForGUIStart(this, blocks, fields, false);
		this.getEditArea().refreshElement(this);
		def.parseForGUIEnd(this, blocks, fields, false);
	}

	/**
	 * Generates a block from an XML node.
	 * The parent and root ancestor are used to differentiate between creating a child or a root block.
	 * When creating a child block, they are the enclosing block and the top-most block of the tree.
	 */
	public static Block fromXML(Element element, EditArea area, Block parent, Block rootAncestor, boolean headless, Element varE)
	{	
		// Resolves a definition from the element's tag, remapping cross-snippet attribute tags and
		// handling custom, receiver and BYOB getter tags, then tries tag conversion. It then
		// creates the block, reads each child element into a nested block or a field value, and
		// parses. It returns null when no definition can be found.
		String tag = element.getTagName();
		Definition def = Definitions.fetch(tag);
		Block b = null;
		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();
		Group g = null;
		
		// Runs for attribute tags when pasting with copied variable data (varE) or when the tag
		// has no definition. A tag that points at another snippet is rewritten to this snippet,
		// and the variable is copied over when needed.
		if((varE != null || def == null) && (tag.startsWith("get-val-") || tag.startsWith("set-val-")))
		{
			try
			{
				// behaviorID is part 2 of get-val-<snippet>-<variable>; lastPart below is part 3,
				// the variable ID.
				int behaviorID = Integer.parseInt(tag.split("-")[2]);
				
				ISnippet snip = area.getSnippet();
				
				if (behaviorID != snip.getID())
				{
					String lastPart = tag.split("-")[3];
					
					if (varE != null)
					{
						NodeList fieldList = varE.getChildNodes();
						
						for (int j = 0; j < fieldList.getLength(); j++)
						{
							if(!(fieldList.item(j) instanceof Element))
							{
								continue;
							}
							
							Element field = (Element) fieldList.item(j);
							
							int ID = Integer.parseInt(field.getAttribute("id"));
							AttributeType type = AttributeType.fromTag(field.getTagName());
							String fieldName = field.getAttribute("name");
							String fullName = field.getAttribute("fullname");
							
							// Only the copied variable whose id matches the tag's variable is
							// used. Example: get-val-5-3 pasted into snippet 9 looks for the entry
							// with id 3.
							if(ID == Integer.parseInt(lastPart))
							{
								//Go through current snippet to see if a variable w/ the same name / type exists
								boolean exists = false;
								
								// A variable with the same name and type is reused, and its ID
								// replaces lastPart. A name match with a different type renames
								// the copy with "2" and a " 2" suffix. Only the first name match
								// counts.
								for (IVariable snipVar : snip.getVariables().values())
								{
									if(snipVar.getType() == type && snipVar.getName().equals(fieldName))
									{
										exists = true;
										lastPart = snipVar.getID() + "";
										break;
									}
									else if(snipVar.getName().equals(fieldName))
									{
										//name exists, but type does not...
										fieldName = fieldName + "2";
										fullName = fullName + " 2";
										break;
									}
								}

								// Reuse skips the copy, and the tag is rewritten with the found
								// ID.
								if(exists)
								{
									break;
								}
								
								//Alright, we need to copy the variable over
								log.debug("Copying variable from copied snippet: " + fieldName);
								// The copied variable takes the snippet's next variable ID, which
								// goes into the new tag.
								ID = snip.nextVarID();
								lastPart = ID + "";
								
								String desc = field.getAttribute("desc");
								String dropdown = field.getAttribute("dropdown");
								String defaultValue = field.getAttribute("default");
								// A malformed order here, or any bad number in the tag, lands in
								// the catch below, which logs it and leaves tag and def unchanged.
								int order = Integer.parseInt(field.getAttribute("order"));
								boolean isHidden = Boolean.parseBoolean(field.getAttribute("hidden"));
								
								IVariable var = new IVariable(ID, order, fieldName, fullName, desc, type, defaultValue, isHidden, dropdown);
								snip.getVariables().put(ID, var);
								
								if (type == AttributeType.LIST)
								{
									var.setRealValue(ActorTypeReader.readList(field));
								}

								else if (type == AttributeType.MAP)
								{
									var.setRealValue(ActorTypeReader.readMap(field));
								}								
								
								// The parent panel is told about each copied variable.
								area.getParentPanel().addCopiedVar(var);
								break;
							}
						}	
					}
					
					// The prefix is kept: get tags become get-val-<this snippet>-<id>, all others
					// set-val-.
					if(tag.contains("get"))
					{				
						tag = "get-val-" + snip.getID() + "-" + lastPart;
						def = Definitions.fetch(tag);
					}
					else
					{
						tag = "set-val-" + snip.getID() + "-" + lastPart;
						def = Definitions.fetch(tag);
					}
				}
			}
			catch(NumberFormatException ex)
			{
				// Parsing errors are logged and loading continues with the unchanged tag.
				log.error(ex.getMessage(), ex);
			}
			
		}
		
		// Custom block?
		if (def == null)
		{	
			// custom-<id> tags take the CustomBlock's spec as their definition and refresh its
			// code template; other resource kinds leave def null.
			if(tag.startsWith("custom"))
			{
				int ID = Integer.parseInt(tag.split("-")[1]);
				Resource r = Game.getGame().getResource(ID);
								
				if(r instanceof CustomBlock)
				{					
					def = ((CustomBlock)r).getSpec();
					BYOBPanel.refreshCodeTemplate((CustomBlock)r);
				}
			}
			else if(tag.startsWith("receiver"))
			{
				// receiver-<id> uses the snippet's custom receiver, loaded together with its
				// CustomBlock.
				int ID = Integer.parseInt(tag.split("-")[1]);
				def = area.getSnippet().getCustomReceiver(ID);
				def = EditArea.loadBYOB(area.getSnippet(), def, (CustomBlock) Game.getGame().getResource(def.customBlockID));
			}
			else if(tag.startsWith("ureceiver"))
			{
				int ID = Integer.parseInt(tag.split("-")[1]);
				// ureceiver-<id> uses the receiver as stored, without loadBYOB.
				def = area.getSnippet().getCustomReceiver(ID);
			}
			else if(tag.startsWith("get-byobval"))
			{
				// Replace a custom's get-byobval block with a properly defined block.
				if(parent == null)
				{
					// A BYOB parameter getter makes sense only inside a parent block tree, so a
					// top-level one is dropped.
					return null;
				}
				
				// Parts 3 and 4 of the tag are the custom block ID and the parameter position.
				int customBlockID = Integer.parseInt(tag.split("-")[3]);
				int position = Integer.parseInt(tag.split("-")[4]);
				
				Definition parentDef = rootAncestor.getDefinition();
				
				// The parameter's name and type come from the root receiver's definition at that
				// position; under any other root the block is dropped.
				if(parentDef != null && parentDef.tag.startsWith("receiver"))
				{
					String blankName = parentDef.fieldNames[position];
					AttributeType blankType = parentDef.fields[position];

					def = SnippetDesigner.createBYOBGetter(area.getSnippet(), blankName, blankType, customBlockID, position);
				}
				else
				{
					return null;
				}
			}

			// Still no definition? convertBlock may return a converted block,
			// in which case its definition and tag are used instead.
			if(def == null)
			{
				// If conversion returns a block, the creation step below is skipped and that block
				// is used as built.
				b = Definitions.get().convertBlock(tag, blocks, fields, area);
				if(b != null)
				{
					def = b.getDefinition();
					tag = def.tag;
				}
			}

			if(def == null)
			{
				return null;
			}
		}
		
		// Second attempt at converting the block, for tags that have a definition.
		if(b == null)
		{
			// Runs only when the tag had a definition from the start or resolved to one without
			// conversion.
			b = Definitions.get().convertBlock(tag, blocks, fields, area);
			if(b != null)
			{
				def = b.getDefinition();
				tag = def.tag;
			}
		}

		int x = 0;
		int y = 0;		
		
		// A missing comment attribute parses as false.
		boolean isCommented = Boolean.parseBoolean(element.getAttribute("comment"));
	
		// Only top-level non-literal blocks read saved coordinates; nested blocks are placed by
		// their parent.
		if(!def.isLiteral() && parent == null)
		{
			x = Integer.parseInt(element.getAttribute("x"));
			y = Integer.parseInt(element.getAttribute("y"));
		}
		
		if(b == null)
		{
			// Creation mirrors createBlock: one field and one empty block slot per definition
			// field, with attached blocks built into their slots.
			b = Block.createAppropriateBlock(def, area);
			
			if(b != null)
			{	
				for(int i = 0; i < def.fields.length; i++)
				{
					fields.add(b.getField(i));
					blocks.add(null);
				}
				
				for(int i = 0; i < def.attachedDefs.length; i++)
				{
					if(def.attachedDefs[i] != null)
					{
						Block attached = Block.createBlock(def.attachedDefs[i], area, 0, 0, false);
						attached.setAttached(true);
						blocks.set(i, attached);
					}
				}
			}
		}
		
		if(b != null)
		{
			// Applied before the fields are read, then again after parsing.
			b.setCommented(isCommented);
		}	

		// A top-level call becomes the root passed to all descendants, so BYOB getters can find
		// their receiver.
		if(rootAncestor == null)
		{
			rootAncestor = b;
		}

		NodeList itemList = element.getChildNodes();

		// realID lists the indexes whose field is null. A saved id k below its size is read as the
		// k-th such index. Example: fields [f0, null, f2, null] give realID [1, 3], so id 0
		// becomes 1, id 1 becomes 3, and id 2 stays 2.
		ArrayList<Integer> realID = new ArrayList<Integer>();	

		// With no null fields the list stays empty and saved ids are used unchanged.
		for(int i = 0; i < fields.size(); i++)
		{
			if(fields.get(i) == null)
			{
				realID.add(i);
			}
		}		
		
		//Newer sin/cos blocks have a second input field denoting radians or degrees
		if (tag.equals("trig-master"))
		{
			// Counts element children only, ignoring text and whitespace nodes.
			int children = 0;
			
			for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
			{
				if (childNode.getNodeType() == Node.ELEMENT_NODE)
				{
					children++;
				}
			}
			
			// Files with fewer than three children get an int element with id 2 and val 1 appended
			// to the source DOM, so the loop below reads it like saved data.
			if(children < 3)
			{
				//perform conversion to default new param in case it was saved from old version
				log.warn("Old sin/cos block in behavior '" + area.getSnippet().getName() + "'. Auto-converting the dropdowns. ");
				Element dropdown = element.getOwnerDocument().createElement("int");
				dropdown.setAttribute("id", "2");
				dropdown.setAttribute("val", "1");
							
				element.appendChild(dropdown);			
			}
		}

		// Non-element nodes are skipped; each element is either the child stack, a nested block or
		// a field value.
		for(int i = 0; itemList != null && i < itemList.getLength(); i++)
		{
			if(itemList.item(i) instanceof Element)
			{
				Element c = (Element) itemList.item(i);

				// A missing or non-numeric id throws a NumberFormatException out of fromXML.
				int id = Integer.parseInt(c.getAttribute("id"));

				if(id >= 0 && id < realID.size())
				{
					id = realID.get(id);
				}

				// Ids beyond the current definition's fields are ignored.
				if(id >= def.fields.length)
				{
					continue;
				}

				String fieldTag = c.getTagName();

				// The group element is the wrapper's stack; it is mounted after parsing, once the
				// final block is known.
				if (fieldTag.equals("group"))
				{
					g = Group.fromXML(area, c, false, b, rootAncestor, headless, varE);
					continue;
				}
				
				// Each element is first tried as a nested block; value elements such as int or
				// color return null and are read into the field below.
				Block childBlock = Block.fromXML(c, area, b, rootAncestor, headless, varE);
				
				b.setCommented(isCommented);

				// The slot is filled even when childBlock is null, so parsing sees the field's
				// position.
				blocks.set(id, childBlock);
				fields.set(id, b.getField(id));
				
				// A chooser that got a nested block is finished now so its type is cached.
				if(childBlock != null)
				{
					AbstractField field = b.getField(id);
					
					if(field instanceof BlockSceneObjectChooser)
					{
						//Ensures that the actor type/group is cached sooner, so we can tell if it's an extension or class
						((BlockSceneObjectChooser) field).finish();
					}
				}
				
				// With no nested block, the element is read according to the field's kind.
				if(childBlock == null)
				{
					AbstractField field = b.getField(id);
					
					if(field instanceof BlockColorChooser)
					{
						// Colour fields expect a color element holding either a variable ID (vid)
						// or r, g and b components.
						if (!fieldTag.equals("color"))
						{
							log.error("BlockColorChooser: Could not create block from xml tag: " + fieldTag);
						}
						else if(VerificationHelper.isInteger(c.getAttribute("vid")))
						{
							int vid = Integer.parseInt(c.getAttribute("vid"));
							((BlockColorChooser) field).setVariable(vid);
						}
						else
						{								
							try
							{
								int red = Integer.parseInt(c.getAttribute("r"));
								int green = Integer.parseInt(c.getAttribute("g"));
								int blue = Integer.parseInt(c.getAttribute("b"));						
								Color color = new Color(red, green, blue);
								
								((BlockColorChooser) field).setColor(color);
							}
							catch(NumberFormatException ex)
							{
								log.error("Could not set color for field.", ex);
							}
						}
					}
					else if(field instanceof BlockSceneObjectChooser)
					{	
						// A numeric eid picks a specific scene object. Otherwise eid holds one of
						// the keywords this, lastcollided, lastcreated or var (var needs a vid).
						// The chooser is finished either way.
						if(VerificationHelper.isInteger(c.getAttribute("eid")))
						{
							int elementID = Integer.parseInt(c.getAttribute("eid"));
							
							((BlockSceneObjectChooser) field).setObject(AttributeType.fromTag(c.getTagName()), elementID);
						}
						else
						{
							// An unrecognised eid is logged, and the chooser keeps its prior
							// state.
							String s = c.getAttribute("eid");
							
							if (s.equals("this"))
							{
								((BlockSceneObjectChooser) field).selectThisActor();
							}
							else if (s.equals("lastcollided"))
							{
								((BlockSceneObjectChooser) field).selectLastCollided();
							}
							else if (s.equals("lastcreated"))
							{
								((BlockSceneObjectChooser) field).selectLastCreated();
							}
							else if (s.equals("var") && VerificationHelper.isInteger(c.getAttribute("vid")))
							{
								int vID = Integer.parseInt(c.getAttribute("vid"));
								
								((BlockSceneObjectChooser) field).setVariable(AttributeType.fromTag(c.getTagName()), vID);
							}
							else
							{
								log.error("BlockSceneObjectChooser: Could not create block from xml tag: " + fieldTag);
							}
						}
						
						((BlockSceneObjectChooser) field).finish();
					}	
					else if(field instanceof GenericObjectChooser)
					{
						//Similar to the BlockSceneObjectChooser handling above, but without
						//the special actor choices
						if(VerificationHelper.isInteger(c.getAttribute("eid")))
						{
							int elementID = Integer.parseInt(c.getAttribute("eid"));
							
							((GenericObjectChooser) field).setObject(AttributeType.fromTag(c.getTagName()), elementID);
						}
						else
						{
							String s = c.getAttribute("eid");
							
							// Generic choosers accept only an element ID or a variable, not the
							// actor keywords.
							if (s.equals("var") && VerificationHelper.isInteger(c.getAttribute("vid")))
							{
								int vID = Integer.parseInt(c.getAttribute("vid"));
								
								((GenericObjectChooser) field).setVariable(AttributeType.fromTag(c.getTagName()), vID);
							}
							else
							{
								log.error("GenericObjectChooser: Could not create block from xml tag: " + fieldTag);
							}
						}
					}
					else if (fieldTag.equals("int") && c.hasAttribute("val"))
					{
						String val = c.getAttribute("val");
						
						// A non-overridden block field has no branch here and keeps its value.
						if (field instanceof BlockFieldOverride && ((BlockFieldOverride) field).isOverridden())
						{
							((BlockFieldOverride) field).getBlockField().setFieldValue(val);
						}
						else if (field instanceof TextAreaField)
						{
							((TextAreaField) field).setFieldValue(val);
						}
						
						else if (field instanceof CodeAreaField)
						{
							((CodeAreaField) field).setFieldValue(val);
						}

						else if(field instanceof BlockDropdown)
						{	
							// A non-numeric val selects index 0; a dropdown with no items keeps
							// nothing selected.
							try
							{
								int elementID = Integer.parseInt(val);
								
								((BlockDropdown) field).selectElement(elementID);
							}
							catch(NumberFormatException e)
							{
								log.debug("Couldn't init dropdown due to OOB index. Using 0th index instead.", e);
								
								try
								{
									((BlockDropdown) field).setSelectedIndex(0);
								}
								catch (IndexOutOfBoundsException ex)
								{
									log.debug("This dropdown has no items. Selecting nothing.", e);
								}
							}
						}
					}
					else
					{
						log.error("Could not create block from xml tag: " + fieldTag);
					}
				}
			}
		}
		
		// Literals skip parsing. Unlike createBlock, both parse steps run here before the block is
		// added to the area.
		if(!def.isLiteral())
		{
			def.parseForGUIStart(b, blocks, fields, headless);
			def.parseForGUIEnd(b, blocks, fields, headless);
			
			// The conversion may return a different block; the steps below use that result.
			b = Definitions.get().complexConvertBlock(tag, b, area, headless);
			
			// The child stack is mounted to the final block and set as its children.
			if(g != null)
			{
				g.mountToWrapper(b);
				b.children = g;
			}
			
			// Only top-level blocks enter the area at the saved position; nested ones are attached
			// by their parent's parse.
			if(parent == null && area != null) //are expecting a parent in some invocations
			{
				area.addElement(b, x, y);
				area.refreshElement(b);
			}
			
			// Reapplies the comment flag after the fields are filled, without pushing it into the
			// child stack.
			if(b != null)
			{
				b.setCommented(isCommented, false);
			}
		}
		
		return b;
	}


	/**
	 * Writes the element fromXML reads back. It is named by the tag and carries x, y and comment
	 * attributes, the child stack first, then one child per field in ascending ID, each with an id
	 * attribute. Attached and CODE_BLOCK fields are left out.
	 */
	public Element toXML(Document document)
	{
		Element e = document.createElement(definition.tag);
		
		e.setAttribute("x", String.valueOf(getX()));
		e.setAttribute("y", String.valueOf(getY()));	
		e.setAttribute("comment", String.valueOf(isCommented));

		// The child stack comes first.
		if(children != null)
		{
			Element groupNode = children.toXML(document);
			e.appendChild(groupNode);
		}

		// HashMap order is undefined, so IDs are sorted to write fields in a stable order.
		ArrayList<Integer> sorted = new ArrayList<Integer>();
	
		for(int ID : fields.keySet())
		{
			// Attached blocks are rebuilt from the definition on load, so they are not saved.
			if(ID < definition.attachedDefs.length && definition.attachedDefs[ID] != null)
			{
				continue;
			}

			sorted.add(ID);
		}

		Collections.sort(sorted);

		for(int ID : sorted)
		{
			// CODE_BLOCK fields are never written.
			boolean isCodeBlock =  getDefinition().fields[ID] == AttributeType.CODE_BLOCK;
			
			if(isCodeBlock)
				continue;
			
			AbstractField f = fields.get(ID);
			Element c = null;

			// A field holding a nested block is saved as that block's element, recursively.
			if (f instanceof BlockFieldOverride && 
			   (((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().hasNested()))
			{				
				c = ((BlockFieldOverride) f).getBlockField().getNested().toXML(document);
			}
			else if(f instanceof BlockDropdown)
			{
				c = document.createElement("int");
				c.setAttribute("val", String.valueOf(((BlockDropdown) f).getSelectedElement()));
			}
			else if(f instanceof BlockColorChooser)
			{
				c = document.createElement("color");
				
				BlockColorChooser field = (BlockColorChooser) f;
				
				// A colour saves either its variable ID or its RGB components, matching the two
				// branches in fromXML.
				if (field.choseVariable())
				{
					c.setAttribute("vid", String.valueOf(field.getVariableID()));
				}
				else
				{
				c.setAttribute("r", String.valueOf(((BlockColorChooser) f).getColor().getRed()));
				c.setAttribute("g", String.valueOf(((BlockColorChooser) f).getColor().getGreen()));
				c.setAttribute("b", String.valueOf(((BlockColorChooser) f).getColor().getBlue()));
				}
			}
			else if(f instanceof BlockSceneObjectChooser)
			{				
				BlockSceneObjectChooser chooser = (BlockSceneObjectChooser) f;	
			
				c = document.createElement(chooser.getTagName());
				
				// Write order: element ID, variable, last created, last collided, then a default.
				if(chooser.choseElement())
				{
					log.debug("Write out element ID: " + chooser.getElementID());					
					c.setAttribute("eid", String.valueOf(chooser.getElementID()));
				}
				else if (chooser.choseVariable())
				{
					log.debug("Write out actor variable: " + chooser.getVariableID());
					c.setAttribute("eid", "var");
					c.setAttribute("vid", String.valueOf(chooser.getVariableID()));
				}
				else if(chooser.choseLastCreated())
				{
					log.debug("Write out Last Created");
					c.setAttribute("eid", "lastcreated");
				}
				else if(chooser.choseLastCollided())
				{
					log.debug("Write out Last Collided");
					c.setAttribute("eid", "lastcollided");
				}
				else
				{
					// With nothing chosen, actor snippets save "this"; scene snippets, and blocks
					// with no editor, save "lastcreated".
					if(editor != null && !editor.getSnippet().isScene())
					{
						log.debug("Write out thisActor");
						c.setAttribute("eid", "this");
					}
					else
					{				
						log.debug("Write out Last Created for Scene Snippet (nothing was chosen)");
						c.setAttribute("eid", "lastcreated");
					}
				}
			}
			else if(f instanceof GenericObjectChooser)
			{
				GenericObjectChooser chooser = (GenericObjectChooser) f;	
				
				c = document.createElement(chooser.getTagName());
				
				if(chooser.choseElement())
				{
					log.debug("Write out generic element ID: " + chooser.getElementID());
					c.setAttribute("eid", String.valueOf(chooser.getElementID()));
				}
				else if (chooser.choseVariable())
				{
					log.debug("Write out generic attribute: " + chooser.getVariableID());
					c.setAttribute("eid", "var");
					c.setAttribute("vid", String.valueOf(chooser.getVariableID()));
				}
			}
			else if(f instanceof TextAreaField)
			{
				c = document.createElement("int");
				// Text is escaped with escapeXml10 before being stored as an attribute.
				c.setAttribute("val", StringEscapeUtils.escapeXml10(((TextAreaField) f).getFieldValue()));
			}
			else if(f instanceof CodeAreaField)
			{
				c = document.createElement("int");
				c.setAttribute("val", StringEscapeUtils.escapeXml10(((CodeAreaField) f).getFieldValue()));
			}
			else
			{
				// Every remaining field is saved through BlockField's text value.
				c = document.createElement("int");
				c.setAttribute("val", StringEscapeUtils.escapeXml10(((BlockField) f).getFieldValue()));
			}

			// Every field element gets its ID, which fromXML uses to find the field again.
			c.setAttribute("id", String.valueOf(ID));
			e.appendChild(c);
		}

		return e;
	}

	public String toString()
	{
		return "[" + definition.tag + "]";
	}

	/**
	 * Commented blocks produce no code. Others pass themselves to their definition, which reads
	 * their fields.
	 */
	public void toCode(DesignModeCodeBuilder builder)
	{
		if(isCommented)
		{
			return;
		}

		definition.toCode(builder, this);
	}

	public Group getParentGroup()
	{
		return parentGroup;
	}

	/**
	 * Climbs field parents first, then asks the enclosing group; a free block with neither returns
	 * null.
	 */
	public Group getAncestralGroup()
	{
		if(parentBlock != null)
		{
			return parentBlock.getAncestralGroup();
		}

		if(parentGroup != null)
		{
			return parentGroup.getAncestralGroup();
		}
		
		return null;
	}
	
	/**
	 * Refreshes the positions of the outermost group above this block, if there is one.
	 */
	public void refreshAncestralGroup()
	{
		Group g = getAncestralGroup();
		
		if(g != null)
		{
			g.refreshPositions();
		}		
	}

	public boolean hasParentGroup()
	{
		return parentGroup != null;
	}

	/**
	 * Normal blocks are never put in a group with ID -1, the ID the constructor gives wrapper
	 * child stacks; such calls keep the old group.
	 */
	public void setParentGroup(Group g)
	{
		if(isNormal() && g != null && g.getID() == -1)
		{
			return;
		}

		parentGroup = g;
	}

	public boolean isNormal()
	{
		return type == BlockType.NORMAL;
	}

	public boolean isAction()
	{
		return type == BlockType.ACTION;
	}

	public boolean isJustAWrapper()
	{
		return type == BlockType.WRAPPER;
	}

	/**
	 * Events count as wrappers here; isJustAWrapper excludes them.
	 */
	public boolean isWrapper()
	{
		return type == BlockType.WRAPPER || type == BlockType.EVENT;
	}

	public boolean isCustomEvent()
	{
		return definition.tag.startsWith("receive-message") || definition.tag.startsWith("event-custom");
	}

	/**
	 * Matches custom- tags such as "custom-12", but not "custom-code" or tags starting
	 * "custom-receive".
	 */
	public boolean isCustom()
	{
		return definition.tag.startsWith("custom-") && !definition.tag.equals("custom-code") && !definition.tag.startsWith("custom-receive");
	}

	public boolean isBYOB()
	{
		return definition.tag.startsWith("receiver");
	}
	
	/**
	 * Returns null for anything but a BYOB receiver block.
	 */
	public CustomBlock getCustomBlock()
	{
		if(isBYOB())
		{
			return (CustomBlock)Game.getGame().getResource(this.getDefinition().customBlockID);			
		}
		
		return null;
	}

	public boolean isBYOBParameter()
	{
		return definition.tag.startsWith("get-byobval");
	}

	public boolean isEvent()
	{
		return type == BlockType.EVENT;
	}

	/**
	 * These loop tags get the repeat icon on their bottom cap.
	 */
	public boolean isLoop()
	{
		return 
			definition.tag.equals("while") || 
			definition.tag.equals("repeat") || 
			definition.tag.equals("repeatu") ||
			definition.tag.equals("for-each") || 
			definition.tag.equals("for-each-map") || 
			definition.tag.equals("actors-of-type3") || 
			definition.tag.equals("actors-in-group") || 
			definition.tag.equals("actors-in-region") ||  
			definition.tag.equals("actors-on-screen") || 
			definition.tag.equals("savefile-foreach") || 
			definition.tag.equals("for-each-good") ||
			definition.tag.equals("collision-foreach");
	}

	/**
	 * Only event blocks with the tags step, init, draw or collide qualify.
	 */
	public boolean isSpecialEvent()
	{
		return type == BlockType.EVENT && (definition.tag.equals("step") || definition.tag.equals("init") || definition.tag.equals("draw") || definition.tag.equals("collide"));
	}

	public boolean isReturn()
	{
		return definition.tag.equals("return");
	}

	public boolean isBottom()
	{
		return isBottom;
	}

	/**
	 * A subset of the stack-ending tags: break and continue are excluded.
	 */
	public boolean isSpecialBottom()
	{
		return definition.tag.equals("stop") || definition.tag.equals("return") || definition.tag.equals("cancel");
	}

	/**
	 * True only for the last block of a stack that belongs to a wrapper.
	 */
	public boolean isLastBlockInGroup()
	{
		return parentGroup != null && parentGroup.hasWrapper() && parentGroup.getLast() == this;
	}

	public void setParentBlock(Block parent, BlockFieldOverride parentField)
	{
		this.parentBlock = parent;
		this.parentField = parentField;
	}

	/**
	 * Requires a parent block. It resets the parent field to its plain editor and shrinks the
	 * parent by the width difference. It then calls expand with 0 to recompute heights and refresh
	 * up the chain, and clears parentBlock.
	 */
	public void unmountFromParent()
	{
		parentField.setOverride(false);
		
		// dw is the field's size after setOverride(false) minus this block's width. A 30-wide
		// field that held an 80-wide block gives -50, which shrink adds to the parent's width.
		int dw = parentField.getBFOSize().width - getPreferredSize().width;
		
		parentField.getBlockField().switchToField();
		
		// The same dw is passed up every parent by shrink.
		parentBlock.shrink(dw);
		parentBlock.expand(null, null, 0);
		parentBlock = null;
	}

	public void setAttached(boolean isAttached)
	{
		this.isAttached = isAttached;
	}

	public boolean isAttached()
	{
		return isAttached;
	}
	
	public Block getParentBlock()
	{
		return parentBlock;
	}

	public BlockFieldOverride getParentField()
	{
		return parentField;
	}

	public boolean hasParentBlock()
	{
		return parentBlock != null;
	}

	/**
	 * A nested block's bounds are relative to its parent, so they are converted to edit-area
	 * coordinates; a top-level block's bounds already are.
	 */
	public Rectangle getGlobalBounds() {
		if(hasParentBlock()) {
			return SwingUtilities.convertRectangle(this, new Rectangle(0, 0, getWidth(), getHeight()), editor);
		}
		return getBounds();
	}

	public boolean hasChildBlocks()
	{
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride field = (BlockFieldOverride) f;
				
				if (field.isOverridden() && ((BlockFieldOverride) f).getBlockField().hasNested())
				{
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Takes a point in this block's coordinates and returns the deepest nested field block under
	 * it, or null. Example: point (40, 5) over a field whose bounds start at x = 30 is passed to
	 * that field's block as (10, 5 - the field's y).
	 */
	public Block getChildBlockForPoint(int localX, int localY) 
	{
		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride)
			{
				BlockFieldOverride bfo = (BlockFieldOverride) f;
				
				if (bfo.isOverridden() && bfo.getBlockField().hasNested())
				{					
					BlockField field = ((BlockFieldOverride) f).getBlockField();		
					// Field bounds are relative to this block, the field's parent.
					Rectangle inner = field.getBounds();	
					
					if(inner.contains(localX, localY))
					{
						if(field.getNested().hasChildBlocks())
						{
							// Deeper nested blocks are checked first; failing that, the field's
							// own nested block is returned.
							Block innerTest = field.getNested().getChildBlockForPoint(localX - inner.x, localY - inner.y);
							
							if(innerTest != null)
							{
								return innerTest;
							}
						}						
						return field.getNested();
					}
				}
			}
		}
		return null;
	}
	
	//Field Operations	

	public BlockFieldOverride getIntersectingFields(Rectangle bounds, int mouseX, int mouseY)
	{
		int x = getGlobalBounds().x;
		int y = getGlobalBounds().y;

		BlockFieldOverride closestField = null;
		double closestDistanceSq = Double.MAX_VALUE;

		for(AbstractField f : fields.values())
		{
			if (!(f instanceof BlockFieldOverride))
			{
				continue;
			}
			
			BlockFieldOverride field = (BlockFieldOverride) f;
			Rectangle r = field.getBFOBounds();

			// Field bounds are relative to this block, so they are moved by its global position.
			r.translate(x, y);

			if(r.intersects(bounds))
			{
				// An occupied field passes the search into its nested block, but the result is
				// ranked by the distance to this field's top-left corner.
				if(field.isOverridden() && field.getBlockField().hasNested())
				{
					BlockFieldOverride field2 = field.getBlockField().getNested().getIntersectingFields(bounds, mouseX, mouseY);
					if(field2 != null)
					{
						double dx = mouseX - r.getX();
						double dy = mouseY - r.getY();
						double distanceSq = dx * dx + dy * dy;
						if(distanceSq < closestDistanceSq)
						{
							closestDistanceSq = distanceSq;
							closestField = field2;
						}
					}
				}
				else
				{
					// Empty fields are ranked by the distance to their centre.
					double dx = mouseX - (r.getX() + r.getWidth() / 2);
					double dy = mouseY - (r.getY() + r.getHeight() / 2);
					double distanceSq = dx * dx + dy * dy;
					if(distanceSq < closestDistanceSq)
					{
						closestDistanceSq = distanceSq;
						closestField = field;
					}
				}
			}
		}

		return closestField;
	}

	/**
	 * Returns the AbstractField for the given field id. If there is a BlockField
	 * with a nested block, the nested block is _not_ considered.
	 *
	 * @param id of the field to return
	 * @return AbstractField or null if no field exists with the given id.
	 */
	public AbstractField getField(int id)
	{
		return fields.get(id);
	}

	public void disableFields()
	{
		for (AbstractField b : fields.values())
		{
			b.disableField();
		}
	}

	/**
	 * Gives default values to empty block fields only. Numbers get 0, other listed types get
	 * localised placeholder text, and unlisted types keep their current value.
	 */
	public void setFieldDefaults()
	{
		Definition def = getDefinition();

		for (int i = 0; i < def.fields.length; i++)
		{
			AbstractField field = getField(i);
			if (field instanceof BlockField)
			{
				BlockField blockField = (BlockField) field;
				if (blockField.hasNested())
					continue;

				// Fields holding a nested block were skipped above.
				if (def.fields[i] == AttributeType.NUMBER)
					blockField.setFieldValue(0);
				else if (def.fields[i] == AttributeType.TEXT)
					blockField.setFieldValue(lang.get("blockfield.default.text"));
				else if (def.fields[i] == AttributeType.LIST)
				{
					blockField.setFieldValue(lang.get("blockfield.default.list"));
				}
				else if (def.fields[i] == AttributeType.MAP)
				{
					blockField.setFieldValue(lang.get("blockfield.default.map"));
				}
				else if (def.fields[i] == AttributeType.IMAGE)
					blockField.setFieldValue(lang.get("blockfield.default.image"));
				else if (def.fields[i] == AttributeType.IMAGE_INSTANCE)
					blockField.setFieldValue(lang.get("blockfield.default.imageinst"));
				else if (def.fields[i] == AttributeType.ANIMATION)
					blockField.setFieldValue(lang.get("blockfield.default.anim"));
				else if (def.fields[i] == AttributeType.CONTROL)
					blockField.setFieldValue(lang.get("blockfield.default.control"));
				else if (def.fields[i] == AttributeType.OBJECT)
					blockField.setFieldValue(lang.get("blockfield.default.any"));
				else if (def.fields[i] == AttributeType.FILTER)
					blockField.setFieldValue(lang.get("blockfield.default.filter"));
				else if (def.fields[i] == AttributeType.SHADER)
					blockField.setFieldValue(lang.get("blockfield.default.shader"));
			}
		}
	}

	/**
	 * c must be one of this block's own fields, matched by identity. VOID on either side rejects,
	 * OBJECT on either side accepts, text and number accept each other, and anything else needs
	 * equal types. Examples: a NUMBER reporter fits a TEXT slot; a BOOLEAN one does not fit a
	 * NUMBER slot.
	 */
	public boolean canAddBlock(Block b, BlockFieldOverride c)
	{
		//Special Case: Text/Number compatibility

		//Otherwise, compatible types
		//NUMBER - NUMBER (trivial)
		//TEXT - TEXT (trivial)
		//BOOLEAN - BOOLEAN (trivial)
		//VOID - NO, not allowed
		//OBJECT - Y, catch all type

		for(Map.Entry<Integer, AbstractField> entry : fields.entrySet())
		{
			AbstractField f = entry.getValue();

			// A field not owned by this block leaves the loop and returns false.
			if(c == f)
			{
				AttributeType returnType = b.definition.getReturnType();
				AttributeType fieldType = definition.fields[entry.getKey()];

				if(returnType == AttributeType.VOID || fieldType == AttributeType.VOID)
				{
					return false;
				}
				else
				{
					// OBJECT is checked before the exact match, so any non-void reporter fits an
					// OBJECT slot.
					if(fieldType == AttributeType.OBJECT || returnType == AttributeType.OBJECT)
					{
						return true;
					}
					else if (fieldType == AttributeType.TEXT && returnType == AttributeType.NUMBER ||
							 fieldType == AttributeType.NUMBER && returnType == AttributeType.TEXT)
					{
						return true;
					}
					else
					{
						// Covers BOOLEAN into BOOLEAN and the other same-type pairs.
						return returnType == fieldType;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Places b into field c when c belongs to this block: marks the field overridden, links b to
	 * this block, stores b as the nested block, and grows this block by the width difference. A
	 * field from another block does nothing.
	 */
	public void addBlock(Block b, BlockFieldOverride c)
	{
		for(AbstractField f : fields.values())
		{
			if(c == f)
			{
				c.setOverride(true);
				b.setParentBlock(this, c);

				// Example: a 60-wide block into a 30-wide field gives dw = 30.
				int dw = b.getPreferredSize().width - c.getBFOSize().width;

				c.getBlockField().setNested(b);
				expand(b, c, dw);

				return;
			}
		}
	}

	/**
	 * The tallest nested field block's full height, with a floor of 14 for plain fields.
	 */
	private int maxFieldHeight()
	{
		int maxFieldHeight = 14;

		for(AbstractField f : fields.values())
		{
			if (f instanceof BlockFieldOverride && 
			   (((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().hasNested()))
				
			{
				maxFieldHeight = Math.max(maxFieldHeight, ((BlockFieldOverride) f).getBlockField().getNested().getPreferredHeight());
			}
		}

		return maxFieldHeight;
	}

	/**
	 * Adds dw to the width and sets the height to the tallest field plus the block's extra above
	 * 14, then passes the same dw to the parent. A root block refreshes in its editor, and action
	 * or wrapper roots reposition their stack.
	 */
	public void shrink(int dw)
	{
		int maxFieldHeight = maxFieldHeight();

		// Example: an action block (height 20) with a 30-high nested block gets 30 + 6 = 36;
		// without nested blocks it returns to 14 + 6 = 20.
		Dimension d = new Dimension(dw + getPreferredSize().width, maxFieldHeight + Math.abs(height - 14));
		setPreferredSize(d);

		// Nested blocks leave the refresh to the outermost parent.
		if(hasParentBlock())
		{
			parentBlock.shrink(dw);
		}
		else if(editor !=  null)
		{
			editor.refreshElement(this);

			if((isAction() || isWrapper()) && parentGroup != null)
			{
				getParentGroup().refreshPositions();
			}
		}
	}

	/**
	 * Grows the width by dw and recomputes height, also counting the incoming block b. It switches
	 * field c to show its nested block, then propagates up the parents. maybeBeginCopyDrag calls
	 * it with nulls only to widen a copy.
	 */
	public void expand(Block b, BlockFieldOverride c, int dw)
	{
		int maxFieldHeight = maxFieldHeight();

		if(b != null)
		{
			maxFieldHeight = Math.max(maxFieldHeight, b.getPreferredHeight());
		}

		if(c != null)
		{
			// The field shows the nested block instead of its text editor.
			c.getBlockField().switchToNested();
		}

		// Example: a normal block (height 19, extra 5) taking a 27-high block becomes 27 + 5 = 32
		// tall.
		Dimension d = new Dimension(dw + getPreferredSize().width, maxFieldHeight + Math.abs(height - 14));
		setPreferredSize(d);

		// The parent receives this block as the child and the same dw. The field link is passed
		// only when a field changed here.
		if(hasParentBlock())
		{
			if(c == null)
			{
				parentBlock.expand(this, null, dw);
			}
			else
			{
				parentBlock.expand(this, parentField, dw);			
			}

			// After the parent resizes, the hosting field and this block are revalidated so the
			// layout follows.
			parentField.getBlockField().refreshFieldSize(); //may need to resize lower fields
			parentField.getBlockField().revalidate();
			this.revalidate();
		}
		else if(editor != null)
		{
			editor.refreshElement(this);

			if((isAction() || isWrapper()) && getParentGroup() != null)
			{
				getParentGroup().refreshPositions();
			}
		}
	}

	/**
	 * Labels use AALabel so setCommented can find and dim them. Each label adds its width to the
	 * block; the height is unchanged.
	 */
	public void addLabel(String s)
	{
		JLabel l = new AALabel(s);
		l.setFont(BLOCK_FONT);
		l.setForeground(Color.WHITE);
		l.setAlignmentX(0.5f);
		add(l);
		setPreferredSize(new Dimension(getPreferredSize().width + l.getPreferredSize().width, getPreferredSize().height));
	}

	/**
	 * Icon labels are plain JLabels, so setCommented leaves them as they are.
	 */
	public void addLabel(Icon ico)
	{
		JLabel l = new JLabel(ico);
		l.setAlignmentX(0.5f);
		add(l);
		setPreferredSize(new Dimension(getPreferredSize().width + l.getPreferredSize().width, getPreferredSize().height));
	}

	/**
	 * Returns the button so the caller can attach its action.
	 */
	public JButton addButton(String s)
	{
		JButton l = HudWidgetFactory.createHudButton(s);
		l.setFont(BLOCK_FONT);
		l.setForeground(Color.WHITE);
		l.setAlignmentX(0.5f);
		add(l);
		setPreferredSize(new Dimension(getPreferredSize().width + l.getPreferredSize().width, getPreferredSize().height));

		return l;
	}

	/**
	 * Creates the field for the next ID by type, with BYOB blocks and attached slots always
	 * getting a plain BlockField. Dropdowns and choosers raise the block to 27 pixels and add a
	 * pixel of top padding; long comments make it 80 high, and code areas 160 (190 on Windows).
	 * The field is only stored in the map here.
	 */
	public void initField()
	{
		int ID = nextFieldID();
		AttributeType t = definition.fields[ID];

		AbstractField f;

		Definition[] attachedDefs = definition.attachedDefs;

		// BYOB blocks and attached slots always take a plain block field that can hold a nested
		// block.
		if(isBYOB() || ID < attachedDefs.length && attachedDefs[ID] != null)
		{
			f = new BlockField(editor, this, t, ID); // a byob block or an attached block
		}
		else if(t == AttributeType.DROPDOWN)
		{
			// Works on the DropdownData returned by copy() rather than the definition's own entry.
			DropdownData data = definition.dropdowns[ID].copy();
			
			// Variable-backed dropdowns are bound to the editor's snippet before their list is
			// built; palette templates have no editor and skip this.
			if(data.containsVariable() && editor != null)			
			{
				data.setSnippet(editor.getSnippet());
			}
			
			data.initList();
			
			f = new BlockDropdown( this, data, editor);
			
			// Dropdowns need the taller 27-pixel row.
			height = ACTION_HEIGHT + 7;
			setPreferredSize(new Dimension(getPreferredSize().width, height));
			setBorder(BorderFactory.createEmptyBorder(V_PADDING + 1, hPadding, V_PADDING, hPadding));
		}
		else if(t == AttributeType.COLOR)
		{			
			ISnippet snip = null;
			
			if(editor != null)
			{
				snip = editor.getSnippet();
			}
			
			else if(palette != null)
			{	
				snip = palette.getSnippet();
			}
			
			String[] choices = new String[] { lang.get("block.ccolor"), lang.get("block.actorvar") };
			
			// Scene colour blocks start at black; others use the chooser's default.
			if (definition.tag.equals("scene-reload-color") || definition.tag.equals("scene-change-color"))
			{
				f = new BlockColorChooser(this, snip, editor, choices, Color.BLACK);
			}
			else
			{
				f = new BlockColorChooser(this, snip, editor, choices);
			}
			
			height = ACTION_HEIGHT + 7;
			setPreferredSize(new Dimension(getPreferredSize().width, height));
			setBorder(BorderFactory.createEmptyBorder(V_PADDING + 1, hPadding, V_PADDING, hPadding));
		}
		else if(t == AttributeType.ACTORTYPE || t == AttributeType.ACTORGROUP || t == AttributeType.CONTROL || t == AttributeType.SOUND || t == AttributeType.SCENE || t == AttributeType.FONT)
		{
			ISnippet snip = null;
			
			if(editor != null)
			{
				snip = editor.getSnippet();
			}
			
			else if(palette != null)
			{	
				snip = palette.getSnippet();
			}
			
			// Starts as ACTORTYPE; the branches below pick the type and menu texts for groups,
			// sounds, fonts, controls and scenes.
			AttributeType type = AttributeType.ACTORTYPE;
			String[] choices = null;
			
			if(t == AttributeType.ACTORTYPE)
			{
				choices = new String[] { lang.get("block.catype"), lang.get("block.actorvar") };
			}
			
			if(t == AttributeType.ACTORGROUP)
			{
				type = AttributeType.ACTORGROUP;
				choices = new String[] { lang.get("block.cgroup"), lang.get("block.actorvar") };
			}
			
			else if(t == AttributeType.SOUND)
			{
				type = AttributeType.SOUND;
				choices = new String[] { lang.get("block.csound"), lang.get("block.actorvar") };
			}
			
			else if(t == AttributeType.FONT)
			{
				type = AttributeType.FONT;
				choices = new String[] { lang.get("block.cfont"), lang.get("block.actorvar") };
			}

			else if(t == AttributeType.CONTROL)
			{
				type = AttributeType.CONTROL;
				choices = new String[] { lang.get("block.ccontrol"), lang.get("block.actorvar") };
			}
			
			else if(t == AttributeType.SCENE)
			{
				type = AttributeType.SCENE;
				choices = new String[] { lang.get("block.cscene"), lang.get("block.actorvar") };
			}
			
			// Each chooser offers a specific resource or an attribute, per the choices array.
			f = new GenericObjectChooser(this, snip, editor, type, choices);
			
			height = ACTION_HEIGHT + 7;
			setPreferredSize(new Dimension(getPreferredSize().width, height));
			setBorder(BorderFactory.createEmptyBorder(V_PADDING + 1, hPadding, V_PADDING, hPadding));
		}
		else if(t == AttributeType.ACTOR || t == AttributeType.JOINT || t == AttributeType.REGION )
		{
			ISnippet snip = null;
			
			if(editor != null)
			{
				snip = editor.getSnippet();
			}
			
			else if(palette != null)
			{	
				snip = palette.getSnippet();
			}
			
			// Actors, joints and regions use the scene object chooser, which fromXML and toXML
			// treat separately.
			f = new BlockSceneObjectChooser(this, snip, editor, t);
			
			height = ACTION_HEIGHT + 7;
			setPreferredSize(new Dimension(getPreferredSize().width, height));
			setBorder(BorderFactory.createEmptyBorder(V_PADDING + 1, hPadding, V_PADDING, hPadding));
		}
		else if(definition.tag.equals("comment-long"))
		{
			// Long comments use a text area instead of a one-line field.
			f = new TextAreaField(editor, this); // yes, it's a text area field

			height = 80;
			setPreferredSize(new Dimension(getPreferredSize().width, height));
		}
		else if (definition.tag.equals("shader-text"))
		{
			f = new CodeAreaField(editor, this);
			
			height = 160;
			
			// Code areas get 30 extra pixels on Windows.
			if(Util.isWindows()) 
			{
				height += 30;
			}
			
			setPreferredSize(new Dimension(getPreferredSize().width, height));
		}
		else if (definition.tag.equals("code-long"))
		{
			f = new CodeAreaField(editor, this);
			
			height = 160;
			
			if(Util.isWindows()) 
			{
				height += 30;
			}
			
			setPreferredSize(new Dimension(getPreferredSize().width, height));
		}
		else 
		{
			f = new BlockField(editor, this, t, ID); // no, it's a text field
		}

		fields.put(ID, f);
	}

	/**
	 * Adds the component centred and grows the preferred width by its width.
	 */
	public void addField(AbstractField f)
	{
		((JComponent) f).setAlignmentX(0.5f);
		add((JComponent) f);
		setPreferredSize(new Dimension(getPreferredSize().width + ((JComponent) f).getPreferredSize().width, getPreferredSize().height));
	}

	public int nextFieldID()
	{
		return (Util.nextID(fields));
	}

	/**
	 * Adds a fixed gap and grows the width by the same amount.
	 */
	public void addCenterSpacing()
	{
		add(Box.createHorizontalStrut(SPACING));
		setPreferredSize(new Dimension(getPreferredSize().width + SPACING, getPreferredSize().height));
	}

	public void addBigCenterSpacing()
	{
		add(Box.createHorizontalStrut(BIG_SPACING));
		setPreferredSize(new Dimension(getPreferredSize().width + BIG_SPACING, getPreferredSize().height));
	}
	
	public BlockTheme getTheme()
	{
		return theme;
	}
	
	/**
	 * Only orange wrappers change theme: even nesting levels get ORANGE and odd levels ORANGE2, so
	 * adjacent nested wrappers differ. It runs on each paint, so the theme follows moves.
	 */
	public void switchThemeForWrapper()
	{
		if (isWrapper())
		{
			if (theme == BlockTheme.ORANGE || theme == BlockTheme.ORANGE2)
			{
				// getWrapperNestLevel stops at events, so a wrapper directly in an event is level
				// 0.
				boolean alternate = getWrapperNestLevel() % 2 != 0;
			
				theme = alternate ? BlockTheme.ORANGE2 : BlockTheme.ORANGE;
			}
		}
	}

	public void setNoClip(boolean noClip)
	{
		this.noClip = noClip;
	}
	
	/**
	 * Plain JPanel painting, without the block shape.
	 */
	public void originalPaintComponent(Graphics g)
	{
		super.paintComponent(g);
	}

	/**
	 * Turns visualState into a composite: out-of-context, commented and over-trash each multiply
	 * alpha by 0.33, so commented and over trash gives about 0.109. Errors dim on macOS with Java
	 * 17 or newer and tint red elsewhere. With no flag the composite is left unchanged.
	 */
	private void prepareGraphics (Graphics g)
	{
		float alpha = 1.0f;
		Color tint = null;
		
		if ((visualState & OUT_OF_CONTEXT) == OUT_OF_CONTEXT)
		{
			alpha *= 0.33f;
		}
		
		if((visualState & COMMENTED) == COMMENTED)
		{
			alpha *= 0.33f;
		}

		if ((visualState & OVER_TRASH) == OVER_TRASH)
		{
			alpha *= 0.33f;
		}
		
		// The tint carries the alpha from the flags above.
		if ((visualState & HAS_ERROR) == HAS_ERROR)
		{
			if (Util.isMacOSX() && Util.isJava17orNewer())
			{
				alpha *= 0.33f;
			}
			else
			{
				tint = Color.RED;
			}
		}
		
		if ((visualState & SEARCH_RESULT) == SEARCH_RESULT)
		{
		}

		// The caller saves the old composite and restores it after drawing.
		if (tint != null)
		{
			((Graphics2D)g).setComposite(ColorizeComposite.getInstance(tint, alpha));
		}
		else
		{
			if (alpha != 1.0f) 
			{
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			}
		}
	}
	
	/**
	 * Saves the composite, applies the visual flags, and draws the notch, angled or rounded shape
	 * by kind, then restores it so other components are unaffected.
	 */
	@Override
	public void paintComponent(Graphics g)
	{	
		Composite composite = ((Graphics2D)g).getComposite();

		prepareGraphics(g);
		
		// Actions and wrappers use the notched outline; boolean reporters use the angled one.
		if(isAction() || isWrapper())
		{
			switchThemeForWrapper();
			paintNotchBlock(g, null);
		}		
		else if(definition.returnType == AttributeType.BOOLEAN)
		{
			paintAngledBlock(g, null);
		}
		else
		{
			paintBlock(g, null);
		}

		((Graphics2D)g).setComposite(composite);
	}
	
	/**
	 * Labels and fields are drawn with the same dimming or tint as the block body.
	 */
	@Override
	public void paintChildren(Graphics g) 
	{
		Composite composite = ((Graphics2D)g).getComposite();
		
		prepareGraphics(g);
		
		super.paintChildren(g);
		((Graphics2D)g).setComposite(composite);
	}
	
	/**
	 * Draws the rounded rectangle: main fill, two light top and left edges, and a shadow bottom
	 * and right edge, with clipped corners. A non-null override replaces every colour.
	 */
	public void paintBlock(Graphics g, Color override)
	{
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);		

		// The preferred-size shape is centred inside the actual size, offset by half of each
		// difference.
		int dx = getSize().width - getPreferredSize().width;
		int dy = getSize().height - getPreferredSize().height;

		Rectangle rect = new Rectangle(dx / 2, dy / 2, getPreferredSize().width, getPreferredSize().height);

		int x = rect.x;
		int y = rect.y;
		int w = rect.width;
		int h = rect.height;

		// w and h drop by one so the last row and column fall inside the component.
		w--;
		h--;

		g.setColor(theme.main);
		if(override != null)
		{
			g.setColor(override);
		}
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
		g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 2);
		g.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);
		g.fillRect(x + 1, y + h - 1, 2, 1);

		g.setColor(theme.light1);
		if(override != null)
		{
			g.setColor(override);
		}
		g.drawLine(x + 2, y, x + w - 3, y);

		g.setColor(theme.light2);
		if(override != null)
		{
			g.setColor(override);
		}
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x, y + 2, x, y + h - 2);
		g.drawLine(x + 1, y + 2, x + 1, y + h - 2);

		g.setColor(theme.shadow);
		if(override != null)
		{
			g.setColor(override);
		}
		g.drawLine(x + 2, y + h, x + w - 3, y + h);
		g.drawLine(x + w, y + 3, x + w, y + h - 3);
		g.drawLine(x + w - 3, y + h, x + w, y + h - 3);
	}

	/**
	 * Draws the pointed boolean shape, whose side points span half the height. Example: preferred
	 * height 19 gives h = 18, so start = 11, start2 = 10 and start3 = 9.
	 */
	public void paintAngledBlock(Graphics g, Color override)
	{
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);		

		int dx = getSize().width - getPreferredSize().width;
		int dy = getSize().height - getPreferredSize().height;

		Rectangle rect = new Rectangle(dx / 2, dy / 2, getPreferredSize().width, getPreferredSize().height);

		int x = rect.x;
		int y = rect.y;
		int w = rect.width;
		int h = rect.height;

		w--;
		h--;

		g.setColor(theme.light1);
		if(override != null)
		{
			g.setColor(override);
		}
		// The three offsets step the top edges one pixel in at each row toward the points.
		int start = h / 2 + 2;
		int start2 = h / 2 + 1;
		int start3 = h / 2;
		g.drawLine(x + start, y, x + w - start, y);
		g.drawLine(x + start3, y + 2, x + 3, y + start3 - 1);

		g.setColor(theme.light2);
		if(override != null)
		{
			g.setColor(override);
		}
		g.drawLine(x + start2, y + 1, x + w - start2, y + 1);

		g.setColor(theme.main);
		if(override != null)
		{
			g.setColor(override);
		}

		// Fills the middle band between the pointed ends, row by row.
		for(int i = 2; i < h; i++)
		{
			g.drawLine(x + start, y + i, x + w - start, y + i);
		}

		for(int i = 0; i < start3; i++)
		{
			g.drawLine(x + i + 2, y + h / 2, x + i + 2, y + h - h / 2 + i);
		}

		for(int i = 0; i < start3 - 1; i++)
		{
			g.drawLine(x + i + 3, y + h / 2, x + i + 3, y + (start3 - i));
		}

		for(int i = 0; i < start3; i++)
		{
			g.drawLine(x + i + w - start3 - 1, y + h / 2 + (start3 - i) - 1, x + i + w - start3 - 1, y + h / 2);
		}

		for(int i = 0; i < start3; i++)
		{
			g.drawLine(x + i + w - start3 - 1, y + i + 1, x + i + w - start3 - 1, y + h / 2);
		}

		g.setColor(theme.shadow);
		if(override != null)
		{
			g.setColor(override);
		}
		g.drawLine(x + start, y + h, x + w - start, y + h);
		g.drawLine(x + 3, y + start2, x + start3 + 2, y + h);
		g.drawLine(x + w - start, y + h, x + w - 3, y + start2);
		g.drawLine(x + w - 3, y + start2 - 2, x + w - start2 + 1, y + 2);
	}

	/**
	 * Draws the stack shape. Non-event blocks leave a notch gap in the top edge, and blocks that
	 * do not end a stack draw a tab four pixels below their height. Wrappers shift that tab 11
	 * pixels right so it lands inside the brace slot.
	 */
	public void paintNotchBlock(Graphics g, Color override)
	{
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);		

		int dx = getSize().width - getPreferredSize().width;
		int dy = getSize().height - getPreferredSize().height;

		Rectangle rect = new Rectangle(dx / 2, dy / 2, getPreferredSize().width, getPreferredSize().height);

		int x = rect.x;
		int y = rect.y;
		int w = rect.width;
		int h = rect.height;

		int dNotch = 0;

		// dNotch moves the lower tab right for wrappers.
		if(isWrapper())
		{
			dNotch += 11;
		}

		w--;
		h--;

		g.setColor(theme.main);
		if(override != null)
		{
			g.setColor(override);
		}
		// Events have a flat top; the others leave the notch gap in the top edge.
		if(isEvent())
		{
			g.fillRect(x + 2, y + 2, w - 2, 3);
		}
		else
		{
			g.fillRect(x + 2, y + 2, 10, 1);
			g.fillRect(x + 2, y + 3, 11, 2);
			g.fillRect(x + 24, y + 2, w - 24, 1);
			g.fillRect(x + 23, y + 3, w - 23, 2);
		}

		g.fillRect(x + 2, y + 5, w - 2, h - 7);
		g.fillRect(x + 2, h - 2, w - 3, 1);
		g.fillRect(x + 2, h - 1, w - 4, 1);

		if(isWrapper())
		{
			g.fillRect(x + 2, y + h, 10, 1);
		}
		else
		{
			g.fillRect(x + 1, y + h - 1, 1, 1);
		}

		g.setColor(theme.light1);
		if(override != null)
		{
			g.setColor(override);
		}
		if(isEvent())
		{
			g.drawLine(x + 2, y, x + w - 3, y);
		}
		else
		{
			g.drawLine(x + 2, y, x + 10, y);
			g.drawLine(x + 25, y, x + w - 3, y);
			g.fillRect(x + 13, y + 4, 10, 1);
		}

		g.setColor(theme.light2);
		if(override != null)
		{
			g.setColor(override);
		}
		if(isEvent())
		{
			g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		}
		else
		{
			g.drawLine(x + 1, y + 1, x + 10, y + 1);
			g.drawLine(x + 25, y + 1, x + w - 2, y + 1);
		}

		if(isWrapper())
		{
			g.fillRect(x, y + 2, 2, h - 1);
		}
		else
		{
			g.fillRect(x, y + 2, 2, h - 3);
		}

		g.setColor(theme.shadow);
		if(override != null)
		{
			g.setColor(override);
		}
		g.drawLine(x + w, y + 3, x + w, y + h - 3);
		g.drawLine(x + w - 2, y + h - 1, x + w - 1, y + h - 2);

		// Stack-ending blocks get a straight bottom edge and no tab.
		if(isBottom)
		{
			g.drawLine(x + 2, y + h, x + w - 3, y + h);
		}
		else
		{
			if(isWrapper())
			{
				g.drawLine(x + 12, y + h, x + 10 + dNotch, y + h);
			}
			else
			{
				g.drawLine(x + 2, y + h, x + 10 + dNotch, y + h);
			}

			g.drawLine(x + 25 + dNotch, y + h, x + w - 3, y + h);

			// The tab lies below the block's own height, so the clip is swapped for the
			// scroll-area clip and restored afterwards.
			Rectangle r = g.getClipBounds();
			g.setClip(getClip());
			g.fillRect(x + 11 + dNotch, y + h + 1, 1, 2);
			g.fillRect(x + 12 + dNotch, y + h + 3, 1, 1);
			g.fillRect(x + 13 + dNotch, y + h + 4, 10, 1);
			g.fillRect(x + 23 + dNotch, y + h + 3, 1, 1);
			g.fillRect(x + 24 + dNotch, y + h + 1, 1, 2);
			g.setColor(theme.main);
			if(override != null)
			{
				g.setColor(override);
			}
			g.fillRect(x + 11 + dNotch, y + h, 14, 1);
			g.fillRect(x + 12 + dNotch, y + h + 1, 12, 2);
			g.fillRect(x + 13 + dNotch, y + h + 3, 10, 1);
			g.setClip(r);
		}
	}

	// Clip area used when drawing the notch below the block.
	public Rectangle getClip()
	{
		// Returns the area the lower tab may be drawn in. noClip gives null, an edit area or
		// palette gives its scroll area, and a block on the drag glass pane gets the pane's clip
		// in its own coordinates. Any other case gives null, meaning no clip.
		if(noClip)
		{
			return null;
		}

		if(editor != null)
		{
			return editor.getScrollArea(this);
		}

		if(palette != null)
		{
			return palette.getScrollArea(this);
		}

		// Only a block parented directly to the glass pane during a drag uses the pane's clip.
		if(BlockDragManager.get().isDragging() && getParent() == BlockDragManager.get().getGlassPane())
		{
			BlockDragManager.BlockGlassPane pane = BlockDragManager.get().getGlassPane();

			if(pane.getClip() == null)
			{
				return null;
			}

			return SwingUtilities.convertRectangle(pane, pane.getClip(), this);
		}

		return null;
	}

	/**
	 * The 13-pixel-wide left bar of a wrapper; resetBraceHeight sets its height and syncChildren
	 * its position.
	 */
	public final class Brace extends JPanel
	{
		private static final int DEFAULT_HEIGHT = ACTION_HEIGHT + 1;
		public static final int BRACE_WIDTH = 13;

		public Brace()
		{
			setOpaque(false);
			setPreferredSize(new Dimension(BRACE_WIDTH, DEFAULT_HEIGHT));
		}

		/**
		 * Uses the outer block's visual state and theme, so the brace dims and tints with it.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Composite composite = ((Graphics2D)g).getComposite();
			
			prepareGraphics(g);
			Block.this.switchThemeForWrapper();
			paintBlock(g, null);

			((Graphics2D)g).setComposite(composite);
		}

		/**
		 * Draws the bar: main fill, a light left edge, a shadow on the right, and a small lip at
		 * top and bottom.
		 */
		public void paintBlock(Graphics g, Color override)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);		

			int dx = getSize().width - getPreferredSize().width;
			int dy = getSize().height - getPreferredSize().height;

			Rectangle rect = new Rectangle(dx / 2, dy / 2, getPreferredSize().width, getPreferredSize().height);

			int x = rect.x;
			int y = rect.y;
			int h = rect.height;

			h--;

			g.setColor(theme.main);
			if(override != null)
			{
				g.setColor(override);
			}
			// An 8-pixel main band sits between the 2-pixel light edge and the shadow.
			g.fillRect(x + 2, y, 8, h);
			g.fillRect(x + 10, y, 1, 1);
			g.fillRect(x + 10, y + h - 2, 1, 2);
			g.fillRect(x + 11, y + h - 1, 1, 1);

			g.setColor(theme.light2);
			if(override != null)
			{
				g.setColor(override);
			}
			g.fillRect(x, y, 2, h);

			g.setColor(theme.shadow);
			if(override != null)
			{
				g.setColor(override);
			}
			g.fillRect(x + 10, y + 1, 1, h - 3);
			g.fillRect(x + 11, y, 1, 1);
		}
	}

	/**
	 * Closes a wrapper below its brace. The 80-pixel starting width is replaced by the block's
	 * width in syncChildren, and loops show the repeat icon.
	 */
	public final class BottomCap extends JPanel
	{
		private ImageIcon icon;
		
		public BottomCap(boolean hasIcon)
		{
			if(hasIcon)
				icon = Loader.loadIcon("res/designer/repeat.png");
				
			// Starts at SHORT_HEIGHT, the height getPreferredHeight counts for the cap.
			setPreferredSize(new Dimension(80, SHORT_HEIGHT));
			setOpaque(false);
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			Composite composite = ((Graphics2D)g).getComposite();
			
			prepareGraphics(g);
			Block.this.switchThemeForWrapper();
			paintBlock(g, null);
			
			((Graphics2D)g).setComposite(composite);
		}

		public void paintBlock(Graphics g, Color override)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);		

			int dx = getSize().width - getPreferredSize().width;
			int dy = getSize().height - getPreferredSize().height;

			Rectangle rect = new Rectangle(dx / 2, dy / 2, getPreferredSize().width, getPreferredSize().height);

			int x = rect.x;
			int y = rect.y;
			int w = rect.width;
			int h = rect.height;
			w--;
			h--;

			g.setColor(theme.main);
			if(override != null)
			{
				g.setColor(override);
			}
			g.fillRect(x + 2, y, 10, 2);
			g.fillRect(x + 2, y + 2, w - 3, h - 3);
			g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
			g.drawLine(x + 1, y + h - 1, x + w - 3, y + h - 1);

			g.setColor(theme.light1);
			if(override != null)
			{
				g.setColor(override);
			}
			g.drawLine(x + 12, y, x + w - 3, y);

			g.setColor(theme.light2);
			if(override != null)
			{
				g.setColor(override);
			}

			g.drawLine(x + 12, y + 1, x + w - 2, y + 1);
			g.fillRect(x, y, 2, h - 1);

			g.setColor(theme.shadow);
			if(override != null)
			{
				g.setColor(override);
			}
			g.drawLine(x + w, y + 3, x + w, y + h - 3);
			g.drawLine(x + w - 2, y + h - 1, x + w - 1, y + h - 2);

			// Event caps end flat; other caps draw the tab below, clipped to the edit area's
			// scroll area, or unclipped without an editor or with noClip set.
			if(isEvent())
			{
				g.drawLine(x + 2, y + h, x + w - 3, y + h);
			}
			else
			{
				g.drawLine(x + 2, y + h, x + 10, y + h);
				g.drawLine(x + 25, y + h, x + w - 3, y + h);

				// The old clip is saved so it can be restored after the tab.
				Rectangle r = g.getClipBounds();

				if(editor != null && !noClip)
				{
					g.setClip(editor.getScrollArea(this));
				}
				else
				{
					g.setClip(null);
				}

				g.fillRect(x + 11, y + h + 1, 1, 2);
				g.fillRect(x + 12, y + h + 3, 1, 1);
				g.fillRect(x + 13, y + h + 4, 10, 1);
				g.fillRect(x + 23, y + h + 3, 1, 1);
				g.fillRect(x + 24, y + h + 1, 1, 2);
				g.setColor(theme.main);
				if(override != null)
				{
					g.setColor(override);
				}
				g.fillRect(x + 11, y + h, 14, 1);
				g.fillRect(x + 12, y + h + 1, 12, 2);
				g.fillRect(x + 13, y + h + 3, 10, 1);
				g.setClip(r);
			}
			
			// The loop icon sits 12 pixels from the right edge, one pixel from the top.
			if(icon != null)
				g.drawImage(icon.getImage(), x + w - 12, 1, null);
		}
	}

	/**
	 * A label drawn without antialiasing. setCommented finds block text by this class to dim it.
	 */
	private static final class AALabel extends JLabel
	{
		public AALabel(String str)
		{
			super(str);
		}

		public void paintComponent(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			// Both shape and text antialiasing are turned off, in paintComponent and in paint.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			super.paintComponent(g2d);
		}

		public void paint(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			super.paint(g2d);
		}
	}
}

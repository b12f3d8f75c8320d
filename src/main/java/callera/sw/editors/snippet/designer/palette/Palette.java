/*
 * Builds a scrollable column of template blocks, headers, labels and buttons that the user drags
 * blocks from, using absolute positioning. A SectionNode tree is walked by createNodes, which adds
 * headers, labels and buttons at once but queues blocks in a group; addVerticalStrut and
 * addShortVerticalStrut flush the group through finishGroup, which places each block and grows the
 * preferred height. The panel's state is nextY, the next free vertical position, plus the queued
 * group and a map from tags to template blocks. Dynamic sections from block list providers are
 * listened to, so any change in them rebuilds the palette with the current context.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.data.CustomBlock;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.dnd.BlockDragSource;
import callera.sw.editors.snippet.designer.dnd.BlockDropListener;
import callera.sw.editors.snippet.designer.palette.tree.ActionNode;
import callera.sw.editors.snippet.designer.palette.tree.BlockListNode;
import callera.sw.editors.snippet.designer.palette.tree.BlockListProvider;
import callera.sw.editors.snippet.designer.palette.tree.BlockNode;
import callera.sw.editors.snippet.designer.palette.tree.ButtonNode;
import callera.sw.editors.snippet.designer.palette.tree.HeaderNode;
import callera.sw.editors.snippet.designer.palette.tree.LabelNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.SpacerNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.PulsatingBorder;
import callera.sw.util.comp.RoundedLabel;

/**
 * Represents an individual block palette.
 */
public class Palette extends JPanel 
	implements BlockDragSource, BlockDropListener, ListDataListener
{
	/**
	 * Chooses between the getter and setter wording in getBlockHeaderForType.
	 */
	public static enum VariableAccess 
	{ 
		GET, SET; 
	};

	private static final Logger log = Logger.getLogger(Palette.class);
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Pixel constants for layout: the left margin of every row, the extra horizontal space added
	 * to each block's width, and the height of a full vertical strut.
	 */
	private static final int X_OFFSET = 8;
	private static final int X_GAP = 10;
	private static final int Y_GAP = 20;

	private SnippetDesigner designer;
	private ISnippet snippet;
	
	private JScrollPane scroller;
	
	/**
	 * prevY is the top of the current row, so blocks queued for the same line share its y; nextY
	 * is where the next row or element starts, beginning at 8.
	 */
	private int prevY = 0;
	private int nextY = 8;
	
	/**
	 * Template blocks keyed by definition tag, or by a numeric string for favorites; a second
	 * block with the same key replaces the first.
	 */
	private final Map<String,Block> allBlocks = new HashMap<String,Block>();
	/**
	 * toAdd, horiz and maxX are parallel lists for the pending group: index i holds a queued
	 * block, whether it goes on the previous block's line, and the running maximum width up to it.
	 */
	private final List<Block> toAdd = new ArrayList<Block>();
	private final List<Boolean> horiz = new ArrayList<Boolean>();
	
	private int currMaxX = 0;
	private final List<Integer> maxX = new ArrayList<Integer>();
	
	/**
	 * Stores the owners and uses a null layout, so each child is placed by setBounds and the
	 * preferred size, starting at 1x1, is grown by hand as elements are added.
	 */
	public Palette(SnippetDesigner designer, ISnippet snippet)
	{
		this.designer = designer;
		this.snippet = snippet;
		
		setPreferredSize(new Dimension(1,1));
		setBackground(Theme.NEUTRAL_BG_COLOR);
		setLayout(null);
		
		allBlocks.clear();
	}
	
	/**
	 * Clears all layout state and children so a section can be rebuilt from the top at y 8.
	 */
	public void reset()
	{
		prevY = 0;
		nextY = 8;
		
		currMaxX = 0;
		maxX.clear();
		toAdd.clear();
		horiz.clear();
		
		removeAll();
		revalidate();
		repaint();
		setPreferredSize(new Dimension(1,1));
		allBlocks.clear();
	}
	
	/**
	 * Closes every template block and detaches from dynamic sections; the palette holds no
	 * designer or snippet afterwards.
	 */
	public void close()
	{
		for(Block b : allBlocks.values())
		{
			b.close();
		}

		unregisterDynamicSections();

		dynamicSections = null;
		designer = null;
		snippet = null;
	}
	
	public SnippetDesigner getDesigner()
	{
		return designer;
	}
	
	public ISnippet getSnippet()
	{
		return snippet;
	}
	
	public Block getBlock(String tag)
	{
		return allBlocks.get(tag);
	}
	
	public int getNumberOfBlocks()
	{
		return allBlocks.size();
	}
	
	/**
	 * Matches by definition tag, not by identity, so any block built from the same definition
	 * counts.
	 */
	public boolean containsBlock(Block b)
	{
		for(Block block : allBlocks.values())
		{
			if(b.getDefinition().tag.equals(block.getDefinition().tag))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches by Block.equals over the map and falls back to an empty tag when no entry holds b.
	 */
	public String getTag(Block b)
	{
		for(String key : allBlocks.keySet())
		{
			if(allBlocks.get(key).equals(b))
			{
				return key;
			}
		}
		return "";
	}

	public boolean containsBlock(String tag)
	{
		for(Block block : allBlocks.values())
		{
			if(tag.equals(block.getDefinition().tag))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pulses the first block whose tag matches and scrolls so its top sits at the top of the
	 * viewport; setScrollPane must have been called first.
	 */
	public void highlight(Block b)
	{
		for(Block block : allBlocks.values())
		{
			if(b.getDefinition().tag.equals(block.getDefinition().tag))
			{
				PulsatingBorder.pulse(block);
				scroller.getViewport().setViewPosition(new Point(0, block.getY()));
				scroller.revalidate();
				scroller.repaint();
				return;
			}
		}
	}
	
	public void highlight(Definition d)
	{
		for(Block block : allBlocks.values())
		{
			if(d.tag.equals(block.getDefinition().tag))
			{
				PulsatingBorder.pulse(block);
				scroller.getViewport().setViewPosition(new Point(0, block.getY()));
				scroller.revalidate();
				scroller.repaint();
				return;
			}
		}
	}

	/**
	 * The enum name is lowercased with the English locale so the language key stays the same
	 * whatever the default locale is; the translated type name is then passed into the getters or
	 * setters header text.
	 */
	public static HeaderNode getBlockHeaderForType(AttributeType type, VariableAccess access)
	{
		String name = type.toString().toLowerCase(Locale.ENGLISH);
		name = lang.get("cat.variables.type." + name);
		name = lang.get( access == VariableAccess.GET ? "header.getters" : "header.setters", new String[]{name});
		return new HeaderNode(name);
	}

	/**
	 * The context the palette was last built with; refresh compares against it to skip needless
	 * rebuilds.
	 */
	ContextSet currentContext = new ContextSet();

	/**
	 * lastNode drives the spacing rules in createNodes; provider is non-null only while a
	 * provider's section is being built, so created blocks are reported to it.
	 */
	TreeNode lastNode;
	SectionNode section;
	BlockListProvider provider;

	/**
	 * Sections whose list events this palette currently listens to; it stays null until the first
	 * dynamic section is registered.
	 */
	ArrayList<SectionNode> dynamicSections;

	/**
	 * Does nothing until createSection has given it a section; with the same context and no force
	 * it also stops, otherwise it throws away everything and builds the section again.
	 */
	public void refresh(ContextSet newContextSet, boolean force)
	{
		if(section == null)
		{
			return;
		}
		
		log.debug("Palette asked to refresh: " + section.getTitle());

		if(currentContext.equals(newContextSet) && !force)
		{
			return;
		}

		log.debug("Refreshing with context " + newContextSet);

		currentContext = newContextSet;

		reset();
		createSection(section, currentContext);
		revalidate();
		repaint();
	}

	/**
	 * Old dynamic sections are detached first so they cannot trigger a rebuild of a section no
	 * longer shown; lastNode and provider are cleared on both sides so spacing and callbacks never
	 * carry over between builds.
	 */
	public void createSection(SectionNode section, ContextSet context)
	{
		unregisterDynamicSections();
		this.section = section;
		lastNode = null;
		provider = null;

		createNodes(section.getElements(), context);
		// The closing strut flushes the last queued group; without it the final blocks would never
		// be placed.
		addVerticalStrut();

		lastNode = null;
		provider = null;
	}

	private void unregisterDynamicSections()
	{
		if(dynamicSections == null)
		{
			return;
		}

		for(SectionNode dynamic : dynamicSections)
		{
			dynamic.removeListDataListener(this);
		}

		dynamicSections.clear();
	}

	private void registerDynamicSection(SectionNode dynamic)
	{
		if(dynamicSections == null)
		{
			dynamicSections = new ArrayList<SectionNode>();
		}

		dynamicSections.add(dynamic);
		dynamic.addListDataListener(this);
	}

	/**
	 * Any change in a registered dynamic section forces a full rebuild, even though the context is
	 * unchanged.
	 */
	@Override
	public void intervalAdded(ListDataEvent e)
	{
		refresh(currentContext, true);
	}

	@Override
	public void intervalRemoved(ListDataEvent e)
	{
		refresh(currentContext, true);
	}

	@Override
	public void contentsChanged(ListDataEvent e)
	{
		refresh(currentContext, true);
	}

	/**
	 * Walks the nodes in order, adding each kind at nextY; spacing depends on the previous node,
	 * and nested provider sections are built by recursion with the same rules.
	 */
	public void createNodes(List<TreeNode> nodes, ContextSet context)
	{
		for(TreeNode node : nodes)
		{
			if(node instanceof ButtonNode)
			{
				createAndAddButton(createAction(((ButtonNode) node).getAction()));
			}

			if(node instanceof HeaderNode)
			{
				// A header gets a strut before it unless it is the first node or follows a spacer,
				// which has already added the gap.
				if(lastNode != null && !(lastNode instanceof SpacerNode))
				{
					addVerticalStrut();
				}

				HeaderNode h = (HeaderNode) node;
				createAndAddHeader(h.getTitle(), createAction(h.getAction()), h.getIcon());
			}

			else if(node instanceof LabelNode)
			{
				LabelNode l = (LabelNode) node;
				createAndAddLabel(l.getText());
			}

			else if(node instanceof SpacerNode)
			{
				addVerticalStrut();
			}

			else if(node instanceof BlockNode)
			{
				// A block after a label gets a full strut; two consecutive nodes that each hold
				// several tags are parted by a 1 pixel strut, which also closes the earlier row.
				if(lastNode instanceof LabelNode)
				{
					addVerticalStrut();
				}

				else if(lastNode instanceof BlockNode 
						&& ((BlockNode) lastNode).getTags().length > 1
						&& ((BlockNode) node).getTags().length > 1)
				{
					addShortVerticalStrut();
				}

				// The first definition starts a new row and every further tag of the node is
				// queued on that same line.
				BlockNode<?> bnode = (BlockNode) node;
				createAndAddElement(bnode.getDef(0), false);

				if(bnode.getTags().length > 1)
				{
					for(int i = 1; i < bnode.getTags().length; i++)
					{
						createAndAddElement(bnode.getDef(i), true);
					}
				}
			}

			else if(node instanceof BlockListNode)
			{
				// A list node pulls its section from the provider registered under its source
				// name; with no provider nothing is added. The provider field stays set during the
				// recursion so each created block is passed to blockCreated.
				String source = ((BlockListNode) node).getSource();
				provider = SW.get().getBlockListRegister().getProvider(source);

				if(provider != null)
				{
					SectionNode dynamic = provider.getPaletteSection(context);
					createNodes(dynamic.getElements(), context);
					registerDynamicSection(dynamic);
				}

				provider = null;
			}

			// After a list node, lastNode becomes the list node itself, not the last element of
			// the nested section.
			lastNode = node;
		}
	}

	/**
	 * Lays out the pending group, starts an empty one, then adds 20 pixels to both nextY and the
	 * preferred height so the scroll pane sees the gap.
	 */
	private void addVerticalStrut()
	{
		finishGroup();
		startGroup();
		nextY += Y_GAP;
		setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + Y_GAP));
		revalidate();
	}

	/**
	 * Same as addVerticalStrut but with a 1 pixel gap, used mainly to flush a group.
	 */
	private void addShortVerticalStrut()
	{
		finishGroup();
		startGroup();
		nextY += 1;
		setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + 1));
		revalidate();
	}
	
	private void createAndAddHeader(String s)
	{
		createAndAddHeader(s, null, null);
	}

	/**
	 * A button is added only when an action exists, with the header icon when one is given; the
	 * element then takes its preferred height plus 6 pixels.
	 */
	private void createAndAddHeader(String s, AbstractAction a, ImageIcon headerIcon)
	{
		RoundedLabel l = new RoundedLabel(Theme.LIGHT_BG_COLOR, 390, 20, 10);
		l.setFont(Fonts.getNormalFont());
		l.setText(HTML.wrap(s));
		l.setForeground(Theme.TEXT_COLOR);
		l.setHorizontalAlignment(SwingConstants.LEADING);
		l.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		if(a != null)
		{
			if(headerIcon == null)
			{
				l.addButton(a);
			}

			else
			{
				l.addButton(a, headerIcon);
			}
		}

		addElement(l, X_OFFSET, nextY);
		int amountAdded = l.getPreferredSize().height + 6;
		setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + amountAdded));
		revalidate();
		nextY += amountAdded;
	}
	
	private void createAndAddLabel(String s)
	{
		JLabel l = new JLabel(HTML.wrap(s));
		l.setForeground(Theme.TEXT_COLOR);
		addElement(l, X_OFFSET, nextY);
		int amountAdded = l.getPreferredSize().height + 6;
		setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + amountAdded));
		revalidate();
		nextY += amountAdded;
	}
	
	private void createAndAddButton(AbstractAction action)
	{
		GroupButton button = new GroupButton(5);
		button.disableEtching();
		button.setAction(action);
		button.setPreferredSize(new Dimension(button.getPreferredSize().width, 23));
		addElement(button, X_OFFSET, nextY);
		int amountAdded = button.getPreferredSize().height + 6;
		setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + amountAdded));
		revalidate();
		nextY += amountAdded;
	}
	
	/**
	 * Builds a template block for def and queues it in the current group without placing it; a
	 * null definition or block type adds nothing and returns null.
	 */
	private Block createAndAddElement(Definition def, boolean sameLineAsPrev)
	{	
		if(def == null || def.blockType == null)
		{
			return null;
		}
		
		Block block = Block.createTemplateBlock(def, def.blockType, this);
		allBlocks.put(def.tag, block);
				
		// blocks and fields need one slot per field, indexed like def.fields, before
		// parseForGUIStart reads them.
		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();
		
		//Add empty block and field slots
		for(int i = 0; i < def.fields.length; ++i)
		{
			blocks.add(null);
			fields.add(block.getField(i));
		}
		
		Block attached;
		
		// Attached definitions are created as attached blocks in the slot of the same index, so
		// attachedDefs must not be longer than fields.
		for(int i = 0; i < def.attachedDefs.length; ++i)
		{
			if(def.attachedDefs[i] != null)
			{
				attached = Block.createBlock(def.attachedDefs[i], null, 0, 0, false);
				attached.setAttached(true);
				blocks.set(i, attached);
			}
		}
		
		// Fields without a nested block get a default value by type: 0 for numbers, otherwise
		// localized placeholder text; types not listed keep whatever the field already has.
		for(int i = 0; i < def.fields.length; ++i)
		{
			AbstractField field = block.getField(i);
			
			if((field instanceof BlockField))
			{
				if(((BlockField) field).hasNested())
				{
					continue;
				}
					
				if(def.fields[i] == AttributeType.NUMBER)
				{
					((BlockField) field).setFieldValue(0);
				}
				
				else if(def.fields[i] == AttributeType.TEXT)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.text"));
				}
				
				else if(def.fields[i] == AttributeType.LIST)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.list"));
				}

				else if(def.fields[i] == AttributeType.MAP)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.map"));
				}
				
				else if(def.fields[i] == AttributeType.IMAGE)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.image"));
				}
				
				else if(def.fields[i] == AttributeType.IMAGE_INSTANCE)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.imageinst"));
				}
				
				else if(def.fields[i] == AttributeType.ANIMATION)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.anim"));
				}
				
				else if(def.fields[i] == AttributeType.CONTROL)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.control"));
				}
				
				else if(def.fields[i] == AttributeType.OBJECT)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.any"));
				}

				else if(def.fields[i] == AttributeType.FILTER)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.filter"));
				}
				
				else if(def.fields[i] == AttributeType.SHADER)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.shader"));
				}
			}
		}
		
		def.parseForGUIStart(block, blocks, fields, false);
		def.parseForGUIEnd(block, blocks, fields, false);
		// Fields are disabled after parsing, once the layout has been built.
		block.disableFields();
		
		toAdd.add(block);
		horiz.add(sameLineAsPrev);
		// Example: queued blocks 100 and 80 pixels wide give maxX entries 110 and 110, the widest
		// so far plus X_GAP.
		currMaxX = Math.max(currMaxX, block.getPreferredSize().width + X_GAP);
		maxX.add(currMaxX);
		block.hookMouseover();
		
		if(provider != null)
		{
			provider.blockCreated(block, def);
		}

		return block;
	}

	/**
	 * Rebuilds a fresh template from the given block's definition, so only its definition is used;
	 * the result is stored under the index as a string, not under its tag. No attached blocks are
	 * made and no provider is told.
	 */
	private Block addElement(Block block, int index, boolean sameLineAsPrev)
	{
		if(block == null)
		{
			return null;
		}
		
		Definition def = block.getDefinition();
		block = Block.createTemplateBlock(def, def.blockType, null);
		block.setPalette(this);
				
		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();
		
		//Add empty block and field slots
		for(int i = 0; i < def.fields.length; ++i)
		{
			blocks.add(null);
			fields.add(block.getField(i));
		}
		
		for(int i = 0; i < def.fields.length; ++i)
		{
			AbstractField field = block.getField(i);
			
			if((field instanceof BlockField))
			{
				if(((BlockField) field).hasNested())
				{
					continue;
				}
				
				if(def.fields[i] == AttributeType.NUMBER)
				{
					((BlockField) field).setFieldValue(0);
				}
				
				else if(def.fields[i] == AttributeType.TEXT)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.text"));
				}
				
				else if(def.fields[i] == AttributeType.LIST)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.list"));
				}

				else if(def.fields[i] == AttributeType.MAP)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.map"));
				}
				
				else if(def.fields[i] == AttributeType.IMAGE)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.image"));
				}
				
				else if(def.fields[i] == AttributeType.IMAGE_INSTANCE)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.imageinst"));
				}
				
				else if(def.fields[i] == AttributeType.ANIMATION)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.anim"));
				}
				
				else if(def.fields[i] == AttributeType.CONTROL)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.control"));
				}
				
				else if(def.fields[i] == AttributeType.OBJECT)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.any"));
				}

				else if(def.fields[i] == AttributeType.FILTER)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.filter"));
				}
				
				else if(def.fields[i] == AttributeType.SHADER)
				{
					((BlockField) field).setFieldValue(lang.get("blockfield.default.shader"));
				}
			}
		}
		
		def.parseForGUIStart(block, blocks, fields, false);
		def.parseForGUIEnd(block, blocks, fields, false);
		block.disableFields();
		
		toAdd.add(block);
		horiz.add(sameLineAsPrev);
		currMaxX = Math.max(currMaxX, block.getPreferredSize().width + X_GAP);
		maxX.add(currMaxX);
		block.hookMouseover();
		
		allBlocks.put(String.valueOf(index), block);
		return block;
	}
	
	/**
	 * Empties the pending group; the lists must be cleared together to stay parallel.
	 */
	private void startGroup()
	{
		currMaxX = 0;
		maxX.clear();
		toAdd.clear();
		horiz.clear();
	}
	
	/**
	 * Places every queued block. A block starting a row goes at X_OFFSET and nextY; for example
	 * with nextY 8 and a block 30 pixels high it lands at y 8, nextY becomes 44 and the preferred
	 * height grows by 38. Same-line blocks reuse prevY.
	 */
	private void finishGroup()
	{
		for(int i = 0; i < toAdd.size(); ++i)
		{
			int amountAdded = 0;
			Block block = toAdd.get(i);
		
			if(horiz.get(i))
			{
				if(i > 1)
				{
					addElement(block, maxX.get(i - 1) + maxX.get(i), prevY);
				}
				
				else
				{
					addElement(block, X_OFFSET + maxX.get(i), prevY);
				}
			}
			
			else
			{
				prevY = nextY;
				addElement(block, X_OFFSET, nextY);
				nextY += (block.getPreferredHeight() + 6);
				amountAdded += (block.getPreferredHeight() + 8);
			}
			
			// A wrapper block gets its brace directly under it and a bottom cap, as wide as the
			// block and 12 high, overlapping the brace by 1 pixel; these add 32 pixels to the
			// height.
			if(block.getDefinition().isWrapper())
			{
				addSubElement
				(
					block, block.getBrace(), 0, block.getPreferredSize().height
				);
				
				block.getBottomCap().setPreferredSize
				(
					new Dimension(block.getPreferredSize().width, 12)
				);
				
				addSubElement
				(
					block.getBrace(), block.getBottomCap(), 0, block.getBrace().getPreferredSize().height - 1
				);
				
				amountAdded += 32;
			}
			
			setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + amountAdded));
			revalidate();
		}
	}

	/**
	 * Maps the node's base action name to a Swing action that uses the node's argument; an unknown
	 * name yields null, which header building treats as no button.
	 */
	public AbstractAction createAction(ActionNode a)
	{
		if(a == null)
		{
			return null;
		}

		String actionBase = a.getBaseAction();
		final String arg = a.getArgument();

		if(actionBase.equals("help"))
		{
			return new AbstractAction(a.getName())
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					App.showHelpPage(arg);
				}
			};
		}

		if(actionBase.equals("settings"))
		{
			return new AbstractAction(a.getName())
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					SW.get().getApp().showGameSettings(arg);
				}
			};
		}

		if(actionBase.equals("url"))
		{
			return new AbstractAction(a.getName())
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					App.showWebpage(arg);
				}
			};
		}

		if(actionBase.equals("addVar"))
		{
			return new AbstractAction(a.getName())
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// An empty argument adds a variable of no set type; otherwise the type is read
					// from the argument tag.
					if(arg.isEmpty())
					{
						designer.addVar();
					}

					else
					{
						designer.addVar(AttributeType.fromTag(arg));
					}
				}
			};
		}

		if(actionBase.equals("addGameVar"))
		{
			return new AbstractAction(a.getName())
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					GameSettingsDialog.showNewGameAttributeDialog();
				}
			};
		}

		return null;
	}

	/**
	 * We change repaint to always repaint 12 extra pixels down.
	 */
	@Override
	public void repaint(Rectangle r)
	{
		super.repaint(new Rectangle(r.x, r.y, r.width, r.height + 12));
	}
	
	/**
	 * Coordinates are relative to the parent's bounds, so the parent must already be placed;
	 * finishGroup places the block, then the brace, then the cap.
	 */
	public void addSubElement(JPanel parent, JPanel b, int x, int y)
	{
		add(b);
		moveElement(b, x + parent.getBounds().x, y + parent.getBounds().y);
	}

	public void addElement(JComponent block, int x, int y)
	{
		add(block);
		moveElement(block, x, y);
		refreshElement(block);
	}
	
	/**
	 * Sizes the component to its preferred size and offsets it by the panel's insets.
	 */
	private void moveElement(JComponent b, int x, int y)
	{
		Insets insets = getInsets();
		Dimension size = b.getPreferredSize();
		b.setBounds(x + insets.left, y + insets.top, size.width, size.height);
	}
	
	private void refreshElement(JComponent b)
	{
		Insets insets = getInsets();
		Dimension size = b.getPreferredSize();
		b.setBounds
		(
			b.getBounds().x + insets.left, 
			b.getBounds().y + insets.top, 
			size.width, 
			size.height
		);
	}

	public void setScrollPane(JScrollPane scroller)
	{
		this.scroller = scroller;
	}
	
	public JScrollPane getScrollPane()
	{
		return scroller;
	}
	
	/**
	 * The viewport's area expressed in relativeTo's coordinates; needs the scroll pane to be set.
	 */
	public Rectangle getScrollArea(JComponent relativeTo)
	{
		Rectangle r = scroller.getViewport().getBounds();
		return SwingUtilities.convertRectangle(scroller.getViewport(), r, relativeTo);
	}

	@Override
	public void dragCancelled(Block draggedBlock)
	{	
	}

	/**
	 * A block dragged from an edit area and dropped here is reported back to that area as removed
	 * by the drag; drops from palettes change nothing.
	 */
	@Override
	public void blockDropped(BlockDragSource source, Block block, int x, int y)
	{
		if(source instanceof EditArea)
		{
			((EditArea) source).removedByDrag(block);
		}
		
		else if(source instanceof Palette)
		{
		}
	}

	/**
	 * Any block except an event block may be dropped here.
	 */
	@Override
	public boolean canAcceptBlock(BlockDragSource source, Block block, int x, int y)
	{
		return !block.isEvent();
	}

	/**
	 * A label, then each global favorite on its own row keyed by its index; the short strut at the
	 * end flushes them onto the panel.
	 */
	public void createGlobalFavorites()
	{
		createAndAddLabel(lang.get("cat.favorite.inst"));
		FavoriteManager fm = FavoriteManager.getGlobalFavorites();

		for(int i = 0; i < fm.numberOfBlocks(); ++i)
		{
			Block b = fm.getBlock(i);
			addElement(b, i, false);
		}

		addShortVerticalStrut();
	}

	public void createGameFavorites()
	{
		createAndAddLabel(lang.get("cat.favorite.inst"));
		FavoriteManager fm = FavoriteManager.getGameFavorites();

		for(int i = 0; i < fm.numberOfBlocks(); ++i)
		{
			Block b = fm.getBlock(i);
			addElement(b, i, false);
		}

		addShortVerticalStrut();
	}

	public void createPickerFavorites()
	{
		createAndAddLabel(lang.get("cat.favorite.inst"));
		FavoriteManager fm = FavoriteManager.getPickerFavorites();

		for(int i = 0; i < fm.numberOfBlocks(); ++i)
		{
			Block b = fm.getBlock(i);
			addElement(b, i, false);
		}

		addShortVerticalStrut();
	}

	/**
	 * The header is always shown; with null terms nothing more is added. Terms are lowercased in
	 * place, so the caller's array is changed.
	 */
	public void createSearchResults(String[] terms, PaletteContainer context)
	{
		createAndAddHeader(lang.get("block.search.results"));

		if(terms == null)
		{
			return;
		}

		for(int i = 0; i < terms.length; i++)
		{
			terms[i] = terms[i].toLowerCase(Locale.ENGLISH);
		}

		Definitions definitions = Definitions.get();

		// Built-in definitions are searched only if the container knows a block with that tag;
		// custom blocks from every snippet of the game are searched without that check.
		for(Definition d : definitions.values())
		{
			if(context.getBlock(d.tag) == null)
			{
				continue;
			}

			matchBlock(terms, d);
		}

		for(ISnippet snip : Game.getGame().getSnippetList().values())
		{
			for(Object o : snip.getCustomBlocks().values())
			{
				Definition d = ((CustomBlock) o).getSpec();
				matchBlock(terms, d);
			}
		}

		addShortVerticalStrut();
	}

	/**
	 * A block matches only if every term is a substring of its lowercased search text: terms set
	 * and x match "set x to 5", but "get x" fails on set. An empty term list matches every block.
	 */
	private void matchBlock(String[] terms, Definition d)
	{
		boolean matched = true;
		String blockText = d.parseForSearch().toLowerCase(Locale.ENGLISH);

		for(String term : terms)
		{
			if(!blockText.contains(term))
			{
				matched = false;
				break;
			}
		}

		if(matched)
		{
			createAndAddElement(d, false);
		}
	}
}

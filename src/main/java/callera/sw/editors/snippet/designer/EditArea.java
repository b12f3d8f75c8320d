/*
 * Hosts the block-scripting canvas for one event of a snippet: it loads block groups from XML,
 * lays them out as absolutely positioned Swing children, and writes them back out. A held left
 * press arms a timer that starts a drag through the shared BlockDragManager. While the drag runs,
 * blockDragged picks a field or stack slot to highlight, and blockDropped commits the block there,
 * into the trash, or as a free element. Structural changes are recorded as undoable edits in
 * editInProgress, and finishEdit hands that compound to the designer's undo manager. The groups
 * map and the topLevelBlocks list are the shared state most methods read and update, so they must
 * be kept in step. The class also maps compiler errors and search patterns onto blocks, and copies
 * or pastes stacks as Base64 XML, optionally embedded in a PNG.
 */
package callera.sw.editors.snippet.designer;

import com.jidesoft.utils.Base64;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.CustomBlock;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.byob.AddBlankDialog;
import callera.sw.editors.snippet.byob.BYOBDialog;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.codemap.BYOBCodeMap;
import callera.sw.editors.snippet.designer.dnd.BlockDragListener;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dnd.BlockDragSource;
import callera.sw.editors.snippet.designer.dnd.BlockDropListener;
import callera.sw.editors.snippet.designer.palette.FavoritePalette;
import callera.sw.editors.snippet.designer.search.BlockDefinitionPattern;
import callera.sw.editors.snippet.designer.search.BlockFinder;
import callera.sw.editors.snippet.designer.search.BlockPattern;
import callera.sw.editors.snippet.designer.search.BlockTransform;
import callera.sw.io.write.resource.HXError;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.menus.DelayedMenu;
import callera.sw.util.comp.menus.DelayedMenuItem;
import callera.sw.util.comp.menus.DelayedPopupMenu;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.ModifierTracker;

public class EditArea extends JPanel implements KeyListener, MouseListener, MouseMotionListener,
	BlockDragSource, BlockDragListener, BlockDropListener
{
	private static final Logger log = Logger.getLogger(EditArea.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Static, so every edit area uses one drag manager; a drag started here can end in another
	 * BlockDropListener, which blockDropped handles through its source argument.
	 */
	private static final BlockDragManager dragManager = BlockDragManager.get();

	/**
	 * Used both as the press timer's delay in milliseconds and as its per-tick increment, so with
	 * CLICK_THRESHOLD at 600 the drag starts after 12 ticks (600 / 50).
	 */
	private static final int FPS = 50;
	/**
	 * Milliseconds a left press must be held before handlePress turns it into a drag, unless
	 * mouseDragged sees a drag gesture and starts it sooner.
	 */
	private static final int CLICK_THRESHOLD = 600;

	/**
	 * Selects which event's groups this area shows: loadSnippet skips XML groups tagged with
	 * another eventID, and a value of -1 disables placing blocks and pasting from the empty-space
	 * menu.
	 */
	private final int eventID;
	private SnippetDesigner designer;
	
	//for undo manager	
	public CompoundEdit editInProgress = new CompoundEdit();
	
	/**
	 * Every block currently added as a direct child component of this area, including blocks in
	 * stacks and in wrapper child groups, in the order addElement inserts them; getBlockForPoint
	 * and getIntersectingBlocks scan it for hit tests.
	 */
	private ArrayList<Block> topLevelBlocks = new ArrayList<Block>();
	
	/**
	 * Returns the live list itself, so callers that remove blocks must not do it while iterating;
	 * removeFreestandingBlocks collects its candidates first for that reason.
	 */
	public ArrayList<Block> getAllBlocks()
	{
		return topLevelBlocks;
	}
	
	/**
	 * The snippet being edited; error matching compares against it by identity, and loading,
	 * context IDs and custom blocks all come from it.
	 */
	private final ISnippet model;
	/**
	 * Set to null by close; markDirty checks it, and getDocument needs it to be non-null.
	 */
	private AbstractEditorComponent tab;
	/**
	 * Starting preferred size; moveElement only grows it to fit blocks, and nothing here shrinks
	 * it.
	 */
	private static final Dimension AREA_SIZE = new Dimension(400,600);
	/**
	 * Pixels added on every side of a dragged stack's bounds when searching for a stack to latch
	 * onto.
	 */
	private static final int ACTION_DRAG_TOLERANCE = 7;
	
	/**
	 * Set through setScrollPane; getScrollArea needs it set first.
	 */
	private JScrollPane scroller;
	
	/**
	 * Used to remember where a block came from, in case it is dropped in an invalid location, it can reset the block.
	 */
	private BlockFieldOverride initialField;
	/**
	 * Block position at press time, read by MoveBlock, removedByDrag and dragCancelled to record
	 * or restore where the drag started.
	 */
	private int initialXPos;
	private int initialYPos;
	
	/**
	 * Currently highlighted FieldOverride - the one that is highlighted when the mouse is
	 * very close to one such FieldOverride during a drag.
	 */
	private BlockFieldOverride highlight = null;
	
	/**
	 * Translucent overlay child placed over the parent block of the highlighted field; it stays
	 * hidden except while a drag has a valid field target.
	 */
	private final FieldHighlight fh = new FieldHighlight();
	
	/**
	 * Highlights over blocks to indicate you can latch another block onto it.
	 */
	private Block actionHighlight = null;
	
	/**
	 * Thin bar child that marks where a dragged stack would join another stack or an empty
	 * wrapper.
	 */
	private final ActionHighlight ah = new ActionHighlight();
	
	/**
	 * White for a valid target and red when checkContext reports requirements the target does not
	 * provide; both highlight painters read it.
	 */
	private Color highlightColor;
	
	//clicking vs dragging logic
	
	private int time = 0;
	/**
	 * Where the pending left press happened; the timer and mouseDragged hand these to handlePress.
	 */
	private int pressX = -1;
	private int pressY = -1;
	
	/**
	 * Measures how long a left press is held. mouseReleased stops it, so a short click never
	 * starts a drag, and mouseDragged may stop it early and start the drag at once.
	 */
	private final Timer t = new Timer(FPS, new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{				
			// Adds 50 ms per tick; mousePressed resets it to 0 before each start.
			time = time + FPS;
			
			if(time >= CLICK_THRESHOLD)
			{
				// Stopped before handlePress so one press starts at most one drag.
				t.stop();			
				handlePress(pressX, pressY);	
			}
		}
	});
		
	/**
	 * used by highlightErrors() to maintain a list of all the blocks with an error, reset on every call
	 */
	private final HashMap<Block, ArrayList<HXError>> errorsForBlocks = new HashMap<Block, ArrayList<HXError>>();
	
	/**
	 * Blocks and the error message String for the given block to be displayed in a tool tip
	 */
	private final HashMap<Block, String> blockErrorTextMap = new HashMap<Block, String>();
	
	/**
	 * Clears all previous error marks, then maps each error on this snippet to the block a group
	 * reports for its line and column, gathers each block's messages, and stores them as HTML
	 * tooltip text. Returns true when at least one error landed on a block; errors that match no
	 * block are dropped without notice.
	 */
	public boolean highlightErrors(List<HXError> errorOutput)
	{
		HashSet<Block> errorBlocks = new HashSet<Block>();
		// Both per-block maps are rebuilt on every call, so blocks fixed since the last compile
		// lose their marks.
		errorsForBlocks.clear();

		// Must run before any new flag is set, since it clears the flag of every block in
		// blockErrorTextMap.
		removeAllErrorHighlights();

		// Errors are matched by identity against this area's model, so errors for other snippets
		// in the same list are skipped.
		for(HXError err : errorOutput)
		{
			//only continue with errors -- errors from other files won't be caught
			if(err != null && err.getBehavior() == model)
			{
				Block result = null;
	
				// Groups are tried in the map's iteration order and the first group that claims
				// the location wins, so one error marks at most one block.
				for(Group g : groups.values())
				{
					if (g.getFirst() != null && g.getFirst().isEvent()
						&& g.getFirst().getChildGroup().getNumBlocks() == 0)
					{
						// Event groups with an empty body are skipped.
						continue;
					}
					
					result = g.getBlockForErrorLocation(err.getLine(),err.getCol1());
		
					if(result != null)
					{ 
						break;
					}
				}
				
				if(result != null)
				{
					errorBlocks.add(result);

					// Several errors can point at the same block; they are appended in input
					// order.
					if(!errorsForBlocks.containsKey(result))
					{
						ArrayList<HXError> list = new ArrayList<HXError>();
						list.add(err);
						errorsForBlocks.put(result,list);
					}

					else
					{
						errorsForBlocks.get(result).add(err);
					}
				}
			}
		}

		for(Block b : errorBlocks)
		{
			StringBuilder errors = new StringBuilder();
			for(HXError r : errorsForBlocks.get(b))
			{
					String snippetName = r.getBehavior().getName();
					errors.append(StringEscapeUtils.escapeHtml4(lang.get("sb.error.compile", new String[] {snippetName, String.valueOf(r.getLine())})));
					errors.append("<br>");
					errors.append(StringEscapeUtils.escapeHtml4(r.getReason()));
					errors.append("<br>");
					errors.append("<br>");
			}

			// Each error appended two trailing <br> tags, and the last pair is cut off before
			// wrapping. With one error whose reason is R, the text ends in R<br><br>, and removing
			// 8 characters leaves it ending in R. Every block in errorBlocks has at least one
			// error in its list, so the cut never runs past the start.
			String errorsString = HTML.wrap(errors.substring(0, errors.length() - ("<br>".length() * 2)));

			blockErrorTextMap.put(b,errorsString);
			b.setErrorFlag(true);
		}
		
		return !errorBlocks.isEmpty();
	}

	/**
	 * True as soon as any block in any group matches, including blocks plugged into fields and
	 * blocks inside wrappers; the search stops at the first match.
	 */
	public boolean hasPattern(BlockPattern bp)
	{
		for (Group g : groups.values())
		{
			if (hasPattern(g, bp))
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasPattern(Group g, BlockPattern bp) 
	{
		if (g == null)
		{
			return false;
		}

		for (Block b : g.getBlocks())
		{
			if (hasPattern(b, bp))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the block itself, then the nested block of each overridden field, then the child
	 * group, depth first.
	 */
	private boolean hasPattern(Block b, BlockPattern bp) 
	{
		if (b == null)
		{
			return false;
		}

		if (bp.matchesBlock(b))
		{
			return true;
		}

		// Only overridden BlockFieldOverride fields can hold a nested block; plain field values
		// are not searched.
		for (AbstractField a : b.getFields().values()) 
		{
			if (a instanceof BlockFieldOverride)
			{
				if (((BlockFieldOverride) a).isOverridden())
				{
					Block b2 = (((BlockFieldOverride) a).getBlockField()).getNested();

					if (b2 != null && hasPattern(b2, bp))
					{
						return true;
					}
				}
			}
		}

		// The Group overload returns false for null, so a block without a child group ends the
		// search here.
		return hasPattern(b.getChildGroup(), bp);
	}

	/**
	 * Applies transform to every matching block in all groups, visiting the same places hasPattern
	 * searches.
	 */
	public void applyTransform(BlockPattern find, BlockTransform transform) 
	{
		for (Group g : groups.values()) 
		{
			applyTransform(g, find, transform);
		}
	}

	private void applyTransform(Group g, BlockPattern find, BlockTransform transform) 
	{
		if (g == null)
		{
			return;
		}

		for (Block b : g.getBlocks())
		{
			applyTransform(b, find, transform);
		}
	}

	private void applyTransform(Block b, BlockPattern find, BlockTransform transform)
	{
		if (b == null) 
		{
			return;
		}

		// The match is tested and the transform applied before descending, so nested blocks and
		// the child group are read after the transform has run on their parent.
		if (find.matchesBlock(b))
		{
			transform.transformBlock(b);
		}

		for (AbstractField a : b.getFields().values()) 
		{
			if (a instanceof BlockFieldOverride) 
			{
				if (((BlockFieldOverride) a).isOverridden()) 
				{
					Block b2 = (((BlockFieldOverride) a).getBlockField()).getNested();

					if (b2 != null) 
					{
						applyTransform(b2, find, transform);
					}
				}
			}
		}

		applyTransform(b.getChildGroup(), find, transform);
	}

	/**
	 * Marks every block built from definition d through BlockFinder and returns whether any was
	 * marked. The first loop only tests whether the definition occurs at all, so scripts without
	 * it return quickly. The second loop collects matches but skips event groups with an empty
	 * body, so a match found only in such a group still yields false.
	 */
	public boolean highlightDefinition(Definition d)
	{
		boolean defFound = false;
		BlockPattern pattern = new BlockDefinitionPattern(d);

		for (Group g : groups.values())
		{
			if (hasPattern(g, pattern))
			{
				defFound = true;
			}
		}

		if(!defFound)
		{
			return false;
		}

		// Here the set holds the blocks to highlight, and it removes duplicates.
		HashSet<Block> errorBlocks = new HashSet<Block>();

		for(Group g : groups.values())
		{
			if (g.getFirst() != null && g.getFirst().isEvent()
				&& g.getFirst().getChildGroup().getNumBlocks() == 0)
			{
				continue;
			}
			
			getBlocksForDefinition(errorBlocks, g, d);
		}

		for(Block b : errorBlocks)
		{
			BlockFinder.addHighlight(b);
		}

		return !errorBlocks.isEmpty();
	}
		
	private void getBlocksForDefinition(HashSet<Block> blocks, Group g, Definition d)
	{
		if (g == null)
		{
			return;
		}

		for (Block b : g.getBlocks()) 
		{
			getBlocksForDefinition(blocks, b, d);
		}
	}

	private void getBlocksForDefinition(HashSet<Block> blocks, Block b, Definition d)
	{
		if (b == null) 
		{
			return;
		}

		// Definitions are compared by identity, not by equals.
		if (b.getDefinition() == d)
		{
			blocks.add(b);
		}

		for (AbstractField a : b.getFields().values()) 
		{
			if (a instanceof BlockFieldOverride) 
			{
				if (((BlockFieldOverride) a).isOverridden()) 
				{
					Block b2 = (((BlockFieldOverride) a).getBlockField()).getNested();

					if (b2 != null) 
					{
						getBlocksForDefinition(blocks, b2, d);
					}
				}
			}
		}

		getBlocksForDefinition(blocks, b.getChildGroup(), d);
	}

	/**
	 * Routes the error list to whichever editor type the document has; other editor types receive
	 * nothing.
	 */
	public static void highlightErrorsForTab(CalleraDoc doc, List<HXError> errorOutput)
	{
		AbstractEditor editor = doc.getResourceEditor();
		
		if(editor instanceof SnippetDesignEditor)
		{
			SnippetDesignEditor sd = (SnippetDesignEditor) editor;
			sd.highlightDesignModeErrors(errorOutput);
		}
		
		else if(editor instanceof SceneEditor)
		{
			SceneEditor se = (SceneEditor) editor;
			se.highlightDesignModeErrors(errorOutput);
		}
		
		else if(editor instanceof ActorEditor)
		{
			ActorEditor ae = (ActorEditor) editor;
			ae.highlightDesignModeErrors(errorOutput);
		}		
	}
			
	//groups are collections of blocks that are latched together
	//when a group is created, it will immediately be added to the area
	private final HashMap<Integer, Group> groups = new HashMap<Integer, Group>();
	
	/**
	 * Returns the live map keyed by group ID. loadSnippet and paste never store a group with ID -1
	 * in it.
	 */
	public HashMap<Integer, Group> getAllGroups()
	{
		return groups;
	}

	/**
	 * Returns whether or not this snippet is valid
	 */
	public boolean verify()
	{
		boolean result = true;
		
		for(Group g : getAllGroups().values())
		{
			for(Block b : g.getBlocks())
			{
				log.debug("Verifying Top Level... " + b.getDefinition().tag);
				// b.verify() comes first so it runs for every block; with result first, && would
				// skip verifying the remaining blocks after the first failure.
				result = b.verify() && result;
			}
		}
				
		return result;
	}

	/**
	 * Hidden 1x1 text field; requesting focus on it pulls keyboard focus away from any block.
	 */
	private final JTextField focusStealer = new JTextField();
	/**
	 * Set by blockDragged when the action highlight is the empty middle of a wrapper; blockDropped
	 * then inserts into the wrapper's child group, and hideActionHighlight resets it.
	 */
	private boolean middleOfWrapper = false;
						
	/**
	 * Builds groups from each element child of e. In the GUI, groups tagged with another eventID
	 * are skipped, while headless loading keeps them all. The -1 group, which holds loose blocks,
	 * is built but not registered, and in the GUI every registered group is then laid out.
	 */
	private void loadSnippet(boolean headless, Element e)
	{
        NodeList itemList = e.getChildNodes();

        for(int i = 0; i < itemList.getLength(); i++)
        {
            if(!(itemList.item(i) instanceof Element))
            {
                continue;
            }

            Element g = ((Element) itemList.item(i));
			// Each group element must carry a numeric id attribute; a missing or non-numeric one
			// makes Integer.parseInt throw NumberFormatException.
			int ID = Integer.parseInt(g.getAttribute("id"));
            
            if(!headless && g.hasAttribute("eventID"))
            {
            	int eventID = Integer.parseInt(g.getAttribute("eventID"));
            
            	if(this.eventID != eventID)
            	{
            		continue;
            	}
            }
            
			
			// ID != -1 is passed through, so fromXML is told whether this is the holder for loose
			// blocks.
			Group newGroup = Group.fromXML(this, g, ID != -1, null, null, headless, null);
			
			//not wrapped
			if(ID != -1)
			{
				groups.put(newGroup.getID(), newGroup);
			}						
        }
        
        //put blocks in place
        if(!headless)
        {
        	refreshAllGroups();
        }
	}

	/**
	 * Serializes this area to an XML string: one element per registered, non-empty, unwrapped
	 * group, followed by a -1 group holding loose top-level blocks. Returns null if writing fails.
	 * Unlike toXML, the -1 group gets no eventID, so loadSnippet in the GUI keeps it whatever the
	 * event.
	 */
	public String writeXMLToString()
	{
		try
		{
			Document document = FileHelper.newDocument();
	        
	        Element groupRoot = document.createElement("groups");		

			document.appendChild(groupRoot);
			
			for(Group g : groups.values())
			{	
				// Wrapped groups are written as part of their wrapper block, and empty groups are
				// dropped.
				if(g.hasWrapper() || g.getNumBlocks() <= 0)
				{
					continue;
				}

				Element gEle = g.toXML(document);

				groupRoot.appendChild(gEle);
			}

			Element e = document.createElement("group");
			e.setAttribute("id", "-1");
			
			groupRoot.appendChild(e);
			
			for(Block b : topLevelBlocks)
			{
				Group parent = b.getParentGroup();

				// Only blocks with no parent group, or in an unwrapped -1 group, go into the loose
				// holder; all other blocks were already written with their group.
				if(parent != null && (parent.getID() != -1 || parent.hasWrapper()))
				{
					continue;
				}
				
				Element bEle = b.toXML(document);

				e.appendChild(bEle);
			}

			return FileHelper.writeXMLToString(document);
			
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Same layout as writeXMLToString, but appended to the caller's document, and the -1 holder is
	 * stamped with this area's eventID so loadSnippet routes the loose blocks back to this event.
	 */
	public void toXML(Document document, Element groupRoot) throws DOMException
	{		
		for(Group g : groups.values())
		{	
			if(g.hasWrapper() || g.getNumBlocks() <= 0)
			{
				continue;
			}

			Element gEle = g.toXML(document);

			groupRoot.appendChild(gEle);
		}
		
		Element e = document.createElement("group");
		e.setAttribute("id", "-1");
		e.setAttribute("eventID", String.valueOf(eventID));
		
		groupRoot.appendChild(e);
		
		for(Block b : topLevelBlocks)
		{	
            if(b.getParentGroup() != null && (b.getParentGroup().getID() != -1 || b.getParentGroup().hasWrapper()))
            {
                continue;
            }

			Element bEle = b.toXML(document);

			e.appendChild(bEle);
		}
	}

	/**
	 * Builds the area for one event. In headless mode no listeners, overlays or tooltips are
	 * installed and blocks are not laid out. The snippet comes from the cached XML when given,
	 * otherwise from the model's stored source; a read failure is logged and loading stops.
	 */
	public EditArea(int eventID, AbstractEditorComponent tab, SnippetDesigner designer, ISnippet model, String cached, boolean headless)
	{
		this.eventID = eventID;
		this.designer = designer;
		this.tab = tab;
		this.model = model;
				
		setPreferredSize(AREA_SIZE);
		setOpaque(true);
		setBackground(Theme.NEUTRAL_BG_COLOR);
		// With a null layout, every child is placed by explicit setBounds calls in moveElement and
		// refreshElement.
		setLayout(null);
				
		if(!headless)
		{
			//drag and drop for blocks
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
	
			//resources for keeping track of drags
			add(fh);
			add(ah);	
			
			//hidden field that can take keyboard focus away from the blocks
			add(focusStealer);
			// Placing the field at -1,-1 keeps it just off the top-left corner, so it can take
			// focus without being seen.
			focusStealer.setBounds(-1, -1, 1, 1);
		}

		//load the snippet from disk/cache
		try
		{
			if(cached != null)
			{
				loadSnippet(headless, FileHelper.readXMLFromString(cached).getDocumentElement());
			}
			
			else
			{
				loadSnippet(headless, FileHelper.readXMLFromStream(SnippetsWriter.getSourceAsStream(model)).getDocumentElement());
			}
		}
		
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
				
		//set up tooltip, only when running GUI
		if (!headless) 
		{
			// Runs verify over the loaded blocks; the returned result is not used here.
			verify();
			// Registration makes Swing call getToolTipText, which supplies the error text.
			ToolTipManager.sharedInstance().registerComponent(this);
		}
	}

	/**
	 * Releases the area by removing its children, closing every block and dropping references.
	 * Most other methods read the fields set to null here, so close must be the last call made on
	 * the area.
	 */
	public void close() 
	{		
		removeAll();

		if (topLevelBlocks != null)
		{
			for (Block b : topLevelBlocks) 
			{
				b.close();
			}
		}

		designer = null;
		editInProgress = null;
		tab = null;
		topLevelBlocks = null;
	}
	
	public SnippetDesigner getParentPanel()
	{
		return designer;
	}
	
	public ISnippet getSnippet()
	{
		return model;
	}
	
	public JScrollPane getScroller()
	{
		return scroller;
	}
	
	/**
	 * Use this instead to preserve layout manager.
	 */
	public void addSubElement(JPanel parent, JPanel b, int x, int y) 
	{
		// Index 0 puts the piece at the front of the z-order. Its position is taken relative to
		// parent's current bounds, so parent must already be placed.
		add(b, 0);
		moveElement(b, x + parent.getBounds().x, y + parent.getBounds().y);
	}
	
	/**
	 * Adds b as a direct child of this area, brings along the pieces of a wrapper, records b in
	 * topLevelBlocks, and positions it.
	 */
	public void addElement(Block b, int x, int y)
	{			
		b.revalidate();
		
		add(b, 0);	
		
		//add the wrapper's brace and bottom cap to the editarea
		
		if(b.isWrapper())
		{
			// The brace starts 20 pixels below the wrapper's top and the bottom cap sits right
			// below the brace; for example, a brace 40 pixels high puts the cap at offset 60.
			addSubElement(b, b.getBrace(), 0, 20);
			addSubElement(b, b.getBottomCap(), 0, 20 + b.getBrace().getPreferredSize().height);
		}		
		
		// The search relies on Block's natural ordering. A negative result, meaning not found,
		// inserts at index 0 rather than at the reported insertion point; a found index inserts in
		// front of the equal element.
		int i = Collections.binarySearch(topLevelBlocks, b);
		
		if(i < 0)
		{
			i = 0;
		}
		
		topLevelBlocks.add(i, b);

		//add to adjust - acts like drag
		moveElement(b, x, y);		
	}
	
	/**
	 * Re-adds every block of g as a child of this area, including the blocks of non-empty wrapper
	 * child groups. Only the top-level call registers g and moves it to x,y. Nested calls leave
	 * child groups unregistered because their wrapper owns them, and all blocks start at 0,0 until
	 * moveGroup lays the stack out.
	 */
	public void addGroupAndBlocks(Group g, int x, int y, boolean topLevel)
	{
		if(topLevel)
		{
			addGroup(g);
		}
		
		for(int i = 0; i < g.getNumBlocks(); i++)
		{
			Block b = g.get(i);
			addElement(b, 0, 0);
			
			if(b.isWrapper() && b.getChildGroup().getNumBlocks() > 0)
			{
				addGroupAndBlocks(b.getChildGroup(), 0, 0, false);
			}
		}
		
		if(topLevel)
		{
			moveGroup(g, x, y);
		} 
	}

	/**
	 * Strips blocks with the given tag from every group and from every top-level block, then lays
	 * everything out again and repaints.
	 */
	public void removeAllBlocksOfType(String tag)
	{
		for(Group g : groups.values())
		{		
			g.removeAllBlocksOfType(tag);
		}

		for(int i = 0; i < topLevelBlocks.size(); i++)
		{
			Block b = topLevelBlocks.get(i);
			b.removeAllBlocksOfType(tag);
		}
		
		refreshAllGroups();
		repaint();
	}
		
	/**
	 * Detaches b from this area. It clears b's error marks and trash mark, deletes a wrapper's
	 * child blocks, and optionally pulls b out of its group. It then removes the component, its
	 * list entry and any wrapper pieces, and marks the document dirty.
	 */
	public void removeElement(Block b, boolean removeFromGroup)
	{
		log.debug("Removed: " + b.getDefinition().tag);
		
		//cleanup
		removeErrorHighlightsIncludingChildren(b);
		b.setMarkedForTrash(false);
		
		if(b.isWrapper())
		{
			b.getChildGroup().deleteAll();
		}
		
		// With removeFromGroup false, group membership is left alone, for callers that have
		// already restructured the group.
		if(b.hasParentGroup() && removeFromGroup)
		{
			Group g = b.getParentGroup();
			b.getParentGroup().removeBlock(b);
			// Lays out the remaining stack again to close the gap.
			g.refreshPositions();
		}
		
		remove(b);
		
		topLevelBlocks.remove(b);
						
		//removes bottom cap and brace cap
		
		if(b.isWrapper())
		{
			remove(b.getBrace());
			remove(b.getBottomCap());
		}
		
		markDirty();
	}

	/**
	 * Places the stack by moving its first block, then lets the group position the rest from it.
	 */
	public void moveGroup(Group g, int x, int y)
	{
		moveElement(g.getFirst(), x, y);
		g.refreshPositions();
	}

	/**
	 * Places b at x,y plus insets at its preferred size, and grows this area's preferred size when
	 * b reaches past it, so the scroll pane can reach every block. For example, with no insets and
	 * a 400x600 preferred size, a block 50 wide placed at x 380 raises the width to 430 and leaves
	 * the height at 600.
	 */
	public void moveElement(JPanel b, int x, int y)
	{
		Rectangle oldRect = b.getBounds();

		Insets insets = getInsets();
		Dimension size = b.getPreferredSize();

		b.setBounds(x + insets.left, y + insets.top, size.width, size.height);
		
		if(b instanceof Block)
		{
			((Block) b).syncChildren();
		}
		
		Rectangle r = new Rectangle(0,0,getPreferredSize().width, getPreferredSize().height);
		
		if(!r.contains(b.getBounds()))
		{
			int maxX = Math.max(b.getBounds().x + b.getBounds().width, getPreferredSize().width);
			int maxY = Math.max(b.getBounds().y + b.getBounds().height, getPreferredSize().height);
			
			setPreferredSize(new Dimension(maxX, maxY));
			revalidate();
		}
		
		Rectangle newRect = b.getBounds();
		
		// Both the old and the new rectangle are repainted so no trace is left behind; the repaint
		// override adds 12 pixels below each one.
		repaint(oldRect);
		repaint(newRect);
		
		b.revalidate();
	}

	/**
	 * Resizes b to its preferred size at its current position plus this area's insets, then syncs
	 * its attached parts. A null block is ignored.
	 */
	public void refreshElement(Block b)
	{
		if(b == null)
		{
			return;
		}

		Insets insets = getInsets();
		Dimension size = b.getPreferredSize();

		b.setBounds(b.getBounds().x + insets.left, b.getBounds().y + insets.top, size.width, size.height);
		b.syncChildren();
	}

	/**
	 * Resizes a nested component to its preferred size, using its own insets rather than this
	 * area's.
	 */
	public static void refreshInnerElement(JComponent b)
	{
		Insets insets = b.getInsets();
		Dimension size = b.getPreferredSize();
		b.setBounds(b.getBounds().x + insets.left, b.getBounds().y + insets.top, size.width, size.height);
	}

	public void setScrollPane(JScrollPane scroller)
	{
		this.scroller = scroller;
	}
	
	//requires component to determine relative bounds
	
	public Rectangle getScrollArea(JComponent relativeTo) 
	{
		// Needs setScrollPane to have been called. Returns the viewport's bounds converted into
		// relativeTo's coordinates.
		Rectangle viewBounds = scroller.getViewport().getBounds();
		return SwingUtilities.convertRectangle(scroller.getViewport(), viewBounds, relativeTo);
	}
	
	/**
	 * Context entries that every event provides; getEventContextSet adds them to the set it
	 * builds.
	 */
	private static final Context [] commonContext = new Context[] 
	{
		Context.getStaticImport("com.callera.behavior.Script"),
		Context.getHas("engine:com.callera.Engine"),
	};
	
	/**
	 * Builds the context available inside this area's event from the first group, in map order,
	 * that has a first block and whose event ID the model knows; the break ignores all later
	 * groups. Returns an empty set when no group qualifies.
	 */
	public ContextSet getEventContextSet()
	{
		ContextSet set = new ContextSet();
		
		for(Group g : groups.values())
		{
			BehaviorEvent evt = (BehaviorEvent) model.getEvents().get(g.getEventID());

			Block firstBlock = g.getFirst();

			if(evt == null || firstBlock == null)
			{
				continue;
			}
			
			for(Context ctx : commonContext)
			{
				set.add(ctx);
			}
			
			for (Context ctx : firstBlock.getDefinition().innerContext) 
			{
				set.add(ctx);
			}
			
			//if global custom block, we leave out the Context.getBehavior() check
			
			if(!firstBlock.isBYOB() || !(firstBlock.getCustomBlock().isGlobal()))
			{
				set.add(Context.getBehavior(model.getID()));
			}
			
			set.add(Context.getEvent(model.getID(), evt.getID()));	
			
			break;
		}
		
		log.debug("ContextSet for current event: " + set);		
		
		return set;
	}
	
	/**
	 * @return The next available ID to give a new Group when it is added to the workspace
	 */
	public int nextGroupID() 
	{
		return Util.nextID(groups);
	}
	
	/**
	 * Creates a group with the next ID for this area's event. With addToArea false the caller must
	 * register it, for example through addGroup; until then it is neither written out nor laid
	 * out.
	 */
	public Group createGroup(boolean addToArea)
	{
		int nextID = nextGroupID();
		Group g = new Group(nextID, eventID, this);
		
		//if possible, the caller should add it to the group themselves
		//this is an optimization
		if(addToArea)
		{
			groups.put(nextID, g);
		}
		
		return g;
	}
	
	/**
	 * Group with ID -1 that is never registered; the copy actions use it to wrap a single clone.
	 */
	public Group createFakeGroup()
	{
		return new Group(-1, eventID, this);
	}
	
	public Group getGroup(int ID)
	{
		return groups.get(ID);
	}
	
	public void removeGroup(int ID)
	{
		groups.remove(ID);
	}

	
	
	/**
	 * Renders the whole area into an image 10 pixels wider and 40 pixels taller than the area,
	 * with the snippet name and kind as a title, and saves it as a PNG where the user chooses.
	 * Cancelling the chooser saves nothing.
	 */
	public void captureScreenshot()
	{
		BufferedImage img = new BufferedImage
		(
			getWidth() + 10, getHeight() + 40,
			BufferedImage.TYPE_INT_RGB
		);
		
		Graphics g = img.createGraphics();

		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth() + 10, getHeight() + 40);

		// Paints only this panel's own background first; the title is drawn over it.
		super.paintComponent(g);
		
		g.setColor(Color.white);
		g.setFont(Fonts.getTitleBoldFont());
		g.drawString(model.getName() + " (" + (model.isActor() ? lang.get("sb.new.type.actor.short") : lang.get("sb.new.type.scene.short")) + ")", 10, 25);		
		// The 30-pixel shift leaves the title band at the top; with 40 extra pixels of height, 10
		// pixels of margin remain below the shifted content.
		g.translate(0, 30);
		
		// paint draws this panel and all block children at the shifted origin.
		super.paint(g);
		
		g.dispose();

		try
		{
			File file = UI.showSaveFileChooser(model.getName() + ".png");

			if(file != null)
			{
				file = FileHelper.ensureFileEndsWith(file, ".png");
				
		    	//Save as PNG
		    	ImageIO.write(img, "png", file);
		
		    	MessageDialog.showGenericDialog
		    	(
		    		lang.get("capture.title"),
		    		String.format(lang.get("capture.body"), file.getName())
		    	);
		    	
		    	FileHelper.revealInExplorer(file);
			}
		}
				
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("globals.error"), lang.get("capture.error"));
		}
	}
	
	/**
	 * Serializes blockGroup, together with the snippet's variables, into a copy document and
	 * returns it as a Base64 string, the same form paste reads. With saveImage set, it also
	 * renders the group and writes a PNG that carries that string as metadata. Returns null for a
	 * null group or a failed write; a failed image save still returns the string.
	 */
	public String captureBlock(Group blockGroup, boolean saveImage)
	{
		if(blockGroup == null)
		{
			return null;
		}
		
		String toReturn = "";
		
		//Save the block
		
		try
		{
			Document doc = FileHelper.newDocument();

			Element copiedEle = doc.createElement("copy");

			Element varEle = doc.createElement("vars");
			// The variables travel with the blocks so paste can restore them from the vars
			// element.
			SnippetsWriter.writeVariables(model, doc, varEle);
			
			copiedEle.appendChild(varEle);			
			
			copiedEle.appendChild(blockGroup.toXML(doc));
			
			doc.appendChild(copiedEle);

			toReturn = FileHelper.writeXMLToBase64String(doc);			
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
				
		if(!saveImage)
		{
			return toReturn;
		}

		//Capture image
		
		BufferedImage img = captureGroupImage(blockGroup);

		try
		{
			File file = UI.showSaveFileChooser("snippetcode.png");
			
			if(file != null)
			{
				file = FileHelper.ensureFileEndsWith(file, ".png");					
				ImageUtil.writePNGWithMetadata(img, file.getAbsolutePath(), toReturn);				
			}
		}
		
		catch(IOException e)
		{
			MessageDialog.showErrorDialog(lang.get("globals.error"), lang.get("capture.error"));
			log.error(e.getMessage(), e);
		}
		
		return toReturn;
	}
	
	/**
	 * Draws the stack top to bottom into an image as wide as findMaxWidth reports and as tall as
	 * the group's preferred height plus 5. Each plain block is laid out recursively before
	 * painting so its children are placed; wrappers are drawn through captureWrapper.
	 */
	public BufferedImage captureGroupImage(Group blockGroup)
	{
		ArrayList<Block> blocks = blockGroup.getBlocks();
		
		int maxWidth = findMaxWidth(blockGroup, 0);
		int maxHeight = blockGroup.getPreferredHeight() + 5;
		
		BufferedImage img = new BufferedImage(maxWidth, maxHeight,
				BufferedImage.TYPE_INT_RGB);
		
		Graphics g = img.createGraphics();

		g.setColor(getBackground());
		g.fillRect(0, 0, maxWidth, maxHeight);

		Block b = null;
		Block last = null;

		for(int r = 0; r < blocks.size(); r++)
		{
			b = blocks.get(r);
						
			if(last != null)
			{
				// Moves the origin down by the previous block's height so the blocks stack.
				g.translate(0, last.getBounds().height);
			}
			
			if(b.isWrapper())
			{
				captureWrapper(b, g);
			}
			
			else
			{
				recursiveDoLayout(b);
				b.paint(g);
			}
			
			last = b;
		}

		g.dispose();
		
		return img;
	}

	/**
	 * Returns the widest block in g, adding adjust to each width and 11 more for each level of
	 * nesting inside wrappers or events that have children. For example, a block 100 wide that
	 * sits two wrappers deep counts as 122.
	 */
	public int findMaxWidth(Group g, int adjust)
	{
		int best = 0;
		
		ArrayList<Block> blocks = g.getBlocks();
		
		for(int i = 0; i < blocks.size(); i++)
		{
			Block b = blocks.get(i);
			
			if((b.isWrapper() || b.isEvent()) && b.getChildGroup().getNumBlocks() > 0)
			{
				best = Math.max(best, findMaxWidth(b.getChildGroup(), adjust + 11));
				best = Math.max(best, b.getBounds().width + adjust);
			}
			
			else
			{
				best = Math.max(best, b.getBounds().width + adjust);
			}
		}
		
		return best;
	}
	
	/**
	 * Paints a wrapper block, its brace, bottom cap and nested blocks recursively.
	 */
	public void captureWrapper(Block wrap, Graphics g)
	{
		// Leaves the graphics origin just below the wrapper's bottom cap, which is why its own
		// child loop does not translate again after a wrapper child.
		wrap.setNoClip(true);
		recursiveDoLayout(wrap);
		
		recursiveDoLayout(wrap.getBrace());
		recursiveDoLayout(wrap.getBottomCap());
		
		wrap.paint(g);
		
		g.translate(0, wrap.getBounds().height);
		
		wrap.getBrace().paint(g);
		// Moves down to the cap's position, one pixel short of the brace's full height.
		g.translate(0, wrap.getBraceBounds().height - 1);
		
		wrap.getBottomCap().paint(g);
		// Goes back up to the top of the brace and 11 pixels right, where the nested blocks are
		// drawn.
		g.translate(11, 0 - (wrap.getBraceBounds().height - 1));
		
		ArrayList<Block> blocks = wrap.getChildGroup().getBlocks();
		
		Block b = null;
		Block last = null;
		
		for(int r = 0; r < blocks.size(); r++)
		{
			b = blocks.get(r);
			b.setNoClip(true);
									
			if(last != null && !last.isWrapper())
			{
				g.translate(0, last.getBounds().height);
			}
			
			if(b.isWrapper())
			{
				captureWrapper(b, g);
			}
			
			else
			{
				recursiveDoLayout(b);
				b.paint(g);
			}
							
			b.setNoClip(false);			
			last = b;	
		}
		
		if(last != null && !last.isWrapper())
		{
			g.translate(0, last.getBounds().height);
		}

		//nothing was iterated, so we can decrement over it
		
		else if(blocks.isEmpty())
		{
			// For an empty wrapper, steps down past the brace as the children would have.
			g.translate(0, wrap.getBraceBounds().height - 1);	
		}
		
		// Undoes the 11-pixel indent and steps below the cap. For an empty wrapper the net move is
		// the wrapper's height plus the brace height minus one plus the cap height, straight down.
		g.translate(-11, wrap.getBottomCap().getHeight());
		
		wrap.setNoClip(false);
	}

	/**
	 * Lays out c and every descendant; each child is laid out once directly and again at the start
	 * of its own recursive call.
	 */
	public void recursiveDoLayout(Container c)
	{
		c.doLayout();

		for(Component child : c.getComponents())
		{
			child.doLayout();

			if(child instanceof Container)
			{
				recursiveDoLayout((Container)child);
			}
		}
	}

	/**
	 * After normal panel painting, fills only the visible rectangle with the background.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;
				
		Rectangle rect = getVisibleRect();				
		
		g.setColor(getBackground());
		g2.fill(rect);
	}
		
	//Finds the block at the given point. With unmount set, the block is
	//detached (or cloned) so that it can be dragged.
	
	public Block getBlockForPoint(int x, int y, boolean unmount)
	{				
		// Returns the top-level block under x,y, the innermost nested block its
		// getChildBlockForPoint finds, or null. With unmount false nothing changes, which is how
		// the hover, tooltip and menu lookups use it. With unmount true the block is prepared for
		// dragging: Alt clones it, and a nested block is pulled out of its field, with each change
		// recorded in editInProgress.
		Iterator<Block> iterator = topLevelBlocks.iterator();
		
		while(iterator.hasNext())
		{
			Block b = iterator.next();
			
			boolean test = b.getBounds().contains(x, y);
			
			//special wrapper
			
			if(b.isWrapper() && !test)
			{
				// The brace and bottom cap are separate components, so their bounds are joined
				// with the wrapper's own bounds into one area for the test.
				Area a = new Area(b.getBounds());
				a.add(new Area(b.getBraceBounds()));
				a.add(new Area(b.getBottomCapBounds()));
				test = a.contains(x, y);
			}
			
			if(test)
			{
				// Coordinates are made relative to b, as its child lookup expects.
				Block block = b.getChildBlockForPoint(x - b.getBounds().x, y - b.getBounds().y);
				
				if(block == null)
				{
					// Alt-drag copies instead of moving; special events and BYOB blocks cannot be
					// copied this way.
					if(unmount && ModifierTracker.isAltDown() && !b.isSpecialEvent() && !b.isBYOB())
					{
						// anchorX is the press offset inside b, so x - anchorX is b's own left
						// edge and the clone lands exactly over the original; for x 130 and b at
						// 100, the anchor is 30 and the clone is placed at 100.
						int anchorX = x - b.getBounds().x;
						int anchorY = y - b.getBounds().y;
						
						//When trying to remove second part of group
						
						if(b.hasParentGroup())
						{
							//attach group change
							Block newBlock = b.clone(true);
							
							AddBlock edit = new AddBlock(newBlock, x - anchorX, y - anchorY);
							editInProgress.addEdit(edit);
							
							moveElement(newBlock, x - anchorX, y - anchorY);
							
							// The clone of a block inside a stack gets its own registered group so
							// it can be dragged on its own.
							Group newGroup = createGroup(true);
							newGroup.insertBlockAtTop(newBlock);
							
							//Remove the color info and detach from group
							newBlock.expand(null, null, 0);
							
							return newBlock;
						}
						
						//When trying to remove top of group
						
						else
						{
							//attach group change

							Block newBlock = b.clone(true);
							
							AddBlock edit = new AddBlock(newBlock, x - anchorX, y - anchorY);
							editInProgress.addEdit(edit);
							
							moveElement(newBlock, x - anchorX, y - anchorY);
													
							newBlock.expand(null, null, 0);
							
							return newBlock;
						}
					}
					
					return b;					
				}
				
				// Nested blocks have bounds relative to their parent, so both rectangles are
				// converted into this area's coordinates.
				Rectangle blockBounds = localizeBounds(block);
				Rectangle repaintBounds = localizeBounds(block.getParentBlock());
				
				//When clicked on a block inside another block...
				
				boolean isBYOBParameter = block.isBYOBParameter() && 
					(block.getParentBlock() != null) && 
							block.getParentBlock().getDefinition().tag.startsWith("receiver");
				
				// Nested BYOB parameters inside a receiver, attached blocks, and Alt-dragged
				// non-special blocks are copied rather than pulled out of their field.
				if(unmount && (isBYOBParameter || block.isAttached() || (ModifierTracker.isAltDown() && !block.isSpecialEvent())))
				{
					int anchorX = x - blockBounds.x;
					int anchorY = y - blockBounds.y;

					//attach group change

					Block newBlock = block.clone(true);
					
					AddBlock edit = new AddBlock(newBlock, x - anchorX, y - anchorY);
					editInProgress.addEdit(edit);
					
					moveElement(newBlock, x - anchorX, y - anchorY);
											
					newBlock.expand(null, null, 0);
					
					return newBlock;					
					
				}
								
				//When dragging snippet from field!
				
				if(unmount)
				{										
					// Recorded before unmounting so undo can put the block back into the same
					// field.
					PullBlockFromField edit = new PullBlockFromField(block, block.getParentBlock(), block.getParentField());
					editInProgress.addEdit(edit);
						
					Block toRefresh = block.getParentBlock();
					// Remembered so that dragCancelled can put the block back if the drop fails.
					initialField = block.getParentField();
					block.unmountFromParent();
										
					toRefresh.refreshAncestralGroup();
					repaint(repaintBounds);
					
					int anchorX = x - blockBounds.x;
					int anchorY = y - blockBounds.y;

					// The freed block becomes a top-level child at the same spot on screen.
					addElement(block, x - anchorX, y - anchorY);
				}
								
				return block;			
			}					
		}
		
		return null;
	}
	
	public IntersectResult getIntersectingBlocks(Block b, boolean mustBeAction)
	{
		return getIntersectingBlocks(b, 0, mustBeAction);
	}
	
	/**
	 * Result of a latch search: the closest candidate block, or null, and whether the hit landed
	 * in the middle of an empty wrapper.
	 */
	private final static class IntersectResult
	{
		public Block block;
		public boolean wrapperOverride;
		
		public IntersectResult(Block b, boolean result)
		{
			this.block = b;
			this.wrapperOverride = result;
		}
	}
	
	/**
	 * Checks for blocks that intersect with the bounds (+/- a tolerance)
	 */
	public IntersectResult getIntersectingBlocks(Block b, int tolerance, boolean mustBeAction)
	{		
		// Scans topLevelBlocks for the block that b would latch onto, growing b's bounds by
		// tolerance on every side, and returns the qualifying candidate whose top-left corner is
		// closest to b's. This local shadows the field of the same name and reports whether the
		// winning candidate was hit in an empty wrapper's middle.
		boolean middleOfWrapper = false;
		
		Rectangle r = localizeBounds(b);
		
		r.x -= tolerance;
		r.y -= tolerance;
		r.width += (tolerance * 2);
		r.height += (tolerance * 2);
		
		//comparison for distances (and closest block)
		Block closestBlock = null;
		double closestDistance = Double.MAX_VALUE;
		
		// An else or else-if may only latch onto an if or else-if block.
		boolean isElse = b.getDefinition().tag.equals("else") || b.getDefinition().tag.equals("else-if");
		
		for(Block block : topLevelBlocks)
		{
			boolean same = b == block;			
			boolean isDifferentGroup = b.getParentGroup() != block.getParentGroup();
			boolean isDifferentWrapper = true;
			
			//If a block is, by itself (not in a group), it doesn't matter
			//what they situate next to (other group)
			if(b.isNormal())
			{
				// A single normal block is never excluded for sharing a group with the candidate.
				isDifferentGroup = true;
			}
			
			if(same)
			{
				continue;
			}
			
			boolean intersects = block.getBounds().intersects(r);

			boolean wrapperOverride = false;
			
			//If this is an empty wrapper, it highlights only the middle
			if(block.isWrapper() && block.getChildGroup().getNumBlocks() == 0)
			{
				// An empty wrapper is hit only in its empty middle: starting 13 pixels in from its
				// left edge, across the vertical span of the brace.
				int startX = block.getBounds().x + 13;
				int startY = block.getBraceBounds().y;
				int width  = block.getBounds().width;
				int height = block.getBraceBounds().height;
				
				Rectangle toTest = new Rectangle(startX, startY, width, height);
				
				intersects = toTest.intersects(r);
				wrapperOverride = intersects;
			}
					
			//wrapper catch
			
			if(!intersects && block.isWrapper())
			{
				// Otherwise a wrapper counts as hit anywhere on its header, brace or bottom cap.
				Area a = new Area(block.getBounds());
				a.add(new Area(block.getBraceBounds()));
				a.add(new Area(block.getBottomCapBounds()));
				intersects = a.intersects(r);
			}
			
			// When the dragged block is a wrapper, its brace and its tolerance-grown bottom cap
			// also count as touching areas.
			if(!intersects && b.isWrapper())
			{				
				Rectangle r2 = localizeBounds(b.getBottomCap());		
				r2.x -= tolerance;
				r2.y -= tolerance;
				r2.width += (tolerance * 2);
				r2.height += (tolerance * 2);
				
				Area a = new Area(r);
				a.add(new Area(localizeBounds(b.getBrace())));
				a.add(new Area(r2));
				
				intersects = a.intersects(block.getBounds());
			}
			
			if(intersects && b.isWrapper() && !wrapperOverride)
			{					
				// A dragged wrapper must not latch onto blocks nested inside itself.
				isDifferentWrapper = !checkForWrapper(block, b);
			}
			
			boolean isIf = block.getDefinition().tag.equals("if") || block.getDefinition().tag.equals("else-if");
			
			//if-else checks
			
			boolean ifElseMatch = true;
			
			if(isElse)
			{
				ifElseMatch = isIf;
			}
			
			//If dragging anything other than an action or if, we only check: c
			//If a block intersects with the col area of a wrapper, or another spot that would show up later in the chain
			//then it isn't considered.
			//If dragging an action, we check the block for: a, b, c
			boolean isEventBlock = (b.isEvent()) || 
					(block.isEvent() && !wrapperOverride && mustBeAction);

			// With mustBeAction set, only action and wrapper candidates count; otherwise any block
			// does.
			boolean isActionBlock = !mustBeAction || (block.isAction() || block.isWrapper());
			
			if(!isEventBlock && isDifferentGroup && intersects && isActionBlock && isDifferentWrapper && ifElseMatch)
			{
				// Adding tolerance back undoes the growth, so the distance is measured between the
				// two blocks' top-left corners; for b at 200,150 and a candidate at 203,154 the
				// distance is 5.
				double dx = (r.x + tolerance) - (int) block.getX();
				double dy = (r.y + tolerance) - (int) block.getY();
				
				double distance = Math.sqrt((dx * dx) + (dy * dy));
				
				if(distance < closestDistance)
				{
					closestDistance = distance;
					closestBlock = block;
					middleOfWrapper = wrapperOverride;
				}
			}
		}
	
		return new IntersectResult(closestBlock, middleOfWrapper);
	}
	
	/**
	 * Changes local bounds as based on current editarea. This is needed when the
	 * block is nested w/in another block. localBounds normally gives us the absolute
	 * position instead.
	 */
	public Rectangle localizeBounds(Component c)
	{
		// Converts c's bounds from its parent's coordinate space into this area's.
		return SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), this);
	}
	
	/**
	 * Used to determine whether or not to highlight external toplevel blocks that
	 * a block would be adjacent to.
	 */
	private boolean checkForWrapper(Block childBlock, Block parentBlock)
	{
		// Climbs from childBlock's group through each enclosing wrapper; returns true as soon as
		// parentBlock is one of them, and false at the outermost level.
		Group g = childBlock.getParentGroup();
		
		if(g != null)
		{
			if(g.hasWrapper())
			{
				Block wrapper = g.getWrapper();

				if(wrapper == parentBlock)
				{
					return true;
				}
				
				return checkForWrapper(wrapper, parentBlock);			
			}
		}
		
		return false;
	}
	
	/**
	 * Used to determine when to prevent user from causing undesired changes to If-Else statements.
	 */
	public boolean hasBlockAsAncestor(Block block, String t)
	{		
		// Checks the block itself, then each enclosing wrapper up the chain, so a match at any
		// depth returns true.
		if(block.getDefinition().tag.equals(t))
		{
			return true;
		}
		
		Group g = block.getParentGroup();
		
		if(g != null)
		{
			if(g.hasWrapper())
			{
				Block wrapper = g.getWrapper();
				String tag = wrapper.getDefinition().tag;
				
				if(tag.equals(t))
				{
					return true;
				}
				
				//recursive (traverse parent chain)
				return hasBlockAsAncestor(wrapper, t);
			}
		}
		
		return false;
	}
	
	public static Block getTopAncestor(Block block)
	{
		if(block == null)
		{
			return null;
		}
		
		// Climbs wrapper by wrapper and returns the outermost block, or the block itself when it
		// is not wrapped; null gives null.
		Group g = block.getParentGroup();
		
		if(g != null)
		{
			if(g.hasWrapper())
			{
				Block wrapper = g.getWrapper();				
				return getTopAncestor(wrapper);
			}
		}
		
		return block;			
	}
	
	/**
	 * Checks whether the block is freestanding, either in parent chain or just itself.
	 * Does not detect child blocks (like Pull). Events are not freestanding.
	 */	
	private boolean isFreestanding(Block block)
	{
		// Only the outermost enclosing block decides: the whole chain counts as freestanding
		// unless that block is an event.
		Group g = block.getParentGroup();
		
		if(g != null)
		{
			if(g.hasWrapper())
			{
				Block wrapper = g.getWrapper();
				return isFreestanding(wrapper);
			}
		}

		if(!block.isEvent())
		{
			return true;
		}
		
		else
		{
			return false;
		}
	}
	
	public void stealFocus()
	{
		focusStealer.requestFocusInWindow();
	}
	
	public void markDirty()
	{
		// Does nothing when tab or its editor is null, as is the case after close.
		if(tab != null && tab.getEditor() != null)
		{
			tab.getDocument().markAsDirty();
		}
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}
			
	/**
	 * Sets the designer's help label to a description of the block under the mouse, or clears it
	 * when there is none. It does nothing when designer help is turned off or the area has been
	 * closed.
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{	
		if(tab != null)
		{
			//don't bother doing anything here if tooltips are disabled
			if(!Session.instance().canShowDesignerHelp())
			{
				return;
			}
			
			int x = e.getX();
			int y = e.getY();
			Block thisBlock = getBlockForPoint(x, y, false);
			
			if(thisBlock == null)
			{
				designer.setLabelText("");
			}
			
			else
			{
				//whatever block they are over...
				
				//custom block tag: custom-ID
				if(thisBlock.isCustom())
				{
					// Custom block tags hold the resource ID after the first hyphen, so a tag
					// custom-42 reads resource 42.
					int ID = Integer.parseInt(thisBlock.getDefinition().tag.split("-")[1]);
					Resource r = Game.getGame().getResource(ID);
								
					if(r instanceof CustomBlock)
					{
						CustomBlock cb = (CustomBlock) r;
						designer.setLabelText(cb.getDescription());
					}
				}
				
				//when this block hears - receiver-id-customblockid
				else if(thisBlock.isBYOB())
				{
					// BYOB blocks carry their custom block ID in the definition instead of the
					// tag.
					CustomBlock cb = ((CustomBlock) Game.getGame().getResource(thisBlock.getDefinition().customBlockID));
					designer.setLabelText(cb.getDescription());
				}
				
				else
				{
					designer.setLabelText(lang.get(thisBlock.getDefinition().guiHelpKey));
				}
			}
		}


	}
	
	/**
	 * Drag motion only decides when the drag starts: once the drag gesture is recognized while the
	 * hold timer is still running, the press is handled at once instead of after 600 ms.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{		
		//Handle wrong click... (right click)
		
		if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
		{
			e.consume();
			return;
		}
		
		//Start the pending press at once if the drag threshold is passed
		
		if(BlockDragManager.shouldBeginDrag(e))
		{			
			if(t.isRunning())
			{
				t.stop();
				handlePress(pressX, pressY);
			}
		}		
	}
	
	/**
	 * Runs on each drag step with the dragged block. It works out which field or stack slot the
	 * block would join, positions the matching highlight, colours it for missing context, and
	 * updates the trash can's hover state and the trash marks. Old and new targets are repainted
	 * at the end so stale highlights disappear.
	 */
	@Override
	public void blockDragged(BlockDragSource source, Block draggedBlock, int x, int y) 
	{
		BlockFieldOverride oldHighlight = highlight;
		BlockFieldOverride newHighlight = null;

		Block oldActionHighlight = actionHighlight;
		Block newActionHighlight = null;
		
		highlightColor = Color.WHITE;
		
		// These calls also set highlight and actionHighlight to null, so the copies taken above
		// are the only record of the previous targets.
		hideFieldHighlight();
		hideActionHighlight();
		
		//These are done here because they are specific to the Scripting Area.
		
		if(draggedBlock != null)
		{
			markDirty();

			//Field Highlighting
			
			if(draggedBlock.isNormal())
			{		
				// Normal value blocks look for a field to plug into on the nearest block, with no
				// extra tolerance.
				Block b = getIntersectingBlocks(draggedBlock, false).block;
				
				//choose field -> then highlight
				
				if(b != null)
				{					
					BlockFieldOverride f = b.getIntersectingFields(localizeBounds(draggedBlock), x, y);
					// The field is assigned before fh.reset(), which reads it to size the overlay.
					highlight = f;
					newHighlight = f;
					
					// The overlay appears only when the parent block accepts this block in that
					// field.
					if(highlight != null && (f.getBlockField().getParentBlock().canAddBlock(draggedBlock, highlight)))
					{
						ContextSet missingRequirements = checkContext(draggedBlock, f.getBlockField().getParentBlock());
						
						if(missingRequirements != null)
						{

							highlightColor = Color.RED;
						}
						
						Rectangle br = f.getBlockField().getParentBlock().getGlobalBounds();
						Rectangle oldFH = localizeBounds((JComponent) f);
					
						//reveal on parent (KEY)				
						fh.reset();	
						// The overlay is placed at the parent block's global origin and sized by
						// reset from the field's bounds.
						moveElement(fh, br.x, br.y);				
						showFieldHighlight();
						repaint(oldFH);
					}			
				}
			}
	
			//Action Highlighting

			if(draggedBlock.isAction() || draggedBlock.isWrapper())
			{
				// Action and wrapper stacks search with the 7-pixel ACTION_DRAG_TOLERANCE and
				// consider only action or wrapper targets.
				IntersectResult result = getIntersectingBlocks(draggedBlock, ACTION_DRAG_TOLERANCE, true);
				Block topIntersect = result.block;
				
				// The empty middle of a wrapper was hit, so the stack would go inside it.
				if(topIntersect != null && topIntersect.isWrapper() && result.wrapperOverride)
				{					
					actionHighlight = topIntersect;
					newActionHighlight = topIntersect;
					
					boolean isBottom = draggedBlock.isBottom();
					boolean freestanding = isFreestanding(actionHighlight);
					boolean hasBottom = isBottom ||
							(draggedBlock.hasParentGroup() &&
								draggedBlock.getParentGroup().containsBottomBlock());
					
					boolean isElse = draggedBlock.getDefinition().tag.equals("else") ||
							draggedBlock.getDefinition().tag.equals("else-if");
					
					ContextSet missingRequirements = checkContext(draggedBlock, actionHighlight);
					
					if(missingRequirements != null)
					{
						highlightColor = Color.RED;
					}
					
					//Doing an else detection here
					if(isElse)
					{
						log.debug("Case 6a: Else cannot go inside an if (unless attaching to bottom of another if).");
						newActionHighlight = null;
						actionHighlight = null;
					}
					
					//Not else - regular
					
					else
					{					
						// With hasBottom true this reduces to !freestanding, so a stack that
						// contains a bottom block may go into an empty wrapper only when the
						// wrapper's chain is freestanding.
						if(hasBottom && (!hasBottom || !freestanding))
						{
							actionHighlight = null;
							newActionHighlight = null;
						}
						
						else
						{						
							ah.reset();										
									
							// The bar is drawn 3 pixels inside the wrapper's inner area, which
							// begins 13 pixels in from the left and at the top of the brace.
							int xHighlight = topIntersect.getBounds().x + 13 + 3;
							int yHighlight = topIntersect.getBraceBounds().y + 3;
							
							moveElement(ah, xHighlight, yHighlight);
							
							showActionHighlight();
	
							middleOfWrapper = true;
						}
					}
				}
				
				else
				{
					// Otherwise the stack's top block is tried first, and its bottom block is the
					// fallback, so the stack can also latch onto a block from above.
					Group pGroup = draggedBlock.getParentGroup();
					Block bottomDraggedBlock = pGroup.getLast();
					
					Block botIntersect = getIntersectingBlocks(bottomDraggedBlock, ACTION_DRAG_TOLERANCE, true).block;
					
					Rectangle topDraggedBounds = localizeBounds(draggedBlock);
					Rectangle botDraggedBounds = localizeBounds(bottomDraggedBlock);
					
					if(topIntersect == null && botIntersect != null)
					{
						topIntersect = botIntersect;
						
						// Using the bottom block's bounds moved down by its height makes the above
						// test compare the stack's bottom edge; a bottom block at y 300 with
						// height 20 gives 320.
						topDraggedBounds = botDraggedBounds;
						topDraggedBounds.y += topDraggedBounds.height;
					}
					
					if(topIntersect != null)
					{
						actionHighlight = topIntersect;
						newActionHighlight = topIntersect;
						
						Rectangle loc = topDraggedBounds;
						Rectangle ar = actionHighlight.getBounds();

						// above means the stack would sit over the target, because its reference
						// edge is at or above the target's top.
						boolean above = loc.y <= (topIntersect.getBounds().y);
						
						boolean isBottom = draggedBlock.isBottom();
						boolean isStop = draggedBlock.isSpecialBottom();
						boolean freestanding = isFreestanding(actionHighlight);
						
						boolean hasBottom = isBottom ||
								(draggedBlock.hasParentGroup() &&
									draggedBlock.getParentGroup().containsBottomBlock());
						
						// True when the stack's last block is itself a bottom block; such a stack
						// cannot go on top of another block.
						boolean hasBottomOnBottom = hasBottom && draggedBlock.getParentGroup().getLast().isBottom();
						

						/* Case Preventers 
						 * ~~~~~~~~~~~~~~~
						 * 
						 * A Bottom Block has only two valid placements:
						 * 
						 * 1) Underneath topIntersect (below it)
						 * 
						 * 2) Above topIntersect  (if the dragged block is a bottom block)
						 * 
						 * A Stop Block may be placed below anything, but
						 * if it is placed on something OTHER than bottom block, it needs
						 * a freestanding intersect. If the intersect is a bottom block and it
						 * is not the last block under the bottom block, that is invalid.
						 * 
						 * To elaborate regarding Stop:
						 * Prevent case if Stop is under topIntersect (below it) and
						 * topIntersect is not freestanding and topIntersect is NOT
						 * the last block in group.
						 * 
						 * Prevent any case where DRAGGED BLOCK IS BOTTOM BLOCK. If dragging
						 * block above, the only valid case is when it is on top of
						 * a freestanding block (from above).
						 */
						
						//attempting to place bottom above something (or test for case 2)

						boolean bottomBlockAboveOther = hasBottomOnBottom && above;
						
						boolean bottomBlockAboveDragged = topIntersect.isBottom() && !above;
						
						boolean attachingToTopOfEventBlock = actionHighlight.isEvent() && above;
						
						boolean collidedLastBlock = actionHighlight.isLastBlockInGroup();
												
						//Dragging else
						
						boolean isElse = draggedBlock.getDefinition().tag.equals("else") ||
								draggedBlock.getDefinition().tag.equals("else-if");
												
						boolean isElseIf = draggedBlock.getDefinition().tag.equals("else-if");

						boolean topIsIf = actionHighlight.getDefinition().tag.equals("if");
						boolean topIsElseIf = actionHighlight.getDefinition().tag.equals("else-if");
						
						// isElse also covers else-if, so this is true whenever an else or else-if
						// is dragged onto an else-if.
						boolean elseOK = (topIsElseIf && isElseIf) || (topIsElseIf && isElse);
						
						ContextSet missingRequirements = checkContext(draggedBlock, actionHighlight);
						
						if(missingRequirements != null)
						{
							highlightColor = Color.RED;
						}
						
						// The checks run in order, and the first case that matches cancels the
						// highlight.
						if(!elseOK && isElse && !topIsIf)
						{
							log.debug("Case 6: Else can only go below an if.");
							newActionHighlight = null;
							actionHighlight = null;
						}
						
						else if(!elseOK && isElse && topIsIf && above)
						
						{
							log.debug("Case 6b: Else can only go BELOW an if.");
							newActionHighlight = null;
							actionHighlight = null;
						}
						
						else if(attachingToTopOfEventBlock)
						{
							log.debug("Case 5: Can't attach anything to top of event block.");
							newActionHighlight = null;
							actionHighlight = null;
						}
												
						else if(bottomBlockAboveOther)
						{
							log.debug("Case 1a: Bottom Block can't be on top of something.");
							
							newActionHighlight = null;
							actionHighlight = null;
						}
						
						else if(bottomBlockAboveDragged)
						{
							log.debug("Case 1b: Bottom Block can't be on top of something.");
							
							newActionHighlight = null;
							actionHighlight = null;
						}
						
						else if(isStop && !freestanding && !collidedLastBlock)
						{
							log.debug("Case 3: Stop Block can only latch on to last block in group.");
							
							
							newActionHighlight = null;
							actionHighlight = null;
						}
						
						else
						{							
							Group parentGroup = actionHighlight.getParentGroup();
							
							//place under the most basic highlight (bottom)
							int yHighlight = ar.getBounds().y + ar.getBounds().height + 1;
							
							if(actionHighlight.isWrapper())
							{
								// Wrappers use their preferred height instead of their bounds
								// height.
								yHighlight = ar.getBounds().y + actionHighlight.getPreferredHeight() + 1;	
							}
							
							//if doing above, rectify the highlight to above
							if(above)
							{
								// Above the target, the 4-pixel bar ends one pixel over the
								// target's top.
								yHighlight = ar.getBounds().y - 4 - 1;
							}
							
							if(parentGroup != null)
							{	
								// middle is true unless the bar marks the open top or the open
								// bottom of the stack; in the middle the bar is nudged 3 pixels
								// toward the target.
								boolean middle = (!parentGroup.isFirst(actionHighlight) || !above) && (!parentGroup.isLast(actionHighlight) || above);
								
								if(middle)
								{
									//in the middle of snippet
									
									if(above)
									{
										//middle top
										yHighlight += 3;
									}
									
									else
									{
										//middle bottom
										yHighlight -= 3;
									}
								}
							}						
							
							else
							{
								log.warn("Block has no parent - error?");
							}
							
							//reveal on parent (KEY)
							ah.reset();
							moveElement(ah, ar.x, yHighlight);					
							showActionHighlight();
						}						
					}
				}
			}
			
			// The trash can can be hovered only when no highlight was chosen, and events are never
			// trashed.
			boolean oldHover = designer.getTrashCan().isHovered();
			
			if(newHighlight == null && newActionHighlight == null && !draggedBlock.isEvent())
			{				
				if(draggedBlock.hasParentGroup())
				{
					designer.getTrashCan().setHovered(designer.getTrashCan().boundsIntersectGroup(draggedBlock.getParentGroup()));
				}
				
				else
				{
					designer.getTrashCan().setHovered(designer.getTrashCan().boundsIntersectBlock(draggedBlock));
				}
			}
			
			else
			{
				designer.getTrashCan().setHovered(false);
			}
			
			// Trash marks change only when the hover state flips: entering the can marks the whole
			// dragged stack, and leaving it unmarks the stack.
			if(oldHover != designer.getTrashCan().isHovered())
			{														
				if(draggedBlock.hasParentGroup())
				{
					for(Block curBlock : draggedBlock.getParentGroup().getBlocks())
					{
						curBlock.setMarkedForTrash(!oldHover);
					}
				}
				
				else	
				{
					draggedBlock.setMarkedForTrash(!oldHover);
				}
			}						
		}
		
		// The fields keep whatever target this step settled on, and blockDropped reads them.
		highlight = newHighlight;
		actionHighlight = newActionHighlight;
			
		if(oldHighlight != null)
		{
			((JComponent)oldHighlight).repaint();
		}
		
		if(oldActionHighlight != null)
		{
			oldActionHighlight.repaint();
		}

		if(draggedBlock != null)
		{
			repaint(draggedBlock.getBounds());
		}
				
		if(highlight != null)
		{
			((JComponent)highlight).repaint();
		}
		
		if(actionHighlight != null)
		{
			actionHighlight.repaint();
		}
	}
	
	/**
	 * Returns the context requirements of dragged and its nested blocks that dropTarget and its
	 * ancestors do not provide, or null when nothing is missing; blockDragged only uses the result
	 * to choose the red highlight.
	 */
	public ContextSet checkContext(Block dragged, Block dropTarget)
	{		
		ContextSet dropTargetContext = getContextSetOut(dropTarget);
		ContextSet requiredContext = getContextSetIn(dragged);
		
		ContextSet missingRequirements = null;
	
		for(Context required : requiredContext)
		{
			if(!dropTargetContext.contains(required))
			{
				if(missingRequirements == null)
				{
					missingRequirements = new ContextSet();
				}
				
				missingRequirements.add(required);
			}
		}
		
		return missingRequirements;
	}
	
	//all required context plugged into blocks under this block
	
	public ContextSet getContextSetIn(Block block)
	{
		// Collects requiredContext from block and from every block nested in its overridden
		// fields, at any depth.
		ContextSet set = new ContextSet();
		addToContextSetIn(block, set);
		return set;
	}
	
	public void addToContextSetIn(Block block, ContextSet set)
	{
		if(block.hasChildBlocks())
		{
			for(AbstractField f : block.getFields().values())
			{
				if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden())
				{
					BlockField field = ((BlockFieldOverride) f).getBlockField();
					
					if(field.hasNested())
					{
						addToContextSetIn(field.getNested(), set);
					}
				}
			}
		}
		
		for(Context c : block.getDefinition().requiredContext)
		{
			set.add(c);
		}
	}
	
	//all context provided by the parent blocks
	
	public ContextSet getContextSetOut(Block block)
	{
		// Collects innerContext from block and from each of its ancestors up to the top.
		ContextSet set = new ContextSet();
		addToContextSetOut(block, set);
		return set;
	}
	
	public void addToContextSetOut(Block block, ContextSet set)
	{
		//recurse up to top
		
		if(block.getParentBlock() != null)
		{				
			// A block nested in a field climbs through its parent block; only a block with no
			// parent block climbs through the wrapper around its group.
			addToContextSetOut(block.getParentBlock(), set);
		}
	
		else
		{
			if(block.getParentGroup() != null)
			{	
				Group g = block.getParentGroup();

				if(g.hasWrapper())
				{
					addToContextSetOut(g.getWrapper(), set);
				}
			}
		}
		
		for(Context c : block.getDefinition().innerContext)
		{
			set.add(c);
		}
	}
	
	@Override
	public void repaint(Rectangle r)
	{		
		//Repaints 12 extra pixels below the given area
		
		super.repaint(new Rectangle(r.x, r.y, r.width, r.height + 12));
	}
	
	/**
	 * A right click or popup trigger opens a context menu for the block under the mouse, or for
	 * empty space. A valid left press only arms the hold timer, and handlePress later starts the
	 * drag.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{	
		int locationX = e.getX();
		int locationY = e.getY();

		if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
		{
			Block thisBlock = getBlockForPoint(locationX, locationY, false);
			
			JPopupMenu popupMenu = new JPopupMenu();
			JMenuItem help = new JMenuItem(lang.get("block.act.help"));
			JMenuItem viewCode = new JMenuItem("View Code");
			JMenuItem comment = new JMenuItem(lang.get("block.act.comment"));
			JMenuItem duplicate = new JMenuItem(lang.get("block.act.duplicate"));
			JMenuItem delete = new JMenuItem(lang.get("block.act.remove"));
			JMenuItem copy = new JMenuItem(lang.get("block.act.copy"));
			JMenuItem copyToImage = new JMenuItem(lang.get("block.act.copyimage"));
			JMenuItem paste = new JMenuItem(lang.get("block.act.paste"));
			JMenuItem find = new JMenuItem(lang.get("block.act.find"));
			JMenuItem findAll = new JMenuItem("Find in Behaviors");
			JMenuItem createCustom = new JMenuItem(lang.get("block.act.create"));
			JMenuItem editCustom = new JMenuItem(lang.get("block.act.edit"));
			JMenuItem undo = new JMenuItem(lang.get("menu.edit.undo"));
			JMenuItem redo = new JMenuItem(lang.get("menu.edit.redo"));
			JMenuItem arrange = new JMenuItem(getParentPanel().getArrangeAction());
			
			DelayedMenu blockPicker = new DelayedMenu(lang.get("block.act.place")); 
			blockPicker.setEnabled(eventID != -1);
			
			if(thisBlock == null)
			{
				// Empty space uses the Delayed menu variants; the casts below rely on these
				// replacements.
				popupMenu = new DelayedPopupMenu();
				undo = new DelayedMenuItem(lang.get("menu.edit.undo"));
				redo = new DelayedMenuItem(lang.get("menu.edit.redo"));
				paste = new DelayedMenuItem(lang.get("block.act.paste"));
				arrange = new DelayedMenuItem();
				arrange.setAction(getParentPanel().getArrangeAction());
			}
			
			undo.setEnabled(designer.getUndoManager().canUndo());
			
			undo.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					designer.getUndoManager().undo();
				}
			});
			
			redo.setEnabled(designer.getUndoManager().canRedo());
			
			redo.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					designer.getUndoManager().redo();
				}
			});
			
			Menu.setAccelerator(undo, KeyEvent.VK_Z, false);			
			Menu.setAccelerator(redo, KeyEvent.VK_Y, false);			
			
			if(thisBlock == null)
			{
				((DelayedPopupMenu) popupMenu).add((DelayedMenuItem) undo);
				((DelayedPopupMenu) popupMenu).add((DelayedMenuItem) redo);
				((DelayedPopupMenu) popupMenu).addSeparator();
			}
			
			else
			{
				popupMenu.add(undo);
				popupMenu.add(redo);
				popupMenu.addSeparator();
			}
			
			if(thisBlock == null)
			{
				// Paste needs something on the clipboard and a real event for this area.
				paste.setEnabled(((Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null) != null) && (eventID != -1)));
				((DelayedPopupMenu) popupMenu).add((DelayedMenuItem) paste);
				
				Menu.setAccelerator(paste, KeyEvent.VK_V, false);			
				Menu.setAccelerator(arrange, KeyEvent.VK_E, false);			
		
				paste.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						paste(locationX, locationY);
					}			
				});
				
				((DelayedPopupMenu) popupMenu).addSeparator();
								
				((DelayedPopupMenu) popupMenu).add((DelayedMenuItem) arrange);			
				
				((DelayedPopupMenu) popupMenu).addSeparator();
								
				((DelayedPopupMenu) popupMenu).add(blockPicker);
								
				// BlockPicker fills the place submenu using the click location.
				BlockPicker.build(this, (DelayedPopupMenu) popupMenu, blockPicker, locationX, locationY);
				
				popupMenu.show(this, locationX, locationY);
				e.consume();
				return;
			}
		
			// Receiver blocks, whose tags start with receiver or ureceiver, get the create or edit
			// custom block item further down.
			boolean isWhenThisHears = 
				thisBlock.getDefinition().tag.startsWith("ureceiver") ||
				thisBlock.getDefinition().tag.startsWith("receiver");
			
			help.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					thisBlock.getDefinition().showHelp();
				}			
			});
			
			viewCode.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					SnippetDesigner.showCodeSnippet(new DesignModeCodeBuilder().writeToString(model, thisBlock));
				}			
			});

			find.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					designer.highlightInPalette(thisBlock);
				}			
			});
			
			findAll.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					BlockFinder.findAllBlocks(thisBlock.getDefinition());
				}			
			});			
			
			// Events cannot be duplicated, copied, or pasted onto.
			duplicate.setEnabled(!thisBlock.isEvent());
			copy.setEnabled(!thisBlock.isEvent());
			paste.setEnabled(!thisBlock.isEvent() && 
				((Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null) != null)));
			
			popupMenu.add(help);
			popupMenu.add(viewCode);
			
			// BYOB blocks and BYOB parameters get only a delete item after help and view code;
			// events get neither.
			if(thisBlock.isBYOB())
			{
				popupMenu.addSeparator();
				addDeleteMenuItem(thisBlock, popupMenu, delete);
			}
			else if(thisBlock.isBYOBParameter())
			{
				popupMenu.addSeparator();
				addDeleteMenuItem(thisBlock, popupMenu, delete);
			}
			
			else if(!thisBlock.isEvent() && !thisBlock.isBYOB() && !thisBlock.isBYOBParameter())
			{
				popupMenu.add(find);
				popupMenu.add(findAll);
				popupMenu.addSeparator();
				
				duplicate.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{						
						//can either be part of a wrapper chain or by itself
						
						if(thisBlock.hasParentGroup())
						{
							//attach

							Group g = thisBlock.getParentGroup().duplicate(null, true, true);							
							// Moves the duplicated stack to its own first block's position, which
							// lays it out.
							moveGroup(g, g.getFirst().getX(), g.getFirst().getY());
						}
						
						else
						{
							//attach group change

							Block clone = thisBlock.clone(true);
														
							// A lone block's copy is offset 48 pixels right and down and committed
							// straight to the undo manager as its own step.
							AddBlock edit = new AddBlock(clone, thisBlock.getX() + 48, thisBlock.getY() + 48);
							designer.getUndoManager().commitEdit(edit);
							
							moveElement(clone, thisBlock.getX() + 48, thisBlock.getY() + 48);							
						}
					}			
				});
				
				copy.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// The whole stack that holds the block is copied; a lone block is cloned
						// into a throwaway -1 group so the same copy format applies.
						String clipboard = "";
						
						if(thisBlock.hasParentGroup())
						{
							clipboard = captureBlock(thisBlock.getParentGroup(), false);						
						}
						
						else
						{
							//just one block
							Block block = thisBlock.clone(false);
							Group g = createFakeGroup();
							g.insertBlockAtTop(block);
							clipboard = captureBlock(g, false);
						}
						
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
					}			
				});
				
				copyToImage.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						String clipboard = "";
						
						if(thisBlock.hasParentGroup())
						{
							clipboard = captureBlock(thisBlock.getParentGroup(), true);						
						}
						
						else
						{
							//just one block
							Block block = thisBlock.clone(false);
							Group g = createFakeGroup();
							g.insertBlockAtTop(block);
							clipboard = captureBlock(g, true);
						}
						
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
					}			
				});
				
				paste.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						paste(locationX, locationY);
					}			
				});
				
				popupMenu.add(copy);
				popupMenu.add(copyToImage);
				popupMenu.add(paste);
				
					popupMenu.addSeparator();
				
				popupMenu.add(duplicate);
				
				Group g = thisBlock.getParentGroup();
								
				//can either be part of a wrapper chain or by itself
				
				if(g != null && g.getFirst() == thisBlock)
				{		
					// The first block's delete item removes it together with everything below it
					// through removeBlock2; any other block is removed alone through removeBlock.
					log.debug("Case 1: First in Group");					
					addDeleteMenuItem2(thisBlock, popupMenu, delete);
				}
				
				else
				{
					log.debug("Case 2: Not first in group");
					addDeleteMenuItem(thisBlock, popupMenu, delete);
				}
				
				addCommentMenuItem(thisBlock, popupMenu, comment);
				
				if(thisBlock.isCustom())
				{
					// Uses the same tag format as mouseMoved; if the resource is not a custom
					// block, the edit item gets a null block and an empty message name.
					int ID = Integer.parseInt(thisBlock.getDefinition().tag.split("-")[1]);
					Resource r = Game.getGame().getResource(ID);
					
					CustomBlock customBlock;
									
					String messageName;
					
					if(r instanceof CustomBlock)
					{
						customBlock = (CustomBlock) r;
						messageName = customBlock.getMessageName();
					}
									
					else
					{
						customBlock = null;
						messageName = "";
					}
					
					popupMenu.addSeparator();
					
					editCustom.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							showCustomBlockDialog(messageName, customBlock);
						}			
					});
			
					popupMenu.add(editCustom);			
				}
				
				if(isWhenThisHears)
				{
					popupMenu.addSeparator();
					
			        CustomBlock cb = null;
			        int customBlockID = thisBlock.getDefinition().customBlockID;

				    // Looks up the receiver's custom block among the model's own custom blocks; if
				    // none is found the menu offers create, otherwise edit.
				    for(CustomBlock b : model.getCustomBlocks().values())
			        {
			        	if(b.getID() == customBlockID)
			        	{
			        		cb = b;
			        		break;
			        	}
			        }

					final CustomBlock customBlock = cb;
				   	final String messageName = cb == null ? "" : cb.getMessageName();
				   	
				   	if(cb == null)
				   	{
						createCustom.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								showBYOBDialog(messageName, thisBlock, false);
							}			
						});
						
						popupMenu.add(createCustom);
				   	}
				   	
				   	else
				   	{
						editCustom.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								showCustomBlockDialog(messageName, customBlock);
							}			
						});
						
						popupMenu.add(editCustom);			
				   	}
				}
								
				if(!thisBlock.isAttributeBlock())
				{
					JMenu addFavorites = FavoritePalette.getAddMenu(thisBlock, true);
					popupMenu.addSeparator();
					popupMenu.add(addFavorites);
				}
			}
			
			popupMenu.show(this, locationX, locationY);
			e.consume();
		}			
	
		//valid left click
		else
		{
			// Only a gesture the drag manager accepts arms the timer; the press location and a
			// zeroed clock are stored for handlePress.
			if(BlockDragManager.shouldBeginDrag(e))
			{
				//valid click!
				pressX = locationX;
				pressY = locationY;
				time = 0;
				t.start();
			}	
		}
	}
	
	/**
	 * Opens the custom block dialog for an existing block and marks the document dirty when the
	 * dialog's result is 0.
	 */
	private void showCustomBlockDialog(String messageName, final CustomBlock customBlock)
	{
		TaskManager.preShowDialog();
		
		BYOBDialog dg = new BYOBDialog(SW.get(), model, customBlock, messageName, false, customBlock.isGlobal());
		
		int result = dg.getResult();
		
		if(result == 0)
		{
			markDirty();
		}

		dg.dispose();
		
		TaskManager.postShowDialog();
	}

	/**
	 * Opens the dialog to define a new custom block. On result 0 it turns thisBlock into the
	 * receiver for the new block, registers the block with the model, marks the document dirty and
	 * records a CreateBYOB step.
	 */
	public void showBYOBDialog(String messageName, final Block thisBlock, boolean global)
	{
		TaskManager.preShowDialog();
		
		BYOBDialog dg = new BYOBDialog(SW.get(), model, null, messageName, true, global);
		
		int result = dg.getResult();
		
		if(result == 0)
		{					
			loadBYOB(this, model, thisBlock, dg.getBlock());
						
			model.addCustomBlock(dg.getBlock().getID(), dg.getBlock());
			
			markDirty();
			
			CreateBYOB edit = new CreateBYOB();
			designer.getUndoManager().commitEdit(edit);
		}

		dg.dispose();
		
		TaskManager.postShowDialog();
	}
	
	//EDITS THE BLOCK THAT WAS PASSED TO IT
	//Creates the "when this hears" receiver
	public static void loadBYOB(EditArea editArea, ISnippet model, Block thisBlock, CustomBlock customBlock)
	{
		//some special work is required for "when this hears"
		
		Definition def = loadBYOB(model, thisBlock.getDefinition(), customBlock);
		
		//refresh block
		
		int receiverID = model.nextReceiverID();
		// The receiver gets a fresh ID from the model, replacing the tag the definition builder
		// wrote with the old ID; for receiver ID 3 and custom block 17 the tag is receiver-3-17.
		def.ID = receiverID;
		def.tag = "receiver-" + def.ID + "-" + def.customBlockID;
		
		model.addCustomReceiver(receiverID, def);
		
		thisBlock.resetBlock(def);
		
		// Each blank that is a block field, except a code block blank, gets a getter block from
		// createBYOBGetter plugged into it.
		for(int position = 0; position < def.fields.length; position++)
		{  	    
	        String blankName = def.fieldNames[position];
	        AttributeType blankType = def.fields[position];

			//... per field
			
	    	//create a new one
	    	
	    	Definition attDef = SnippetDesigner.createBYOBGetter(model, blankName, blankType, def.customBlockID, position);
	    	
	    	if(thisBlock.getField(position) instanceof BlockField && blankType != AttributeType.CODE_BLOCK)
	    	{
				Block created = Block.createBlock(attDef, editArea, 0, 0, false);
	    		thisBlock.addBlock(created, (BlockField) thisBlock.getField(position));
	    		editArea.refreshElement(thisBlock);	    		
	    	}
		}
	}
	
	/**
	 * Rewrites def in place from customBlock's spec. The fields, names and template come from the
	 * spec, a trailing code blank is appended, and the tag takes the receiver form. A return
	 * keyword context is added when the block returns a value, and a BYOBCodeMap becomes the code
	 * generator. Returns null and leaves def unchanged when there is no block or no spec.
	 */
	public static Definition loadBYOB(ISnippet model, Definition def, CustomBlock customBlock)
	{		
		if(customBlock == null || customBlock.getSpec() == null)
		{
			return null;
		}
				
		def.customBlockID = customBlock.getID();
		
		def.fields = customBlock.getSpec().fields;
		def.fieldNames = customBlock.getSpec().fieldNames;
		
		AddBlankDialog.BlockBlank blank = new AddBlankDialog.BlockBlank();
		blank.blockName = "code";
		blank.blockType = AttributeType.CODE_BLOCK;
		
		def.addBlank(blank);
		
		def.tag = "receiver-" + def.ID + "-" + def.customBlockID;
		def.guiTemplate = customBlock.getSpec().guiTemplate;
		
		ArrayList<Context> contexts = new ArrayList<Context>();
		
		//If there is a return, then this snippet has the keyword "return"
		
		if(customBlock.getSpec().getReturnType() != AttributeType.VOID)
		{
			contexts.add(Context.getKeyword("return"));
		}
		
		// Appends to the existing inner context rather than replacing it.
		def.innerContext = ArrayUtils.addAll(def.innerContext, contexts.toArray(Definition.noContext));
		
		def.codeGenerator = new BYOBCodeMap(customBlock, model);
		
		return def;
	}
	
	/**
	 * Reads the clipboard as text: either a Base64 copy string or, when the text does not decode,
	 * a URL to a PNG whose metadata holds one. An event element is handed to the events pane;
	 * otherwise the group and its vars are rebuilt here, placed at the click point and recorded as
	 * an AddBlock step. Clipboard content that is not text is ignored.
	 */
	public void paste(int locationX, int locationY)
	{
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

		String tData = "";
		String sData = "";

		if(t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			try
			{	
				tData = t.getTransferData(DataFlavor.stringFlavor).toString();

                // Text that Base64 does not decode is treated as an image URL.
                if(Base64.decode(tData) == null)
                {
                    sData = ImageUtil.readMetadataFromPNG(new URL(tData).openStream());
                }
                
                else
                {
                    sData = tData;
                }
			}
			
			catch(IOException e)
			{
				MessageDialog.showErrorDialog(lang.get("block.act.paste.error1"), lang.get("block.act.paste.error2"));
				log.error(e.getMessage(), e);
				return;
			}
			
			catch(UnsupportedFlavorException e)
			{
				MessageDialog.showErrorDialog(lang.get("block.act.paste.error1"), lang.get("block.act.paste.error2"));
				log.error(e.getMessage(), e);
				return;
			}
			
			try
			{
				Element copiedEle = FileHelper.readXMLFromBase64String(sData).getDocumentElement();
				
				Element groupTag = null;
				Element varTag = null;
				
				if(copiedEle.getTagName().equals("event"))
				{
					getParentPanel().getEventsPane().paste(copiedEle);
					return;
				}
				
				NodeList list = copiedEle.getChildNodes();
				
				// If several group or vars elements appear, the last of each wins.
				for(int r = 0; r < list.getLength(); r++)
				{
					if(list.item(r) instanceof Element)
					{
						Element e = (Element) list.item(r);
			
						if(e.getTagName().equals("group"))
						{
							groupTag = e;
						}
						
						if(e.getTagName().equals("vars"))
						{
							varTag = e;
						}
					}
				}
				
				Group g = Group.fromXML(this, groupTag, true, null, null, false, varTag);
				
				if(g.getNumBlocks() > 0)
				{	
					// This step is committed directly to the undo manager rather than through
					// editInProgress.
					AddBlock edit = new AddBlock(g.getFirst(), locationX, locationY);
					designer.getUndoManager().commitEdit(edit);
					
					moveElement(g.getFirst(), locationX, locationY);
					g.refreshPositions();
				}
				
				// A group with ID -1 is not registered.
				if(g.getID() != -1)
				{
					groups.put(g.getID(), g);
				}
			}
			
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
			
			return;
		}
	}
	
	private void addDeleteMenuItem(final Block thisBlock, JPopupMenu popupMenu, JMenuItem delete)
	{
		delete.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				removeBlock(thisBlock);
			}			
		});

		popupMenu.add(delete);
	}
	
	/**
	 * Deletes thisBlock on its own. A block in a stack is extracted first, leaving the rest of the
	 * stack in place, and the group it then belongs to is cleared; a lone block is removed as an
	 * element. The pull, the removal and any custom block removal are committed as one compound
	 * undo step.
	 */
	public void removeBlock(Block thisBlock)
	{
		// flag is true only when the block is actually listed in its parent group.
		boolean flag = (thisBlock.getParentGroup() != null ) && thisBlock.getParentGroup().indexOf(thisBlock) >= 0;
	
		if(flag)
		{
			//attach group change (preserve order)
			Group g = thisBlock.getParentGroup();

			boolean middle = g.hasWrapper();
			Block parent = middle ? g.getWrapper() : g.getFirst();
			
			int position = g.indexOf(thisBlock);
			
			PullBlocksFromGroup edit1 = new PullBlocksFromGroup(thisBlock, parent, middle, position, true);			
			editInProgress.addEdit(edit1);
			
			g.extract(thisBlock);
		}

		int x = thisBlock.getX();
		int y = thisBlock.getY();
		
		//if not attached to stack
		
		if(!flag)
		{		
			removeElement(thisBlock, true);		
		}
		
		else
		{
			thisBlock.getParentGroup().deleteAll();
		}
		
		refreshAllGroups();
		repaint();
		
		// Added after the pull, so undoing the compound restores the block before the pull is
		// reversed.
		RemoveBlock edit = new RemoveBlock(thisBlock, x, y);
		editInProgress.addEdit(edit);
		
		removeBYOB(thisBlock);
		
		finishEdit();
	}
	
	/**
	 * For a BYOB block, deletes its custom block from the game resources and the model, removes
	 * every block that uses its tag, and records a RemoveBYOB step.
	 */
	public void removeBYOB(Block thisBlock)
	{
		boolean isBYOB = thisBlock.isBYOB();
		
		if(isBYOB)
		{
			int cbID = thisBlock.getDefinition().customBlockID;
			CustomBlock cb = (CustomBlock) Game.getGame().getResource(cbID);
			
			Game.getGame().removeResource
			(
				Game.getGame().getResource(cbID)
			);
			
			model.getCustomBlocks().remove(cbID);

			//Remove listener, if applicable
			
			removeAllBlocksOfType(cb.getSpec().tag);
						
			RemoveBYOB edit = new RemoveBYOB();
			editInProgress.addEdit(edit);
		}
	}
		
	private void addDeleteMenuItem2(final Block thisBlock, JPopupMenu popupMenu, JMenuItem delete)
	{
		delete.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				removeBlock2(thisBlock);
			}			
		});

		popupMenu.add(delete);
	}
	
	/**
	 * Handles delete on a block that is first in its group. Inside a wrapper, the stack is first
	 * split at thisBlock as a pull step; deleteAll then clears the group thisBlock belongs to.
	 */
	public void removeBlock2(Block thisBlock)
	{
		Group g = thisBlock.getParentGroup(); 
		
		if(g.hasWrapper())
		{
			Block parent = g.getWrapper();
			
			PullBlocksFromGroup edit1 = new PullBlocksFromGroup(thisBlock, parent, true, 0, false);
			editInProgress.addEdit(edit1);
			
			g.split(thisBlock);
		}
	
		int x = thisBlock.getX();
		int y = thisBlock.getY();

		RemoveBlock edit = new RemoveBlock(thisBlock, x, y);
		editInProgress.addEdit(edit);
		
		thisBlock.getParentGroup().deleteAll();	
		
		removeBYOB(thisBlock);
		
		finishEdit();
	}
	
	/**
	 * Records a drop on the trash can as a removal at the drag's start position and commits the
	 * step.
	 */
	public void removedByDrag(Block removedBlock)
	{
		RemoveBlock edit = new RemoveBlock(removedBlock, initialXPos, initialYPos);
		editInProgress.addEdit(edit);

		finishEdit();
	}
	
	/**
	 * Toggles the block's comment state, switches the item's label to the opposite action, and
	 * marks the document dirty.
	 */
	private void addCommentMenuItem(final Block thisBlock, JPopupMenu popupMenu, final JMenuItem comment)
	{
		comment.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(thisBlock.isCommented())
				{
					comment.setText(lang.get("block.act.comment"));
				}
				
				else
				{
					comment.setText(lang.get("block.act.uncomment"));
				}
				
				thisBlock.setCommented(!thisBlock.isCommented());
				markDirty();
				repaint();
			}			
		});

		popupMenu.add(comment);
	}
			
	/**
	 * Turns a held press at x,y into a drag. It finds and unmounts the block, detaches it or its
	 * stack from the group structure as Shift and position dictate, drops it from this area's
	 * bookkeeping, and starts the drag manager with the press offset as the anchor.
	 */
	public void handlePress(int x, int y)
	{
		highlight = null;
		actionHighlight = null;
		initialField = null;
		
		hideFieldHighlight();
		hideActionHighlight();
		
		// Ignored while a drag is already in progress.
		if(dragManager.isDragging())
		{
			return;
		}
		
		Block draggedBlock = getBlockForPoint(x, y, true);
        
        if (draggedBlock == null) 
        {
            return;
        }
        
        removeErrorHighlight(draggedBlock);
                		
		// Start position, used for undo and for cancelling.
		initialXPos = (int) draggedBlock.getX();
		initialYPos = (int) draggedBlock.getY();

		// Offset of the press inside the block, so the block keeps the same grip point while it
		// moves.
		int dragAnchorX = x - draggedBlock.getBounds().x;
		int dragAnchorY = y - draggedBlock.getBounds().y;

		if(draggedBlock.isAction() || draggedBlock.isWrapper())
		{	
			Group group = draggedBlock.getParentGroup();
            int index = group.indexOf(draggedBlock);
			
			//start of snippet grabbed?
			
			if(group.getNumBlocks() == 0 || (draggedBlock == group.getFirst() && !group.hasWrapper()))
			{
                //if shift, shift group elsewhere via dragging
                
                if(ModifierTracker.isShiftDown() && group.getNumBlocks() > 1)
                {	
					// With Shift on a stack's top block, only that block is dragged while the rest
					// stays; undo reinserts it at index 0 of the group that holds the second
					// block.
					PullBlocksFromGroup edit = new PullBlocksFromGroup(draggedBlock, group.get(1), false, index, true);
					editInProgress.addEdit(edit);
										
                    group.extract(draggedBlock);
                }
			}            
				
			else
			{
				boolean middle = group.hasWrapper();								
				Block parent = middle ? group.getWrapper() : group.getFirst();
								
                //shift extract, otherwise split
                
                if(ModifierTracker.isShiftDown())
                {
					// Grabbing lower in the stack: Shift takes the single block, otherwise the
					// block and all blocks below it are split off into a new stack.
					PullBlocksFromGroup edit = new PullBlocksFromGroup(draggedBlock, parent, middle, index, true);
					editInProgress.addEdit(edit);
					
                    group.extract(draggedBlock);
                }
                
                else
                {
					PullBlocksFromGroup edit = new PullBlocksFromGroup(draggedBlock, parent, middle, index, false);
					editInProgress.addEdit(edit);
					
                    group.split(draggedBlock);
                }
                
                group.refreshAncestralGroup();
			}
		}
		
		//Extract from Group or other Block
		
		if(draggedBlock.hasParentGroup())
		{
        	// The moving stack is cut loose from this area, its registration and its top-level
        	// entries, so hit tests during the drag ignore it; dragCancelled or blockDropped add
        	// it back.
        	draggedBlock.getParentGroup().changeEditArea(null);
        	removeGroup(draggedBlock.getParentGroup().getID());
			removeFromTopLevel(draggedBlock.getParentGroup());
		}
		
		//Extract from Field
		
		else
		{	
			removeFromTopLevel(draggedBlock);
		}
		
		dragManager.beginDrag(this, draggedBlock, dragAnchorX, dragAnchorY);
	}
	
	/**
	 * Removes every block of g, and of nested wrapper child groups, from topLevelBlocks only; the
	 * components stay added.
	 */
	public void removeFromTopLevel(Group g)
	{
		for(Block b : g.getBlocks())
		{
			removeFromTopLevel(b);
		}
	}
	
	public void removeFromTopLevel(Block b)
	{
		topLevelBlocks.remove(b);

		if(b.isWrapper())
		{
			removeFromTopLevel(b.getChildGroup());
		}
	}
	
	/**
	 * Puts the dragged block back where it came from: a stack returns to its start position in
	 * this area, and a field block returns into initialField. The pending compound edit is
	 * replaced without being committed, so the partial steps from handlePress never reach undo.
	 */
	@Override
	public void dragCancelled(Block draggedBlock) 
	{	
		if(draggedBlock.hasParentGroup())
		{
			draggedBlock.getParentGroup().changeEditArea(this);
			addGroupAndBlocks(draggedBlock.getParentGroup(), initialXPos, initialYPos, true);
			draggedBlock.getParentGroup().refreshPositions();
		}
		
		else
		{		
			if(initialField != null)
			{
				draggedBlock.setEditArea(this);
				
				Block b = initialField.getBlockField().getParentBlock();
				
				b.addBlock(draggedBlock, initialField);
				
				refreshElement(b);
				
				repaint(b.getBounds());
			}
		}
		
		editInProgress = new CompoundEdit();
	}	

	@Override
	public void keyPressed(KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			log.debug("Ctrl is down");
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			log.debug("Ctrl is up");
		}
	}

	@Override
	public void keyTyped(KeyEvent e)
	{}

	/**
	 * Registers the group under its current ID, replacing any group already stored there.
	 */
	public void addGroup(Group newGroup)
	{
		groups.put(newGroup.getID(), newGroup);
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		// Right-button releases are consumed; any other release stops the hold timer, so a short
		// click never becomes a drag.
		if(e.getButton() == MouseEvent.BUTTON3)
		{
			e.consume();
			return;
		}
		
		t.stop();
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{}

	@Override
	public void mouseExited(MouseEvent e)
	{}

	@Override
	public void mouseClicked(MouseEvent e)
	{}

	/**
	 * Blocks from other sources are accepted unless they are events; events can only move within
	 * the area they came from.
	 */
	@Override
	public boolean canAcceptBlock(BlockDragSource source, Block block, int x, int y)
	{
		if(source != EditArea.this && block.isEvent())
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Completes a drag that ends on this area. It places the block or stack at the drop point and
	 * records the move or the add from another area. It then commits the block into the
	 * highlighted field or stack slot, or treats it as trashed. Finally it commits the compound
	 * edit, hides the highlights and repaints.
	 */
	@Override
	public void blockDropped(BlockDragSource source, Block draggedBlock, int x, int y)
	{
		Point anchor = dragManager.getDragAnchor();
		
		// The trash can wins only when no field or slot was highlighted.
		boolean removingDraggedBlock = 
				designer.getTrashCan().isHovered() && 
				highlight == null && 
				actionHighlight == null;
		
		designer.getTrashCan().setHovered(false);
				
		// Clamping to the anchor keeps the new top-left at 0 or more: a drop at x 5 with an anchor
		// of 12 places the block at 0.
		x = Math.max(x, anchor.x);
		y = Math.max(y, anchor.y);
		
		int newX = x - anchor.x;
		int newY = y - anchor.y;
		
		if(removingDraggedBlock)
		{
			if(draggedBlock.hasParentGroup())
			{
				for(Block curBlock : draggedBlock.getParentGroup().getBlocks())
				{
					curBlock.setMarkedForTrash(false);
				}
			}

			else
			{
				draggedBlock.setMarkedForTrash(false);
			}
		}
		
		else if(draggedBlock.hasParentGroup())
		{
			// A stack keeps its ID unless the ID is -1 or already used by a registered group, in
			// which case it gets a fresh one.
			int oldGroupID = draggedBlock.getParentGroup().getID();
			
			//conflict check
			if(oldGroupID == -1 || groups.containsKey(oldGroupID))
			{
				draggedBlock.getParentGroup().setID(nextGroupID());
			}
			
			draggedBlock.getParentGroup().changeEditArea(this);
			addGroupAndBlocks(draggedBlock.getParentGroup(), newX, newY, true);
		}
		
		else
		{
			addElement(draggedBlock, newX, newY);
		}
		
		// Within this area the step is a move, or a removal when trashed; for a drag from another
		// edit area, that area's pending steps are committed, or recorded as a removal there.
		if(source == EditArea.this)
		{
			//removing
			
			if(removingDraggedBlock)
			{
				removedByDrag(draggedBlock);
			}
			
			//moving
			
			else
			{				
				MoveBlock medit = new MoveBlock(draggedBlock, initialXPos, initialYPos, newX, newY);
				editInProgress.addEdit(medit);		
			}
		}
		
		else if(source instanceof EditArea)
		{
			//removing
			
			if(removingDraggedBlock)
			{
				((EditArea) source).removedByDrag(draggedBlock);
			}
			
			else
			{
				((EditArea) source).finishEdit();
			}
		}
		
		// Blocks from other sources are recorded here as an add.
		if(source != EditArea.this && !removingDraggedBlock)
		{			
			AddBlock edit = new AddBlock(draggedBlock, newX, newY);
			editInProgress.addEdit(edit);			
	
			moveElement(draggedBlock, newX, newY);
			
			if(draggedBlock.hasParentGroup())
			{
				draggedBlock.getParentGroup().refreshPositions();
			}
		}
						
		if(highlight != null)
        {
        	// Checked again at drop time; if the field no longer accepts the block, it stays where
        	// it was placed.
        	Block b = highlight.getBlockField().getParentBlock();
        	
        	if(b.canAddBlock(draggedBlock, highlight))
        	{	        		
        		removeErrorHighlight(b);
        		
				AddBlockToField edit = new AddBlockToField(draggedBlock, b, highlight);
				editInProgress.addEdit(edit);
				
    			b.addBlock(draggedBlock, highlight);
				
                refreshElement(b);
    	        repaint(b.getBounds());
	        	repaint(draggedBlock.getBounds());
	        	// The block now lives in b's field, so it stops being a free element of this area.
	        	removeElement(draggedBlock, true);
        	}
        }
		
		else if(actionHighlight != null)
        {
			// Dropped into an empty wrapper's middle, the stack becomes the contents of the
			// wrapper's child group.
			if(actionHighlight.isWrapper() && middleOfWrapper)
			{
				Group parentGroup = actionHighlight.getChildGroup();

				AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, actionHighlight, true, parentGroup.getNumBlocks(), draggedBlock.getParentGroup().getNumBlocks());	 
				
				parentGroup.combineAtTop(draggedBlock.getParentGroup());
				
				parentGroup.refreshPositions();
				
				editInProgress.addEdit(edit);				
			}
			
			else
			{				
				// below is true when the bar sits at or above the target's top, and the stack is
				// then placed to end at the target's top; otherwise the stack starts right under
				// the target.
				boolean below = ah.getBounds().y <= actionHighlight.getBounds().y;

				int yPos = actionHighlight.getBounds().y + actionHighlight.getPreferredHeight();

				if(below)
				{
					yPos = actionHighlight.getBounds().y - draggedBlock.getPreferredHeight();
				}
				
				moveElement(draggedBlock, actionHighlight.getBounds().x, yPos);
															
				Group parentGroup = actionHighlight.getParentGroup();
								
				// Joining at the open top or the open bottom merges the whole group at that end;
				// anywhere else the stack is inserted at the target's index, or just after it.
				if(parentGroup.isFirst(actionHighlight) && below)
				{					
					AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, actionHighlight, false, 0, draggedBlock.getParentGroup().getNumBlocks());
					editInProgress.addEdit(edit);
					
					parentGroup.combineAtTop(draggedBlock.getParentGroup());
					parentGroup.refreshPositions();
				}
	
				else if(parentGroup.isLast(actionHighlight) && !below)
				{					
					AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, actionHighlight, false, parentGroup.getNumBlocks(), draggedBlock.getParentGroup().getNumBlocks());
					editInProgress.addEdit(edit);
					
					parentGroup.combineAtBottom(draggedBlock.getParentGroup());
					parentGroup.refreshPositions();
				}
				
				
				//add between two other things			
				else
				{
					int pos = parentGroup.indexOf(actionHighlight);

					if(below)
					{							
						AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, actionHighlight, false, pos, draggedBlock.getParentGroup().getNumBlocks());
						editInProgress.addEdit(edit);
						
						parentGroup.combineAt(draggedBlock.getParentGroup(), pos);
					}
					
					else
					{
						AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, actionHighlight, false, pos + 1, draggedBlock.getParentGroup().getNumBlocks());
						editInProgress.addEdit(edit);
						
						parentGroup.combineAt(draggedBlock.getParentGroup(), pos + 1);
					}
					
					parentGroup.refreshPositions();
				}
			}
        }
		
		// Trashed drops coming from an edit area are committed by removedByDrag, so only the other
		// drops finish here.
		if(!removingDraggedBlock)
		{					
			finishEdit();
			draggedBlock.refreshAncestralGroup();
		}		

		hideFieldHighlight();
		hideActionHighlight();
		
		draggedBlock = null;
		highlight = null;
		actionHighlight = null;
		initialField = null;

		repaint();
	}
	
	/**
	 * Closes the pending compound edit, hands it to the designer's undo manager as a single step,
	 * and starts a fresh one; the drag, delete and removal paths end here.
	 */
	public void finishEdit()
	{
		editInProgress.end();
		designer.getUndoManager().commitEdit(editInProgress);
		
		editInProgress = new CompoundEdit();
	}
	
	/**
	 * Removes all freestanding blocks/stacks, as well as any blocks with no parent.
	 */	
	public void removeFreestandingBlocks()
	{		
		// Candidates are gathered first because removeElement changes topLevelBlocks, the list
		// being iterated.
		ArrayList<Block> toRemove = new ArrayList<Block>();
		ArrayList<Block> grouplessToRemove = new ArrayList<Block>();
		
		for(Block b : getAllBlocks())
		{
			if(isFreestanding(b))
			{
				Group g = b.getParentGroup();
				
				if(g == null)
				{
					grouplessToRemove.add(b);
				}
				
				else if(!g.hasWrapper() && g.getFirst() == b)
				{
					// Each freestanding stack is represented by its first block, and deleteAll
					// removes the rest of the stack with it.
					toRemove.add(b);
				}
			}
		}
		
		for(Block b : grouplessToRemove)
		{
			RemoveBlock edit = new RemoveBlock(b, (int) b.getX(), (int) b.getY());
			editInProgress.addEdit(edit);

			removeElement(b, true);
		}
		
		for(Block b : toRemove)
		{
			RemoveBlock edit = new RemoveBlock(b, (int) b.getX(), (int) b.getY());
			editInProgress.addEdit(edit);

			b.getParentGroup().deleteAll();
		}
	
		finishEdit();
		refreshAllGroups();
		repaint();
	}
	
	public void refreshAllGroups()
	{
		refreshAllGroups(false);
	}
	
	/**
	 * Lays out every non-empty registered group again. With autoArrange, event stacks are placed
	 * in a column from 15,15 with 15 pixels between them, in the order init, step, collide (actors
	 * only), draw, then the other events that are not plain wrappers. For each special event only
	 * the first stack found is placed; for example, an init stack 80 high puts step at y 110.
	 * Stacks that are not special events are then refreshed where they are.
	 */
	public void refreshAllGroups(boolean autoArrange)
	{	
		int y = 15;
		int x = 15;
		
		if(autoArrange)
		{	
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0 && (g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("init")))
				{					
					moveElement(g.getFirst(), x, y);
					g.refreshPositions();
					y += g.getPreferredHeight() + 15;
					break;
				}
			}
			
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0 && (g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("step")))
				{					
					moveElement(g.getFirst(), x, y);
					g.refreshPositions();
					y += g.getPreferredHeight() + 15;
					break;
				}
			}
			
			if(model.isActor())
			{
				for(Group g : groups.values())
				{
					if(g.getNumBlocks() != 0 && (g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("collide")))
					{					
						moveElement(g.getFirst(), x, y);
						g.refreshPositions();
						y += g.getPreferredHeight() + 15;
						break;
					}
				}
			}
			
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0 && (g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("draw")))
				{					
					moveElement(g.getFirst(), x, y);
					g.refreshPositions();
					y += g.getPreferredHeight() + 15;
					break;
				}
			}
			
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0 && (g.getFirst().isEvent() && !g.getFirst().isJustAWrapper() && !g.getFirst().isSpecialEvent()))
				{
					moveElement(g.getFirst(), x, y);
					g.refreshPositions();
					y += g.getPreferredHeight() + 15;					
				}
			}

			//freestanding
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0 && !g.getFirst().isSpecialEvent())
				{
					// Moving a stack to its own position refreshes its size, its layout and this
					// area's preferred size without moving it.
					moveElement(g.getFirst(), g.getFirst().getX(), g.getFirst().getY());
					g.refreshPositions();											
				}
			}
		}

		else
		{
			//freestanding
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					moveElement(g.getFirst(), g.getFirst().getX(), g.getFirst().getY());
					g.refreshPositions();											
				}
			}
		}
	}
	
	/**
	 * Creates an event block for blockName in a new group with ID 0 and the given event ID, adds
	 * it, and auto-arranges the area. Custom code and import events start with a long code block
	 * inside.
	 */
	public void createEvent(String blockName, int ID)
	{						
		Group g = new Group(0, ID, this);
		
		Block b = null;

		if(blockName.startsWith("event-custom-block"))
		{			
			// Custom block events get their own copy of the shared definition.
			b = Block.createBlock(Definitions.fetch(blockName).copy(true), this, 20, 20, true);
		}
		
		else
		{
			b = Block.createBlock(Definitions.fetch(blockName), this, 20, 20, true);	
		}

		// Lets use the Code Block
		
		if(blockName.startsWith("event-custom-code") || blockName.startsWith("event-custom-import"))
		{
			Block c = Block.createBlock(Definitions.fetch("code-long"), this, 0, 0, true);			
			Group parentGroup = b.getChildGroup();
			parentGroup.insertBlockAtTop(c);
			parentGroup.refreshPositions();
		}
		
		g.insertBlockAtTop(b);
				
		addGroup(g);
				
		refreshAllGroups(true);
		refreshElement(b);
	}

	public void showFieldHighlight()
	{
		fh.setVisible(true);
		// Moved to the front of the z-order so it paints over the blocks.
		setComponentZOrder(fh, 0);
	}
	
	public void hideFieldHighlight()
	{
		// Hiding also clears the highlighted field.
		highlight = null;
		fh.setVisible(false);
	}
	
	//Create a fake block for the field highlight
	//Because that makes it easy to position the highlight
	
	private class FieldHighlight extends JPanel
	{
		/**
		 * The field overlay is drawn at 50 percent opacity.
		 */
		private final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
				
		public FieldHighlight()
		{
			setOpaque(false);
			setVisible(false);
		}
		
		//call this when about to move it
		//takes the width of the highlighter, effectively resetting it,
		//allowing the drag behavior to still work
		
		public void reset()
		{
			// Sizes the overlay to the highlighted field's bounds; it must run after highlight is
			// set and before the overlay is moved.
			if(highlight != null && highlight instanceof JComponent)
			{
				setPreferredSize(new Dimension(highlight.getBFOBounds().width, highlight.getBFOBounds().height));
			}
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			if(highlight != null)
			{
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);			
	
				Rectangle oldClip = g.getClipBounds();
				// The clip is lifted so the border, which reaches one pixel past the field on
				// every side, is not cut off; it is restored afterwards.
				g.setClip(null);
				
				Rectangle r = highlight.getBFOBounds();
				
				int borderSize = 1;
				int arcSize = 6;
				// Grows the field rectangle by one pixel on each side, so a 40x16 field becomes
				// 42x18, drawn with corners rounded by 6.
				r.translate(-borderSize, -borderSize);
				r.width += (borderSize * 2);
				r.height += (borderSize * 2);
				
				g.setColor(highlightColor);
				
				Composite old = ((Graphics2D) g).getComposite();
				((Graphics2D) g).setComposite(alpha);
				((Graphics2D) g).fillRoundRect(r.x, r.y, r.width, r.height, arcSize, arcSize);					
				((Graphics2D) g).setComposite(old);
				
				g.setClip(oldClip);
			}
		}	
	}
	
	public void showActionHighlight()
	{
		ah.setVisible(true);
		setComponentZOrder(ah, 0);
	}
	
	public void hideActionHighlight()
	{
		// Also clears the wrapper-middle state, so a later drop cannot insert into a wrapper that
		// is no longer highlighted.
		middleOfWrapper = false;
		actionHighlight = null;
		ah.setVisible(false);
	}
	
	private class ActionHighlight extends JPanel
	{
		/**
		 * The bar is drawn at 80 percent opacity.
		 */
		private final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
		private static final int HEIGHT = 4;
		private static final int PADDING = 1;
				
		public ActionHighlight()
		{
			setOpaque(false);
			setVisible(false);
		}
		
		public void reset()
		{
			if(actionHighlight != null)
			{
				// Matches the overlay to the target's size; paintComponent then fills only its top
				// 4 pixels.
				setPreferredSize(new Dimension(actionHighlight.getBounds().width, actionHighlight.getBounds().height));
			}
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			if(actionHighlight != null)
			{				
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);			
								
				Rectangle oldClip = g.getClipBounds();
				g.setClip(null);
				
				Rectangle r = actionHighlight.getBounds();
				r.height = HEIGHT;
				
				g.setColor(highlightColor);
				
				Composite old = ((Graphics2D) g).getComposite();
				((Graphics2D) g).setComposite(alpha);
				((Graphics2D) g).fillRect(0, 0, r.width, r.height);					
				((Graphics2D) g).setComposite(old);
								
				g.setClip(oldClip);
			}
		}
	}
	
	/**
	 * Removes the error mark from a Block and its relevant tooltip.
	 * 
	 * @param b  The block to remove the highlight from
	 */
	public void removeErrorHighlight(Block b)
	{
		// Removes the tooltip text along with the flag; nested blocks keep theirs.
		blockErrorTextMap.remove(b);
		b.setErrorFlag(false, false);
	}
	
	/**
	 * Removes ALL error highlights from a block and its children.
	 * Called from removeElement(b) upon the removal of the block.
	 * 
	 * @param b  The block to remove the highlights from
	 */
	public void removeErrorHighlightsIncludingChildren(Block b)
	{
		// Nested blocks are cleared first, depth first, and then the block itself.
		for(AbstractField a : b.getFields().values())
		{
			if(a instanceof BlockFieldOverride)
			{
				BlockFieldOverride bfo = (BlockFieldOverride) a;
				
				if(bfo.isOverridden() && bfo.getBlockField().hasNested())
				{
					Block b2 = bfo.getBlockField().getNested();
					removeErrorHighlightsIncludingChildren(b2);
				}
			}
		}
		
		blockErrorTextMap.remove(b);
		b.setErrorFlag(false);
	}
	
	/**
	 * Removes all error highlights
	 */
	public void removeAllErrorHighlights()
	{
		// Only blocks that have tooltip text are unflagged.
		for(Block b : blockErrorTextMap.keySet())
		{
			b.setErrorFlag(false);
		}
		
		blockErrorTextMap.clear();
	}

	/**
	 * Shows the HTML error text for the block under the mouse, or no tooltip when that block has
	 * none.
	 */
	@Override
	public String getToolTipText(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();
		Block b = getBlockForPoint(x, y, false);
		
		if(b != null && blockErrorTextMap.containsKey(b))
		{
			return blockErrorTextMap.get(b);
		}
				
		return null;
	}
	
	/**
	 * Undo step for a free move: action and wrapper blocks move their whole stack by placing the
	 * stack's first block, and other blocks move alone.
	 */
	private final class MoveBlock extends AbstractUndoableEdit
	{
		private final int oldX;
		private final int oldY;
		private final int newX;
		private final int newY;
		private final Block b;
		
		public MoveBlock(Block b, int oldX, int oldY, int newX, int newY)
		{
			this.b = b;
			this.oldX = oldX;
			this.oldY = oldY;
			this.newX = newX;
			this.newY = newY;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			if(b.isAction() || b.isWrapper())
			{
				moveGroup(b.getParentGroup(), oldX, oldY);
			}			
			
			else
			{
				moveElement(b, oldX, oldY);
			}
		}
		
		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			
			if(b.isAction() || b.isWrapper())
			{
				moveGroup(b.getParentGroup(), newX, newY);
			}
			
			else
			{
				moveElement(b, newX, newY);
			}
		}
	}
					
	/**
	 * Undo step for taking a block, or a block with everything below it, out of a stack. parent
	 * locates the source group: its child group when middle is set, otherwise its own group. Undo
	 * merges b's group back in at position; redo repeats the extract or split and registers the
	 * new group.
	 */
	private final class PullBlocksFromGroup extends AbstractUndoableEdit
	{
		private final Block b;
		private final Block parent; //for undo
		private final int position; //where pulled from
		private final boolean singleBlock; //whether to pull one or ones below
		private final boolean middle; //for undo where to combine
		
		public PullBlocksFromGroup(Block b, Block parent, boolean middle, int position, boolean singleBlock)
		{
			this.b = b;
			this.parent = parent;
			this.middle = middle;
			this.position = position;
			this.singleBlock = singleBlock;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			Group g = middle ? parent.getChildGroup() : parent.getParentGroup();
			
			g.combineAt(b.getParentGroup(), position);
			g.refreshAncestralGroup();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
						
			Group g = middle ? parent.getChildGroup() : parent.getParentGroup();
			Group newGroup;
			
			if(singleBlock)
			{			
				newGroup = g.extract(b);	
			}
			
			else
			{
				newGroup = g.split(b);
			}
			
			addGroup(newGroup);
			g.refreshAncestralGroup();			
		}
	}
	
	/**
	 * Undo step for pulling a nested block out of a field: undo plugs the block back in and
	 * removes it as a free element, and redo unmounts it again and adds it at 0,0.
	 */
	private final class PullBlockFromField extends AbstractUndoableEdit
	{
		private final Block child;
		private final Block parent;
		private final BlockFieldOverride field;
		
		public PullBlockFromField(Block child, Block parent, BlockFieldOverride field)
		{
			this.child = child;
			this.parent = parent;
			this.field = field;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			parent.addBlock(child, field);
			refreshElement(parent);
			EditArea.this.repaint(parent.getBounds());
			EditArea.this.repaint(child.getBounds());
			EditArea.this.removeElement(child, true);
			
			parent.refreshAncestralGroup();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			
			child.unmountFromParent();
			addElement(child, 0, 0);
			parent.refreshAncestralGroup();
		}
	}
	
	/**
	 * Undo step for joining a dragged stack into another stack or an empty wrapper; redo merges
	 * b's group back in at position.
	 */
	private final class AddBlocksToGroup extends AbstractUndoableEdit
	{
		private final Block b;
		private final Block parent;
		private final boolean middle; //Where from
		private final int position; //Where in the group
		private final int numberOfBlocks; //Size of b's group when it was added
	
		/**
		 * numberOfBlocks is used by undo to split the added blocks back out of the group.
		 */
		
		public AddBlocksToGroup(Block b, Block parent, boolean middle, int position, int numberOfBlocks)
		{
			this.b = b;
			this.parent = parent;
			this.middle = middle;
			this.position = position;	
			this.numberOfBlocks = numberOfBlocks;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			Group g = middle ? parent.getChildGroup() : parent.getParentGroup();
			
			// Splits off b and everything after it, then returns to g whatever followed the
			// inserted blocks. For g holding A,B,C with X,Y inserted at position 1, g is
			// A,X,Y,B,C. Splitting at X gives X,Y,B,C; with numberOfBlocks 2 the tail B,C is split
			// off and appended back, leaving A,B,C and X,Y.
			Group newGroup = g.split(b);
		
			if(numberOfBlocks < newGroup.getNumBlocks())
			{
				Group tempGroup = newGroup.split(newGroup.get(numberOfBlocks));
				g.combineAtBottom(tempGroup);
			}

			addGroup(newGroup);
					
			g.refreshAncestralGroup();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			
			Group g = middle ? parent.getChildGroup() : parent.getParentGroup();
			g.combineAt(b.getParentGroup(), position);
			g.refreshAncestralGroup();
		}
	}
	
	/**
	 * Undo step for plugging a block into a field: undo frees the block back to 0,0 as a top-level
	 * element, and redo plugs it in again.
	 */
	private final class AddBlockToField extends AbstractUndoableEdit
	{
		private final Block child;
		private final Block parent;
		private final BlockFieldOverride field;
		
		public AddBlockToField(Block child, Block parent, BlockFieldOverride field)
		{
			this.child = child;
			this.parent = parent;
			this.field = field;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			child.unmountFromParent();
			addElement(child, 0, 0);
			parent.refreshAncestralGroup();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			
			parent.addBlock(child, field);
			refreshElement(parent);
			EditArea.this.repaint(parent.getBounds());
			EditArea.this.repaint(child.getBounds());
			EditArea.this.removeElement(child, true);
		}
	}
	
	/**
	 * Undo step for a block or stack appearing in this area. Undo deletes the whole group, or the
	 * lone block. Redo re-adds it at x,y with a fresh group ID, so it cannot clash with groups
	 * created in the meantime.
	 */
	public class AddBlock extends AbstractUndoableEdit
	{
		private final Block block;
		private final int x;
		private final int y;
		
		public AddBlock(Block b, int x, int y)
		{
			this.block = b;
			this.x = x;
			this.y = y;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			if(block.getParentGroup() == null)
			{
				removeElement(block, true);
			}
			
			else
			{
				block.getParentGroup().deleteAll();
			}
			
			repaint();
		}

		@Override
		public void redo() throws CannotUndoException
		{
			super.redo();
			
			Group group = block.getParentGroup();
			
			if(group != null)
			{	
				group.setID(nextGroupID());
				group.changeEditArea(EditArea.this);
				addGroupAndBlocks(group, x, y, true);
				group.refreshPositions();
			}
			
			else
			{
				addElement(block, x, y);
			}
		}
	}
	
	/**
	 * Opposite of AddBlock: undo brings the block or stack back at x,y with a fresh group ID, and
	 * redo deletes it again.
	 */
	private final class RemoveBlock extends AbstractUndoableEdit
	{
		private final Block block;
		private final int x;
		private final int y;
		
		public RemoveBlock(Block block, int x, int y)
		{
			this.block = block;
			this.x = x;
			this.y = y;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			
			Group group = block.getParentGroup();
			
			if(group != null)
			{
				group.setID(nextGroupID());
				group.changeEditArea(EditArea.this);
				addGroupAndBlocks(group, x, y, true);
				group.refreshPositions();
			}
			
			else
			{
				addElement(block, x, y);
			}
		}

		@Override
		public void redo() throws CannotUndoException
		{
			super.redo();
			
			if(block.getParentGroup() == null)
			{
				removeElement(block, true);
			}
			
			else
			{
				block.getParentGroup().deleteAll();
			}
			
			repaint();
		}
	}

	public int getEventID()
	{
		return eventID;
	}
	
	/**
	 * Marker step for a deleted custom block. Both canUndo and canRedo report false, so the
	 * inherited undo and redo throw CannotUndoException.
	 */
	private final static class RemoveBYOB extends AbstractUndoableEdit
	{
		@Override
		public boolean canUndo()
		{
			return false;
		}
		
		@Override
		public boolean canRedo()
		{
			return false;
		}		
	}
	
	/**
	 * Marker step for a created custom block, with the same refusal to undo or redo as RemoveBYOB.
	 */
	private final static class CreateBYOB extends AbstractUndoableEdit
	{
		@Override
		public boolean canUndo()
		{
			return false;
		}
		
		@Override
		public boolean canRedo()
		{
			return false;
		}
	}
}

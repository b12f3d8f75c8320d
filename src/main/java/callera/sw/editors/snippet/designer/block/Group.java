/*
 * Keeps an ordered chain of blocks that stands either on its own in the edit area or mounted under
 * a wrapper block as its child group. It turns the chain into code and XML, rebuilds it from XML,
 * and merges, splits, extracts and duplicates chains; each insertion sets the block's parent group
 * to this group. Layout moves each block directly under the one before it, and the first block of
 * a child group is indented under its wrapper. Bottom, stop and error-location lookups recurse
 * into the child groups of wrappers. Only a chain headed by an event block produces top-level code
 * or error matches.
 */
package callera.sw.editors.snippet.designer.block;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.util.Util;

public class Group 
{
	private static final Logger log = Logger.getLogger(Group.class);

	/**
	 * Horizontal offset in pixels of a child group's first block from its wrapper's x;
	 * refreshPositions(int) also multiplies it by the nesting level.
	 */
	private static final int WRAPPER_INDENT = 11; // the difference between a wrapper and low-level block
	
	/**
	 * Null for a top-level group. getAncestralGroup and the layout code stop climbing at a group
	 * whose wrapper is null.
	 */
	private Block parentWrapper = null; // so we know that this 'wraps' around another set of block(s)
	
	private EditArea editor;
	/**
	 * -1 for a group that was not registered with an edit area, for example fromXML with
	 * createGroup false or a detached copy. deleteAll and duplicate skip group-registry calls in
	 * that case.
	 */
	private int ID;

	public void mountToWrapper(Block wrapper)
	{
		parentWrapper = wrapper;
	}
	
	public boolean hasWrapper()
	{
		return parentWrapper != null;
	}
	
	public Block getWrapper()
	{
		return parentWrapper;
	}
	
	/**
	 * Depth first: returns true as soon as any block here, or in the child group of any wrapper
	 * here at any depth, is a bottom block.
	 */
	public boolean containsBottomBlock()
	{
		for(Block b : blocks)
		{
			if(b.isBottom())
			{
				return true;
			}
			
			if(b.isWrapper())
			{
				if(b.getChildGroup().containsBottomBlock())
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same walk as containsBottomBlock, but it tests isSpecialBottom.
	 */
	public boolean containsStopBlock()
	{
		for(Block b : blocks)
		{
			if(b.isSpecialBottom())
			{
				return true;
			}
			
			if(b.isWrapper())
			{
				if(b.getChildGroup().containsStopBlock())
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * -1 means no event. fromXML reads it from the eventID attribute, and changeEditArea
	 * overwrites it from the new area.
	 */
	private int eventID = -1;
	/**
	 * Top-to-bottom order of the chain. getBlocks returns this list itself, not a copy.
	 */
	private ArrayList<Block> blocks = new ArrayList<Block>();
	
	public ArrayList<Block> getBlocks()
	{
		return blocks;
	}
	
	// line and col give the position at which the error occurred
	public Block getBlockForErrorLocation(int line, int col)
	{
		if(blocks.isEmpty())
		{
			return null;
		}
		
		// this group is bottom-level, not strung under any wrapper, and starts with a non-event block
		// (therefore invalid)
		else if(!hasWrapper() && !blocks.isEmpty() && !blocks.get(0).isEvent())
		{
			return null;
		}
		
		else
		{
			// make sure the range of this group contains the target line
			if(blocks.get(0).getCodeRange() != null && blocks.get(blocks.size() - 1).getCodeRange() != null)
			{
				int startingLine = blocks.get(0).getCodeRange().getStartLine();
				int endingLine = blocks.get(blocks.size() - 1).getCodeRange().getEndLine();
				
				if(startingLine <= line && line <= endingLine)
				{
					for(Block b : blocks)
					{
						Block temp = b.getBlockForErrorLocation(line, col);
						
						if(temp != null)
						{
							return temp;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	public Group(int ID, int eventID, EditArea editor)
	{
		this.ID = ID;
		this.eventID = eventID;
		this.editor = editor;
	}
	
	public void toCode(DesignModeCodeBuilder builder)
	{    
		if(!blocks.isEmpty())
		{
			// A chain whose first block is not an event emits nothing at top level. Otherwise a
			// newline follows every block, including the last one.
			Block b = blocks.get(0);
			
			if(!b.isEvent())
			{
				return;
			}
			
			for(Block b2 : blocks)
			{
				b2.toCode(builder);
				builder.nl();
			}
		}
	}
	
	public void toNestedCode(DesignModeCodeBuilder builder)
	{
		// Newlines go only between blocks, so with three blocks the output is code, nl, code, nl,
		// code, and the enclosing wrapper decides what comes after.
		int counter = 0;
		
		for(Block b2 : blocks)
		{
			b2.toCode(builder);
			
			if(counter < blocks.size() - 1)
			{
				builder.nl();
			}
			
			counter++;
		}
	}
	
	public Element toXML(Document document)
	{
		Element e = document.createElement("group");
		e.setAttribute("id", String.valueOf(ID));
		e.setAttribute("eventID", String.valueOf(eventID));
		
		for(Block b : blocks)
		{
			e.appendChild(b.toXML(document));
		}
		
		return e;
	}
	
	public static Group fromXML( EditArea area,
							     Element groupTag,
							     boolean createGroup,
							     Block wrapper,
							     Block rootAncestor,
							     boolean headless,
							     Element varE )
	{
		// A fresh group ID is drawn from the area only when createGroup is true; otherwise the
		// group stays at -1 and is not registered.
		int groupID = createGroup ? area.nextGroupID() : -1;
		
		// A missing or empty eventID attribute gives -1, and -1 is also the default passed to
		// Util.parseInt.
		int eventID = groupTag.getAttribute("eventID").isEmpty() ? -1 : Util.parseInt(groupTag.getAttribute("eventID"), -1);
		Group g = new Group(groupID, eventID, area);

		// case: not nested underneath another block
		if(rootAncestor == null)
		{
			rootAncestor = EditArea.getTopAncestor(wrapper);
		}
		
		NodeList itemList = groupTag.getChildNodes();
		Element blockTag;
		
		for(int i = 0; i < itemList.getLength(); i++)
		{
			// Only element children become blocks, so text and whitespace nodes between tags are
			// skipped. A tag that fails to build is logged and left out, so the group can end up
			// with fewer blocks than tags.
			if(itemList.item(i) instanceof Element)
			{
				blockTag = (Element) itemList.item(i);
				
				Block b = Block.fromXML(blockTag, area, null, rootAncestor, headless, varE);
				
				if (b == null)
				{
					log.error("Couldn't create block from xml tag: " + blockTag.getTagName());
				}
				
				else
				{
					g.insertBlockAtBottom(b);
					area.refreshElement(b);
				}
			}
		}
		
		return g;
	}

	public int getID() 
	{
		return ID;
	}

	public void setID(int ID) 
	{
		this.ID = ID;
	}
	
	public int getEventID()
	{
		return eventID;
	}
	
	public void setEventID(int eventID)
	{
		this.eventID = eventID;
	}

	public int getNumBlocks()
	{
		return blocks.size();
	}

	public Block getFirst()
	{
		// Returns null instead of throwing when the group is empty; getLast does the same.
		try 
		{
			return blocks.get(0);
		} 
        
		catch (IndexOutOfBoundsException ex) 
		{
			return null;
		}
	}

	public Block getLast()
	{
		try 
		{
			return blocks.get(blocks.size() - 1);
		} 
        
		catch (IndexOutOfBoundsException e) 
		{
			return null;
		}
	}

	public boolean isFirst(Block b)
	{
		// Compares by identity. On an empty group, isFirst(null) is true because getFirst returns
		// null.
		return getFirst() == b;
	}

	public boolean isLast(Block b)
	{
		return getLast() == b;
	}

	public Block get(int i)
	{
		return blocks.get(i);
	}

	public int indexOf(Block b)
	{
		return blocks.indexOf(b);
	}

	public void insertBlockAtTop(Block b)
	{
		insertBlockAt(b, 0);
	}

	public void insertBlockAtBottom(Block b)
	{
		insertBlockAt(b, blocks.size());
	}

	private void insertBlockAt(Block b, int i)
	{
		// A null block is logged and ignored, so the list does not change. Otherwise the parent
		// group is set before the block is added.
		if(b == null)
		{
			log.warn("Trying to place a block that doesn't exist. Ignoring but could indicate a problem.");
		}
		
		else
		{
			b.setParentGroup(this);
			blocks.add(i, b);
		}
	}
	
	public void combineAt(Group g, int position)
	{
		// Inserts g's blocks from last to first at the same index, which keeps their original
		// order. For g = [A,B,C] at position 1 of [X,Y]: C gives [X,C,Y], B gives [X,B,C,Y], then
		// A gives [X,A,B,C,Y].
		for(int i = g.getNumBlocks() - 1; i >= 0; i--)
		{
			insertBlockAt(g.get(i), position);
		}
		
		// After its blocks have moved here, g is emptied and removed from the edit area's group
		// registry.
		g.removeAllBlocks();

		if(editor != null)
		{
			editor.removeGroup(g.getID());
		}
	}
	
	public void combineAtTop(Group g)
	{
		combineAt(g, 0);
	}
	
	public void combineAtBottom(Group g)
	{
		combineAt(g, blocks.size());
	}

	public void removeBlockAt(int i)
	{
		blocks.remove(i);
	}

	public void removeBlock(Block b)
	{
		b.setParentGroup(null);
		blocks.remove(b);
	}

	public void removeAllBlocks()
	{
		blocks.clear();
	}
	
	public void removeAllBlocksOfType(String tag)
	{
		// Removals are collected during the scan and applied afterwards so the index loop is not
		// disturbed. A block is taken out when its own removeAllBlocksOfType returns true.
		ArrayList<Block> toRemove = new ArrayList<Block>();
		
		for(int i = 0; i < blocks.size(); i++)
		{
			Block b = blocks.get(i);
			boolean wasRemoved = b.removeAllBlocksOfType(tag);
			
			if(wasRemoved)
			{
				toRemove.add(b);
			}
		}
		
		for(Block b : toRemove)
		{
			blocks.remove(b);
		}
	}

	public void deleteAll() 
	{
		// Child groups of wrappers are cleared first, depth first, and then each block is removed
		// from the edit area. The list itself is not emptied, and the area is refreshed once at
		// the end.
		for(int i = 0; i < blocks.size(); i++)
		{
			Block curr = blocks.get(i);
			
			if(curr.isWrapper())
			{
				curr.getChildGroup().deleteAll();
			}
			
			if(editor != null)
			{
				editor.removeElement(curr, false);
			}
		}
		
		if(editor != null)
		{
			if (getID() != -1)
			{
				editor.removeGroup(getID());
			}
			
			editor.refreshAllGroups();
			editor.repaint();
		}
	}
	
	public Group duplicate(Block parentBlock, boolean addToTop, boolean addToArea)
	{
		Group newGroup;
		
		// With an edit area, the copy comes from createGroup(addToArea); without one, it is a
		// detached group with ID -1.
		if (editor != null)
		{
			newGroup = editor.createGroup(addToArea);
		}
		
		else
		{
			newGroup = new Group(-1, -1, null);
		}
		
		if(parentBlock != null)
		{
			newGroup.mountToWrapper(parentBlock);
		}
		
		for(int i = 0; i < blocks.size(); i++)
		{
			Block curr = blocks.get(i);
			
			// With addToArea false, every block is copied. The snippet check applies only when the
			// copies go into the area.
			int snippetID = curr.getSnippetIDForAttributeBlock();
			
			// don't clone blocks that are nested through an attribute holder of a different Snippet
			if(!addToArea || snippetID == -1 || curr.getEditArea().getSnippet().getID() == snippetID)
			{
				curr = curr.clone(addToArea);			
				curr.expand(null, null, 0);
				newGroup.insertBlockAtBottom(curr);
			}
		}
		
		if(editor != null)
		{
			// The copy is added as a top-level group only when both flags are set and this group
			// is registered, that is, its ID is not -1.
			if (addToArea && addToTop && getID() != -1)
			{
				editor.addGroup(newGroup);
			}
			
			editor.refreshAllGroups();
			editor.repaint();
		}

		return newGroup;
	}

	public Group split(Block block)
	{
		Group newGroup;
		
		if (editor != null)
		{
			newGroup = editor.createGroup(true);
		}
		
		else
		{
			newGroup = new Group(-1, -1, null);
		}	
		
		// Moves the given block and every block below it into a new group in the same order, while
		// the blocks above it stay here.
		boolean startSplit = false;
		int splitIndex = 0;
		
		for(int i = 0; i < blocks.size(); i++)
		{
			Block curr = blocks.get(i);
			
			if(curr == block)
			{
				startSplit = true;
				splitIndex = i;
			}
			if(startSplit)
			{
				newGroup.insertBlockAtBottom(curr);
			}
		}
		
		// For [A,B,C,D] split at C: splitIndex is 2 and numTimes is 4-2=2, so two removals at
		// index 2 leave [A,B], and [C,D] is returned.
		int numTimes = blocks.size() - splitIndex;
		
		for(int i = 0; i < numTimes; i++)
		{
			blocks.remove(splitIndex);
		}
		
		return newGroup;
	}
	
	public Group extract(Block block)
	{
		Group newGroup;
		
		if (editor != null)
		{
			newGroup = editor.createGroup(true);
		}
		
		else
		{
			newGroup = new Group(-1, -1, null);
		}	
		
		// Counts the blocks above the given one, so that only that block moves to the new group
		// and its neighbours here close the gap.
		int splitIndex = 0;
		
		for(int i = 0; i < blocks.size(); i++)
		{
			Block curr = blocks.get(i);
			
			if(curr == block)
			{
				newGroup.insertBlockAtBottom(curr);
				break;
			}
			
			else
			{
				splitIndex++;
			}
		}
		
		blocks.remove(splitIndex);
		
		return newGroup;
	}

	public int getPreferredHeight()
	{
		// Each wrapper counts one pixel less because the next block overlaps its bottom edge, and
		// one pixel is added at the end. Heights 20, wrapper 50 and 20 give 20+49+20+1 = 90.
		int sum = 0;
		
		for(int i = 0; i < blocks.size(); i++) 
		{
			Block b = blocks.get(i);
			
			sum += b.getPreferredHeight();
			
			if(b.isWrapper())
			{
				sum--;
			}
		}
		
		//b/c wrappers have an inset of -1:
		return sum + 1;
	}

	public int getPreferredWidth() 
	{
		// Width of the widest block; 0 for an empty group.
		int best = 0;
		
		for (int i = 0; i < blocks.size(); i++)
		{
			Block b = blocks.get(i);
			best = Math.max(best, b.getPreferredSize().width);
		}
		
		return best;
	}
	
	// Recursively determines if this group of blocks is nested under a 'source' group
	// or if it is located in its own territory (e.g., the bin).
	public Group getAncestralGroup()
	{
		// Climbs through each wrapper's parent group until it reaches a group without a wrapper,
		// so every wrapper on the way must have a parent group.
		if(parentWrapper == null)
		{
			return this;
		}
		
		else
		{
			return parentWrapper.getParentGroup().getAncestralGroup();
		}
	}
	
	public void refreshAncestralGroup()
	{
		getAncestralGroup().refreshPositions();
	}

	// recursively refresh the positions of the groups/blocks at the topmost brace of the nesting
	public void refreshPositions()
	{
		// Resets every wrapper brace above the first block and places that block under its
		// wrapper, then lays out the rest of the chain. An empty child group still resets its
		// wrapper's brace.
		if(!blocks.isEmpty())
		{
			refreshParentWrapperSize(blocks.get(0));
			refreshBlock(blocks.get(0));
		}
		
		else
		{
			Block parent = this.getWrapper();
			
			if(parent != null)
			{
				parent.resetBraceHeight();
				refreshParentWrapperSize(parent);
			}
			
			else
			{
				log.debug("refreshPositions(): This group lacks a parent: " + getID() + " (Ignore)");
			}
		}
		
		// Nesting 0, so a block that follows a wrapper keeps the wrapper's x.
		refreshPositions(0);
	}
	
	public static void refreshParentWrapperSize(Block block)
	{
		// Walks upward, resetting the brace of the wrapper that holds the block, then that
		// wrapper's own wrapper, and so on, so inner braces are reset before outer ones.
		Group parentGroup = block.getParentGroup();
		
		if(block.hasParentGroup() && parentGroup.hasWrapper())
		{
			Block parent = parentGroup.getWrapper();
			parent.resetBraceHeight();

			refreshParentWrapperSize(parent);
		}
	}
	
	public void refreshBlock(Block block)
	{
		Group parentGroup = block.getParentGroup();
		
		if(block.hasParentGroup() && parentGroup.hasWrapper())
		{
			Block prev = parentGroup.getWrapper();
			// Needs a non-null editor. The block is placed WRAPPER_INDENT to the right of the
			// wrapper and directly below its preferred-size height.
			editor.moveElement(block, prev.getX() + WRAPPER_INDENT, prev.getY() + prev.getPreferredSize().height);		
		}
		
		if(block.isWrapper())
		{
			block.refreshChildGroup();
		}
	}
	
	public void refreshPositions(int nesting)
	{	
		for(int i = 1; i < blocks.size(); i++)
		{
			Block prev = blocks.get(i - 1);
			Block curr = blocks.get(i);
			
			if(prev.isWrapper())
			{
				// The block after a wrapper moves one pixel up into the wrapper's bottom edge,
				// which matches the -1 per wrapper in getPreferredHeight.
				editor.moveElement(curr, prev.getX() + (nesting * WRAPPER_INDENT), prev.getY() + prev.getPreferredHeight() - 1);	
				//NOTE: once again, there's the -1
			}
			
			else
			{
				// Plain blocks stack flush: a previous block at y=100 with height 24 puts the
				// current one at y=124.
				editor.moveElement(curr, prev.getX(), prev.getY() + prev.getPreferredSize().height);
			}
			
			if(curr.isWrapper())
			{
				// Called after the wrapper has been moved, so its child group is refreshed from
				// the wrapper's new position.
				curr.refreshChildGroup();
			}
		}
	}

	public void changeEditArea(EditArea newArea)
	{
		editor = newArea;
		
		if(editor != null)
		{
			// The event ID follows the new area, and a null area resets it to -1. Blocks get the
			// new area through their own setEditArea.
			eventID = editor.getEventID();
		}
		
		else
		{
			eventID = -1;
		}
		
		for(Block b : blocks)
		{
			b.setEditArea(newArea);
		}
	}

	public void moveToFront()
	{
		for(int i = 0; i < blocks.size(); i++)
		{
			Block b = blocks.get(i);
			
			if(b.isWrapper())
			{
				b.getChildGroup().moveToFront();
			}
		}
	}

	public void close()
	{
		// Drops the wrapper, the block list and the editor, so close must be the last call; any
		// later method that reads blocks throws a NullPointerException.
		parentWrapper = null;
		blocks = null;
		editor = null;
	}
}

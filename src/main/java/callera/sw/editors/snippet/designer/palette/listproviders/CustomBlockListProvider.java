/*
 * Builds a palette section that lists the custom blocks of every loaded snippet, each group under
 * a header naming its snippet. open attaches the single shared section to each snippet's
 * custom-block map and a listener to the snippet list, then fills the section; close detaches both
 * and empties it. Any change to a watched custom-block map rebuilds the whole list.
 */
package callera.sw.editors.snippet.designer.palette.listproviders;

import java.util.ArrayList;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.palette.tree.BlockDefNode;
import callera.sw.editors.snippet.designer.palette.tree.BlockListProvider;
import callera.sw.editors.snippet.designer.palette.tree.HeaderNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.util.NotifierHashMap;

public class CustomBlockListProvider implements BlockListProvider
{
	/**
	 * Created once and returned for every context, so all palettes using this provider share it.
	 */
	private final CustomBlockSection section;
	
	public CustomBlockListProvider()
	{
		section = new CustomBlockSection();
	}
	
	@Override
	public SectionNode getPaletteSection(ContextSet context) 
	{
		return section;
	}

	@Override
	public void blockCreated(Block b, Definition definition) { }

	class CustomBlockSection extends SectionNode implements NotifierHashMap.Listener<CustomBlock>
	{
		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<CustomBlock> event) 
		{
			refresh();
		}
		
		public void refresh()
		{
			ArrayList<TreeNode> list = new ArrayList<TreeNode>();

			for(ISnippet snip : Game.getGame().getSnippets())
			{
				// Snippets without custom blocks get no header.
				if(snip.getCustomBlocks().isEmpty())
				{
					continue;
				}

				list.add(new HeaderNode(snip.getName()));

				for(CustomBlock cb : snip.getCustomBlocks().values())
				{
					list.add(new BlockDefNode(cb.getSpec()));
				}
			}

			replace(list);
		}
	}
	
	private final NotifierHashMap.Listener<ISnippet> snippetListener = new NotifierHashMap.Listener<ISnippet>() 
	{
		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<ISnippet> event) 
		{
			switch(event.type)
			{
				case VALUE_ADDED:
				// On add only the listener is attached; the list is rebuilt when a watched map
				// next changes or on another refresh.
				event.value.getCustomBlocks().addListener(section);
				break;
				case VALUE_REMOVED:
				// On removal the listener is detached and the list is rebuilt from the snippets
				// that remain.
				event.value.getCustomBlocks().removeListener(section);
				section.refresh();
				break;
				default:
				break;
			}
		}		
	};

	@Override
	public void open() 
	{		
		for(ISnippet snippet : Game.getGame().getSnippets())
		{
			snippet.getCustomBlocks().addListener(section);
		}
		
		// The loop above covers existing snippets; this listener attaches the section to snippets
		// added later.
		Game.getGame().getSnippetList().addListener(snippetListener);
		section.refresh();
	}

	@Override
	public void close() 
	{
		for(ISnippet snippet : Game.getGame().getSnippets())
		{
			snippet.getCustomBlocks().removeListener(section);
		}			
		
		Game.getGame().getSnippetList().removeListener(snippetListener);
		section.clear();
	}
}

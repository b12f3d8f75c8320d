/*
 * Builds one shared palette section listing extension blocks from two sources: the definition maps
 * DefinitionParser keeps per engine-extension key, and the design-mode blocks of each active
 * extension. Each group gets a header with the extension's name and lists only non-hidden
 * definitions. open attaches the section to every inner map, fills it, and then registers
 * defMapListener and extMapListener on the outer maps so that groups added or removed later are
 * tracked; close undoes this. A change in any watched map rebuilds the whole list.
 */
package callera.sw.editors.snippet.designer.palette.listproviders;

import java.util.ArrayList;
import java.util.TreeMap;

import callera.sw.SW;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.DefinitionParser;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.palette.tree.BlockDefNode;
import callera.sw.editors.snippet.designer.palette.tree.BlockListProvider;
import callera.sw.editors.snippet.designer.palette.tree.HeaderNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.ext.BaseExtension;
import callera.sw.util.NotifierHashMap;

public class ExtensionBlockListProvider implements BlockListProvider 
{
	private final ExtensionBlockSection section;
	
	public ExtensionBlockListProvider()
	{
		section = new ExtensionBlockSection();
	}
	
	@Override
	public SectionNode getPaletteSection(ContextSet context) 
	{
		return section;
	}

	@Override
	public void blockCreated(Block b, Definition definition) { }

	class ExtensionBlockSection extends SectionNode implements NotifierHashMap.Listener<Definition>
	{
		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<Definition> event) 
		{
			refresh();
		}
		
		public void refresh()
		{
			ArrayList<TreeNode> list = new ArrayList<TreeNode>();

			TreeMap<String, EngineExtension> extensions = SW.get().getEngineExtensionManager().getExtensions();
			
			for(String key : DefinitionParser.getExtensionBlocks().keySet())
			{
				// The header name is looked up in the engine-extension manager under the same key
				// as the definition map.
				list.add(new HeaderNode(extensions.get(key).getName()));

				Definitions.DefinitionMap defs = DefinitionParser.getExtensionBlocks().get(key);
				
				for(Definition def : defs.values())
				{
					// Hidden definitions are left out, but their extension still gets its header
					// even when none of its blocks are shown.
					if(!def.hidden)
					{
						list.add(new BlockDefNode(def));
					}
				}
			}
			
			// Design mode blocks of the active extensions
			for(BaseExtension ext : SW.get().getExtensionManager().getActiveExtensions().values())
			{
				Definitions.DefinitionMap defs = ext.getDesignModeBlocks();
				
				// Extensions without design-mode blocks get neither a header nor entries.
				if(defs != null)
				{
					list.add(new HeaderNode(ext.getManifest().name));
					
					for(Definition def : defs.values())
					{
						if(!def.hidden)
						{
							list.add(new BlockDefNode(def));
						}
					}
				}
			}

			replace(list);
		}
	}
	
	/**
	 * Keeps the section's listener on each per-key definition map as keys come and go, and
	 * rebuilds after every event, including event types it otherwise ignores.
	 */
	NotifierHashMap.Listener<Definitions.DefinitionMap> defMapListener = new NotifierHashMap.Listener<Definitions.DefinitionMap>()
	{
		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<Definitions.DefinitionMap> event) 
		{
			switch(event.type)
			{
				case VALUE_ADDED:
				event.value.addListener(section);
				break;
				case VALUE_REMOVED:
				event.value.removeListener(section);
				break;
				default:
				break;
			}
			
			section.refresh();
		}		
	};
	
	/**
	 * Does the same for active extensions, attaching to or detaching from the design-mode map when
	 * one exists, then rebuilds.
	 */
	NotifierHashMap.Listener<BaseExtension> extMapListener = new NotifierHashMap.Listener<BaseExtension>()
	{
		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<BaseExtension> event) 
		{
			switch(event.type)
			{
				case VALUE_ADDED:
				if(event.value.getDesignModeBlocks() != null)
				{
					event.value.getDesignModeBlocks().addListener(section);
				}
				break;
				case VALUE_REMOVED:
				if(event.value.getDesignModeBlocks() != null)
				{
					event.value.getDesignModeBlocks().removeListener(section);
				}
				break;
				default:
				break;
			}
			
			section.refresh();
		}		
	};

	@Override
	public void open() 
	{		
		for(Definitions.DefinitionMap map : DefinitionParser.getExtensionBlocks().values())
		{
			map.addListener(section);
		}
		
		for(BaseExtension ext : SW.get().getExtensionManager().getActiveExtensions().values())
		{
			if(ext.getDesignModeBlocks() != null)
			{
				ext.getDesignModeBlocks().addListener(section);
			}
		}
		
		// Filled from the current maps; later changes reach the section through the listeners
		// registered next.
		section.refresh();

		DefinitionParser.getExtensionBlocks().addListener(defMapListener);
		SW.get().getExtensionManager().getActiveExtensions().addListener(extMapListener);
	}

	@Override
	public void close() 
	{
		// The section is emptied first, then the listeners are removed from each map present at
		// this point.
		section.clear();

		for(Definitions.DefinitionMap map : DefinitionParser.getExtensionBlocks().values())
		{
			map.removeListener(section);
		}
		
		for(BaseExtension ext : SW.get().getExtensionManager().getActiveExtensions().values())
		{
			if(ext.getDesignModeBlocks() != null)
			{
				ext.getDesignModeBlocks().removeListener(section);
			}
		}
		
		DefinitionParser.getExtensionBlocks().removeListener(defMapListener);
		SW.get().getExtensionManager().getActiveExtensions().removeListener(extMapListener);
	}
}

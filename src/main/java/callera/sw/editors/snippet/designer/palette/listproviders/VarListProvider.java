/*
 * Supplies palette sections of variable get or set blocks, one section per behavior ID, kept in a
 * map and created on first request. Each section listens to the matching get or set definition map
 * in Definitions and rebuilds itself on every change, grouping blocks by attribute type under a
 * header for each type. blockCreated sets a block's tooltip from the variable's display name,
 * using IDs read from the definition tag. close detaches every section and clears the map, so the
 * next request builds fresh sections.
 */
package callera.sw.editors.snippet.designer.palette.listproviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Context;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.palette.Palette;
import callera.sw.editors.snippet.designer.palette.tree.BlockDefNode;
import callera.sw.editors.snippet.designer.palette.tree.BlockListProvider;
import callera.sw.editors.snippet.designer.palette.tree.LabelNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.loc.LanguagePack;
import callera.sw.util.NotifierHashMap;

public class VarListProvider implements BlockListProvider
{
	private static final Logger log = Logger.getLogger(VarListProvider.class);
	private static final LanguagePack lang = LanguagePack.get();
	
    /**
     * Chosen once for the whole provider; it decides which definition map every section reads and
     * how each block is matched to a type.
     */
    private final Palette.VariableAccess access;
    private final HashMap<Integer, VarListSection> sections;
	
	public VarListProvider(Palette.VariableAccess access)
	{
		this.access = access;
		this.sections = new HashMap<Integer, VarListSection>();
	}
	
	@Override
	public SectionNode getPaletteSection(ContextSet contextSet) 
	{
		// -1 marks a context set with no behavior context; it gets a section holding only an
		// explanatory label.
		int modelID = -1;
		
		// The first behavior context found decides; later ones are ignored.
		for(Context c : contextSet)
		{
			if(c.isBehavior())
			{
				modelID = c.getBehaviorID();
				break;
			}
		}
		
		if(!sections.containsKey(modelID))
		{
			sections.put(modelID, new VarListSection(modelID));
		}
		
		return sections.get(modelID);
	}

	@Override
	public void blockCreated(Block b, Definition def) 
	{
		try
		{
			// Hyphen-separated parts: the third is the behavior ID and the fourth the variable ID,
			// so a tag x-y-12-3 gives model 12 and variable 3. Only a non-numeric part is caught
			// and logged.
			String[] parts = def.tag.split("-");
			int modelID = Integer.parseInt(parts[2]);
			int varID = Integer.parseInt(parts[3]);
			// The display name is stored on the definition as well as on the block.
			def.tooltip = Game.getGame().getSnippetList().get(modelID).getVariables().get(varID).getDisplayName();
			b.setToolTipText(def.tooltip);
		}
		
		catch(NumberFormatException e)
		{
			log.warn("Could not load custom attribute blocks (" + def.tag + ").", e);
		}
	}
	
	class VarListSection extends SectionNode implements NotifierHashMap.Listener<Definition>
	{
		private final int modelID;
		
		public VarListSection(int modelID)
		{
			this.modelID = modelID;
			
			// For -1 no listener is attached and refresh never runs, so the label stays the only
			// child.
			if(modelID == -1)
			{
				addItem(0, new LabelNode("Cannot access behavior attributes from the current event."));
			}

			else
			{
				switch (access)
				{
				case GET:
					Definitions.get().getVariableGetBlocks(modelID).addListener(this);
					break;
				case SET:
					Definitions.get().getVariableSetBlocks(modelID).addListener(this);
					break;
				}

				refresh();
			}
		}

		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<Definition> event) 
		{
			refresh();
		}		
		
		public void refresh()
		{
			ArrayList<TreeNode> newNodeList = new ArrayList<TreeNode>();
			HashMap<AttributeType, ArrayList<Definition>> blocks = new HashMap<AttributeType, ArrayList<Definition>>();

			// Every AttributeType gets a list, possibly empty; empty lists are skipped when the
			// nodes are built.
			for(AttributeType type : AttributeType.values())
			{
				ArrayList<Definition> list = new ArrayList<Definition>();

				switch (access)
				{
				case GET:
					for(Definition def : Definitions.get().getVariableGetBlocks(modelID).values())
					{
						if(def.returnType == type)
						{
							list.add(def);
						}
					}
					break;
				case SET:
					for(Definition def : Definitions.get().getVariableSetBlocks(modelID).values())
					{
						// Set blocks are grouped by the type of their first field, get blocks by
						// their return type.
						if(def.fields[0] == type)
						{
							list.add(def);
						}
					}
					break;
				}

				blocks.put(type, list);
			}

			List<AttributeType> types = new ArrayList<AttributeType>(blocks.size());
			types.addAll(blocks.keySet());

			// sort types
			Collections.sort(types, new Comparator<AttributeType>()
			{
				@Override
				public int compare(AttributeType a, AttributeType b)
				{
					// Types are ordered by their localized names, so the order follows the active
					// language pack rather than the enum order.
					String nameA = lang.get("cat.variables.type." + a.toString().toLowerCase(Locale.ENGLISH));
					String nameB = lang.get("cat.variables.type." + b.toString().toLowerCase(Locale.ENGLISH));

					return(nameA.compareToIgnoreCase(nameB));
				}
			});

			// iterate sorted AttributeType list
			for(AttributeType type : types)
			{
				// don't add type header if the list is empty
				if(blocks.get(type).isEmpty())
				{
					continue;
				}

				// sort attribute blocks alphabetically for each type
				Collections.sort(blocks.get(type), new Comparator<Definition>()
				{
					@Override
					public int compare(Definition a, Definition b) 
					{
						// Within a type, blocks are ordered case-insensitively by their GUI
						// template text.
						return a.guiTemplate.compareToIgnoreCase(b.guiTemplate);
					}
				});

				newNodeList.add(Palette.getBlockHeaderForType(type, access));

				for(Definition d : blocks.get(type))
				{
					newNodeList.add(new BlockDefNode(d));
				}
			}

			this.replace(newNodeList);
		}	
	}
	
	@Override
	public void open() { }

	@Override
	public void close() 
	{
		for(VarListSection section : sections.values())
		{
			switch(access)
			{
			case GET:
				Definitions.get().getVariableGetBlocks(section.modelID).removeListener(section);
				break;
			case SET:
				Definitions.get().getVariableSetBlocks(section.modelID).removeListener(section);
				break;
			}

			section.clear();
		}

		// With the map empty, getPaletteSection creates new sections, which register their
		// listeners again.
		sections.clear();
	}
}

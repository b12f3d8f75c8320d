package callera.sw.editors.snippet.designer.palette.tree;

import java.util.ArrayList;
import java.util.HashMap;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.palette.Palette;
import callera.sw.editors.snippet.designer.palette.listproviders.CustomBlockListProvider;
import callera.sw.editors.snippet.designer.palette.listproviders.ExtensionBlockListProvider;
import callera.sw.editors.snippet.designer.palette.listproviders.VarListProvider;
import callera.sw.util.NotifierHashMap;

/**
 * The providers of the palette's changing block lists, by the source name palette.xml gives them
 * ("list" elements). They are registered as a game opens and closed with it.
 */
public class BlockListRegister
{
	private final HashMap<String, BlockListProvider> providers = new HashMap<String, BlockListProvider>();

	public BlockListProvider getProvider(String source)
	{
		return providers.get(source);
	}

	public void registerProvider(String source, BlockListProvider provider)
	{
		if(providers.containsKey(source))
		{
			providers.remove(source).close();
		}

		providers.put(source, provider);
		provider.open();
	}

	/**
	 * The getters and setters of the behaviour's own attributes.
	 */
	public void registerAttributeProviders()
	{
		registerProvider("attributes-get", new VarListProvider(Palette.VariableAccess.GET));
		registerProvider("attributes-set", new VarListProvider(Palette.VariableAccess.SET));
	}

	/**
	 * The getters and setters of the game attributes, made here for every attribute of the game.
	 */
	public void registerGameAttributeProviders()
	{
		for(GameAttribute a : Game.getGame().getAttributes().values())
		{
			SnippetDesigner.createGameVarGetter(a);
			SnippetDesigner.createGameVarSetter(a);
		}

		registerProvider("game-attributes-get", new GameAttributeProvider(Definitions.get().getVariableGetGameBlocks()));
		registerProvider("game-attributes-set", new GameAttributeProvider(Definitions.get().getVariableSetGameBlocks()));
	}

	/**
	 * The custom blocks of the game's behaviours and the blocks of its extensions.
	 */
	public void registerCustomExtensionProviders()
	{
		registerProvider("custom-blocks", new CustomBlockListProvider());
		registerProvider("extension-blocks", new ExtensionBlockListProvider());
	}

	public void unregisterAllProviders()
	{
		for(BlockListProvider p : providers.values())
		{
			p.close();
		}

		providers.clear();
	}

	/**
	 * The game attribute blocks of one map, by their text.
	 */
	private static final class GameAttributeProvider extends SectionNode implements BlockListProvider, NotifierHashMap.Listener<Definition>
	{
		private final Definitions.DefinitionMap map;

		GameAttributeProvider(Definitions.DefinitionMap map)
		{
			this.map = map;
		}

		@Override
		public SectionNode getPaletteSection(ContextSet context)
		{
			return this;
		}

		@Override
		public void blockCreated(Block b, Definition def)
		{
		}

		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<Definition> event)
		{
			refresh();
		}

		private void refresh()
		{
			ArrayList<Definition> defs = new ArrayList<Definition>(map.values());
			defs.sort(Definition.guiTemplateComparator);
			ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();

			for(Definition d : defs)
			{
				nodes.add(new BlockDefNode(d));
			}

			replace(nodes);
		}

		@Override
		public void open()
		{
			map.addListener(this);
			refresh();
		}

		@Override
		public void close()
		{
			map.removeListener(this);
			clear();
		}
	}
}

package callera.sw.data;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.editors.snippet.designer.Definition;

/**
 * A block that a behaviour defines for itself ("custom block"). Using it sends the message named
 * by messageName, which the behaviour's "when this hears" receiver answers. The spec is the block
 * as the palette shows it; its tag is "custom-" followed by this resource's ID.
 */
public final class CustomBlock extends Resource
{
	private Definition spec;
	private String messageName;
	private boolean global;
	
	private ISnippet parentSnippet;
	/** -1 for none. Looked up once the behaviours are loaded, when only the ID was read. */
	private int parentSnippetID;
	
	public CustomBlock(Reference r, String name, String desc, Definition spec, String messageName, boolean global, int parentSnippetID)
	{
		super(name, desc, r);
		this.spec = spec;
		this.messageName = messageName;
		this.global = global;
		this.parentSnippetID = parentSnippetID;
	}
	
	public Definition getSpec()
	{
		return spec;
	}
	
	public String getMessageName()
	{
		return messageName;
	}
	
	/**
	 * A global block can be used by every behaviour, not only the one that defines it.
	 */
	public boolean isGlobal()
	{
		return global;
	}
	
	public ISnippet getParentSnippet()
	{
		if(parentSnippet == null && parentSnippetID >= 0)
		{
			parentSnippet = Game.getGame().getSnippetList().get(parentSnippetID);
		}
		
		return parentSnippet;
	}
	
	public void setParentSnippet(ISnippet parentSnippet)
	{
		this.parentSnippet = parentSnippet;
		parentSnippetID = parentSnippet == null ? -1 : parentSnippet.getID();
	}
	
	public boolean hasParentSnippet()
	{
		return getParentSnippet() != null;
	}
	
	@Override
	public CustomBlock copy()
	{
		CustomBlock b = new CustomBlock(getReferenceCopy(), getName(), getDescription(), spec, messageName, global, parentSnippetID);
		b.parentSnippet = parentSnippet;
		return b;
	}
	
	@Override
	public void setTo(AbstractResource r)
	{
		CustomBlock b = (CustomBlock) r;
		setName(b.getName());
		setDescription(b.getDescription());
		spec = b.spec;
		messageName = b.messageName;
		global = b.global;
		parentSnippet = b.parentSnippet;
		parentSnippetID = b.parentSnippetID;
	}
}

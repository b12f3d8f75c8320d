/*
 * Holds the editor-side model of a snippet: its identity, class and package names, type, scene
 * binding, draw and update order, and ID-keyed maps of variables, custom blocks, receiver
 * definitions and events. The public constructor starts every map empty through the private
 * constructor, which copy() also uses to build a copy with per-entry copies of variables and
 * events but new maps holding the same block and receiver objects. setTo instead points this
 * instance at another snippet's maps. The next* helpers derive fresh keys or order numbers from
 * current map contents, and handleBlocks fills the receiver map from the child elements of an XML
 * element.
 */
package callera.core.engine.snippet;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.loc.LanguagePack;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.Util;

/**
 * In Callera, snippets come in the forms of blocks. One or more
 * code blocks can be linked together into a 'stack' of blocks and placed
 * in a 'snippet.' At runtime, snippets are attached to actor types, scenes,
 * or just along for the ride as 'arbitrary' snippets.
 * 
 * Snippets handle the following duties:
 * -Handling input from the player
 * -Drawing
 * -Handling collisions and other game events
 * 
 * Snippets can have an arbitrary number of variables.
 */
@SuppressWarnings("unchecked")
public class ISnippet implements AbstractResource
{
    /**
     * Where a snippet is attached; isActor, isScene, isArbitrary and the attached-event checks
     * test it, and the name lookups resolve an actor resource for ACTOR and a scene for any other
     * value.
     */
    public static enum SnippetType
    {
        ACTOR,     SCENE,     ARBITRARY
    }
    
    private static final LanguagePack lang = LanguagePack.get();
    
    public static final String DESIGN_SNIPPET_PREFIX = "Design_";
    public static final String ACTOR_EVENTS_PREFIX = "ActorEvents_";
    public static final String SCENE_EVENTS_PREFIX = "SceneEvents_";

    //==========================================================
    //= VARIABLES
    //==========================================================
    
    private int ID;
    private String name;
    private String classname;
    private Image icon;
    
    private boolean designMode;
    private boolean sceneSpecific;
    /**
     * When true, name must carry a numeric entity ID as its second underscore-separated piece,
     * which getDisplayName and getNiceName parse; a name like "ActorEvents_12" yields 12.
     */
    private boolean attachedEvent;
    private int sceneID;
    private String userData;
    private SnippetType type;
    
    private int category;
    private String description;
    
    private int drawOrder;
    private int updateOrder;
    
    private Folder folder;
    
	/**
	 * Each of these maps is keyed by the ID of the entry it holds; addCustomBlock,
	 * addCustomReceiver and handleBlocks replace any entry already stored under the same ID.
	 */
	private NotifierHashMap<Integer, CustomBlock> customBlocks;
	private HashMap<Integer, Definition> receivers;
	private HashMap<Integer, BehaviorEvent> events;
	
	private boolean shared;
	private boolean downloaded;
	
	private int version = 0;
	private int onlineID = -1;
	
    private boolean arbitraryMode;
    private String packageName;
    private boolean isDrawable;
    private boolean handleCollision;    
    
    private boolean enabled = true;
    private boolean visible = true;

    /**
     * Keyed by variable ID; an entry may use THIS_ACTOR_ID, which nextVarID skips when picking a
     * new key.
     */
    private HashMap<Integer, IVariable> variables;
    
    //==========================================================
    //= CONSTRUCTOR
    //==========================================================
    
    public ISnippet(int ID, String name, String classname, int category, String description, boolean shared, int onlineID, int drawOrder, SnippetType type, boolean sceneSpecific, int sceneID, boolean designMode, boolean arbitraryMode, String pkgName)
    {
    	// Passes handleCollision as false and fresh empty maps, so each snippet built here owns
    	// its own collections.
    	this(ID, category, description, shared, onlineID, name, classname, new HashMap<Integer, IVariable>(), false, drawOrder, type, sceneSpecific, sceneID, designMode, arbitraryMode, pkgName, 
    			new NotifierHashMap<Integer, CustomBlock>(), new HashMap<Integer, Definition>(), new HashMap<Integer, BehaviorEvent>());
    }
    
    private ISnippet(int ID, int category, String description, boolean shared, int onlineID, String name, String classname, HashMap<Integer, IVariable> variables, boolean handleCollision, int drawOrder, SnippetType type, boolean sceneSpecific, int sceneID, boolean designMode, boolean arbitraryMode, String packageName, NotifierHashMap<Integer, CustomBlock> customBlocks, HashMap<Integer, Definition> receivers, HashMap<Integer, BehaviorEvent> events)
    {
        this.ID = ID;
        this.name = name;
       
        // Class names under "code." are moved under "scripts.", so "code.Mover" becomes
        // "scripts.Mover"; any other name is kept, and a name already rewritten passes through
        // unchanged when copy() calls this constructor again.
        if(classname.startsWith("code."))
        {
        	classname = "scripts." + classname.substring("code.".length());
        }
        
        this.classname = classname;
        this.category = category;
        this.description = description;
        this.shared = shared;
        this.onlineID = onlineID;
        this.variables = variables;
        this.handleCollision = handleCollision;
        this.drawOrder = drawOrder;
        this.type = type;
        this.sceneSpecific = sceneSpecific;
        this.sceneID = sceneID;
        this.designMode = designMode;
        this.arbitraryMode = arbitraryMode;
        this.packageName = packageName;
        
        this.customBlocks = customBlocks;
        this.receivers = receivers;
        this.events = events;
    }

    /**
     * Casts the argument, so a resource of another class throws ClassCastException. The maps are
     * assigned by reference, so afterwards both snippets share the same variables, custom blocks,
     * receivers and events, and edits through one show in the other. Fields not listed here, such
     * as shared, onlineID, attachedEvent, version, folder and updateOrder, keep their current
     * values.
     */
    public void setTo(AbstractResource s)
    {
    	ISnippet i = (ISnippet) s;
    	
    	ID = i.ID;
        name = i.name;
        classname = i.classname;
        category = i.category;
        description = i.description;
        icon = i.icon;
        variables = i.variables;
        handleCollision = i.handleCollision;
        isDrawable = i.isDrawable;
        drawOrder = i.drawOrder;
        type = i.type;
        sceneSpecific = i.sceneSpecific;
        sceneID = i.sceneID;
        designMode = i.designMode;
        arbitraryMode = i.arbitraryMode;
        userData = i.userData;
        packageName = i.packageName;
        
        customBlocks = i.customBlocks;
        receivers = i.receivers;
        events = i.events;
    }
    
    /**
     * Variables and events get per-entry copies, so editing them in the copy leaves this snippet
     * untouched, while custom blocks and receivers are put into new maps that hold the same
     * objects. Null block, receiver or event maps become empty maps in the copy, but variables
     * must be non-null.
     */
    public ISnippet copy()
    {
    	HashMap<Integer, IVariable> vars = new HashMap<Integer, IVariable>();
    	
        for(Map.Entry<Integer, IVariable> i : variables.entrySet())
        {
            vars.put(i.getKey(), i.getValue().copy());
        }
        
        NotifierHashMap<Integer, CustomBlock> cBlocks = new NotifierHashMap<Integer, CustomBlock>();
        if (customBlocks != null)
        	cBlocks.putAll(customBlocks);
    	
    	HashMap<Integer, Definition> r = new HashMap<Integer, Definition>();
    	if (receivers != null)
    		r.putAll(receivers);
    	
    	HashMap<Integer, BehaviorEvent> e = new HashMap<Integer, BehaviorEvent>();
    	
		if (events != null)
		{
			for(Map.Entry<Integer, BehaviorEvent> i : events.entrySet())
	        {
	            e.put(i.getKey(), i.getValue().directCopy());
	        }
		}
    	
    	// Fields neither passed here nor set below, such as version, downloaded, folder,
    	// isDrawable, updateOrder, enabled and visible, start at their declared defaults in the
    	// copy.
    	ISnippet s = new ISnippet(ID, category, description, shared, onlineID, name, classname, vars, handleCollision, drawOrder, type, sceneSpecific, sceneID, designMode, arbitraryMode, packageName, cBlocks, r, e);
        s.icon = icon;
        s.attachedEvent = attachedEvent;
        s.userData = userData;
        
        return s;
    }
    
    public void setUpdateOrder(int order)
    {
        this.updateOrder = order;
    }
    
    public int getUpdateOrder()
    {
        return updateOrder;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public int getID()
    {
        return ID;
    }
    public void setID(int ID)
    {
        this.ID = ID;
    }
    
    public SnippetType getType()
    {
    	return type;
    }
    
    public boolean isActor()
    {
    	return type == SnippetType.ACTOR;
    }
    
    public boolean isScene()
    {
    	return type == SnippetType.SCENE;
    }
    
    public boolean isArbitrary()
    {
    	return type == SnippetType.ARBITRARY;
    }
    
    public String getName()
    {
        return name;
    }
    public String getClassname()
    {
        return classname;
    }
    
    public String getPackageName()
    {
    	return packageName;
    }
    
    public int getCategory()
    {
        return category;
    }
    
    public Image getIcon()
    {
        return icon;
    }
    public void setIcon(Image img)
    {
        icon = img;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setClassname(String name)
    {
        this.classname = name;
    }
    
    public void setPackageName(String name)
    {
    	this.packageName = name;
    }
    
    public void setCategory(int category)
    {
        this.category = category;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    /**
     * For an attached event, the entity ID is parsed from the second underscore-separated piece of
     * name, so "SceneEvents_4" on a SCENE snippet returns the name of scene 4; a name with no
     * underscore or a non-numeric piece throws. Any other snippet returns name itself.
     */
    public String getDisplayName()
    {
    	if(attachedEvent)
    	{
    		 int entityID = Integer.parseInt(name.split("_")[1]);
    		
             if(isActor())
             {
            	 return Game.getGame().getResource(entityID).getName();
             }
             
             else
            	 return Game.getGame().getScene(entityID).getName();
    	}
    	
    	return name;
    }
    
    /**
     * Does the same ID lookup as getDisplayName but wraps the entity's name in the localized
     * "build.hx.eventsfor" string.
     */
    public String getNiceName()
    {
    	if(attachedEvent)
    	{
    		 int entityID = Integer.parseInt(name.split("_")[1]);
    		
             if(isActor())
             {
            	 return lang.get("build.hx.eventsfor", new String[]{ Game.getGame().getResource(entityID).getName() });
             }
             
             else
            	 return lang.get("build.hx.eventsfor", new String[]{ Game.getGame().getScene(entityID).getName() });
    	}
    	
    	return name;
    }
    
    public void setDrawable(boolean state)
    {
        isDrawable = state;
    }
    
    public boolean isDrawable()
    {
        return isDrawable;
    }
    
    public void setDrawOrder(int order)
    {
        this.drawOrder = order;
    }
    
    public int getDrawOrder()
    {
        return drawOrder;
    }
    
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    
    public boolean getVisible()
    {
        return visible;
    }
    
    /**
     * Returns the highest variable ID plus one, leaving out THIS_ACTOR_ID so the result cannot
     * overflow; IDs 2, 5 and Integer.MAX_VALUE give 6, and an empty map gives 1.
     */
    public int nextVarID()
    {
        int ID = 0;
        
        for(IVariable v : variables.values())
        {
            if(v.getID() != Integer.MAX_VALUE)
            {
                ID = Math.max(v.getID(), ID);
            }
        }
        
        return ID + 1;
    }
    
    /**
     * The name of the snippet.
     */
    public String toString()
    {
        return getName();
    }
    
    public boolean handlesCollisions()
    {
        return handleCollision;
    }
    
    public HashMap<Integer, IVariable> getVariables()
    {
        return variables;
    }
    
    public boolean isSceneSpecific()
    {
    	return sceneSpecific;
    }
    
    public boolean isDesignMode()
    {
    	return designMode;
    }
    
    public String getUserData()
    {
    	return userData;
    }
    
    public void setUserData(String userData)
    {
    	this.userData = userData;
    }
    
    public int getSceneID()
    {
    	return sceneID;
    }
    
    public void setSceneID(int sceneID)
    {
    	this.sceneID = sceneID;
    }
    
    public void setAttachedEvent(boolean attachedEvent)
    {
    	this.attachedEvent = attachedEvent;
    }
    
    public boolean isAttachedEvent()
    {
    	return attachedEvent;
    }
    
    public boolean isAttachedActorEvent()
    {
    	return attachedEvent && type == SnippetType.ACTOR;
    }
    
    public boolean isAttachedSceneEvent()
    {
    	return attachedEvent && type == SnippetType.SCENE;
    }

	/**
	 * Compares the other name with this one, ignoring case, which sorts names in descending order:
	 * this "b" against "a" gives a negative result, so "b" comes first. A null argument returns
	 * -1, placing it after this snippet.
	 */
	@Override
	public int compareTo(AbstractResource o) 
	{
		if (o == null)
			return -1;
		
		return o.toString().compareToIgnoreCase(toString());
	}
	
	public boolean isLocal() 
	{
		return true;
	}
	
	public boolean isLinked() 
	{
		return false;
	}

	
	/**
	 * Snippets have no loading step: load and unload do nothing and hasLoaded always reports true.
	 */
	@Override
	public void load() 
	{

	}
	
	@Override
	public void unload() 
	{

	}
	
	@Override
	public boolean hasLoaded() 
	{
		return true;
	}

	@Override
	public boolean isShared() 
	{
		return shared;
	}
	
	@Override
	public boolean isDownloaded()
	{
		return downloaded;
	}
	
	@Override
	public int getVersion()
	{
		return version;
	}
	
	@Override
	public void setVersion(int version)
	{
		this.version = version;
	}
	
	@Override
	public void markAsShared(boolean shared) 
	{
		this.shared = shared;
	}
	
	@Override
	public void markAsDownloaded(boolean downloaded)
	{
		this.downloaded = downloaded;
	}

	@Override
	public int getOnlineID() 
	{
		return onlineID;
	}
	
	@Override
	public void setOnlineID(int onlineID) 
	{
		this.onlineID = onlineID;
	}

	@Override
	public void setParentFolder(Folder f) 
	{
		folder = f;
	}
	
	@Override
	public Folder getParentFolder() 
	{
		return folder;
	}
	
	public void addCustomBlock(int ID, CustomBlock block)
	{
		customBlocks.put(ID, block);
	}
	
	public NotifierHashMap<Integer, CustomBlock> getCustomBlocks()
	{
		return customBlocks;
	}
	
	public int nextReceiverID()
	{
		return Util.nextID(receivers, 1);
	}
	
	public void addCustomReceiver(int ID, Definition receiver)
	{
		receivers.put(ID, receiver);
	}
	
	public Definition getCustomReceiver(int ID)
	{
		return receivers.get(ID);
	}
	
	public HashMap<Integer, Definition> getCustomReceivers()
	{
		return receivers;
	}
	
	public int nextEventID()
	{
		return Util.nextID(events, 1);
	}
	
	/**
	 * Returns the largest event order plus one, starting from 0, so orders 3 and 7 give 8 and an
	 * empty event map gives 1.
	 */
	public int nextOrder()
	{
		int orderNum = 0;
		
		for(BehaviorEvent e : events.values())
		{
			orderNum = Math.max(orderNum, e.getOrder());
		}
		
		return orderNum + 1;
	}
	
	public HashMap<Integer, BehaviorEvent> getEvents()
	{
		return events;
	}
	
	/**
	 * Sorts a new list with BehaviorEvent.orderComparator, leaving the event map itself untouched.
	 */
	public ArrayList<BehaviorEvent> getSortedEvents()
	{
		ArrayList<BehaviorEvent> sorted = new ArrayList<BehaviorEvent>(events.size());
		
		for(BehaviorEvent e : events.values())
		{
			sorted.add(e);
		}
		
		Collections.sort(sorted, BehaviorEvent.orderComparator);
		
		return sorted;
	}
	
	/**
	 * Matches internal names exactly and case-sensitively, not display names.
	 */
	public boolean containsVar(String varName)
	{
		for(IVariable var : variables.values())
		{
			if(var.getName().equals(varName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	//Handles both normal + mounted blocks
	public void handleBlocks(Element e)
	{ 
		// Each child element becomes one receiver Definition keyed by its "id" attribute and bound
		// to the custom block in "blockID"; a missing or non-numeric attribute throws
		// NumberFormatException partway through, leaving earlier receivers already added.
		NodeList itemList = e.getChildNodes();
		
		for(int i = 0; i < itemList.getLength(); i++)
		{
			// Skips text and other non-element nodes, such as whitespace between tags.
			if(itemList.item(i) instanceof Element)
			{
				Element elt = (Element) itemList.item(i);
				
				// Tags starting with "receiver" are mounted and get "receiver-ID-blockID", any
				// other tag gets "ureceiver-ID-blockID"; id 3 with blockID 12 yields
				// "receiver-3-12".
				boolean isMounted = elt.getTagName().startsWith("receiver");

				int ID = Integer.parseInt(elt.getAttribute("id"));
				int blockID = Integer.parseInt(elt.getAttribute("blockID"));

				Definition def = new Definition(Definition.Category.EVENTS, "doesnt-matter", 
						new AttributeType[]{AttributeType.CODE_BLOCK}, null, null, "event.cmsg", 
						Block.BlockType.EVENT, AttributeType.VOID);
				
				def.ID = ID;
				def.customBlockID = blockID;
				
				if(isMounted)
				{
					def.tag = "receiver-" + def.ID + "-" + def.customBlockID;
				}
				
				else
				{
					def.tag = "ureceiver-" + def.ID + "-" + def.customBlockID;
				}
				
				addCustomReceiver(ID, def);
			}
		}
	}
}

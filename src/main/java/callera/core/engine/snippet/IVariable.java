/*
 * Models a snippet variable whose value is kept in two forms: a string in value and a typed object
 * in realValue. setRealValue stores the typed object and rewrites the string to match, while
 * getRealValue parses the string only when realValue is null and caches what it builds. The
 * constructor without a value fills type defaults through setDefaultValue, and copy passes both
 * forms through the other constructor and setRealValue. compareTo orders variables by their order
 * field, highest first.
 */
package callera.core.engine.snippet;

import java.awt.Color;
import java.util.ArrayList;

import callera.core.api.Animation;
import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.input.IControl;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.util.Util;

/**
 * Represents each variable in a snippet.
 * 
 * Each variable has the following information:
 * -internal name
 * -type
 * -description
 * -data (optional)
 * -value - "real value" is a more user-friendly representation of the
 * value
 */
@SuppressWarnings("unchecked")
public final class IVariable implements Comparable<IVariable>
{	
    public final static AttributeType[] TYPES = 
    { 
       AttributeType.ACTOR,
       AttributeType.ACTORGROUP,
       AttributeType.ACTORTYPE,
       AttributeType.ANIMATION,
       AttributeType.OBJECT,
       AttributeType.BOOLEAN,
       AttributeType.COLOR,
       AttributeType.CONTROL,
       AttributeType.FILTER,
       AttributeType.FONT,
       AttributeType.GAME_ATTRIBUTE,
       AttributeType.IMAGE,
       AttributeType.IMAGE_INSTANCE,
       AttributeType.LIST,
       AttributeType.JOINT,
       AttributeType.MAP,
       AttributeType.NUMBER,
       AttributeType.REGION,
       AttributeType.SCENE,
       AttributeType.SHADER,
       AttributeType.SOUND,
       AttributeType.TEXT	   
    };
    
    /**
     * For an ACTOR variable this string stands in place of a numeric value, and getRealValue
     * leaves it unparsed.
     */
    public final static String THIS_ACTOR = "thisactor";
    public final static String THIS_ACTOR_INTERNAL_NAME = "actor";
    /**
     * Equals Integer.MAX_VALUE, which ISnippet.nextVarID leaves out when computing the next
     * variable ID.
     */
    public final static int THIS_ACTOR_ID = Integer.MAX_VALUE;
    
    private final int ID;
    private String internalName;
    private String displayName;
    private String description;
    private AttributeType type;
    private String value;
    private String dropdownData;
    private int order;
    private boolean isHidden;
    
    /**
     * Cached typed value; null makes getRealValue rebuild it from value on the next call.
     */
    private Object realValue;
    
    public IVariable(int ID, int order, String variableName, String displayName, String desc, AttributeType type, String value, boolean isHidden, String dropdownData)
    {
        this.ID = ID;
        this.order = order;
        this.internalName = variableName;
        this.displayName = displayName;
        this.description = desc;
        this.type = type;
        this.value = value;
        this.isHidden = isHidden;
        this.dropdownData = dropdownData;
    }
    
    public IVariable(int ID, int order, String variableName, String displayName, String desc, AttributeType type, boolean isHidden, String dropdownData) 
    {
        this.ID = ID;
        this.order = order;
        this.internalName = variableName;
        this.displayName = displayName;
        this.description = desc;
        this.type = type;
        this.isHidden = isHidden;
        this.dropdownData = dropdownData;
        
        // No value is given here, so type decides the starting string and typed value.
        setDefaultValue();
    }
    
    private void setDefaultValue()
    {
    	// BOOLEAN starts as "false", INT and NUMBER as "0", TEXT as "", and every other type with
    	// both forms null so getRealValue builds the typed value later.
    	if(type == AttributeType.BOOLEAN)
    	{
    		value = "false";
    		realValue = false;
    	}
    	
    	else if(type == AttributeType.INT || type == AttributeType.NUMBER)
    	{
    		value = "0";
    		// Autoboxes to an Integer even for NUMBER, whereas getRealValue would parse a NUMBER
    		// string into a Float.
    		realValue = 0;
    	}
    	
    	else if(type == AttributeType.TEXT)
    	{
    		value = "";
    		realValue = "";
    	}
    	
    	else
    	{
    	    value = null;
    	    realValue = null;
    	}
    }
    
    /**
     * The typed object is shared with the copy, not duplicated; setRealValue then rewrites value
     * from it, and a null realValue leaves the copied string as it was.
     */
    public IVariable copy()
    {
        IVariable v = new IVariable(ID, order, internalName, displayName, description, type, value, isHidden, dropdownData);
        v.setRealValue(realValue);
        
        return v;
    }
    
    public String getName()
    {
        return internalName;
    }
    
    public int getID()
    {
        return ID;
    }
    
    public AttributeType getType()
    {
        return type;
    }
    
    public String getValue()
    {
        return value;
    }
    
    /**
     * The object is cast according to type, so an object of another class throws
     * ClassCastException. A null argument clears the cached value but keeps the string, so
     * getRealValue later rebuilds from that string.
     */
    public void setRealValue(Object realValue)
    {
    	this.realValue = realValue;
    
    	if(realValue == null)
    		return;
    	
    	//Keep the string form of the value in sync with the real value
    	if(type == AttributeType.COLOR)
    	{
    		Color c = (Color) realValue;
    		
    		// Written as red, green, blue, alpha; opaque orange with red 255, green 128, blue 0
    		// becomes "255,128,0,255".
    		value = c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
    	}
    	
    	else if(type == AttributeType.SOUND || type == AttributeType.ACTORTYPE || type == AttributeType.FONT)
    	{
    		Resource r = (Resource) realValue;
    		// Resource types store the string form of a reference copy, which getRealValue turns
    		// back into a resource through Reference.createReference and a lookup by ID.
    		value = r.getReferenceCopy().toString();
    	}
    	
    	else if(type == AttributeType.SCENE)
    	{
    		SceneModel s = (callera.core.lib.scene.SceneModel) realValue;
    		value = String.valueOf(s.getID());
    	}
    	
    	else if(type == AttributeType.ACTORGROUP)
    	{
    		ActorGroup g = (ActorGroup) realValue;
    		value = String.valueOf(g.getID());
    	}
    	
    	else if(type == AttributeType.CONTROL)
    	{
    	    IControl c = (IControl) realValue;
    	    value = c.getName();
    	}
    	
    	else if(type == AttributeType.ANIMATION)
    	{
    	    Animation a = (Animation) realValue;
    	    value = a.getName();
    	}
    	
    	else if(type == AttributeType.GAME_ATTRIBUTE)
    	{
    	    GameAttribute a = (GameAttribute) realValue;
    	    value = a.getName();
    	}
    	
    	else
    	{     
    	    // Covers any type without its own branch, so Boolean true becomes "true" and Float 1.5
    	    // becomes "1.5".
    	    value = realValue.toString();
    	}
    }
    
    public Object getRealValue()
    {
	    // Parsing runs only while the cache is empty; once a typed value is cached, later setValue
	    // calls do not change what this returns until setRealValue resets it.
	    if(realValue == null)
    	{
    		if(type == AttributeType.INT)
    		{
    		    realValue = Util.parseInt(value, 0);
    		}
    		
    		else if(type == AttributeType.NUMBER)
    		{
    		    realValue = Util.parseFloat(value, 0.0f);
    		}
    		
    		else if(type == AttributeType.BOOLEAN)
    		{
    		    // Boolean.valueOf gives true only for "true" in any letter case and false for
    		    // anything else, null included.
    		    realValue = Boolean.valueOf(value);
    		}
    		
    		else if(type == AttributeType.COLOR)
    		{
    	        realValue = Util.parseRGBAColor(value, Color.BLACK);
    		}
    		
    		else if(value != null &&
                        (type == AttributeType.SOUND
                        || type == AttributeType.ACTORTYPE 
                        || type == AttributeType.FONT))
    		{
                // The literal string "null" stands for no resource and leaves the cache empty.
                if(value.equals("null"))
                {
                    realValue = null;
                }
                
                else
                {
                    Reference r = Reference.createReference(value);
                    realValue = Game.getGame().getResource(r.getID());
                }
    	    }
    		
    		else if(type == AttributeType.ACTORGROUP)
    		{
    	        // The ID of ActorGroup.ACTOR_GROUP is passed as the fallback argument when parsing
    	        // the group ID.
    	        int actorGroupID = Util.parseInt(value, ActorGroup.ACTOR_GROUP.getID());
    	        realValue = Game.getGame().getActorGroups().get(actorGroupID);
    		}
    		
    		else if(type == AttributeType.CONTROL)
    		{
                realValue = new IControl(value, -1, -1);
    		}
    			
    		else if(type == AttributeType.ANIMATION)
    		{
                realValue = new Animation(value);
    		}
    		
    		else if(type == AttributeType.GAME_ATTRIBUTE)
    		{
    			realValue = new GameAttribute(-1, -1, value, AttributeType.OBJECT, null);
    		}
    		
    		else if(type == AttributeType.SCENE)
            {
                int sceneID = Util.parseInt(value, 0);
                realValue = Game.getGame().getScene(sceneID);
            }
    		
            else if(value != null && type == AttributeType.ACTOR)
            {
                //"thisactor" has no numeric value
                if(!value.equals(THIS_ACTOR))
                {
                    realValue = Util.parseInt(value, 0);
                }
            }
    		
    		else if(value != null && type == AttributeType.JOINT)
            {
                realValue = Util.parseInt(value, 0);
            }
    		
    		else if(value != null && type == AttributeType.REGION)
            {
                realValue = Util.parseInt(value, 0);
            }
    		
    		else if(value != null && type == AttributeType.TEXT)
            {
                realValue = value;
            }
        	
        	else if (type == AttributeType.LIST)
        	{
        		// LIST and MAP both start as an empty ArrayList, which is then cached and returned
        		// on later calls.
        		realValue = new ArrayList();
        	}
        	
        	else if (type == AttributeType.MAP)
        	{
        		realValue = new ArrayList();
        	}
    	}
    	
    	return realValue;
    }
    
    public String toString()
    {
        return getDisplayName();
    }
    
    public void setName(String variableName)
    {
        internalName = variableName;
    }
    
    public void setType(AttributeType type)
    {
        this.type = type;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String desc)
    {
        this.description = desc;
    }
    
    public void setHidden(boolean flag)
    {
        this.isHidden = flag;
    }
    
    public boolean isHidden()
    {
        return isHidden;
    }
    
    public int getOrder()
    {
        return order;
    }
    
    public void setOrder(int order)
    {
        this.order = order;
    }

	/**
	 * Subtracts this order from the other one, so higher orders sort first: this 2 against other 5
	 * gives 3, placing this after the other. A null argument returns -1.
	 */
	@Override
	public int compareTo(IVariable o) 
	{
		if (o == null)
			return -1;
			
		return ((int) o.getOrder() - (int) getOrder());
	}
	
	public String getDropdownData() {
		return dropdownData;
	}
	
	public void setDropdownData(String data) {
		this.dropdownData = data;
	}
}

/*
 * Supplies the current game's actor groups as dropdown items, highest group ID first, and maps
 * each group back to its ID. When the game has no groups, the list is one localized placeholder
 * string. GroupConverter writes the chosen group's ID as a numeric literal, and writes 0 for
 * anything that is not a group, such as that placeholder.
 */
package callera.sw.editors.snippet.designer.dropdown;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

import callera.core.engine.actor.ActorGroup;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.loc.LanguagePack;

public class GroupDropdownConverter implements DropdownData.DropdownConverter
{
    private static final Logger log = Logger.getLogger(GroupDropdownConverter.class);
    private static final LanguagePack lang = LanguagePack.get();

    @Override
    public int getIDForItem(Object o)
    {
        if (o instanceof ActorGroup)
        {
        	ActorGroup g = (ActorGroup) o;
        	return g.getID();
        }

        // Non-group items, such as the placeholder string, are logged and map to ID 0.
        log.warn("Wrong type of object passed in to dropdown converter. Expected Group but got: " + o.getClass());

        return 0;
    }

    @Override
    public Object[] getItems()
    {
        // Sized from the map before filling, so each key fills exactly one slot.
        ActorGroup[] phrases = new ActorGroup[Game.getGame().getActorGroups().size()];
        int i = 0;
        
        ArrayList<Integer> toReturn = new ArrayList<Integer>();
        
        for (Integer key : Game.getGame().getActorGroups().keySet())
        {
            toReturn.add(key);
        }
        
        // Ascending sort then reverse gives descending keys: keys 3, 1, 7 give groups 7, 3, 1.
        Collections.sort(toReturn);
        Collections.reverse(toReturn);
        
        for (Integer key : toReturn)
        {
            phrases[i] = Game.getGame().getActorGroups().get(key);
            i++;
        }

        if (phrases.length == 0)
        {
            // Returned as a String array, so the dropdown still shows a label and GroupConverter
            // emits 0 for it.
            return new String[] { lang.get("library.controls") };
        }

        return phrases;
    }

    public static final class GroupConverter implements CodeConverter
	{
		@Override
		public void toCode(CodeBuilder builder, int dropdownID, Block b, int index, Object o)
		{
	    	if(!(o instanceof ActorGroup))
	    	{
	    		builder.append("0");
	    	}
	    	
	    	else
	    	{
	    		builder.append(String.valueOf(((ActorGroup) o).getID()));
	    	}
		}
	}
}

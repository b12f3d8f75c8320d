/*
 * Supplies the current game's sounds as dropdown items, highest ID first, and maps a sound clip
 * back to its ID. Items are looked up as resources by ID. When there are no sounds, the list is
 * one localized placeholder string. SoundConverter turns the chosen resource into a getSound call
 * on its ID and marks anything else as an error.
 */
package callera.sw.editors.snippet.designer.dropdown;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.loc.LanguagePack;

public class SoundDropdownConverter implements DropdownData.DropdownConverter
{
    private static final Logger log = Logger.getLogger(SoundDropdownConverter.class);
    private static final LanguagePack lang = LanguagePack.get();

    @Override
    public int getIDForItem(Object o)
    {
        if (o instanceof ISoundClip)
        {
            ISoundClip s = (ISoundClip) o;
            return s.getID();
        }

        // Items that are not sound clips, such as the placeholder string, are logged and map to ID
        // 0.
        log.warn("Wrong type of object passed in to dropdown converter. Expected SoundClip but got: " + o.getClass());

        return 0;
    }

    @Override
    public Object[] getItems()
    {
        ArrayList<ISoundClip> sounds = Game.getGame().getAllSounds();
        ArrayList<Integer> toReturn = new ArrayList<Integer>();

        for (ISoundClip s : sounds)
        {
            toReturn.add(s.getID());
        }

        // Sorted descending: IDs 4, 9, 1 give 9, 4, 1.
        Collections.sort(toReturn);
        Collections.reverse(toReturn);

        Resource[] phrases = new Resource[sounds.size()];
        int i = 0;

        for (int ID : toReturn)
        {
            // Each entry is fetched through getResource by ID rather than taken from the sound
            // list.
            phrases[i] = Game.getGame().getResource(ID);
            i++;
        }

        if (phrases.length == 0)
        {
            return new String[] { lang.get("library.sound") };
        }

        return phrases;
    }

    public static final class SoundConverter implements CodeConverter
	{
		@Override
		public void toCode(CodeBuilder builder, int dropdownID, Block b, int index, Object o)
		{
	    	if(o instanceof Resource)
	    	{
	    		// Wraps the resource ID as the argument of getSound in the generated code.
	    		builder.append("getSound(", ((Resource) o).getID(), ")");
	    	}
	    	
	    	else
	    	{
	    		builder.error();
	    	}
		}
	}
}

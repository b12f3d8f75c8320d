/*
 * Supplies the current game's scenes as dropdown items, highest scene ID first, and maps each
 * scene back to its ID. When there are no scenes, the list is one localized placeholder string.
 * SceneConverter writes the chosen scene's ID into the generated code.
 */
package callera.sw.editors.snippet.designer.dropdown;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.loc.LanguagePack;

public class SceneDropdownConverter implements DropdownData.DropdownConverter
{
    private static final Logger log = Logger.getLogger(SceneDropdownConverter.class);
    private static final LanguagePack lang = LanguagePack.get();

    @Override
    public int getIDForItem(Object o)
    {
        if (o instanceof SceneModel)
        {
            SceneModel s = (SceneModel) o;
            return s.getID();
        }

        // Anything else, including the placeholder string, is logged and maps to ID 0.
        log.warn("Wrong type of object passed in to dropdown converter. Expected Scene but got: " + o.getClass());

        return 0;
    }

    @Override
    public Object[] getItems()
    {
        Collection<SceneModel> scenes = Game.getGame().getScenes();
        ArrayList<Integer> toReturn = new ArrayList<Integer>();

        for (SceneModel scene : scenes)
        {
            toReturn.add(scene.getID());
        }

        // Ascending sort then reverse gives descending IDs: 2, 5, 4 become 5, 4, 2.
        Collections.sort(toReturn);
        Collections.reverse(toReturn);

        SceneModel[] phrases = new SceneModel[scenes.size()];
        int i = 0;

        for (int ID : toReturn)
        {
            // Each scene is fetched again by ID, so the array holds whatever getScene returns for
            // that ID.
            phrases[i] = Game.getGame().getScene(ID);
            i++;
        }

        if (phrases.length == 0)
        {
            // Returned as a String array so the dropdown still shows a label; SceneConverter then
            // marks the code as an error.
            return new String[] { lang.get("library.scene") };
        }

        return phrases;
    }

    public static final class SceneConverter implements CodeConverter
	{
		@Override
		public void toCode(CodeBuilder builder, int dropdownID, Block b, int index, Object o)
		{
			// Emits the bare scene ID. Anything else, such as the placeholder string of a game
			// with no scenes, marks the generated code as an error.
			if(o instanceof SceneModel)
			{
				builder.append(String.valueOf(((SceneModel) o).getID()));
			}

			else
			{
				builder.error();
			}
		}
	}
}

package callera.sw.app.center;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.engine.actor.IActorType;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.SW;
import callera.sw.SWTest;
import callera.sw.app.App;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableTileset;

public class GameCenterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeGame() throws Exception
	{
		SWTest.onEventThread(() ->
		{
			SW.get().getApp().closeGame();
			return null;
		});
	}

	/**
	 * What the Create New dialog gives for an actor type, a background, a font, a sound and a
	 * tileset becomes a resource of the game of that kind, open in its editor under a tab marked
	 * unsaved.
	 */
	@Test
	public void eachKindIsMadeAndOpened() throws Exception
	{
		App app = SWTest.start(tmp.getRoot());
		Game game = SWTest.openNew(app, "Making");

		Class<?>[] kinds = { IActorType.class, EditableBackground.class, EditableFont.class, ISoundClip.class, EditableTileset.class };

		for(Class<?> kind : kinds)
		{
			SWTest.onEventThread(() ->
			{
				app.getGameCenter().create(kind.getSimpleName(), kind);
				return null;
			});
		}

		for(Class<?> kind : kinds)
		{
			AbstractResource made = null;

			for(int i = 0; i < 300 && made == null; i++)
			{
				Thread.sleep(100);
				// A new tileset's editor asks for an image at once; that is left for later.
				made = SWTest.onEventThread(() ->
				{
					SWTest.press("globals.cancel");

					for(Resource r : game.getResources().getResources())
					{
						if(kind.isInstance(r) && r.getName().equals(kind.getSimpleName()) && SW.get().getWorkspace().getDocumentForResource(r) != null)
						{
							return r;
						}
					}

					return null;
				});
			}

			assertNotNull(kind.getSimpleName(), made);
			String key = made.getName() + made.getID();
			assertEquals(made.getName() + "*", SWTest.onEventThread(() -> SW.get().getWorkspace().getDocument(key).getDisplayTitle()));
		}
	}
}

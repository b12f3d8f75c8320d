/*
 * Builds an OpenResourceDialog on the event thread through SettingsFixture's edt helper, opens the
 * selection at once, and checks that getResult stays 0.
 */
package callera.sw.app;

import static callera.sw.editors.game.SettingsFixture.edt;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.editors.game.SettingsFixture;

public class OpenResourceDialogTest
{
	@Rule
	public SettingsFixture f = new SettingsFixture();

	/**
	 * Enter with nothing listed opens nothing and leaves the dialog open.
	 */
	@Test
	public void openingWithNothingMatchingOpensNothing() throws Exception
	{
		edt(() ->
		{
			OpenResourceDialog dialog = new OpenResourceDialog(SW.get());
			dialog.openSelectedResources();
			assertEquals(0, dialog.getResult());
		});
	}
}

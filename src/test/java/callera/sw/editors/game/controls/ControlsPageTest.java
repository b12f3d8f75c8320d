package callera.sw.editors.game.controls;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;

import callera.sw.editors.game.SettingsFixture;

public class ControlsPageTest
{
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * The key pressed while a control's key row is edited becomes its key, shown in the row and
	 * saved with the control.
	 */
	@Test
	public void changeKey() throws Exception
	{
		edt(() ->
		{
			ControlsPage page = new ControlsPage();
			JTable keys = find(find(page, ControlItem.class, 0), JTable.class, 0);
			keys.editCellAt(0, 0);
			InputComponent input = (InputComponent) keys.getEditorComponent();
			
			for(KeyListener l : input.getKeyListeners())
			{
				l.keyPressed(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
			}
			
			page.save();
			assertEquals("Space", input.getText());
			assertEquals(Arrays.asList(KeyEvent.VK_SPACE), f.game.getNewController().get(0).getKeys());
		});
	}
}

package callera.sw.editors.game.controls;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import callera.sw.loc.LanguagePack;

/**
 * The editor of one key row of a control: shows the row's key and, while focused, takes the next
 * key pressed as the row's new key.
 */
@SuppressWarnings("serial")
public class InputComponent extends JLabel
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final ControlItem item;
	private final int row;
	
	public InputComponent(ControlItem item, int row, int keyCode)
	{
		this.item = item;
		this.row = row;
		
		showKey(keyCode);
		setFocusable(true);
		// Tab and Shift+Tab are keys a control may use too, not focus moves.
		setFocusTraversalKeysEnabled(false);
		
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				capture(e.getKeyCode());
				e.consume();
			}
		});
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
			}
		});
	}
	
	/**
	 * Sets the row's key to the key code and shows it. VK_UNDEFINED (keys Java can't name) is
	 * ignored.
	 */
	private void capture(int keyCode)
	{
		if(keyCode == KeyEvent.VK_UNDEFINED)
		{
			return;
		}
		
		item.setKey(row, keyCode);
		item.refreshIcon();
		showKey(keyCode);
	}
	
	private void showKey(int keyCode)
	{
		setText(keyCode == -1 ? lang.get("library.menu.inputkey") : KeyEvent.getKeyText(keyCode));
	}
	
	/**
	 * Takes the focus as soon as the table shows this editor, so the next key goes to it.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		requestFocusInWindow();
	}
}

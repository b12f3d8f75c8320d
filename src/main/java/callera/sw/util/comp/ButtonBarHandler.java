package callera.sw.util.comp;

import java.awt.event.MouseListener;

/**
 * The owner of a frame strip (an animation editor) that carries out the strip's commands and
 * keeps its button bar's states up to date. It also hears the strip's mouse events.
 */
public interface ButtonBarHandler extends MouseListener
{
	public void removeFrames();
	
	public void copyImage();
	
	public void pasteImage();
	
	public void importStrip();
	
	public void refreshButtonStates();
}

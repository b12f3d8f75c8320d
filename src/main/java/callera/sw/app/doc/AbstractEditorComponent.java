package callera.sw.app.doc;

import javax.swing.JMenu;

/**
 * The component of a resource editor, shown as a workspace tab.
 */
public interface AbstractEditorComponent
{
	/**
	 * Called once the editor and its document are set up, before the tab is shown.
	 */
	public void init(AbstractEditor editor);
	
	public CalleraDoc getDocument();
	
	public AbstractEditor getEditor();
	
	/**
	 * Writes what the editor shows into the resource (and to disk unless saveToMemory).
	 */
	public void save(boolean saveToMemory);
	
	/**
	 * The view state (page, scroll, zoom...) as text, restored by importState after a reload.
	 */
	public String exportState();
	
	public void importState(String state);
	
	/**
	 * Lets go of everything the editor holds when its tab closes.
	 */
	public void close();
	
	public void mountMenu(JMenu editMenu);
	
	public void mountViewMenu(JMenu viewMenu);
}

package callera.sw.app.tasks;

import java.util.Set;

import callera.core.lib.Game;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.doc.Workspace;
import callera.sw.io.write.MasterWriter;
import callera.sw.util.dg.MessageDialog;

/**
 * Saves the game in the background. Construct it on the event thread: the open editors with
 * changes are put into their resources first, and their tabs lose the unsaved mark once the game
 * is written.
 */
public final class SaveGameTask extends CalleraWorker
{
	private final Set<CalleraDoc> toSave;
	private final boolean writeSnippets;
	private final Game game;
	private final Workspace tabbedPane;
	
	public SaveGameTask(Set<CalleraDoc> toSave, boolean writeSnippets, Game game, Workspace tabbedPane)
	{
		this.toSave = toSave;
		this.writeSnippets = writeSnippets;
		this.game = game;
		this.tabbedPane = tabbedPane;
		
		for(CalleraDoc doc : toSave)
		{
			if(doc.isDirty())
			{
				tabbedPane.saveResourceToDisk(doc);
			}
		}
	}
	
	@Override
	public Integer doInBackground()
	{
		return MasterWriter.saveGame(toSave, writeSnippets, game, tabbedPane) ? 0 : 1;
	}
	
	@Override
	public void done(boolean status)
	{
		for(CalleraDoc doc : toSave)
		{
			if(doc.isOpen())
			{
				tabbedPane.refreshTab(doc.getResourceEditor().getEditorComponent());
			}
		}
		
		if(!status)
		{
			MessageDialog.showErrorDialog("Could not save game.", game.getName());
		}
		
		super.done(status);
	}
}

package callera.sw.app.filewatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.code.SnippetPanel;

/**
 * Takes code saved by the outside code editor back into the snippet: into its open editor, or,
 * when that is closed, into the snippet's cached source.
 */
public final class CodeSyncTask implements SyncTask
{
	private static final Logger log = Logger.getLogger(CodeSyncTask.class);
	
	private final ISnippet model;
	private final SnippetPanel gui;
	private final CalleraDoc doc;
	
	public CodeSyncTask(ISnippet model, SnippetPanel gui, CalleraDoc doc)
	{
		this.model = model;
		this.gui = gui;
		this.doc = doc;
	}
	
	@Override
	public void syncFile(int ID, File file)
	{
		try
		{
			String code = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			
			if(gui.isOpen())
			{
				// The edit marks the document changed.
				gui.getCodeEditor().setText(code);
			}
			
			else
			{
				model.setUserData(code);
				doc.markAsDirty();
			}
			
			log.debug("Synced code: " + file.getName());
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}

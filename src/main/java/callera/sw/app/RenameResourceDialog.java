package callera.sw.app;

import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JTextField;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.doc.Workspace;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;

/**
 * Asks for a resource's new name and renames it. The constructor shows the dialog and returns
 * once it is closed. A name must not be blank, nor used by another resource, scene or snippet of
 * the game (an actor type shares its name with its own sprite); a snippet's name takes only
 * letters, digits, underscores and spaces.
 */
public final class RenameResourceDialog extends NameDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final AbstractResource resource;
	private final AbstractResource sprite;
	
	public RenameResourceDialog(JFrame owner, AbstractResource resource)
	{
		super(owner, lang.get("globals.rename.item", resource.getName()));
		
		this.resource = resource;
		sprite = resource instanceof IActorType ? ((IActorType) resource).getSprite() : null;
		
		open(lang.get("actor.warning.name"), resource.getName());
	}
	
	@Override
	protected String okText()
	{
		return lang.get("globals.rename");
	}
	
	@Override
	protected void ok(String name)
	{
		rename(name);
		dispose();
	}
	
	@Override
	public void cancel()
	{
		dispose();
	}
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		String name = text.trim();
		boolean result = !name.isEmpty() && !isTaken(name) && (!(resource instanceof ISnippet) || VerificationHelper.isValidSnippetName(name));
		
		okButton.setEnabled(result);
		
		return result;
	}
	
	private boolean isTaken(String name)
	{
		Game game = Game.getGame();
		ArrayList<AbstractResource> all = new ArrayList<AbstractResource>(game.getResources().getResources());
		all.addAll(game.getScenes());
		all.addAll(game.getSnippets());
		
		for(AbstractResource r : all)
		{
			if(r != resource && r != sprite && r.getName().equals(name))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private void rename(String name)
	{
		String oldName = resource.getName();
		
		if(name.equals(oldName))
		{
			return;
		}
		
		resource.setName(name);
		
		if(sprite != null)
		{
			sprite.setName(name);
		}
		
		// An open editor takes the new name on its tab; the rename is saved with the document.
		Workspace w = SW.get().getWorkspace();
		CalleraDoc doc = w.getDocumentForResource(resource);
		
		if(doc != null && doc.isOpen())
		{
			doc.markAsDirty();
			w.refreshTabAfterRename(doc.getResourceEditor().getEditorComponent(), oldName);
		}
		
		SW.get().getApp().getGameCenter().refreshPage(resource);
	}
}

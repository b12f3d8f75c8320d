package callera.sw.editors.sound;

import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;

/**
 * The bridge between the workspace and a sound's tab, like ActorEditor.
 * A sound depends on no other resource, so the resource events need nothing here.
 */
public class SoundEditor extends AbstractEditor
{
	public SoundEditor(ISoundClip m, SoundTab component)
	{
		super(m, component);
	}

	public void onDeleteResource(AbstractResource r)
	{
	}

	public void onModifyGroup()
	{
	}

	public void onModifyResource(AbstractResource r)
	{
	}

	public void onCreateResource(AbstractResource r)
	{
	}

	@Override
	public void onRevert()
	{
	}
}

package callera.sw.editors.sound;

import callera.core.engine.sound.ISoundClip;
import callera.sw.editors.SelfContainedEditor;

/**
 * The bridge between the workspace and a sound's tab.
 */
public class SoundEditor extends SelfContainedEditor
{
	public SoundEditor(ISoundClip m, SoundTab component)
	{
		super(m, component);
	}
}

/*
 * Declares one callback that receives an integer code and a sound format.
 */
package callera.sw.editors.sound;

import callera.core.engine.sound.ISoundClip;

public interface SoundImportCallback
{
	public abstract void callback(int code, ISoundClip.SoundFormat format);
}

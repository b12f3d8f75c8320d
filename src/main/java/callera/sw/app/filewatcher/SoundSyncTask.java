package callera.sw.app.filewatcher;

import java.io.File;

import callera.core.engine.sound.ISoundClip;
import callera.sw.editors.sound.SoundPage;
import callera.sw.editors.sound.SoundPlaybackPanel;

/**
 * Takes a sound saved by the outside sound editor back into the clip; an MP3 also becomes what the
 * playback panel plays.
 */
public final class SoundSyncTask implements SyncTask
{
	private final SoundPlaybackPanel gui;
	private final ISoundClip model;
	private final SoundPage page;
	private final ISoundClip.SoundFormat format;
	
	public SoundSyncTask(SoundPlaybackPanel gui, ISoundClip model, SoundPage page, ISoundClip.SoundFormat format)
	{
		this.gui = gui;
		this.model = model;
		this.page = page;
		this.format = format;
	}
	
	@Override
	public void syncFile(int ID, File file)
	{
		// The page reads the file into the clip by its extension and marks itself changed.
		page.callbackRefresh(file);
		
		if(format == ISoundClip.SoundFormat.MP3 && model.getBytesMP3() != null)
		{
			gui.loadNewSound(file.getPath(), format);
		}
	}
}

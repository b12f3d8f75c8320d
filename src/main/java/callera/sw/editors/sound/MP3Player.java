package callera.sw.editors.sound;

import java.io.InputStream;

import javax.swing.SwingUtilities;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;

/**
 * Plays an MP3 stream, or a range of its frames, for a playback panel; jlayer decodes it. Playing
 * blocks the calling thread until the range ends or another thread stops the player. currFrame
 * is the next frame to play, so a paused sound resumes from it in a new player; a stopped
 * player does not play again.
 */
public final class MP3Player
{
	private final SoundPlaybackPanel panel;
	private final Bitstream bitstream;
	private final Decoder decoder = new Decoder();
	private AudioDevice audio;
	private volatile boolean stopped;

	/** The next frame to be played. */
	public volatile int currFrame;

	public MP3Player(SoundPlaybackPanel panel, InputStream in) throws JavaLayerException
	{
		this.panel = panel;
		bitstream = new Bitstream(in);
	}

	public void play() throws JavaLayerException
	{
		play(0, Integer.MAX_VALUE);
	}

	/**
	 * Plays frames start (counted from 0) up to but not including end. When the range plays to its
	 * end, the panel's buttons go back to stopped.
	 */
	public void play(int start, int end) throws JavaLayerException
	{
		// A stop that came before this play began wins, so no device is opened for it.
		if(stopped)
		{
			return;
		}

		audio = FactoryRegistry.systemRegistry().createAudioDevice();
		audio.open(decoder);
		boolean more = true;

		while(!stopped && currFrame < start && more)
		{
			more = skipFrame();
		}

		while(!stopped && currFrame < end && more)
		{
			more = playFrame();
		}

		AudioDevice out = audio;

		if(!stopped && out != null)
		{
			out.flush();
			close(false);

			if(panel != null)
			{
				SwingUtilities.invokeLater(panel::disableButtons);
			}
		}
	}

	private boolean skipFrame() throws JavaLayerException
	{
		Header h = bitstream.readFrame();

		if(h == null)
		{
			return false;
		}

		bitstream.closeFrame();
		currFrame++;
		return true;
	}

	private boolean playFrame() throws JavaLayerException
	{
		Header h = bitstream.readFrame();

		if(h == null)
		{
			return false;
		}

		SampleBuffer output = (SampleBuffer) decoder.decodeFrame(h, bitstream);
		AudioDevice out = audio;

		if(out != null && !stopped)
		{
			out.write(output.getBuffer(), 0, output.getBufferLength());
		}

		bitstream.closeFrame();
		currFrame++;
		return true;
	}

	/**
	 * Stops playing. With pause, currFrame keeps the place to resume from; otherwise it goes back
	 * to 0.
	 */
	public void stop(boolean pause)
	{
		stopped = true;
		AudioDevice out = audio;
		audio = null;

		if(out != null)
		{
			out.close();
		}

		if(!pause)
		{
			currFrame = 0;
		}
	}

	/**
	 * Stops as stop does and closes the stream; the player cannot play again.
	 */
	public void close(boolean pause)
	{
		stop(pause);

		try
		{
			bitstream.close();
		}
		catch(BitstreamException e)
		{
			// Nothing more is read from a closed player.
		}
	}
}

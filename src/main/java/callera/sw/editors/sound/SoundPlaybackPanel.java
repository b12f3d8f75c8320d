package callera.sw.editors.sound;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.sw.app.tasks.SoundImportTask;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;

/**
 * This is the playback panel displayed inside the Sound Editor.
 */
public class SoundPlaybackPanel extends DecoratedPanel implements SoundImportCallback
{
	//---------------------------------------------------------------------------
    //---------------------------------------------------------------------------

    /** The log. */
    private static final Logger log = Logger.getLogger(SoundPlaybackPanel.class);

    /** The language pack. */
    private static final LanguagePack lang = LanguagePack.get();
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    /** A counter used for generating unique filenames in the scratch directory. */
    public static int counter = 0;
    
    /** The last panel that had its sound played. Used to ensure that only 1 sound plays at a time. */
    private static SoundPlaybackPanel lastPlayed = null;
    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    /** This class's parent SoundPage. */
    private final SoundPage page;
    
    /** The model being displayed by the Sound Editor. */
    private final ISoundClip model;
    
    /** Signals whether the sound is currently playing. */
    private boolean isPlaying = false;
    
    /** The Play/Pause button. */
    private final JToggleButton playPause = new JToggleButton();
    
    /** The Stop button. */
    private final JButton stop = new JButton();
    
    /** The Restart/Back button. */
    private final JButton back = new JButton();
    
    /** The MP3 player that handles playback for this panel. */
    private MP3Player player;
    
    /** The last sound to be loaded in the panel. */
    private byte[] sound;
    
    /** For pausing. Keeps track of the last MPEG3 frame was played. */
    private int lastFrame = 0;

	//---------------------------------------------------------------------------
    //---------------------------------------------------------------------------

    /**
     * Loads in a new sound from disk. For MP3 resources, it can ONLY play them back
     * in the panel. Use loadNewSoundFromDisk() for that.
     * @param url   Path to the sound.
     */
    public void loadNewSound(String url, SoundFormat format)
    {
    	// OGG files are only cached into the model, and only if the model has no OGG bytes yet.
    	// They never replace the player, because only MP3 data can be played here.
    	File soundFile = new File(url);
    	if(format == SoundFormat.OGG)
    	{
    		if(soundFile.exists())
    		{
    			try {
    				if(model.getBytesOGG() == null)
    					model.setBytesOGG(FileUtils.readFileToByteArray(soundFile));
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
    		}
    	}
    	else
    	{
	    	// Only the MP3 branch stops playback, since it is the only branch that replaces sound
	    	// and player.
	    	stopSound();
	    	if(soundFile.exists())
	    	{
	    		try {
					sound = FileUtils.readFileToByteArray(soundFile);
					player = new MP3Player(this, new ByteArrayInputStream(sound));
					
					// An existing MP3 in the model is kept. The freshly read bytes still become
					// the playable sound.
					if(model.getBytesMP3() == null)
						model.setBytesMP3(sound);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				} catch (JavaLayerException e) {
					log.error(e.getMessage(), e);
				}
	    	}
    	}
    }
    
    /**
     * Loads in a new sound from disk.
     * @param srcFile   Original sound file (NOT in the project's resources folder).
     */
    public void loadNewSoundFromDisk(File srcFile, SoundFormat format)
    {
    	stopSound();
    	
		SoundImportTask worker = new SoundImportTask(this, srcFile.toString(), format);
		worker.execute();
		
		// Incremented only after the task has been constructed, so the task is created while
		// counter still holds its pre-increment value.
		counter++;
    }
    
    /**
     * Called after a SoundImportTask is completed.
     * @param taskCounter	The task's counter, to determine its temp filename in the scratch directory.
     */
    @Override
	public void callback(int taskCounter, SoundFormat format) 
    {
    	try 
    	{
    		// Must match the file name the import task wrote for this counter and format.
    		// Otherwise the read below throws and the IOException is only logged.
    		String temp = Locations.getScratchDirectory() + "convert-" + taskCounter + "." + format;

    		if(player != null)
    			player.stop(false);

    		// Kept so that a rejected or non-MP3 import leaves the previously loaded sound
    		// playable.
    		byte[] oldSound = sound;
    		sound = FileUtils.readFileToByteArray(new File(temp));
    		
    		//We just deal with MP3 files.
    		//We have no idea what OGG/WAV is.
    		if(format == SoundFormat.MP3)
    		{
	    		//Variable bitrate mp3s are rejected.
	    		Bitstream in = new Bitstream(new ByteArrayInputStream(sound));
	    		// Only the first frame header is inspected. Its VBR flag and sample rate stand for
	    		// the whole file.
	    		Header header = in.readFrame();
	    		if(header == null)
	    		{
	    			sound = oldSound;
	    			log.error("No MP3 frame found in " + temp);
	    			return;
	    		}
	    		
	    		if(header.vbr())
	    		{
	    			sound = oldSound;
	    			MessageDialog.showErrorDialog(lang.get("sound.error.vbr"), lang.get("sound.error.vbr.info"));
	    			return;
	    		}
	    		
	    		//Check sample rate. It must be some multiple of 11025 Hz.
	    		else if(header.frequency() % 11025 != 0)
	    		{
					sound = oldSound;
					MessageDialog.showErrorDialog(lang.get("sound.error.freq", new String[]{String.valueOf(header.frequency())}), lang.get("sound.error.freq.info"));
					return;
	    		}
	    		
	    		//Check metadata.
	    		//Warn if the mp3 includes ID3v2 metadata tags.
	    		try(InputStream is = in.getRawID3v2())
	    		{
	    			if(is != null)
	    			{
	    				String metadata = IOUtils.toString(is).trim();
	    				// Only a warning. The import still goes on with the tagged file.
	    				if(metadata.length() > 30) //Just check to see if the metadata has more than 30 characters
	    				{
	    					MessageDialog.showWarningDialog(lang.get("sound.error.meta"), lang.get("sound.error.meta.info"));
	    				}
	    			}
	    		}
	    		catch (IOException e) { log.error(e.getMessage(), e); }
    		}
    		else
    		{
    			// OGG/WAV bytes cannot feed the MP3 player, so the cached bytes go back to the
    			// previous sound.
    			sound = oldSound;
    		}
    		
			// Runs for every format that got this far. The VBR and sample-rate rejections return
			// before it.
			page.callbackRefresh(new File(temp));
    		
    		if(format==SoundFormat.MP3)
    		{
	    		// Rebuilt from the new bytes. The old player was already stopped above.
	    		player = new MP3Player(this, new ByteArrayInputStream(sound));
    		}
    		
		} 
    	catch(JavaLayerException e)
    	{
    		log.error(e.getMessage(), e);
		} 
    	catch (IOException e) 
    	{
    		log.error(e.getMessage(), e);
		}
	}

    /**
     * Loads in a new sound from an InputStream. Only works for MP3s.
     * @param is   InputStream pointing to an MP3 resource.
     */
    public void loadNewSound(InputStream is)
    {
		stopSound();
		
    	// stopSound() returns early when isPlaying is false, so the player is also stopped here
    	// unconditionally.
    	if(player != null)    	
    		player.stop(false);
		
	    try {
			player = new MP3Player(this, is);
		} catch (JavaLayerException e) {
			log.error(e.getMessage(), e);
		}
    }
    
    /**
     * Creates a new Playback Panel.
     * @param page	The SoundPage this is located on.
     * @param model	The model being displayed/modified by the SoundPage.
     */
    public SoundPlaybackPanel(SoundPage page, ISoundClip model)
    {
    	this.page = page;
    	this.model = model;
    	
    	setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		
		DialogPanel dPanel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		
		JLabel title = new JLabel();
		title.setForeground(Theme.TEXT_COLOR);
		title.setText(new HTML(lang.get("sound.play.title")).biggerFont().bold().wrap());
		dPanel.addGenericRow(title);
		dPanel.finishBlock();
		
		dPanel.addGenericRow(createPlaybackPanel());
		dPanel.finishBlock();
		
		dPanel.addFinalRow(new JLabel());
		add(dPanel, BorderLayout.CENTER);	
    }
    
    /**
     * Creates this Panel's customized playback panel.
     * @return	The Panel that allows a sound to be played back.
     */
    public JPanel createPlaybackPanel()
    {
    	JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(Theme.EDITOR_BG_COLOR);
		panel.setMinimumSize(new Dimension(1,50));

		
		back.setIcon(Loader.loadIcon("res/sound/backward.png"));
		back.setRolloverEnabled(false);
		back.setBorderPainted(false);
		back.setContentAreaFilled(false);
		back.setBorder(BorderFactory.createEmptyBorder());

		stop.setIcon(Loader.loadIcon("res/sound/stop.png"));
		stop.setRolloverEnabled(false);
		stop.setBorderPainted(false);
		stop.setContentAreaFilled(false);
		stop.setBorder(BorderFactory.createEmptyBorder());
		
		playPause.setIcon(Loader.loadIcon("res/sound/start.png"));
		playPause.setRolloverEnabled(false);
		playPause.setSelectedIcon(Loader.loadIcon("res/sound/pause.png"));
		playPause.setBorderPainted(false);
		playPause.setContentAreaFilled(false);
		playPause.setBorder(BorderFactory.createEmptyBorder());
		
		// Cached model bytes win over files on disk. Otherwise the MP3 load fills sound and the
		// model's MP3 bytes, and the OGG load fills only the model's OGG bytes.
		if(model.getBytesMP3() != null)
		{
			sound = model.getBytesMP3();
			loadNewSound(new ByteArrayInputStream(sound));
		}
		else
		{
			loadNewSound(Locations.getCurrentGameLocation() + "resources" + File.separator + model.getID() + ".mp3", SoundFormat.MP3);
			loadNewSound(Locations.getCurrentGameLocation() + "resources" + File.separator + model.getID() + ".ogg", SoundFormat.OGG);
		}
		
		// Stop and Back stay disabled until playSound() or enableButtons() turns them on.
		back.setEnabled(false);
		stop.setEnabled(false);
		
		playPause.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// isPlaying stays true while paused, so the next click also goes to pauseSound().
				// There the toggle's new selected state picks resume or pause.
				if(isPlaying == true)
					pauseSound();
				else
					playSound();
			}
		});
		
		stop.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				stopSound();
			}
		});
		
		back.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Playback blocks until the clip ends, so it runs off the event thread. Back
				// always replays from frame 0 and leaves lastFrame unchanged.
				playPause.setSelected(true);
				new Thread(new Runnable()
				{
					public void run()
					{
						try 
						{
							//The player is null while paused.
							if(player != null)
								player.close(false);
							player = new MP3Player(SoundPlaybackPanel.this, new ByteArrayInputStream(sound));
							player.play();
						} 
						catch (JavaLayerException e)
						{
							log.error(e.getMessage(), e);
						}
					}
				}, SoundImportPanel.class.getSimpleName() + "-Back").start();
			}
		});
		
		panel.add(back);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(playPause);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(stop);	
		panel.add(Box.createHorizontalGlue());	
		return panel;
    }
    
    /**
     * Plays the sound from the beginning.
     */
    public void playSound()
    {
    	//For playing one at a time.
		if(lastPlayed != null)
			lastPlayed.stopSound();
		
		// With no bytes loaded, nothing is built or started and the buttons stay as they are.
		if(sound != null)
		{
			try 
			{
				player = new MP3Player(this, new ByteArrayInputStream(sound));
			} 
			catch (JavaLayerException e) 
			{
				log.error(e.getMessage(), e);
				disableButtons();
				return;
			}
			
			// play() blocks for the whole clip, so it gets its own thread to keep the UI
			// responsive.
			new Thread(new Runnable()
			{
				public void run()
				{
					try 
					{
						player.play();
					}
					catch (JavaLayerException e)
					{
						log.error(e.getMessage(), e);
					}
				}
			}, SoundImportPanel.class.getSimpleName() + "-Play").start();
			
			// Set as soon as the thread is started, not when audio actually begins.
			isPlaying = true;
			stop.setEnabled(true);
			back.setEnabled(true);
			lastPlayed = this;
			log.debug("Playing sound.");
		}
		else 
			log.debug("No sound cached to play.");
    }
    
    /**
     * Pauses the sound if it was playing, or resumes it from the last frame.
     */
    public void pauseSound()
    {		
    	// Selected means the user just pressed play on a paused sound. Playing from lastFrame to
    	// Integer.MAX_VALUE continues to the end.
    	if(playPause.isSelected())
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					//Resume from the last decoded frame with a fresh player.
					try 
					{
						if(player != null)
							player.close(false);
						player = new MP3Player(SoundPlaybackPanel.this, new ByteArrayInputStream(sound));
						player.play(lastFrame, Integer.MAX_VALUE);
					}
					catch (JavaLayerException e)
					{
						log.error(e.getMessage(), e);
					}
				}
			}, SoundImportPanel.class.getSimpleName() + "-Resume").start();
		}
		else
		{
			// The player is nulled after its frame is recorded. The Back handler then skips
			// closing it, and resume builds a new one.
			new Thread(new Runnable()
			{
				public void run()
				{
					MP3Player current = player;
					if(current == null)
						return;
					current.stop(true);
					log.debug("Last Frame Decoded: " + current.currFrame);
					lastFrame = current.currFrame;
					player = null;
				}
			}, SoundImportPanel.class.getSimpleName() + "-Pause").start();
		}
    }
    
    /**
     * Stops any currently playing sound.
     */
    public void stopSound()
    {
    	log.debug("Stop sound: " + isPlaying);
    	
    	// A stopped sound needs no work, and the buttons are left untouched.
    	if(isPlaying==false)
    		return;
    	
		// Closing happens on a worker thread. The buttons below are reset at once on the calling
		// thread.
		final MP3Player toClose = player;
		new Thread(new Runnable()
		{
			public void run()
			{
				if(toClose != null)
					toClose.close(false);
			}
		}, SoundImportPanel.class.getSimpleName() + "-Stop").start();
		
		disableButtons();
    }
    
    /**
     * Enables the playback buttons.
     */
    public void enableButtons()
    {
    	isPlaying = true;
		stop.setEnabled(true);
		back.setEnabled(true);
		playPause.setSelected(true);
    }
    
    /**
     * Disables the playback buttons, resets the pause/play toggle button.
     */
    public void disableButtons()
    {
    	isPlaying = false;
		stop.setEnabled(false);
		playPause.setSelected(false);
		back.setEnabled(false);
    }
}

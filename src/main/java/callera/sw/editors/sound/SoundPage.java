/*
 * Hosts the sound editor page for one clip: a left column with the info and playback panels, a
 * right column with the import and instruction panels, and a bottom bar whose gear button opens a
 * menu of the two import actions. The page holds the tab and the working clip and hands them to
 * its child panels through getters. An import starts from an action or from addAddon and goes to
 * showChooser, which picks a file with a native or Swing dialog, checks its format and passes it
 * to the playback panel. callbackRefresh takes a file edited elsewhere, stores its bytes in the
 * clip according to the extension, refreshes the info and import panels and marks the document
 * dirty.
 */
package callera.sw.editors.sound;

import static callera.core.engine.sound.ISoundClip.SoundFormat.MP3;
import static callera.core.engine.sound.ISoundClip.SoundFormat.OGG;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.Menu;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.listeners.CreateNewListener;

/**
 * The actual page...
 */
public final class SoundPage extends JPanel
	implements ActionListener, CreateNewListener
{
	private static final Logger log = Logger.getLogger(SoundPage.class);
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * The working model.
	 */
	private final ISoundClip model;
	
	/**
	 * Our Tab reference.
	 */
	private final SoundTab tab;
	
	/* The elements of our panel. */
	private SoundInfoPanel infoPanel;
	private SoundPlaybackPanel playbackPanel;
	private SoundImportPanel importPanel;
	
	private SAction chooseMP3;
	private SAction chooseOGG;
	
	/**
	 * The tab and model are stored before showWindow, because the child panels built there read
	 * them through getTab and getWorkingModel.
	 */
	public SoundPage(SoundTab tab, ISoundClip sound)
	{
		this.tab = tab;
		model = sound;
		
		showWindow();
	}

	//============================================ Core Functions ============================================
	
	public void setDirty()
	{
		// Dirty state lives in the tab's document, which the info panel's description listener
		// also marks.
		tab.getDocument().markAsDirty();
	}
	
	public ISoundClip getWorkingModel()
	{
		return model;
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}
	
	public SoundTab getTab()
	{
		return tab;
	}


	//=================================================== UI =============================================
	
	private void showWindow()
	{
		setLayout(new BorderLayout());
		setBackground(Theme.LIGHT_BG_COLOR);
		
		add(createMainPanel(), BorderLayout.CENTER);
		// initActions must run before createBottomBar, because mountMenu builds the popup items
		// from chooseMP3 and chooseOGG, which would otherwise still be null.
		initActions();
		add(createBottomBar(), BorderLayout.SOUTH);
	}
	
	/**
	 * Create the main panel: the area that contains the information,
	 * playback panels, the importing facilities, and instructions.
	 */
	public JPanel createMainPanel()
	{
		JPanel c = new JPanel(new BorderLayout());
		c.setBackground(Theme.LIGHT_BG_COLOR);
		c.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		// The panel fields are assigned only here; refreshSoundData, callbackRefresh and the
		// getters depend on them.
		infoPanel = new SoundInfoPanel(this, model);
		playbackPanel = new SoundPlaybackPanel(this, model);

		JPanel leftWrapper = new JPanel(new BorderLayout());
		leftWrapper.setBackground(Theme.LIGHT_BG_COLOR);
		
		JPanel playbackWrapper = new JPanel(new BorderLayout());
		playbackWrapper.setBackground(Theme.LIGHT_BG_COLOR);
		playbackWrapper.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		playbackWrapper.add(playbackPanel, BorderLayout.CENTER);
		
		leftWrapper.add(infoPanel, BorderLayout.CENTER);
		leftWrapper.add(playbackWrapper, BorderLayout.SOUTH);
		
		importPanel = new SoundImportPanel(this, model);
		SoundInstructionsPanel instPanel = new SoundInstructionsPanel();
		
		JPanel instWrapper = new JPanel(new BorderLayout());
		instWrapper.setBackground(Theme.LIGHT_BG_COLOR);
		instWrapper.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		instWrapper.add(instPanel, BorderLayout.CENTER);
		
		JPanel topRightPanel = new JPanel(new BorderLayout());
		topRightPanel.setBackground(Theme.LIGHT_BG_COLOR);
		topRightPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		topRightPanel.add(importPanel, BorderLayout.CENTER);
		topRightPanel.add(instWrapper, BorderLayout.SOUTH);
		
		// BorderLayout gives the WEST column its preferred width, and the import and instructions
		// column takes the remaining CENTER space.
		c.add(leftWrapper, BorderLayout.WEST);
		c.add(topRightPanel, BorderLayout.CENTER);

		infoPanel.refreshInfo(model);

		return c;
	}
	
	/**
	 * The panel that contains the instructions in H2 style.
	 *
	 */
	private static final class SoundInstructionsPanel extends DecoratedPanel
	{
		public SoundInstructionsPanel()
		{
			setLayout(new BorderLayout());
			setBackground(Theme.EDITOR_BG_COLOR);
			
			DialogPanel dPanel = new DialogPanel(Theme.EDITOR_BG_COLOR);
			
			// Shows a title and an introduction, then four instruction lines that each carry the
			// play icon.
			JLabel title2 = new JLabel(new HTML(lang.get("sound.import.title2")).biggerFont().bold().wrap());
			title2.setForeground(Theme.TEXT_COLOR);
			dPanel.addGenericRow(title2);
			
			dPanel.addDescriptionNoSpace(lang.get("sound.import.inst"));
			dPanel.finishBlock();
			dPanel.addDescriptionNoSpace(lang.get("sound.import.inst1"), Loader.loadIcon("res/global/play.png"));
			dPanel.addDescriptionNoSpace(lang.get("sound.import.inst2"), Loader.loadIcon("res/global/play.png"));
			dPanel.addDescriptionNoSpace(lang.get("sound.import.inst3"), Loader.loadIcon("res/global/play.png"));
			dPanel.addDescriptionNoSpace(lang.get("sound.import.inst4"), Loader.loadIcon("res/global/play.png"));
			dPanel.finishBlock();
			
			dPanel.addSpacerRow();
			
			dPanel.addFinalRow(new JLabel());
			
			add(dPanel, BorderLayout.CENTER);
		}
	}
	
	public SoundInfoPanel getSoundInfoPanel()
	{
		return infoPanel;
	}
	
	public SoundPlaybackPanel getPlaybackPanel()
	{
		return playbackPanel;
	}
	
	//========================================================================================
	// ACTIONS
	//========================================================================================
	
	/**
	 * Handle user actions on this panel.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The command is compared with the localized text for each action key, so the matching
		// follows the current language pack.
		final String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("sound.choose.mp3")))
			showChooser(MP3);
		
		if(msg.equals(lang.get("sound.choose.ogg")))
			showChooser(OGG);
	}
	
	@Override
	public void addAddon(String metadata)
	{
		// The last three characters are taken as the extension: "loop.ogg" gives "ogg" and opens
		// the OGG chooser. Text shorter than three characters throws
		// StringIndexOutOfBoundsException.
		showChooser(SoundFormat.fromExtension(metadata.substring(metadata.length() - 3)));
	}
	
	/**
	 * Save this sound.
	 */
	public void save()
	{
		// Pushes the info panel's description and type into the working model.
		infoPanel.save();
		model.setTo(model);
	}
	
	//=========================================================================================
	// SOUND CHOOSER
	//=========================================================================================
	
	private void showChooser(SoundFormat format)
	{
		// Stays null when the dialog is cancelled, and then nothing is loaded.
		File file = null;
		
		// macOS and Windows get the native AWT dialog with a filename filter; other systems get a
		// Swing JFileChooser with a FileFilter.
		if(Util.isMacOSX() || Util.isWindows())
		{
			FileDialog fc = new FileDialog(SW.get());
			fc.setTitle(format.name());
			fc.setFilenameFilter(new NativeSoundFileFilter(format));
			fc.setPreferredSize(new Dimension(800, 600));
			// FileDialog is modal, so this call blocks until the user picks a file or cancels.
			fc.setVisible(true);
			
			// getFile is null on cancel; otherwise the directory and name are joined into the
			// chosen path.
			if(fc.getFile() != null)
			{
				file = new File(fc.getDirectory(), fc.getFile());
			}
		}

		else
		{
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(new SoundFileFilter(format));
			final int returnVal = fc.showDialog(SoundPage.this, format.name());
		
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				file = fc.getSelectedFile();
			}
		}

		if(file != null)
		{
			// The chosen file is checked again against the requested format, and a mismatch shows
			// an error dialog instead of loading the file.
			if(format.isFileOfFormat(file))
				refreshSoundData(file);
			else
				MessageDialog.showErrorDialog(lang.get("sound.error"), lang.get("sound.error.info"));
		}			
		
	}
	
	/**
	 * Refresh all the sound data and information shown on this page.
	 *  
	 * @param file
	 */
	public void refreshSoundData(File file)
	{
		log.debug("Sound In: " + file);
		// The format passed on is derived from the file itself, not from the chooser that picked
		// it.
		playbackPanel.loadNewSoundFromDisk(file, ISoundClip.SoundFormat.fromFile(file));
	}
	
	/**
	 * Callback for external applications used
	 * to edit this sound.
	 * 
	 * @param realFile
	 * 		The destination of the edited file.
	 */
	public void callbackRefresh(File realFile)
	{
		try
		{
			// A null file does nothing.
			if(realFile == null)
				return;
			
			log.debug("Real Sound In: " + realFile);
			
			byte[] toReturn = FileUtils.readFileToByteArray(realFile);
			
			String ext = FilenameUtils.getExtension(realFile.getName());
			
			// The extension, ignoring case, decides which byte slot is replaced. Any other
			// extension stores nothing, yet the panels are still refreshed and the page is still
			// marked dirty.
			if(ext.equalsIgnoreCase("mp3"))
			{
				model.setBytesMP3(toReturn);
			}
			
			else if (ext.equalsIgnoreCase("ogg"))
			{
				model.setBytesOGG(toReturn);
			}
			
			// Re-reads channel and size info from the model and updates the import panel's labels
			// before flagging unsaved changes.
			infoPanel.refreshInfo(model);
			importPanel.refreshLabels();
			
			setDirty();
		}
		
		catch(IOException e)
		{
			// A read failure is logged and leaves the model, the labels and the dirty state
			// untouched.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The filter that targets files of a particular SoundFormat. 
	 */
	private static final class SoundFileFilter extends FileFilter
	{
		private final SoundFormat format;
		
		public SoundFileFilter(SoundFormat format)
		{
			this.format = format;
		}
		
		@Override
		public boolean accept(File f)
		{
			// Directories stay listed so the user can browse into them.
			if(f.isDirectory())
				return true;
			
			return format.isFileOfFormat(f);
		}
		
		@Override
		public String getDescription()
		{
			// Shown in the chooser's file-type list and names the format.
			return "Sounds (" + format + ")";
		}
	}
	
	private static final class NativeSoundFileFilter
		implements FilenameFilter
	{
		private final SoundFormat format;
		
		public NativeSoundFileFilter(SoundFormat format)
		{
			this.format = format;
		}
		
		@Override
		public boolean accept(File dir, String name)
		{
			File f = new File(dir, name);
			
			// Unlike the Swing filter, this one rejects directories and lists only files of the
			// format.
			if(f.isDirectory())
				return false;
			
			return format.isFileOfFormat(f);
		}
	}
	
	//=========================================================================================
	// MENU INTEGRATION
	//=========================================================================================
	
	public void mountMenu(JMenu editMenu)
	{
		JMenuItem item;
		
		// Adds the same two entries as the JComponent overload: MP3 on key A, and OGG on key A
		// with the accelerator's boolean flag set.
		editMenu.add(item = MenuHelper.createMenuItem(chooseMP3));
		Menu.setAccelerator(item, KeyEvent.VK_A, false);
		
		editMenu.add(item = MenuHelper.createMenuItem(chooseOGG));
		Menu.setAccelerator(item, KeyEvent.VK_A, true);
	}
	
	public void mountMenu(JComponent editMenu)
	{
		JMenuItem item;
		
		// createBottomBar uses this overload for the gear button's popup.
		editMenu.add(item = MenuHelper.createMenuItem(chooseMP3));
		Menu.setAccelerator(item, KeyEvent.VK_A, false);
		
		editMenu.add(item = MenuHelper.createMenuItem(chooseOGG));
		Menu.setAccelerator(item, KeyEvent.VK_A, true);
	}
	
	public JPanel initActions()
	{		
		PaintPanel panel = UI.createButtonPanel(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BORDER_COLOR),
			BorderFactory.createEmptyBorder(6, 6, 6, 6)));
		
		//=========================================== Choose
		
		chooseMP3 = Actions.getAction("sound.choose.mp3").getCopy();
		// Each action is a getCopy() of the registered action with this page as its listener, so
		// its command reaches actionPerformed.
		chooseMP3.setListener(this);
		panel.add(UI.createMacButton(chooseMP3));
		
		chooseOGG = Actions.getAction("sound.choose.ogg").getCopy();
		chooseOGG.setListener(this);
		panel.add(UI.createMacButton(chooseOGG));
		
		return panel;
	}
	
	public JComponent createBottomBar()
	{
		final PaintPanel bottomBar = UI.createBlankBottomBar();
		// The gear button is fixed at 30 by 23 pixels through its minimum, preferred and maximum
		// sizes.
		final Dimension d = new Dimension(30, 23);
		// Horizontal glue pushes the gear button to the right edge, and a 20-pixel strut follows
		// it.
		bottomBar.add(Box.createHorizontalGlue());
		
		final GroupButton act = new GroupButton(SwingConstants.CENTER);
		act.setIcon(MacIcons.GEAR);
		act.setTargetHeight(23);
		act.setMargin(new Insets(0, 0, 0, 0));
		act.setMinimumSize(d);
		act.setPreferredSize(d);
		act.setMaximumSize(d);
		
		JPopupMenu popup = new JPopupMenu();
		mountMenu(popup);
		
		class PopupListener extends MouseAdapter
		{
		    @Override
		    public void mousePressed(MouseEvent e)
		    {
		        maybeShowPopup(e);
		    }
		    
		    private void maybeShowPopup(MouseEvent e)
		    {
		        // Any mouse press opens the popup directly under the button, offset by the
		        // button's current height.
		        popup.show(e.getComponent(), 0, act.getSize().height);
		    }
		}
		
		act.addMouseListener(new PopupListener());
		
		bottomBar.add(act);
		bottomBar.add(Box.createHorizontalStrut(20));
		return bottomBar;
	}
}

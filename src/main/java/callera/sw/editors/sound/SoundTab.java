/*
 * Shows one sound clip in an editor tab: a SoundPage body under a gradient title bar that shows
 * the clip's name. The editor framework drives it through init, save, close and the menu hooks,
 * most of which hand off to the SoundPage. exportState returns an empty string and importState
 * ignores its input. rename keeps the model, the workspace tab, the document's dirty flag and the
 * title label in step.
 */
package callera.sw.editors.sound;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import callera.core.engine.sound.ISoundClip;
import callera.sw.SW;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;

@SuppressWarnings("serial")
public class SoundTab extends JPanel implements AbstractEditorComponent, ActionListener
{	
	/**
	 * Set only by init, so it is null until the framework calls init; getEditor returns it
	 * unchanged.
	 */
	private SoundEditor editor;
	
	private final ISoundClip model;
	private final CalleraDoc doc;
	
	private TitlePanel titlePanel;
	private final SoundPage soundPage;
	
	public SoundTab(CalleraDoc doc, ISoundClip sound)
	{		
		this.model = sound;
		this.doc = doc;
		
		setLayout(new BorderLayout());
		// The page is built right away so save, close and mountMenu can use it at once; only
		// adding it to the layout waits.
		soundPage = new SoundPage(this, sound);
		
		// Adding the children is queued on the event dispatch thread, so titlePanel stays null
		// until this runnable runs.
		SwingUtilities.invokeLater(new Runnable()
		{			
			@Override
			public void run() 
			{
				add(soundPage, BorderLayout.CENTER);
				add(titlePanel = new TitlePanel(sound.getName()), BorderLayout.NORTH);
			}
		});
	}
	
    @Override
    public void init(AbstractEditor editor)
    {
    	// Throws ClassCastException if the editor passed in is not a SoundEditor.
    	this.editor = (SoundEditor) editor;
	}
	
    @Override
    public CalleraDoc getDocument()
    {
    	return doc;
	}

    @Override
    public AbstractEditor getEditor()
    {
    	return editor;
	}

    @Override
    public void save(boolean saveToMemory)
    {
    	// saveToMemory is ignored; every save goes through the page.
    	soundPage.save();
    }	
    
    @Override
	public String exportState()
    {
    	return "";
	}
	
    @Override
	public void importState(String state) 
	{	
	}
    
    @Override
    public void close()
    {
    	// Closing the tab stops this clip's playback through the page's playback panel.
    	soundPage.getPlaybackPanel().stopSound();
    }
	
	@Override
	public void mountMenu(JMenu editMenu) 
	{
		soundPage.mountMenu(editMenu);
	}
	
	@Override
	public void mountViewMenu(JMenu viewMenu) 
	{
		
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{	
	}
	
	public JPanel createTabPanel()
	{
		JPanel tabPanel = new JPanel();
		tabPanel.setOpaque(false);
		
		// Replaces the application's Edit menu entries with this tab's; the View menu is
		// repopulated with its defaults, and mountViewMenu adds nothing.
		SW.get().getApp().unmountEditMenu();
		mountMenu(SW.get().getApp().getEditMenu());

		SW.get().getApp().unmountViewMenu();
		SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
		mountViewMenu(SW.get().getApp().getViewMenu());

		
		// The returned panel is empty; the call matters for its menu side effects.
		return tabPanel;
	}
	
	public SoundPage getSoundPage()
	{
		return soundPage;
	}

	//-------------------------------------------------	
	//-------------------------------------------------
	//GUI
	//-------------------------------------------------
	//-------------------------------------------------
	
	private final class TitlePanel extends PaintPanel
	{
		public JLabel nameLabel;

		public TitlePanel(String name)
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);				
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1,35));
			
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,0,0,0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
						
			nameLabel = HudWidgetFactory.createHudLabel(name);
			nameLabel.setForeground(Theme.TEXT_COLOR);
			nameLabel.setFont(Fonts.getTitleBoldFont());
			
			add(Box.createHorizontalStrut(6));
			add(nameLabel);
			add(Box.createHorizontalGlue());	
			
			// Building the title bar therefore also remounts the application menus.
			JPanel tabPanel = createTabPanel();
			add(tabPanel);
			
			add(Box.createHorizontalGlue());
		}
	}
	
	/**
	 * Needs the deferred constructor step to have run, since it writes to titlePanel's label after
	 * updating the model and marking the document dirty.
	 */
	public void rename(String newName)
	{
		model.setName(newName);			
		SW.get().getWorkspace().refreshCurrentTab();
		getDocument().markAsDirty();
		titlePanel.nameLabel.setText(newName);	
	}
}

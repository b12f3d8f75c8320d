/*
 * Shows every engine extension known to the extension manager as a row with icon, name,
 * description, a help button and an enable/disable button. Each button click toggles the shared
 * ExtensionInstance right away but only records it in a pending set; save() later tells the
 * dependency manager to enable or disable each changed extension. The title bar can install a ZIP:
 * it is unpacked into the game extensions folder, the manager reloads, and the rows are rebuilt.
 * Building a row also adds a disabled instance to the game's extension map for any extension that
 * lacks one, so showing the page can add entries to that map.
 */
package callera.sw.editors.game.advanced;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.text.FieldVerifier;

public final class ExtensionsPage extends JPanel implements FieldVerifier
{
    private static final Logger log = Logger.getLogger(ExtensionsPage.class);
    private static final LanguagePack lang = LanguagePack.get();

    private JPanel list;
    private JScrollPane scroller;
    /**
     * Net pending changes: an instance toggled twice drops out again, so only instances whose
     * state differs from the last save reach save().
     */
    private Set<ExtensionInstance> changed = new HashSet<ExtensionInstance>();

    public ExtensionsPage()
    {
        setLayout(new BorderLayout());
        setBackground(Theme.BG_COLOR);
        
        add(new TitlePanel(), BorderLayout.NORTH);
        add(this.createPropertyPane(), BorderLayout.CENTER);
    }    
    
    private JPanel createPropertyPane()
    {    
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        wrapper.setBackground(Theme.EDITOR_BG_COLOR);    
        wrapper.setOpaque(true);
        
        list = new JPanel();
        list.setBackground(Theme.EDITOR_BG_COLOR);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        
        scroller = UI.createScrollPane(list);
        wrapper.add(scroller, BorderLayout.CENTER);
        
        // Must run after list is assigned above, since refreshList fills that panel.
        refreshList();
        
        return wrapper;
    }   

	public void refreshList()
	{
		// Rows are rebuilt from scratch so a reload after an install does not leave duplicates;
		// the pending set is kept because rows reuse the same instances from the game map.
		list.removeAll();
		
		for(EngineExtension e : SW.get().getEngineExtensionManager().getExtensions().values())
		{
			list.add(new Row(e));
		}
		
		// Glue takes the spare height so rows, capped at 60 pixels each, stay packed at the top.
		list.add(Box.createVerticalGlue());
		// The panel may already be on screen when this is called after an install, so layout and
		// painting must be redone by hand.
		list.revalidate();
		list.repaint();
	}
    
    private final class Row extends JPanel
    {
		public Row(final EngineExtension e) 
		{
			super(new BorderLayout());
		
			// Any listed extension without an instance gets one that starts disabled, so the first
			// click enables it.
			if(Game.getGame().getExtensions().get(e.getID()) == null)
			{
				Game.getGame().getExtensions().put(e.getID(), new ExtensionInstance(e.getID(), false));
			}

			// This instance is the one stored in the game model, so toggle() changes the game's
			// state directly; the dependency manager only hears of it in save().
			final ExtensionInstance inst = (ExtensionInstance) Game.getGame().getExtensions().get(e.getID());
			
			ImageIcon icon = e.getIcon();
			
			if(icon == null)
			{
				icon = Loader.getWarningIcon();
			}
			
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));

			JLabel desc = new JLabel(HTML.wrap(new HTML(e.getName()).hugeFont().bold() 
				+ "<br>" 
				+ e.getDescription()));
				
			desc.setForeground(Theme.TEXT_COLOR);
				
			setBorder
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.EDITOR_BG_COLOR.brighter()), // top left bottom right
					BorderFactory.createEmptyBorder(8,8,8,8)
				)
			);
			
			JPanel wrapper = new JPanel(new GridBagLayout());
			wrapper.setOpaque(false);
			
			JPanel buttons = new JPanel();
			buttons.setOpaque(false);
			
			// A GridBagLayout with default constraints centres the button panel vertically inside
			// the east slot.
			wrapper.add(buttons, new GridBagConstraints());
			
			final CapsuleButton enable = new CapsuleButton();
			
			// The colour shows what a click will do: red while enabled (click disables), green
			// while disabled (click enables).
			if(inst.isEnabled())
			{
				enable.useRedTheme();
			}
			
			else
			{
				enable.useGreenTheme();
			}
			
			enable.setText(inst.isEnabled() ? lang.get("globals.disable") : lang.get("globals.enable"));
			
			enable.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					inst.toggle();
					
					// Toggling an entry already pending cancels it, e.g. enable then disable
					// leaves the set as before.
					if(changed.contains(inst))
					{
						changed.remove(inst);
					}
					
					else
					{
						changed.add(inst);
					}
					
					enable.setText(inst.isEnabled() ? lang.get("globals.disable") : lang.get("globals.enable"));
				
					if(inst.isEnabled())
					{
						enable.useRedTheme();
					}
	
					else
					{
						enable.useGreenTheme();
					}					
				}				
			});
			
			JButton website = new CapsuleButton();
			website.setText(lang.get("globals.help"));
			website.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					App.showWebpage(e.getWebsite());
				}
			});
			
			buttons.add(website);
			buttons.add(Box.createHorizontalStrut(4));						
			buttons.add(enable);
			
			setBackground(Theme.EDITOR_BG_COLOR);
			// Keeps the width but caps the height so the vertical BoxLayout does not stretch rows
			// to fill the scroller.
			setMaximumSize(new Dimension(getMaximumSize().width, 60));
			
			add(iconLabel, BorderLayout.WEST);
			add(desc, BorderLayout.CENTER);
			add(wrapper, BorderLayout.EAST);
		}
	}
    
	@SuppressWarnings("serial")
	private final class TitlePanel extends PaintPanel
	{
		public TitlePanel()
		{
			super();
			this.setVertical(true);
			this.setStartColor(Theme.COMMAND_BAR_START);
			this.setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));  
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel(lang.get("extensions.engine"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(0.5f);
			add(title);
			add(Box.createHorizontalGlue());
			
			CapsuleButton install = new CapsuleButton();
			install.useGreenTheme();
			install.setText("Install Extension...");
			install.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					File file = UI.showOpenFileChooser("Choose an Extension (ZIP)", UI.ExtensionFilter.ZIP_FILTER);
					
					// A cancelled chooser returns null and nothing is installed.
					if(file == null)
					{
						return;
					}
					
					FileHelper.unzip(file, new File(Locations.getGameExtensionsLocation()));
					// Some ZIP archives carry a __MACOSX folder; it is removed from the extensions
					// folder before the manager reloads.
					FileHelper.delete(new File(Locations.getPath(Locations.getGameExtensionsLocation(), "__MACOSX")));
					SW.get().getEngineExtensionManager().reload();
					// The rows are rebuilt so a newly installed extension appears at once.
					refreshList();
				}
			});
			
			add(install);
			add(Box.createHorizontalStrut(10));
			
			JButton website = new CapsuleButton();
			website.setText("Get More Extensions");

			website.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					App.showWebpage("http://www.callera.com/developers/market/");
				}
			});
			
			add(website);
			add(Box.createHorizontalStrut(10));
		}
	}
	
	public void save()
	{
		if(!changed.isEmpty())
		{
			for(ExtensionInstance inst : changed)
			{
				EngineExtension ext = inst.getExtension();
		
				// The ID may no longer resolve to an extension; it is logged and the remaining
				// changes are still applied.
				if(ext == null)
				{
					log.error("The engine extension '" + inst.getExtensionID() + "' does not exist.");
					continue;
				}
			
				if(inst.isEnabled())
				{
					SW.get().getExtensionDependencyManager().enable(ext);
				}
			
				else
				{
					SW.get().getExtensionDependencyManager().disable(ext);			
				}
			}		
		}	
		
		// Cleared so a later save does not apply the same changes again.
		changed.clear();
	}
	
	public boolean verifyText(JTextField field, String text) 
	{		
		// No field is checked here; every text passes.
		return true;
	}
}

package callera.sw.prefs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.dg.DialogPanel;

/**
 * Preferences page for the workspace folder, game testing, document tabs and imported images.
 * The dialog reads the choices when it saves; a new workspace folder is only a pending choice
 * until then.
 */
public class GeneralPage extends BaseOptionPage
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private AutoVerifyField workspaceField;
	private String workspaceSelection;
	private JCheckBox browserBox, tabLayoutBox, tabColoredBox;
	private JComboBox<Game.Scale> scaleChooser;
	private JComboBox<String> resizeChooser;
	
	public GeneralPage(String name, Icon icon)
	{
		super(name, icon);
	}
	
	@Override
	public void initComponents()
	{
		super.initComponents();
		
		Session s = Session.instance();
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		
		panel.addHeader(lang.get("prefs.title.work"));
		workspaceField = new AutoVerifyField(null, "");
		workspaceField.getTextField().setEditable(false);
		panel.addTextFieldButtonCombo(lang.get("globals.loc"), workspaceField, new JButton(new AbstractAction(lang.get("globals.choose2"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				File f = UI.showOpenFolderChooser(lang.get("prefs.title.work"));
				
				if(f != null)
				{
					workspaceSelection = f.getAbsolutePath();
					workspaceField.setText(workspaceSelection);
				}
			}
		}));
		panel.finishBlock();
		
		panel.startBlock();
		panel.addHeader("Testing and Tabs");
		panel.addCheckbox("Test web games in the browser", browserBox = new JCheckBox("", s.previewFromBrowser()));
		panel.addCheckbox("Size tabs to their titles", tabLayoutBox = new JCheckBox("", !s.fixedWidthTabs()));
		panel.addCheckbox("Color tabs by resource type", tabColoredBox = new JCheckBox("", s.coloredTabs()));
		panel.finishBlock();
		
		panel.startBlock();
		scaleChooser = new JComboBox<Game.Scale>(Game.Scale.values());
		scaleChooser.setSelectedItem(s.getDefaultScale());
		panel.addDropdown(lang.get("prefs.gen.asset.scale"), scaleChooser);
		
		resizeChooser = new JComboBox<String>(new String[] { lang.get("prefs.gen.asset.resize1"), lang.get("prefs.gen.asset.resize2"), lang.get("prefs.gen.asset.resize3") });
		resizeChooser.setSelectedIndex(s.getResizeMethod());
		panel.addDropdown(lang.get("prefs.gen.asset.resize"), resizeChooser);
		panel.finishBlock();
		
		panel.addFinalRow(new JLabel());
		add(panel, BorderLayout.CENTER);
		
		refreshWorkspaceChooser(this);
	}
	
	/**
	 * Shows the page's workspace folder: the pending choice, or else the current workspace.
	 */
	public void refreshWorkspaceChooser(GeneralPage page)
	{
		page.workspaceField.setText(page.workspaceSelection != null ? page.workspaceSelection : Session.instance().getWorkspaceDir());
	}
	
	public void clearWorkspaceSelection()
	{
		workspaceSelection = null;
		refreshWorkspaceChooser(this);
	}
	
	/**
	 * The newly chosen workspace folder, or null when it wasn't changed.
	 */
	public String getWorkspaceSelection()
	{
		return workspaceSelection;
	}
	
	public boolean getBrowserSelection()
	{
		return browserBox.isSelected();
	}
	
	/**
	 * Whether tabs are sized to their titles rather than all one width.
	 */
	public boolean getTabLayoutSelection()
	{
		return tabLayoutBox.isSelected();
	}
	
	public boolean getTabColoredSelection()
	{
		return tabColoredBox.isSelected();
	}
	
	/**
	 * The scale's name, the form the session stores.
	 */
	public String getScaleSelection()
	{
		return ((Game.Scale) scaleChooser.getSelectedItem()).name;
	}
	
	public int getResizeSelection()
	{
		return resizeChooser.getSelectedIndex();
	}
}

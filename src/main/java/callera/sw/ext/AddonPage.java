package callera.sw.ext;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.app.ExtensionException;
import callera.sw.app.ExtensionManager;
import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;

/*
 * This represents the interface seen in the Menu called "Extension Name -> Show in Game Center".
 * It's usually intended to contain "Install x" prompts and the like.
 */
public class AddonPage extends JPanel
{
	private final JPanel mainPanel = new JPanel();
	private final BaseExtension e;
	
	/**
	 * refresh() runs before this page's own layout is set, because it only fills mainPanel.
	 */
	public AddonPage(final BaseExtension e)
	{
		mainPanel.setLayout(new BorderLayout());
		this.e = e;
		
		refresh();
		
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		
		add(new TitlePanel(e.getGameCenterName()), BorderLayout.NORTH);
		
		JPanel snippetContent = new JPanel();
		snippetContent.setLayout(new BorderLayout());
		snippetContent.setBackground(Theme.LIGHT_BG_COLOR);
		
		//TODO should this be inset from the above heading panel?
		//Top-left wants to be kitty-corner upward...
		snippetContent.add(mainPanel, BorderLayout.CENTER);
			
		add(snippetContent, BorderLayout.CENTER);
	}
	
	/**
	 * Rebuilds the content each time it is called. A null page from the extension leaves the area
	 * empty.
	 */
	private void refresh()
	{
		mainPanel.removeAll();
		JPanel p = showExtensionGCPage(e);
		if (p != null) mainPanel.add(p, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
	
	/*
	 *  Either shows the "install" prompt or calls the BaseExtension's onGameCenterActivate().
	 */
	private JPanel showExtensionGCPage(final BaseExtension e)
	{
		final ExtensionManager manager = SW.get().getExtensionManager(); 
		
		boolean extensionEnabled = manager.isEnabled(e.getManifest().id);
		// A disabled extension gets a clickable prompt instead of its own page.
		if (!extensionEnabled)
		{
			boolean isGameExt = e.getManifest().category == ExtensionManifest.ExtensionCategory.GAME;
			
			JPanel installPanel = new JPanel(new BorderLayout());
			installPanel.setBackground(Theme.EDITOR_BG_COLOR);

			JLabel installInstructions = new JLabel(new HTML
					("Click to enable " + e.getManifest().name + (isGameExt ? " for this game." : ".")
					+ "<br>" + 
					"Extensions can also be enabled/disabled in the Extension Manager."
					).biggerFont().bold().center().fontColor("white").wrap(), JLabel.CENTER);
			installPanel.add(installInstructions, BorderLayout.CENTER);
			
			// A press anywhere on the prompt enables the extension, then refresh() rebuilds the
			// content. Now enabled, it asks the extension for its page.
			installPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e)
				{
					 // AddonPage.this.e is needed because the event parameter hides the field. The
					 // cast assumes the manager maps the manifest id to an ExtensionWrapper.
					 ExtensionWrapper ext = (ExtensionWrapper) manager.getExtensions().get(AddonPage.this.e.getManifest().id);
					 SW.get().getExtensionDependencyManager().enable(ext);
					 refresh();
				}
			});
			
			return installPanel;
		}
		else
		{
			try
			{
				// Any Throwable from the extension, Errors included, is wrapped so that the
				// failure names this extension.
				return e.onGameCenterActivate();
			}
			catch (Throwable ex)
			{
				// We throw a new ExtensionException because we want the parent context (getMessage and getStackTrace)
				// to report context relevant to THIS scope, not this scope's parent scope.
				// i.e. this gives us information about which extension caused the exception as well as where the original
				// error occurred.
				throw new ExtensionException(e, ex);
			}
		}
	}
	
	private static final class TitlePanel extends PaintPanel
	{	
		public TitlePanel(String name)
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));	
			// In the NORTH slot the width is stretched to fit, so only the 35 px height takes
			// effect.
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel(name);
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(0.5f);
			add(title);
			add(Box.createHorizontalGlue());
			add(Box.createHorizontalStrut(10));
		}
		
	}
}

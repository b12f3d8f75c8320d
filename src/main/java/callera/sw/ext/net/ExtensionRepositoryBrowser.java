/*
 * Builds a dialog listing the extensions offered by each configured repository, grouped into
 * toolset and engine sections, with one row per extension that offers install, update or nothing
 * depending on the installed version. On construction a background thread subscribes the dialog to
 * each repository's two extension maps and reloads them, and each change event schedules a full
 * rebuild of the list on the Swing event thread. Pressing a row's download button resolves
 * dependencies recursively, drops those already satisfied, asks for confirmation, then downloads
 * and unpacks every archive, reloading the extension managers once the last one has finished.
 * Closing unsubscribes the dialog from every repository map.
 */
package callera.sw.ext.net;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.ExtensionManager;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.game.advanced.EngineExtensionManager;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.ExtensionManifest;
import callera.sw.ext.ExtensionWrapper;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.ProgressBar;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.misc.Version;

/**
 * A dialog for browsing and downloading extensions listed in extension
 * repositories
 *
 */
public final class ExtensionRepositoryBrowser
	extends CalleraDialog
	implements NotifierHashMap.Listener<NetExtension>
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final Logger log = Logger.getLogger(ExtensionRepositoryBrowser.class);

	/**
	 * Its repository map is walked by refresh, close and reloadRepositories, so all three see the
	 * same set of repositories.
	 */
	private final ExtensionRepositoryManager repoManager;

	/**
	 * Used when a download button is pressed, to resolve the whole dependency chain of the chosen
	 * version.
	 */
	private final ExtensionDependencyManager depManager;

	private static final int WIDTH = 800;
	private static final int HEIGHT = 440;

	/**
	 * list is the vertical BoxLayout panel holding headers and rows; rows maps "toolset-"+id or
	 * "engine-"+id to each row. Both are created in createContentPanel, which must run before
	 * refresh.
	 */
	private JPanel list;
	private JScrollPane scroller;
	private HashMap<String, Row> rows;

	public ExtensionRepositoryBrowser()
	{
		// Height is 440 elsewhere and 460 on Linux.
		super(SW.get(), lang.get("extensions.title"), WIDTH, Util.isLinux() ? HEIGHT+20 : HEIGHT, false);

		this.repoManager = SW.get().getExtensionRepositoryManager();
		this.depManager = SW.get().getExtensionDependencyManager();

		setBackground(Theme.EDITOR_BG_COLOR);

		//reload repositories (and check if there are new listings)
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				reloadRepositories();
			}
		});
		// Loading runs off the event thread so repository fetching doesn't hold up the dialog;
		// listings that arrive later reach the screen through mapChanged.
		thread.start();

		//layout
		add(createContentPanel(), BorderLayout.CENTER);

		//build initial list
		refresh();

		// Shown only after refresh has filled the list for the first time.
		setVisible(true);
	}

	/**
	 * Rebuilds the list from scratch on each call, discarding every old row and progress bar, so
	 * current download and install states come only from fresh version checks.
	 */
	private void refresh()
	{
		list.removeAll();
		rows.clear();

		// When repositories are disabled only the warning is shown, and rows stays empty, so
		// downloadExtensions finds no progress bars.
		if(!Session.instance().extensionRepositoriesEnabled())
		{
			list.add(new ExtensionRepositoryWarning());
			return;
		}

		Map<String, ExtensionRepository> repos = repoManager.getRepositories();
		for(Map.Entry<String, ExtensionRepository> entry : repos.entrySet())
		{
			ExtensionRepository repo = entry.getValue();
			list.add(new Header(entry.getKey() + " - toolset extensions"));
			// allExtensions is keyed by ExtensionType, and each value maps ids to NetExtension;
			// both the TOOLSET and ENGINE entries are expected to exist.
			for (NetExtension ext : repo.allExtensions.get(ExtensionType.TOOLSET).values())
			{
				if (ext.cat == ExtensionManifest.ExtensionCategory.JAVA_LIBRARY)
					continue; // Java Libraries shouldn't be shown or installable

				Row r = new Row(ext, repo);
				// The type prefix keeps a toolset and an engine extension with the same id from
				// overwriting each other's row.
				rows.put("toolset-" + ext.id, r);
				list.add(r);
			}
			list.add(new Header(entry.getKey() + " - engine extensions"));
			for (NetExtension ext : repo.allExtensions.get(ExtensionType.ENGINE).values())
			{
				Row r = new Row(ext, repo);
				rows.put("engine-" + ext.id, r);
				list.add(r);
			}
		}

		list.add(new AddRepositoryRow());
		// The glue absorbs leftover height so headers and rows keep their capped heights and stay
		// packed at the top.
		list.add(Box.createVerticalGlue());

		//reload UI
		list.revalidate();
		// Components were swapped after the panel was shown, so the layout must be revalidated and
		// repainted.
		list.repaint();
	}

	/**
	 * installIcon is also the placeholder given to each download button before setDownloadState
	 * picks its real icon.
	 */
	private final Icon
		installIcon = Loader.loadIcon("res/ext/install.png"),
		updateIcon = Loader.loadIcon("res/ext/update.png"),
		defaultIcon = Loader.loadIcon("res/ext/default.png"),
		websiteIcon = Loader.loadIcon("res/ext/website.png");

	/**
	 * Shown in place of the listing while repositories are disabled; pressing anywhere on the
	 * panel enables them.
	 */
	private final class ExtensionRepositoryWarning
		extends JPanel
	{
		public ExtensionRepositoryWarning()
		{
			super(new BorderLayout());

			String line1 = "Extensions installed from third-party sources are not maintained or overseen by Examplesoft.";
			String line2 = "Install extensions only from sources you trust. Click here to enable this feature.";

			// The nested builders yield a centred, wrapped label: a large bold heading followed by
			// two bold lines.
			JLabel label = new JLabel(new HTML
			(
				new HTML("Warning")
					.hugeFont()
					.bold()
					.divStyle("")

					+ "<br>" +

				new HTML
				(
					new HTML(line1)
						.biggerFont()
						.bold()
						.divStyle("")

					+ "<br>" +

					new HTML(line2)
						.biggerFont()
						.bold()
				)
			)
			.center()
			.wrap());

			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0, 5, 0));
			label.setHorizontalAlignment(JLabel.CENTER);

			add(label, BorderLayout.CENTER);
			setBackground(Theme.EDITOR_BG_COLOR.darker());

			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// The flag is stored and saved to the session so it persists, then
					// repositories are loaded and the list is rebuilt with listings instead of
					// this panel.
					Session s = Session.instance();

					s.put
					(
							"prefs.repositories.enabled",
							Boolean.TRUE
					);

					Session.save();

					repoManager.loadRepositories();
					refresh();
				}
			});
		}
	}

	/**
	 * The maximum height is pinned to the preferred height so BoxLayout stretches the header only
	 * horizontally.
	 */
	private final class Header
		extends JPanel
	{
		public Header(String labelText)
		{
			super(new BorderLayout());

			JLabel label = new JLabel(HTML.wrap(""  + new HTML(labelText).biggerFont().bold()));
			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0, 5, 0));
			label.setHorizontalAlignment(JLabel.CENTER);
			add(label, BorderLayout.CENTER);
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
		}
	}

	private final class AddRepositoryRow
		extends JPanel

	{
		/**
		 * Pressing the row opens AddRepositoryDialog, then reloadRepositories subscribes this
		 * dialog to every repository's maps, including one just added, before the list is rebuilt.
		 */
		public AddRepositoryRow()
		{
			super(new BorderLayout());

			JLabel label = new JLabel(HTML.wrap(""  +
				new HTML("[ Click to add repository ]").biggerFont().bold()));

			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0, 5, 0));
			label.setHorizontalAlignment(JLabel.CENTER);
			add(label, BorderLayout.CENTER);
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));

			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					new AddRepositoryDialog();

					//reload repositories so the listing is up to date
					reloadRepositories();
					refresh();
				}
			});
		}
	}

	/**
	 * The three faces of a row's download button, chosen in Row by comparing versions and applied
	 * by setDownloadState.
	 */
	enum DownloadState
	{
		DOWNLOAD, UPDATE, DISABLED
	}

	/**
	 * One extension listing: icon, name, author and description, plus website and download buttons
	 * whose action depends on the installed version.
	 */
	private final class Row
		extends JPanel
	{
		/**
		 * Hidden until downloadExtensions finds this row and shows it; it is then handed to
		 * repo.downloadExtension to report progress.
		 */
		public ProgressBar bar;

		public Row(NetExtension ext, ExtensionRepository repo)
		{
			super(new BorderLayout());

			//extension icon
			JLabel icon = new JLabel();
			icon.setIcon(ext.icon);
			icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));

			//extension info
			JLabel desc = new JLabel(HTML.wrap(""
					+ new HTML(ext.name).hugeFont().bold().toString()
					+ new HTML(" (" + ext.author + ")").bigFont().italic().toString()
					+ "<br>" + ext.description));

			desc.setForeground(Theme.TEXT_COLOR);

			//border and background
			setBorder(BorderFactory.createCompoundBorder
			(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.EDITOR_BG_COLOR.brighter()),
				BorderFactory.createEmptyBorder(8, 8, 8, 8)
			));

			// The wrapper sits on the east edge; GridBagLayout with default constraints centres
			// the progress bar and buttons vertically.
			JPanel wrapper = new JPanel(new GridBagLayout());
			wrapper.setOpaque(false);

			JPanel progress = new JPanel();
			progress.setOpaque(false);
			bar = new ProgressBar();
			bar.setVisible(false);
			progress.add(bar);
			wrapper.add(progress, new GridBagConstraints());

			JPanel buttons = new JPanel();
			buttons.setOpaque(false);
			wrapper.add(buttons, new GridBagConstraints());

			//download button

			DownloadState state = null;
			// latest is the highest version the repository offers for this build; current stays
			// null when the extension is not installed.
			Version latest = repo.getLatestVersionForThisBuild(ext);
			Version current = null;

			// Engine and toolset extensions are looked up in different managers, each keyed by id.
			if (ext.type == ExtensionType.ENGINE)
			{
				 EngineExtension installed = SW.get().getEngineExtensionManager().getExtensions().get(ext.id);
				 if (installed != null)
					 current = installed.getVersion();
			}
			else
			{
				ExtensionWrapper installed = SW.get().getExtensionManager().getExtensions().get(ext.id);
				if (installed != null)
					current = installed.getManifest().version;
			}

			// Example: installed 1.2 and latest 1.3 gives compareTo > 0 and UPDATE; installed 1.3
			// gives DISABLED; not installed gives DOWNLOAD.
			if (current == null)
				state = DownloadState.DOWNLOAD;

			else if (latest.compareTo(current) > 0)
				state = DownloadState.UPDATE;

			else // We have the latest version
				state = DownloadState.DISABLED;

			// The empty text is replaced right away, as setDownloadState sets both icon and label.
			final Button download = new Button(installIcon, "");
			setDownloadState(download, state);
			download.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					// Dependencies of the latest version are resolved against this repository, and
					// the extension itself is then added so it is downloaded alongside them.
					ExtensionDependencyManager.DependencySet dependencies = depManager.getDependenciesRecursive(ext.getVersion(latest).dependencies, repo);
					ExtensionDependencyManager.DependencySet toDownload = new ExtensionDependencyManager.DependencySet();

					boolean canInstall = true;
					dependencies.add(new ExtensionDependency(ext.type.toExtensionDependencyType(), ext.id, latest));

					log.info("All dependencies: " + dependencies.getAllDependencies());

					// Each dependency is skipped when an installed copy already meets the needed
					// version; otherwise this repository must offer that version or newer for this
					// build.
					for(ExtensionDependency dep : dependencies.getAllDependencies())
					{
						Version installed = null;
						switch(dep.type.toExtensionType())
						{
							case ENGINE:
								EngineExtension ee = SW.get().getEngineExtensionManager().getExtensions().get(dep.id);
								if (ee != null)
									installed = ee.getVersion();
								break;
							case TOOLSET:
								ExtensionWrapper te = SW.get().getExtensionManager().getExtensions().get(dep.id);
								if (te != null)
									installed = te.getManifest().version;
								break;
						}
                                                
						Version needed = dep.version;
						// Example: needed 2.0 with 2.1 installed is skipped; with 1.5 installed or
						// none, it is queued.
						if(installed != null && installed.compareTo(needed) >= 0)
							continue;
                                                
                                                Version highestAvailable = repo.getLatestVersionForThisBuild(
                                                        new NetExtension(dep.type.toExtensionType(), dep.id));
                                                // If the repository's best version is below the
                                                // needed one, a warning is shown, the loop stops,
                                                // and canInstall blocks the confirmation, so nothing
                                                // is downloaded.
                                                if (highestAvailable.compareTo(needed) < 0)
                                                {
                                                        MessageDialog.showWarningDialog(
                                                                "Can't retrieve needed extension dependency: " + dep,
                                                                "Highest available is v" + highestAvailable);
                                                        
                                                        canInstall = false;
                                                        break;
                                                }

						toDownload.add(dep);
					}

					log.info("Need to download extensions: " + toDownload.getAllDependencies());

					if(canInstall)
					{
						//show confirmation
						ExtensionUpdateDialog dg = new ExtensionUpdateDialog(repo, toDownload);
						if(dg.getResult() == UI.Choice.YES)
							downloadExtensions(repo, toDownload);
					}
				}
			});

			//website button
			Button website = new Button(websiteIcon, lang.get("globals.website"));
			website.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					App.showWebpage(ext.website);
				}
			});

			buttons.add(website.getWrapper());
			buttons.add(Box.createHorizontalStrut(4));
			buttons.add(download.getWrapper());

			setBackground(Theme.EDITOR_BG_COLOR);
			// Height is capped at 60 so BoxLayout doesn't stretch rows to fill the scroller.
			setMaximumSize(new Dimension(getMaximumSize().width, 60));

			add(icon, BorderLayout.WEST);
			add(desc, BorderLayout.CENTER);
			add(wrapper, BorderLayout.EAST);
		}
	}

	/**
	 * A flat button with its icon above the text and no painted background or border; getWrapper
	 * supplies the visible frame.
	 */
	private final class Button
		extends JButton
	{
		public Button(Icon icon, String text)
		{
			setForeground(Theme.TEXT_COLOR);
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			setBorder(new EmptyBorder(4, 4, 4, 4));

			setOpaque(false);
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);

			setIcon(icon);
			setText(text);
			setVerticalTextPosition(JButton.BOTTOM);
			setHorizontalTextPosition(JButton.CENTER);
		}

		/**
		 * Each call moves the button into a new 55x55 bordered panel and attaches another hover
		 * listener, so it should be called once per button.
		 */
		public JPanel getWrapper()
		{
			final JPanel p = new JPanel(new BorderLayout());
			p.setBackground(Theme.EDITOR_BG_COLOR.darker());
			p.setBorder(new LineBorder(Theme.LIGHT_BG_COLOR, 1));
			p.add(Button.this);

			MouseAdapter hoverAdapter = new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					// isEnabled refers to the button, so disabled buttons never highlight.
					if(!isEnabled())
						return;

					p.setBackground(Theme.LIGHT_BG_COLOR);
					p.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
					p.repaint();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					if(!isEnabled())
						return;

					p.setBackground(Theme.EDITOR_BG_COLOR.darker());
					p.setBorder(new LineBorder(Theme.LIGHT_BG_COLOR, 1));
					p.repaint();
				}
			};

			// The same adapter sits on both the button and the panel, so hovering over either one
			// changes the highlight.
			addMouseListener(hoverAdapter);
			p.addMouseListener(hoverAdapter);

			p.setPreferredSize(new Dimension(55, 55));
			return p;
		}
	}

	/**
	 * Sets icon, localized label and enabled flag; only DISABLED turns the button off, marking the
	 * extension as already installed.
	 */
	private void setDownloadState(Button button, DownloadState state)
	{
		switch(state)
		{
			case DOWNLOAD:
				button.setIcon(installIcon);
				button.setText(lang.get("globals.install"));
				button.setEnabled(true);
				break;

			case UPDATE:
				button.setIcon(updateIcon);
				button.setText(lang.get("globals.forge.update"));
				button.setEnabled(true);
				break;

			case DISABLED:
				button.setIcon(defaultIcon);
				button.setText(lang.get("globals.installed"));
				button.setEnabled(false);
				break;
		}
	}

	/**
	 * Creates list and rows; the constructor calls this before refresh, which relies on both being
	 * non-null.
	 */
	@Override
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);

		list = new JPanel();
		list.setBackground(Theme.EDITOR_BG_COLOR);
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));

		scroller = UI.createScrollPane(list);
		panel.add(scroller, BorderLayout.CENTER);

		rows = new HashMap<>();

		return panel;
	}

	/**
	 * More opens the developer market page in a browser; Done goes through close so listeners are
	 * removed.
	 */
	@Override
	public JPanel createButtonPanel()
	{
		JButton doneButton = new GroupButton(JButton.CENTER);
		JButton moreButton = new GroupButton(JButton.CENTER);

		doneButton.setAction(new AbstractAction(lang.get("globals.done"))
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});

		moreButton.setAction(new AbstractAction(lang.get("extensions.more"))
		{
			public void actionPerformed(ActionEvent e)
			{
				App.showWebpage("http://www.examplesoft.example/developers/market/");
			}
		});

		final JButton[] buttons = new JButton[] { moreButton, doneButton };
		return ButtonBarFactory.createButtonBar(this, buttons, 1);
	}

	/**
	 * Dismissing the dialog takes the same path as Done, so the repository listeners are removed
	 * either way.
	 */
	@Override
	public void cancel()
	{
		close();
	}

	/**
	 * Unsubscribes from every repository's maps so later changes no longer trigger refresh on this
	 * dialog, then hides it.
	 */
	private void close()
	{
		//stop listening and close
		for(ExtensionRepository repo : repoManager.getRepositories().values())
		{
			repo.allExtensions.get(ExtensionType.TOOLSET).removeListener(ExtensionRepositoryBrowser.this);
			repo.allExtensions.get(ExtensionType.ENGINE).removeListener(ExtensionRepositoryBrowser.this);
		}

		ExtensionRepositoryBrowser.this.setVisible(false);
	}

	/**
	 * Listeners are added before loadExtensions so changes made while loading reach mapChanged;
	 * each is removed first so a repeated call does not subscribe the dialog twice.
	 */
	private void reloadRepositories()
	{
		for(ExtensionRepository repo : repoManager.getRepositories().values())
		{
			repo.allExtensions.get(ExtensionType.TOOLSET).removeListener(this);
			repo.allExtensions.get(ExtensionType.ENGINE).removeListener(this);
			repo.allExtensions.get(ExtensionType.TOOLSET).addListener(this);
			repo.allExtensions.get(ExtensionType.ENGINE).addListener(this);
			repo.loadExtensions();
		}
	}

	/**
	 * Reload GUI if the hashmap changes
	 */
	@Override
	public void mapChanged(NotifierHashMap.HashMapEvent<NetExtension> event)
	{
		//reload GUI on AWT thread
		SwingUtilities.invokeLater(new Runnable()
		{
			// mapChanged can be called from the loader thread, but refresh touches Swing
			// components, so it is posted to the event thread; each change schedules one full
			// rebuild.
			@Override
			public void run()
			{
				refresh();
			}
		});
	}

	/**
	 * True only for a single non-empty path segment: rejects null, ".", "..", slash, backslash,
	 * colon, and any name that File.getName would alter. Example: "foo-1.0.zip" passes, "../x.zip"
	 * fails.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null
			&& !name.isEmpty()
			&& !name.equals(".")
			&& !name.equals("..")
			&& name.indexOf('/') < 0
			&& name.indexOf('\\') < 0
			&& name.indexOf(':') < 0
			&& new File(name).getName().equals(name);
	}

	/**
	 * Installs every dependency in the set: validates names, unloads toolset extensions if any are
	 * included, then starts all downloads, each with a callback that unpacks and records it.
	 */
	public void downloadExtensions(final ExtensionRepository repo, final ExtensionDependencyManager.DependencySet dependencies)
	{
		// These flags decide which managers are unloaded now and reloaded after the final
		// download.
		final boolean updateToolset = dependencies.getAllDependencies().stream().anyMatch(dep -> dep.type == ExtensionDependency.Type.TOOLSET);
		final boolean updateEngine = dependencies.getAllDependencies().stream().anyMatch(dep -> dep.type == ExtensionDependency.Type.ENGINE);

		final ExtensionManager manager = SW.get().getExtensionManager();
		final EngineExtensionManager engineManager = SW.get().getEngineExtensionManager();

		for(final ExtensionDependency dep : dependencies.getAllDependencies())
		{
			// The bare id names the engine extension folder and dep.toString()+".zip" names the
			// temporary archive, so both are checked; one bad entry aborts before anything is
			// unloaded or downloaded.
			if(!isPlainFileName(dep.id) || !isPlainFileName(dep.toString() + ".zip"))
			{
				log.warn("Invalid extension id in repository listing: " + dep);
				MessageDialog.showWarningDialog(
					"Can't install extension: " + dep,
					"The extension id is not a valid file name.");
				return;
			}
		}

		// Toolset extensions are unloaded before their files are overwritten; the last callback
		// reloads them.
		if(updateToolset)
			manager.unloadExtensions();

		// Holds the versionless identifiers of pending downloads; each callback removes its own,
		// and the one that empties the set performs the reload.
		final HashSet<String> remainingExtensions = new HashSet<>();
		dependencies.getAllDependencies().forEach(dep -> remainingExtensions.add(dep.getVersionlessIdentifier()));

		for(final ExtensionDependency dep : dependencies.getAllDependencies())
		{
			final boolean isToolset = dep.type == ExtensionDependency.Type.TOOLSET;

			// Toolset archives unpack into the shared extensions folder, engine archives into a
			// folder per id.
			final File downloadLoc = new File(Locations.getTemporaryDirectory(), dep.toString() + ".zip");
			final File unzipLoc = isToolset ? new File(Locations.getExtensionsLocation()) : new File(Locations.getGameExtensionLocation(dep.id));
			unzipLoc.mkdirs();

			ProgressBar pBar = null;
			// A progress bar is shown only when rows has a key equal to the dependency's
			// versionless identifier.
			if(rows.containsKey(dep.getVersionlessIdentifier()))
			{
				pBar = rows.get(dep.getVersionlessIdentifier()).bar;
				pBar.setVisible(true);
				pBar.setValue(0);
				pBar.setStringPainted(false);
			}

			// The callback runs once the archive has been saved: it unpacks it, deletes it and
			// registers the dependency with the dependency manager.
			repo.downloadExtension(dep.type.toExtensionType(), dep.id, dep.version, downloadLoc, new Runnable()
			{
				@Override
				public void run()
				{
					FileHelper.unzip(downloadLoc, unzipLoc);
					FileHelper.delete(downloadLoc);

					SW.get().getExtensionDependencyManager().add(dep);

					remainingExtensions.remove(dep.getVersionlessIdentifier());

					if(remainingExtensions.isEmpty())
					{
						//perform update action
						if(updateToolset)
						{
							manager.updateExtensionClassLoader();
							manager.loadExtensions();
						}

						if(updateEngine)
							engineManager.reload();

						// Rebuilding the rows recomputes every button state against the newly
						// installed versions.
						refresh();
					}
				}
			}, pBar);
		}
	}
}

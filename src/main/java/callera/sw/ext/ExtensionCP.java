/*
 * Shows a dialog listing every installed extension, with a "Base Extensions" and a "Game
 * Extensions" section inside a vertical scroll list. Each row shows the extension's icon, name and
 * description, plus website, options, enable/disable and uninstall buttons. The constructor builds
 * the content panel, which creates `list` and `rows`, and then calls `refresh`. `refresh` rebuilds
 * every header and row from the extension manager's current state. The enable/disable and
 * uninstall actions change state through the managers, save the status and call `refresh` again.
 * Turning an extension on or off goes through the dependency manager, so related extensions change
 * with it.
 */
package callera.sw.ext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.app.ExtensionManager;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.ProgressBar;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

public final class ExtensionCP extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	private final ExtensionManager manager = SW.get().getExtensionManager();

	private static final int WIDTH 	= 800;
	private static final int HEIGHT = 440;

	private JPanel list;
	private JScrollPane scroller;

	/**
	 * Filled by `refresh` and keyed by manifest id; two extensions with the same id both get a row
	 * in `list`, but the map keeps only the later one.
	 */
	private HashMap<String, Row> rows;

	// ========================================================= Constructor ===

	public ExtensionCP()
	{
		// Linux gets 20 extra pixels of height, so the dialog is 800 by 460 there and 800 by 440
		// elsewhere.
		super(SW.get(), lang.get("extensions.title"), WIDTH, Util.isLinux() ? HEIGHT + 20 : HEIGHT, false);
		setBackground(Theme.EDITOR_BG_COLOR);

		// `createContentPanel` must run before `refresh`, because it creates `list` and `rows`,
		// which `refresh` empties straight away.
		add(createContentPanel(), BorderLayout.CENTER);
		refresh();
		setVisible(true);
	}

	private void refresh()
	{
		// The main menu's extensions menu is refreshed on every call, so it stays in step after
		// each enable, disable or uninstall that ends in `refresh`.
		SW.get().getMenu().refreshExtensionsMenu();
		// Rows are always rebuilt from scratch rather than patched, so extensions switched on or
		// off by a dependency cascade show their new state too.
		list.removeAll();
		rows.clear();

		ArrayList<ExtensionWrapper> normalExtensions = new ArrayList<ExtensionWrapper>();
		ArrayList<ExtensionWrapper> gameExtensions = new ArrayList<ExtensionWrapper>();

		for (ExtensionWrapper ext : manager.getExtensions().values())
		{
			// An extension whose category matches neither case gets no row.
			switch (ext.getManifest().category)
			{
				case NORMAL:
					normalExtensions.add(ext);
					break;
				case GAME:
					gameExtensions.add(ext);
					break;
			}
		}

		// A section header is added only when its category has at least one extension, so an empty
		// category shows nothing.
		if (!normalExtensions.isEmpty())
		{
			list.add(new Header("Base Extensions"));
			for (ExtensionWrapper ext : normalExtensions)
			{
				Row r = new Row(ext);
				rows.put(ext.getManifest().id, r);
				list.add(r);
			}
		}
		if (!gameExtensions.isEmpty())
		{
			list.add(new Header("Game Extensions"));
			for (ExtensionWrapper ext : gameExtensions)
			{
				Row r = new Row(ext);
				rows.put(ext.getManifest().id, r);
				list.add(r);
			}
		}

		// The glue takes up the leftover height, which keeps rows at the top when the list is
		// shorter than the viewport.
		list.add(Box.createVerticalGlue());

		// Swing needs both calls after children are removed and added, or the old layout stays on
		// screen.
		list.revalidate();
		list.repaint();
	}

	/**
	 * Loaded once per dialog and shared by every `Row`, including the rows rebuilt on each
	 * `refresh`.
	 */
	private final Icon enableIcon = Loader.loadIcon("res/ext/enable.png");
	private final Icon disableIcon = Loader.loadIcon("res/ext/disable.png");
	private final Icon uninstallIcon = Loader.loadIcon("res/ext/uninstall.png");
	private final Icon optionsIcon = Loader.loadIcon("res/ext/options.png");
	private final Icon websiteIcon = Loader.loadIcon("res/ext/website.png");

	private final class Header extends JPanel
	{
		public Header(String labelText)
		{
			super(new BorderLayout());
			JLabel label = new JLabel(HTML.wrap("" + new HTML(labelText).biggerFont().bold()));
			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0, 5, 0));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label, BorderLayout.CENTER);

			setBackground(Theme.EDITOR_BG_COLOR.darker());
			// The width is unbounded and the height is pinned to the preferred height, so the
			// vertical `BoxLayout` stretches the header sideways but never taller.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
		}
	}

	private final class Row extends JPanel
	{
		/**
		 * Created hidden; nothing in this dialog makes it visible.
		 */
		public ProgressBar bar;

		public Row(final ExtensionWrapper ext)
		{
			super(new BorderLayout());
			JLabel icon = new JLabel();
			final ExtensionManifest m = ext.getManifest();
			icon.setIcon(m.icon);
			icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));

			// The name is set in large bold, and the description follows on the next line inside
			// the same HTML label.
			JLabel desc = new JLabel(HTML.wrap(
				new HTML(m.name).hugeFont().bold() + "<br>" +
				m.description
			));
			desc.setForeground(Theme.TEXT_COLOR);

			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.EDITOR_BG_COLOR.brighter()),
					BorderFactory.createEmptyBorder(8, 8, 8, 8)));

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

			Button options = new Button(optionsIcon, lang.get("globals.options"));
			// True only for an activated extension that reports no options, in which case the
			// options button is left out. An extension that is not activated still shows the
			// button, but disabled.
			boolean noOptions = ext.isActivated() && !ext.getExtension().hasOptions();
			options.setEnabled(ext.isActivated());
			options.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					BaseExtension e = ext.getExtension();
					e.showOptions();
				}
			});

			boolean gameExt = m.category == ExtensionManifest.ExtensionCategory.GAME;
			boolean gameOpen = Game.getGame() != null;

			// The label reads "disable" only when the extension is both activated and enabled;
			// every other case offers "enable".
			Button enable = ext.isActivated() && manager.isEnabled(m.id) 
				? new Button(disableIcon, lang.get("globals.disable")) 
				: new Button(enableIcon, lang.get("globals.enable"));
			// Usable only for an activated extension and, for a game extension, only while
			// `Game.getGame()` returns a game.
			enable.setEnabled((!gameExt || gameOpen) && ext.isActivated());
			enable.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					// The state is read when the button is clicked rather than when the row was
					// built, so a cascade from another row can't leave the toggle inverted.
					boolean extensionEnabled = manager.isEnabled(m.id);
					if (extensionEnabled)
					{
						// Disabling also switches off everything that depends on this extension,
						// and enabling also switches on everything it needs.
						SW.get().getExtensionDependencyManager().disable(ext);
					}
					else
					{
						SW.get().getExtensionDependencyManager().enable(ext);
					}
					extensionEnabled = !extensionEnabled;
					enable.setText(lang.get(extensionEnabled ? "globals.disable" : "globals.enable"));
					enable.setIcon(extensionEnabled ? disableIcon : enableIcon);

					// Status is saved before `refresh` replaces this row, so the label set just
					// above is only seen until the rebuild.
					manager.saveExtensionStatus();
					refresh();
				}
			});
			Button website = new Button(websiteIcon, lang.get("globals.website"));
			website.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					App.showWebpage(m.website);
				}
			});

			Button uninstall = new Button(uninstallIcon, lang.get("globals.uninstall"));
			uninstall.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					// Uninstall follows the same order: change the manager, save the status, then
					// rebuild every row.
					manager.uninstallExtension(ext);
					manager.saveExtensionStatus();
					refresh();
				}
			});

			buttons.add(website.getWrapper());
			buttons.add(Box.createHorizontalStrut(4));
			if (!noOptions)
			{
				buttons.add(options.getWrapper());
				buttons.add(Box.createHorizontalStrut(4));
			}
			buttons.add(enable.getWrapper());
			buttons.add(Box.createHorizontalStrut(4));
			buttons.add(uninstall.getWrapper());

			setBackground(Theme.EDITOR_BG_COLOR);
			// Caps a row at 60 pixels high while keeping the full maximum width for the vertical
			// `BoxLayout`.
			setMaximumSize(new Dimension(getMaximumSize().width, 60));
			add(icon, BorderLayout.WEST);
			add(desc, BorderLayout.CENTER);
			add(wrapper, BorderLayout.EAST);
		}
	}

	private final class Button extends JButton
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
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}

		/**
		 * Each call builds a new panel and moves the button into it, since a Swing component has
		 * only one parent. Call it once per button.
		 */
		public JPanel getWrapper()
		{
			final JPanel p = new JPanel(new BorderLayout());
			p.setBackground(Theme.EDITOR_BG_COLOR.darker());
			p.setBorder(new LineBorder(Theme.LIGHT_BG_COLOR, 1));

			p.add(this);

			// One adapter is added to both the button and its frame, so hovering over either
			// highlights the frame. A disabled button never changes colour.
			MouseAdapter hoverAdapter = new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					if (!isEnabled())
					{
						return;
					}
					p.setBackground(Theme.LIGHT_BG_COLOR);
					p.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
					p.repaint();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					if (!isEnabled())
					{
						return;
					}
					p.setBackground(Theme.EDITOR_BG_COLOR.darker());
					p.setBorder(new LineBorder(Theme.LIGHT_BG_COLOR, 1));
					p.repaint();
				}
			};
			addMouseListener(hoverAdapter);
			p.addMouseListener(hoverAdapter);

			return p;
		}
	}

	// ===================================================== Dialog Methods ===

	@Override
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		
		list = new JPanel();
		list.setBackground(Theme.EDITOR_BG_COLOR);
		// The list is laid out top to bottom, and headers and rows set their own maximum sizes to
		// control how far they stretch.
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		scroller = UI.createScrollPane(list);
		panel.add(scroller, BorderLayout.CENTER);

		rows = new HashMap<String, Row>();

		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		JButton doneButton = new GroupButton(0);
		JButton moreButton = new GroupButton(0);

		doneButton.setAction(new AbstractAction(lang.get("globals.done"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// "Done" and `cancel` both just hide the dialog; changes have already been saved
				// by each row action.
				setVisible(false);
			}
		});
		
		moreButton.setAction(new AbstractAction(lang.get("extensions.more"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens a fixed page through `App.showWebpage`.
				App.showWebpage("http://www.extensions.example/developers/market/");
			}
		});
		
		JButton[] buttons = new JButton[]{ moreButton, doneButton };
		
		return ButtonBarFactory.createButtonBar(this, buttons, 1);
	}

	@Override
	public void cancel()
	{
		setVisible(false);
	}
}

package callera.sw.app.forge;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.center.Page;
import callera.sw.app.tasks.LoadForgeResourcePageTask;
import callera.sw.app.tasks.LoadLandingPageTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedLabel;
import callera.sw.util.comp.RoundedPanel;

public final class ForgeCenter extends JPanel
{	
	private static final Logger log = Logger.getLogger(ForgeCenter.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Built by createLibrary during construction and handed this center as its owner.
	 */
	private ForgeLibrary library;
	private TitlePanel titlePanel;
	private SortPanel sortPanel;
	
	/**
	 * The only container whose content changes on navigation; switchToPage(Page) replaces whatever
	 * it holds.
	 */
	private JPanel viewport;
	/**
	 * Read by the breadcrumb, sort-link and search handlers to choose their target, so it must
	 * hold the page being shown.
	 */
	private Page currPage;
	private JTextField field;
	
	/**
	 * URLs added in visit order; entries after historyIndex are the forward stack and are dropped
	 * when a new page is visited.
	 */
	private final ArrayList<String> browsingHistory = new ArrayList<String>();
	/**
	 * Starts at -1 (nothing visited), so the first new page moves it to 0, which matches the
	 * list's first slot.
	 */
	private int historyIndex = -1;
	
	private GroupButton forward;
	private GroupButton back;
	
	/**
	 * Every panel, including the sort panel and the back/forward buttons, is built before the
	 * optional switchToHome, because switchToPage reads them and would fail if they were still
	 * null.
	 */
	public ForgeCenter(boolean switchToHome)
	{
		setLayout(new BorderLayout());
		setBackground(Theme.APP_COLOR);
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
		
		add(createCenterPane(), BorderLayout.CENTER);
		add(createLibrary(), BorderLayout.WEST);
		add(createBottomBar(), BorderLayout.SOUTH);
		
		if(switchToHome)
		{
			switchToHome();
		}
	}
	
	private JPanel createLibrary()
	{
		return library = new ForgeLibrary(this);
	}
	
	public ForgeLibrary getLibrary()
	{
		return library;
	}
	
	private JPanel createCenterPane()
	{
		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BorderLayout());
		wrapper.setOpaque(false);
		
		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());
		viewport.setBackground(Theme.LIGHT_BG_COLOR);
		
		wrapper.add(createTitlePanel(), BorderLayout.NORTH);
		wrapper.add(viewport, BorderLayout.CENTER);
		
		return wrapper;
	}
	
	private JPanel createTitlePanel()
	{
		JPanel wrapper = new JPanel(new BorderLayout());
		titlePanel = new TitlePanel();
		sortPanel = new SortPanel();
		
		wrapper.add(titlePanel, BorderLayout.NORTH);
		wrapper.add(sortPanel, BorderLayout.SOUTH);
		
		return wrapper;
	}
	
	public void highlightFeatured()
	{
		highlightLink(sortPanel.featuredLink);
	}
	
	public void highlightUseful()
	{
		highlightLink(sortPanel.usefulLink);
	}
	
	public void highlightPopular()
	{
		highlightLink(sortPanel.popularLink);
	}
	
	public void highlightNewest()
	{
		highlightLink(sortPanel.newestLink);
	}
	
	public void highlightBest()
	{
		highlightLink(sortPanel.bestLink);
	}
	
	/**
	 * All five links are reset first, so exactly one looks selected after any call.
	 */
	private void highlightLink(JLabel link)
	{
		unhighlight(sortPanel.featuredLink);
		unhighlight(sortPanel.usefulLink);
		unhighlight(sortPanel.popularLink);
		unhighlight(sortPanel.newestLink);
		unhighlight(sortPanel.bestLink);
		
		link.setOpaque(true);
		link.setBackground(new Color(0x556677));
		link.setForeground(Theme.TEXT_COLOR);
		link.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
	}
	
	private static void unhighlight(JLabel link)
	{
		link.setOpaque(false);
		link.setForeground(new Color(240, 240, 240));
		link.setBorder(BorderFactory.createEmptyBorder());
	}
	
	/**
	 * Top bar, laid out left to right: back, forward, home, up to three breadcrumb labels, then
	 * glue that pushes the search box to the right edge.
	 */
	private final class TitlePanel extends PaintPanel
	{		
	    public JLabel breadcrumb1;
	    public JLabel breadcrumb2;
	    public JLabel breadcrumb3;
	    public Component spacer1;
	    public Component spacer2;
		
		public TitlePanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_MID);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
			
			breadcrumb1 = HudWidgetFactory.createHudLabel("");
			breadcrumb1.setForeground(Theme.TEXT_COLOR);
			breadcrumb1.setFont(Fonts.getTitleBoldFont());
			breadcrumb1.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					breadcrumb1.setForeground(new Color(0x88CCFF));
					repaint();
				}
				
				@Override
				public void mouseExited(MouseEvent e)
				{
					breadcrumb1.setForeground(Theme.TEXT_COLOR);
					repaint();
				}
				
				// For a My submissions listing this leads to the My home listing, for a single
				// resource to its category listing, and for anything else to the Forge home.
				@Override
				public void mousePressed(MouseEvent e)
				{
					if(currPage instanceof OnlinePage && ((OnlinePage) currPage).isMySubmissionsPage())
					{
						switchToPage("forge://listing/my/home/");
					}
					
					else if(currPage instanceof SingleResourcePage)
					{
						goUpToCategory();
					}
					
					else
					{
						switchToHome();
					}
				}
			});
			breadcrumb1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			// The separator between breadcrumb1 and breadcrumb3; switchToPage(Page) shows it only
			// on single-resource pages.
			breadcrumb2 = HudWidgetFactory.createHudLabel("«");
			breadcrumb2.setForeground(Theme.TEXT_COLOR);
			breadcrumb2.setFont(Fonts.getTitleBoldFont());
			breadcrumb2.setVisible(false);
			
			breadcrumb3 = HudWidgetFactory.createHudLabel("");
			breadcrumb3.setForeground(Theme.TEXT_COLOR);
			breadcrumb3.setFont(Fonts.getTitleBoldFont());
			breadcrumb3.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					breadcrumb3.setForeground(new Color(0x88CCFF));
					repaint();
				}
				
				@Override
				public void mouseExited(MouseEvent e)
				{
					breadcrumb3.setForeground(Theme.TEXT_COLOR);
					repaint();
				}
				
				@Override
				public void mousePressed(MouseEvent e)
				{
					if(currPage instanceof SingleResourcePage)
					{
					}
				}
			});
			breadcrumb3.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			GroupButton home = new GroupButton(0);
			home.disableEtching();

			// One size, set as minimum, preferred and maximum, keeps BoxLayout from stretching the
			// three nav buttons.
			Dimension d = new Dimension(28, 22);
			
			home.setIcon(Loader.loadPunchIcon("res/common/home.png"));
			home.setTargetHeight(22);
			home.setMargin(new Insets(0, 0, 0, 0));
			home.setMinimumSize(d);
			home.setPreferredSize(d);
			home.setMaximumSize(d);
			home.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{					
					switchToHome();
				}
				
			});
			
			back = new GroupButton(1);
			back.disableEtching();
			back.setIcon(Loader.loadPunchIcon("res/common/left.png"));
			back.setTargetHeight(22);
			back.setMargin(new Insets(0, 0, 0, 0));
			back.setMinimumSize(d);
			back.setPreferredSize(d);
			back.setMaximumSize(d);
			// Starts disabled because the history is empty; refreshButtons re-enables it on each
			// navigation.
			back.setEnabled(false);
			back.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{					
					// The check is repeated at click time so goBack never moves historyIndex below
					// 0.
					if(canGoBack())
					{
						goBack();
					}
				}
				
			});
			
			forward = new GroupButton(3);
			forward.disableEtching();
			forward.setIcon(Loader.loadPunchIcon("res/common/right.png"));
			forward.setTargetHeight(23);
			forward.setMargin(new Insets(0, 0, 0, 0));
			forward.setMinimumSize(d);
			forward.setPreferredSize(d);
			forward.setMaximumSize(d);
			forward.setEnabled(false);
			forward.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{					
					if(canGoForward())
					{
						goForward();
					}
				}
				
			});
			
			add(Box.createHorizontalStrut(10));
			add(back);
			add(forward);
			add(Box.createHorizontalStrut(13));
			add(home);
			add(Box.createHorizontalStrut(26));

			add(breadcrumb1);
			add(spacer1 = Box.createHorizontalStrut(7));
			add(breadcrumb2);
			add(spacer2 = Box.createHorizontalStrut(7));
			add(breadcrumb3);
			
	        add(Box.createHorizontalGlue());
	        
	        field = new JTextField(5);
	        field.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	        field.setBackground(Theme.TEXT_COLOR);
	        field.setOpaque(false);
	        field.setForeground(new Color(0x000000));
	        // Enter anywhere in the focused window runs the search, not only while the field has
	        // focus. An online listing searches in place. A landing or resource page first becomes
	        // a listing and is then searched.
	        field.registerKeyboardAction(new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{				
					if(currPage instanceof OnlinePage)
					{
						OnlinePage curr = (OnlinePage) currPage;
						((OnlinePageListModel) curr.getModel()).searchOnce(field.getText().trim());
					}
					
					else if(currPage instanceof LandingPage)
					{
						// invokeAndWait blocks this worker until the listing page is installed on
						// the event thread, so the following searchOnce finds currPage already
						// replaced by an OnlinePage.
						new CalleraWorker()
						{
							@Override
							public Integer doInBackground() throws Exception
							{
								// The page is switched on the event thread, and only the search
								// itself runs here.
								SwingUtilities.invokeAndWait(new Runnable()
								{
									@Override
									public void run()
									{
										String type = ((LandingPage) currPage).getType();
										
										if(type != null)
										{
											// Called with newPage false, so moving to the search
											// listing adds no history entry and the back button
											// still returns to the page before it.
											switchToPage(String.format("forge://listing/%s/", type), false);
										}
										
										else
										{
											switchToPage(String.format("forge://listing/%s/", "home"), false);
										}
									}
								});
								
								((OnlinePageListModel) ((OnlinePage) currPage).getModel()).searchOnce(field.getText().trim());
								
								return 0;
							}
						}.execute();
					}
					
					else if(currPage instanceof SingleResourcePage)
					{
						new CalleraWorker()
						{
							@Override
							public Integer doInBackground() throws Exception
							{
								// The page is switched on the event thread, and only the search
								// itself runs here.
								SwingUtilities.invokeAndWait(new Runnable()
								{
									@Override
									public void run()
									{
										String type = ((SingleResourcePage) currPage).getType();
										
										if(type != null)
										{
											switchToPage(String.format("forge://listing/%s/", type), false);
										}
										
										else
										{
											switchToPage(String.format("forge://listing/%s/", ""), false);
										}
									}
								});
								
								((OnlinePageListModel) ((OnlinePage) currPage).getModel()).searchOnce(field.getText().trim());
								
								return 0;
							}
						}.execute();
					}
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	        
	        // Rounded white box that draws the search icon over its left edge; the 25-pixel left
	        // border in the layout below keeps the text field from covering the icon.
	        RoundedPanel roundedPanel = new RoundedPanel(0)
	        {
	        	ImageIcon icon = Loader.loadIcon("res/common/search.png");
	        	
				@Override
				public void paintComponent(Graphics g)
				{
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setColor(getBackground());
					// Corners with an arc of 25 on a 23-pixel-high panel, so the short ends come
					// out almost semicircular.
					g.fillRoundRect(0, 0, getSize().width, getSize().height, 25, 25);
					
					super.paintComponent(g);
					
					g.drawImage(icon.getImage(), 6, 5, null);
					
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				}
	        };
	        
	        roundedPanel.setMaximumSize(new Dimension(150, 23));
	        roundedPanel.setPreferredSize(new Dimension(150, 23));
	        roundedPanel.setBackground(Color.WHITE);
	        roundedPanel.setLayout(new BorderLayout());
	        roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 12));
	        roundedPanel.add(field, BorderLayout.CENTER);
	        
	        add(Box.createHorizontalStrut(8));
	        add(roundedPanel);
	        add(Box.createHorizontalStrut(8));
		}
	}
	
	/**
	 * Row of sort links shown only for listing pages; switchToPage(String) hides it for landing
	 * and resource URLs.
	 */
	private final class SortPanel extends PaintPanel
	{		
		JLabel featuredLink;
		JLabel usefulLink;
		JLabel popularLink;
		JLabel newestLink;
		JLabel bestLink;
		
		public SortPanel()
		{
			super();
			
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_MID);
			setEndColor(Theme.COMMAND_BAR_MID);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BG_COLOR), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR.darker())));
			
			add(Box.createHorizontalStrut(10));
			// Each link's label text is later matched against the same language keys to choose the
			// sort parameter, so the text must come straight from lang.get.
			add(featuredLink = createLink(lang.get("forge.sort.official")));
			add(Box.createHorizontalStrut(15));
			add(createDivider());
			add(Box.createHorizontalStrut(15));
			add(usefulLink = createLink(lang.get("forge.sort.useful")));
			add(Box.createHorizontalStrut(15));
			add(popularLink = createLink(lang.get("forge.sort.popular")));
			add(Box.createHorizontalStrut(15));
			add(newestLink = createLink(lang.get("forge.sort.newest")));
			add(Box.createHorizontalStrut(15));
			add(bestLink = createLink(lang.get("forge.sort.best")));
			add(Box.createHorizontalGlue());
			add(Box.createHorizontalStrut(10));
		}
		
		private JLabel createDivider()
		{
			JLabel l = new JLabel("|");
			l.setFont(Fonts.getNormalFont());
			l.setForeground(new Color(240, 240, 240));
			l.setIconTextGap(7);
			l.setAlignmentX(Component.LEFT_ALIGNMENT);

			return l;
		}
		
		/**
		 * Creates one sort link. Pressing it reloads the current listing with a sort parameter,
		 * and hover animates its color over 100 ms.
		 */
		private JLabel createLink(String text)
		{
			final JLabel l = new JLabel(text);
			l.setFont(Fonts.getNormalFont());
			l.setForeground(new Color(240, 240, 240));
			l.setIconTextGap(7);
			l.setAlignmentX(Component.LEFT_ALIGNMENT);

			l.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent evt)
				{
					l.setForeground(new Color(240, 240, 240));
					l.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					
					// Assumes the current page is an OnlinePage, which is the only kind built
					// while the sort bar is visible.
					String type = ((OnlinePage) currPage).getType();
					
					// Maps the page type back to a URL path: for a self page of type "font" this
					// gives "my/font/", and the type "self" becomes "my/home".
					if(((OnlinePage) currPage).isSelf() && !type.equals("self"))
					{
						type = "my/" + type + "/";
					}
					
					else if(type.equals("self"))
					{
						type = "my/home";
					}
					
					String query = "";
					
					if(text.equals(lang.get("forge.sort.official")))
					{
						query = String.format("forge://listing/%s/?sort=official", type);
					}
					
					else if(text.equals(lang.get("forge.sort.best")))
					{
						query = String.format("forge://listing/%s/?sort=best", type);
					}
					
					else if(text.equals(lang.get("forge.sort.popular")))
					{
						query = String.format("forge://listing/%s/?sort=popular", type);
					}
					
					else if(text.equals(lang.get("forge.sort.useful")))
					{
						query = String.format("forge://listing/%s/?sort=useful", type);
					}
					
					else if(text.equals(lang.get("forge.sort.newest")))
					{
						query = String.format("forge://listing/%s/?sort=new", type);
					}
					
					// Passed with newPage false, so re-sorting changes the view without adding a
					// history entry.
					switchToPage(query, false);
				}

				@Override
				public void mouseEntered(MouseEvent e)
				{
					// Tweens the foreground to orange over 100 ms; mouseExited runs the same tween
					// back to the normal color.
					Animator animator = new Animator(100);
					animator.addTarget(new PropertySetter(l, "foreground", Color.orange));
					animator.setAcceleration(0.1f);
					animator.setDeceleration(0.7f);
					animator.start();
				
					l.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					Animator animator = new Animator(100);	
					animator.addTarget(new PropertySetter(l, "foreground", new Color(240, 240, 240)));
					animator.setAcceleration(0.1f);
					animator.setDeceleration(0.7f);
					animator.start();
					
					l.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}				
			});
			
			return l;
		}
	}
	
	/**
	 * Bottom bar holding a "signed in as" badge on the left and a clickable tip on the right that
	 * opens a help page.
	 */
	public JComponent createBottomBar()
	{
		PaintPanel bottomBar = UI.createBlankBottomBar();
		
		RoundedLabel label = new RoundedLabel(Theme.BG_COLOR, 100, 35, 10);
		label.setForeground(Theme.TEXT_COLOR);
		label.setHorizontalTextPosition(SwingConstants.LEFT);

		String theName = Session.instance().getUsername();
		// A username of "a", an empty name, or a session that isn't signed in all show the guest
		// label instead.
		if(theName.equals("a") || theName.isEmpty() || !Session.instance().isSignedIn())
		{
			theName = lang.get("forge.guest");
		}
		
		String text = lang.get("signin.as", new String[] {theName});
		
		// Width is the text width plus 20 pixels of padding, so for text 130 pixels wide the badge
		// is sized 150 by 25.
		int sw = 20 + label.getFontMetrics(label.getFont()).stringWidth(text);

		label.setMinimumSize(new Dimension(sw, 25));
		label.setPreferredSize(new Dimension(sw, 25));
		label.setText(text);
		bottomBar.add(Box.createRigidArea(new Dimension(10, 35)));
		bottomBar.add(label);
		bottomBar.add(Box.createHorizontalGlue());
		
		text = lang.get("forge.tip");
		
		// The tip is measured with the badge label's font, which is also the basis for the tip
		// label's own size.
		sw = 20 + label.getFontMetrics(label.getFont()).stringWidth(text);
		
		RoundedLabel notice = new RoundedLabel(Theme.BG_COLOR, sw, 35, 10);
		notice.setForeground(Theme.TEXT_COLOR);
		notice.setHorizontalTextPosition(SwingConstants.LEFT);
		notice.setMinimumSize(new Dimension(sw, 25));
		notice.setPreferredSize(new Dimension(sw, 25));
		notice.setText(text);
		notice.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The cursor and color are reset here, since the help page may open before
				// mouseExited fires.
				App.showHelpPage("pre-shipped-behaviors");
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				notice.setColor(Theme.BG_COLOR);
			}
			
			@Override
			public void mouseEntered(MouseEvent e)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				notice.setColor(new Color(0x334455));
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				notice.setColor(Theme.BG_COLOR);
			}
		});
		
		bottomBar.add(notice);
		bottomBar.add(Box.createHorizontalStrut(10));
		
		return bottomBar;
	}
	
	/**
	 * Moves one level up: from a single resource to its category listing, and from any other page
	 * to the Forge home.
	 */
	public void goUp()
	{
		if(currPage instanceof SingleResourcePage)
		{
			goUpToCategory();
		}
		
		else
		{
			switchToHome();
		}		
	}
	
	public void goUpToCategory()
	{		
		switchToPage(String.format("forge://listing/%s/", ((SingleResourcePage) currPage).getResource().getType()));
	}
	
	public void switchToHome()
	{
		switchToHome(true);
	}
	
	/**
	 * Always loads the landing home URL as a new history entry.
	 */
	public void switchToHome(boolean forceSelection)
	{
		switchToPage("forge://landing/home/");
	}
	
	public void switchToPage(String URL)
	{
		switchToPage(URL, true, true);
	}
	
	public void switchToPage(String URL, boolean newPage)
	{
		switchToPage(URL, newPage, true);
	}
	
	public void switchToPage(String URL, boolean newPage, boolean loadInBackground)
	{
		log.debug("Visiting: " + URL);
		
		if(newPage)
		{
			// Visiting a new page drops the forward stack. With history [A, B, C] at index 1,
			// visiting D removes C, sets the index to 2 and leaves [A, B, D].
			while(historyIndex < browsingHistory.size() - 1)
			{
				browsingHistory.remove(browsingHistory.size() - 1);
			}
			
			historyIndex++;
			browsingHistory.add(URL);
		}
		
		// Runs for history moves too, so back and forward match historyIndex after goBack and
		// goForward.
		refreshButtons();
		
		URL = URL.substring("forge://".length());
		// String.split drops trailing empty strings, so "listing/my/font/?sort=best" splits to
		// [listing, my, font, ?sort=best], and parts[0] is the page kind.
		String[] parts = URL.split("/");
		
		String pageType = parts[0];
		
		if(pageType.equals("landing"))
		{
			String listingType = parts[1];
			
			if(listingType.equals("home"))
			{
				// The "home" landing is requested with a null type; any other value is passed
				// through as the landing's type.
				new LoadLandingPageTask(this, null).execute();
			}

			else
			{
				new LoadLandingPageTask(this, listingType).execute();
			}
			
			sortPanel.setVisible(false);
		}

		else if(pageType.equals("listing"))
		{
			Map<String, String> params = new HashMap<String, String>();
			
			// Query pairs are split on "&" and "=", so "?sort=best" yields the map {sort=best}. A
			// pair without "=" has no pair[1] and throws ArrayIndexOutOfBoundsException.
			if(URL.contains("?"))
			{
				String paramPart = URL.split("\\?")[1];
				String[] pairs = paramPart.split("&");
				
				for(String s : pairs)
				{
					String[] pair = s.split("=");
					params.put(pair[0], pair[1]);
				}
			}

			String listingType = parts[1];			
			// "my" marks the user's own listings, and the real type moves to parts[2].
			boolean isSelf = listingType.equals("my");
			
			if(isSelf)
			{
				listingType = parts[2];
				
				if(listingType.equals("home"))
				{
					currPage = new OnlinePage("self", true, "", loadInBackground, params.get("sort"), false, true, null);
				}
				
				else if(listingType.equals("unread"))
				{
					// The unread listing gets the comment title and a true flag that
					// switchToPage(Page) reads to pick the long unread breadcrumb; any sort
					// parameter is ignored here.
					currPage = new OnlinePage("self", true, lang.get("share.library.comment"), loadInBackground, null, true, true, null);
				}
				
				else
				{
					// The type is upper-cased with the English locale before Enum.valueOf, so
					// "font" looks up FONT; a name with no matching constant throws
					// IllegalArgumentException.
					currPage = new OnlinePage(listingType, true, HomePageListModel.phrases.get(HomePageListModel.Type.valueOf(listingType.toUpperCase(Locale.ENGLISH))), loadInBackground, params.get("sort"), false, true, null);
				}
			}
			
			else
			{
				currPage = new OnlinePage(listingType, isSelf, HomePageListModel.phrases.get(HomePageListModel.Type.valueOf(listingType.toUpperCase(Locale.ENGLISH))), loadInBackground, params.get("sort"), false, true, null);
			}
			
			sortPanel.setVisible(true);
			// Only listing pages are put into the viewport here; the landing and resource branches
			// only start tasks and leave currPage and the viewport unchanged in this method.
			switchToPage(currPage);
		}
		
		else if(pageType.equals("resource"))
		{
			String rID = parts[1];
			
			sortPanel.setVisible(false);
			
			// The number after "resource/" must parse as an int, or Integer.parseInt throws
			// NumberFormatException; the task runs through the app's task manager.
			SW.get().getApp().getTaskManager().run(new LoadForgeResourcePageTask(ForgeCenter.this, Integer.parseInt(rID)));
		}
	}
	
	public void setCurrPage(Page page)
	{
		currPage = page;
	}
	
	/**
	 * Puts the page in the viewport, then sets the breadcrumbs from its kind. The landing home
	 * shows only the home crumb. My submissions shows one crumb. A single resource shows category
	 * « name. Any other page shows only its own name.
	 */
	public void switchToPage(Page page)
	{
		currPage = page;
		
		viewport.removeAll();
		// The cast requires every Page passed here to be a JPanel.
		viewport.add((JPanel) page, BorderLayout.CENTER);
		viewport.revalidate();
		viewport.repaint();
		
		if(page instanceof OnlinePage)
		{
			((OnlinePage) page).setForgeCenter(this);
		}
		
		if(page instanceof LandingPage && page.getPageName().isEmpty())
		{
			titlePanel.breadcrumb1.setText(lang.get("share.bread.home"));
	        titlePanel.breadcrumb1.setVisible(true);
	        titlePanel.breadcrumb2.setVisible(false);
	        titlePanel.breadcrumb3.setVisible(false);
		}
		
		else if(page instanceof OnlinePage && ((OnlinePage) page).isMySubmissionsPage())
		{
			// The unread flag was set by the "my/unread" branch of switchToPage(String).
			if(((OnlinePage) page).unread)
			{
				titlePanel.breadcrumb1.setText(lang.get("share.library.comment.long"));
			}
			
			else
			{
				titlePanel.breadcrumb1.setText(lang.get("share.library.mine"));
			}
			
	        titlePanel.spacer1.setVisible(true);
	        titlePanel.spacer2.setVisible(true);
	        titlePanel.breadcrumb1.setVisible(true);
	        titlePanel.breadcrumb2.setVisible(false);
	        titlePanel.breadcrumb3.setVisible(false);
		}
		
		else if(page instanceof SingleResourcePage)
		{
			OnlineResource r = ((SingleResourcePage) page).getResource();
			
	        // The category crumb uses the same enum lookup as listing titles, so the resource type
	        // must name a HomePageListModel.Type constant.
	        String t = HomePageListModel.phrases.get(HomePageListModel.Type.valueOf(r.getType().toUpperCase(Locale.ENGLISH)));
	        titlePanel.breadcrumb1.setText(t);
	        titlePanel.breadcrumb3.setText(currPage.getPageName());
	        
	        titlePanel.spacer1.setVisible(true);
	        titlePanel.spacer2.setVisible(true);
	        titlePanel.breadcrumb1.setVisible(true);
	        titlePanel.breadcrumb2.setVisible(true);
	        titlePanel.breadcrumb3.setVisible(true);
		}
        
		else
		{
	        titlePanel.breadcrumb1.setText(lang.get("share.bread.home"));
	        titlePanel.breadcrumb3.setText(currPage.getPageName());
	        
	        titlePanel.breadcrumb1.setVisible(false);
	        titlePanel.breadcrumb2.setVisible(false);
	        titlePanel.spacer1.setVisible(false);
	        titlePanel.spacer2.setVisible(false);
	        titlePanel.breadcrumb3.setVisible(true);
		}
	}
	
	public Page getCurrentPage()
	{
		return currPage;
	}
	
	/**
	 * Before the first navigation historyIndex is -1, so this throws IndexOutOfBoundsException.
	 */
	public String getCurrentURL()
	{
		return browsingHistory.get(historyIndex);
	}
	
	public void pickedItem(Object value)
	{
		String realType = value.toString().toLowerCase(Locale.ENGLISH);
		
		if(value.toString().startsWith("self") && !value.toString().equals("self"))
		{
			// Takes the text after the first dot without lower-casing it, so "self.Font" keeps its
			// capital F in the URL.
			realType = value.toString().split("\\.")[1];
		}
		
		String type = realType;
		
		if(value.equals("unread.my"))
		{
			switchToPage("forge://listing/my/unread/");
		}
		
		else if(value.equals("self"))
		{
			switchToPage("forge://listing/my/home/");
		}
		
		else if(value.toString().startsWith("self"))
		{
			switchToPage(String.format("forge://listing/my/%s/", realType));
		}
		
		else if
		(
			type.equalsIgnoreCase("background") ||
			type.equalsIgnoreCase("font") ||
			type.equalsIgnoreCase("sound") ||
			type.equalsIgnoreCase("tileset") ||
			type.equalsIgnoreCase("kit") ||
			type.equalsIgnoreCase("game") ||
			type.equalsIgnoreCase("actor") ||
			type.equalsIgnoreCase("guide") ||
			type.equalsIgnoreCase("addon") ||
			type.equalsIgnoreCase("pack") ||
			type.equalsIgnoreCase("snippet")
		)
		{
			switchToPage(String.format("forge://listing/%s/", realType));
		}
		
		else
		{					
			// Values that aren't known listing categories fall through to a landing page of that
			// name.
			switchToPage(String.format("forge://landing/%s/", realType));
		}		
	}
	
	private void refreshButtons()
	{
		back.setEnabled(canGoBack());
		forward.setEnabled(canGoForward());	
	}
	
	/**
	 * Requires canGoForward; the URL is reloaded with newPage false so the history list itself is
	 * left unchanged.
	 */
	public String goForward()
	{
		historyIndex++;
		String url = browsingHistory.get(historyIndex);
		switchToPage(url, false);
		return url;
	}
	
	/**
	 * Requires canGoBack; like goForward, it moves only the index and reloads without changing the
	 * list.
	 */
	public String goBack()
	{
		historyIndex--;
		String url = browsingHistory.get(historyIndex);
		switchToPage(url, false);
		return url;
	}
	
	public boolean canGoForward()
	{
		// With history [A, B] at index 0 this is true, and at index 1 it is false.
		return historyIndex + 1 < browsingHistory.size() && historyIndex >= 0;
	}
	
	/**
	 * Index 0 is the oldest entry, so there is nothing further back.
	 */
	public boolean canGoBack()
	{
		return historyIndex > 0;
	}
}

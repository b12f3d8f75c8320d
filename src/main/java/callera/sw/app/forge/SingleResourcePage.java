/*
 * Builds a scrollable detail page for one online forge resource. The main column holds the title,
 * action buttons, privacy and offline notices, description, screenshot slideshow and comments; the
 * sidebar holds the logo, links, rating stats and details. The constructor builds both columns and
 * loads the comments. It then asks the server in a background worker whether the current user owns
 * the resource; if so, it mounts edit overlays on the logo, description and slideshow panels. Each
 * edit picks a file or text, posts it through a forge request in a worker, and changes the shared
 * model or labels only when the server answers exactly "200".
 */
package callera.sw.app.forge;

import com.jidesoft.list.QuickListFilterField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.app.forge.feedback.ReportBugDialog;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.tasks.ForgePrivacyTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.lnf.Theme;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.DeferredImage;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.TextFieldDialog;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.pulpcore.net.Upload;

@SuppressWarnings("serial")
public class SingleResourcePage extends ForgePage
{
	private static final Logger log = Logger.getLogger(SingleResourcePage.class);

	/**
	 * Action keys passed to createLink and compared with equals in its mouse handler to decide
	 * what a click on a sidebar link does; createSidebar creates links for SITE, BUG and
	 * EDIT_SITE.
	 */
	private static final String FLAG = "flag";
	private static final String BUG = "bug";
	private static final String SITE = "site";
	private static final String SHARE = "share";
	private static final String EDIT_SITE = "edit_site";

	/**
	 * Cell width and height handed to both the HomePageItemRenderer and the AbstractList in
	 * createList.
	 */
	private static final int ITEM_WIDTH = 100;
	private static final int ITEM_HEIGHT = 100;
	private static final int PADDING = 0;

	/**
	 * The resource this page shows. Every request sends its ID, and successful edits are written
	 * back through its setters (description, URL, privacy flag, comment count).
	 */
	private final OnlineResource model;
	/**
	 * Holds the comment boxes and the new-comment form. refreshComments empties and refills it, so
	 * it must exist before the constructor calls refreshCommentPage.
	 */
	private final JPanel commentWrapper;

	/**
	 * createMain registers this page as listener for download and play; privacyAction only
	 * supplies the initial label, and the privacy button's own ActionListener does the toggling.
	 */
	private final SAction download;
	private final SAction play;
	private final SAction privacyAction;

	/**
	 * The button's text doubles as its state: the click handler compares it with the "privacy.on"
	 * string to decide which way to switch.
	 */
	private CapsuleButton privacy;
	/**
	 * Starts as a spinner, then shows the downloaded thumbnail or a placeholder, and after a
	 * successful logo upload shows the uploaded image.
	 */
	private JLabel logoImage;

	private DecoratedPanel privacyPanel;
	private DescPanel descPanel;
	private JLabel desc;
	private SlideshowPanel sPanel;
	private Logo logo;

	/**
	 * Builds the whole layout synchronously, fills the comment area, then starts the ownership
	 * check. The check dereferences logo, descPanel and sPanel, so createMain and createSidebar
	 * must run before it.
	 */
	public SingleResourcePage(OnlineResource r)
	{
		super(r.getType(), false, false, null, false, false, null);

		model = r;
		commentWrapper = new JPanel();
		commentWrapper.setBackground(Theme.BG_COLOR);
		commentWrapper.setLayout(new BorderLayout());

		download = new SAction("menu.gameedit", lang.get("library.menu.download"));
		play = new SAction("menu.gameedit", lang.get("library.menu.playnow"));
		privacyAction = new SAction("menu.gameedit", lang.get("library.menu.privacy.on"));

		// ResizingPanel tracks the viewport width, so both columns reflow when the window narrows
		// and only vertical scrolling appears.
		ResizingPanel layout = new ResizingPanel();
		layout.setLayout(new BorderLayout());
		layout.setBackground(new Color(6119006));

		// The main column takes the remaining width in CENTER, and the sidebar keeps its 240-pixel
		// preferred width in WEST.
		layout.add(createMain(), BorderLayout.CENTER);
		layout.add(createSidebar(), BorderLayout.WEST);

		// Runs after createMain has placed commentWrapper inside the comment panel, so the loaded
		// comments appear in place.
		refreshCommentPage();

		scroller.setViewportView(layout);
		scroller.getViewport().setBackground(new Color(6119006));

		scroller.revalidate();
		revalidate();
		repaint();

		// Ownership check runs off the building thread; it returns 0 when the request completes
		// and 1 on an IOException, whatever the answer was.
		new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				try
				{
					Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/resources/checkownership/");
					u.addField("resourceID", String.valueOf(model.getID()));
					u.sendNow();

					String s = u.getResponse();

					//We own this; make it editable
					if(s.equals("200") || Session.instance().isAdmin())
					{
						logo.mountOverlay();
						descPanel.mountOverlay();
						sPanel.mountOverlay();
					}

					return 0;
				}

				catch(IOException e)
				{
					log.error(e.getMessage(), e);
				}

				return 1;
			}
		}
		.execute();
	}

	public OnlineResource getResource()
	{
		return model;
	}

	/**
	 * Scrollable view for the page. It tracks the viewport width but not its height, so content is
	 * squeezed to fit horizontally and grows vertically. Both unit and block increments are 16
	 * pixels, so a page scroll moves as far as one arrow step.
	 */
	private static final class ResizingPanel extends JPanel implements Scrollable
	{
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect,
			          int orientation, int direction)
		{
			return 16;
		}

		public boolean getScrollableTracksViewportWidth()
		{
			return true;
		}

		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}

		@Override
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			super.paintComponent(g);

			// The gradient covers whatever super painted. It runs from the top color to the same
			// color the viewport uses as its background, so the bottom edge blends into the empty
			// viewport below short content.
			GradientPaint p = new GradientPaint(
				0, 0, new Color(3158064),
				0, getHeight(), new Color(6119006)
			);

			g2.setPaint(p);

			g2.fill(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
		}
	}

	/**
	 * Description box that becomes editable once mountOverlay is called. Its paint draws the
	 * overlay on top of the normal content, and only after mounting.
	 */
	private final class DescPanel extends DecoratedPanel implements EditOverlayable
	{
		private EditOverlay e;

		public DescPanel(LayoutManager layout)
		{
			super(layout);
		}

		public void mountOverlay()
		{
			// This is the only place the overlay field is set; the repaint makes it show at once
			// instead of at the next unrelated paint.
			e = new EditOverlay(this);
			repaint();
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			if(e != null)
			{
				e.paint((Graphics2D) g);
			}
		}

		/**
		 * Shows a text dialog filled with the current description; a null result (cancel) does
		 * nothing. Otherwise the new text is posted, and on "200" both the model and the visible
		 * label are updated, wrapped the same way createMain wraps it.
		 */
		public void edit()
		{
			final String result = new TextFieldDialog
			(
				SW.get(),
				model.getDescription(),
				lang.get("forge.spec.desc.edit")
			)
			.getString();

			if(result != null)
			{
				SW.get().getApp().getTaskManager().run
				(
					new CalleraWorker()
					{
						public Integer doInBackground()
						{
							SW.get().getApp().getTaskManager().showProgress("");

							try
							{
								Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/editresource/description/");
								u.addField("resourceID", String.valueOf(model.getID()));
								u.addField("text", result);
								u.sendNow();

								String s = u.getResponse();

								if(s.equals("200"))
								{
									model.setDescription(result);
									desc.setText(HTML.wrap(result));
									return 0;
								}
							}

							catch(IOException e)
							{
								log.error(e.getMessage(), e);
							}

							// Reached both when the server answers anything but "200" and after an
							// IOException, so every failure shows the same error and returns 1.
							MessageDialog.showErrorDialog(lang.get("forge.spec.desc.error"), lang.get("forge.error1"));
							return 1;
						}

						// Hides the progress indicator that doInBackground showed, on the success
						// path and the failure path alike.
						@Override
						public void done()
						{
							super.done();
							SW.get().getApp().getTaskManager().hideProgress();
						}
					}
				);
			}
		}
	}

	/**
	 * Screenshot box with add, edit and remove actions. The slideshow field is replaced each time
	 * reloadSlideshow rebuilds the box, so the image actions always act on the current slideshow.
	 */
	private final class SlideshowPanel extends DecoratedPanel implements EditOverlayable3
	{
		private EditOverlay3 e;
		private SimpleSlideshow slideshow;

		public SlideshowPanel(LayoutManager layout)
		{
			super(layout);
		}

		public void mountOverlay()
		{
			e = new EditOverlay3(this);
			repaint();
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			if(e != null)
			{
				e.paint((Graphics2D) g);
			}
		}

		/**
		 * Editing and removing both need a current image, so both are refused while the slideshow
		 * holds no images.
		 */
		public boolean canEdit()
		{
			return slideshow.getNumImages() > 0;
		}

		public boolean canRemove()
		{
			return slideshow.getNumImages() > 0;
		}

		public void add()
		{
			edit(true);
		}

		/**
		 * Removes the image the slideshow currently reports through getImageID. On "200" the whole
		 * slideshow is rebuilt from the server's list instead of being patched locally.
		 */
		public void remove()
		{
			SW.get().getApp().getTaskManager().run
			(
				new CalleraWorker()
				{
					public Integer doInBackground()
					{
						SW.get().getApp().getTaskManager().showProgress("");

						try
						{
							Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/editresource/removeslideshow/");
							u.addField("resourceID", String.valueOf(model.getID()));
							u.addField("imageID", String.valueOf(slideshow.getImageID()));
							u.sendNow();

							String s = u.getResponse();

							if(s.equals("200"))
							{
								// Progress is hidden before reloadSlideshow, which makes its own
								// blocking requests, and hidden again by done.
								SW.get().getApp().getTaskManager().hideProgress();

								reloadSlideshow();
								return 0;
							}
						}

						catch(IOException e)
						{
							log.error(e.getMessage(), e);
						}

						MessageDialog.showErrorDialog(lang.get("forge.spec.screenshot.remove.error"), lang.get("forge.error1"));
						return 1;
					}

					@Override
					public void done()
					{
						super.done();
						SW.get().getApp().getTaskManager().hideProgress();
					}
				}
			);
		}

		public void edit()
		{
			edit(false);
		}

		/**
		 * Uses the native FileDialog on macOS and Windows and JFileChooser elsewhere; a cancelled
		 * dialog leaves file null and nothing happens. createNew picks the addSlideshow or
		 * editSlideshow endpoint, and only an edit sends the imageID of the image being replaced.
		 */
		public void edit(boolean createNew)
		{
			File file = null;

			if(Util.isMacOSX() || Util.isWindows())
			{
				FileDialog fc = new FileDialog(SW.get(), lang.get("globals.chooseimg"));
				fc.setPreferredSize(new Dimension(800, 600));
				fc.setVisible(true);

				if(fc.getFile() != null)
				{
					file = new File(fc.getDirectory(), fc.getFile());
				}
			}

			else
			{
				JFileChooser fc = new JFileChooser();
				int returnVal = fc.showDialog(SW.get(), lang.get("globals.chooseimg"));

				if(returnVal == JFileChooser.APPROVE_OPTION)
				{
					file = fc.getSelectedFile();
				}
			}

			if(file != null)
			{
				// A final copy is needed because file is reassigned above and the anonymous worker
				// can only capture an unchanging variable.
				final File f = file;

				SW.get().getApp().getTaskManager().run
				(
					new CalleraWorker()
					{
						public Integer doInBackground()
						{
							SW.get().getApp().getTaskManager().showProgress(lang.get("msg.sharing"));

							try
							{
								String suffix = "";

								if(createNew)
								{
									suffix = "addSlideshow";
								}

								else
								{
									suffix = "editSlideshow";
								}

								Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/editresource/" + suffix);
								u.addField("resourceID", String.valueOf(model.getID()));

								if(!createNew)
								{
									u.addField("imageID", String.valueOf(slideshow.getImageID()));
								}

								// The file's bytes are sent as read, but the part name and type
								// are fixed. For resource 42 the upload is always called "42.png"
								// with type image/png, whatever format the chosen file has.
								u.addFile("slideshow", model.getID() + ".png", "image/png", FileUtils.readFileToByteArray(f));
								u.sendNow();

								String s = u.getResponse();

								if(s.equals("200"))
								{
									SW.get().getApp().getTaskManager().hideProgress();

									reloadSlideshow();
									return 0;
								}
							}

							catch(IOException e)
							{
								log.error(e.getMessage(), e);
							}

							MessageDialog.showErrorDialog(lang.get("forge.spec.screenshot.edit.error"), lang.get("forge.error1"));
							return 1;
						}

						@Override
						public void done()
						{
							super.done();
							SW.get().getApp().getTaskManager().hideProgress();
						}
					}
				);
			}
		}
	}

// ****************************************************************************
//
// Create UI
//
// ****************************************************************************

	private JPanel createMain()
	{
		// Builds the main column from top to bottom: header, privacy notice, optional offline
		// notice, description, slideshow (left out for sounds), comments, then glue that soaks up
		// spare height.
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);

		JPanel topPart = new JPanel();
		// A preferred width of 1 keeps the header from asking for width, so the enclosing vertical
		// BoxLayout decides its width; the 80 fixes its preferred height.
		topPart.setPreferredSize(new Dimension(1, 80));
		topPart.setLayout(new BoxLayout(topPart, BoxLayout.X_AXIS));
		topPart.setOpaque(false);

		JLabel authorTitle1 = new JLabel(model.getAuthorName(), SwingConstants.LEFT);
		authorTitle1.setForeground(Theme.TEXT_COLOR);
		authorTitle1.setFont(Fonts.getNevisFont().deriveFont(12f));

		JLabel authorTitle2 = new JLabel(model.getName(), SwingConstants.LEFT);
		authorTitle2.setForeground(Theme.TEXT_COLOR);
		authorTitle2.setFont(Fonts.getNevisFont().deriveFont(24f));

		JPanel authorTitle = new JPanel();
		authorTitle.setOpaque(false);
		authorTitle.setLayout(new BoxLayout(authorTitle, BoxLayout.Y_AXIS));
		authorTitle.setAlignmentY(0f);
		authorTitle.add(authorTitle1);
		authorTitle.add(authorTitle2);

		topPart.add(authorTitle);

		topPart.add(Box.createHorizontalGlue());

		FlowLayout layout = new FlowLayout();
		layout.setAlignment(FlowLayout.RIGHT);

		JPanel topRight = new JPanel(layout);

		// b is reused: it first holds the download button, then at the later reassignment the play
		// button.
		CapsuleButton b = new CapsuleButton();
		topRight.setAlignmentY(0f);
		b.makeBig();
		b.setAction(download);
		download.setListener(this);

		topRight.setAlignmentX(1f);
		topRight.setOpaque(false);

		// The download button is hidden only when a game-specific resource is viewed with no game
		// open. The offline notice further down covers exactly that opposite case.
		if(!Game.noGameOpened() || !model.isGameSpecificResource())
		{
			topRight.add(b);
			topRight.add(Box.createHorizontalStrut(10));
		}

		b = new CapsuleButton();
		topRight.setAlignmentY(0f);
		b.makeBig();
		b.setAction(play);
		play.setListener(this);

		// The play button appears only for resources that have an SWF.
		if(model.hasSWF())
		{
			topRight.add(b);
		}
		
		privacy = new CapsuleButton();
		privacy.makeBig();
		privacy.setAction(privacyAction);

		// The label offers the opposite of the current state: a public resource shows the
		// "privacy.on" text and a private one shows "privacy.off".
		privacy.setText
		(
			!model.isPrivate() ?
				lang.get("library.menu.privacy.on")
				:
				lang.get("library.menu.privacy.off")
		);

		// The click flips the model, the label and the notice at once, then sends the change with
		// ForgePrivacyTask without waiting for the server. For example, a public resource becomes
		// private locally, shows "off", shows the notice and starts a task with true.
		privacy.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnlineResource r = model;

				if(privacy.getText().equals(lang.get("library.menu.privacy.on")))
				{
					r.setPrivate(true);
					privacy.setText(lang.get("library.menu.privacy.off"));
					privacyPanel.setVisible(true);

					ForgePrivacyTask task = new ForgePrivacyTask(r, true);
					task.execute();
				}

				else
				{
					r.setPrivate(false);
					privacy.setText(lang.get("library.menu.privacy.on"));
					privacyPanel.setVisible(false);

					ForgePrivacyTask task = new ForgePrivacyTask(r, false);
					task.execute();
				}

				repaint();
			}
		});
		
		if(Game.getGame() != null && !model.getType().equals("game")
											&& !model.getType().equals("kit")
											&& Session.instance().canEditResource(model.getAuthorName()))
		{
			topRight.add(Box.createHorizontalStrut(10));
			topRight.add(b);
			topRight.add(Box.createHorizontalStrut(10));
		}

		// Only users who can edit resources by this author see the privacy button.
		if(Session.instance().canEditResource(model.getAuthorName()))
		{
			topRight.add(privacy);
		}
		
		topPart.add(topRight);

		p.add(topPart);

		// The notice is created for every resource and hidden unless the resource is private; the
		// privacy click handler later toggles its visibility.
		privacyPanel = new DecoratedPanel(new BorderLayout());
		privacyPanel.setBackground(new Color(10309204));
		privacyPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		if(!model.isPrivate())
		{
			privacyPanel.setVisible(false);
		}

		JLabel privacyTitle = new JLabel(lang.get("forge.spec.privnotice"));

		privacyTitle.setForeground(Theme.TEXT_COLOR);
		privacyTitle.setFont(Fonts.getNormalFont().deriveFont(12f));

		privacyTitle.setVerticalTextPosition(JLabel.TOP);

		privacyPanel.add(privacyTitle, BorderLayout.CENTER);
		p.add(privacyPanel);

		p.add(Box.createVerticalStrut(15));

		// Shown in exactly the case where the download button was left out above, telling the user
		// to open a game.
		if(Game.noGameOpened() && model.isGameSpecificResource())
		{
			DecoratedPanel offlinePanel = new DecoratedPanel(new BorderLayout());
			offlinePanel.setBackground(new Color(10309204));
			offlinePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

			JLabel offlineTitle = new JLabel(lang.get("forge.opengame"));

			offlineTitle.setForeground(Theme.TEXT_COLOR);
			offlineTitle.setFont(Fonts.getNormalFont().deriveFont(12f));

			offlineTitle.setVerticalTextPosition(JLabel.TOP);

			offlinePanel.add(offlineTitle, BorderLayout.CENTER);
			p.add(offlinePanel);

			p.add(Box.createVerticalStrut(15));
		}

		descPanel = new DescPanel(new BorderLayout());
		descPanel.setBackground(Theme.BG_COLOR);
		descPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JLabel desct = new JLabel(lang.get("forge.spec.desc"));

		desct.setForeground(Theme.TEXT_COLOR);
		desct.setFont(Fonts.getNevisFont().deriveFont(18f));

		desct.setVerticalTextPosition(JLabel.TOP);
		desct.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));

		// DescPanel.edit later replaces this text in the same HTML-wrapped form.
		desc = new JLabel(HTML.wrap(model.getDescription()));

		desc.setForeground(Theme.TEXT_COLOR);
		desc.setVerticalTextPosition(JLabel.TOP);

		JPanel descWrapper = new JPanel();
		descWrapper.setOpaque(false);
		descWrapper.setLayout(new BoxLayout(descWrapper, BoxLayout.Y_AXIS));
		descWrapper.add(desct);
		descWrapper.add(desc);
		descWrapper.add(Box.createVerticalGlue());

		descPanel.add(descWrapper, BorderLayout.NORTH);
		p.add(descPanel);

		p.add(Box.createVerticalStrut(15));

		// sPanel must exist before reloadSlideshow, which fills it. It is also built for sounds,
		// where it is simply never added to the page.
		sPanel = new SlideshowPanel(new FlowLayout());
		sPanel.setBackground(Theme.BG_COLOR);
		sPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		reloadSlideshow();

		if(!model.getType().equalsIgnoreCase("sound"))
		{
			p.add(sPanel);
			p.add(Box.createVerticalStrut(15));
		}

		// Comment section whose CENTER is commentWrapper, filled later by refreshComments.
		DecoratedPanel cPanel = new DecoratedPanel(new BorderLayout());
		cPanel.setBackground(Theme.BG_COLOR);
		cPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JLabel cTitle = new JLabel(lang.get("forge.spec.comments"));

		cTitle.setForeground(Theme.TEXT_COLOR);
		cTitle.setFont(Fonts.getNevisFont().deriveFont(18f));
		cTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));

		cPanel.add(cTitle, BorderLayout.NORTH);
		cPanel.add(commentWrapper, BorderLayout.CENTER);

		p.add(cPanel);

		p.add(Box.createVerticalStrut(15));
		p.add(Box.createVerticalGlue());
		p.add(new JLabel());

		return p;
	}

	/**
	 * Requests the slideshow list as XML and keeps each "item" child whose screenshot URL exists,
	 * keyed by imageID. The TreeMap orders images by ascending ID. An IOException or a bad imageID
	 * stops the parsing, but the images found up to that point are still shown.
	 */
	private void reloadSlideshow()
	{
		Map<Integer, String> map = new TreeMap<Integer, String>();

		try
		{
			Upload u = new Upload(new URL("http://www.gamehub.example/forge/editresource/getslideshow/"));
			u.addField("resourceID", String.valueOf(model.getID()));
			u.sendNow();

			String s = u.getResponse();

			Document doc = FileHelper.readXMLFromString(s);
			Element root = doc.getDocumentElement();
			NodeList itemList = root.getChildNodes();

			for(int i = 0; i < itemList.getLength(); i++)
			{
				if(itemList.item(i) instanceof Element)
				{
					Element e = (Element) itemList.item(i);

					if(e.getTagName().equals("item"))
					{
						// A missing attribute yields an empty string, so both missing and
						// non-numeric IDs throw NumberFormatException and end the loop.
						int imageID = Integer.parseInt(e.getAttribute("imageID"));

						//TODO: Would be better to parse this list upfront
						if(Util.doesURLExist(Addresses.getForgeScreenshotURL(model.getID(), imageID)))
						{
							map.put(imageID, Addresses.getForgeScreenshotURL(model.getID(), imageID));
						}
					}
				}
			}
		}

		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		catch(NumberFormatException e)
		{
			log.error(e.getMessage(), e);
		}

		// The old slideshow is discarded and sPanel.slideshow is repointed, so canEdit, canRemove
		// and the image-ID lookups use the new one.
		sPanel.removeAll();

		// The second argument is false only for resources of type "font", compared without regard
		// to case.
		SimpleSlideshow ss = new SimpleSlideshow(map, !model.getType().equalsIgnoreCase("font"));
		sPanel.slideshow = ss;
		ss.setPreferredSize(new Dimension(500, 300));

		// With no images the slideshow's preferred height shrinks from 300 to 100 pixels; the
		// width stays 500.
		if(map.isEmpty())
		{
			ss.setPreferredSize(new Dimension(500, 100));
		}

		sPanel.add(ss);

		// The children changed after the earlier layout, so the panel is revalidated and repainted
		// to show the new slideshow.
		sPanel.revalidate();
		sPanel.repaint();
	}

	/**
	 * Makes a label that acts as a link. A mouse press dispatches on the action key, and entering
	 * or leaving the label animates its text color over 100 ms to orange and back while swapping
	 * the hand cursor.
	 */
	private JLabel createLink(String text, String icon, final String action)
	{
		final JLabel link = new JLabel(text);
		link.setFont(Fonts.getNormalFont());
		link.setForeground(new Color(220, 240, 255));
		link.setIconTextGap(7);
		link.setIcon(Loader.loadIcon(icon));
		link.setAlignmentX(JLabel.LEFT_ALIGNMENT);

		link.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent evt)
			{
				log.debug(action);

				if(action.equals(SHARE))
				{
				}

				else if(action.equals(SITE))
				{
					// Reads the URL at click time, so a change made through editURL takes effect
					// without rebuilding the link.
					App.showWebpage(model.getURL());
				}

				else if(action.equals(FLAG))
				{
				}

				else if(action.equals(BUG))
				{
					new ReportBugDialog(SW.get(), model);
				}
				
				else if(action.equals(EDIT_SITE))
				{
					editURL();
				}

				// A press resets the color and cursor at once instead of waiting for mouseExited.
				link.setForeground(new Color(220, 240, 255));
				link.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			public void mouseEntered(MouseEvent e)
			{
				// The timing framework's Animator takes its duration in milliseconds. The
				// acceleration and deceleration fractions make the change start slowly and ease
				// out over the last 70 percent of it. PropertySetter drives setForeground toward
				// the target color.
				Animator animator = new Animator(100);
				animator.addTarget(new PropertySetter(link, "foreground", Color.orange));
				animator.setAcceleration(0.1f);
				animator.setDeceleration(0.7f);
				animator.start();

				link.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e)
			{
				Animator animator = new Animator(100);
				animator.addTarget(new PropertySetter(link, "foreground", new Color(220, 240, 255)));
				animator.setAcceleration(0.1f);
				animator.setDeceleration(0.7f);
				animator.start();

				link.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		return link;
	}
	
	/**
	 * Same pattern as the description edit: cancel does nothing, and a "200" answer updates the
	 * model's URL. No label holds the URL; if it was empty when the sidebar was built, no site
	 * link exists until the page is rebuilt.
	 */
	public void editURL()
	{
		final String result = new TextFieldDialog
		(
			SW.get(),
			model.getURL(),
			lang.get("forge.spec.site.edit")
		)
		.getString();

		if(result != null)
		{
			SW.get().getApp().getTaskManager().run
			(
				new CalleraWorker()
				{
					public Integer doInBackground()
					{
						SW.get().getApp().getTaskManager().showProgress("");

						try
						{
							Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/editresource/url/");
							u.addField("resourceID", String.valueOf(model.getID()));
							u.addField("url", result);
							u.sendNow();

							String s = u.getResponse();

							if(s.equals("200"))
							{
								model.setURL(result);
								return 0;
							}
						}

						catch(IOException e)
						{
							log.error(e.getMessage(), e);
						}

						MessageDialog.showErrorDialog(lang.get("forge.spec.site.error"), lang.get("forge.error1"));
						return 1;
					}

					@Override
					public void done()
					{
						super.done();
						SW.get().getApp().getTaskManager().hideProgress();
					}
				}
			);
		}
	}

	/**
	 * Sidebar logo panel that becomes editable once mountOverlay is called. edit picks an image,
	 * checks its size locally, then uploads it.
	 */
	private final class Logo extends JPanel implements EditOverlayable
	{
		private EditOverlay e;

		public Logo(LayoutManager layout)
		{
			super(layout);
		}

		public void mountOverlay()
		{
			e = new EditOverlay(this);
			repaint();
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			if(e != null)
			{
				e.paint((Graphics2D) g);
			}
		}

		public void edit()
		{
			File file = null;

			// Same chooser choice as the slideshow edit: the native dialog on macOS and Windows,
			// JFileChooser elsewhere, with null meaning cancelled.
			if(Util.isMacOSX() || Util.isWindows())
			{
				FileDialog fc = new FileDialog(SW.get(), lang.get("forge.spec.chooseimg"));
				fc.setPreferredSize(new Dimension(800, 600));
				fc.setVisible(true);

				if(fc.getFile() != null)
				{
					file = new File(fc.getDirectory(), fc.getFile());
				}
			}

			else
			{
				JFileChooser fc = new JFileChooser();
				int returnVal = fc.showDialog(SW.get(), lang.get("forge.spec.chooseimg"));

				if(returnVal == JFileChooser.APPROVE_OPTION)
				{
					file = fc.getSelectedFile();
				}
			}

			if(file != null)
			{
				try
				{
					// A file that cannot be read as an image throws IOException, which shows the
					// error dialog naming the file and skips the upload.
					Image img = ImageUtil.readRasterImage(file);

					//The logo may be at most 120 x 90
					if(img.getWidth(null) <= 120 && img.getHeight(null) <= 90)
					{
						final File f = file;

						SW.get().getApp().getTaskManager().run
						(
							new CalleraWorker()
							{
								public Integer doInBackground()
								{
									SW.get().getApp().getTaskManager().showProgress(lang.get("msg.sharing"));

									try
									{
										Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/editresource/setlogo/");
										u.addField("resourceID", String.valueOf(model.getID()));
										u.addFile("logo", model.getID() + ".png", "image/png", FileUtils.readFileToByteArray(f));
										u.sendNow();

										String s = u.getResponse();
										log.debug(s);

										if(s.equals("200"))
										{
											// On success the locally read image is shown straight
											// away instead of fetching the thumbnail again.
											logoImage.setIcon(new ImageIcon(img));
											return 0;
										}
									}

									catch(IOException e)
									{
										log.error(e.getMessage(), e);
									}

									MessageDialog.showErrorDialog(lang.get("forge.spec.logo.error"), lang.get("forge.error1"));
									return 1;
								}

								@Override
								public void done()
								{
									super.done();
									SW.get().getApp().getTaskManager().hideProgress();
								}
							}
						);
					}

					else
					{
						MessageDialog.showErrorDialog(lang.get("forge.spec.img.big.error1"), lang.get("forge.spec.img.big.error2"));
					}
				}

				catch(IOException e)
				{
					MessageDialog.showErrorDialog(lang.get("forge.spec.img.error1", new String[]{file.getName()}), lang.get("forge.spec.img.error2"));
				}
			}
		}
	}

	private JPanel createSidebar()
	{
		// Builds the sidebar: logo, links, a stats box with ratings and downloads, and a details
		// table.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		// Under BorderLayout WEST only the preferred width counts, and BorderLayout stretches the
		// height, so the height of 1 has no effect.
		p.setPreferredSize(new Dimension(240, 1));

		logo = new Logo(new BorderLayout());
		logo.setBackground(Theme.BG_COLOR);
	    logo.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR));

		// The spinner stays until DeferredImage, created here only for its effect on logoImage,
		// loads the thumbnail at 240 by 160. When the thumbnail URL does not exist, a placeholder
		// icon is used instead.
		logoImage = new JLabel(Loader.loadIcon("res/global/forge-spinner.gif"));
		logo.add(logoImage);

		if(Util.doesURLExist(Addresses.getForgeThumbnailURL(model.getID())))
		{
			new DeferredImage(Addresses.getForgeThumbnailURL(model.getID()), logoImage, 240, 160);
		}

		else
		{
			logoImage.setIcon(Loader.loadIcon("res/common/none.png"));
		}

		// Setting the minimum, preferred and maximum sizes to the same value keeps BoxLayout from
		// stretching or shrinking the logo.
		Dimension d = new Dimension(240, 160);

		logo.setMinimumSize(d);
		logo.setPreferredSize(d);
		logo.setMaximumSize(d);
		logo.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		p.add(logo);
		p.add(Box.createVerticalStrut(15));

		// The website link is added only when the resource has a non-empty URL; the bug link is
		// always added.
		if(!model.getURL().isEmpty())
		{
			p.add(createLink(lang.get("forge.spec.site"), "res/forge/website.png", SITE));
			p.add(Box.createVerticalStrut(5));
		}

		p.add(createLink(lang.get("forge.spec.bug"), "res/forge/bug.png", BUG));
		p.add(Box.createVerticalStrut(5));
		
		if(Session.instance().canEditResource(model.getAuthorName()))
		{
			p.add(createLink(lang.get("forge.spec.site.edit"), "res/common/edit.png", EDIT_SITE));
			p.add(Box.createVerticalStrut(5));
		}

		p.add(Box.createVerticalStrut(15));

		DecoratedPanel stats = new DecoratedPanel(new BorderLayout());
		stats.setBackground(Theme.LIGHT_BG_COLOR);
		stats.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// The stats box is 15 pixels shorter on macOS: 130 against 145.
		if(Util.isMacOSX())
		{
			d = new Dimension(240, 130);
		}

		else
		{
			d = new Dimension(240, 145);
		}

		stats.setMinimumSize(d);
		stats.setPreferredSize(d);
		stats.setMaximumSize(d);

		// The type is uppercased with Locale.ENGLISH so that, for example, "sound" becomes "SOUND"
		// under every default locale. A type with no matching Type constant makes valueOf throw
		// IllegalArgumentException, which stops the sidebar from being built.
		String t = HomePageListModel.phrases.get(HomePageListModel.Type.valueOf(model.getType().toUpperCase(Locale.ENGLISH)));

		// Rounds the average to one decimal; for example 3.46 is shown as 3.5.
		JLabel ratingTitle1 = new JLabel(lang.get("forge.spec.average") + ": " + String.format("%.1f%n", model.getRating()));
		ratingTitle1.setForeground(Theme.TEXT_COLOR);
		ratingTitle1.setFont(Fonts.getNevisFont().deriveFont(16f));

		JLabel ratingTitle2 = new JLabel("(" + model.getReviewCount() + " " + lang.get("forge.spec.ratings") + ")");
		ratingTitle2.setForeground(Theme.TEXT_COLOR);
		ratingTitle2.setFont(Fonts.getNevisFont().deriveFont(12f));

		JPanel ratingSection = new JPanel();
		ratingSection.setOpaque(false);
		ratingSection.setLayout(new BoxLayout(ratingSection, BoxLayout.Y_AXIS));
		ratingSection.add(ratingTitle1);
		ratingSection.add(ratingTitle2);
		ratingSection.add(Box.createVerticalStrut(10));

			JLabel myratingTitle = new JLabel(lang.get("forge.spec.myrating") + ": ");
			myratingTitle.setForeground(Theme.TEXT_COLOR);
			myratingTitle.setFont(Fonts.getNevisFont().deriveFont(14f));

			JPanel myRatingWrapper = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
			myRatingWrapper.setOpaque(false);

			// The picker starts at 0 while a worker fetches the user's own rating. The answer is
			// parsed as an int, shown, and locked if it is positive. For example "4" shows four
			// stars locked, "0" leaves the picker open, and a non-numeric answer is ignored.
			final StarPicker stars = new StarPicker(model, 0);

			new CalleraWorker()
			{
				public Integer doInBackground()
				{
					try
					{
						Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/rating/own/");
						u.addField("resourceID", String.valueOf(model.getID()));
						u.addField("check", "true");
						u.sendNow();

						String s = u.getResponse();
						log.debug("Your Rating: " + s);

						int i = Integer.parseInt(s);

						boolean rated = i > 0;

						stars.reset(i);

						if(rated)
						{
							stars.lock();
						}

						return 0;
					}

					catch(IOException e)
					{
						log.error(e.getMessage(), e);
					}

					catch(NumberFormatException e)
					{
					}

					return 1;
				}
			}
			.execute();

			myRatingWrapper.add(myratingTitle);
			myRatingWrapper.add(Box.createHorizontalStrut(4));
			myRatingWrapper.add(stars);

		JLabel downloadsTitle1 = new JLabel(model.getDownloadCount() + " ");
		downloadsTitle1.setForeground(Theme.TEXT_COLOR);
		downloadsTitle1.setFont(Fonts.getNevisFont().deriveFont(18f));

		JLabel downloadsTitle2 = new JLabel(lang.get("forge.spec.downloads"));
		downloadsTitle2.setForeground(Theme.TEXT_COLOR);
		downloadsTitle2.setFont(Fonts.getNevisFont().deriveFont(14f));

		JPanel downloadsSection = new JPanel();
		downloadsSection.setOpaque(false);
		downloadsSection.setLayout(new BoxLayout(downloadsSection, BoxLayout.X_AXIS));
		downloadsSection.add(downloadsTitle1);
		downloadsSection.add(downloadsTitle2);

		// Average rating at the top, the user's own rating in the middle and the download count at
		// the bottom.
		stats.add(ratingSection, BorderLayout.NORTH);
		stats.add(myRatingWrapper, BorderLayout.CENTER);
		stats.add(downloadsSection, BorderLayout.SOUTH);

		stats.setAlignmentX(0f);
		p.add(stats);

		p.add(Box.createVerticalStrut(15));

		DecoratedPanel detailWrapper = new DecoratedPanel(new BorderLayout());
		detailWrapper.setBackground(Theme.LIGHT_BG_COLOR);
		detailWrapper.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		d = new Dimension(240, 130);

		detailWrapper.setMinimumSize(d);
		detailWrapper.setPreferredSize(d);
		detailWrapper.setMaximumSize(d);

		// The stored version is shown plus one, so version 0 reads as 1. The publish date is
		// converted to a timestamp and then to a friendly date.
		JLabel details = new JLabel(HTML.wrap("<table>"
		 								+ "<tr><td align=right><b>" + lang.get("forge.spec.license") + ":</b></td><td> " + model.getLicense() + "</td></tr>"
		 								+ "<tr><td align=right><b>" + lang.get("forge.spec.category") + ":</b></td><td> " + t + "</td></tr>"
		 								+ "<tr><td align=right><b>" + lang.get("forge.spec.version") + ":</b></td><td> " + (model.getVersion() + 1) + "</td></tr>"
										 + "<tr><td align=right><b>" + lang.get("forge.spec.published") + ":</b></td><td> " + Util.convertTimestampToFriendlyDate(Util.convertDateToTimestamp(model.getDate())) + "</td></tr>"
		 								+ "</table>"));

		details.setForeground(Theme.TEXT_COLOR);
		detailWrapper.add(details, BorderLayout.CENTER);
		detailWrapper.setAlignmentX(0f);

		p.add(detailWrapper);

		p.add(Box.createVerticalStrut(15));
		p.add(Box.createVerticalGlue());

		return p;
	}

	/**
	 * Rebuilds the whole comment area from the given list, so repeated calls never stack old
	 * boxes. Each comment becomes a box with the author in bold, a friendly date and the text,
	 * with author and text HTML-escaped. A fresh form with a text area and a submit button follows
	 * the boxes.
	 */
	public void refreshComments(ArrayList<Comment> comments)
	{
		commentWrapper.removeAll();

		JPanel inner = new JPanel();
		inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
		inner.setBackground(Theme.BG_COLOR);

		for(Comment c : comments)
		{
			JPanel wrapper = new DecoratedPanel();
			wrapper.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			wrapper.setBackground(Theme.LIGHT_BG_COLOR);
			wrapper.setLayout(new BorderLayout());

			String text = new HTML(new HTML(escapeHTML(c.getAuthorName())).bold() + " - " + Util.convertTimestampToFriendlyDate(Util.convertDateToTimestamp(c.getDate())) + "<br><br>" + escapeHTML(c.getText()))
								.fontColor("white").wrap();
			JLabel label = new JLabel(text);
			wrapper.add(label, BorderLayout.CENTER);
			wrapper.setAlignmentX(0f);
			inner.add(wrapper);
			// Caps each comment box at 600 pixels wide while leaving its height free for long
			// text.
			wrapper.setMaximumSize(new Dimension(600, Integer.MAX_VALUE));
			inner.add(Box.createVerticalStrut(15));
		}

		inner.add(Box.createVerticalStrut(20));

		JLabel commentLabel = new JLabel();
		commentLabel.setForeground(Theme.TEXT_COLOR);
		commentLabel.setFont(Fonts.getNevisFont().deriveFont(14f));
		commentLabel.setText(lang.get("share.comment.desc"));

		final GroupButton submitButton = new GroupButton(0);
		submitButton.disableEtching();
		submitButton.setText(lang.get("share.comment.add"));
		submitButton.setTargetHeight(23);

		final JTextArea commentField = new JTextArea(5, 5);
		commentField.setMaximumSize(new Dimension(600, 100));
		commentField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		commentField.setLineWrap(true);
		commentField.setWrapStyleWord(true);

		JScrollPane scroll = UI.createScrollPane(commentField);
		scroll.setMinimumSize(new Dimension(100, 100));

		// Keeps the submit button enabled only while the field has text. changedUpdate reports
		// attribute changes, which never change the length, so it is left empty.
		commentField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				submitButton.setEnabled(commentField.getDocument().getLength() > 0);
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				submitButton.setEnabled(commentField.getDocument().getLength() > 0);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});

		// Starts disabled because the new field is empty.
		submitButton.setEnabled(false);

		// Disables the button first so a second click cannot resend during the request. Then it
		// posts the text with the resource ID. The isEmpty test keeps an empty answer from
		// reaching parseInt and sends it to the re-enable branch.
		submitButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					submitButton.setEnabled(false);
					Upload u = Addresses.createForgeRequest("http://www.gamehub.example/forge/comment/add/");
					OnlineResource r = model;

					u.addField("text", commentField.getText());
					u.addField("resourceID", String.valueOf(r.getID()));

					u.sendNow();
					String s = u.getResponse();
					log.debug(s);

					// On success the page reloads the comments from the server, which replaces
					// this whole form with a new one. It then bumps the cached comment count by
					// one.
					if(!s.isEmpty() && Integer.parseInt(s) == 200)
					{
						commentField.setText("");
						submitButton.setEnabled(false);
						refreshCommentPage();
						r.setCommentCount(r.getCommentCount() + 1);
						somethingSelected();
					}

					else
					{
						submitButton.setEnabled(true);
					}
				}

				catch(IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		});

		commentField.setAlignmentX(0f);
		submitButton.setAlignmentX(0f);

		inner.add(commentLabel);
		inner.add(Box.createVerticalStrut(15));
		inner.add(commentField);
		inner.add(Box.createVerticalStrut(15));
		inner.add(submitButton);
		inner.add(Box.createVerticalStrut(5));
		inner.add(Box.createVerticalGlue());
		commentWrapper.add(inner, BorderLayout.NORTH);
		commentWrapper.revalidate();
		commentWrapper.repaint();

		scroller.revalidate();
	}

	/**
	 * Replaces the five HTML-special characters with entities and passes null through. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The builder starts at the input
	 * length and grows as entities lengthen the text.
	 */
	private static String escapeHTML(String s)
	{
		if(s == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder(s.length());

		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);

			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Downloads the comment XML for this resource and turns every element child of the root into a
	 * Comment, with no tag check, then rebuilds the area. On an IOException it only logs, so on
	 * first load the area stays empty and no comment form is shown.
	 */
	private void refreshCommentPage()
	{
		OnlineResource r = model;
		String htmlLoc = "http://www.gamehub.example/forge/comment/view/" + r.getID();

		try
		{
			String xml = FileHelper.downloadFileToString(htmlLoc);
			ArrayList<Comment> comments = new ArrayList<Comment>();

			Document doc = FileHelper.readXMLFromString(xml);
			Element root = doc.getDocumentElement();
			NodeList itemList = root.getChildNodes();

			for(int i = 0; i < itemList.getLength(); i++)
			{
				if(itemList.item(i) instanceof Element)
				{
					Element e = (Element) itemList.item(i);
					comments.add(new Comment(e));
				}
			}

			refreshComments(comments);
		}

		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public Image getImage(OnlineResource r) 
	{
		// The thumbnail always comes from this page's own resource ID, whatever resource is passed
		// in.
		return new ImageIcon(Addresses.getForgeThumbnailURL(model.getID())).getImage();
	}

	@Override
	public void download(final boolean playNow)
	{
		// Hands the download to ForgeDownloader with this page, the resource and the playNow flag.
		new ForgeDownloader().download(this, model, playNow, true);
	}

	@Override
	protected AbstractList<HomePageListModel.Type> createList(QuickListFilterField field)
	{
		// A list of home-page types drawn with 100 by 100 cells from a fresh HomePageListModel,
		// with creating new entries switched off.
		AbstractList<HomePageListModel.Type> list = new AbstractList<HomePageListModel.Type>
		(
			this,
			new HomePageItemRenderer(ITEM_WIDTH, ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT),
			this,
			getModel(),
			ITEM_WIDTH,
			ITEM_HEIGHT
		);

		list.disableCreateNew();

		return list;
	}

	@Override
	public Folder getCurrentFolder()
	{
		// No folder belongs to this page, so null is returned.
		return null;
	}

	/**
	 * Picked items are ignored on this page.
	 */
	@Override
	public void pickedItem(Object value)
	{
	}

	@Override
	protected DefaultListModel<HomePageListModel.Type> getModel()
	{
		// Returns a new model on each call, so callers do not share one instance.
		return new HomePageListModel();
	}

	@Override
	public String getPageName()
	{
		// Both the page name and its singular form are the resource's name.
		return model.getName();
	}

	@Override
	public String getPageNameSingular()
	{
		return model.getName();
	}

	@Override
	protected JPanel createPreviewPanel()
	{
		// No preview panel is provided.
		return null;
	}

	@Override
	public boolean isChooser()
	{
		return false;
	}

	/**
	 * Creating and deleting entries do nothing on this page.
	 */
	@Override
	public void create()
	{
	}

	@Override
	public void delete()
	{
	}
}

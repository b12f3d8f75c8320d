/*
 * Shows a filterable list of online Forge resources with a preview strip of details and action
 * buttons for the selected one. The preview panel and the six actions are built in
 * createPreviewPanel, and the list model is built lazily in getModel. The first getModel call
 * clears the preview through nothingSelected, so the preview must already exist by then.
 * Thumbnails come from a cache shared with background workers: a spinner is shown first, then a
 * worker swaps in the real image and repaints. Selection changes toggle buttons by session
 * permissions, and button clicks reach actionPerformed, which dispatches by matching localized
 * command strings.
 */
package callera.sw.app.forge;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.list.QuickListFilterField;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.tasks.ForgeDeleteTask;
import callera.sw.app.tasks.ForgeFeaturedTask;
import callera.sw.app.tasks.ForgePrivacyTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.lnf.Theme;
import callera.sw.util.Addresses;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.CalleraTooltip;

@SuppressWarnings("serial")
public class OnlinePage extends ForgePage
{
	private static final Logger log = Logger.getLogger(OnlinePage.class);
	/**
	 * Cell size used when the main window is wider than 1024 pixels; narrower windows get 215-wide
	 * cells instead.
	 */
	private static final int ITEM_WIDTH = 265;
	private static final int ITEM_HEIGHT = 100; 
	
	/**
	 * Subtracted from the renderer width in createList; at 0 it changes nothing.
	 */
	private static final int PADDING = 0;
	
	/**
	 * Set in createPreviewPanel; nothingSelected reads its labels without a null check, so the
	 * preview must exist before that runs.
	 */
	private PreviewPanel preview;
	/**
	 * Created together in PreviewPanel.createRightPanel, so a null downloadButton means none of
	 * the buttons exist yet.
	 */
	private AbstractButton playNowButton;
	private AbstractButton deleteButton;
	private AbstractButton downloadButton;
	private AbstractButton detailsButton;
	private AbstractButton privacyButton;
	private AbstractButton featuredButton;
	private JLabel commentLabel;
	
	/**
	 * Created in createPreviewPanel with localized labels; actionPerformed compares incoming
	 * commands against those same label strings.
	 */
	private SAction download;
	private SAction playnow;
	private SAction details;
	private SAction delete;
	private SAction privacy;
	private SAction featured;
	
	private OnlinePageListModel model;
	private final String title;
	/**
	 * Guarded by synchronizing on the map itself, because getImage and LoadForgeImageTask's
	 * background thread both write to it.
	 */
	private final HashMap<OnlineResource, Image> imageCache;
	private ForgeCenter center;
	private final String sorter;
	/**
	 * When set, pickedItem hands every pick to this handler instead of opening the resource page.
	 */
	private PickedItemHandler pickedItemHandler;
	
	public OnlinePage(String type, boolean self, String title, boolean loadInBackground, String sorter, boolean unread, boolean showBottomBar, String filter)
	{
		super(type, self, loadInBackground, sorter, unread, showBottomBar, filter);
		
		this.title = title;
		this.sorter = sorter;
		
		imageCache = new HashMap<OnlineResource, Image>();
	}
	
	public String getPageType()
	{
		return type;
	}
	
	/**
	 * Maps the sorter to the matching highlight on the center; for example "best" calls
	 * highlightBest. A null sorter highlights featured, and an unrecognized sorter highlights
	 * nothing.
	 */
	public void setForgeCenter(ForgeCenter center)
	{
		this.center = center;
		
		if(sorter != null)
		{
			if(sorter.equals("official"))
			{
				center.highlightFeatured();
			}
			
			else if(sorter.equals("best"))
			{
				center.highlightBest();
			}
			
			else if(sorter.equals("popular"))
			{
				center.highlightPopular();
			}
			
			else if(sorter.equals("useful"))
			{
				center.highlightUseful();
			}
			
			else if(sorter.equals("new"))
			{
				center.highlightNewest();
			}
		}
		
		else
		{
			center.highlightFeatured();
		}
	}
	
	public boolean isMySubmissionsPage()
	{
		return self;
	}
	
	@Override
	public Image getImage(OnlineResource r)
	{
		// The containsKey test and the placeholder insert share one lock, so a second call for the
		// same resource finds the spinner and starts no second load.
		synchronized(imageCache)
		{
			if(!imageCache.containsKey(r))
			{
				//Get the default loading image
				imageCache.put(r, Loader.loadIcon("res/global/spinner5.gif").getImage());
				
				// Starts after the placeholder is stored, so this call and later ones return the
				// spinner until the worker replaces it.
				loadImage(r);
			}
			
			return imageCache.get(r);
		}
	}
	
	public void loadImage(OnlineResource r)
	{
		new LoadForgeImageTask(r).execute();
	}
	
	/**
	 * Scans the current model linearly for the first resource with this ID; if none matches,
	 * nothing happens. It reads the model field directly, so getModel must have run first.
	 */
	public void loadSpecificPageForResource(final int resourceID)
	{
		log.debug("Requesting specific page for: " + resourceID);
		
		for(int i = 0; i < model.getSize(); i++)
		{
			final OnlineResource r = model.getElementAt(i);
			
			if(r.getID() == resourceID)
			{
				log.debug("Switch to: " + r.getName());
				
				// Selection and picking touch Swing components, so they are posted to the event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() 
					{
						list.setSelectedValue(r, false);
						pickedItem(r);
					}
					
				});
							
				return;
			}
		}
	}
	
	/**
	 * Background worker that fetches one resource's thumbnail from a URL built from its ID,
	 * replaces the cached spinner, and repaints the page when finished.
	 */
	private final class LoadForgeImageTask extends CalleraWorker
	{
		private final long start;
		private final OnlineResource r;
		
		public LoadForgeImageTask(OnlineResource r)
		{
			this.r = r;
			
			start = System.currentTimeMillis();
			
			hide();
		}

		@Override
		public Integer doInBackground() 
		{
        	try 
        	{
            	// The ImageIcon URL constructor waits for the image to load, which keeps this
            	// blocking fetch off the event thread. If the URL is malformed, the spinner stays
            	// in the cache.
            	ImageIcon icon = new ImageIcon(new URL(Addresses.getForgeThumbnailURL(r.getID())));
            	synchronized(imageCache)
            	{
            		imageCache.put(r, icon.getImage());
            	}
        	}
        	
        	catch (MalformedURLException e) 
        	{
        		log.error(e.getMessage(), e);
        	}
        	
        	// start is taken in the constructor, so this time includes any wait before the worker
        	// ran.
        	log.debug("Download Took " + (System.currentTimeMillis() - start) + "ms");
        	
			return 0;
		}

		@Override
		public void done()
		{
			super.done();
			
			// The repaint makes list cells call getImage again and pick up the replaced image.
			repaint();
		}
	}
	
	@Override
	public Folder getCurrentFolder() 
	{
		return null;
	}
	
	@Override
	protected AbstractList<OnlineResource> createList(QuickListFilterField filterField)
	{
		AbstractList<OnlineResource> list;

		//Use smaller items at the smallest supported resolution
		if(SW.get().getWidth() <= 1024)
		{
			int itemWidth = 215;
			// Narrow-screen branch. itemWidth - 95 gives 215 - 95 = 120, so the renderer is the
			// same 120x90 as the wide branch; only the cell width shrinks from 265 to 215.
			list = new AbstractList<OnlineResource>(this, new OnlinePageItemRenderer(this, itemWidth - 95, 90, itemWidth - 95 - PADDING, 90), this, getModel(), itemWidth, 100)
			{
				@Override
				public JToolTip createToolTip()
				{
					return CalleraTooltip.createTooltip(this);
				}
			};
		}
		
		else
		{
			list = new AbstractList<OnlineResource>(this, new OnlinePageItemRenderer(this, 120, 90, 120 - PADDING, 90), this, getModel(), ITEM_WIDTH, ITEM_HEIGHT)
			{
				@Override
				public JToolTip createToolTip()
				{
					return CalleraTooltip.createTooltip(this);
				}
			};
		}
		
		list.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
		list.disableCreateNew();
		
		return list;
	}
	
	@Override
	public DefaultListModel<OnlineResource> getModel() 
	{
		// First call only. It clears the preview, builds the model from the page's constructor
		// settings, and refreshes it; later calls return the same instance.
		if(model == null)
		{
			nothingSelected();
			
			this.model = new OnlinePageListModel(type, self, sorter, unread, filter);
			model.refresh();
		
			return model;
		}
		
		return model;
	}
	
	@Override
	public String getPageName() 
	{
		return title;
	}
	
	@Override
	public String getPageNameSingular() 
	{
		return title;
	}
	
	@Override
	protected JPanel createPreviewPanel()
	{
		// Only privacy and featured start with their "on" label. Later toggles change only the
		// button text, so their command stays the "on" string that actionPerformed tests.
		download = new SAction("menu.gameedit", lang.get("library.menu.download"));
		playnow = new SAction("menu.gameedit", lang.get("library.menu.playnow"));
		details = new SAction("menu.gameedit", lang.get("library.menu.expand"));
		delete = new SAction("menu.gameedit", lang.get("library.menu.delete"));
		privacy = new SAction("menu.gameedit", lang.get("library.menu.privacy.on"));
		featured = new SAction("menu.gameedit", lang.get("library.menu.featured.on"));
		
		return preview = new PreviewPanel(this);
	}
	
	/**
	 * Preview strip along the bottom of the page: a top row with the resource name on the left and
	 * action buttons on the right. Its labels are filled by somethingSelected and cleared by
	 * nothingSelected.
	 */
	private final class PreviewPanel extends PaintPanel
	{
		JLabel resourceName;
		JLabel authorName;
		JLabel date;
		JLabel downloads;
		StarLabel rating;
		JLabel comments;
		JLabel description;
		
		OnlinePage self;
		
		public PreviewPanel(OnlinePage self)
		{
			this.self = self;
			
			setVertical(true);
			setStartColor(Theme.BG_COLOR);
			setEndColor(Theme.BG_COLOR);
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
			JPanel topPanel = new JPanel();
			topPanel.setOpaque(false);
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
			topPanel.add(createLeftPanel());
			topPanel.add(Box.createHorizontalGlue());
			topPanel.add(createRightPanel());
			
			add(topPanel);
		}
		
		public JPanel createLeftPanel()
		{
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			
			resourceName = HudWidgetFactory.createHudLabel("");
			resourceName.setForeground(Theme.TEXT_COLOR);
			resourceName.setFont(Fonts.getTitleBoldFont());
			panel.add(resourceName);
			
			authorName = HudWidgetFactory.createHudLabel("");
			authorName.setForeground(Theme.TEXT_COLOR.darker());
			authorName.setFont(Fonts.getBoldFont());
			
			date = HudWidgetFactory.createHudLabel("");
			date.setForeground(Theme.TEXT_COLOR.darker());
			date.setFont(Fonts.getNormalFont());
			
			description = HudWidgetFactory.createHudLabel("");
			description.setForeground(Theme.TEXT_COLOR.darker());
			description.setFont(Fonts.getBoldFont());

			return panel;
		}
		
		public JPanel createRightPanel()
		{
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 10));
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			
			//Star Rating
			rating = new StarLabel(0);
			rating.setForeground(Theme.TEXT_COLOR);
			rating.setFont(Fonts.getBoldFont());
			
			//Downloads
			downloads = HudWidgetFactory.createHudLabel("");
			downloads.setForeground(Theme.TEXT_COLOR);
			downloads.setFont(Fonts.getBoldFont());
			
			//Comments
			comments = new JLabel(Loader.loadIcon("res/common/comment.png"));
			comments.setForeground(Theme.TEXT_COLOR);
			comments.setFont(Fonts.getBoldFont());
			
			// Kept on the outer page so nothingSelected and somethingSelected can toggle its
			// visibility.
			commentLabel = comments;
			
			//Buttons
			CapsuleButton b = new CapsuleButton();
			b.makeBig();
			b.setAction(download);
			// Each action gets the outer page as its listener, and the page's actionPerformed then
			// dispatches on the command.
			download.setListener(self);
			downloadButton = b;
			panel.add(b);
			
			panel.add(Box.createHorizontalStrut(10));
			
			b = new CapsuleButton();
			playNowButton = b;
			b.makeBig();
			b.setAction(playnow);
			b.setText(b.getText());
			playnow.setListener(self);
			panel.add(b);
			
			panel.add(Box.createHorizontalStrut(10));

			b = new CapsuleButton();
			detailsButton = b;
			b.makeBig();
			b.setAction(details);
			b.setText(b.getText());
			details.setListener(self);
			panel.add(b);
			
			panel.add(Box.createHorizontalStrut(10));

			b = new CapsuleButton();
			b.makeBig();
			b.useRedTheme();
			deleteButton = b;
			b.setAction(delete);
			b.setText(b.getText());
			delete.setListener(self);
			// Starts hidden; somethingSelected shows it only when the session may edit the
			// selected resource.
			b.setVisible(false);
			panel.add(b);
			
			panel.add(Box.createHorizontalStrut(10));
			
			b = new CapsuleButton();
			privacyButton = b;
			b.makeBig();
			b.setAction(privacy);
			b.setText(b.getText());
			privacy.setListener(self);
			panel.add(b);
			
			panel.add(Box.createHorizontalStrut(10));
			
			b = new CapsuleButton();
			featuredButton = b;
			b.makeBig();
			b.setAction(featured);
			b.setText(b.getText());
			featured.setListener(self);
			panel.add(b);
		
			return panel;
		}
	}
	
	/**
	 * Blanks every preview label, resets the rating to 0, disables all six actions and hides the
	 * buttons. The downloadButton null check covers all the buttons, since they are created
	 * together.
	 */
	@Override
	public void nothingSelected()
	{
		preview.resourceName.setText("");
		preview.authorName.setText("");
		preview.date.setText("");
		preview.description.setText("");
		preview.downloads.setText("");
		preview.rating.reset(0);
		preview.comments.setText("");
		
		download.setEnabled(false);
		playnow.setEnabled(false);
		details.setEnabled(false);
		delete.setEnabled(false);
		privacy.setEnabled(false);
		featured.setEnabled(false);
		
		if(downloadButton != null)
		{
			playNowButton.setVisible(false);
			commentLabel.setVisible(false);
			downloadButton.setVisible(false);
			deleteButton.setVisible(false);
			detailsButton.setVisible(false);
			privacyButton.setVisible(false);
			featuredButton.setVisible(false);
			preview.rating.setVisible(false);
		}
		
		// Runs after the local reset so the superclass sees a cleared preview.
		super.nothingSelected();
	}
	
	@Override
	public void somethingSelected()
	{
		if(preview != null)
		{
			// Assumes a non-null OnlineResource is selected; the preview null check only guards
			// calls made before createPreviewPanel.
			OnlineResource r = (OnlineResource) getSelectedValue();
			
			preview.resourceName.setText(r.getName());
			preview.authorName.setText(lang.get("share.author", new String[] {r.getAuthorName()}));
			preview.date.setText(Util.convertTimestampToFriendlyDate(Util.convertDateToTimestamp(r.getDate())));
			
			String desc = r.getDescription();
			
			// Null or whitespace-only descriptions fall back to the localized no-description text;
			// for example "   " trims to empty and is replaced.
			if(desc == null || desc.trim().isEmpty())
			{
				desc = lang.get("share.nodesc");
			}
			
			preview.description.setText(HTML.wrap(desc));
			preview.downloads.setText(lang.get("share.downloads", new String[] {String.valueOf(r.getDownloadCount())}));
			preview.rating.setVisible(true);
			// The cast drops any fractional part of the rating, so a rating of 3.7 would show as
			// 3.
			preview.rating.reset((int) r.getRating());
			preview.comments.setText(lang.get("share.comments", new String[] {String.valueOf(r.getCommentCount())}));
			
			if(downloadButton != null)
			{
				commentLabel.setVisible(true);
				// Hidden only when no game is open and the resource is game-specific; with a game
				// open, or for a non-game-specific resource, it is shown.
				downloadButton.setVisible(!Game.noGameOpened() || !r.isGameSpecificResource());
				detailsButton.setVisible(true);
				playNowButton.setVisible(r.hasSWF());
			}
			
			// Edit rights are checked by author name. The featured toggle also needs admin, and
			// non-admin editors never have it shown here.
			if(Session.instance().canEditResource(r.getAuthorName()))
			{
				deleteButton.setVisible(true);
				
				privacyButton.setVisible(true);
				// The button shows the action that would happen next: "on" for a public resource,
				// "off" for a private one.
				privacyButton.setText(!r.isPrivate() ? lang.get("library.menu.privacy.on") : lang.get("library.menu.privacy.off"));
				
				//Featured?
				if(Session.instance().isAdmin())
				{
					featuredButton.setVisible(true);
					featuredButton.setText(!r.isFeatured() ? lang.get("library.menu.featured.on") : lang.get("library.menu.featured.off"));
				}
			}
			
			else
			{
				deleteButton.setVisible(false);
				privacyButton.setVisible(false);
				featuredButton.setVisible(false);
			}
			
			// All actions are enabled on any selection; button visibility above decides which ones
			// the user can actually reach.
			download.setEnabled(true);
			playnow.setEnabled(true);
			details.setEnabled(true);
			delete.setEnabled(true);
			privacy.setEnabled(true);
			featured.setEnabled(true);
		}
		
		super.somethingSelected();
	}
	
	@Override
	public boolean isChooser()
	{
		return false;
	}
	
	@Override
	public void create()
	{
		//Do 'nothing' as you can't create from the Global Forge
	}
	
	@Override
	public void delete()
	{
		//Do 'nothing' as you can't delete from the Global Forge
	}
	
	public void setPickedItemHandler(PickedItemHandler listener)
	{
		this.pickedItemHandler = listener;
	}
	
	/**
	 * value is only passed to the handler. Otherwise the current selection is used, which is why
	 * actionPerformed can pass null.
	 */
	@Override
	public void pickedItem(Object value)
	{
		//If a special handler, then let's defer to that
		if(pickedItemHandler != null)
		{
			pickedItemHandler.pickedItem(value);
			return;
		}
		
		OnlineResource r = (OnlineResource) getSelectedValue();
		
		//Show the resource inside the Forge Center when one is attached
		if(center != null)
		{
			center.switchToPage(String.format("forge://resource/%s/", r.getID()));
		}
		
		else
		{
			// With no center attached, the resource page is loaded in the background and replaces
			// this page's contents.
			SW.get().getApp().getTaskManager().run(new LoadOfflineForgeResourcePageTask(r.getID()));
		}
	}
		
	/**
	 * Fetches one resource in the background and, on success, swaps the whole page for a
	 * SingleResourcePage. A null fetch returns 1 and leaves the page as it was.
	 */
	private final class LoadOfflineForgeResourcePageTask extends CalleraWorker 
	{
		private final long start;
		private final int resourceID;
		
		public LoadOfflineForgeResourcePageTask(int resourceID) 
		{
			this.start = System.currentTimeMillis();
			this.resourceID = resourceID;
			
			setMessage(lang.get("share.loading"));
		}
		
		@Override
		public Integer doInBackground() 
		{
			final OnlineResource r = new SingleResourceLoader(resourceID).fetch();
        	
        	log.debug("Download Took " + (System.currentTimeMillis() - start) + "ms");
        	
        	if(r == null)
        	{
        		return 1;
        	}
        	
        	// doInBackground runs off the event thread, so the component swap is posted back to
        	// it.
        	SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() 
				{
					// Removes the list and preview as well, leaving the single resource view as
					// the page's only content.
					removeAll();
					add(new SingleResourcePage(r), BorderLayout.CENTER);
					revalidate();
					repaint();
					
					if(SW.get().getApp().getWelcomeCenter() != null)
					{
						// Tells the welcome center whether the shown resource is a game or a kit,
						// based on its type string.
						SW.get().getApp().getWelcomeCenter().markAsOnSpecificPage(r.getType().equals("game"), r.getType().equals("kit"));
					}
				}
			});
			
        	return 0;
		}

		@Override
		public void done()
		{
			super.done();
			
			log.debug("Total Took " + (System.currentTimeMillis() - start) + "ms");
		}
	}
	
	@Override
	public void download(boolean playNow)
	{
		OnlineResource r = (OnlineResource) getSelectedValue();
		
		// Passes the user's play-now choice; downloadAndGetWorker uses false for both flags and
		// returns the worker so a caller can track it.
		new ForgeDownloader().download(this, r, playNow, true);
	}
	
	public SwingWorker<Integer, Void> downloadAndGetWorker()
	{
		OnlineResource r = (OnlineResource) getSelectedValue();
		
		return new ForgeDownloader().download(this, r, false, false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The superclass handles the action first; the branches below only match this page's
		// localized commands.
		super.actionPerformed(e);
		
		String command = e.getActionCommand();
		
		if(command.equals(lang.get("library.menu.expand")))
		{
			pickedItem(null);				
		}

		else if(command.equals(lang.get("library.menu.delete")))
		{
			OnlineResource r = (OnlineResource) getSelectedValue();
			
			// Brackets the modal prompt. postShowDialog runs whether the user confirms or
			// declines.
			TaskManager.preShowDialog();
			
			if(UI.showYesNoPrompt
			(
				lang.get("globals.confirmdelete", new String[]{r.getName()}),
				"",
				lang.get("globals.remove"),
				lang.get("globals.noremove")
			)
			== UI.Choice.YES)
			{
				// Given the model and this page so the delete task has the list it works on.
				ForgeDeleteTask task = new ForgeDeleteTask(r, model, this);
				task.execute();
			}
			
			TaskManager.postShowDialog();
		}
		
		else if(command.equals(lang.get("library.menu.privacy.on")))
		{
			OnlineResource r = (OnlineResource) getSelectedValue();
			
			// The command is always the "on" label, so the current button text decides the
			// direction. For example, text "on" sets private, relabels the button "off", then
			// sends the change. The local flag and label change before the task runs, so the UI
			// updates at once.
			if(privacyButton.getText().equals(lang.get("library.menu.privacy.on")))
			{
				r.setPrivate(true);
				privacyButton.setText(lang.get("library.menu.privacy.off"));
				
				ForgePrivacyTask task = new ForgePrivacyTask(r, true);
				task.execute();
			}
			
			else
			{
				r.setPrivate(false);
				privacyButton.setText(lang.get("library.menu.privacy.on"));
				
				ForgePrivacyTask task = new ForgePrivacyTask(r, false);
				task.execute();
			}
			
			repaint();
		}
		
		else if(command.equals(lang.get("library.menu.featured.on")))
		{
			OnlineResource r = (OnlineResource) getSelectedValue();
			
			// Same toggle scheme as privacy, driven by the featured button's current text.
			if(featuredButton.getText().equals(lang.get("library.menu.featured.on")))
			{
				r.setFeatured(true);
				featuredButton.setText(lang.get("library.menu.featured.off"));
				
				ForgeFeaturedTask task = new ForgeFeaturedTask(r, true);
				task.execute();
			}
			
			else
			{
				r.setFeatured(false);
				featuredButton.setText(lang.get("library.menu.featured.on"));
				
				ForgeFeaturedTask task = new ForgeFeaturedTask(r, false);
				task.execute();
			}
			
			repaint();
		}
	}
}

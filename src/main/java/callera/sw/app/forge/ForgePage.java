package callera.sw.app.forge;

import com.jidesoft.list.QuickListFilterField;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import callera.sw.app.center.Page;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ListListener;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * A page of the online store: a list of items in a scroll pane, with an optional bar below for the
 * selected item. The store's counterpart of the dashboard's AbstractPage.
 * 
 * Built with loadInBackground, the page fetches its model off the event thread once it is first
 * shown, and only then puts up its list, so getList() is null until then. Otherwise the list is
 * built at once, in the constructor.
 */
@SuppressWarnings("serial")
public abstract class ForgePage extends JPanel implements Page, ListListener, ListSelectionListener, ActionListener
{
	protected static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * The store's name for the kind of resource shown, such as "actor"; "self" for all of the
	 * user's own.
	 */
	protected final String type;
	
	/**
	 * Whether only the user's own resources are shown.
	 */
	protected final boolean self;
	
	/**
	 * Whether only resources with comments the user hasn't seen are shown.
	 */
	protected final boolean unread;
	
	/**
	 * The metadata the resources shown must have, or null for any.
	 */
	protected final String filter;
	
	protected final JScrollPane scroller;
	protected AbstractList<?> list;
	
	private boolean loading;
	
	/**
	 * The sorter is kept by the subclass, which builds the model. The bar from createPreviewPanel
	 * is always made, and shown when showBottomBar is true.
	 */
	public ForgePage(String type, boolean self, boolean loadInBackground, String sorter, boolean unread, boolean showBottomBar, String filter)
	{
		this.type = type;
		this.self = self;
		this.unread = unread;
		this.filter = filter;
		
		setLayout(new BorderLayout());
		
		scroller = UI.createScrollPane(null);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.getViewport().setBackground(Theme.EDITOR_BG_COLOR);
		add(scroller, BorderLayout.CENTER);
		
		JPanel bar = createPreviewPanel();
		
		if(showBottomBar && bar != null)
		{
			add(bar, BorderLayout.SOUTH);
		}
		
		loading = loadInBackground;
		
		if(!loadInBackground)
		{
			installList();
		}
	}
	
	/**
	 * The first time the page is shown, a page built to load in the background fetches its model.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		
		if(loading && list == null)
		{
			loading = false;
			
			new SwingWorker<Void, Void>()
			{
				@Override
				protected Void doInBackground()
				{
					getModel();
					return null;
				}
				
				@Override
				protected void done()
				{
					installList();
				}
			}
			.execute();
		}
	}
	
	private void installList()
	{
		list = createList(new QuickListFilterField(getModel()));
		list.setBackground(Theme.EDITOR_BG_COLOR);
		list.addListSelectionListener(this);
		scroller.setViewportView(list);
		refreshButtonStates();
	}
	
	protected abstract AbstractList<?> createList(QuickListFilterField filterField);
	
	protected abstract DefaultListModel<?> getModel();
	
	/**
	 * The bar for the selected item, or null for none.
	 */
	protected abstract JPanel createPreviewPanel();
	
	/**
	 * The picture of a resource shown on this page.
	 */
	public abstract Image getImage(OnlineResource r);
	
	/**
	 * Downloads the page's chosen resource, or plays its preview when playNow is true.
	 */
	public abstract void download(boolean playNow);
	
	public String getType()
	{
		return type;
	}
	
	public boolean isSelf()
	{
		return self;
	}
	
	public AbstractList<?> getList()
	{
		return list;
	}
	
	public Object getSelectedValue()
	{
		return list.getSelectedValue();
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		if(!e.getValueIsAdjusting())
		{
			refreshButtonStates();
		}
	}
	
	private void refreshButtonStates()
	{
		if(list.getSelectedIndex() != -1)
		{
			somethingSelected();
		}
		
		else
		{
			nothingSelected();
		}
	}
	
	/**
	 * Called when an item becomes selected; subclasses update their bar and actions.
	 */
	public void somethingSelected()
	{
	}
	
	/**
	 * Called when the selection is cleared.
	 */
	public void nothingSelected()
	{
	}
	
	/**
	 * Handles the download and play-now commands of the page's actions.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		
		if(command.equals(lang.get("library.menu.download")))
		{
			download(false);
		}
		
		else if(command.equals(lang.get("library.menu.playnow")))
		{
			download(true);
		}
	}
}

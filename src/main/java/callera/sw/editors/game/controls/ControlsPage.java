package callera.sw.editors.game.controls;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.core.engine.input.IControl;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.CreateNewPanel;
import callera.sw.util.listeners.CreateNewListener;
import callera.sw.util.listeners.DeleteListener;
import callera.thirdparty.misc.comp.ModifiedFlowLayout;

/**
 * This page allows users to create controls for games.
 */
@SuppressWarnings("serial")
public final class ControlsPage
	extends JPanel
	implements CreateNewListener, DeleteListener
{
	/**
	 * The language pack to use
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Stores a set of all of the control items
	 */
	private final HashSet<ControlItem> items = new HashSet<ControlItem>();
	
	/**
	 * The capsule button to do something
	 */
	private CapsuleButton apply;
	
	/**
	 * The id for the next item to add
	 */
	private int nextID = 0;
	
	/**
	 * The scroll pane to use
	 */
	private final JScrollPane scroller;

	/**
	 * The panel to hold all of the items
	 */
	private final JPanel mainPanel;
	
	/**
	 * The panel to let users create new items
	 */
	private final CreateNewPanel newPanel;
	
	/**
	 * Creates a new input page
	 */
	public ControlsPage()
	{
		mainPanel = new JPanel();
		mainPanel.setLayout(new ModifiedFlowLayout(0, 10, 10));
		mainPanel.setBackground(Theme.EDITOR_BG_COLOR);
		scroller = UI.createScrollPane(mainPanel);
		mainPanel.revalidate();
		scroller.revalidate();
		
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		
		// TitlePanel must be built before the items below. Each ControlItem verifies its name
		// during construction, which calls setEnabledButton and so uses apply.
		add(new TitlePanel(), BorderLayout.NORTH);
		add(new ExplanationPanel(), BorderLayout.SOUTH);
		add(scroller, BorderLayout.CENTER);
		
		// There is one card per saved control, in the controller's iteration order. The create
		// panel is added after them, so it comes last.
		for (IControl control : Game.getGame().getNewController().values())
		{
			final ControlItem item = new ControlItem(this, control.getName(), control.getKeys(), control.getID());
			mainPanel.add(item);
			items.add(item);
		}
		
		newPanel = new CreateNewPanel(this, lang.get("input.create"));
		mainPanel.add(newPanel);

		// Moving over the gaps or the create panel clears all hover states. A ControlItem keeps
		// its highlight when the pointer leaves only into one of its children.
		mainPanel.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				ControlsPage.this.clearAll();
			}
		});

		newPanel.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				ControlsPage.this.clearAll();
			}
		});
	}
	
	/**
	 * Clears all of the roll over states for the items
	 */
	public void clearAll()
	{
		for (ControlItem item : items)
		{
			item.clear();
		}
	}
	
	/**
	 * Tells if a control already exists in the page with the particular name.
	 * @param key the key to check
	 * @return true if the key exists, otherwise false
	 */
	public boolean containsKey(String key)
	{
		for (ControlItem item : items)
		{
			// This compares against the names as stored in each item, the caller's own included,
			// and matches exact text only.
			if (item.getKeyName().equals(key))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the next control name
	 * @return the next control name
	 */
	public String getNextControlName()
	{
		// Names built from nextID are tried until one is unused by the game's saved controls.
		// nextID only grows: if the names for 0 and 1 exist, this returns the one for 2 and leaves
		// nextID at 3. Unsaved edits on the page are not checked.
		boolean flag = true;
		String s = "";
		
		while (flag)
		{
			flag = false;
			s = lang.get("input.newname", new String[] { String.valueOf(nextID) });
			++nextID;
			
			for (IControl control : Game.getGame().getNewController().values())
			{
				if (control.getName().equals(s))
				{
					flag = true;
					break;
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Adds a game control to the panel
	 */
	@Override
	public void addAddon(String metadata)
	{
		// The create panel is removed and added again, so it stays after the new card.
		mainPanel.remove(newPanel);
		
		String newName = getNextControlName();
		final ArrayList<Integer> keys = new ArrayList<Integer>();
		// A new control starts with one key, since ControlItem reads the first key while it is
		// constructed.
		keys.add(KeyEvent.VK_A);
		
		final ControlItem item = new ControlItem(this, newName, keys, getNextID());
		mainPanel.add(item);
		mainPanel.add(newPanel);
		mainPanel.revalidate();
		scroller.revalidate();
		
		items.add(item);
		// Saving at once puts the new ID into the controller, which getNextID reads next time.
		save();
	}
	
	/**
	 * Gets the next id
	 */
	private static int getNextID()
	{
		// The result is one more than the highest saved ID, or 0 when none exist. IDs 0 and 3 give
		// 4, and gaps are never refilled.
		int max = -1;
		for (IControl control : Game.getGame().getNewController().values())
		{
			max = Math.max(control.getID(), max);
		}
		
		return max + 1;
	}
	
	/**
	 * Removes a game control from the panel
	 */
	@Override
	public void delete(Object item)
	{
		if (UI.showYesNoPrompt(
				lang.get("globals.confirmdelete", new String[] { ((ControlItem) item).getKeyName() }),
				"", 
				lang.get("globals.remove"), 
				lang.get("globals.noremove")) == UI.Choice.YES)
		{
			mainPanel.remove((ControlItem) item);
			mainPanel.repaint();
			mainPanel.revalidate();
			scroller.revalidate();
			// This must come before save, which rebuilds the controller from items.
			items.remove(item);
			
			save();
			SW.get().getWorkspace().onDeleteResource();
		}
	}
	
	/**
	 * Saves all of the controls to the game
	 */
	public void save()
	{
		// The controller is cleared and rebuilt from items, so any control without a card is
		// dropped. Entries are keyed by ID, so the HashSet order does not matter.
		Game.getGame().getNewController().clear();
		for (ControlItem item : items)
		{
			Game.getGame().getNewController().put(item.getID(), item.toControl());
		}
	}
	
	/**
	 * Tells if the button can do something
	 * @param state whether the apply button is enabled
	 */
	public void setEnabledButton(boolean state)
	{
		apply.setEnabled(state);
	}
	
	/**
	 * The title panel
	 */
	private final class TitlePanel
		extends PaintPanel
	{
		/**
		 * Creates a new title panel
		 */
		public TitlePanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			
			final JLabel title = new JLabel(lang.get("library.controls"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			add(title);
			add(Box.createHorizontalGlue());
			
			final CapsuleButton help = new CapsuleButton(lang.get("control.help"));
			help.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					App.showWebpage("http://help.example/view/controls/");
				}
			});
			
			help.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			add(help);
			add(Box.createHorizontalStrut(10));
			
			apply = new CapsuleButton();
			final SAction applyAction = Actions.getAction("input.apply").getCopy();
			apply.setAction(applyAction);
			apply.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save();
				}
			});
			
			apply.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			add(apply);
			add(Box.createHorizontalStrut(10));
		}
	}
	
	/**
	 * The explanation panel
	 */
	private static final class ExplanationPanel
		extends PaintPanel
	{
		/**
		 * Creates a new explanation panel
		 */
		public ExplanationPanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
			
			final JLabel title = new JLabel(lang.get("control.explain"));
			title.setFont(Fonts.getNormalFont());
			title.setForeground(Theme.TEXT_COLOR);
			
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			add(title);
			add(Box.createHorizontalGlue());
		}
	}
}

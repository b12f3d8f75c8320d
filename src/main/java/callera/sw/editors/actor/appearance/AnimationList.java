package callera.sw.editors.actor.appearance;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import callera.core.lib.sprite.Animated;
import callera.sw.SW;
import callera.sw.actions.AnimationManager;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.collision.CollisionPage;
import callera.sw.lnf.Theme;
import callera.thirdparty.misc.comp.FileDrop;

/**
 * The Class AnimationList.
 */
@SuppressWarnings("serial")
public final class AnimationList extends JList<EditableAnimation> implements ListSelectionListener, Animated
{
	/** The collision mode. */
	private boolean collisionMode = false;
	
	/** The appearance. */
	private AppearancePage appearance;
	
	/** The collision. */
	private CollisionPage collision;
	
	/** The working model. */
	private EditableSprite workingModel;
	
	/** The list model. */
	private AnimationListModel listModel;
	
	/** The Constant WIDTH. */
	private static final int WIDTH = 76;
	
	/** The Constant HEIGHT. */
	private static final int HEIGHT = 76;
	
	/** The old index. */
	private int oldIndex = -1;
	
	/**
	 * Instantiates a new animation list.
	 *
	 * @param workingModel the working model
	 * @param appearance the appearance
	 * @param listModel the list model
	 */
	public AnimationList(EditableSprite workingModel, AppearancePage appearance, AnimationListModel listModel)
	{
		// Constructing with an AppearancePage leaves collision null, so the list runs in
		// appearance mode.
		this(workingModel, appearance, null, listModel);
	}
	
	/**
	 * Instantiates a new animation list.
	 *
	 * @param workingModel the working model
	 * @param collision the collision
	 * @param listModel the list model
	 */
	public AnimationList(EditableSprite workingModel, CollisionPage collision, AnimationListModel listModel)
	{
		this(workingModel, null, collision, listModel);
	}
	
	/**
	 * Instantiates a new animation list.
	 *
	 * @param workingModel the working model
	 * @param appearance the appearance
	 * @param collision the collision
	 * @param listModel the list model
	 */
	private AnimationList(EditableSprite workingModel, AppearancePage appearance, CollisionPage collision, AnimationListModel listModel)
	{
		super(listModel);
		
		this.appearance = appearance;
		this.collision = collision;
		// Exactly one of appearance and collision is non-null, and this flag records which one
		// every later call dispatches to.
		this.collisionMode = (collision != null);
		this.workingModel = workingModel;
		this.listModel = listModel;
		
		setCellRenderer(new AnimationListRenderer(this));
		setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		setBackground(Theme.BG_COLOR);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setFixedCellWidth(WIDTH);
		setFixedCellHeight(HEIGHT);
		// With HORIZONTAL_WRAP, -1 lets Swing fit as many 76x76 cells per row as the width allows.
		setVisibleRowCount(-1);
		
		addListSelectionListener(this);
		// The manager keeps a reference and calls refreshAnimation on it; dispose or endAnimation
		// must remove it again.
		AnimationManager.instance().addListener(this);
		
		new FileDrop(this, getBorder(), true, new FileDrop.Listener()
		{
			public void filesDropped(File[] files)
			{
				SW.get().handleDrop(AnimationList.this, files);
			}

			public void stringDropped(String data, String suggestion)
			{
			}
		});
	}
	
	/**
	 * Gets the working model.
	 *
	 * @return the working model
	 */
	public EditableSprite getWorkingModel()
	{
		return workingModel;
	}
	
	/**
	 * Dispose.
	 */
	public void dispose()
	{
		appearance = null;
		collision = null;
		workingModel = null;
		
		AnimationManager.instance().removeListener(this);
		removeListSelectionListener(this);
		listModel.clear();
		listModel = null;
	}
	
	/**
	 * Adds the animation to the list model.
	 *
	 * @param a the animation
	 */
	public void added(EditableAnimation a)
	{
		listModel.added(a);
	}
	
	/**
	 * Removes the animation from the list model.
	 *
	 * @param a the animation
	 */
	public void removed(EditableAnimation a)
	{
		listModel.removed(a);
	}
	
	/**
	 * Refresh.
	 */
	public void refresh()
	{
		if(listModel.getSize() > 0)
		{
			// On an empty model nothing is selected, so the editor below is switched to null.
			setSelectedIndex(0);
		}
		
		if(collisionMode)
		{
			collision.switchEditor(getSelectedValue());
		}
		
		else
		{
			appearance.switchEditor(getSelectedValue());
		}
	}
	
	/**
	 * Repaint animation.
	 *
	 * @param ea the animation
	 */
	public void repaintAnimation(EditableAnimation ea)
	{
		int i = listModel.indexOf(ea);
		
		if(i != -1)
		{
			// Only the cell holding this animation is repainted; an animation not in the model is
			// ignored.
			repaint(getCellBounds(i, i));
		}
	}
	
	/**
	 * Refresh animation.
	 *
	 * @param timeElapsed the time elapsed
	 */
	public void refreshAnimation(int timeElapsed)
	{
		// Ticks are skipped while the owning page is hidden, so hidden lists do no repaint work.
		if(collisionMode == false && appearance.isVisible())
		{
			repaint();
		}
		
		else if(collisionMode == true && collision.isVisible())
		{			
			repaint();	
		}
	}
	
	/**
	 * Pause animation.
	 */
	public void pauseAnimation()
	{

	}
	
	/**
	 * End animation.
	 */
	public void endAnimation()
	{
		AnimationManager.instance().removeListener(this);
	}
	
	/**
	 * Value changed.
	 *
	 * @param e the e
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Intermediate events during a drag are ignored; only the final selection switches the
		// editor.
		if(!e.getValueIsAdjusting())
		{
			if(!collisionMode)
			{
				appearance.resetButtonStates();
			}
			
			if(getSelectedIndex() != -1)
			{
				// oldIndex is -1 before the first selection and may point past the end after
				// removals, so it is checked before use.
				boolean withinBounds = oldIndex >= 0 && oldIndex < listModel.size();
				EditableAnimation selectedAnim = getSelectedValue();
				boolean switchEditor;
				
				if(!withinBounds)
				{	
					if(collisionMode)
					{
						collision.switchEditor(selectedAnim);
					}
					
					else
					{				
						appearance.switchEditor(selectedAnim);
					}
					
					switchEditor = false;
				}
				
				else
				{
					EditableAnimation oldAnim = listModel.get(oldIndex);
					
					if(collisionMode)
					{
						// A false result means the editor refused to leave the old animation, and
						// the selection is reverted below.
						switchEditor = !collision.switchEditor(oldAnim, selectedAnim);
					}
					
					else
					{
						switchEditor = !appearance.switchEditor(oldAnim, selectedAnim);
					}
				}
				
				if(withinBounds && switchEditor)
				{
					// This fires valueChanged again, re-entering this method before oldIndex is
					// updated.
					setSelectedIndex(oldIndex);
				}
				
				oldIndex = getSelectedIndex();
			}
		}
	}
}

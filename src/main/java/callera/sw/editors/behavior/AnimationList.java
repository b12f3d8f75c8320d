package callera.sw.editors.behavior;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.appearance.AnimationListIcon;
import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;

/* The list that shows all of the animations in the Animation Chooser */
@SuppressWarnings("serial")
public final class AnimationList extends JList<EditableAnimation>
{
	/* The sprite whose animations are listed */
	private final EditableSprite workingModel;
	
	private final DefaultListModel<EditableAnimation> listModel;
	
	/* The dimensions of an item in this list in px. */
	private static final int WIDTH = 76; 
	private static final int HEIGHT = 76; 
	
	/* Creation Methods ======================================================================= */
		
	public AnimationList(AnimationChooser parentDialog, EditableAnimation chosenOne, EditableSprite workingModel)
	{
		this.workingModel = workingModel;
		
		// The model is filled before the selection is set below, because setSelectedValue can only
		// find a value that is already in the model.
		listModel = createAnimationListModel();		
		setModel(listModel);
		
		/* Set up properties. */			
		setCellRenderer(new AnimationListRenderer());	
		
		setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		setBackground(Theme.BG_COLOR);		
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);		
		setLayoutOrientation(JList.HORIZONTAL_WRAP);		
		setFixedCellWidth(WIDTH);
		setFixedCellHeight(HEIGHT);	
		// With HORIZONTAL_WRAP, a row count of -1 fits as many 76 px cells on each row as the
		// width allows, wrapping onto more rows.
		setVisibleRowCount(-1);
		
		// Passing true scrolls the chosen animation into view. If chosenOne is not among the
		// sprite's animations, nothing is selected.
		setSelectedValue(chosenOne, true);
		
		addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent e) 
			{			
				int clickCount = e.getClickCount();
				int index = AnimationList.this.getSelectedIndex();
				
				// Only a left double-click on a selected item closes the chooser. Single clicks
				// only change the selection.
				if(index != -1 && e.getButton() == MouseEvent.BUTTON1)
				{
					if(clickCount > 1) parentDialog.setVisible(false);
				}
			}
		});				
	}
		
	/* The (brilliant, custom) cell renderer that renders a specific animation object in this list. */
	private final class AnimationListRenderer extends JLabel implements ListCellRenderer<EditableAnimation>
	{
		/* The width and height (in px) of the icons to display in this list. */
		private static final int WIDTH = 44;
		private static final int HEIGHT = 44;
		
		private final AnimationListIcon icon;
		
		public AnimationListRenderer()
		{					
			// One icon object is shared by every cell. Its fields are rewritten on each call, so
			// every per-cell value must be set on every call.
			icon = new AnimationListIcon(false, false);
			
			setFont(Fonts.getBoldFont());				
			setOpaque(false);
			setHorizontalAlignment(JLabel.CENTER);
			setVerticalAlignment(JLabel.CENTER);		    
			setHorizontalTextPosition(JLabel.CENTER);
		    setVerticalTextPosition(JLabel.BOTTOM);
		    
		    setBackground(Theme.BG_COLOR);	    
		    setForeground(Theme.TEXT_COLOR);
		}
	
		/* Called every time JList tries to draw this list. */
		@Override
		public Component getListCellRendererComponent(JList<? extends EditableAnimation> list, EditableAnimation value, int index, boolean isSelected, boolean cellHasFocus) 
		{		
			// For index -1 the label keeps the icon and text from the last rendered cell.
			if(index != -1)
			{
				EditableAnimation anim = (EditableAnimation) value;
											
				/* Update the shared icon for this animation. */
				icon.selected = isSelected;
				// The sprite's default is stored as an animation ID, so it is matched against this
				// animation's ID.
				icon.isDefault = workingModel.getDefaultAnimation() == anim.getID();
				
				Image img = anim.getCurrentImage();
			
				// An animation without a current image shows a warning icon, which is loaded on
				// each such render.
				if(img == null)
				{
					img = Loader.loadIcon("res/global/warning.png").getImage();
				}
							    	
				// A 44 px icon in a 76 px cell leaves room for the name below it.
				icon.img = ImageUtil.downsize(img, WIDTH, HEIGHT);
				
				setIcon(icon);
				setText(anim.getName());
			}
			setOpaque(false);			
			return this;
		}		
	}
	
	/* Methods for manipulating the data model ================================================ */
	
	/* Create and return a list model of all animations in the given sprite. */
	private DefaultListModel<EditableAnimation> createAnimationListModel()
	{
		DefaultListModel<EditableAnimation> model = new DefaultListModel<EditableAnimation>();
		
		// List positions follow the order returned by Util.sortBackward.
		for(var animation : Util.sortBackward(workingModel.getAnimations()))
		{
			model.addElement(animation);
		}		
		
		return model;
	}	
}

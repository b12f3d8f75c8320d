/*
 * Builds the animation page of a sprite editor: a list of the sprite's animations on the left, the
 * editor pane of the selected animation in the centre, and a bottom bar of buttons plus a gear
 * popup menu. The constructor calls showWindow, which lays out the panels, creates this page's own
 * copies of the actions through initActions and then builds the bottom bar and popup from them.
 * Every action calls back into actionPerformed, which dispatches on the action command, and each
 * edit changes the shared EditableSprite and marks the tab's document dirty. The editors map pairs
 * each animation with its pane for switchEditor and save, and dispose undoes the whole setup.
 */
package callera.sw.editors.actor.appearance;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.AnimationManager;
import callera.sw.actions.SAction;
import callera.sw.app.Menu;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.Frame;
import callera.sw.editors.actor.ActorTab;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.comp.CreateNewPanel;
import callera.sw.util.comp.GradientPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.listeners.CreateNewListener;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;

/**
 * Swing panel that is also the ActionListener for its copied actions and the CreateNewListener for
 * the empty-state panel shown by switchEditor(null).
 */
@SuppressWarnings("serial")
public final class AppearancePage extends JPanel implements ActionListener, CreateNewListener
{
	private static final Logger log = Logger.getLogger(AppearancePage.class);
	private static final LanguagePack lang = LanguagePack.get();

 	/**
 	 * Created in showWindow and set to null by dispose; repaintListItem and resetButtonStates
 	 * check for null, so those two stay callable after dispose.
 	 */
 	private AnimationList animationList;
    private JPanel mainPanel;

    private EditableSprite model;
    private AnimationListModel listModel;

    /**
     * One editor pane per animation, looked up by switchEditor and saved by save; other code
     * reaches the same map through getEditors.
     */
    private final HashMap<EditableAnimation, AnimationPane> editors = new HashMap<EditableAnimation, AnimationPane>();

    private SAction add;
    private SAction remove;
    private SAction defaultAnim;
    private SAction duplicate;

    private SAction flipHoriz;
    private SAction flipVert;
    private SAction rotate90;
    private SAction crotate90;

    private ActorTab tab;

    private static final int LEFT_WIDTH = 175;

    /**
     * The fields must be assigned before showWindow, because showWindow builds the AnimationList
     * from model and listModel.
     */
    public AppearancePage(ActorTab tab, EditableSprite sprite, AnimationListModel listModel)
    {
    	AnimationManager.instance().openedAnimatedEditor();

    	this.tab = tab;
    	this.listModel = listModel;
        model = sprite;

        showWindow();
    }

	/**
	 * Disposes the list and its model, then the panes, then detaches this page from each action
	 * copy so the copies no longer call back into it; all references are nulled and the panel is
	 * emptied and hidden.
	 */
	public void dispose()
	{
		animationList.dispose();
		listModel.dispose();

		mainPanel.removeAll();
		mainPanel.setVisible(false);

		animationList = null;
		model = null;
		listModel = null;

        for (AnimationPane pane : editors.values())
        {
        	pane.dispose();
        }

        editors.clear();

		add.removeListener(this);
		remove.removeListener(this);
		defaultAnim.removeListener(this);
		duplicate.removeListener(this);
		flipHoriz.removeListener(this);
		flipVert.removeListener(this);
		rotate90.removeListener(this);
		crotate90.removeListener(this);

		add = null;
		remove = null;
		defaultAnim = null;
		duplicate = null;
		flipHoriz = null;
		flipVert = null;
		rotate90 = null;
		crotate90 = null;

		tab = null;

        this.removeAll();
        this.setVisible(false);
	}

    /**
     * Takes a JComponent so both the Edit menu and the gear popup can be filled the same way; it
     * must run after initActions, because it reads the action fields.
     */
    public void mountMenu(JComponent editMenu)
    {
    	JMenuItem item;

    	editMenu.add(item = MenuHelper.createMenuItem(add));
    	// Passing false to setAccelerator and using setDirectAccelerator for DELETE give these
    	// items different key bindings; duplicate at 164 uses the same call as create.
    	Menu.setAccelerator(item, KeyEvent.VK_P, false);

    	editMenu.add(item = MenuHelper.createMenuItem(remove));
    	Menu.setDirectAccelerator(item, "DELETE");

    	editMenu.add(item = MenuHelper.createMenuItem(defaultAnim));

    	// addSeparator is not declared on JComponent, so the menu is cast to its concrete type;
    	// anything other than a JPopupMenu or JMenu fails here with a ClassCastException.
    	if(editMenu instanceof JPopupMenu)
    	{
    		((JPopupMenu) editMenu).addSeparator();
    	}

    	else
    	{
    		((JMenu) editMenu).addSeparator();
    	}

    	editMenu.add(item = MenuHelper.createMenuItem(duplicate));
    	Menu.setAccelerator(item, KeyEvent.VK_D, false);

    	if(editMenu instanceof JPopupMenu)
    	{
    		((JPopupMenu) editMenu).addSeparator();
    	}

    	else
    	{
    		((JMenu) editMenu).addSeparator();
    	}

    	editMenu.add(item = MenuHelper.createMenuItem(flipHoriz));
    	editMenu.add(item = MenuHelper.createMenuItem(flipVert));
    	editMenu.add(item = MenuHelper.createMenuItem(rotate90));
    	editMenu.add(item = MenuHelper.createMenuItem(crotate90));
    }

    /**
     * Each action is a copy of the shared one from Actions, so this page can set itself as the
     * only listener and toggle enabled state without touching other editors; it must run before
     * createBottomBar and mountMenu.
     */
    public void initActions()
    {
    	add = Actions.getAction("sprite.menu.create").getCopy();
		add.setListener(this);

		remove = Actions.getAction("sprite.menu.delete").getCopy();
		remove.setListener(this);

		defaultAnim = Actions.getAction("sprite.menu.default").getCopy();
		defaultAnim.setListener(this);

		duplicate = Actions.getAction("sprite.menu.duplicate").getCopy();
		duplicate.setListener(this);

		flipHoriz = Actions.getAction("sprite.menu.flip.horiz").getCopy();
		flipHoriz.setListener(this);

		flipVert = Actions.getAction("sprite.menu.flip.vert").getCopy();
		flipVert.setListener(this);

		rotate90 = Actions.getAction("sprite.menu.rotcw").getCopy();
		rotate90.setListener(this);

		crotate90 = Actions.getAction("sprite.menu.rotccw").getCopy();
		crotate90.setListener(this);
    }

	/**
	 * Bar layout from left to right: a 10px strut, the add and remove pair, a strut, the default
	 * and duplicate pair, a strut, glue that pushes the gear button to the right edge, and a 20px
	 * strut.
	 */
	public JComponent createBottomBar()
	{
		PaintPanel bottomBar = UI.createBlankBottomBar();
		
		// Every button in the bar gets this fixed 30 by 23 size as its minimum, preferred and
		// maximum, so the layout cannot stretch it.
		Dimension d = new Dimension(30, 23);

		GroupButton addButton = new GroupButton(1);
		addButton.setAction(add);
		// setAction copies the action's name onto the button, so the text is cleared afterwards to
		// leave an icon-only button.
		addButton.setText("");
		addButton.setIcon(MacIcons.PLUS);
		addButton.setTargetHeight(23);
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setMinimumSize(d);
		addButton.setPreferredSize(d);
		addButton.setMaximumSize(d);

		GroupButton removeButton = new GroupButton(3);
		removeButton.setAction(remove);
		removeButton.setText("");
		removeButton.setIcon(MacIcons.MINUS);
		removeButton.setTargetHeight(23);
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setMinimumSize(d);
		removeButton.setPreferredSize(d);
		removeButton.setMaximumSize(d);
		
		GroupButton dButton = createBottomButton(defaultAnim, "res/common/star_unfocused_selected.png", 1);
		GroupButton dupeButton = createBottomButton(duplicate, "res/common/copy.png", 3);

		bottomBar.add(Box.createHorizontalStrut(10));

		bottomBar.add(addButton);
		bottomBar.add(removeButton);

		bottomBar.add(Box.createHorizontalStrut(10));

		bottomBar.add(dButton);
		bottomBar.add(dupeButton);

        bottomBar.add(Box.createHorizontalStrut(10));

		// The gear button has no action of its own; it only opens a popup holding the same actions
		// as the Edit menu.
		GroupButton act = new GroupButton(0);
		act.setIcon(MacIcons.GEAR);
		act.setTargetHeight(23);
		act.setMargin(new Insets(0, 0, 0, 0));
		act.setMinimumSize(d);
		act.setPreferredSize(d);
		act.setMaximumSize(d);

		final JPopupMenu popup = new JPopupMenu();
		mountMenu(popup);

		class PopupListener extends MouseAdapter
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e)
			{
				// Using the button's height as the y offset opens the popup just below the
				// button's lower edge, whatever the click position was.
				popup.show(e.getComponent(), 0, (int) act.getSize().height);
			}
		}

		act.addMouseListener(new PopupListener());
		
		bottomBar.add(Box.createHorizontalGlue());
		bottomBar.add(act);
		
		bottomBar.add(Box.createHorizontalStrut(20));
		
		return bottomBar;
	}
	
	/**
	 * Builds an icon-only button the same way as the add and remove buttons, but loads its icon
	 * from a resource path.
	 */
	private static GroupButton createBottomButton(SAction action, String iconURL, int style)
	{
		Dimension d = new Dimension(30, 23);
		
		GroupButton dupeButton = new GroupButton(style);
		dupeButton.setAction(action);
		dupeButton.setText("");
        dupeButton.setIcon(Loader.loadPunchIcon(iconURL));
        dupeButton.setTargetHeight(23);
		dupeButton.setMargin(new Insets(0, 0, 0, 0));
		dupeButton.setMinimumSize(d);
		dupeButton.setPreferredSize(d);
		dupeButton.setMaximumSize(d);
		
		return dupeButton;
	}

    public void setDirty()
    {
    	tab.getDocument().markAsDirty();
    }

    public CalleraDoc getDocument()
    {
        return tab.getDocument();
    }
    
    public void repaintListItem(EditableAnimation a)
    {
        if(a != null && animationList != null)
            animationList.repaintAnimation(a);
    }

    /**
     * Builds the layout: mainPanel in the centre for the animation editor, a 175px-wide list panel
     * on the left, and the bottom bar in the south.
     */
    private void showWindow()
    {
    	setLayout(new BorderLayout());
    	setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));

        mainPanel = new JPanel();
        mainPanel.setPreferredSize(new Dimension(600, 450));
        mainPanel.setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        JPanel animationPanel = new JPanel();
        animationPanel.setBackground(Theme.BG_COLOR);
        animationPanel.setLayout(new BorderLayout());
        animationPanel.setPreferredSize(new Dimension(175, 1));

        animationList = new AnimationList(model, this, listModel);
        JScrollPane scroller = UI.createScrollPane(animationList);

        PaintPanel animTitle = new GradientPanel(lang.get("sprite.animations"));
        animTitle.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));

        animationPanel.setBorder(UI.createShadowBorder(false, false, false, true));
        animationPanel.add(animTitle, BorderLayout.PAGE_START);

        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.add(scroller, BorderLayout.CENTER);
        animationPanel.add(wrapper, BorderLayout.CENTER);

  		add(animationPanel, BorderLayout.LINE_START);

  		// initActions must precede createBottomBar, because the buttons and the popup bind to the
  		// action fields and would otherwise receive nulls.
  		initActions();
        add(createBottomBar(), BorderLayout.SOUTH);

        // Sets remove and default to match the initial selection, so both start disabled when
        // nothing is selected.
        resetButtonStates();
    }

	/**
	 * Dispatches by comparing the command text with the localized action names. For example, with
	 * row 2 selected and a command equal to lang.get("sprite.menu.delete"), deleteAnimation runs.
	 * Every command except create is ignored when no row is selected (index -1).
	 */
	public void actionPerformed(ActionEvent e)
    {
        String msg = e.getActionCommand();

        int index = animationList.getSelectedIndex();

        if(index != -1)
        {
            if(msg.equals(lang.get("sprite.menu.delete")))
            {
                deleteAnimation();
            }

            if(msg.equals(lang.get("sprite.menu.default")))
            {
                makeDefault();
            }

            if(msg.equals(lang.get("sprite.menu.duplicate")))
            {
                createDuplicate();
            }

            if(msg.equals(lang.get("sprite.menu.flip.horiz")))
            {
                flipHorizontal();
            }

            if(msg.equals(lang.get("sprite.menu.flip.vert")))
            {
                flipVertical();
            }

            if(msg.equals(lang.get("sprite.menu.rotcw")))
            {
                rotateCW();
            }

            if(msg.equals(lang.get("sprite.menu.rotccw")))
            {
                rotateCCW();
            }
        }

        if(msg.equals(lang.get("sprite.menu.create")))
        {
            newAnimation();
        }
    }

    /**
     * Rotates every frame at every enabled scale: each image is converted to a BufferedImage,
     * rotated and written back, so 3 frames at 2 scales means 6 images. Afterwards the page is
     * repainted, the document is marked dirty and the sprite is flagged so its images are written
     * again.
     */
    private void rotateCW()
    {
        EditableAnimation a = animationList.getSelectedValue();

        for(int i = 0; i < a.getNumFrames(); i++)
		{
        	for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
        	{
        		Image img = a.getFrame(i, scale).getImage();

	            BufferedImage image = ImageUtil.rotateCW90(ImageUtil.getBufferedImage(img));

	            a.getFrame(i, scale).setImage(image);
        	}
		}

        repaint();
        setDirty();
        model.markAsMustWrite();
    }

    /**
     * Same pass over every frame and every enabled scale as rotateCW, but rotating
     * counter-clockwise.
     */
    private void rotateCCW()
    {
        EditableAnimation a = animationList.getSelectedValue();

        for(int i = 0; i < a.getNumFrames(); i++)
		{
        	for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
        	{
        		Image img = a.getFrame(i, scale).getImage();

	            BufferedImage image = ImageUtil.getBufferedImage(img);
	            image = ImageUtil.rotateCCW90(image);

	            a.getFrame(i, scale).setImage(image);
        	}
		}

        repaint();
        setDirty();
        model.markAsMustWrite();
    }

    /**
     * Mirrors every frame at every enabled scale left to right, using the same loop and follow-up
     * steps as the rotations.
     */
    private void flipHorizontal()
    {
        EditableAnimation a = animationList.getSelectedValue();

        for(int i = 0; i < a.getNumFrames(); i++)
		{
        	for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
        	{
        		Image img = a.getFrame(i, scale).getImage();

	            BufferedImage image = ImageUtil.getBufferedImage(img);
	            image = ImageUtil.horizontalflip(image);

	            a.getFrame(i, scale).setImage(image);
        	}
		}

        repaint();
        setDirty();
        model.markAsMustWrite();
    }

    /**
     * Mirrors every frame at every enabled scale top to bottom, using the same loop and follow-up
     * steps as the rotations.
     */
    private void flipVertical()
    {
        EditableAnimation a = animationList.getSelectedValue();

        for(int i = 0; i < a.getNumFrames(); i++)
		{
        	for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
        	{
        		Image img = a.getFrame(i, scale).getImage();

	            BufferedImage image = ImageUtil.getBufferedImage(img);
	            image = ImageUtil.verticalflip(image);

	            a.getFrame(i, scale).setImage(image);
        	}
		}

        repaint();
        setDirty();
        model.markAsMustWrite();
    }

    /**
     * The copy receives the original's per-scale data through copyScalesTo, a new ID from the
     * sprite and a name built from the localized duplicate template with the original name. It is
     * then added to the sprite and to the list, and selected.
     */
    private void createDuplicate()
    {
    	EditableAnimation a = animationList.getSelectedValue();
		EditableAnimation newAnim = a.copy();

		a.copyScalesTo(newAnim);
		newAnim.setID(model.getNextID());
		newAnim.setName(lang.get("library.menu.duplicate.name", new String[]{a.getName()}));
		model.addAnimation(newAnim);
		model.memoryUsageUpdated();

	    animationList.added(newAnim);
	    animationList.refresh();
	    animationList.setSelectedValue(newAnim, true);

	    repaint();
		setDirty();
    }

    public EditableAnimation newAnimation()
    {
        return newAnimation(null);
    }

    /**
     * The ID comes from the sprite before the animation is added, and the name fills the
     * "sprite.anim.created" template with that ID.
     */
    public EditableAnimation newAnimation(BufferedImage img)
    {
        EditableAnimation newAnim = new EditableAnimation(model, model.getNextID());
        newAnim.setName(lang.get("sprite.anim.created", new String[]{String.valueOf(newAnim.getID())}));
        model.addAnimation(newAnim);
        model.memoryUsageUpdated();

        // When an image is given, a frame is added at every enabled scale, rescaled from the
        // session's default scale. A collision box the size of the original image is then set as
        // shape 0, so a 32 by 32 image gives a box from (0,0) to (32,32) with density 0.1.
        if(img != null)
        {
        	Game.Scale defaultScale = Session.instance().getDefaultScale();

        	for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
        	{
        		BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, defaultScale);

	            Frame newFrame = new Frame(scaledImage);
	            newAnim.addFrame(newFrame, scale);
        	}

            PolygonDef box = ShapeFactory.createBox2(0, 0, img.getWidth(), img.getHeight());
            box.density = 0.1f;
            ShapeEntry shape = new ShapeEntry(-1, "default", box);

            newAnim.setShape(0, shape);
        }

        animationList.added(newAnim);
        animationList.refresh();
        animationList.setSelectedValue(newAnim, true);
        
        //The first animation becomes the default one and gets a default collision box
        if(animationList.getModel().getSize() == 1)
        {
        	model.setDefaultAnimation(newAnim.getID());
        	
            // This fixed 16 by 16 box is added through the collision page even when an image box
            // was already set as shape 0 above.
            PolygonDef box = ShapeFactory.createBox2(0, 0, 16, 16);
            box.density = 0.1f;
            ShapeEntry shape = new ShapeEntry(-1, "default", box);

        	tab.getCollisionPage().addShapeTo(shape, newAnim);
        	tab.getCollisionPage().refreshList();
        }

        repaint();
        setDirty();

        return newAnim;
    }

    /**
     * Asks for confirmation first; nothing changes unless the answer is YES.
     */
    private void deleteAnimation()
    {
    	String animationName = animationList.getSelectedValue().getName();

    	if
    	(
			UI.showYesNoPrompt
			(
				lang.get("globals.confirmdelete", new String[]{animationName}), "",
				lang.get("globals.remove"), lang.get("globals.noremove")
			) == UI.Choice.YES
		)
		{
	        EditableAnimation a = animationList.getSelectedValue();
	        // Whether the deleted animation was the default has to be recorded before removal,
	        // because the sprite no longer holds it afterwards.
	        boolean deletedDefault = (a.getID() == model.getDefaultAnimation());

	        // Unregisters the animation from AnimationManager; save registers every remaining
	        // animation again.
	        AnimationManager.instance().removeListener(a);
	        model.removeAnimation(a);
	        model.memoryUsageUpdated();

	        animationList.removed(a);
	        animationList.refresh();

	        setDirty();

	        // With no animations left the default is reset to -1. Otherwise, if the default was
	        // deleted, whatever the list has selected after removed and refresh becomes the new
	        // default.
	        if(animationList.getModel().getSize() == 0)
	        {
	        	model.setDefaultAnimation(-1);
	        }

	        else
	        {
	            if(deletedDefault)
	            {
	                a = animationList.getSelectedValue();
	                model.setDefaultAnimation(a.getID());

	                setDirty();
	            }

	            tab.getCollisionPage().refreshList();
	        }
		}
	}

    /**
     * Stores the selected animation's ID as the sprite's default, then repaints the list so the
     * rows are redrawn.
     */
    private void makeDefault()
    {
        EditableAnimation a = animationList.getSelectedValue();
        model.setDefaultAnimation(a.getID());

        setDirty();

        animationList.repaint();
    }

    public void refreshList()
    {
        animationList.refresh();
    }

    /**
     * Only remove and default depend on the selection; the null checks let this run before
     * initActions and after dispose.
     */
    public void resetButtonStates()
    {
        if(animationList != null)
    	{
            if(remove != null)
            {
                remove.setEnabled(animationList.getSelectedIndex() != -1);
            }

            if(defaultAnim != null)
            {
            	defaultAnim.setEnabled(animationList.getSelectedIndex() != -1);
            }
    	}
    }

    public HashMap<EditableAnimation, AnimationPane> getEditors()
    {
    	return editors;
    }

    /**
     * The old animation's pane must pass verify before the view changes. When it fails, mainPanel
     * is left unchanged and false tells the caller the switch was refused.
     */
    public boolean switchEditor(EditableAnimation oldAnim, EditableAnimation newAnim)
    {
    	AnimationPane editor = editors.get(oldAnim);

    	if(editor.verify())
    	{
    		switchEditor(newAnim);

    		return true;
    	}

    	else
    	{
    		return false;
    	}
    }

    /**
     * A null animation shows an overlay with a create-new prompt that reports back to this page.
     * Otherwise the animation's pane is looked up in editors. revalidate and repaint are needed
     * because the children change after layout.
     */
    public void switchEditor(EditableAnimation anim)
    {
        mainPanel.removeAll();

        if(anim == null)
        {
            CreateNewPanel label = new CreateNewPanel(this, HTML.wrap(lang.get("sprite.warning.noanims")));
            label.setPreferredSize(new Dimension(550, 150));
            label.setLabelFont(Fonts.getTitleBoldFont());
            DefaultOverlayable overlay = new DefaultOverlayable(new JLabel());
            overlay.addOverlayComponent(label);
            overlay.setBackground(Theme.LIGHT_BG_COLOR);
            mainPanel.add(overlay, BorderLayout.CENTER);
        }

        else
        {
            mainPanel.add(editors.get(anim), BorderLayout.CENTER);
        }

        mainPanel.revalidate();
        mainPanel.repaint();
    }

	/**
	 * The metadata is ignored; the empty-state prompt always creates a blank animation.
	 */
	public void addAddon(String metadata)
	{
		newAnimation();
	}

    /**
     * First each pane saves its animation. Then, if the sprite has no width or height yet, the
     * size is taken from the first image of the default animation: a 48 by 32 image gives width 48
     * and height 32. Without such an image the size falls back to 16 by 16.
     */
    public void save()
    {
        for (AnimationPane e : editors.values())
        {
           e.save();
        }

        if(model.getWidth() == 0 || model.getHeight() == 0)
        {
            EditableAnimation defAnim = model.getAnimation(model.getDefaultAnimation());

            if(defAnim != null && defAnim.getImage(0) != null)
            {
				int w = defAnim.getImage(0).getWidth(null);
				int h = defAnim.getImage(0).getHeight(null);

                log.debug("Using size of default animation: " + w + ", " + h);
                model.setWidth(w);
            	model.setHeight(h);
            }

            else
            {
            	log.debug("Using default size.");
            	model.setWidth(16);
            	model.setHeight(16);
            }
        }

        // Every animation the sprite holds is registered with AnimationManager again after saving.
        for(EditableAnimation animation : model.getAnimations())
        {
        	AnimationManager.instance().addListener(animation);
        }
    }
}

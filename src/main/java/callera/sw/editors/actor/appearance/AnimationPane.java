/*
 * Builds and runs the editing pane for one sprite animation: its name, looping and syncing flags,
 * origin point, and the list of frames. The constructor builds the form and the frame list, loads
 * the model into the controls with reset, and then sets which buttons are enabled. Field edits go
 * through verifyText, which writes valid values straight into the model and marks the parent page
 * dirty. Frame operations (edit, import, paste, reorder, external editing) change the model
 * through the AnimationEditor and dialogs. After most of them the pane marks the sprite as
 * must-write and works out the origin again with resetOrigin. dispose detaches the listeners and
 * clears references.
 */
package callera.sw.editors.actor.appearance;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.Frame;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.actor.collision.CollisionPage;
import callera.sw.editors.actor.collision.PreviewPanel;
import callera.sw.editors.actor.collision.ShapePane;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.animation.FrameEditDialog;
import callera.sw.editors.animation.FrameImportDialog;
import callera.sw.editors.animation.MultiFrameEditDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarHandler;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;

@SuppressWarnings("serial")
public final class AnimationPane extends DialogPanel implements ActionListener, ButtonBarHandler, FieldVerifier, ListSelectionListener
{
	/**
	 * Shared by every instance; used only for debug traces of frame edits and bounding-box resets.
	 */
	private static final Logger log = Logger.getLogger(AnimationPane.class);
	private static final LanguagePack lang = LanguagePack.get();

	//Parent
	private AppearancePage sc;
	/**
	 * Kept past dispose so verifyText can push a renamed animation into an open collision preview.
	 */
	private final CollisionPage collisionPage;
	
	//Core
	private EditableSprite sprite;
	/**
	 * The animation being edited; sprite is its owner, used for name uniqueness checks and
	 * must-write marking.
	 */
	private EditableAnimation model;
	
	//Actions
	private SAction editFrame;
	private SAction editFramesExternal;
	private SAction removeFrame;
	private SAction importFrames;
	private SAction importFramesExternal;
	private SAction back;
	private SAction forward;
	private SAction copy;
	private SAction paste;
	
	//Core - Fields
	private AutoVerifyField nameField;
	private AutoVerifyField originXField;
	private AutoVerifyField originYField;
	private JLabel originXLabel;
	private JLabel originYLabel;
	private AnimationEditor animPanel;
	private JCheckBox loopingField;
	private JCheckBox syncingField;
	private JComboBox<String> originChooser;
	
	/**
	 * The parent must be assigned before createContentPanel, because the AnimationEditor is built
	 * from sc.getDocument().
	 */
	public AnimationPane(AppearancePage parent, CollisionPage cp, EditableAnimation model, EditableSprite sprite)
	{
		super(Theme.LIGHT_BG_COLOR);
		
		sc = parent;
		collisionPage = cp;
		this.model = model;
		this.sprite = sprite;
		
		//Setup
		createContentPanel();
		// reset fills the controls from the model once the controls exist; the checkbox listeners
		// are attached only after this load.
		reset();
		
		loopingField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				sc.setDirty();	
			}			
		});
		
		syncingField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				sc.setDirty();	
			}			
		});
		
		// The buttons start disabled or enabled according to the initial list selection; noFrames
		// leaves only paste usable.
		refreshButtonStates();
	}
	
	/**
	 * Call once when the pane is discarded; after this the listeners no longer call back into the
	 * pane and the model references are cleared.
	 */
	public void dispose()
	{
		//Imagepanel
		animPanel.removeListSelectionListener(this);
		
		//Parent
		sc = null;
		
		//Core
		sprite = null;
		model = null;
		
		//Actions
		editFrame.removeListener(this);
		editFramesExternal.removeListener(this);
		removeFrame.removeListener(this);
		importFrames.removeListener(this);
		importFramesExternal.removeListener(this);
		back.removeListener(this);
		forward.removeListener(this);
		copy.removeListener(this);
		paste.removeListener(this);
		editFrame = null;
		editFramesExternal = null;
		removeFrame = null;
		importFrames = null;
		importFramesExternal = null;
		back = null;
		forward = null;
		
		//Core - Fields
		nameField = null;
		originXField = null;
		originYField = null;
		animPanel.dispose();
		loopingField = null;
		syncingField = null;
		originChooser = null;
		
		//Final
		removeAll();
		setVisible(false);
	}
	
	private void reset()
	{
		// A null model leaves every control empty.
		if(model != null)
		{
			nameField.setText(model.getName());
			loopingField.setSelected(model.isLooping());
			syncingField.setSelected(model.isSynced());
			int originX = (int) model.getOriginPoint().x;
			int originY = (int) model.getOriginPoint().y;
			
			// An origin of (-1, -1) is treated as unset, so the coordinates are worked out from
			// the chooser's current choice instead of being shown.
			if(originX == -1 && originY == -1)
			{
				resetOrigin();
			}
			
			else
			{
				originXField.setText(String.valueOf(originX));
				originYField.setText(String.valueOf(originY));
				// Matches the stored coordinates to a named preset so the dropdown shows the right
				// choice, for example Center for (16, 10) on a 33x21 first frame.
				selectOrigin(originX, originY);
			}
			
			verify();
			repaint();
		}
	}
	
	/**
	 * Sets the origin fields from the chooser's preset and the first frame's size. Each case uses
	 * integer halves, so a 33x21 frame gives Center as (16, 10) and Right Center as (33, 10). The
	 * fields are shown only for Custom, and hidden for every preset.
	 */
	private void resetOrigin()
	{
		String originType = (String) originChooser.getSelectedItem();
		
		// Without a first frame there is no size to measure, so the fields and their visibility
		// stay as they are.
		if(model.getImage(0) == null)
		{
			return;
		}
		
		if(originType.equals(lang.get("sprite.origin.custom")))
		{
			originXField.setVisible(true);
			originYField.setVisible(true);
			originXLabel.setVisible(true);
			originYLabel.setVisible(true);
		
			// Custom keeps whatever the user typed and only reveals the fields.
			return;
		}
		
		int width = model.getImage(0).getWidth(null);
		int height = model.getImage(0).getHeight(null);
		
		if(originType.equals(lang.get("sprite.origin.topleft")))
		{
			originXField.setText("" + 0);
			originYField.setText("" + 0);
		} 
		
		else if(originType.equals(lang.get("sprite.origin.topright")))
		{
			originXField.setText("" + width);
			originYField.setText("" + 0);
		}
		
		else if(originType.equals(lang.get("sprite.origin.bottomleft")))
		{
			originXField.setText("" + 0);
			originYField.setText("" + height);
		}
		
		else if(originType.equals(lang.get("sprite.origin.bottomright")))
		{
			originXField.setText("" + width);
			originYField.setText("" + height);
		}
		
		else if(originType.equals(lang.get("sprite.origin.leftcenter")))
		{
			originXField.setText("" + 0);
			originYField.setText("" + (height / 2));
		}
		
		else if(originType.equals(lang.get("sprite.origin.rightcenter")))
		{
			originXField.setText("" + width);
			originYField.setText("" + (height / 2));
		}
		
		else if(originType.equals(lang.get("sprite.origin.topcenter")))
		{
			originXField.setText("" + (width / 2));
			originYField.setText("" + 0);
		}
		
		else if(originType.equals(lang.get("sprite.origin.bottomcenter")))
		{
			originXField.setText("" + (width / 2));
			originYField.setText("" + height);
		}
		
		else if(originType.equals(lang.get("sprite.origin.center")))
		{
			originXField.setText("" + (width / 2));
			originYField.setText("" + (height / 2));
		}
		
		// Preset origins are computed, so the fields stay hidden; the values just set still pass
		// through verification and reach the model.
		originXField.setVisible(false);
		originYField.setVisible(false);
		originXLabel.setVisible(false);
		originYLabel.setVisible(false);
	}
	
	public boolean verify()
	{
		// The && stops at the first failure, so later fields are not checked once one is invalid.
		boolean ok = nameField.verify() && originXField.verify() && originYField.verify();
		return ok;
	}

	/**
	 * Callback from each AutoVerifyField. A valid value is applied to the model right away, which
	 * is why save mostly repeats work already done here.
	 */
	public boolean verifyText(JTextField field, String text)
	{
		boolean result = false;

		if(text != null)
		{
			text = text.trim();
		}
		
		if(field.equals(nameField.getTextField()))
		{
			String newName = nameField.getText().trim();
			String oldName = model.getName().trim();
			
			// The name must be non-empty and not used by another animation of the sprite; keeping
			// the current name counts as valid.
			result = !VerificationHelper.isNullOrEmpty(text)
				&& (!sprite.doesNameExist(text) || text.equals(oldName));
			
			if(result)
			{				
				if(!newName.equals(oldName))
				{
					// The page is marked dirty only when the name actually changes, not on every
					// keystroke that verifies.
					sc.setDirty();
				}
				
				model.setName(newName);
				sc.repaintListItem(model);
				
				//If the collision pane currently exists, need to update name on preview
				if(collisionPage.getEditors().containsKey(model))
				{
					((ShapePane) collisionPage.getEditors().get(model)).getPreviewPanel().setAnimationName(newName);
				}
			}
		}
		
		else if(field.equals(originXField.getTextField()))
		{			
			// Only a whole number of zero or more is accepted; "-3" and "1.5" both fail and leave
			// the model unchanged.
			result = VerificationHelper.isNonNegativeInteger(text);
			originXField.setState(result);
			
			if(result)
			{
				int oldX = (int) model.getOriginPoint().x;
				int newX = Integer.parseInt(text);
				
				if(newX != oldX)
				{
					sc.setDirty();
				}
				
				// parseInt cannot fail here, because the text has just passed the integer check.
				model.setOriginX(newX);
			}
		}
		
		else if(field.equals(originYField.getTextField()))
		{			
			result = VerificationHelper.isNonNegativeInteger(text);
			originYField.setState(result);
			
			if(result)
			{
				int oldY = (int) model.getOriginPoint().y;
				int newY = Integer.parseInt(text);
				
				if(newY != oldY)
				{
					sc.setDirty();
				}
				
				model.setOriginY(newY);
			}
		}
		
		return result;
	}

	/**
	 * The inverse of resetOrigin: the first preset whose rule matches (x, y) wins, and anything
	 * else selects Custom. On a 1x1 frame, (0, 0) matches Top Left before Center is tried, because
	 * 1/2 is 0.
	 */
	private void selectOrigin(int x, int y)
	{
		if(model.getImage(0) == null)
		{
			return;
		}
		
		int width = model.getImage(0).getWidth(null);
		int height = model.getImage(0).getHeight(null);
		
		if(x == 0 && y == 0)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.topleft"));
		}
		
		else if(x == width && y == 0)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.topright"));
		}
		
		else if(x == 0 && y == height)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.bottomleft"));
		}
		
		else if(x == width && y == height)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.bottomright"));
		}
		
		else if(x == 0 && y == height / 2)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.leftcenter"));
		}
		
		else if(x == width && y == height / 2)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.rightcenter"));
		}
		
		else if(x == width / 2 && y == 0)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.topcenter"));
		}
		
		else if(x == width / 2 && y == height)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.bottomcenter"));
		}
		
		else if(x == width / 2 && y == height / 2)
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.center"));
		}
		
		else
		{
			originChooser.setSelectedItem(lang.get("sprite.origin.custom"));
		}
	}

	/**
	 * Writes every control back to the model, but only when all three text fields verify;
	 * otherwise nothing is written.
	 */
	public void save()
	{
		if(verify())
		{
			model.setName(nameField.getText());
			model.setOriginX(Integer.parseInt(originXField.getText()));
			model.setOriginY(Integer.parseInt(originYField.getText()));
			model.setLooping(loopingField.isSelected());
			model.setSync(syncingField.isSelected());
		}
	}	
		
	//================================================================
	// CREATOR FUNCTIONS
	//================================================================
	
	private JPanel createBar()
	{
		PaintPanel panel = UI.createButtonPanel(BorderFactory.createCompoundBorder
				(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR), 
						BorderFactory.createEmptyBorder(6, 6, 6, 6)));
		
		// Each action is a copy, so the listener set here belongs to this pane and does not affect
		// other users of the same action.
		editFrame = Actions.getAction("sprite.menu.editframe").getCopy();
		editFramesExternal = Actions.getAction("sprite.menu.editframes.pencyl").getCopy();
		removeFrame = Actions.getAction("sprite.menu.removeframe").getCopy();
		importFrames = Actions.getAction("sprite.anim.add.import").getCopy();
		importFramesExternal = Actions.getAction("sprite.menu.addframe.pencyl").getCopy();
		back = Actions.getAction("sprite.menu.back").getCopy();
		forward = Actions.getAction("sprite.menu.forward").getCopy();
		copy = Actions.getAction("sprite.menu.copy").getCopy();
		paste = Actions.getAction("sprite.menu.paste").getCopy();
		
		editFrame.setListener(this);
		editFramesExternal.setListener(this);
		removeFrame.setListener(this);
		importFrames.setListener(this);
		importFramesExternal.setListener(this);
		back.setListener(this);
		forward.setListener(this);
		copy.setListener(this);
		paste.setListener(this);

		// Rigid areas group the buttons: import, external edit and add, edit and remove, copy and
		// paste. The glue pushes back and forward to the far edge.
		panel.add(UI.createMacButton(importFrames));
		panel.add(Box.createRigidArea(new Dimension(50, 10)));
		panel.add(UI.createMacButton(editFramesExternal));
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		panel.add(UI.createMacButton(importFramesExternal));
		panel.add(Box.createRigidArea(new Dimension(50, 10)));
		panel.add(UI.createMacButton(editFrame));
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		panel.add(UI.createMacButton(removeFrame));
		panel.add(Box.createRigidArea(new Dimension(50, 10)));
		panel.add(UI.createMacButton(copy));
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		panel.add(UI.createMacButton(paste));
		panel.add(Box.createHorizontalGlue());
		panel.add(UI.createMacButton(back));
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		panel.add(UI.createMacButton(forward));
		
		return panel;
	}
	
	public void createContentPanel()
	{			
		addHeader(lang.get("sprite.anim.title1"));
		
		//Animation Name
		nameField = new AutoVerifyField(this, lang.get("sprite.warning.name"));
		addTextField(lang.get("sprite.anim.name"), nameField);
		
		//Collision Editing
		GroupButton chooseButton = new GroupButton(0);
		chooseButton.disableEtching();
		chooseButton.setText(lang.get("sprite.anim.collision.edit"));
		chooseButton.setActionCommand("sprite.anim.collision.edit");
		chooseButton.addActionListener(this);
		
		//Animation Looping
		loopingField = new JCheckBox();
		addCheckbox(lang.get("sprite.anim.looping"), loopingField);
		
		//Animation Syncing
		syncingField = new JCheckBox();
		// The checkbox is always created so reset, save and the listener can use it, even when it
		// is left out of the form.
		if(AppCapabilities.get().actorSyncEnabled())
			addCheckbox(lang.get("sprite.anim.syncing"), syncingField);
		
		//Origin Point
		String[] pointChoices = {
			lang.get("sprite.origin.center"),
			lang.get("sprite.origin.topleft"),
			lang.get("sprite.origin.topright"),
			lang.get("sprite.origin.bottomleft"),
			lang.get("sprite.origin.bottomright"),
			lang.get("sprite.origin.topcenter"),
			lang.get("sprite.origin.bottomcenter"),
			lang.get("sprite.origin.leftcenter"),
			lang.get("sprite.origin.rightcenter"),
			lang.get("sprite.origin.custom")
		};
		
		originChooser = new JComboBox<String>(pointChoices);

		// Like the sync box, the chooser exists even when hidden, so resetOrigin and selectOrigin
		// still work on it.
		if(AppCapabilities.get().actorOriginPointsEnabled())
			addDropdown(lang.get("sprite.origin"), originChooser);
		
		//Origin Point (x)
		originXField = new AutoVerifyField(this, "");
		originXLabel = addTextField(lang.get("sprite.origin.x"), originXField);
		
		//Origin Point (y)
		originYField = new AutoVerifyField(this, "");
		originYLabel = addTextField(lang.get("sprite.origin.y"), originYField);
		
		// The coordinate fields start hidden; only the Custom choice in resetOrigin makes them
		// visible.
		originXField.setVisible(false);
		originYField.setVisible(false);
		originXLabel.setVisible(false);
		originYLabel.setVisible(false);
		
		// Any change of preset works the origin out again right away.
		originChooser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				resetOrigin();
			}
		});
		
		//Finishing Information Block
		finishBlock();
		
		addHeader(lang.get("sprite.anim.title2"));
		
		//Animation images
		JPanel imagePanel = new JPanel();
		imagePanel.setLayout(new BorderLayout());
		animPanel = new AnimationEditor(sc.getDocument(), this, model);
		imagePanel.setBackground(Theme.EDITOR_BG_COLOR);
		imagePanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
		imagePanel.add(UI.createScrollPane(animPanel), BorderLayout.CENTER);
		imagePanel.add(createBar(), BorderLayout.SOUTH);
		// Selection changes drive refreshButtonStates through valueChanged.
		animPanel.addListSelectionListener(this);
		addFinalRow(imagePanel);
		
		// Runs the field checks once on the still-empty fields, so their error states show before
		// reset fills them.
		verify();
	}
	
	//================================================================
	// LISTENERS
	//================================================================
	
	public void actionPerformed(ActionEvent e) 
	{
		String msg = e.getActionCommand();
		int index = animPanel.getSelectedIndex();
		
		if(index != -1)
		{
			if(msg.equals(lang.get("sprite.menu.editframe")))
			{
				// preShowDialog and postShowDialog wrap the modal frame dialogs, and importStrip
				// does the same.
				TaskManager.preShowDialog();
				int[] indices = animPanel.getSelectedIndices();
				
				// With more than one frame selected, the multi-frame dialog is used instead of the
				// single-frame one.
				if(indices.length > 1)
				{
					editFrames(indices);
				}
				
				else
				{
					editFrame(index);
				}
				TaskManager.postShowDialog();
			}
			
			else if(msg.equals(lang.get("sprite.menu.removeframe")))
			{
				removeFrames();
			}
			
		}
		
		if(msg.equals(lang.get("sprite.menu.addframe")))
		{	
			newFrame();
		}
		
		if(msg.equals(lang.get("sprite.menu.editframes.pencyl")))
		{
			editFramesFromExternal();
		}
		
		if(msg.equals(lang.get("sprite.menu.addframe.pencyl")))
		{			
			newFrameFromExternal();
		}
		
		if(msg.equals(lang.get("sprite.anim.add.import")))
		{
			importStrip();
		}
		
		// Reordering can move a different frame to index 0, and resetOrigin measures that frame,
		// so the origin is worked out again.
		if(msg.equals(lang.get("sprite.menu.back")))
		{
			animPanel.moveBack();
			sprite.markAsMustWrite();
			resetOrigin();
		}
		
		if(msg.equals(lang.get("sprite.menu.forward")))
		{
			animPanel.moveForward();
			sprite.markAsMustWrite();
			resetOrigin();
		}
		
		if(msg.equals(lang.get("sprite.menu.copy")))
		{
			copyImage();
		}
		
		if(msg.equals(lang.get("sprite.menu.paste")))
		{
			pasteImage();
		}
	}
	
	/**
	 * A left double-click on a selected frame opens it for editing; holding shift sends the
	 * selection to the external editor instead.
	 */
	public void mousePressed(MouseEvent e)
	{	
		int clickCount = e.getClickCount();
								
		int index = animPanel.getSelectedIndex();
		
		if(index != -1 && e.getButton() == MouseEvent.BUTTON1 && clickCount > 1)
		{			
			if(SW.get().isShiftDown())
			{
				editFramesFromExternal();
			}
			
			else
			{
				TaskManager.preShowDialog();
				editFrame(index);
				TaskManager.postShowDialog();
			}
		}
	}
	
	public void removeFrames()
	{
		int[] indices = animPanel.getSelectedIndices();
		
		if(indices.length == 0)
		{
			return;
		}
		
		// The single-frame prompt names the frame by its list index, so removing frame 3 asks
		// about frame "3".
		String prompt = indices.length > 1
			?	lang.get("globals.confirmdelete2", new String[]{ lang.get("sprite.frame.name.multi") }) 
			:	lang.get("globals.confirmdelete", new String[]{ lang.get("sprite.frame.name", new String[]{ String.valueOf(indices[0]) }) });
	
		if(UI.showYesNoPrompt(prompt, "", lang.get("globals.remove"), lang.get("globals.noremove")) 
				== UI.Choice.YES)
		{
			animPanel.removeSelectedImages();
			sprite.markAsMustWrite();
		}
	}

	public void valueChanged(ListSelectionEvent e)
	{		
		// Waits for the last event of a drag selection before updating the buttons.
		if(!e.getValueIsAdjusting())
		{
			refreshButtonStates();
		}
	}

	public void refreshButtonStates()
	{
		int i = animPanel.getSelectedIndex();

		if(i != -1)
		{
			hasFrames();
		}

		else
		{
			noFrames();
		}
	}

	public void noFrames()
	{
		editFrame.setEnabled(false);
		removeFrame.setEnabled(false);
		back.setEnabled(false);
		forward.setEnabled(false);
		copy.setEnabled(false);
		paste.setEnabled(true);
	}

	/**
	 * Back is disabled on the first frame and forward on the last. With 5 frames and index 4
	 * selected, forward is off and back is on.
	 */
	public void hasFrames()
	{
		editFrame.setEnabled(true);
		removeFrame.setEnabled(true);
		copy.setEnabled(animPanel.getSelectedIndex() != -1);
		paste.setEnabled(true);				
		back.setEnabled(animPanel.getSelectedIndex() != 0);
		forward.setEnabled(animPanel.getSelectedIndex() != (animPanel.getModel().getSize() - 1));
	}
	
	public void newFrame()
	{
		FrameEditDialog editor = new FrameEditDialog(sc.getDocument(), SW.get());
		// An index of -1 with no frame opens the dialog for a new frame.
		editor.reset(-1, null, model);
		editor.setVisible(true);
		editor.dispose();
		
		animPanel.refresh();
		sprite.markAsMustWrite();
		resetOrigin();
	}
	
	public void editFramesFromExternal()
	{
		// The frames are fetched at the default scale, or at whatever getScaleIfEnabled returns
		// when that scale is disabled.
		Scale defaultScale = Game.getGame().projectScales.getScaleIfEnabled(Session.instance().getDefaultScale());
		
		int[] indices = animPanel.getSelectedIndices();
		Frame[] editFrames = new Frame[indices.length];
		
        for (int i = 0; i < indices.length; ++i)
        {
        	editFrames[i] = model.getFrame(indices[i], defaultScale);
        }

        ExternalAppLauncher.sendToImageEditor(animPanel, editFrames, sprite, sc);
	}
	
	public void newFrameFromExternal()
	{		
		// Runs as a background task so the progress message shows while the blank frames are built
		// and sent.
		SW.get().getApp().getTaskManager().run(new CalleraWorker()
		{
			public Integer doInBackground()
			{
				SW.get().getApp().getTaskManager().showProgress(lang.get("external.image.send"));
				
				// Blank frames are 64x64 when the animation is empty; otherwise they match the
				// first frame.
				int width = 64;
				int height = 64;
				
				if(model.getNumFrames() > 0)
				{
					width = model.getImage(0).getWidth(null);
					height = model.getImage(0).getHeight(null);
				}
									
				Scale defaultScale = Game.getGame().projectScales.getScaleIfEnabled(Session.instance().getDefaultScale());
				Frame toSend = null;
				
				//Add a blank frame at every enabled scale
				for (Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					// Each enabled scale gets its own transparent image, sized base times scale,
					// so a 32x48 base at scale 2 gives 64x96.
					Image img = new BufferedImage((int) (width * scale.value), (int) (height * scale.value), BufferedImage.TYPE_INT_ARGB);
		    		            
		            Frame frame = new Frame(img);
		    		model.addFrame(frame, scale);
		    		
		    		// Only the frame at the default scale is sent to the external editor.
		    		if(scale == defaultScale)
		    		{
		    			toSend = frame;
		    		}
				}
				
	            animPanel.refresh();
				sprite.markAsMustWrite();
				resetOrigin();
	            
	            //Send the new default-scale frame to the image editor
	            ExternalAppLauncher.sendToImageEditor(animPanel, new Frame[]{ toSend }, sprite, sc);
				
				return 1;
			}
			
			public void done()
			{
				// Hiding the progress here also runs when doInBackground ends abnormally, since
				// done still runs.
				super.done();
				SW.get().getApp().getTaskManager().hideProgress();
			}
		});
	}
	
	private void editFrame(int index)
	{
		log.debug("Editing Frame Index: " + index);
		// Unlike the other frame operations, this uses the session's default scale without
		// checking that it is enabled.
		Scale defaultScale = Session.instance().getDefaultScale();
		
		FrameEditDialog editor = new FrameEditDialog(sc.getDocument(), SW.get());
		editor.reset(index, model.getFrame(index, defaultScale), model);
		editor.setVisible(true);
		editor.dispose();
		
		sprite.markAsMustWrite();
	}

	private void editFrames(int[] indices)
	{
		MultiFrameEditDialog editor = new MultiFrameEditDialog(sc.getDocument(), SW.get(), model, indices);
		editor.setVisible(true);
		editor.dispose();
		sprite.markAsMustWrite();
	}
	
	public void importStrip()
	{
		int oldCount = model.getNumFrames();
		TaskManager.preShowDialog();
		
		FrameImportDialog editor = new FrameImportDialog(sc.getDocument(), SW.get(), model, false);
		editor.setVisible(true);
		editor.dispose();
		
		finishImportStrip(oldCount);
	}
	
	/**
	 * Shared ending of import and paste. It refreshes the list, closes the dialog bracket, marks
	 * the sprite for writing, and works out the origin again.
	 */
	public void finishImportStrip(int oldCount)
	{
		int newCount = model.getNumFrames();
		
		// Only the first frames added to an empty animation replace the collision shapes. Later
		// imports keep the shapes the user drew.
		if(oldCount == 0 && newCount > 0)
		{
			log.debug("Resetting to default bounding box.");
			
			int w = model.getFrame(0, Scale.X1).getWidth();
			int h = model.getFrame(0, Scale.X1).getHeight();
			
			ActorTab tab = (ActorTab) sc.getDocument().getResourceEditor().getEditorComponent();
			// Looks up the shape pane registered for this animation in the actor tab's collision
			// page.
			ShapePane pane = (ShapePane) tab.getCollisionPage().getEditors().get(model);
			PreviewPanel preview = pane.getPreviewPanel();
			
			model.getShapes().clear();
			// A box covering the whole first frame at X1 scale, for example 0,0 to 40,30 for a
			// 40x30 frame.
			PolygonDef box = ShapeFactory.createBox2(0, 0, w, h);
			box.density = 0.1f;
			
			pane.addShape(new ShapeEntry(-1, nameField.getTextField().getText(), box));
			preview.resetSize(w, h);
			pane.update();
		}
		
		animPanel.refresh();
		TaskManager.postShowDialog();
		sprite.markAsMustWrite();
		resetOrigin();
	}
	
	public void copyImage()
	{		
		Scale defaultScale = Game.getGame().projectScales.getScaleIfEnabled(Session.instance().getDefaultScale());
		
		// Copies the selected frame's image at the effective default scale; the copy button is
		// only enabled when a frame is selected.
		ImageSelection imgSel = new ImageSelection(model.getImage(animPanel.getSelectedIndex(), defaultScale));     
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
	}
	
	public void pasteImage()
	{
		int oldCount = model.getNumFrames();

		Image img = UI.getImageFromClipboard();

		if(img != null)
		{	
			Scale defaultScale = Game.getGame().projectScales.getScaleIfEnabled(Session.instance().getDefaultScale());
			
			// The clipboard image is taken to be at the default scale and is rescaled for each
			// enabled scale, so every scale gets a matching frame.
			for (Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, defaultScale);
				
	            Frame newFrame = new Frame(scaledImage);
	            model.addFrame(newFrame, scale);		
			}
            
			// Passing the old count means a paste into an empty animation also builds the default
			// collision box.
			finishImportStrip(oldCount);
			sc.setDirty();
			// Selects the frame just appended, which is the last entry in the list.
			animPanel.setSelectedIndex(animPanel.getModel().getSize() - 1);
		}
	}
	
	/**
	 * Empty mouse handlers; only mousePressed acts.
	 */
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
}

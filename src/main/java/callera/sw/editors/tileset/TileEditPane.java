/*
 * Edits either one tile or a group of tiles from a tileset, using a free-text data field, a
 * collision shape chooser and, for a single tile only, an animation frame editor with a button
 * bar. The constructor used sets multi: single mode keeps model, group mode keeps tiles, and
 * createContentPanel builds the layout from whichever is set. Typing in the data field writes the
 * text straight into every tile being edited and marks the page's document dirty. Button and mouse
 * events reach actionPerformed and mousePressed, which open frame dialogs or external-editor
 * hand-offs on the model's animation, and most of these then mark the page dirty or the tileset as
 * needing to be written. dispose releases the held references and the animation editor when the
 * pane is dropped.
 */
package callera.sw.editors.tileset;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.editors.actor.appearance.ImageSelection;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.animation.FrameEditDialog;
import callera.sw.editors.animation.FrameImportDialog;
import callera.sw.editors.animation.MultiFrameEditDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.ButtonBarHandler;
import callera.sw.util.comp.RoundedLabel;
import callera.sw.util.gfx.ImageUtil;

public final class TileEditPane extends JPanel implements ActionListener, ButtonBarHandler
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private TilesetPage parentFrame;
	private EditableTileset tileset;
	/**
	 * The single tile being edited; it stays null when the pane is built for a group of tiles.
	 */
	private EditableTile model;
	
	/**
	 * The group being edited in multi mode; it is null in single mode.
	 */
	private ArrayList<EditableTile> tiles;
	/**
	 * Fixed by the constructor; it decides whether the animation editor and button bar exist and
	 * where data edits are written.
	 */
	private final boolean multi;
	
	private SAction editFrame;
	private SAction editFramesExternal;
	private SAction removeFrame;
	private SAction importFrames;
	private SAction importFramesExternal;
	private SAction back;
	private SAction forward;

	private DataField dataField;
	
	/**
	 * Created only in single mode, so code that reaches it must run with multi false or check for
	 * null first.
	 */
	private AnimationEditor animPanel;

	public TileEditPane(TilesetPage parent, EditableTile model, EditableTileset tileset)
	{
		multi = false;
		
		this.parentFrame = parent;
		this.model = model;
		this.tileset = tileset;
		
		createContentPanel();
		reset(model);
		
		refreshButtonStates();
	}
	
	public TileEditPane(TilesetPage parent, ArrayList<EditableTile> tiles, EditableTileset tileset)
	{
		multi = true;
		
		this.parentFrame = parent;
		this.tiles = tiles;
		this.tileset = tileset;
		
		createContentPanel();
		// model has not been assigned in this constructor, so it is still null here.
		reset(model);
		
		refreshButtonStates();
	}
	
	/**
	 * Clears every held reference and the copied actions, disposes the animation editor if one was
	 * built, then empties and hides the panel.
	 */
	public void dispose()
	{
		parentFrame = null;
		tileset = null;
		model = null;
		
		tiles = null;
		editFrame = null;
		editFramesExternal = null;
		removeFrame = null;
		importFrames = null;
		importFramesExternal = null;
		back = null;
		forward = null;
		
		if(animPanel != null)
		{
			animPanel.dispose();
		}
		
		animPanel = null;
		
		removeAll();
		setVisible(false);
	}
	
	private void reset(EditableTile model)
	{
		if(model != null)
		{
			// The model argument shadows the field; only a non-null tile leads to a repaint.
			repaint();
		}
	}
	
	public EditableTileset getTileset()
	{
		return tileset;
	}

	/**
	 * Takes copies of the registered actions, makes this pane their listener, and lays them out as
	 * import, then the two external-editor actions, then edit/remove, with horizontal glue pushing
	 * back/forward to the right end.
	 */
	private JPanel createBar() 
	{
		PaintPanel panel = UI.createButtonPanel(BorderFactory.createCompoundBorder
		(
			BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR),
			BorderFactory.createEmptyBorder(6, 6, 6, 6)
		));
		
		editFrame = Actions.getAction("tset.menu.editframe").getCopy();
		editFramesExternal = Actions.getAction("sprite.menu.editframes.pencyl").getCopy();
		removeFrame = Actions.getAction("tset.menu.removeframe").getCopy();
		importFrames = Actions.getAction("tset.anim.add.import").getCopy();
		importFramesExternal = Actions.getAction("sprite.menu.addframe.pencyl").getCopy();
		back = Actions.getAction("sprite.menu.back").getCopy();
		forward = Actions.getAction("sprite.menu.forward").getCopy();
		
		editFrame.setListener(this);
		editFramesExternal.setListener(this);
		removeFrame.setListener(this);
		importFrames.setListener(this);
		importFramesExternal.setListener(this);
		back.setListener(this);
		forward.setListener(this);
		
		panel.add(UI.createMacButton(importFrames));

		panel.add(Box.createRigidArea(new Dimension(50, 10)));

		panel.add(UI.createMacButton(editFramesExternal));
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		panel.add(UI.createMacButton(importFramesExternal));

		panel.add(Box.createRigidArea(new Dimension(50, 10)));

		panel.add(UI.createMacButton(editFrame));
		panel.add(Box.createRigidArea(new Dimension(15, 10)));
		panel.add(UI.createMacButton(removeFrame));
		panel.add(Box.createHorizontalGlue());
		panel.add(UI.createMacButton(back));
		panel.add(Box.createRigidArea(new Dimension(10, 10)));
		panel.add(UI.createMacButton(forward));
		
		return panel;
	}

	/**
	 * Stacks the rows in a single column: data label (0), data field (1), collision label (2),
	 * collision chooser (3), animation label (4, single mode only) and animation area (5). Only
	 * rows 3 and 5 have weighty 1, so they share any extra height.
	 */
	public void createContentPanel()
	{
		setLayout(new GridBagLayout());
		
		setBackground(Theme.LIGHT_BG_COLOR);
		setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		//Info Panel
		
		JPanel infoPanel = new JPanel();
		infoPanel.setBackground(Theme.LIGHT_BG_COLOR);

		GridBagLayout layout = new GridBagLayout();
		infoPanel.setLayout(layout);
		
		//Collision panel
		ShapeChooserPanel collisionPanel;
		
		if(model != null)
		{
			collisionPanel = new ShapeChooserPanel(parentFrame, model);
		}
		
		else
		{
			collisionPanel = new ShapeChooserPanel(parentFrame, tiles);
		}
		
		//Animation panel
		JPanel imagePanel = new JPanel();
		
		// The animation editor reads model directly, so it is built only in single mode.
		if(!multi)
		{
			imagePanel.setLayout(new BorderLayout());
			animPanel = new AnimationEditor(parentFrame.getDocument(), this, model.getAnimation());
			
			imagePanel.setBackground(Theme.EDITOR_BG_COLOR);
			imagePanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
			imagePanel.add(UI.createScrollPane(animPanel), BorderLayout.CENTER);
			imagePanel.add(createBar(), BorderLayout.PAGE_END);
			imagePanel.setMinimumSize(new Dimension(100, 154));
	        imagePanel.setPreferredSize(new Dimension(100, 154));
	        imagePanel.setMaximumSize(new Dimension(100, 289));
		}

		//Tile Data field
		dataField = new DataField(6, 3);
		dataField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		dataField.setLineWrap(true);
		dataField.setWrapStyleWord(true);

		JScrollPane scroll = UI.createScrollPane(dataField);
		scroll.setMinimumSize(new Dimension(100,90));
	    scroll.setPreferredSize(new Dimension(100,90));
	    scroll.setMaximumSize(new Dimension(100,90));
		
		if(model != null)
		{
			dataField.setData(model.getData());
		}
		else
		{
			// Collapses the group's data to one value: the first tile's text is kept unless a
			// later tile differs. For tiles "a", "a", "b", s becomes "a", stays "a", then switches
			// to the notice; later tiles also differ from the notice, so it remains.
			String s = null;
			
			for(EditableTile t : tiles)
			{
				if(!t.getData().equals(s))
				{
					if(s == null)
					{
						s = t.getData();
					}
					else
					{
						s = "This selection contains tiles with different data.";
					}
				}
			}
			
			dataField.setData(s);
		}

		// The listener is added after setData has filled the field, so loading the initial text
		// neither writes back into the tiles nor marks the document dirty.
		dataField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				// The placeholder is swapped in and out through setText while changingInfo is set;
				// returning here keeps it out of the tiles.
				if(dataField.isChangingInfo())
				{
					return;
				}

				// In multi mode the whole text is copied into every tile, which replaces each
				// tile's own data with one shared value.
				if(multi)
				{
					for(EditableTile t : tiles)
					{
						t.setData(dataField.getText());
					}
				}
				else
				{
					if(model != null)
					{
						model.setData(dataField.getText());
					}
				}

				parentFrame.getDocument().markAsDirty();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				if(dataField.isChangingInfo())
				{
					return;
				}

				if(multi)
				{
					for(EditableTile t : tiles)
					{
						t.setData(dataField.getText());
					}
				}
				else
				{
					if(model != null)
					{
						model.setData(dataField.getText());
					}
				}

				parentFrame.getDocument().markAsDirty();
			}

			// Style-only changes do not alter the text, so there is nothing to copy.
			@Override public void changedUpdate(DocumentEvent e) {}
		});

		//Put everything together
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
	    gbc.insets = new Insets(0, 0, 5, 0);
	    add(new RoundedLabel(new HTML(lang.get("tset.data")).bold().wrap()), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(5, 0, 15, 0);
        add(scroll, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, 5, 0);
        add(new RoundedLabel(new HTML(lang.get("tset.anim.collision")).bold().wrap()), gbc);
        
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(5, 0, 15, 0);
        add(collisionPanel, gbc);

        if(!multi)
        {
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
	        gbc.insets = new Insets(0, 0, 5, 0);
	        add(new RoundedLabel(new HTML(lang.get("tset.anim.title2")).bold().wrap()), gbc);
        }
        else
        {
        	// In multi mode the animation panel stays empty, and being transparent it shows only
        	// the pane's background in its row.
        	imagePanel.setOpaque(false);
        }
        
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(5, 0, 0, 0);
        add(imagePanel, gbc);
        
		revalidate();
		repaint();
	}

	/**
	 * Commands are matched against localized label text, so an action fires only when its command
	 * equals the current language's string for that key.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String msg = e.getActionCommand();
		final int index = animPanel.getSelectedIndex();
		
		// Edit and remove need a selected frame; the other commands run whether or not a frame is
		// selected.
		if(index != -1)
		{
			if(msg.equals(lang.get("tset.menu.editframe")))
			{
				TaskManager.preShowDialog();
				
				int[] indices = animPanel.getSelectedIndices();
				
				// Several selected frames go to the multi-frame dialog; a single one goes to the
				// per-frame dialog.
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
			else if(msg.equals(lang.get("tset.menu.removeframe")))
			{
				removeFrames();
			}
		}

		if(msg.equals(lang.get("tset.menu.addframe")))
		{
			TaskManager.preShowDialog();
			newFrame();
			TaskManager.postShowDialog();
		}

		if(msg.equals(lang.get("tset.anim.add.import")))
		{
			importStrip();
		}
		
		if(msg.equals(lang.get("sprite.menu.editframes.pencyl")))
		{
			editFramesFromExternal();
		}

		if(msg.equals(lang.get("sprite.menu.addframe.pencyl")))
		{
			newFrameFromExternal();
		}

		// Back and forward move the selected frame within the animation, and the tileset is marked
		// for writing because frame order is saved.
		if(msg.equals(lang.get("sprite.menu.back")))
		{
			animPanel.moveBack();
			tileset.markAsMustWrite();
			
		}

		if(msg.equals(lang.get("sprite.menu.forward")))
		{
			animPanel.moveForward();
			tileset.markAsMustWrite();
		}
	}

	/**
	 * Reads indices[0] for the single-frame prompt, so at least one frame must be selected. The
	 * frames are removed only when the user answers yes.
	 */
	@Override
	public void removeFrames() 
	{
		int[] indices = animPanel.getSelectedIndices();
		
		String prompt = 
			indices.length > 1?
			lang.get("globals.confirmdelete2", new String[] {lang.get("sprite.frame.name.multi")}) :
			lang.get("globals.confirmdelete", new String[] {lang.get("sprite.frame.name", new String[] {String.valueOf(indices[0])})});
		
		if(UI.showYesNoPrompt(prompt, "", lang.get("globals.remove"), lang.get("globals.noremove")) == UI.Choice.YES)
		{
			animPanel.removeSelectedImages();
			tileset.markAsMustWrite();
		}
	}
	
	/**
	 * Collects the selected frames at the session's default scale and passes them, with the tile,
	 * to the external image editor. It does nothing in multi mode.
	 */
	public void editFramesFromExternal() 
	{
		if(multi)
		{
			return;
		}
		
		Game.Scale defaultScale = Session.instance().getDefaultScale();
		int[] indices = animPanel.getSelectedIndices();

		Frame[] editFrames = new Frame[indices.length];
		
		for(int i = 0; i < indices.length; i++)
		{
			editFrames[i] = model.getAnimation().getFrame(indices[i], defaultScale);
		}

		ExternalAppLauncher.sendToImageEditor(null, editFrames, model, parentFrame);
	}

	/**
	 * Adds a blank frame at every enabled scale on a background task, then sends the default-scale
	 * one to the external editor. The progress indicator is shown inside the task and hidden in
	 * done.
	 */
	public void newFrameFromExternal()
	{
		if(multi)
		{
			return;
		}

		SW.get().getApp().getTaskManager().run( new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				SW.get().getApp().getTaskManager().showProgress(lang.get("external.image.send"));

				int width = tileset.getTileWidth();
				int height = tileset.getTileHeight();
				
				// An autotile frame holds a whole sheet of sub-tiles. For a 32x32 tile with a
				// format 3 across and 4 down, the canvas is 96x128, and 192x256 at scale 2.
				if(model.isAutotile())
				{
					width *= model.getAutotileFormat().tilesAcross;
					height *= model.getAutotileFormat().tilesDown;
				}

				Game.Scale defaultScale = Session.instance().getDefaultScale();
				Frame toSend = null;
				
				for (Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					Image img = new BufferedImage((int) (width * scale.value), (int) (height * scale.value), BufferedImage.TYPE_INT_ARGB);
					Frame frame = new Frame(img);
					model.getAnimation().addFrame(frame, scale);
					
					// Only the frame made at the default scale is sent, so toSend stays null
					// unless that scale is among the enabled ones.
					if(scale == defaultScale)
					{
						toSend = frame;
					}
				}
				
				animPanel.refresh();

				ExternalAppLauncher.sendToImageEditor(null, new Frame[]{toSend}, model, parentFrame);
				
				return 1;
			}

			@Override
			public void done()
			{
				super.done();
				SW.get().getApp().getTaskManager().hideProgress();
			}
		});
	}
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{
	}
	
	/**
	 * A left-button double press on a selected frame opens its edit dialog; a single click only
	 * changes the selection in the editor.
	 */
	@Override
	public void mousePressed(MouseEvent e) 
	{
		if(animPanel != null)
		{
			int clickCount = e.getClickCount();
			int index = animPanel.getSelectedIndex();
			if(index != -1)
			{
				if(e.getButton() == MouseEvent.BUTTON1 && clickCount > 1)
				{
					editFrame(index);
				}
			}
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent e) 
	{
	}

	@Override
	public void mouseExited(MouseEvent e) 
	{
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
	}
	
	/**
	 * With no selection the edit, remove and move actions are all disabled; otherwise hasFrames
	 * sets them per position.
	 */
	@Override
	public void refreshButtonStates() 
	{	
		if(animPanel != null)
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
	}

	public void noFrames() 
	{
		editFrame.setEnabled(false);
		removeFrame.setEnabled(false);
		back.setEnabled(false);
		forward.setEnabled(false);
	}

	/**
	 * Back is disabled on the first frame and forward on the last. With 3 frames and index 2
	 * selected, 2 equals 3 - 1, so only back stays enabled.
	 */
	public void hasFrames() 
	{
		editFrame.setEnabled(true);
		removeFrame.setEnabled(true);
		back.setEnabled(animPanel.getSelectedIndex() != 0);
		forward.setEnabled(animPanel.getSelectedIndex() != (animPanel.getModel().getSize() - 1));
	}

	/**
	 * Index -1 with no frame opens the dialog to create a new frame in the model's animation; the
	 * editor is refreshed afterwards so the new frame appears.
	 */
	public void newFrame()
	{
		FrameEditDialog editor = new FrameEditDialog(parentFrame.getDocument(), SW.get());
		editor.reset(-1, null, model.getAnimation());
		editor.setVisible(true);
		editor.dispose();

		parentFrame.setDirty();
		animPanel.refresh();
		tileset.memoryUsageUpdated();
	}
	
	/**
	 * Edits the frame at the default scale, blocking until the modal dialog closes, then marks the
	 * page dirty and the tileset for writing.
	 */
	private void editFrame(int index)
	{
		Game.Scale defaultScale = Session.instance().getDefaultScale();
		FrameEditDialog editor = new FrameEditDialog(parentFrame.getDocument(), SW.get());
		editor.reset(index, model.getAnimation().getFrame(index, defaultScale), model.getAnimation());
		editor.setVisible(true);
		editor.dispose();
		
		parentFrame.setDirty();
		tileset.markAsMustWrite();
	}
	
	private void editFrames(int[] indices)
	{
		MultiFrameEditDialog editor = new MultiFrameEditDialog(parentFrame.getDocument(), SW.get(), model.getAnimation(), indices);
		editor.setVisible(true);
		editor.dispose();
	
		parentFrame.setDirty();
		tileset.markAsMustWrite();
	}

	/**
	 * Opens the strip import dialog for the model's animation, then refreshes the editor and
	 * updates the tileset's memory usage because new images may have been added.
	 */
	@Override
	public void importStrip() 
	{
		TaskManager.preShowDialog();

		FrameImportDialog editor = new FrameImportDialog(parentFrame.getDocument(), SW.get(), model.getAnimation(), false);
		editor.setVisible(true);
		editor.dispose();

		parentFrame.setDirty();
		animPanel.refresh();
		
		TaskManager.postShowDialog();
		
		tileset.markAsMustWrite();
		tileset.memoryUsageUpdated();
	}
	
	@Override
	public void copyImage()
	{
		// Copies the image at the selected index of the animation to the system clipboard.
		ImageSelection imgSel = new ImageSelection(model.getAnimation().getImage(animPanel.getSelectedIndex()));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
	}
	
	@Override
	public void pasteImage()
	{
		// The clipboard image is treated as drawn at the default scale and is rescaled once for
		// each enabled scale, so every scale gains one frame. Selection then moves to the last
		// entry, which is the newly added frame.
		Image img = UI.getImageFromClipboard();
		if (img != null)
		{
			Game.Scale defaultScale = Session.instance().getDefaultScale();
			
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, defaultScale);
				Frame newFrame = new Frame(scaledImage);
				model.getAnimation().addFrame(newFrame, scale);
			}
			
			animPanel.setSelectedIndex(animPanel.getModel().getSize() - 1);
        	
			parentFrame.setDirty();
			animPanel.refresh();
			
			TaskManager.postShowDialog();
			
			tileset.markAsMustWrite();
		}
	}
	
	//----------------------------------------------------------------------
	
	private static final class DataField extends JTextArea 
	{
		/**
		 * Placeholder text shown in grey italics while the tile has no data; it is never written
		 * into a tile.
		 */
		private static final String INFO =
				"Tile Data: Each tile can hold text data here, which can be accessed in-game using either of the following blocks:\n" +
				"1) Scene > World > Tile API > [data for tile at ...]\n" +
				"2) Collision > Collision Points > [data for collided tile]";

		/**
		 * True when the field holds real data rather than the placeholder; focus changes use it to
		 * decide whether to swap the placeholder in or out.
		 */
		private boolean holdsData;
		private final Font baseFont;
		private final Font infoFont;

		public DataField(int rows, int cols)
		{
			super(rows, cols);

			baseFont = getFont();
			infoFont = baseFont.deriveFont(Font.ITALIC);

			addFocusListener(focusListener);
		}

		/**
		 * An empty string shows the placeholder; any other text replaces it in the normal font. s
		 * must be non-null, since isEmpty is called on it.
		 */
		public void setData(String s)
		{
			holdsData = !s.isEmpty();

			if(holdsData)
			{
				hideInfo();
				setText(s);
			}
			else
			{
				showInfo();
			}
		}

		/**
		 * Set only during the placeholder's setText calls, so the document listener can tell those
		 * changes from user typing.
		 */
		private boolean changingInfo = false;
		public boolean isChangingInfo()
		{
			return changingInfo;
		}

		private void showInfo()
		{
			changingInfo = true;
			setText(INFO);
			changingInfo = false;

			setFont(infoFont);
			setForeground(Color.GRAY);
		}

		/**
		 * Clears the field under the guard before the caller sets real text, and restores the
		 * normal font and black text.
		 */
		private void hideInfo()
		{
			changingInfo = true;
			setText("");
			changingInfo = false;

			setFont(baseFont);
			setForeground(Color.BLACK);
		}

		private final FocusListener focusListener = new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e) 
			{
				// On leaving the field, empty text brings the placeholder back; any text counts as
				// data.
				holdsData = !getText().isEmpty();

				if(!holdsData)
				{
					showInfo();
				}
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				// Entering an empty field clears the placeholder so the user types into a blank
				// area.
				if(!holdsData)
				{
					hideInfo();
				}
			}
		};
	}
	
	//----------------------------------------------------------------------
	
	public Image getCurrentTileImage()
	{
		// Reads the current image of the single tile's animation, so it needs model, which is set
		// only in single mode.
		return model.getAnimation().getCurrentImage();
	}
}

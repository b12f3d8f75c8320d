/*
 * Builds the Swing page for editing one tileset. It has three areas: a toolbar and scrollable tile
 * grid on the left, a swappable tile editor in the centre, and a status bar at the bottom. The
 * constructor copies shared actions and sets this page as their listener, so toolbar buttons, menu
 * items and the gear popup all route into actionPerformed, which dispatches on the action command.
 * Edits go straight into the EditableTileset passed in. After a structural change the grid is
 * refreshed and the tileset is flagged with markAsMustWrite, while the resize form marks the
 * owning document dirty. switchToBlank, switchToSingle and switchToMulti replace the centre
 * editor, disposing the previous one each time.
 */
package callera.sw.editors.tileset;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.animation.FrameImportDialog;
import callera.sw.io.write.resource.TilesetWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.GroupToggleButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

@SuppressWarnings("serial")
public final class TilesetPage extends JPanel implements ActionListener
{
	/**
	 * Localized strings, used both for labels and for matching action commands in actionPerformed.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Owning tab; it supplies the document for the import dialogs, for setDirty and for
	 * getDocument.
	 */
	private final TilesetTab tab;
	
	/**
	 * The tileset is edited in place: every change on this page writes to this same object.
	 */
	private final EditableTileset workingModel;
	
	/**
	 * Grid of tiles; zoom, selection mode and overlay settings all go through its getDataPanel().
	 */
	private TileGridContainer mainPanel;
	
	/**
	 * Holder for the centre area; the switchTo methods empty it and add one new child each time.
	 */
	private final JPanel currView;
	
	/**
	 * Status labels; setLabelText fills these three.
	 */
	private JLabel label1;
	private JLabel label2;
	private JLabel label3;
	private JLabel label4;
	
	/**
	 * Shows the tileset ID, set once when the bottom bar is built.
	 */
	private JLabel label5;
	
	/**
	 * Rewritten after every zoom step from the data panel's scale.
	 */
	private JLabel zoomLabel;
	
	/**
	 * Copies of shared actions, each with this page as listener, so triggering any of them ends in
	 * actionPerformed.
	 */
	private final SAction importSheet;
	private final SAction resize;
	private final SAction importImage;
	private final SAction editTiles;
	private final SAction zoomIn;
	private final SAction zoomOut;
	
	private final SAction selectTiles;
	private final SAction moveTiles;
	
	/**
	 * Toggle buttons kept mutually exclusive by the mode group.
	 */
	private GroupToggleButton select;
	private GroupToggleButton move;
	private ButtonGroup mode;
	
	private ColorComboBox colorPicker;
	/**
	 * Last overlay color picked; null means shape overlays are off.
	 */
	private Color overlayColor;
	
	/**
	 * Tile width and height form under the toolbar, hidden until the resize action toggles it.
	 */
	private ResizePanel resizePanel;
	
	/**
	 * Editor currently shown in currView, or null while the blank hint is shown.
	 */
	private TileEditPane currEditor;
	
	/**
	 * Status rows beside the width and height fields, written by ResizePanel.checkField.
	 */
	private JLabel errorRowW;
	private JLabel errorRowH;
	
	public TilesetPage(TilesetTab tab, EditableTileset tileset)
	{
		this.tab = tab;
		workingModel = tileset;
		
		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
				
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		
		importSheet = Actions.getAction("tset.tile.create").getCopy();
		importSheet.setListener(this);
		
		importImage = Actions.getAction("tset.tile.modify").getCopy();
		importImage.setListener(this);

		editTiles = Actions.getAction("tset.tile.modify.external").getCopy();
		editTiles.setListener(this);
		
		resize = Actions.getAction("tset.tile.resize").getCopy();
		resize.setListener(this);
		
		zoomIn = Actions.getAction("tools.zoom.in").getCopy();
		zoomIn.putValue(Action.NAME, "Zoom In");
		zoomIn.setListener(this);
		
		zoomOut = Actions.getAction("tools.zoom.out").getCopy();
		zoomOut.putValue(Action.NAME, "Zoom Out");
		zoomOut.setListener(this);
		
		selectTiles = Actions.getAction("tset.tile.select").getCopy();
		selectTiles.setListener(this);
		
		moveTiles = Actions.getAction("tset.tile.move").getCopy();
		moveTiles.setListener(this);
		
		// The actions must already exist here because createBottomBar mounts them into the gear
		// popup; this also creates label4, which switchToSingle and switchToMulti use.
		add(createBottomBar(), BorderLayout.SOUTH);				
		// Building the main panel also builds the toolbar, which assigns resizePanel, colorPicker,
		// select and move; actionPerformed and changeOverlayColor rely on these being set.
		add(createMainPanel(), BorderLayout.WEST);
		add(createEditPanel(), BorderLayout.CENTER);
		
		// Start with the hint panel and no editor, so currEditor is null.
		switchToBlank();
	}
	
	/**
	 * Nests the grid in three panels. A GridBag wrapper centres the grid, and a BorderLayout
	 * wrapper puts the add-column and add-row labels on its right and bottom edges. An outer
	 * GridBag then centres that whole block inside the scroll pane when the viewport is larger
	 * than the grid.
	 */
	public JComponent createMainPanel()
	{
		//Add the tileset data itself
		JPanel wrapper = new JPanel();
		wrapper.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		wrapper.setBackground(Theme.BG_COLOR);
		
		mainPanel = new TileGridContainer(this, tab, workingModel);
		
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.CENTER;
		
		wrapper.add(mainPanel, c);
		
		JPanel wrapper2 = new JPanel();
		wrapper2.setOpaque(false);
		wrapper2.setLayout(new BorderLayout());
		
		wrapper2.add(wrapper, BorderLayout.CENTER);
		wrapper2.add(new ResizeLabel(true), BorderLayout.EAST);
		wrapper2.add(new ResizeLabel(false), BorderLayout.SOUTH);
		
		JPanel wrapper3 = new JPanel();
		wrapper3.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		
		wrapper3.setBackground(Theme.BG_COLOR);
		
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.CENTER;
		
		wrapper3.add(wrapper2, c);
		
		JScrollPane scroller = UI.createScrollPane(wrapper3);
		// The 500 sets this column's width in the page's WEST slot; the height of 1 does not
		// matter there, because BorderLayout stretches WEST components to the full height.
		scroller.setPreferredSize(new Dimension(500,1));
		
		JPanel toReturn = new JPanel();
		toReturn.setLayout(new BorderLayout());
		toReturn.setBorder(UI.createShadowBorder(false, false, false, true));

		toReturn.add(new TilesetToolbar(), BorderLayout.NORTH);
		toReturn.add(scroller, BorderLayout.CENTER);
		
		return toReturn;
	}
	
	/**
	 * Toolbar row holding the import, replace, external edit, zoom, select/move, overlay color and
	 * tile-size controls, with the hidden ResizePanel directly beneath it.
	 */
	private final class TilesetToolbar extends JPanel
	{
		public TilesetToolbar()
		{
			super(new BorderLayout());
			
			final PaintPanel b = UI.createButtonPanel
			(
				BorderFactory.createCompoundBorder
				(
    				BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR),
    				BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.TEXT_COLOR)
				)
			);
			
			// Only the 35 px height counts; BorderLayout CENTER stretches the width.
			b.setPreferredSize(new Dimension(1,35));
	        
			add(b, BorderLayout.CENTER);
			// Assigns the outer resizePanel field as a side effect; actionPerformed toggles its
			// visibility later.
			add(resizePanel = new ResizePanel(), BorderLayout.SOUTH);
			resizePanel.setVisible(false);
			
			JLabel colorLabel = new JLabel(lang.get("tset.tile.overlay"));
	        
			colorPicker = new ColorComboBox();
			colorPicker.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1));
			colorPicker.setColorValueVisible(false);
			colorPicker.setButtonVisible(false);
			
			// No color at start, so shape drawing stays off until the user picks one.
			colorPicker.setSelectedColor(null);
			
			Dimension d = new Dimension(35, 25);
			colorPicker.setPreferredSize(d);
			colorPicker.setMaximumSize(d);
			
			colorPicker.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						changeOverlayColor();
					}
				}
			);
			
			// setAction copies the action's name into the button text; clearing it leaves
			// icon-only buttons.
			GroupButton add = new GroupButton(1);
			add.setAction(importSheet);
			add.setText("");
			
			GroupButton replace = new GroupButton(3);
			replace.setAction(importImage);
			replace.setText("");
			
			GroupButton edit = new GroupButton(5);
			edit.setAction(editTiles);
			edit.setText("");
			
			GroupButton tilesize = new GroupButton(5);
			tilesize.setAction(resize);
			tilesize.setText("");
			
			GroupButton zoomUp = new GroupButton(1);
			zoomUp.setAction(zoomIn);
			zoomUp.setText("");
			
		    GroupButton zoomDown = new GroupButton(3);
			zoomDown.setAction(zoomOut);
			zoomDown.setText("");
			
			if(Util.isMacOSX() && Util.isJava16orNewer())
			{
				zoomUp.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
				zoomDown.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
			}
			
			select = new GroupToggleButton(1);
			select.setAction(selectTiles);
			select.setText("");
			
			move = new GroupToggleButton(3);
			move.setAction(moveTiles);
			move.setText("");
			
			// The group keeps select and move exclusive; select starts marked as chosen.
			mode = new ButtonGroup();
			mode.add(select);
			mode.add(move);
			mode.setSelected(select.getModel(), true);			
			
			Dimension maxButtonSize = new Dimension(200, 23);
			
			select.setMaximumSize(maxButtonSize);
			move.setMaximumSize(maxButtonSize);
			
			b.add(Box.createHorizontalStrut(10));
			b.add(add);
			b.add(replace);
			
			b.add(Box.createHorizontalStrut(10));
			b.add(edit);

			b.add(Box.createHorizontalStrut(10));
			b.add(zoomUp);
			b.add(zoomDown);
			
			b.add(Box.createHorizontalStrut(10));
			
			b.add(select);
			b.add(move);
			// Glue pushes the overlay picker and tile-size button to the right end of the bar.
			b.add(Box.createHorizontalGlue());
			
			b.add(colorLabel);
			b.add(Box.createHorizontalStrut(5));
			b.add(colorPicker);
			
			b.add(Box.createHorizontalStrut(10));
			b.add(tilesize);
			b.add(Box.createHorizontalStrut(10));
		}
	}
	
	/**
	 * doClick fires the button's action as a real click would, so the mode change runs through
	 * actionPerformed and the toggle group updates at the same time.
	 */
	public void selectTool()
	{
		select.doClick();
	}
	
	public void moveTool()
	{
		move.doClick();
	}
	
	/**
	 * A null selection turns shape drawing off rather than drawing with a null color; the repaint
	 * shows the change at once.
	 */
	private void changeOverlayColor()
	{
		overlayColor = colorPicker.getSelectedColor();
		mainPanel.getDataPanel().setShapesColor(overlayColor);
		mainPanel.getDataPanel().setDrawsShapes(overlayColor != null);
		mainPanel.getDataPanel().repaint();
	}
	
	/**
	 * Inline form for tile width and height. It is the FieldVerifier for both fields, and
	 * verifyText enables or disables the save button on each check.
	 */
	private final class ResizePanel extends JPanel implements FieldVerifier
	{
		private AutoVerifyField wField;
		private AutoVerifyField hField;
		private JButton okButton;
		
		public ResizePanel()
		{
			setLayout(new BorderLayout());
			setBackground(Theme.LIGHT_BG_COLOR);
			setPreferredSize(new Dimension(1,130));
			setBorder(BorderFactory.createEmptyBorder());
			
			// The button panel is created first, so okButton is already set before verifyText can
			// be reached from the fields built in createContentPanel.
			add(createButtonPanel(), BorderLayout.SOUTH);
			add(createContentPanel(), BorderLayout.CENTER);
		}
	
		public JComponent createContentPanel()
		{
			DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
			
			Dimension d = new Dimension(80, 22);
			
			errorRowW = new JLabel();
			errorRowW.setForeground(Theme.TEXT_COLOR.darker());
			errorRowW.setIconTextGap(8);
			
			errorRowH = new JLabel();
			errorRowH.setForeground(Theme.TEXT_COLOR.darker());
			errorRowH.setIconTextGap(8);
	
			// Starts with the model's current tile width; hField below starts with the height.
			wField = new AutoVerifyField(this, "");
			wField.disableErrorIcon();
			wField.setText(String.valueOf(workingModel.getTileWidth()));
			wField.requestFocusInWindow();
			
			wField.setPreferredSize(d);
			wField.setMinimumSize(d);
			wField.setMaximumSize(d);
			
			wField.setBackground(null);
			wField.setOpaque(false);
	
			JPanel p = new JPanel();
			p.setOpaque(false);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(wField);
			p.add(Box.createHorizontalGlue());
			
			panel.addTextField(lang.get("tset.tile.resize.w"), wField, errorRowW, 200);
	
			hField = new AutoVerifyField(this, "");
			hField.disableErrorIcon();
			hField.setText(String.valueOf(workingModel.getTileHeight()));
			
			hField.setPreferredSize(d);
			hField.setMinimumSize(d);
			hField.setMaximumSize(d);
			
			hField.setBackground(null);
			hField.setOpaque(false);
	
			p = new JPanel();
			p.setOpaque(false);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(hField);
			p.add(Box.createHorizontalGlue());
			
			panel.addTextField(lang.get("tset.tile.resize.h"), hField, errorRowH, 200);
	
			panel.finishBlock();	
	
			panel.addVerticalGlue();
	
			// Runs the checks once so the status rows and save button reflect the initial values.
			verify();
	
			return panel;
		}
	
		public JPanel createButtonPanel()
		{
			okButton = new GroupButton(0);
			okButton.setAction(new AbstractAction(lang.get("globals.savechanges"))
			{
				public void actionPerformed(ActionEvent e)
				{
					// parseInt would throw on non-numeric text; the button is only enabled while
					// verifyText found both fields' text accepted by checkField. Typing 32 and 48,
					// for example, sets tiles to 32 by 48 before the grid is rebuilt.
					workingModel.setTileWidth(Integer.parseInt(wField.getText()));
					workingModel.setTileHeight(Integer.parseInt(hField.getText()));
					mainPanel.refresh();
					// Marks the whole document dirty, whereas the grid edits elsewhere call
					// markAsMustWrite on the tileset.
					setDirty();
					// Only hides the form; the fields are not reset, so reopening it shows the
					// text they last held.
					setVisible(false);
				}
			});
	
			GroupButton cancelButton = new GroupButton(0);
			cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
			{
				public void actionPerformed(ActionEvent e)
				{
					// Cancel only hides the form; the typed values stay in the fields and are not
					// applied.
					setVisible(false);
				}
			});
	
			return ButtonBarFactory.createButtonBar(null, new JButton[0], new JButton[] {okButton, cancelButton}, 0);
		}
	
		/**
		 * Stops at the first failing field, so when width fails the height field is not checked.
		 */
		private boolean verify()
		{
			if(!wField.verify())
			{
				return false;
			}
			
			if(!hField.verify())
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Returns false until both fields exist, because createContentPanel builds wField before
		 * hField. The save button follows the result for both fields' texts, while the return
		 * value judges only the text passed in.
		 */
		public boolean verifyText(JTextField field, String text)
		{
			if(wField == null || hField == null)
			{
				return false;
			}
			
			boolean result = checkField(field, wField.getText()) && checkField(field, hField.getText());
			okButton.setEnabled(result);
			
			return checkField(field, text);				
		}
		
		/**
		 * Picks the status row by comparing with wField's inner text field, so any other field
		 * reports to the height row. Empty text is flagged as required and text accepted by
		 * isPositiveInteger is OK. Any other text gets the size error.
		 */
		private boolean checkField(JTextField field, String text)
		{
			JLabel errorRow;
			if (wField.getTextField() == field)
			{
				errorRow = errorRowW;
			}
			else
			{
				errorRow = errorRowH;
			}
			
	        if(VerificationHelper.isNullOrEmpty(text))
	        {
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.blank"), VerificationHelper.LabelType.REQUIRED);
				return false;
	        }
	        
	        if(VerificationHelper.isPositiveInteger(text))
	        {
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), VerificationHelper.LabelType.OK);
				return true;
	        }
	        
	        if(VerificationHelper.isInteger(text))
	        {
	        	VerificationHelper.refreshErrorLabel(errorRow, lang.get("bg.error.size"), VerificationHelper.LabelType.ERROR);
	        	return false;
	        }
	        
        	VerificationHelper.refreshErrorLabel(errorRow, lang.get("bg.error.size"), VerificationHelper.LabelType.ERROR);
        	return false;
		}
	}
	
	/**
	 * Compares the command with localized strings for the same keys the actions were fetched with.
	 * The checks are separate ifs rather than else-ifs, so a command equal to several of these
	 * strings would run each matching branch.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("tset.tile.create")))
		{
			importSheet(false);
		}
		
		if(msg.equals(lang.get("tset.tile.modify")))
		{
			importSheet2();
		}
		
		if(msg.equals(lang.get("tset.tile.modify.external")))
		{
			editTilesetImageFromExternal();
		}
		
		if(msg.equals(lang.get("tset.tile.resize")))
		{
			// Each resize command flips the form between shown and hidden.
			resizePanel.setVisible(!resizePanel.isVisible());
		}
		
		if(msg.equals(lang.get("tools.zoom.in")))
		{
			mainPanel.getDataPanel().zoomIn();
			mainPanel.refreshPanels();
			// Shows the scale as a truncated percentage: a scale of 1.5 gives "Zoom: 150%", and
			// 0.333 gives "Zoom: 33%".
			zoomLabel.setText("Zoom: " + (int) (mainPanel.getDataPanel().getZoomScale() * 100) + "%");
		}
		
		if(msg.equals(lang.get("tools.zoom.out")))
		{
			mainPanel.getDataPanel().zoomOut();
			mainPanel.refreshPanels();
			zoomLabel.setText("Zoom: " + (int) (mainPanel.getDataPanel().getZoomScale() * 100) + "%");
		}
		
		if(msg.equals(lang.get("tset.tile.select")))
		{
			mainPanel.getDataPanel().selectMode();
		}
		
		if(msg.equals(lang.get("tset.tile.move")))
		{
			mainPanel.getDataPanel().moveMode();
		}
	}
	
	/**
	 * Opens the import dialog on the grid's current selection. After it closes, the grid is
	 * refreshed and the tileset is flagged to be written, whatever the dialog's outcome.
	 */
	public void importSheet2()
	{
		TaskManager.preShowDialog();
		FrameImportDialog dg = new FrameImportDialog(tab.getDocument(), SW.get(), workingModel, false, mainPanel.getDataPanel().getSelection());
		dg.setVisible(true);
		TaskManager.postShowDialog();
		dg.dispose();
		
		mainPanel.refresh();
		workingModel.markAsMustWrite();
	}
	
	/**
	 * isNew is forwarded to the dialog and no selection is passed; actionPerformed always calls
	 * this with false.
	 */
	public void importSheet(boolean isNew) 
	{
		TaskManager.preShowDialog();
		FrameImportDialog dg = new FrameImportDialog(tab.getDocument(), SW.get(), workingModel, isNew, null);
		dg.setVisible(true);
		TaskManager.postShowDialog();
		
		// A result of 2 grows the tileset by one column and one row; the result is read before
		// dispose.
		if(dg.getResult() == 2)
		{
			workingModel.appendColumnAtEnd();
			workingModel.appendRowAtEnd();
		}
		dg.dispose();
		
		mainPanel.refresh();
		workingModel.markAsMustWrite();
	}
	
	/**
	 * Writes the tileset image at the session's default scale and hands it, with the model and
	 * this page, to the external editor launcher.
	 */
	public void editTilesetImageFromExternal()
	{
		Game.Scale defaultScale = Session.instance().getDefaultScale();
		ExternalAppLauncher.sendToImageEditor(TilesetWriter.writeTilesetImage(workingModel, defaultScale), workingModel, this);
	}
	
	/**
	 * Arrow label on the grid's right edge (isCol true) or bottom edge. Pressing it appends a
	 * column or a row, refreshes the grid and flags the tileset to be written. Hovering draws a
	 * gradient behind it.
	 */
	private final class ResizeLabel extends JLabel
	{
		private final boolean isCol;
		/**
		 * Set by the enter and exit listener and read by paintComponent.
		 */
		private boolean mouseOver = false;
		
		public ResizeLabel(boolean isCol)
		{
			this.isCol = isCol;
			
			setBackground(Theme.BG_COLOR);
	
			addMouseListener
			(
				new MouseAdapter()
				{
					public void mouseEntered(MouseEvent e)
					{
						mouseOver = true;
						repaint();
					}
					
					public void mouseExited(MouseEvent e)
					{
						mouseOver = false;
						repaint();
					}
				}
			);
			
			if(isCol)
			{
				setIcon(Loader.loadIcon("res/common/right.png"));
				setHorizontalTextPosition(JLabel.LEFT);
				setVerticalAlignment(JLabel.CENTER);
				setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
			}
			
			else
			{
				setIcon(Loader.loadIcon("res/common/down.png"));
				setHorizontalAlignment(JLabel.CENTER);
				// The right inset of 18 matches the 18 px that the hover gradient leaves unpainted
				// in the row label.
				setBorder(BorderFactory.createEmptyBorder(2,0,0,18));
			}
			
			addMouseListener
			(
				new MouseAdapter()
				{
					public void mousePressed(MouseEvent e)
					{		
						if(isCol)
						{
							workingModel.appendColumnAtEnd();
							mainPanel.refresh();
							workingModel.markAsMustWrite();
						}
						
						else
						{
							workingModel.appendRowAtEnd();
							mainPanel.refresh();
							workingModel.markAsMustWrite();
						}
					}
				}
			);
		}
		
		public void paintComponent(Graphics g)
		{
			if(mouseOver)
			{
				// Paints on a copy of the Graphics, so the gradient paint is discarded by dispose
				// and does not carry over into super.paintComponent.
				Graphics2D g2d = (Graphics2D) g.create();
	
				GradientPaint p = new GradientPaint(0, 0, Theme.BUTTON_BAR_START, 0, getHeight(), Theme.BUTTON_BAR_END, true);
				g2d.setPaint(p);
				
				if(isCol)
				{
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
				
				else
				{
					g2d.fillRect(0, 0, getWidth() - 18, getHeight());
				}
				
				g2d.dispose();
				
				Color c = getForeground();
				// Swaps the foreground and clears opacity so super paints only the icon and text
				// over the gradient, then restores the foreground. Opacity stays false until a
				// non-hover paint.
				setForeground(Theme.BG_COLOR.darker());
				setOpaque(false);
				
				super.paintComponent(g);
				
				setForeground(c);
			}
			
			else
			{
				// Restores opacity so the normal background is painted again once the mouse has
				// left.
				setOpaque(true);
				super.paintComponent(g);
			}
		}
	}
	
	/**
	 * Returns the same currView on every call, so it should be added to a container only once.
	 */
	public JComponent createEditPanel()
	{			
        return currView;
	}
		
	/**
	 * Builds the status bar. It holds labels 1 to 3 for setLabelText, label5 with the tileset ID,
	 * label4 for a single tile's ID, and the zoom label. A gear button at the end opens a popup
	 * with the page's menu actions.
	 */
	public JComponent createBottomBar()
	{	
		PaintPanel bottomBar = UI.createBlankBottomBar();
		
		Dimension d = new Dimension(30, 23);

		//Status Bar Labels
		bottomBar.add(Box.createHorizontalStrut(8));
			
		label1 = new RoundLabel();
		bottomBar.add(label1);
		
		bottomBar.add(Box.createHorizontalStrut(22));
		
		label2 = new RoundLabel();
		bottomBar.add(label2);
		
		bottomBar.add(Box.createHorizontalStrut(22));
		
		label3 = new RoundLabel();
		bottomBar.add(label3);
		
		bottomBar.add(Box.createHorizontalStrut(22));	
		
		label5 = new RoundLabel();
		bottomBar.add(label5);
		
		bottomBar.add(Box.createHorizontalStrut(22));
		
		// The tileset ID is the single argument filled into the details5 text.
		label5.setText(lang.get("tset.details5", new String[] {String.valueOf(workingModel.getID())}));
		
		label4 = new RoundLabel();
		bottomBar.add(label4);
		
		zoomLabel = new RoundLabel();
		
		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(zoomLabel);
		
		zoomLabel.setText("Zoom: 100%");
		
		bottomBar.add(Box.createHorizontalGlue());
		
		// label4 stays hidden until switchToSingle shows a tile ID; switchToMulti hides it again.
		label4.setVisible(false);
		
        final GroupButton act = new GroupButton(0);
        act.setIcon(MacIcons.GEAR);
        act.setTargetHeight(23);
        act.setMargin(new Insets(0,0,0,0));
        act.setMinimumSize(d);
    	act.setPreferredSize(d);
    	act.setMaximumSize(d);
    	final JPopupMenu popup = new JPopupMenu();
    	
		// The popup receives the four menu actions through the JComponent overload of mountMenu.
		mountMenu(popup);
		
		class PopupListener extends MouseAdapter
		{
			/**
			 * Any mouse press opens the popup, not only the platform popup trigger. It is placed
			 * under the button, offset by the button's height.
			 */
			public void mousePressed(MouseEvent e) 
			{
		        maybeShowPopup(e);
		    }

		    private void maybeShowPopup(MouseEvent e) 
		    {
		        popup.show(e.getComponent(), 0, act.getSize().height);
		    }	
		}
		
		act.addMouseListener(new PopupListener());
		bottomBar.add(act);
		
		bottomBar.add(Box.createHorizontalStrut(20));

		return bottomBar;
	}
	
	/**
	 * Only the first three status labels change; label4, label5 and the zoom label are left as
	 * they are.
	 */
	public void setLabelText(String s1, String s2, String s3)
	{
		label1.setText(s1);
		label2.setText(s2);
		label3.setText(s3);
	}
	
	/**
	 * Adds import, replace, external edit and resize; zoom and the select/move mode are not
	 * included.
	 */
	public void mountMenu(JComponent editMenu)
	{
		editMenu.add(MenuHelper.createMenuItem(importSheet));
		editMenu.add(MenuHelper.createMenuItem(importImage));
		editMenu.add(MenuHelper.createMenuItem(editTiles));
		editMenu.add(MenuHelper.createMenuItem(resize));
	}
	
	/**
	 * Adds the same four items; this overload is chosen when the argument's static type is JMenu.
	 */
	public void mountMenu(JMenu editMenu)
	{
		editMenu.add(MenuHelper.createMenuItem(importSheet));
		editMenu.add(MenuHelper.createMenuItem(importImage));
		editMenu.add(MenuHelper.createMenuItem(editTiles));
		editMenu.add(MenuHelper.createMenuItem(resize));
	}

	
	/**
	 * Status-bar label drawn as a rounded rectangle in its background color behind the text.
	 */
	private static final class RoundLabel extends JLabel
	{
		public RoundLabel()
		{
			setForeground(Theme.TEXT_COLOR);
			setBackground(Theme.LIGHT_BG_COLOR);
			setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
		}
		
		public void paintComponent(Graphics g)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	        // Fills a rounded rectangle with 15 px arcs over the full label, then JLabel paints
	        // the icon and text on top.
	        g.setColor(getBackground());
	        g.fillRoundRect(0, 0, getSize().width, getSize().height, 15, 15);
	        super.paintComponent(g);
		}
	}
	
	/**
	 * Replaces the centre with a hint label and disposes any open editor; label4 is left
	 * unchanged.
	 */
	public void switchToBlank()
	{
		//clean up current view
		currView.removeAll();
		
		// The old editor is hidden and disposed before the reference is dropped, so
		// getCurrentTileImage returns null from here on.
		if(currEditor != null)
		{
			currEditor.setVisible(false);
			currEditor.dispose();
			currEditor = null;
		}
		
		//Switch to the new one
		JLabel l1 = new RoundLabel();
		l1.setText(lang.get("tset.blank"));
		l1.setFont(Fonts.getTitleBoldFont());
		l1.setForeground(Theme.TEXT_COLOR);
		l1.setBackground(Theme.EDITOR_BG_COLOR);
		l1.setHorizontalAlignment(JLabel.CENTER);
		l1.setVerticalTextPosition(JLabel.CENTER);
		l1.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		l1.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
		l1.setIconTextGap(10);
		l1.setIcon(Loader.loadIcon("res/common/left.png"));

		JPanel panel = new JPanel();
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(Box.createVerticalGlue());
		panel.add(l1);
		panel.add(Box.createVerticalStrut(20));
		panel.add(Box.createVerticalGlue());

        // revalidate lays out currView again after removeAll and add, so the new child is sized
        // and shown.
        currView.add(panel, BorderLayout.CENTER);
        currView.revalidate();
	}
	
	/**
	 * Opens an editor for one tile and shows that tile's ID in label4.
	 */
	public void switchToSingle(EditableTile tile)
	{
        //clean up current view
        currView.removeAll();
        
        if(currEditor != null)
        {
	        currEditor.setVisible(false);
	        currEditor.dispose();
	        currEditor = null;
        }
        
        currView.add(currEditor = new TileEditPane(this, tile, workingModel), BorderLayout.CENTER);
        currView.revalidate();
        
		label4.setVisible(true);
		label4.setText(lang.get("tset.details4", new String[] {String.valueOf(tile.getID())}));
	}
	
	/**
	 * Opens one editor over several tiles and hides label4, since no single tile ID applies.
	 */
	public void switchToMulti(ArrayList<EditableTile> tiles)
	{
        //clean up current view
        currView.removeAll();
        					
		label4.setVisible(false);

        if(currEditor != null)
        {
	        currEditor.setVisible(false);
	        currEditor.dispose();
	        currEditor = null;
        }
        
        currView.add(currEditor = new TileEditPane(this, tiles, workingModel), BorderLayout.CENTER);
        currView.revalidate();
	}
	
	/**
	 * Marks the owning document dirty.
	 */
	public void setDirty()
	{
		tab.getDocument().markAsDirty();
	}	
	
	public EditableTileset getWorkingModel()
	{
		return workingModel;
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}
	
	/**
	 * Returns the open editor's current image, or null in the blank state.
	 */
	public Image getCurrentTileImage()
	{
		if(currEditor != null)
		{
			return currEditor.getCurrentTileImage();
		}
		
		return null;
	}
	
	public TileGridContainer getMainPanel()
	{
		return mainPanel;
	}
}

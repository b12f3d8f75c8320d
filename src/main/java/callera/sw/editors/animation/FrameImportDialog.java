/*
 * Lets the user load or paste an image, lay a grid over it and cut it into cells that become
 * frames appended to an animation, or tiles added to or replaced in a tileset. Each loaded image
 * is rescaled once per scale into sourceImages; the X1 copy drives the preview, grid overlay,
 * colour picker and field checks, so typed sizes are X1 pixels. Editing a field runs verifyText,
 * which redraws the overlay and gates the Add button. Add hands this dialog to a FrameImportTask;
 * runImport does the cutting, finishImport closes the dialog and importFailed reopens it for
 * another try.
 */
package callera.sw.editors.animation;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.tasks.FrameImportTask;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.data.TileAnimation;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.gfx.ImageUtil;

@SuppressWarnings("serial")
public final class FrameImportDialog extends CalleraDialog implements ActionListener, FieldVerifier 
{
	private static final Logger log = Logger.getLogger(FrameImportDialog.class);
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 800;
	private static final int HEIGHT = 500;
	private static final int PADDING = 5;

	/**
	 * Chosen import scale; every read through getImportScale also stores it as the session's
	 * default scale.
	 */
	private JComboBox<Game.Scale> scale;
	/**
	 * Its selected index is persisted under the session key ui.import.resize, read back when the
	 * bar is built.
	 */
	private JComboBox<String> resizeMethod;

	// Duration of the frame
	private AutoVerifyField durationField;
	// Number of rows and columns in the image
	private AutoVerifyField rowField;
	/**
	 * In tileset mode rowField and colField hold tile height and width in X1 pixels, not counts.
	 */
	private AutoVerifyField colField;
	// The horizontal and vertical spaces between the frames
	private AutoVerifyField xsField;
	/**
	 * Spacing must be zero or more; verifyText rejects negative values.
	 */
	private AutoVerifyField ysField;
	// The horizontal and vertical white spaces around the border of the image
	private AutoVerifyField xbField;
	/**
	 * verifyText caps each border at half the X1 image width or height.
	 */
	private AutoVerifyField ybField;

	private SAction importImage;
	private SAction pasteImage;
	private JPanel colorPanel;
	/**
	 * Null until the user clicks the preview; while null, runImport makes no colour transparent.
	 */
	private Color pickedColor;

	private JButton okButton;

	/**
	 * Stays 0 unless cancel sets it to 2; finishImport leaves it unchanged.
	 */
	private int result = 0;
	/**
	 * Set when Add starts an import so a second click cannot start another; only importFailed
	 * clears it.
	 */
	private boolean importing = false;

	private EditableAnimation parentAnimation;
	private EditableTileset parentTileset;

	/**
	 * Empty until an image is loaded or pasted, so getSourceImage returns null before that and
	 * most handlers check for it.
	 */
	private final Map<Game.Scale, BufferedImage> sourceImages = new EnumMap<>(Game.Scale.class);

	private JLabel imgLabel;
	private JLabel instruction;
	private JLabel size;

	private callera.sw.app.doc.CalleraDoc doc;

	private final boolean singleFrame;
	/**
	 * Set only by the tileset constructor; it changes field meaning, labels, grid maths and how
	 * cells are stored.
	 */
	private boolean isTileset = false;
	
	/**
	 * Picks the OK label instead of Add and makes finishImport copy the typed tile size onto the
	 * tileset.
	 */
	private boolean newTileset = false;
	
	/**
	 * Rectangle in tile units; when set, cells replace existing tiles starting at x,y and the cell
	 * counts are capped to its width and height.
	 */
	private Rectangle editingTilesetAt = null;
	
	public FrameImportDialog(callera.sw.app.doc.CalleraDoc doc, JFrame frame, EditableTileset lt, boolean newTileset, Rectangle editingTilesetAt)
	{
		super(frame, lang.get("tset.tile.add.title"), WIDTH, HEIGHT, false);

		this.newTileset = newTileset;
		this.editingTilesetAt = editingTilesetAt;
		
		// Set before createContentPanel because createBar2 reads isTileset and parentTileset to
		// choose labels and default field text.
		isTileset = true;
		singleFrame = false;

		parentTileset = lt;

		add(createContentPanel(), BorderLayout.CENTER);
		// The verify call at the end of createBar2 may have enabled it with no image loaded; it
		// stays off until an image arrives and the fields pass.
		okButton.setEnabled(false);

		this.doc = doc;
	}

	public FrameImportDialog(callera.sw.app.doc.CalleraDoc doc, JFrame frame, EditableAnimation ala, boolean isSingleFrame)
	{
		super(
			frame, 
			isSingleFrame 
				? lang.get("sprite.frame.title.add") 
				: lang.get("sprite.strip.title"), 
			WIDTH,
			HEIGHT,
			false);

		// Assigned before createContentPanel, which uses it to hide the grid panel.
		singleFrame = isSingleFrame;

		parentAnimation = ala;

		add(createContentPanel(), BorderLayout.CENTER);
		okButton.setEnabled(false);

		this.doc = doc;
	}

	public int getResult()
	{
		return result;
	}

	@Override
	public JComponent createContentPanel()
	{
		// Created first because createInstructionBar and the preview's mouse listener both use it.
		instruction = new JLabel(lang.get("sprite.strip.inst1"));
		instruction.setFont(instruction.getFont().deriveFont(Font.BOLD));
		instruction.setBackground(new Color(0x4D9F6C));
		instruction.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		instruction.setOpaque(true);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);


		// Must exist before createBar2 runs, since its final verify call reads this field.
		durationField = new AutoVerifyField(this, lang.get("sprite.warning.duration"));
		durationField.setText("100");
		durationField.setOpaque(false);

		JPanel imagePanel = new JPanel();
		imagePanel.setBackground(Theme.EDITOR_BG_COLOR);
		imagePanel.setLayout(new BorderLayout());
		imagePanel.setOpaque(true);

		imgLabel = new JLabel();
		imgLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imgLabel.setOpaque(true);
		imgLabel.setBackground(Theme.EDITOR_BG_COLOR);
		imgLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				BufferedImage sourceImage = getSourceImage();
				if (e.getButton() != MouseEvent.BUTTON1 || imgLabel == null || sourceImage == null)
					return;

				// Maps the click into image pixels assuming the image is centred in the label:
				// with a 400-pixel label and 100-pixel image, a click at 220 gives 220 - 200 + 50
				// = 70.
				int x = (e.getX() - imgLabel.getSize().width / 2) + sourceImage.getWidth() / 2;
				int y = (e.getY() - imgLabel.getSize().height / 2) + sourceImage.getHeight() / 2;

				instruction.setOpaque(false);

				instruction.setBorder(BorderFactory.createEmptyBorder());

				try
				{
					// A click outside the image makes getRGB throw ArrayIndexOutOfBoundsException,
					// caught below so the picked colour stays as it was.
					int color = sourceImage.getRGB(x, y);
					Color c = new Color(color);
					colorPanel.setBackground(c); 

					pickedColor = c;

					if (singleFrame)
						instruction.setText(lang.get("sprite.strip.inst4"));
					else if (isTileset)
						instruction.setText(lang.get("tset.inst2")); 
					else
						instruction.setText(lang.get("sprite.strip.inst3"));
				}
				catch (ArrayIndexOutOfBoundsException ex)
				{
					log.error("Ignoring click since it's out of bounds: " + x + " : "+ y);
				}

			}
		});

		imagePanel.add(createBar(), BorderLayout.NORTH);
		JPanel bar2 = createBar2();
		// In single-frame mode the hidden fields keep their defaults of one row, one column, no
		// spacing or border, so runImport takes the whole image as one frame.
		if (!singleFrame) // Hide this panel in single-frame mode
			imagePanel.add(bar2, BorderLayout.WEST);
		imagePanel.add(createInstructionBar(), BorderLayout.SOUTH);
		JScrollPane scroller = UI.createScrollPane(imgLabel);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		imagePanel.add(scroller, BorderLayout.CENTER);
		panel.add(imagePanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel createInstructionBar()
	{
		PaintPanel panel = new PaintPanel();
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(1,1,0,1,Theme.BORDER_COLOR), 
			BorderFactory.createEmptyBorder(8,8,8,8)));
		panel.setVertical(true);
		panel.setStartColor(Theme.COMMAND_BAR_START);
		panel.setEndColor(Theme.COMMAND_BAR_START);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(instruction);
		instruction.setForeground(Theme.TEXT_COLOR);
		panel.add(Box.createHorizontalGlue());

		panel.add(size = new JLabel());
		size.setForeground(Theme.TEXT_COLOR);

		return panel;
	}

	private JPanel createBar()
	{
		PaintPanel panel = new PaintPanel();
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0,1,1,1,Theme.BORDER_COLOR),
			BorderFactory.createEmptyBorder(5,3,3,3))
		);
		panel.setVertical(true);
		panel.setStartColor(Theme.COMMAND_BAR_START);
		panel.setEndColor(Theme.COMMAND_BAR_START);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		// This action's command text is what actionPerformed matches to open the file chooser.
		importImage = Actions.getAction("sprite.menu.changeimage");
		importImage.setListener(this);

		CapsuleButton button = new CapsuleButton();
		button.setAction(importImage);
		button.setIcon(null);
		button.setAlignmentY(Component.CENTER_ALIGNMENT);
		Dimension d = new Dimension(200, 22);
		button.setMaximumSize(d);
		button.setText(lang.get("sprite.strip.choose"));

		panel.add(Box.createHorizontalStrut(5));
		panel.add(button);

		pasteImage = Actions.getAction("sprite.menu.pasteimage");
		button = new CapsuleButton();
		button.setAction(pasteImage);
		button.setIcon(null);
		// Paste is handled by its own listener rather than by actionPerformed.
		button.addActionListener(new ActionListener()
		{     

			@Override
			public void actionPerformed(ActionEvent e)
			{
				Image img = UI.getImageFromClipboard();
				if (img != null)
				{       
					saveResizeMethod();
					// Rescales to every scale value, not only the project's enabled scales, so the
					// X1 preview copy always exists.
					for (Game.Scale scale : Game.Scale.values())
					{
						BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, getImportScale());
						sourceImages.put(scale, scaledImage);
					}
					refreshImage();
				}	
			}
		});

		panel.add(Box.createHorizontalStrut(5));
		panel.add(button);
		panel.add(Box.createHorizontalGlue());
		panel.add(Box.createHorizontalGlue());

		scale = new JComboBox<>(Game.Scale.values());
		scale.setSelectedItem(Session.instance().getDefaultScale());
		resizeMethod = new JComboBox<>(new String[]
			{
				lang.get("prefs.gen.asset.resize1"), 
				lang.get("prefs.gen.asset.resize2"), 
				lang.get("prefs.gen.asset.resize3")
			});
		// Reads the same session key saveResizeMethod writes, so the last choice carries over to
		// the next dialog.
		resizeMethod.setSelectedIndex(Session.instance().fetchInt("ui.import.resize"));
		panel.add(Box.createHorizontalStrut(5));
		JLabel l;
		panel.add(l = UI.createBoldLabel(lang.get("prefs.gen.asset.scale")));
		l.setAlignmentX(0f);
		l.setAlignmentY(0.5f);
		panel.add(scale);
		panel.add(Box.createHorizontalGlue());
		panel.add(l = UI.createBoldLabel(lang.get("prefs.gen.asset.resize")));
		l.setAlignmentX(0f);
		l.setAlignmentY(0.5f);
		panel.add(resizeMethod);
		panel.add(Box.createHorizontalStrut(5));
		button.setAlignmentY(0.5f);

		return panel;
	}

	private JPanel createBar2()
	{
		DialogPanel p = new DialogPanel(Theme.BG_COLOR);
		p.enableCompactMode();
		p.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));

		// Defaults are the tileset's current tile height and width in tileset mode, otherwise a 1
		// by 1 grid.
		rowField = new AutoVerifyField(4, this, "");
		if (isTileset)
			rowField.setText(String.valueOf(parentTileset.getTileHeight()));
		else
			rowField.setText("1");
		rowField.setOpaque(false);
		rowField.setBackground(null);

		colField = new AutoVerifyField(4, this, "");
		if (isTileset)
			colField.setText(String.valueOf(parentTileset.getTileWidth()));
		else
			colField.setText("1");
		colField.setOpaque(false);
		colField.setBackground(null);

		if (isTileset)
			p.addTextField(lang.get("tset.tile.resize.w"), colField);
		else
			p.addTextField(lang.get("sprite.strip.cols"), colField);

		if (isTileset)
			p.addTextField(lang.get("tset.tile.resize.h"), rowField);
		else
			p.addTextField(lang.get("sprite.strip.rows"), rowField);

		xsField = new AutoVerifyField(4, this, "");
		xsField.setText("0");
		xsField.setOpaque(false);
		xsField.setBackground(null);

		ysField = new AutoVerifyField(4, this, "");
		ysField.setText("0");
		ysField.setOpaque(false);
		ysField.setBackground(null);

		p.addTextField(lang.get("sprite.strip.xs"), xsField);
		p.addTextField(lang.get("sprite.strip.ys"), ysField);

		xbField = new AutoVerifyField(4, this, "");
		xbField.setText("0");
		xbField.setOpaque(false);
		xbField.setBackground(null);


		ybField = new AutoVerifyField(4, this, "");
		ybField.setText("0");
		ybField.setOpaque(false);
		ybField.setBackground(null);

		p.addTextField(lang.get("sprite.strip.xb"), xbField);
		p.addTextField(lang.get("sprite.strip.yb"), ybField);

		Dimension d = new Dimension(60, 22);
		colorPanel = new JPanel();
		colorPanel.setOpaque(true);
		colorPanel.setBorder(BorderFactory.createLineBorder(Theme.LIGHT_BG_COLOR, 1));
		colorPanel.setMinimumSize(d);
		colorPanel.setPreferredSize(d);
		colorPanel.setMaximumSize(d);
		p.addGenericRow(lang.get("sprite.strip.trans"), colorPanel);

		p.finishBlock();
		p.addFinalRow(new JLabel());
		// verify dereferences okButton and durationField, so both must already exist when this
		// runs.
		verify();
		return p;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		String msg = e.getActionCommand();

		// Matched against the localized label of the change-image action, so the two must stay
		// identical.
		if(msg.equals(lang.get("sprite.menu.changeimage")))
		{
			File file = UI.showOpenImageChooser(lang.get("sprite.frame.filechooser.select"));

			if(file != null)
			{
				saveResizeMethod();
				try
				{
					String filename = file.getName();

					// Handle GIF images also
					if(filename.toLowerCase(Locale.ENGLISH).endsWith("gif") && !isTileset)
					{
						Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
						ImageReader reader = readers.next();
						ImageInputStream iis = ImageIO.createImageInputStream(file);
						try
						{
							reader.setInput(iis, false);
							int numImages = reader.getNumImages(true);

							// A GIF holding one image falls through to the normal single-image
							// load below.
							if (numImages > 1)
							{
								for (int i = 0; i < numImages; i++)
								{
									BufferedImage img = reader.read(i);

									for (Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
									{
										BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, getImportScale());
										// Built without a duration, unlike frames cut in
										// runImport, which carry the duration field's value.
										Frame newFrame = new Frame(scaledImage);
										parentAnimation.addFrame(newFrame, scale);
									}
								}

								// Closes the dialog without the user pressing Add; the finally
								// block still disposes the reader and closes the stream before
								// returning.
								finishImport();
								return;
							}
						}
						finally
						{
							reader.dispose();
							if (iis != null)
								iis.close();
						}
					}

					// Non-GIF files, single-image GIFs and any GIF in tileset mode are loaded here
					// and rescaled per scale like a paste.
					BufferedImage img = ImageUtil.readImage(file);

					for (Game.Scale scale : Game.Scale.values())
					{
						BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, getImportScale());
						sourceImages.put(scale, scaledImage);
					}

					refreshImage();
				}
				catch(ArrayIndexOutOfBoundsException ex)
				{
					log.error(ex.getMessage(), ex);
				}
				catch(IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Updates the instruction and size text for a newly loaded image, then re-verifies the fields
	 * and redraws the grid overlay.
	 */
	private void refreshImage()
	{
		BufferedImage sourceImage = getSourceImage();
		if (sourceImage != null)
		{
			if (isTileset)
				instruction.setText(lang.get("tset.inst2"));
			else
				instruction.setText(lang.get("sprite.strip.inst2"));
			size.setText(lang.get("sprite.strip.size", new String[] {
					String.valueOf(sourceImage.getWidth()),
					String.valueOf(sourceImage.getHeight())
				}));
		}
		verify();
		refreshGrid();
		repaint();
	}

	/**
	 * Draws the cut lines over a copy of the X1 image and shows it in the preview; does nothing
	 * before an image is loaded.
	 */
	private void refreshGrid()
	{
		BufferedImage sourceImage = getSourceImage();
		if (sourceImage != null)
		{
			int width = sourceImage.getWidth();
			int height = sourceImage.getHeight();
	
			// Unparsable text falls back to 1 for counts and 0 for spacing and borders, so the
			// preview still draws while a field holds bad input.
			int rows = Math.max(Util.parseInt(rowField.getText(), 1), 1);
			int cols = Math.max(Util.parseInt(colField.getText(), 1), 1);
	
			int xSpace = Util.parseInt(xsField.getText(), 0);
			int ySpace = Util.parseInt(ysField.getText(), 0);
	
			int xBorder = Util.parseInt(xbField.getText(), 0);
			int yBorder = Util.parseInt(ybField.getText(), 0);
	
			// With width 100, 4 columns, spacing 2 and border 5: (100 - 6 - 10) / 4 = 21 pixels
			// per frame.
			int frameWidth = (width - (xSpace * (cols - 1)) - 2 * xBorder) / cols;
			int frameHeight = (height - (ySpace * (rows - 1)) - 2 * yBorder) / rows;

			// For tileset, we adjust the rows/cols according to the width/height of the tile
			if (isTileset)
			{
				// Here the fields are tile sizes, so counts are derived: a 100-pixel-wide image
				// with 32-pixel tiles gives 3 columns, leftover pixels unused.
				frameWidth = cols;
				frameHeight = rows;
				cols = width / frameWidth; // intended round-down
				rows = height / frameHeight; // intended round-down
			}
	
			// Drawing goes onto a new image so the stored X1 source is never marked.
			BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = dest.createGraphics();
			g.drawImage(sourceImage, 0, 0, null);
	
			g.setColor(Color.BLACK);
			for(int y = 1; y < rows; y++)
			{
				// Starts in the gap after the previous cell: with frame 21, spacing 2, border 5,
				// the first line is at 23 + 5 - 2 = 26 and the gap pixels 26 and 27 are filled.
				int startY = y * (frameHeight + ySpace) + yBorder - ySpace;

				g.drawLine(0, startY, width, startY);
	
				for(int i = 0; i < ySpace; i++)
				{
					int yLoc = startY + i; 
					g.drawLine(0, yLoc, width, yLoc);
				}
			}
	
			for(int x = 1; x < cols; x++)
			{
				int startX = x * (frameWidth + xSpace) + xBorder - xSpace;

				g.drawLine(startX, 0, startX, height);
	
				for(int i = 0; i < xSpace; i++)
				{
					int xLoc = startX + i;
					g.drawLine(xLoc, 0, xLoc, height);
				}
			}
	
			g.dispose();
	
			imgLabel.setIcon(new ImagePanelIcon(Color.GRAY, dest, width, height));
		}
	}

	@Override
	public JPanel createButtonPanel()
	{ 
		okButton = new GroupButton(SwingConstants.CENTER);
		
		JButton cancelButton = new GroupButton(SwingConstants.CENTER);

		String okText = lang.get("globals.add");
		
		if(newTileset)
		{
			okText = lang.get("globals.ok");
		}
		
		// Kept because this inside the anonymous action refers to the action, not the dialog.
		FrameImportDialog self = this;
		
		okButton.setAction(new AbstractAction(okText)
		{
			public void actionPerformed(ActionEvent e)
			{
				// Re-checks the fields and refuses a second start while an import is running.
				if (verify() && !importing)
				{
					importing = true;
					okButton.setEnabled(false);
					instruction.setText(lang.get("msg.importing"));
					SW.get().getApp().getTaskManager().run(new FrameImportTask(self));
				}
			}
		});

		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});

		return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[] { okButton, cancelButton }, SwingConstants.CENTER);
	} 

	/**
	 * Cuts the image at the import scale into cells and stores each one, rescaled to every enabled
	 * scale, as animation frames or tiles.
	 */
	public void runImport()
	{
		saveResizeMethod();
		Game.Scale importScale = getImportScale();

		// Integer.parseInt throws on bad text, so this relies on verify having passed before the
		// import starts.
		int duration = Integer.parseInt(durationField.getText());

		int width = sourceImages.get(importScale).getWidth();
		int height = sourceImages.get(importScale).getHeight();

		int rows = Math.max(Integer.parseInt(rowField.getText()), 1);
		int cols = Math.max(Integer.parseInt(colField.getText()), 1);

		int xSpace = Integer.parseInt(xsField.getText());
		int ySpace = Integer.parseInt(ysField.getText());

		int xBorder = Integer.parseInt(xbField.getText());
		int yBorder = Integer.parseInt(ybField.getText());

		// Spacing and border are typed against the X1 preview, so they are scaled like the image.
		xSpace = (int)(xSpace * importScale.value);
		ySpace = (int)(ySpace * importScale.value);
		xBorder = (int)(xBorder * importScale.value);
		yBorder = (int)(yBorder * importScale.value);

		// Width and height of each frame
		int frameWidth = (width - (xSpace * (cols - 1)) - 2 * xBorder) / cols;
		int frameHeight = (height - (ySpace * (rows - 1)) - 2 * yBorder) / rows;

		// BufferedImage rejects a zero or negative size, which the formula gives when spacing and
		// borders exceed the image.
		frameWidth = Math.max(1, frameWidth);
		frameHeight = Math.max(1, frameHeight);

		if (isTileset)
		{	
			// Typed tile sizes are X1 pixels, so they are scaled: a 16-pixel tile at a scale whose
			// value is 2 becomes 32 pixels.
			frameWidth = (int)(cols * importScale.value);
			frameHeight = (int)(rows * importScale.value);
			cols = (width / frameWidth); // intended round-down
			rows = (height / frameHeight); // intended round-down
			
			if(editingTilesetAt != null)
			{
				// When replacing tiles, no more than the selected rectangle is overwritten,
				// however large the image is.
				cols = Math.min(cols, editingTilesetAt.width);
				rows = Math.min(rows, editingTilesetAt.height);
			}
			
			// If there are not enough columns in the tileset, we need to add columns
			int numToAdd = cols - parentTileset.getFramesAcross();
			// The loop runs only when numToAdd is positive, so newTileset alone adds no columns
			// when the tileset is already wide enough.
			if(newTileset || numToAdd > 0)
			{
				for (int i = 0; i < numToAdd; i++)
					parentTileset.appendColumnAtEnd();
			}
		}

		int counter = 0;
	
		for(int y = 0; y < rows; y++)
		{	
			for(int x = 0; x < cols; x++)
			{
				BufferedImage img = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
	
				// Cell origins skip the borders and one gap per earlier cell; cell 1 with frame
				// 21, spacing 2 and border 5 starts at 28.
				int startX = x * (frameWidth + xSpace) + xBorder;
				int startY = y * (frameHeight + ySpace) + yBorder;
	
				Image toDraw;
				
				// The transparency filter is applied to the whole source image again for each
				// cell.
				if(pickedColor != null)
					toDraw =  makeColorTransparent(sourceImages.get(importScale), pickedColor);
				else
					toDraw = sourceImages.get(importScale);
					
				// Copies the cell's rectangle from the source into the new image; any part past
				// the source edge stays transparent.
				g.drawImage(toDraw, 
					0, 0, frameWidth, frameHeight, 
					startX, startY, startX + frameWidth, startY + frameHeight, null);
	
				g.dispose();
	
				Frame newFrame = new Frame(img, duration);

				if (isTileset)
				{
					int insertX  = x;
					int insertY = y;			
					
					if(editingTilesetAt != null)
					{
						insertX = editingTilesetAt.x + x;
						insertY = editingTilesetAt.y + y;
					}

					// Row-major tile index: editing at (2,1) in a tileset 8 tiles across, cell
					// (1,0) maps to 1 * 8 + 3 = 11.
					int curTile = insertY * parentTileset.getFramesAcross() + insertX;
					
					boolean replaceTile = (editingTilesetAt != null);
					
					TileAnimation workingModel;
					
					if(replaceTile)
					{
						workingModel = ((EditableTile) parentTileset.getTiles().get(curTile)).getAnimation();
						// Replacing keeps the existing tile and only swaps its first frame's image
						// at the import scale.
						workingModel.getFrame(0, importScale).setImage(newFrame.getImage());
					}
					
					else
					{
						workingModel = new TileAnimation(parentTileset, 0);
						workingModel.addFrame(newFrame, importScale);
					}

					for (Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
					{
						if (scale == importScale)
							continue;

						BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, importScale);
						
						if(replaceTile)
						{
							//If this scale shares its frame object with the import scale, give it its own frame
							if(workingModel.getFrame(0, scale) == workingModel.getFrame(0, importScale))
							{
								// Without a separate frame, setting this scale's image would
								// overwrite the import-scale image just stored.
								workingModel.removeFrame(0, scale);
								workingModel.addFrame(new Frame(scaledImage, duration), scale);
							}
							
							else
							{
								workingModel.getFrame(0, scale).setImage(scaledImage);
							}
						}
						
						else
						{
							newFrame = new Frame(scaledImage, duration);
							workingModel.addFrame(newFrame, scale);
						}
					}		
			
					if(!replaceTile)
					{
						EditableTile newTile;
						newTile = new EditableTile(parentTileset, parentTileset.getNextID(), workingModel);
						newTile.setCollisionID(1);
						newTile.getShape();
						
						parentTileset.addTile(newTile);
					}

					// Counts tiles placed in the current row so a full row can be closed off.
					counter++;
	
					//Make sure we have rectangular image
					if(counter == cols)
					{ 				
						if(editingTilesetAt != null)
						{
							// When replacing, rows are added only if the tile count now exceeds
							// the grid the tileset reports.
							if (parentTileset.getTiles().size() > parentTileset.getFramesAcross() * parentTileset.getFramesDown())
								parentTileset.setFramesDown(parentTileset.getFramesDown() + 1);			
						}
						
						else
						{
							//Pad the row with blank tiles up to the tileset width
							while(counter++ != parentTileset.getFramesAcross())
							{
								parentTileset.addTile(EditableTile.createBlankTile(parentTileset));
							}
					
							parentTileset.setFramesDown(parentTileset.getFramesDown() + 1);	
						}
						
						counter = 0;
					}
				}
				else
				{
					// Each cell becomes one new frame per enabled scale, appended in row-major
					// order.
					for (Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
					{
						BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, importScale);
						newFrame = new Frame(scaledImage, duration);
						parentAnimation.addFrame(newFrame, scale);
					}
				}
			}	
		}

	}

	/**
	 * Completes an import: for a new tileset copies the typed tile size, marks the document
	 * changed and hides the dialog.
	 */
	public void finishImport()
	{
		if(newTileset)
		{
			Game.Scale importScale = getImportScale();
	
			// Reads the X1 pixel sizes the user typed, not the scaled sizes used to cut tiles.
			int rows = Math.max(Integer.parseInt(rowField.getText()), 1);
			int cols = Math.max(Integer.parseInt(colField.getText()), 1);
			
			//Set the size equal to the first tile size
			parentTileset.setTileWidth(cols);
			parentTileset.setTileHeight(rows);
		}
	
		doc.markAsDirty();
		getParent().repaint();
		// Only hides the dialog; it is not disposed here and result keeps its value.
		setVisible(false);
	}

	/**
	 * After an import that failed, shows the image again and lets Add start another import.
	 */
	public void importFailed()
	{
		importing = false;
		refreshImage();
	}

	/**
	 * Returns a copy in which every pixel matching the colour's RGB, whatever its alpha, becomes
	 * fully transparent.
	 */
	private static Image makeColorTransparent(BufferedImage im, final Color color)
	{
		RGBImageFilter filter = new RGBImageFilter()
		{
			// Alpha is forced to full on both sides of the comparison so only the RGB channels
			// decide a match.
			public int markerRGB = color.getRGB() | 0xFF000000;

			public final int filterRGB(int x, int y, int rgb)
			{
				if ((rgb | 0xFF000000) == markerRGB)
				{
					// Keeps the RGB but zeroes alpha: with picked colour 0x00FF00, pixel
					// 0x8000FF00 becomes 0x0000FF00.
					return 0x00FFFFFF & rgb;
				}
				else
				{
					return rgb;
				}
			}
		};

		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);

		return Toolkit.getDefaultToolkit().createImage(ip);
	}

	@Override
	public void cancel()
	{
		// Tells callers of getResult that the dialog was cancelled.
		result = 2;

		setVisible(false);
		dispose();
	}

	/**
	 * Enables OK only when every grid field passes its check and returns the same result.
	 */
	private boolean verify()
	{
		// An invalid duration blocks OK only once an image is loaded; with no image the duration
		// is not checked here.
		if (!durationField.verify() && getSourceImage() != null)
		{
			okButton.setEnabled(false);
			return false;
		}

		boolean ok = rowField.verify() && colField.verify() && xsField.verify() && ysField.verify()
			&& xbField.verify() && ybField.verify();
		okButton.setEnabled(ok);
		return ok;
	}

	@Override
	public boolean verifyText(JTextField field, String text) 
	{
		BufferedImage sourceImage = getSourceImage();
		// With no image there is nothing to check the values against, so any text is accepted.
		if (sourceImage == null)
			return true;

		boolean result = false;
		boolean enableButton = false;

		try
		{
			// Check if there are non-zero rows and columns
			if(Integer.parseInt(rowField.getText()) <= 0 || Integer.parseInt(colField.getText()) <= 0)
			{	
				instruction.setText("Warning: width and height must be positive.");
			}	

			int width = sourceImage.getWidth();
			int height = sourceImage.getHeight();
	
			int rows = Math.max(Integer.parseInt(rowField.getText()), 1);
			int cols = Math.max(Integer.parseInt(colField.getText()), 1);
	
			int xSpace = Integer.parseInt(xsField.getText());
			int ySpace = Integer.parseInt(ysField.getText());
			
			int xBorder = Integer.parseInt(xbField.getText());
			int yBorder = Integer.parseInt(ybField.getText());
	
			// The edited field's candidate text, which the branches below check against that
			// field's rule.
			int i = Integer.parseInt(text.trim());
			if(isTileset && rowField.getTextField() == field && i > 0)
			{
				if(sourceImage.getHeight() != 0)
				{
					// Checks that the usable area divides evenly: a 100-pixel-high image with
					// 32-pixel tiles leaves 4 pixels and shows the size error, but the value is
					// still accepted.
					boolean isMultiple = (height - (ySpace * (rows - 1)) - (2 * yBorder)) % rows == 0;
					isMultiple = isMultiple && (width - (xSpace * (cols - 1)) - (2 * xBorder)) % cols == 0;

					if (isMultiple)
						instruction.setText(lang.get("tset.inst2"));
					else
						instruction.setText(lang.get("tset.error.size"));
		
					refreshGrid();
					result = true;
				}
				else
				{
					refreshGrid();
					result = true;	
				}
			}
			else if (isTileset && colField.getTextField() == field && i > 0)
			{
				if(sourceImage.getWidth() != 0)
				{
					boolean isMultiple = (height - (ySpace * (rows - 1)) - (2 * yBorder)) % rows == 0;
					isMultiple = isMultiple && (width - (xSpace * (cols - 1)) - (2 * xBorder)) % cols == 0;

					if (isMultiple)
						instruction.setText(lang.get("tset.inst2"));
					else
						instruction.setText(lang.get("tset.error.size"));
		
					refreshGrid();
					result = true;
				}
				else
				{
					refreshGrid();
					result = true;	
				}
			}
			else if (xsField.getTextField() == field || ysField.getTextField() == field 
				|| xbField.getTextField() == field || ybField.getTextField() == field)
			{
				// Spacing and borders accept zero; a negative value leaves result false.
				if(i >= 0) 
				{
					if (xbField.getTextField() == field)
					{
						// A border may not exceed half the image: for a 100-pixel-wide image, 50
						// passes and 51 fails.
						if (i <= sourceImage.getWidth() / 2)
						{
							refreshGrid();
							result = true;
						}
						else
							result = false;
					}
					else if (ybField.getTextField() == field)
					{
						if (i <= sourceImage.getHeight() / 2)
						{
							refreshGrid();
							result = true;
						}
						else
							result = false;
					}
					else
					{
						refreshGrid();
						result = true;
					}
				}
			}
			else
			{		
				// Counts outside tileset mode, tile sizes of zero or less, and any other field
				// must be positive.
				if(i > 0)
				{
					refreshGrid();
					result = true;
				}
			}
		}
		catch (NumberFormatException e)
		{
			// Unparsable text in any field lands here and returns true without touching field
			// states or the OK button.
			return true;
		}
		
		// Stores the outcome on the field that was edited.
		if (xsField.getTextField() == field)
			xsField.setState(result);
		else if (ysField.getTextField() == field)
			ysField.setState(result);
		else if (rowField.getTextField() == field)
			rowField.setState(result);
		else if (colField.getTextField() == field)
			colField.setState(result);
		else if (xbField.getTextField() == field)
			xbField.setState(result);
		else if (ybField.getTextField() == field)
			ybField.setState(result);

		// A good edit enables OK only if no other field is still marked bad.
		enableButton = result && !xsField.isBadInput() && !ysField.isBadInput() && !rowField.isBadInput() 
			&& !colField.isBadInput() && !xbField.isBadInput() && !ybField.isBadInput();
		okButton.setEnabled(enableButton);

		return result;
	}

	/**
	 * The X1 copy is the one used for the preview and all field checks.
	 */
	private BufferedImage getSourceImage()
	{
		return sourceImages.get(Game.Scale.X1);
	}

	/**
	 * Stores the combo's choice as the session default before returning it.
	 */
	private Game.Scale getImportScale()
	{
		Session.instance().setDefaultScale((Game.Scale) scale.getSelectedItem());
		return Session.instance().getDefaultScale();
	}

	private void saveResizeMethod()
	{
		Session.instance().put("ui.import.resize", resizeMethod.getSelectedIndex());
	}

	/**
	 * Detaches the dialog from the shared actions, releases the fields and drops its references to
	 * the animation, tileset and document.
	 */
	@Override
	public void dispose()
	{
		removeAll();
		importImage.removeListener(this);
		pasteImage.removeListener(this);
		durationField.dispose();
		xsField.dispose();
		ysField.dispose();
		rowField.dispose();
		colField.dispose();
		xbField.dispose();
		ybField.dispose();
		parentAnimation = null;
		parentTileset = null;
		doc = null;
		okButton = null;
		super.dispose();
	}
}

/*
 * Edits a bitmap font: the font's XML is parsed into a map of letters keyed by their character,
 * and each letter is a rectangle on one font image plus offsets and a right padding. The letters
 * appear in three places: a side list, a property pane of spinners with a preview, and a zoomable
 * canvas where each rectangle can be picked, dragged, nudged or resized inside the image.
 * Selection runs both ways through the list. Choosing a row loads the spinners and selects the
 * canvas rectangle. Canvas edits are pushed into the spinners, whose shared change listener copies
 * them back into the current letter and marks the document dirty. save writes the 1x XML and
 * padded image into the model, then an image and an XML text for every enabled project scale,
 * while a static helper renders a small thumbnail from a font's XML and image without building the
 * page.
 */
package callera.sw.editors.font;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.PaintPanel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.lib.Game;
import callera.core.lib.io.AbstractReader;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.Menu;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.data.EditableFont;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GradientPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.newdawn.slick.tools.hiero.BMFontUtil;

@SuppressWarnings("serial")
public final class BitmapFontPage extends JPanel implements ActionListener, FieldVerifier, MouseListener
{
	private static final Logger log = Logger.getLogger(BitmapFontPage.class);
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Width and height given to a new letter when no existing letter supplies a value; see
	 * getAverageWidth and getLastHeight.
	 */
	private static final int DEFAULT_WIDTH = 8;
	private static final int DEFAULT_HEIGHT = 8;
	/**
	 * Colour of a dragged ghost while it lies wholly inside the image; outside it paintGhost uses
	 * red instead.
	 */
	private static final Color BLUE_HANDLE = new Color(0xF39C12);
	/**
	 * Half-transparent source-over composite, used for the letter overlays on the canvas and for
	 * the ghost cursor, so the glyph pixels stay visible underneath.
	 */
	private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

	
	/**
	 * Font being edited; save and importImage write into it, while editing otherwise works on
	 * editorModel and img.
	 */
	private final EditableFont model;
	
	//This model is only for this class.
	private HashMap<String, Letter> editorModel;
	
	/**
	 * Letter whose values the spinners show and edit; null whenever the list has no selection, and
	 * refreshCurrentValues does nothing then.
	 */
	private Letter currLetter;
	
	/**
	 * Owning tab, used to reach the document that edits mark dirty.
	 */
	private final FontTab tab;
	
	private CharacterList charList;
	private CharacterPane charPane;
	private FontToolbar toolbar;
	private FontCanvas canvas;

	private JLabel zoomLabel;
	private JLabel errorLabel;
	
	private AutoVerifyField character;
	private JSpinner x;
	private JSpinner y;
	private JSpinner w;
	private JSpinner h;
	private JSpinner offsetX;
	private JSpinner offsetY;
	private JSpinner advance;
	
	private CharacterPreviewPane preview;
	private CharacterList.CharacterListModel listModel;
	private JList<Letter> list;
	
	/**
	 * Panel of property rows for the current letter; showEditPane and hideEditPane toggle it as
	 * the list selection appears and disappears.
	 */
	private DialogPanel d;
	
	private ColorComboBox colorPicker;

	/**
	 * One listener shared by all seven spinners; changeSelectedLetter detaches and reattaches it
	 * so that loading a letter into the spinners is not taken for an edit.
	 */
	private final MadeChangeListener changeListener;
	
	/**
	 * Colour painted behind the image on the canvas and preview; null stands for bg="none" in the
	 * XML, and getDataAsText writes "none" back for it.
	 */
	private Color backgroundColor;

	/**
	 * Canvas image at 1x; every letter's x, y, w and h are pixel coordinates in it, and
	 * withinBounds uses its size as the limit for moves and resizes.
	 */
	private BufferedImage img;
	
	/**
	 * Images per project scale; importImage fills it with power-of-two copies, and save rebuilds
	 * every enabled scale before handing the map to the model.
	 */
	private final EnumMap<Game.Scale, BufferedImage> images;
	/**
	 * XML text per enabled scale, cleared and rebuilt by each save.
	 */
	private final EnumMap<Game.Scale, String> configs;
	/**
	 * True while images holds copies taken from an import that still match the canvas image.
	 */
	private boolean imagesImported;
	
	private final SAction addCharacter;
	private final SAction editImage;
	private final SAction importImage;
	private final SAction zoomIn;
	private final SAction zoomOut;
	
	/**
	 * Zoom read from the XML; FontCanvas starts at it and the zoom label shows it, and
	 * getDataAsText writes the canvas scale back, so the zoom survives saving.
	 */
	private float initZoom;

	/**
	 * Most recently added letter; getLastX, getLastY and getLastHeight place and size the next
	 * added letter from it.
	 */
	private Letter lastAddedLetter;
	
	private ResizePanel resizePanel;

	/**
	 * Space width, line height and letter spacing at 1x; the defaults match the fallbacks in
	 * loadDataFromText, and each is multiplied by the scale value on export.
	 */
	private int spaceWidth = 3;
	private int lineHeight = 26;
	private int letterSpacing = 0;
	
	/**
	 * Status labels beside the three fields of ResizePanel; checkField updates them as the fields
	 * are verified.
	 */
	private JLabel errorRowSpace;
	private JLabel errorRowLine;
	private JLabel errorSpacingLine;
	
	
	/**
	 * Renders a 120x90 thumbnail from a font's XML and image without building an editor. It parses
	 * info for the background and chars for the letter rectangles, then draws up to three letters
	 * side by side, centred on the thumbnail. With no XML or no drawable letters it returns a
	 * blank transparent 120x90 image. A failure to read the XML is logged rather than thrown.
	 */
	public static BufferedImage generateThumbnail(EditableFont font)
	{
		HashMap<String, Letter> editorModel = new HashMap<String, Letter>();
		Color backgroundColor = new Color(0xffffff);
		
		String xml = font.getXML();
		
		if(xml != null)
		{
			try
			{
				Document doc = FileHelper.readXMLFromString(xml);
				
				Element e = (Element) doc.getDocumentElement();
				NodeList fieldList = e.getChildNodes();
				
				for(int j = 0; j < fieldList.getLength(); j++)
				{
					if(fieldList.item(j) instanceof Element)
					{
						Element field = (Element) fieldList.item(j);
						
						String type = field.getTagName();
						
						// Only the bg attribute of info matters here; spacing and zoom play no
						// part in a thumbnail.
						if(type.equals("info"))
						{
							int rgb = Util.parseInt(field.getAttribute("bg"), 0x454545);							
							backgroundColor = new Color(rgb);
						}
						
						// Each char child becomes a Letter keyed by its character attribute. The
						// DOM gives "" for a missing attribute, so the space entry, which has no
						// character attribute, lands under the key "" with width 0 and is never
						// drawn. A missing numeric attribute makes Integer.parseInt throw
						// NumberFormatException out of this method.
						if(type.equals("chars"))
						{
							NodeList fieldList2 = field.getChildNodes();
							
							for(int i = 0; i < fieldList2.getLength(); i++)
							{
								if(fieldList2.item(i) instanceof Element)
								{
									Element item = (Element) fieldList2.item(i);
									
									String character = item.getAttribute("character");
									int x = Integer.parseInt(item.getAttribute("x"));
									int y = Integer.parseInt(item.getAttribute("y"));
									int w = Integer.parseInt(item.getAttribute("width"));
									int h = Integer.parseInt(item.getAttribute("height"));
									int xOffset = Integer.parseInt(item.getAttribute("xoffset"));
									int yOffset = Integer.parseInt(item.getAttribute("yoffset"));
									// Advance is taken from xadvance here and is not used in
									// drawing.
									int advance = Integer.parseInt(item.getAttribute("xadvance"));
									
									Letter letter = new Letter();
									letter.character = character;
									letter.x = x;
									letter.y = y;
									letter.w = w;
									letter.h = h;
									letter.offsetX = xOffset;
									letter.offsetY = yOffset;
									letter.advance = advance;
									editorModel.put(letter.character, letter);
								}
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				log.error("Failed to read XML-file of font: " + font + ".", e);
			}
			
			// Util.sortBackward decides which letters come first and so which three are drawn.
			Collection<Letter> values = Util.sortBackward(editorModel.values());
			
			if(!values.isEmpty())
			{
				BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D) img.getGraphics();
				g.setColor(backgroundColor);
				g.fillRect(0, 0, 120, 90);
	
				// First pass, over the first three letters with a positive width and height: sum
				// their widths into xOffset and heights into y. Letters with zero width or height
				// are skipped and not counted.
				int counter = 0;
				int x = 0;
				int y = 0;
				int xOffset = 0;
				for(Letter l : values)
				{
					if(l.w <= 0 || l.h <= 0)
					{
						continue;
					}
					
					y += l.h;
					xOffset += l.w;
					
					if(++counter == 3)
					{
						break;
					}
				}
				// Centre the row horizontally and use the mean height for vertical centring. With
				// widths 10, 12, 8 and heights 20, 22, 18 this gives xOffset 60 - 15 = 45 and y 60
				// / 3 = 20, so each glyph's top is at 45 - 10 = 35.
				xOffset = img.getWidth() / 2 - (xOffset / 2);
				y = counter == 0 ? 0 : y / counter;

				counter = 0;
				for(Letter l : values)
				{
					if(l.w <= 0 || l.h <= 0)
					{
						continue;
					}
					
					// Second pass draws the letters. A rectangle that runs past the font image is
					// skipped so getSubimage cannot throw, and the next letter takes its slot.
					if(l.x + l.w > font.getImage().getWidth() || l.y + l.h > font.getImage().getHeight())
					{
						continue;
					}
					
					Image subImage = font.getImage().getSubimage(l.x, l.y, l.w, l.h);
					// Letters are laid left to right from xOffset with no gap, all top-aligned at
					// the same height derived from the mean.
					g.drawImage(subImage, x + xOffset, img.getHeight() / 2 - y / 2, null);
					
					counter += 1;
					x += l.w;
					
					if(counter == 3)
					{
						break;
					}
				}
				g.dispose();
				
				return img;
			}
		}

		// Returned when the font has no XML or no drawable letters: a fully transparent image of
		// the thumbnail size.
		return new BufferedImage(120, 90, BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * Builds the page for a font. It takes the five actions with this page as their listener,
	 * parses the XML if there is any, and last of all builds the whole UI in showWindow. Fields
	 * that the UI builders read (initZoom, backgroundColor, the spacing values, changeListener and
	 * the image maps) are all set before that final call.
	 */
	public BitmapFontPage(FontTab tab, final EditableFont font)
	{
		this.backgroundColor = new Color(0x454545);
		this.initZoom = 1.0f;
		this.lastAddedLetter = null;
		
		addCharacter = Actions.getAction("font.addchar").getCopy();
		addCharacter.setListener(this);
		
		editImage = Actions.getAction("font.editimg").getCopy();
		editImage.setListener(this);
		
		importImage = Actions.getAction("font.importimg").getCopy();
		importImage.setListener(this);
	
		zoomIn = Actions.getAction("tools.zoom.in").getCopy();
		zoomIn.putValue("Name", "Zoom In");
		zoomIn.setListener(this);
	
		zoomOut = Actions.getAction("tools.zoom.out").getCopy();
		zoomOut.putValue("Name", "Zoom Out");
		zoomOut.setListener(this);
		
		this.tab = tab;
		
		this.model = font;
		// Starts empty; loadDataFromText replaces it with a freshly filled map when there is XML.
		editorModel = new HashMap<String, Letter>();

		images = new EnumMap<Game.Scale, BufferedImage>(Game.Scale.class);
		configs = new EnumMap<Game.Scale, String>(Game.Scale.class);
		
		changeListener = new MadeChangeListener();

		String s = font.getXML();

		// With XML, letters and settings come from it and the canvas image is the model's image.
		// The scaled-image map is handed to the model only if the model has none yet.
		if(s != null)
		{
			loadDataFromText(s);
			img = model.getImage(); 
			
			//Make sure the model has a set of scaled images, even if none were loaded.
			if(model.getScaledImages() == null)
			{
				model.setScaledImages(images);
			}
		}
	
		else
		{
			//If there is no XML loaded, create a new (temporary) graphic empty set of images.
			img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
			
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				// With no XML, the canvas starts as a blank 128x128 image and each enabled scale
				// gets a blank image of 128 times its value per side, e.g. 256x256 for a value of
				// 2.0.
				images.put(scale, new BufferedImage((int) (128 * scale.value), (int) (128 * scale.value), BufferedImage.TYPE_INT_ARGB));
			}
		}
		
		showWindow();
	}
	
	/**
	 * Marks the owning document as changed; the ResizePanel Save action calls it.
	 */
	public void setDirty()
	{
		tab.getDocument().markAsDirty();
	}
	
	public EditableFont getWorkingModel()
	{
		return model;
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}
	
	/**
	 * Returns the live letter map itself, so changes made through it show up in the editor.
	 */
	public HashMap<String, Letter> getData()
	{
		return editorModel;
	}
	
	/**
	 * Pads an image to the sizes BMFontUtil.nextPowerOfTwo returns for its width and height. The
	 * source is drawn unscaled at the top-left of a new ARGB image, so any added area on the right
	 * and bottom stays fully transparent and letter coordinates still match.
	 */
	public static BufferedImage getImagePowerOfTwo(BufferedImage img)
	{
		int w = BMFontUtil.nextPowerOfTwo(img.getWidth());
		int h = BMFontUtil.nextPowerOfTwo(img.getHeight());
		
		BufferedImage bufimg = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufimg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(img,0,0,null);
		g2.dispose();
		return bufimg;
	}
	
	/**
	 * Serialises the letters for one scale as XML. Every stored length is the 1x value times
	 * scale.value, truncated to int; e.g. spaceWidth 3 at a value of 1.5 gives 4. scaleW and
	 * scaleH use the power-of-two sides of the canvas image, matching what getImagePowerOfTwo
	 * produces.
	 */
	public String getDataAsText(Game.Scale scale)
	{
		int imgWidth = BMFontUtil.nextPowerOfTwo(img.getWidth());
		int imgHeight = BMFontUtil.nextPowerOfTwo(img.getHeight());
		
		// "none" keeps a cleared background distinct from a colour; a colour is stored as the
		// signed int from getRGB, which loadDataFromText reads back through readIntColor.
		String bg = backgroundColor == null ? "none" : String.valueOf(backgroundColor.getRGB());
		
		// info carries the editor's own settings (zoom, lspace, space, line, bg), and the other
		// info and common attributes are fixed values. The page file name is built from the model
		// ID. The chars count is one more than the letter map because the space entry written next
		// is not in the map.
		StringBuilder s = new StringBuilder()
	 	  		.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n")
		  		.append("<font>\n")
				.append("<info zoom=\"").append(canvas.scale).append("\" lspace=\"").append((int) (scale.value * letterSpacing)).append("\" space=\"").append((int) (scale.value * spaceWidth)).append("\" line=\"").append((int) (scale.value * lineHeight)).append("\" bg=\"").append(bg).append("\" face=\"0\" size=\"16\" bold=\"0\" italic=\"0\" charset=\"\" unicode=\"0\" stretchH=\"100\" smooth=\"1\" aa=\"1\" padding=\"0,0,0,0\" spacing=\"1,1\"/>\n")
				.append("<common lineHeight=\"").append((int) (scale.value * lineHeight)).append("\" base=\"26\" scaleW=\"").append((int) (scale.value * imgWidth)).append("\" scaleH=\"").append((int) (scale.value * imgHeight)).append("\" pages=\"1\" packed=\"0\"/>\n")
				.append("<pages>\n")
				.append("<page id=\"0\" file=\""+"font-" + model.getID()).append(".png\"/>\n")
				.append("</pages>\n")
				.append("<chars count=\"").append(editorModel.size()+1).append("\">\n");
		
		// The space character is written as a fixed id 32 entry with no glyph and an xadvance of
		// the scaled spaceWidth; loadDataFromText skips id 32 so it never becomes a letter.
		s.append("<char id=\"32\" x=\"0\" y=\"0\" width=\"0\" height=\"0\" xoffset=\"0\" yoffset=\"23\" xadvance=\"").append((int) (scale.value * spaceWidth)).append("\" page=\"0\" chnl=\"0\"/>\n");
		
		// HashMap iteration order, so the order of char entries is not fixed from one save to the
		// next.
		for(Letter l : editorModel.values())
		{
			// The id is the UTF-16 code unit of the letter's first char; the character attribute
			// is escaped for XML 1.0 so characters such as < or & survive in the attribute.
			char c = l.character.charAt(0);
			int ch = (int) c;
			String character = StringEscapeUtils.escapeXml10(l.character); 
			
			// Right padding is stored in the padding attribute, which loadDataFromText reads back
			// as advance. xadvance is the full step: padding plus width plus letterSpacing, scaled
			// once. With w 5, padding 1 and letterSpacing 1 at a value of 2.0 this writes width
			// 10, padding 2 and xadvance 14.
			s.append("<char character=\"").append(character).append("\" id=\"").append(ch).append("\" x=\"").append((int) (scale.value * l.x)).append("\" y=\"").append((int) (scale.value * l.y)).append("\" width=\"").append((int) (scale.value * l.w)).append("\" height=\"").append((int) (scale.value * l.h)).append("\" xoffset=\"").append((int) (scale.value * l.offsetX)).append("\" yoffset=\"").append((int) (scale.value * l.offsetY)).append("\" padding=\"").append((int) (scale.value * l.advance)).append("\" xadvance=\"").append((int) (scale.value * (l.advance + l.w + letterSpacing))).append("\" page=\"0\" chnl=\"0\"/>\n");
		}
		
		s.append("</chars>\n")
			.append("</font>\n");
		
		return s.toString();
	}
	
	/**
	 * Replaces the letter map with the letters in xml and reads the page settings from info,
	 * falling back to the same defaults as the fields. The map is reset before parsing, so a read
	 * failure is logged and leaves it empty while the earlier settings stay. It only fills fields;
	 * the list, canvas and preview are not refreshed here.
	 */
	public void loadDataFromText(String xml)
	{
		try
		{
			editorModel = new HashMap<String, Letter>();
			
			Document doc = FileHelper.readXMLFromString(xml);
			
			Element e = (Element) doc.getDocumentElement();
			NodeList fieldList = e.getChildNodes();
			
			for(int j = 0; j < fieldList.getLength(); j++)
			{
				if(fieldList.item(j) instanceof Element)
				{
					Element field = (Element) fieldList.item(j);
					
					String type = field.getTagName();
					
					if(type.equals("info"))
					{
						// bg="none" clears the background. Any other value, including a missing
						// attribute (which the DOM gives as ""), goes through readIntColor with
						// the default colour.
						if(field.getAttribute("bg").equals("none"))
						{
							backgroundColor = null;
						}
						
						else
						{
							backgroundColor = AbstractReader.readIntColor(field, "bg", new Color(0x454545));
						}
						
						spaceWidth = AbstractReader.readInt(field, "space", 3);
						letterSpacing = AbstractReader.readInt(field, "lspace", 0);
						lineHeight = AbstractReader.readInt(field, "line", 26);
						
						// Kept for FontCanvas, which copies it into its scale when it is built.
						initZoom = AbstractReader.readFloat(field, "zoom", 1.0f);
					}
					
					if(type.equals("chars"))
					{
						NodeList fieldList2 = field.getChildNodes();
						
						for(int i = 0; i < fieldList2.getLength(); i++)
						{
							if(fieldList2.item(i) instanceof Element)
							{
								Element item = (Element) fieldList2.item(i);
								
								int id = AbstractReader.readInt(item, "id");
								
								// id 32 is the space entry that getDataAsText writes by itself, so
								// it is not turned into a letter.
								if(id != 32)
								{
									// Without a character attribute the character is rebuilt from
									// the id; the attribute text is then passed through
									// unescapeXml as well.
									String character = AbstractReader.readString(item, "character", String.valueOf(Character.toChars(id)));
									character = StringEscapeUtils.unescapeXml(character);
									
									int x = AbstractReader.readInt(item, "x");
									int y = AbstractReader.readInt(item, "y");
									int w = AbstractReader.readInt(item, "width");
									int h = AbstractReader.readInt(item, "height");
									int xOffset = AbstractReader.readInt(item, "xoffset");
									int yOffset = AbstractReader.readInt(item, "yoffset");
									// Right padding comes from the padding attribute, defaulting
									// to 0, not from xadvance, which also includes width and
									// letter spacing.
									int advance = AbstractReader.readInt(item, "padding", 0);
									
									Letter letter = new Letter();
									letter.character = character;
									letter.x = x;
									letter.y = y;
									letter.w = w;
									letter.h = h;
									letter.offsetX = xOffset;
									letter.offsetY = yOffset;
									letter.advance = advance;
									
									// Keyed by character, so a later entry with the same character
									// replaces an earlier one.
									editorModel.put(letter.character, letter);
								}
							}
						}
					}
				}
			}
		}
		
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the layout in a fixed order. The sidebars come first because they create the list,
	 * spinners and preview that canvas code calls. The canvas and toolbar follow, then the bottom
	 * bar with the zoom label. Only after that is the canvas sized, one selection registered per
	 * letter, and the first list row selected.
	 */
	private void showWindow()
	{
		setLayout(new BorderLayout());
		
		createSidebars();
		createCanvas();
		
		add(createBottomBar(), BorderLayout.SOUTH);
		
		canvas.resetSize(img.getWidth(), img.getHeight());
		
		for(Letter l : editorModel.values())
		{
			canvas.addSelection(l);
		}
		
		// Selecting row 0 fires valueChanged and so changeSelectedLetter, which looks up the
		// selection filled in by the loop above.
		if(list.getModel().getSize() > 0)
		{
			list.setSelectedIndex(0);
		}
	}

	private void showEditPane()
	{
		d.setVisible(true);
	}

	private void hideEditPane()
	{
		d.setVisible(false);
	}
	
	/**
	 * Builds the bottom strip. It holds a zoom label starting at initZoom as a percentage (1.5
	 * shows 150%) and an error label that the preview sets when a letter's bounds do not fit the
	 * image. A gear button opens a popup with the page's actions.
	 */
	public JComponent createBottomBar()
	{
		PaintPanel bottomBar = UI.createBlankBottomBar();

		zoomLabel = new RoundLabel();
		bottomBar.add(Box.createHorizontalStrut(10));
		bottomBar.add(zoomLabel);

		zoomLabel.setText((int) (initZoom * 100) + "%");

		errorLabel = new RoundLabel();
		bottomBar.add(Box.createHorizontalStrut(30));
		bottomBar.add(errorLabel);

		errorLabel.setText("---");

		Dimension d = new Dimension(30, 23);
		GroupButton act = new GroupButton(0);
		act.setIcon(MacIcons.GEAR);
		act.setTargetHeight(23);
		act.setMargin(new Insets(0, 0, 0, 0));
		act.setMinimumSize(d);
		act.setPreferredSize(d);
		act.setMaximumSize(d);

		JPopupMenu popup = new JPopupMenu();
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
				// Opens the popup just below the gear button on any press, not only on a platform
				// popup trigger.
				popup.show(e.getComponent(), 0, act.getSize().height);
			}
		}

		act.addMouseListener(new PopupListener());

		bottomBar.add(Box.createHorizontalGlue());
		bottomBar.add(act);
		bottomBar.add(Box.createHorizontalStrut(20));
		
		return bottomBar;
	}
	
	/**
	 * The left side holds the character list; the right side holds the preview and property pane.
	 * Building these also assigns list, listModel, preview, d and the spinners, which later code
	 * uses without null checks.
	 */
	private void createSidebars()
	{
		JPanel left = new JPanel(new BorderLayout());
		add(left, BorderLayout.WEST);
		
		JPanel right = new JPanel(new BorderLayout());
		add(right, BorderLayout.EAST);
		right.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
		right.setBackground(Theme.LIGHT_BG_COLOR3);
		
		charList = new CharacterList();
		left.add(charList, BorderLayout.CENTER);
		
		charPane = new CharacterPane();
		right.add(charPane, BorderLayout.NORTH);
	}
	
	/**
	 * The toolbar sits above the canvas. The canvas is in a scroll pane with both bars always
	 * shown, and its preferred size, set by resetSize, decides how far it scrolls.
	 */
	private void createCanvas()
	{
		JPanel p = new JPanel(new BorderLayout());
		add(p, BorderLayout.CENTER);
		
		toolbar = new FontToolbar();
		p.add(toolbar, BorderLayout.NORTH);
	
		canvas = new FontCanvas();
		canvas.setBackground(backgroundColor);

		JScrollPane scroller = UI.createScrollPane(canvas);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroller.setBackground(Theme.LIGHT_BG_COLOR);
		p.add(scroller, BorderLayout.CENTER);
	}

	/**
	 * Detaches the shared listener from all seven spinners; used with addListeners around code
	 * that sets spinner values itself.
	 */
	private void removeListeners()
	{
		if(changeListener != null)
		{
			x.removeChangeListener(changeListener);
			y.removeChangeListener(changeListener);
			w.removeChangeListener(changeListener);
			h.removeChangeListener(changeListener);
			offsetX.removeChangeListener(changeListener);
			offsetY.removeChangeListener(changeListener);
			advance.removeChangeListener(changeListener);
		}
	}
	
	private void addListeners()
	{
		if(changeListener != null)
		{
			x.addChangeListener(changeListener);
			y.addChangeListener(changeListener);
			w.addChangeListener(changeListener);
			h.addChangeListener(changeListener);
			offsetX.addChangeListener(changeListener);
			offsetY.addChangeListener(changeListener);
			advance.addChangeListener(changeListener);
		}
	}
	
	/**
	 * Makes l the current letter and loads its values into the spinners with the listener
	 * detached. Otherwise setting x would run refreshCurrentValues while the other six spinners
	 * still hold the previous letter's values, and those would be copied into l. Afterwards the
	 * pane is shown, the preview resized and the canvas selection moved to l's rectangle.
	 */
	public void changeSelectedLetter(Letter l)
	{
		currLetter = l;
		
		removeListeners();
		
		character.setText(currLetter.character);
		x.setValue(currLetter.x);
		y.setValue(currLetter.y);
		w.setValue(currLetter.w);
		h.setValue(currLetter.h);
		offsetX.setValue(currLetter.offsetX);
		offsetY.setValue(currLetter.offsetY);
		advance.setValue(currLetter.advance);
		
		addListeners();
		
		showEditPane();
		preview.update();
		
		// The lookup goes by object identity, since Letter keeps Object's equals and hashCode.
		canvas.setSelection(canvas.selections.get(l));
	}
	
	/**
	 * Left panel listing the letters in listModel order. Selection changes drive
	 * changeSelectedLetter, and the outer class receives the list's mouse events for its context
	 * menu.
	 */
	public final class CharacterList extends JPanel implements ListSelectionListener
	{
		public CharacterList()
		{
			super(new BorderLayout());
			setPreferredSize(new Dimension(165, 1));
			
			PaintPanel title = new GradientPanel("Characters");
			title.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Theme.BORDER_COLOR));
			add(title, BorderLayout.NORTH);
			
			listModel = new CharacterListModel();
			list = new JList<Letter>(listModel);
			list.setCellRenderer(new CharacterListRenderer());
			list.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			list.setBackground(Theme.EDITOR_BG_COLOR);
			list.setForeground(Theme.TEXT_COLOR);
			list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			list.setVisibleRowCount(-1);
			list.addListSelectionListener(this);
			list.addMouseListener(BitmapFontPage.this);
			
			JScrollPane scroller = UI.createScrollPane(list);
			scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
			add(scroller, BorderLayout.CENTER);
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Ignores intermediate events while a selection gesture is still adjusting, so each
			// change is handled once.
			if(!e.getValueIsAdjusting())
			{
				if(list.getSelectedIndex() != -1)
				{
					changeSelectedLetter(list.getSelectedValue());
				}
				
				else
				{
					// With nothing selected, currLetter is cleared and the pane hidden, so later
					// spinner events write nowhere.
					currLetter = null;
					hideEditPane();
					preview.update();
					repaint();
				}
			}
		}

		/**
		 * Rows are rebuilt from editorModel in the order Util.sortBackward returns; refresh drops
		 * all rows first, so it can be called after each addition.
		 */
		public final class CharacterListModel extends DefaultListModel<Letter>
		{
			public CharacterListModel()
			{
				refresh();
			}
			
			public void refresh()
			{
				removeAllElements();
				
				Collection<Letter> values = Util.sortBackward(editorModel.values());
				
				for(Letter l : values)
				{
					addElement(l);
				}
			}
		}
		
		/**
		 * One label reused for every row, showing the letter's character as text and tooltip, with
		 * the background marking the selected row.
		 */
		private final class CharacterListRenderer extends JLabel implements ListCellRenderer<Letter>
		{
			public CharacterListRenderer()
			{
				setOpaque(true);
				setHorizontalAlignment(LEFT);
				setVerticalAlignment(CENTER);
				setHorizontalTextPosition(RIGHT);
				setVerticalTextPosition(CENTER);
				setIconTextGap(5);
			}

			public Component getListCellRendererComponent(JList<? extends Letter> list, Letter value, int index, boolean isSelected, boolean cellHasFocus)
			{
				if(isSelected)
				{
					setBackground(Color.GRAY);
				}
				
				else
				{
					setBackground(Theme.EDITOR_BG_COLOR);
				}
				
				setForeground(list.getForeground());
				
				setText(value.character);
				setToolTipText(value.character);
				
				return this;
			}
		}
	}
	
	/**
	 * Shows the current letter's glyph at the canvas zoom, placed at its offsets on the page
	 * background.
	 */
	private final class CharacterPreviewPane extends JPanel
	{
		private final JPanel preview;
	
		/**
		 * Resizes the inner panel to fit the glyph and its offsets at the canvas scale, plus one
		 * pixel for the border; e.g. scale 2, w 5 and offsetX 1 give a width of 13. With no letter
		 * it reserves a 16 by 16 area, 33 pixels at scale 2.
		 */
		public void update()
		{
			float scale = canvas.scale;
			
			if(currLetter == null)
			{
				preview.setPreferredSize(new Dimension((int) (16 * scale) + 1, (int) (16 * scale) + 1));
			}
			
			else
			{
				preview.setPreferredSize(new Dimension((int) (scale * (currLetter.w + currLetter.offsetX)) + 1, (int) (scale * (currLetter.h + currLetter.offsetY)) + 1));
			}
			
			preview.repaint();
			preview.revalidate();
			revalidate();
			repaint();
		}
		
		public CharacterPreviewPane()
		{
			super(new BorderLayout());
			
			preview = new JPanel()
			{
				@Override
				public void paintComponent(Graphics g)
				{
					// Nothing is painted while no letter is selected.
					if(currLetter != null)
					{
						float scale = canvas.scale;
						
						super.paintComponent(g);

						Graphics2D g2 = (Graphics2D) g;
						g2.scale(scale, scale);
						g2.setColor(backgroundColor);
						// The fill is given in image units after scaling, so it covers more than
						// the panel; the excess falls outside the clip.
						g2.fillRect(0, 0, getWidth(), getHeight());
						
						try
						{
							// getSubimage throws RasterFormatException when the rectangle is not
							// inside img. That is caught and shown in the bottom error label, and
							// the next successful paint resets the label.
							Image subImage = img.getSubimage(currLetter.x, currLetter.y, currLetter.w, currLetter.h);
							g2.drawImage(subImage, currLetter.offsetX, currLetter.offsetY, null);
							
							errorLabel.setText("---");
						}
						
						catch(RasterFormatException e)
						{
							errorLabel.setText("Warning: " + currLetter.character + " has invalid bounds.");
						}
						
						// Undoes the scaling so any later painting with this Graphics is unscaled
						// again.
						g2.scale(1 / scale, 1 / scale);

					}
				}
			};
			
			preview.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1));

			setPreferredSize(new Dimension(170, 170));
			setBackground(Theme.APP_COLOR);

			JPanel wrapper = new JPanel();
			wrapper.setBackground(Theme.APP_COLOR);
			wrapper.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			GridBagLayout layout = new GridBagLayout();
			wrapper.setLayout(layout);
			wrapper.add(preview);
			
			JScrollPane scroller = UI.createScrollPane(wrapper);
			scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
			add(scroller, BorderLayout.CENTER);
		}
	}
	
	/**
	 * Right panel with the title, the preview in the centre and the property rows below. The
	 * character field is read-only because letters are added, not renamed. The shared change
	 * listener is attached to each spinner as soon as it is built, so changeListener must exist
	 * before showWindow runs.
	 */
	private final class CharacterPane extends JPanel
	{
		public CharacterPane()
		{
			super(new BorderLayout());
			setBackground(Theme.LIGHT_BG_COLOR3);
			
			PaintPanel title = new GradientPanel("Current Character");
			title.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
			add(title, BorderLayout.NORTH);

			JPanel p = new JPanel(new BorderLayout());
			p.setPreferredSize(new Dimension(200, 250));
			p.setBackground(Theme.LIGHT_BG_COLOR3);
			p.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
			add(p, BorderLayout.SOUTH);
			
			preview = new CharacterPreviewPane();
			add(preview, BorderLayout.CENTER);
			
			d = new DialogPanel(Theme.LIGHT_BG_COLOR3);
			p.add(d, BorderLayout.CENTER);
			
			character = new AutoVerifyField(16, BitmapFontPage.this, "");
			character.disableErrorIcon();
			character.getTextField().setEditable(false);
			
			x = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			y = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			w = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			h = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			offsetX = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			offsetY = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			advance = FontPage.createSpinner(Integer.MAX_VALUE, 0);
			
			d.addTextFieldRestrictedWidth("Character", character, 30);
			
			d.addGenericRow("X", FontPage.wrapSpinner(x, ""));
			d.addGenericRow("Y", FontPage.wrapSpinner(y, ""));
			d.addGenericRow("Width", FontPage.wrapSpinner(w, ""));
			d.addGenericRow("Height", FontPage.wrapSpinner(h, ""));
			d.addGenericRow("Offset X", FontPage.wrapSpinner(offsetX, ""));
			d.addGenericRow("Offset Y", FontPage.wrapSpinner(offsetY, ""));
			d.addGenericRow("Right Padding", FontPage.wrapSpinner(advance, ""));
			
			d.finishBlock();
			
			x.addChangeListener(changeListener);
			y.addChangeListener(changeListener);
			w.addChangeListener(changeListener);
			h.addChangeListener(changeListener);
			offsetX.addChangeListener(changeListener);
			offsetY.addChangeListener(changeListener);
			advance.addChangeListener(changeListener);
		}
	}
	
	/**
	 * Either event marks the document dirty and copies every spinner value into the current
	 * letter.
	 */
	private final class MadeChangeListener implements ActionListener, ChangeListener
	{
		public void actionPerformed(ActionEvent e)
		{
			tab.getDocument().markAsDirty();			
			refreshCurrentValues();
		}
		
		public void stateChanged(ChangeEvent e)
		{
			tab.getDocument().markAsDirty();
			refreshCurrentValues();
		}
	}
	
	/**
	 * Copies all seven spinners into currLetter at once through toString and parseInt. Canvas
	 * rectangles read straight from the Letter, so the repaint shows the new position and size
	 * right away.
	 */
	public void refreshCurrentValues()
	{
		if(currLetter != null)
		{
			currLetter.x = Integer.parseInt(x.getValue().toString());
			currLetter.y = Integer.parseInt(y.getValue().toString());
			currLetter.w = Integer.parseInt(w.getValue().toString());
			currLetter.h = Integer.parseInt(h.getValue().toString());
			currLetter.offsetX = Integer.parseInt(offsetX.getValue().toString());
			currLetter.offsetY = Integer.parseInt(offsetY.getValue().toString());
			currLetter.advance = Integer.parseInt(advance.getValue().toString());
			
			preview.update();
			repaint();
		}
	}
	
	/**
	 * Top bar with the action buttons and the background colour picker. It also creates the hidden
	 * ResizePanel below it, which the Edit Properties button toggles.
	 */
	@SuppressWarnings("serial")
	private final class FontToolbar extends JPanel
	{
		public FontToolbar()
		{
			super(new BorderLayout());

			PaintPanel b = UI.createButtonPanel(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR), BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.TEXT_COLOR)));
			b.setPreferredSize(new Dimension(1, 35));
			add(b, BorderLayout.CENTER);
			
			add(resizePanel = new ResizePanel(), BorderLayout.SOUTH);
			resizePanel.setVisible(false);
			
			JLabel colorLabel = new JLabel("Background");
			colorPicker = new ColorComboBox();
			colorPicker.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1));
			colorPicker.setColorValueVisible(false);
			colorPicker.setButtonVisible(false);
			colorPicker.setSelectedColor(backgroundColor);
			Dimension d = new Dimension(35, 25);
			colorPicker.setPreferredSize(d);
			colorPicker.setMaximumSize(d);
			// A picked colour is applied to the canvas and preview and marks the document dirty.
			colorPicker.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					changeBackgroundColor();
				}
			});

			GroupButton add;
			add = new GroupButton(0);
			add.setAction(addCharacter);
			
			GroupButton replace;
			replace = new GroupButton(1);
			replace.setAction(importImage);
			
			GroupButton edit;
			edit = new GroupButton(2);
			edit.setAction(editImage);
			
			GroupButton props;
			props = new GroupButton(3);
			props.setText("Edit Properties");
			props.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					resizePanel.setVisible(!resizePanel.isVisible());
				}
			});
			
			GroupButton zoomUp;
			zoomUp = new GroupButton(1);
			zoomUp.setAction(zoomIn);
			zoomUp.setText("");

			GroupButton zoomDown;
			zoomDown = new GroupButton(3);
			zoomDown.setAction(zoomOut);
			zoomDown.setText("");

			if(Util.isMacOSX() && Util.isJava16orNewer())
			{
				zoomUp.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
				zoomDown.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
			}
			
			b.add(Box.createHorizontalStrut(10));
			b.add(add);
			b.add(Box.createHorizontalStrut(30));
			b.add(zoomUp);
			b.add(zoomDown);
			b.add(Box.createHorizontalGlue());
			b.add(colorLabel);
			b.add(Box.createHorizontalStrut(5));
			b.add(colorPicker);
			b.add(Box.createHorizontalStrut(30));
			b.add(replace);
			b.add(edit);
			b.add(props);
			b.add(Box.createHorizontalStrut(10));
		}
	}
	
	/**
	 * Opens the dialog and, unless it was cancelled, adds one letter for each typed character that
	 * is not yet in the map. A character typed twice is added once, because the second check sees
	 * the first. Each new letter sits right after the previously added one, takes the mean width
	 * and the last height, and is selected. On an empty font, "ab" gives a at (0,0) 8x8, then b at
	 * (8,0) with width 8 / 1 = 8.
	 */
	private void addCharacter()
	{
		CharacterDialog dg = new CharacterDialog(SW.get());
		
    	if(!dg.canceled())
    	{
	    	String input = dg.getResult();
	    	
	    	for(int i = 0; i < input.length(); ++i)
	    	{
	    		char c = input.charAt(i);
	    		
	    		boolean duplicate = false;
	    		
	    		// A scan over the values; every letter is stored under its own character, so this
	    		// matches a key lookup.
	    		for(Letter l : editorModel.values())
	    		{
	    			if(l.character.equals(String.valueOf(c)))
	    			{
	    				duplicate = true;
	    				break;
	    			}
	    		}
	    		
	    		if(!duplicate)
	    		{
			    	Letter l = new Letter();
			    	l.character = String.valueOf(c);
			    	l.x = getLastX();
			    	l.y = getLastY();
			    	l.w = getAverageWidth();
			    	l.h = getLastHeight();
			    	l.offsetX = 0;
			    	l.offsetY = 0;
			    	l.advance = 0;
			    	editorModel.put(l.character, l);
			    	canvas.addSelection(l);
			    	lastAddedLetter = l;
			    	
			    	// The list is refreshed before selecting so the new row exists; selecting it
			    	// loads it through changeSelectedLetter.
			    	listModel.refresh();
			    	list.setSelectedValue(lastAddedLetter, true);
	    		}
	    	}
			
			preview.update();
			repaint();
	    	tab.getDocument().markAsDirty();
	    	canvas.requestFocusInWindow();
    	}
	}
	
	private void changeBackgroundColor()
	{
		backgroundColor = colorPicker.getSelectedColor();
		canvas.setBackground(backgroundColor);
		preview.repaint();
		canvas.repaint();
		
		tab.getDocument().markAsDirty();
	}
	
	/**
	 * Loads the chosen file and builds a power-of-two copy for each enabled scale from the scale
	 * the user says the file was drawn at. The file's size measured at 1x may not exceed 1024 on
	 * either side; at a declared value of 2.0, a file 2100 pixels wide gives 1050 and is refused.
	 * The letter map is left unchanged.
	 */
	private void importImage()
	{
		ImportImageDialog dg = new ImportImageDialog(SW.get());
		
		if(!dg.canceled())
		{
			// The catch below handles the IOException that getBufferedImageNoFallback declares,
			// which covers a path that does not load as an image.
			ImageIcon test = new ImageIcon(dg.path.getText());
			
			int resizeMethod = dg.resizeMethod.getSelectedIndex();
			Game.Scale realScale = (Game.Scale) dg.scale.getSelectedItem();
			
			try
			{
				BufferedImage temp = ImageUtil.getBufferedImageNoFallback(test.getImage());
				
				if(temp.getWidth() / realScale.value > 1024 || temp.getHeight() / realScale.value > 1024)
				{
					MessageDialog.showErrorDialog("Image is too big", "Images cannot exceed 1024 in either dimension.");
					return;
				}
				
				for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					BufferedImage scaled = ImageUtil.rescaleImage(temp, scale, realScale, resizeMethod);
					scaled = getImagePowerOfTwo(scaled);
					
					images.put(scale, scaled);
					// Records that images now hold import copies, which save then uses as its
					// scaling source.
					imagesImported = true;
					
					if(scale == Game.Scale.X1)
					{
						// Only the X1 result replaces img; if X1 is not an enabled scale the
						// canvas keeps its previous image.
						img = scaled;
					}
				}
				
				canvas.resetSize(img.getWidth(), img.getHeight());
			}
			
			catch (IOException ex)
			{
				log.error(ex.getMessage(), ex);
				MessageDialog.showErrorDialog("Invalid Image", "The specified file does not exist or is not an image.");
				return;
			}
			
			preview.update();
			revalidate();
			repaint();
			canvas.revalidate();
			
			tab.getDocument().markAsDirty();
			model.markAsMustWrite();
		}
	}
	
	/**
	 * Sends the canvas image to ExternalAppLauncher together with the model and this page, and
	 * marks the document dirty straight away.
	 */
	private void editImage()
	{
		ExternalAppLauncher.sendToImageEditor(img, model, this);
		
		tab.getDocument().markAsDirty();		
	}
	
	private void zoomIn()
	{
		canvas.zoomIn();
		
	 	canvas.revalidate();
	 	canvas.repaint();
	}
	
	private void zoomOut()
	{
		canvas.zoomOut();
		
	 	canvas.revalidate();
	 	canvas.repaint();
	}
	
	/**
	 * Replaces the canvas image with the file at externalPath and clears imagesImported, so the
	 * next save scales every size from this image instead of an earlier import. Letters keep their
	 * coordinates.
	 */
	public void updateImage(String externalPath)
	{
		ImageIcon test = new ImageIcon(externalPath);
		
		img = ImageUtil.getBufferedImage(test.getImage());
		imagesImported = false;
		canvas.resetSize(img.getWidth(), img.getHeight());
		
		preview.update();
		revalidate();
		repaint();
		canvas.revalidate();
	}
	
	/**
	 * Canvas handle for one letter. Position and size are read from and written to the letter
	 * itself, so spinner and canvas edits act on the same data. The ghost is a separate rectangle
	 * that follows a drag until release.
	 */
	private static final class Selection
	{
		private final Letter letter;
		
	 	/**
	 	 * Reused rectangle that getBounds refills on each call; a caller keeping a result must
	 	 * copy it, as dirtyOld does.
	 	 */
	 	private final Rectangle readOnlyBounds = new Rectangle(0, 0, 1, 1);
 	    /**
 	     * Copy handed out by getGhost, so callers cannot move the real ghost; it changes only
 	     * through setGhostLocation and resetGhostSize.
 	     */
 	    private final Rectangle ghostGetter = new Rectangle(0, 0, 1, 1);
 	    private final Rectangle ghost = new Rectangle(0, 0, 1, 1);
	    private boolean drawGhost = false;
	    
	 	public Selection(Letter shape)
	 	{
			letter = shape;
		}
	 	
	 	/**
	 	 * Two selections are equal when they wrap the same Letter object, since Letter has no
	 	 * equals of its own.
	 	 */
	 	@Override
		public boolean equals(Object object)
	 	{
	 		if(object == null)
	 		{
	 			return false;
	 		}
	 		
	 		if(object == this)
	 		{
	 			return true;
	 		}

			if (object.getClass() != getClass())
			{
				return false;
			}
					
	 		Selection other = (Selection) object;
	 		return new EqualsBuilder()
	 		.append(letter, other.letter)
	 		.isEquals();	 					
		}
	    
	 	@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
				.append(letter)
				.toHashCode();
		}	 	 	
		
		/**
		 * Returns 1 in every case, so the checks against zero elsewhere only matter for a null
		 * selection.
		 */
		public int getNumObjects()
		{
			return 1;
		}

		@Override
	 	public String toString()
	 	{
	 		return new StringBuilder()
	 			.append("[X,Y: ").append(getX()).append(", ").append(getY())
	 			.append(" ")
	 			.append("]").toString();
	 
	 	}
		
		public boolean contains(Selection s)
		{
			return s.equals(this);
		}
		
		public Rectangle getBounds()
		{
			readOnlyBounds.setBounds(getX(), getY(), getWidth(), getHeight());
	        return readOnlyBounds;
	    }
		
		public int getX()
		{
			return letter.x;
		}
		
		public int getY()
		{
			return letter.y;
		}
		
		public int getWidth()
		{
			return letter.w;
		}
		
		public int getHeight()
		{
			return letter.h;
		}
		
		/**
		 * No bounds check here; moveSelection checks the target rectangle before calling it.
		 */
		public void translate(int dx, int dy)
		{
			letter.x = letter.x + dx;
			letter.y = letter.y + dy;
		}
		
		public void resize(int dx, int dy)
		{
			letter.w = letter.w + dx;
			letter.h = letter.h + dy;
		}
		
		public Rectangle getGhost()
		{
			ghostGetter.setBounds(ghost);
	        return ghostGetter;
	    }
		
		public void setGhostLocation(int x, int y)
		{
			ghost.setLocation(x, y);
	    }

	    public void resetGhostSize()
		{
			ghost.setSize(getWidth(), getHeight());
	    }

	    public void drawingGhost(boolean drawGhost)
		{
			this.drawGhost = drawGhost;
	    }

	    public boolean isDrawingGhost()
		{
			return drawGhost;
	    }
	}
	
	/**
	 * Paints the image at the current zoom with a half-transparent rectangle over each letter, and
	 * handles picking, dragging, arrow-key nudging and resizing. Mouse positions are divided by
	 * the zoom into image pixels; at zoom 2 a click at (100, 60) hits pixel (50, 30). Each press,
	 * drag and release ends in update, which pushes the selection's bounds into the spinners.
	 */
	private final class FontCanvas extends JPanel implements MouseListener, MouseMotionListener, KeyListener
	{
		/**
		 * One selection per letter, keyed by identity; addSelection and removeSelection keep it in
		 * step with editorModel.
		 */
		private final HashMap<Letter, Selection> selections;
		private float scale = 1.0f;
		
		/**
		 * Image size at 1x, kept so zooming can resize the canvas without reading the image again.
		 */
		private int currWidth;
		private int currHeight;

		/**
		 * Offset from the selection's top-left corner to the press point, so a drag keeps the grip
		 * where it was taken.
		 */
		private int relativeX;
		private int relativeY;
		
		private Selection currentSelection;
		
    	/**
    	 * Scratch rectangle that holds a copy of bounds taken before a change.
    	 */
    	private final Rectangle dirtyOld = new Rectangle(0,0,1,1);
    	
		public FontCanvas()
		{
			super(new BorderLayout());
			
			scale = initZoom;
			selections = new HashMap<Letter, Selection>();
			
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		public void addSelection(Letter l)
		{
			selections.put(l, new Selection(l));
			revalidate();
			repaint();
		}
		
		public void removeSelection(Letter l)
		{
			selections.remove(l);
			revalidate();
			repaint();
		}
		
		/**
		 * Writes the selection's position and size into the x, y, w and h spinners. With the
		 * listener attached, those values flow back through refreshCurrentValues into the letter
		 * and mark the document dirty. Does nothing without a selection.
		 */
		public void update()
		{
			if(currentSelection != null)
			{
				int xVal = currentSelection.getBounds().x;
				int yVal = currentSelection.getBounds().y;
				int wVal = currentSelection.getBounds().width;
				int hVal = currentSelection.getBounds().height;
				
				x.setValue(xVal);
				y.setValue(yVal);
				w.setValue(wVal);
				h.setValue(hVal);

				preview.update();
				
				revalidate();
				repaint();
			}
		}

		/**
		 * Keeps the list in step with the canvas: null clears the list selection, and anything
		 * else selects its letter, which runs the list's selection handler.
		 */
		public void setSelection(Selection s)
		{
			currentSelection = s;
			
			if(s == null)
			{
				list.clearSelection();
			}
			
			else
			{
				list.setSelectedValue(s.letter, true);
			}
			
			preview.update();
			
			revalidate();
			repaint();
		}
		
		/**
		 * Returns the first selection whose rectangle contains the point; where rectangles
		 * overlap, the winner depends on HashMap order.
		 */
		public Selection getObjectAtPoint(int x, int y)
		{
			Point p = new Point(x,y);
			
			for(Selection s : selections.values())
			{
				if(s.getBounds().contains(p))
				{
					return s;
				}
			}
			
			return null;			
		}

		public void markDirty()
		{
			tab.getDocument().markAsDirty();
		}

		/**
		 * Preferred size is the image size times the zoom, truncated; 128x128 at 0.25 gives 32x32.
		 */
		public void resetSize(int w, int h)
		{
			currWidth = w;
			currHeight = h;
			Dimension d = new Dimension((int) (w * scale), (int) (h * scale));
			setMinimumSize(d);
			setPreferredSize(d);
			
			preview.update();
		}

		/**
		 * Doubles the zoom, capped at 8, and resizes the canvas to match.
		 */
		public void zoomIn()
		{
			setZoomScale(scale * 2);
			resetSize(currWidth, currHeight);
		 	revalidate();
		 	repaint();

		 	preview.revalidate();
		 	preview.repaint();
		}
		
		public void zoomOut()
		{
			setZoomScale(scale / 2);
			resetSize(currWidth, currHeight);
		 	revalidate();
		 	repaint();

		 	preview.revalidate();
		 	preview.repaint();
		}
		
		/**
		 * Clamps to 0.25 through 8. From 1, three zoom-ins reach 8 and a fourth stays there; two
		 * zoom-outs reach 0.25. The label shows the clamped value.
		 */
		private void setZoomScale(float scale)
		{
			if(scale > 8)
			{
				scale = 8;
			}
			
			else if(scale < 0.25)
			{
				scale = 0.25f;
			}
			
			this.scale = scale;

			zoomLabel.setText((int) (scale * 100) + "%");

		}
    
		/**
		 * Paints in image units. It fills the background, draws the image at the origin, overlays
		 * each letter at half opacity (one colour for the current letter, another for the rest),
		 * restores the composite, then draws the selection marker at full opacity.
		 */
		@Override
	    protected void paintComponent(Graphics g)
	    {
	        super.paintComponent(g);

	        Graphics2D g2 = (Graphics2D)g;
	        g2.scale(scale, scale);
	        
	    	g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            g.drawImage(img, 0, 0, null);
            
            Composite composite = g2.getComposite();
	        g2.setComposite(ALPHA);
	        
			for(Selection s : selections.values())
			{
				Letter l = s.letter;
				
				if(l == currLetter)
				{
					g.setColor(new Color(0x27AE60));
				}
				
				else
				{
					g.setColor(new Color(0xF39C12));
				}

				g.fillRect(l.x, l.y, l.w, l.h);
			}

	        g2.setComposite(composite);
	        paintSelection(g2);
			
	        g2.scale(1/scale, 1/scale);
	    }
	
	    /**
	     * Converts a mouse position to image pixels by dividing by the zoom and truncating.
	     */
	    public int translateToLocalX(MouseEvent e)		{ return (int) (e.getX() / scale); }
	    public int translateToLocalY(MouseEvent e)		{ return (int) (e.getY() / scale); }
	    
		@Override
		public void mouseMoved(MouseEvent e)
		{
			// Taking focus on hover lets the arrow and delete keys reach the canvas without a
			// click first.
			requestFocusInWindow();	
		}
		
		@Override
		public void mouseEntered(MouseEvent e)
		{
			requestFocusInWindow();
		}
		
		@Override
		public void mouseExited(MouseEvent e)
		{
		}
		
		@Override
		public void mouseClicked(MouseEvent e)
		{
		}
		
		/**
		 * Delete or Backspace removes the selected letter. Arrows act on the selection: with Alt
		 * they step the list selection, with Shift they grow or shrink it by one pixel, and plain
		 * arrows move it by one pixel. Moves and resizes that would leave the image are refused.
		 */
		public void keyPressed(KeyEvent e)
		{
			if(e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
			{
				deleteSelection();
			}

			if(e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT)
			{
				if(e.isAltDown())
				{
					if(e.getKeyCode() == KeyEvent.VK_UP)
					{
						int index = list.getSelectedIndex();
						
						if(index > 0)
						{
							list.setSelectedIndex(index - 1);
						}
					}
					
					if(e.getKeyCode() == KeyEvent.VK_DOWN)
					{
						int index = list.getSelectedIndex();
						
						if(index < list.getModel().getSize())
						{
							list.setSelectedIndex(index + 1);
						}
					}					
				}
				
				else if(e.isShiftDown())
				{
					if(e.getKeyCode() == KeyEvent.VK_UP)
					{
						alterSize(0, -1);
					}

					if(e.getKeyCode() == KeyEvent.VK_DOWN)
					{
						alterSize(0, 1);
					}
					
					if(e.getKeyCode() == KeyEvent.VK_LEFT)
					{
						alterSize(-1, 0);
					}
		
					if(e.getKeyCode() == KeyEvent.VK_RIGHT)
					{
						alterSize(1, 0);
					}

					update();
				}
				
				else
				{
					nudge(e);
					update();
				}
			}
		}
	
		public void keyReleased(KeyEvent e)	{}
		public void keyTyped(KeyEvent e){}

		/**
		 * Picks whatever is under the point, possibly nothing, records the grip offset and selects
		 * it.
		 */
		private void selectObjectAtPoint(int x, int y)
		{
			currentSelection = getObjectAtPoint(x, y);		
			setSelectionPoint(x, y);
			select();
		}
		
		@Override
		public void mouseReleased(MouseEvent e)
		{
			int x = translateToLocalX(e);
			int y = translateToLocalY(e);
			
			handleMouseRelease(x, y);

			update();
		}
	
		/**
		 * After a drag the ghost is committed as a move; a release over empty space without a drag
		 * deselects.
		 */
		private void handleMouseRelease(int x, int y)
		{
			if(checkNoItemsSelected())
			{
			}
			
			else
			{
				boolean wasDrawingGhost = currentSelection.isDrawingGhost();

				if(wasDrawingGhost)
				{
					endMoveObject();
				}
				
				deselectIfHitNothing(wasDrawingGhost, x, y);
			}
		}
		
		/**
		 * Moves the letter by the distance between ghost and current bounds, but only if the ghost
		 * lies wholly inside the image. The ghost is cleared either way, so an out-of-bounds drop
		 * leaves the letter in place. A letter at (10,10) gripped at (12,15) and dragged to
		 * (30,40) has its ghost at (28,35) and moves by (18,25).
		 */
		private void endMoveObject()
		{
        	Rectangle ghost = currentSelection.getGhost();            	
        	dirtyOld.setBounds(currentSelection.getBounds());

			if(withinBounds(ghost))
        	{
				moveSelection((int)ghost.getX() - dirtyOld.x, (int)ghost.getY() - dirtyOld.y);
			}
			
        	repaint();
        	currentSelection.drawingGhost(false);
        	
        	log.debug("End Move Object.");
		}
		
		/**
		 * True when r fits inside the canvas image; on a 128-wide image, x 120 with width 8 fits
		 * and x 121 does not.
		 */
		private boolean withinBounds(Rectangle r)
		{
			return new Rectangle(0, 0, img.getWidth(), img.getHeight()).contains(r);
		}
		
		private boolean hitNothing(int x, int y)
		{
			return getObjectAtPoint(x, y) == null;
		}
		
		private void deselectIfHitNothing(boolean wasDrawingGhost, int x, int y)
		{
			boolean hitNothing = hitNothing(x, y);
			
			if(hitNothing && !wasDrawingGhost)
			{
				deselect();
            	log.debug("Deselect (Hit Nothing).");
			}
		}
		
		private boolean checkNoItemsSelected()
		{
        	log.debug("Checking if no items: " + currentSelection);

        	return currentSelection == null || currentSelection.getNumObjects() == 0;
        }

		private void select()
		{
	    	if(currentSelection != null)
	    	{
		        log.debug("Selected: " + currentSelection);
		        repaint();
	    	}
			
			setSelection(currentSelection);
		}
		
		public void deselect()
		{
        	if (currentSelection != null)
        	{
        		currentSelection.drawingGhost(false);
        		log.debug("Deselect");
                clearSelection();
        	}
        }      
		
		private void clearSelection()
		{
			log.debug("Clear Selection");
        	
        	repaint();
        	
            currentSelection = null;
			setSelection(null);
        }
		
		/**
		 * Only the ghost moves while dragging; the letter changes on release.
		 */
		@Override
        public void mouseDragged(MouseEvent e)
        {
	        int x = translateToLocalX(e);
	        int y = translateToLocalY(e);

	        setGhostPos(x, y);
        	update();
        }
		
		/**
		 * Places the ghost at the pointer minus the grip offset and sizes it to the selection;
		 * does nothing without a selection.
		 */
		private void setGhostPos(int x, int y)
		{
			if(currentSelection != null)
			{
				x = x - relativeX;
				y = y - relativeY;

				Rectangle ghost = currentSelection.getGhost();            	
	        	dirtyOld.setBounds(ghost);
	        	
	        	currentSelection.setGhostLocation(x, y);
	        	currentSelection.resetGhostSize();
	        	currentSelection.drawingGhost(true);
	        	
	        	repaint();
	        	
	        	log.debug("Normal Dragging.");
			}
		}

        public void mousePressed(MouseEvent e)
        {
	        int x = translateToLocalX(e);
	        int y = translateToLocalY(e);

	        handleMousePress(x, y);

			update();
	    }

		private Selection getSelectionAtPoint(int x, int y)
		{
			return getObjectAtPoint(x, y);
		}
		
		/**
		 * There are three cases. With nothing selected, whatever lies under the pointer is
		 * selected. With something selected and empty space pressed, the selection is cleared.
		 * Pressing a rectangle replaces the selection unless it is the same one; either way the
		 * grip offset is reset so a following drag starts from this point.
		 */
		private void handleMousePress(int x, int y)
        {
			Selection newSelection = getSelectionAtPoint(x, y);

			if(checkNoItemsSelected())
			{
				selectObjectAtPoint(x, y);
				log.debug("Case 1: Select New Object (Nothing Previously Selected).");
			}

			else if(newSelection == null)
			{
				deselect();
				log.debug("Case 2A: Nothing selected.");
			}

			else
			{
				if(currentSelection.contains(newSelection))
				{
				}

				else
				{
					deselect();
					currentSelection = newSelection;
					log.debug("Case 2C: Select Different Object (Something Previously Selected).");
				}
				
	            setSelectionPoint(x, y);
				select();
			}
		}

		private void setSelectionPoint(int x, int y)
		{
			if(currentSelection != null)
			{
				relativeX = x - currentSelection.getX();
				relativeY = y - currentSelection.getY();
			}
		}
		
		/**
		 * Refused while a ghost is being dragged. It removes the rectangle, then the letter from
		 * the map and list; removeCurrentLetter acts on currLetter, which selecting on the canvas
		 * sets through the list to this selection's letter.
		 */
		public void deleteSelection()
		{
			if(currentSelection != null)
			{
				if(!currentSelection.isDrawingGhost())
				{
					removeSelection(currentSelection.letter);
					removeCurrentLetter();
					clearSelection();

					markDirty();
				}
			}
		}
        
		/**
		 * Resizes by dw and dh while keeping the top-left corner, and is refused when the result
		 * would leave the image.
		 */
		private void alterSize(int dw, int dh)
		{
        	if(currentSelection == null || currentSelection.getNumObjects() <= 0)
        	{
        		return;
        	}
        	
        	dirtyOld.setBounds(currentSelection.getBounds());
        	Rectangle check = new Rectangle(currentSelection.getX(), currentSelection.getY(), currentSelection.getWidth() + dw, currentSelection.getHeight() + dh);
        	
        	boolean inBounds = withinBounds(check);
        		
        	if(inBounds)
        	{
		    	markDirty();
		    	
		    	currentSelection.resize(dw, dh);
		    	repaint();
        	}
        	
        	else
        	{
        		log.debug("Out of Bounds");
        	}
        }
        
        /**
         * Consuming the event keeps Swing key bindings from also acting on the arrow key.
         */
        private void nudge(KeyEvent e)
        {
	    	e.consume();
			
			int dx = 0;
			int dy = 0;
			
	    	if(e.getKeyCode() == KeyEvent.VK_UP) 	      { dy = -1; }
	    	else if (e.getKeyCode() == KeyEvent.VK_DOWN)  { dy = 1;  }
	    	
	    	if(e.getKeyCode() == KeyEvent.VK_LEFT)      { dx = -1; }
	    	else if (e.getKeyCode() == KeyEvent.VK_RIGHT)  { dx = 1;  }
	    	
	    	if (currentSelection != null) 
	    	{
	    		if(dx != 0 || dy != 0)
	    		{
	    			moveSelection(dx, dy);
	    		}	
			}
        }
		
		/**
		 * Checks the moved rectangle against the image before changing the letter; e.g. on a
		 * 128-wide image a letter at x 120 with width 8 cannot move right.
		 */
		private void moveSelection(int dx, int dy)
		{
        	if(currentSelection.getNumObjects() <= 0)
        	{
        		return;
        	}
        	
        	log.debug("Translating selection: " + currentSelection + " by (" + dx + "," + dy + ")");
        	dirtyOld.setBounds(currentSelection.getBounds());
        	        	
        	Rectangle check = currentSelection.getBounds();
        	check.translate(dx, dy);
        	
        	boolean inBounds = withinBounds(check);
        		
        	if(inBounds)
        	{
		    	markDirty();
		    	
		    	currentSelection.translate(dx, dy);
		    	repaint();
        	}
        	
        	else
        	{
        		log.debug("Out of Bounds");
        	}			
		}
		
	    public void paintSelection(Graphics2D g)
        {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	        
	        Selection s = currentSelection;
	        
	        if(s != null)
	        {
	        	paintSingle(g, s);
	        }
	    }
	    
	    /**
	     * Draws the ghost while dragging, otherwise a small cross over the selection in the
	     * current colour.
	     */
	    private void paintSingle(Graphics2D g, Selection s)
	    {
	        if(s.isDrawingGhost())
	        {
	            paintGhost(g, BLUE_HANDLE, s.getGhost());
	        }

	        else
	        {
	            PaintUtil.drawSmallCross(g, g.getColor(), s.getBounds());
	        }
	    }
	    
	    /**
	     * The ghost is drawn in the handle colour while it fits the image and in red when a drop
	     * there would be refused.
	     */
	    private void paintGhost(Graphics2D g, Color handleColor, Rectangle ghost)
	    {
	    	if(withinBounds(ghost))
	    	{
	    		g.setColor(handleColor);
	    	}
	    	
	    	else
	    	{
	    		g.setColor(Color.RED);
	    	}
	    	
	    	PaintUtil.drawCursor(g, ghost, ALPHA);
	    	PaintUtil.drawCross(g, g.getColor(), ghost);
	    }
	}
	
	/**
	 * One glyph: its character key, its rectangle in the 1x image, its offsets and its right
	 * padding. compareTo reverses case-insensitive order, so "a".compareTo("b") is positive and b
	 * sorts before a; compareTo(null) returns -1.
	 */
	private static final class Letter implements Comparable<Letter>
	{
		private String character;
		private int x;
		private int y;
		private int w;
		private int h;
		private int offsetX;
		private int offsetY;
		private int advance;
		
		public String toString()
		{
			return character;
		}

		@Override
		public int compareTo(Letter o)
		{
			if(o == null)
			{
				return -1;
			}
			
			return o.toString().compareToIgnoreCase(this.toString());
		}
	}
	
	/**
	 * Integer mean of all widths; widths 6, 7 and 9 give 22 / 3 = 7. An empty map or an all-zero
	 * sum gives DEFAULT_WIDTH.
	 */
	private int getAverageWidth()
	{
		if(editorModel.isEmpty())
		{
			return DEFAULT_WIDTH;
		}
		
		int sum = 0;
		for(Letter l : editorModel.values())
		{
			sum += l.w;
		}

		if(sum == 0)
		{
			return DEFAULT_WIDTH;
		}
		
		return sum / editorModel.size();
	}
	
	/**
	 * Height of the last added letter; before one is added it takes the height of whichever letter
	 * the map yields first.
	 */
	private int getLastHeight()
	{
		if(editorModel.isEmpty())
		{
			return DEFAULT_HEIGHT;
		}
		
		if(lastAddedLetter == null)
		{
			return editorModel.values().iterator().next().h;
		}
		
		return lastAddedLetter.h;
	}
	
	/**
	 * The x just right of the last added letter, e.g. x 10 and width 6 give 16; 0 before any
	 * letter is added.
	 */
	private int getLastX()
	{
		if(editorModel.isEmpty() || lastAddedLetter == null)
		{
			return 0;
		}
		
		return lastAddedLetter.x + lastAddedLetter.w;
	}
	
	/**
	 * Keeps new letters on the same row as the last added one; 0 before any letter is added.
	 */
	private int getLastY()
	{
		if(editorModel.isEmpty() || lastAddedLetter == null)
		{
			return 0;
		}
		
		return lastAddedLetter.y;
	}
	
	/**
	 * Dialog asking for the characters to add; canceled is set only by the Cancel action.
	 */
	@SuppressWarnings("serial")
	private final class CharacterDialog extends CalleraDialog implements FieldVerifier
	{
		private static final int WIDTH = 330;
		private static final int HEIGHT = 135;
		
		private AbstractButton okButton;
		private AutoVerifyField nameField;
		
		private boolean canceled = false;
		
		public CharacterDialog(JFrame owner)
		{
			super(owner, "Add Character(s)", WIDTH, HEIGHT, false);

			add(createContentPanel(), BorderLayout.CENTER);
			setVisible(true);
		}
		
		public boolean canceled()
		{
			return canceled;
		}
		
		public String getResult()
		{
			return nameField.getText();
		}

		@Override
		public JComponent createContentPanel()
		{
			DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
			
			nameField = new AutoVerifyField(this, "");
			panel.addTextField("Character(s)", nameField);
			
			JLabel l = new JLabel("Specify the character(s) to add to this font.");
			l.setForeground(Theme.TEXT_COLOR.darker());
			
			panel.addGenericRow("", l);
			panel.finishBlock();
			panel.addVerticalGlue();

			verify();
			return panel;
		}

		@Override
		public JPanel createButtonPanel()
		{
			okButton = new GroupButton(0);
			JButton cancelButton = new GroupButton(0);
			
	        okButton.setAction(new AbstractAction(lang.get("globals.ok"))
	        {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if(verify())
					{
						setVisible(false);
					}
				}
			});
	        
	        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
	        {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					cancel();
				}
			});
	        
			return ButtonBarFactory.createButtonBar(this, new AbstractButton[] {okButton, cancelButton}, 0);
		}
		
		public void cancel()
		{
			canceled=true;
			setVisible(false);
		}

		protected boolean verify()
		{
			if(!nameField.verify())
			{
				return false;
			}
			
			return true;
		}

		/**
		 * Trims the text, disables OK when it is empty, and rejects text equal to the character of
		 * an existing letter.
		 */
		@Override
		public boolean verifyText(JTextField field, String text)
		{
			if(text != null)
				text = text.trim();
			
			boolean result = !VerificationHelper.isNullOrEmpty(text);
			
			for(Letter l : editorModel.values())
			{
				if(l.character.equals(text))
				{
					return false;
				}
			}
			
			okButton.setEnabled(result);
			
			return result;
		}
	}

	/**
	 * Dialog for an image path, the scale the image was drawn at (starting at the session's
	 * default scale) and a resize method (starting at the stored session choice).
	 */
	@SuppressWarnings("serial")
	private static final class ImportImageDialog extends CalleraDialog implements FieldVerifier
	{
		private static final int WIDTH = 350;
		private static final int HEIGHT = 265;
		
		private AbstractButton okButton;

		private AutoVerifyField path;
		private JComboBox<Game.Scale> scale;
		private JComboBox<String> resizeMethod;
		
		private boolean canceled = false;
		
		public ImportImageDialog(JFrame owner)
		{
			super(owner, "Import Image for Font", WIDTH, HEIGHT, false);

			add(createContentPanel(), BorderLayout.CENTER);
			setVisible(true);
		}
		
		public boolean canceled()
		{
			return canceled;
		}

		@Override
		public JComponent createContentPanel()
		{
			DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);

			GroupButton button = new GroupButton(0);
			button.setText(lang.get("globals.choose2"));
			button.disableEtching();

			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The chosen file's absolute path fills the field and verification runs again
					// so OK reflects it.
					File file = UI.showOpenFileChooser(lang.get("globals.choose2"));

					if (file != null)
					{
						path.setText(file.getAbsolutePath());
						verify();
					}
				}
			});

			path = new AutoVerifyField(16, this, "");
			path.disableErrorIcon();
			
			panel.addExpandableTextFieldButtonCombo("Font's Image", path, button);

			scale = new JComboBox<Game.Scale>(Game.Scale.values());
			scale.setSelectedItem(Session.instance().getDefaultScale());
			
			resizeMethod = new JComboBox<String>(new String[]
			{
				lang.get("prefs.gen.asset.resize1"),
				lang.get("prefs.gen.asset.resize2"),
				lang.get("prefs.gen.asset.resize3")
			});
			
			resizeMethod.setSelectedIndex(Session.instance().fetchInt("ui.import.resize"));
			
			panel.addDropdown(lang.get("prefs.gen.asset.scale"), scale);
			panel.addDescriptionNoSpace("The scale of the image which you are importing.");
			panel.addDropdown(lang.get("prefs.gen.asset.resize"), resizeMethod);
			panel.addDescriptionNoSpace("What kind of smoothing to apply when rescaling the image.");
			
			panel.finishBlock();        
			panel.addVerticalGlue();

			verify();
			return panel;
		}

		@Override
		public JPanel createButtonPanel()
		{
			okButton = new GroupButton(0);
			JButton cancelButton = new GroupButton(0);
			
	        okButton.setAction(new AbstractAction(lang.get("globals.ok"))
	        {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if(verify())
					{
						setVisible(false);
					}
				}
			});
	        
	        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
	        {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					cancel();
				}
			});
	        
			return ButtonBarFactory.createButtonBar(this, new AbstractButton[] {okButton, cancelButton}, 0);
		}
		
		public void cancel()
		{
			canceled=true;
			setVisible(false);
		}

		protected boolean verify()
		{
			if(!path.verify())
				return false;
			
			return true;
		}

		/**
		 * Only requires a non-empty path; whether the file loads is checked in importImage.
		 */
		@Override
		public boolean verifyText(JTextField field, String text)
		{
			boolean result = !VerificationHelper.isNullOrEmpty(text);
			
			okButton.setEnabled(result);
			
			return result;
		}
	}
	
	/**
	 * The outer page verifies only the read-only character field, which passes in every case.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		return true;
	}

	/**
	 * Dispatches on the action command, compared with the localized names of the five actions; a
	 * command matching none is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("font.addchar")))
		{
			addCharacter();
		}
		
		else if(msg.equals(lang.get("font.importimg")))
		{
			importImage();
		}
		
		else if(msg.equals(lang.get("font.editimg")))
		{
			editImage();
		}
		
		else if(msg.equals(lang.get("tools.zoom.in")))
		{
			zoomIn();
		}
		else if(msg.equals(lang.get("tools.zoom.out")))
		{
			zoomOut();
		}
	}

	/**
	 * Writes the 1x XML and the padded canvas image into the model, then rebuilds the image for
	 * every enabled scale, then the XML for every enabled scale. getDataAsText reads img, canvas
	 * scale and the spacing fields, so the XML matches the images saved in the same call.
	 */
	public void save()
	{
		String s = getDataAsText(Game.Scale.X1);
		model.setXML(s);
		
		model.setImage(getImagePowerOfTwo(img));
		
		Game.Scale max = Game.getGame().projectScales.getMaxScale();
		
		// An imported image at the highest project scale is used as the source so smaller scales
		// are derived downwards. Otherwise every scale is rescaled up from the 1x canvas image.
		if(imagesImported && images.containsKey(max))
		{
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				BufferedImage scaledImage = ImageUtil.rescaleImage(images.get(max), scale, max, Session.instance().getResizeMethod());
				images.put(scale, scaledImage);
			}
		}
		
		else
		{
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				BufferedImage scaledImage = ImageUtil.rescaleImage(img, scale, Game.Scale.X1, Session.instance().getResizeMethod());
				images.put(scale, scaledImage);
			}
		}
		
		// The editor's own map is passed to the model.
		model.setScaledImages(images);
		model.memoryUsageUpdated();
		
		// Configs are rebuilt only for enabled scales, so a scale that is no longer enabled loses
		// its entry.
		configs.clear();
		
		for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			s = getDataAsText(scale);
			configs.put(scale, s);
		}
		
		model.setScaledConfigs(configs);
	}
	
	/**
	 * On the list, a popup trigger with a current letter opens a menu with one entry that removes
	 * that letter from canvas, map and list.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if(e.isPopupTrigger() && currLetter != null)
		{
			JPopupMenu popupMenu = new JidePopupMenu();
			JMenuItem menuItem = new JMenuItem();
			menuItem.setText(lang.get("globals.remove.item", new String[] {currLetter.character}));
			menuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					canvas.removeSelection(currLetter);
					removeCurrentLetter();
				}});
		
			popupMenu.add(menuItem);
			list.add(popupMenu);
			popupMenu.show(list, e.getX(), e.getY());
		}
	}
	
	/**
	 * Needs a non-null currLetter. It removes the letter from the map and list, clears the canvas
	 * and list selection and hides the pane; the canvas rectangle is removed by the caller.
	 */
	private void removeCurrentLetter()
	{
		editorModel.remove(currLetter.character);
		listModel.removeElement(currLetter);
		
		currLetter = null;
		canvas.setSelection(null);
		hideEditPane();
		preview.update();
		repaint();
	}
	
	/**
	 * Used for the gear popup. JComponent has no addSeparator, so the call goes to JPopupMenu or
	 * JMenu by the actual type. Accelerators are A, E, P, = and -.
	 */
	public void mountMenu(JComponent editMenu)
	{
		JMenuItem item;
		editMenu.add(item = MenuHelper.createMenuItem(addCharacter));
		Menu.setAccelerator(item, KeyEvent.VK_A, false);

		editMenu.add(item = MenuHelper.createMenuItem(editImage));
		Menu.setAccelerator(item, KeyEvent.VK_E, false);
		
		editMenu.add(item = MenuHelper.createMenuItem(importImage));
		Menu.setAccelerator(item, KeyEvent.VK_P, false);

		if(editMenu instanceof JPopupMenu)
		{
			((JPopupMenu) editMenu).addSeparator();
		}

		else
		{
			((JMenu) editMenu).addSeparator();
		}
		
		editMenu.add(item = MenuHelper.createMenuItem(zoomIn));
		Menu.setAccelerator(item, KeyEvent.VK_EQUALS, false);

		editMenu.add(item = MenuHelper.createMenuItem(zoomOut));
		Menu.setAccelerator(item, KeyEvent.VK_MINUS, false);
	}

	/**
	 * Same entries and accelerators as the JComponent form, for a JMenu.
	 */
	public void mountMenu(JMenu editMenu)
	{
		JMenuItem item;
		editMenu.add(item = MenuHelper.createMenuItem(addCharacter));
		Menu.setAccelerator(item, KeyEvent.VK_A, false);

		editMenu.add(item = MenuHelper.createMenuItem(editImage));
		Menu.setAccelerator(item, KeyEvent.VK_E, false);
		
		editMenu.add(item = MenuHelper.createMenuItem(importImage));
		Menu.setAccelerator(item, KeyEvent.VK_P, false);

		editMenu.addSeparator();
		
		editMenu.add(item = MenuHelper.createMenuItem(zoomIn));
		Menu.setAccelerator(item, KeyEvent.VK_EQUALS, false);

		editMenu.add(item = MenuHelper.createMenuItem(zoomOut));
		Menu.setAccelerator(item, KeyEvent.VK_MINUS, false);
	}
	
	@Override
	public void mouseReleased(MouseEvent e)	{}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}

	/**
	 * Paints a rounded background in its background colour before the text; as a non-opaque
	 * JLabel, the super call adds only the text and icon.
	 */
	@SuppressWarnings("serial")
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
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			g.setColor(getBackground());
			g.fillRoundRect(0, 0, getSize().width, getSize().height, 15, 15);
			
			super.paintComponent(g);
		}
	}

	/**
	 * Edits space width, line height and letter spacing. Save parses the three fields into the
	 * outer fields and marks the document dirty; Cancel puts the current values back into the
	 * fields.
	 */
	@SuppressWarnings("serial")
	private final class ResizePanel extends JPanel implements FieldVerifier
	{
		private AutoVerifyField wField;
		private AutoVerifyField hField;
		private AutoVerifyField spacingField;

		private JButton okButton;
		
		public ResizePanel()
		{
			setLayout(new BorderLayout());
			setBackground(Theme.LIGHT_BG_COLOR);
			setPreferredSize(new Dimension(1, 170));
			setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
			
			add(createButtonPanel(), BorderLayout.SOUTH);
			add(createContentPanel(), BorderLayout.CENTER);
		}

		public JComponent createContentPanel()
		{
			DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
			
			Dimension d = new Dimension(80, 22);

			errorRowSpace = new JLabel();
			errorRowSpace.setForeground(Theme.TEXT_COLOR.darker());
			errorRowSpace.setIconTextGap(8);
			
			errorRowLine = new JLabel();
			errorRowLine.setForeground(Theme.TEXT_COLOR.darker());
			errorRowLine.setIconTextGap(8);
			
			errorSpacingLine = new JLabel();
			errorSpacingLine.setForeground(Theme.TEXT_COLOR.darker());
			errorSpacingLine.setIconTextGap(8);

			wField = new AutoVerifyField(this, "");
			wField.disableErrorIcon();
			wField.setText(String.valueOf(spaceWidth));

			wField.requestFocusInWindow();
			wField.setPreferredSize(d);
			wField.setMinimumSize(d);
			wField.setMaximumSize(d);
			wField.setBackground(null);
			wField.setOpaque(false);
			
			JPanel p;
			p = new JPanel();
			p.setOpaque(false);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(wField);
			p.add(Box.createHorizontalGlue());

			panel.addTextField("Space (Width)", wField, errorRowSpace, 200);

			hField = new AutoVerifyField(this, "");
			hField.disableErrorIcon();
			hField.setText(String.valueOf(lineHeight));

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
			
			panel.addTextField("Line Height", hField, errorRowLine, 200);

			spacingField = new AutoVerifyField(this, "");
			spacingField.disableErrorIcon();
			spacingField.setText(String.valueOf(letterSpacing));

			spacingField.setPreferredSize(d);
			spacingField.setMinimumSize(d);
			spacingField.setMaximumSize(d);
			spacingField.setBackground(null);
			spacingField.setOpaque(false);

			p = new JPanel();
			p.setOpaque(false);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(spacingField);
			p.add(Box.createHorizontalGlue());
			
			panel.addTextField("Letter Spacing", spacingField, errorSpacingLine, 200);
			
			panel.finishBlock();
			panel.addVerticalGlue();

			verify();
			return panel;
		}

		public JPanel createButtonPanel()
		{
			okButton = new GroupButton(0);
			
	        okButton.setAction(new AbstractAction(lang.get("globals.savechanges"))
	        {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// verifyText enables Save only while all three fields pass checkField.
					spaceWidth = Integer.parseInt(wField.getText());
					lineHeight = Integer.parseInt(hField.getText());
					letterSpacing = Integer.parseInt(spacingField.getText());
					setDirty();
					setVisible(false);
				}
			});
	        
			GroupButton cancelButton = new GroupButton(0);
	        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
	        {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					wField.setText(String.valueOf(spaceWidth));
					hField.setText(String.valueOf(lineHeight));
					spacingField.setText(String.valueOf(letterSpacing));
					setVisible(false);
				}
			});
	        
			return ButtonBarFactory.createButtonBar(null, new JButton[] {}, new JButton[] {okButton, cancelButton}, 0);
		}
    		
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
			
			if(!spacingField.verify())
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Returns false until all three fields have been created. Save is enabled only while all
		 * three fields pass; the return value is the check for the text being verified.
		 */
		@Override
		public boolean verifyText(JTextField field, String text)
		{
			if(wField == null || hField == null || spacingField == null)
			{
				return false;
			}
			
			boolean result = checkField(field, wField.getText()) && checkField(field, hField.getText()) && checkField(field, spacingField.getText());

			okButton.setEnabled(result);
			
			return checkField(field, text);
		}
		
		/**
		 * The error label is chosen by which text field is passed; any field other than wField's
		 * or spacingField's updates the line-height label. Empty text is marked required, a
		 * non-negative integer is OK, and a negative or non-numeric value is an error.
		 */
		private boolean checkField(JTextField field, String text)
		{
			JLabel errorRow;
			
			if(wField.getTextField() == field)
			{
				errorRow = errorRowSpace;
			}
			
			else if(spacingField.getTextField() == field)
			{
				errorRow = errorSpacingLine;
			}
			
			else
			{
				errorRow = errorRowLine;
			}
			
			if(VerificationHelper.isNullOrEmpty(text))
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("bg.error.size"), VerificationHelper.LabelType.REQUIRED);
				return false;
			}
			
			if(VerificationHelper.isNonNegativeInteger(text))
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), VerificationHelper.LabelType.OK);
				return true;
			}
			
			else if(VerificationHelper.isInteger(text))
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("bg.error.size"), VerificationHelper.LabelType.ERROR);
				return false;
			}
			
			else
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("bg.error.size"), VerificationHelper.LabelType.ERROR);
				return false;
			}
		}
	}
}

/*
 * Edits a TrueType-based font's settings through a form with a live preview. Each control change
 * runs changed(), which copies every control into the model through apply(), redraws the preview
 * from the model and marks the document dirty. save() runs apply() again and serialises the model
 * into key=value text, replacing the font's text only when it differs. The static spinner,
 * units-row and colour-box builders at the end are shared with other pages.
 */
package callera.sw.editors.font;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import com.jidesoft.combobox.ColorComboBox;

import callera.sw.data.EditableFont;
import callera.sw.data.EditableFont.Charset;
import callera.sw.data.EditableFont.Face;
import callera.sw.data.EditableFont.Style;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.dg.DialogPanel;

/**
 * The page of a normal (TrueType-based) font: family, size, style, colours, outline, shadow,
 * smoothing and the characters to include, with a preview. Every change goes into the model at
 * once; save() also writes the settings into the font's text, which the font writer turns into
 * the bitmap font.
 */
@SuppressWarnings("serial")
public final class FontPage extends JPanel
{
	private static final Logger log = Logger.getLogger(FontPage.class);
	private static final LanguagePack lang = LanguagePack.get();
	private static final String SAMPLE = "AaBbCcXxYyZz 0123456789";

	private final FontTab tab;
	private final EditableFont model;

	private final JComboBox<Face> face = new JComboBox<Face>(Face.values());
	private final JComboBox<Style> style = new JComboBox<Style>(Style.values());
	private final JComboBox<Charset> chars = new JComboBox<Charset>(Charset.values());
	private final JTextField alphabet = new JTextField();
	/**
	 * Each spinner gets its range when built in the constructor; for example, size is limited to 1
	 * to 500 px and the shadow offsets to -100 to 100.
	 */
	private final JSpinner size, gradientOffset, strokeSize, shadowX, shadowY, shadowBlur;
	private final ColorComboBox color, gradientColor, strokeColor, shadowColor;
	private final JCheckBox gradient = new JCheckBox(), smoothing = new JCheckBox();
	private final JLabel preview = new JLabel(SAMPLE, SwingConstants.CENTER);

	public FontPage(FontTab tab, EditableFont model)
	{
		this.tab = tab;
		this.model = model;

		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));

		DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		panel.addHeader(lang.get("font.cat.style"));

		CapsuleButton chooseFile = new CapsuleButton(lang.get("globals.choose2"));
		chooseFile.addActionListener(e -> chooseFontFile());
		panel.addDropdownButtonCombo(lang.get("font.face"), titleCase(face), chooseFile);
		face.setSelectedItem(model.getFace());

		panel.addGenericRow(lang.get("globals.size"), wrapSpinner(size = createSpinner(1, 500, model.getSize()), "px"));
		panel.addDropdown(lang.get("font.cat.style"), titleCase(style));
		style.setSelectedItem(model.getStyle());
		panel.addCheckbox(lang.get("globals.aa"), smoothing);
		smoothing.setSelected(model.isSmoothing());
		panel.addDropdown(lang.get("font.chars"), titleCase(chars));
		chars.setSelectedItem(model.getSet());
		panel.addTextField(lang.get("font.chars"), alphabet);
		// A null custom alphabet shows as an empty field, so the first apply stores an empty
		// string rather than null.
		alphabet.setText(model.getCustomAlphabet() == null ? "" : model.getCustomAlphabet());
		panel.finishBlock();

		panel.addHeader(lang.get("font.cat.color"));
		panel.addColorPicker(lang.get("font.color"), color = createColorBox(true));
		color.setSelectedColor(model.getColor());
		panel.addCheckbox(lang.get("font.gradient"), gradient);
		gradient.setSelected(model.getGradientColor() != null);
		panel.addColorPicker(lang.get("font.gradient"), gradientColor = createColorBox(true));
		// The box falls back to white so that ticking the gradient box has a colour to store at
		// once.
		gradientColor.setSelectedColor(model.getGradientColor() == null ? Color.WHITE : model.getGradientColor());
		panel.addGenericRow(lang.get("loader.bar.offset.y"), wrapSpinner(gradientOffset = createSpinner(-500, 500, model.getGradientOffset()), "px"));
		panel.finishBlock();

		panel.addHeader(lang.get("font.cat.fx"));
		panel.addColorPicker(lang.get("cat.graphics.props.stroke"), strokeColor = createColorBox(true));
		// Black is only what the box shows when there is no outline colour; apply stores it only
		// once the outline size is above 0.
		strokeColor.setSelectedColor(model.getStrokeColor() == null ? Color.BLACK : model.getStrokeColor());
		panel.addGenericRow(lang.get("cat.graphics.props.stroke"), wrapSpinner(strokeSize = createSpinner(0, 100, model.getStrokeSize()), "px"));
		panel.addColorPicker(lang.get("font.shadow"), shadowColor = createColorBox(true));
		shadowColor.setSelectedColor(model.getShadowColor() == null ? Color.BLACK : model.getShadowColor());
		panel.addGenericRow(lang.get("loader.bar.offset.x"), wrapSpinner(shadowX = createSpinner(-100, 100, model.getShadowX()), "px"));
		panel.addGenericRow(lang.get("loader.bar.offset.y"), wrapSpinner(shadowY = createSpinner(-100, 100, model.getShadowY()), "px"));
		panel.addGenericRow(lang.get("font.blur"), wrapSpinner(shadowBlur = createSpinner(0, 100, model.getShadowBlur()), "px"));
		panel.finishBlock();

		panel.addHeader(lang.get("bg.preview"));
		preview.setOpaque(true);
		preview.setBackground(Theme.LIGHT_BG_COLOR);
		preview.setPreferredSize(new Dimension(400, 120));
		panel.addGenericRow(preview);
		panel.finishBlock();
		panel.addFinalRow(new JLabel());

		add(UI.createScrollPane(panel), BorderLayout.CENTER);
		// The preview is drawn from the model as it was loaded, before any listener exists.
		refreshPreview();

		// Listeners are attached only after every control holds the model's values, so filling the
		// controls in does not call changed() or mark the document dirty just by opening the page.
		for(JComboBox<?> box : new JComboBox<?>[] { face, style, chars })
		{
			box.addActionListener(e -> changed());
		}

		for(JSpinner s : new JSpinner[] { size, gradientOffset, strokeSize, shadowX, shadowY, shadowBlur })
		{
			s.addChangeListener(e -> changed());
		}

		for(ColorComboBox c : new ColorComboBox[] { color, gradientColor, strokeColor, shadowColor })
		{
			c.addActionListener(e -> changed());
		}

		gradient.addActionListener(e -> changed());
		smoothing.addActionListener(e -> changed());
		alphabet.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				changed();
			}

			public void removeUpdate(DocumentEvent e)
			{
				changed();
			}

			// A plain-text document fires this only for attribute changes, so typing and deleting
			// are fully covered by the two methods above.
			public void changedUpdate(DocumentEvent e)
			{
			}
		});
	}

	private void changed()
	{
		// Order matters: refreshPreview reads the model, so apply must copy the controls into it
		// first.
		apply();
		refreshPreview();
		tab.getDocument().markAsDirty();
	}

	/**
	 * Copies the controls into the model. A gradient colour counts only while the gradient box is
	 * ticked, and outline and shadow colours only while their size or offsets make them show.
	 */
	private void apply()
	{
		model.setFace((Face) face.getSelectedItem());
		model.setSize(((Number) size.getValue()).intValue());
		model.setStyle((Style) style.getSelectedItem());
		model.setSmoothing(smoothing.isSelected());
		model.setSet((Charset) chars.getSelectedItem());
		model.setCustomAlphabet(alphabet.getText());
		model.setColor(color.getSelectedColor());
		// With the gradient box unticked, the colour picked is kept in its box but the model gets
		// null, so save writes no gradient.color key.
		model.setGradientColor(gradient.isSelected() ? gradientColor.getSelectedColor() : null);
		model.setGradientOffset(((Number) gradientOffset.getValue()).intValue());
		model.setStrokeSize(((Number) strokeSize.getValue()).intValue());
		// This reads the stroke size set on the line above, so the two lines must stay in this
		// order; a size of 0 stores null, and save then writes no stroke.color key.
		model.setStrokeColor(model.getStrokeSize() > 0 ? strokeColor.getSelectedColor() : null);
		model.setShadowX(((Number) shadowX.getValue()).intValue());
		model.setShadowY(((Number) shadowY.getValue()).intValue());
		model.setShadowBlur(((Number) shadowBlur.getValue()).intValue());
		// For example, X 0, Y 0 and blur 0 give no shadow and a null colour, while X 2 alone
		// stores the picked colour.
		boolean shadow = model.getShadowX() != 0 || model.getShadowY() != 0 || model.getShadowBlur() > 0;
		model.setShadowColor(shadow ? shadowColor.getSelectedColor() : null);
	}

	/**
	 * Writes the settings into the font's text in the keys the font reads back, e.g. family=Serif,
	 * size=24, style=bold, color=ff000000.
	 */
	public void save()
	{
		apply();

		Properties p = new Properties();
		p.setProperty("family", family());
		p.setProperty("size", String.valueOf(model.getSize()));
		// NORMAL is written as plain and BOTH as bold italic; any other style is written as its
		// lowercased name.
		p.setProperty("style", model.getStyle() == Style.NORMAL ? "plain" : model.getStyle() == Style.BOTH ? "bold italic" : model.getStyle().name().toLowerCase(Locale.ENGLISH));
		p.setProperty("antialias", String.valueOf(model.isSmoothing()));
		// The set's ordinal indexes this array, so the Charset constants must keep this order and
		// number exactly five.
		p.setProperty("chars", new String[] { EditableFont.PATTERN_ALL, EditableFont.PATTERN_LETTERS, EditableFont.PATTERN_NUMBERS, EditableFont.PATTERN_SIMPLE, EditableFont.PATTERN_CUSTOM }[model.getSet().ordinal()]);
		// apply has just copied the text field into the model, so the alphabet is a string here;
		// Properties rejects null values.
		p.setProperty("alphabet", model.getCustomAlphabet());
		putColor(p, "color", model.getColor());
		putColor(p, "gradient.color", model.getGradientColor());
		p.setProperty("gradient.offset", String.valueOf(model.getGradientOffset()));
		putColor(p, "stroke.color", model.getStrokeColor());
		p.setProperty("stroke.size", String.valueOf(model.getStrokeSize()));
		putColor(p, "shadow.color", model.getShadowColor());
		p.setProperty("shadow.x", String.valueOf(model.getShadowX()));
		p.setProperty("shadow.y", String.valueOf(model.getShadowY()));
		p.setProperty("shadow.blur", String.valueOf(model.getShadowBlur()));

		StringWriter out = new StringWriter();

		try
		{
			// A StringWriter does no real I/O; the catch exists because store declares
			// IOException.
			p.store(out, null);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		// When the text differs, it is replaced and the font is flagged to be written; when it is
		// the same, the font is left alone.
		if(!out.toString().equals(model.getText()))
		{
			model.setText(out.toString());
			model.markAsMustWrite();
		}
	}

	private String family()
	{
		switch(model.getFace())
		{
			case SERIF: return "Serif";
			case MONO: return "Monospaced";
			// A custom face with no file yet falls back to Dialog.
			case CUSTOM: return model.getFile() == null ? "Dialog" : model.getFile().getName();
			default: return "SansSerif";
		}
	}

	private static void putColor(Properties p, String key, Color c)
	{
		if(c != null)
		{
			// The colour is written as eight hex digits, alpha first; for example, opaque red has
			// getRGB() 0xffff0000 and is written as ffff0000.
			p.setProperty(key, String.format("%08x", c.getRGB()));
		}
	}

	private void chooseFontFile()
	{
		File file = UI.showOpenFileChooser(lang.get("globals.choose2"));

		if(file != null)
		{
			try
			{
				// createFont throws for a file it cannot read as TrueType, and then nothing in the
				// model changes; the font is set before the file, so a file is only recorded
				// together with a font that loaded.
				model.setFont(Font.createFont(Font.TRUETYPE_FONT, file));
				model.setFontFile(file);
				face.setSelectedItem(Face.CUSTOM);
				changed();
			}
			catch(IOException | FontFormatException e)
			{
				log.error("Not a TrueType font: " + file, e);
			}
		}
	}

	private void refreshPreview()
	{
		// The style's ordinal indexes this array, so Style must keep the order normal, bold,
		// italic, both.
		int awtStyle = new int[] { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC }[model.getStyle().ordinal()];
		// The named family is built at size 1 and only serves as a base; deriveFont below sets the
		// real style and size, and the loaded font is used only when the face is CUSTOM.
		Font f = model.getFace() == Face.CUSTOM && model.getFont() != null ? model.getFont() : new Font(family(), Font.PLAIN, 1);
		preview.setFont(f.deriveFont(awtStyle, model.getSize()));
		preview.setForeground(model.getColor());
	}

	/**
	 * This page has no Edit menu entries.
	 */
	public void mountMenu(JMenu editMenu)
	{
	}

	private static <T> JComboBox<T> titleCase(JComboBox<T> box)
	{
		box.setRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				String s = value == null ? "" : value.toString();
				// Keeps the first character and lowercases the rest, so NORMAL shows as Normal.
				s = s.isEmpty() ? s : s.charAt(0) + s.substring(1).toLowerCase(Locale.ENGLISH);
				return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
			}
		});

		return box;
	}

	//------------------------------------------------------------------------------------------
	// Spinners and colour boxes for other pages

	/**
	 * A whole-number spinner from min to max, starting at min.
	 */
	public static JSpinner createSpinner(int max, int min)
	{
		// This takes max before min; for example, createSpinner(10, 0) gives a spinner from 0 to
		// 10 that starts at 0.
		return createSpinner(min, max, min);
	}

	/**
	 * A whole-number spinner; value is kept within min and max.
	 */
	public static JSpinner createSpinner(int min, int max, int value)
	{
		// The start value is clamped into the range, because SpinnerNumberModel throws
		// IllegalArgumentException for one outside it; for example, 600 with range 1 to 500 starts
		// at 500.
		return sized(new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, 1)));
	}

	/**
	 * A decimal spinner stepping by step; value is kept within min and max.
	 */
	public static JSpinner createSpinner(float min, float max, float value, float step)
	{
		// The floats widen to doubles, so this spinner holds Double values.
		return sized(new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, step)));
	}

	private static JSpinner sized(JSpinner s)
	{
		// Fixing the minimum, preferred and maximum size stops the horizontal BoxLayout in
		// wrapSpinner from stretching the spinner.
		Dimension d = new Dimension(80, 20);
		s.setMinimumSize(d);
		s.setPreferredSize(d);
		s.setMaximumSize(d);
		return s;
	}

	public static JPanel wrapSpinner(JComponent c)
	{
		return wrapSpinner(c, "");
	}

	/**
	 * The component with its units after it, left-aligned in a row.
	 */
	public static JPanel wrapSpinner(JComponent c, String units)
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(c);
		p.add(Box.createHorizontalStrut(4));

		JLabel l = new JLabel(units);
		l.setForeground(Theme.TEXT_COLOR);
		p.add(l);
		// The glue takes up the row's spare width, keeping the spinner and its units at the left.
		p.add(Box.createHorizontalGlue());
		return p;
	}

	/**
	 * A colour box; a swatch alone, without its value and arrow, when swatchOnly.
	 */
	public static ColorComboBox createColorBox(boolean swatchOnly)
	{
		ColorComboBox box = new ColorComboBox();
		box.setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1));
		// Hiding both the colour value and the arrow leaves only the swatch.
		box.setColorValueVisible(!swatchOnly);
		box.setButtonVisible(!swatchOnly);
		return box;
	}
}

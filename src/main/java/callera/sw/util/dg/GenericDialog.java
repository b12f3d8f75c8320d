/*
 * Builds one text field per label, and its sizes, button bar and modal display come from
 * CalleraDialog. The OK action collects the trimmed, non-empty answers into values, and cancel()
 * clears values. Both then hide the dialog, which releases the constructor.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * Asks for a line of text per label, each with its hint below it (none when the hint is ""). The
 * constructor shows the dialog; getValues() then gives the answers.
 */
@SuppressWarnings("serial")
public final class GenericDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 480;
	/**
	 * The dialog's height grows by this much per label: 110 + n * 56, so three labels give 278
	 * pixels.
	 */
	private static final int ROW_HEIGHT = 56;

	private final String[] labels;
	private final String[] hints;
	/**
	 * A LinkedHashMap keeps the fields in label order. A repeated label replaces the earlier
	 * field, so only the last field with that label is read.
	 */
	private final Map<String, JTextField> fields = new LinkedHashMap<String, JTextField>();

	private HashMap<String, String> values;

	public GenericDialog(String title, String[] labels, String[] hints)
	{
		// addContent is false because labels and hints are only assigned after super returns. The
		// content panel is added below instead.
		super(SW.get(), title, WIDTH, 110 + labels.length * ROW_HEIGHT, false);
		this.labels = labels;
		this.hints = hints;

		if(!Util.isMacOSX())
		{
			setBackground(Theme.EDITOR_BG_COLOR);
		}

		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}

	/**
	 * After OK, the non-empty answers keyed by their labels; null when cancelled.
	 */
	public HashMap<String, String> getValues()
	{
		return values;
	}

	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);

		for(int i = 0; i < labels.length; i++)
		{
			JTextField field = new JTextField();
			fields.put(labels[i], field);
			panel.addTextField(labels[i], field);

			// The hints array may be shorter than labels. A missing or empty hint adds no
			// description line.
			if(i < hints.length && !hints[i].isEmpty())
			{
				panel.addDescriptionNoSpace(hints[i]);
			}
		}

		panel.finishBlock();
		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		JButton okButton = new GroupButton(0);
		// The super constructor builds this lambda before the fields initializer has run. That
		// works because the lambda reads fields only when OK is pressed.
		AbstractButton[] buttons = okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			values = new HashMap<String, String>();

			for(Map.Entry<String, JTextField> f : fields.entrySet())
			{
				String text = f.getValue().getText().trim();

				if(!text.isEmpty())
				{
					values.put(f.getKey(), text);
				}
			}

			setVisible(false);
		});

		getRootPane().setDefaultButton(okButton);
		return ButtonBarFactory.createButtonBar(this, buttons, 1);
	}

	@Override
	public void cancel()
	{
		values = null;
		setVisible(false);
	}
}

package callera.sw.editors.sound;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;

import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.misc.comp.FileDrop;

/**
 * Where a sound's MP3 and OGG files come in: for each format, whether the sound has it and a
 * button that opens the page's chooser for it. A file dropped here is imported in the format its
 * extension names.
 */
@SuppressWarnings("serial")
public class SoundImportPanel extends DecoratedPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final SoundPage page;
	private final ISoundClip model;
	private final JLabel mp3Label = new JLabel();
	private final JLabel oggLabel = new JLabel();

	public SoundImportPanel(SoundPage page, ISoundClip model)
	{
		this.page = page;
		this.model = model;

		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);

		DialogPanel dPanel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		JLabel title = new JLabel(new HTML(lang.get("sound.import.title2")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		dPanel.addGenericRow(title);
		dPanel.finishBlock();

		addRow(dPanel, SoundFormat.MP3, mp3Label, "sound.choose.mp3");
		addRow(dPanel, SoundFormat.OGG, oggLabel, "sound.choose.ogg");
		dPanel.finishBlock();
		dPanel.addFinalRow(new JLabel());
		add(dPanel, BorderLayout.CENTER);

		refreshLabels();

		new FileDrop(this, getBorder(), true, new FileDrop.Listener()
		{
			public void filesDropped(File[] files)
			{
				importFile(files[0]);
			}

			public void stringDropped(String data, String suggestion)
			{
			}
		});
	}

	private void addRow(DialogPanel dPanel, SoundFormat format, JLabel status, String chooseKey)
	{
		CapsuleButton choose = new CapsuleButton(lang.get(chooseKey));
		choose.addActionListener(e -> page.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, lang.get(chooseKey))));
		status.setForeground(Theme.TEXT_COLOR);
		dPanel.addLabelRow(format.name(), status);
		dPanel.addPlainRow(" ", choose);
	}

	/**
	 * Imports an .mp3 or .ogg file as that format; any other file is refused.
	 */
	public void importFile(File file)
	{
		try
		{
			SoundFormat.fromFile(file);
			page.refreshSoundData(file);
		}
		catch(IllegalArgumentException e)
		{
			MessageDialog.showErrorDialog(lang.get("sound.error"), lang.get("sound.error.info"));
		}
	}

	/**
	 * Shows each format's size, or that the sound has none in it yet.
	 */
	public void refreshLabels()
	{
		mp3Label.setText(describe(model.getBytesMP3(), SoundFormat.MP3));
		oggLabel.setText(describe(model.getBytesOGG(), SoundFormat.OGG));
	}

	private static String describe(byte[] bytes, SoundFormat format)
	{
		return bytes == null ? lang.get("sound.edit.nosound", new String[] { format.name() }) : (bytes.length / 1024) + " KB";
	}
}

/*
 * Builds the property panel for a sound resource: a rename row, a description area, a music or
 * effect selector, read-only channel and size labels, and two buttons that send the working clip
 * to an external editor as MP3 or OGG. Edits to the description mark the tab's document dirty at
 * once, but the description and type reach the model only when save() is called. Name edits are
 * checked by verifyText, which this panel supplies as the field's verifier and which sets both the
 * status label and whether the rename button is enabled. refreshInfo decodes the first MP3 frame
 * of a clip to fill the channel, rate and size labels, and can be called again after the sound's
 * bytes change.
 */
package callera.sw.editors.sound;

import static callera.core.engine.sound.ISoundClip.SoundFormat.MP3;
import static callera.core.engine.sound.ISoundClip.SoundFormat.OGG;
import static callera.sw.util.VerificationHelper.LabelType.ERROR;
import static callera.sw.util.VerificationHelper.LabelType.OK;
import static callera.sw.util.VerificationHelper.LabelType.REQUIRED;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * The panel responsible for the properties of the sound resource.
 */
public class SoundInfoPanel extends DecoratedPanel
	implements FieldVerifier
{
	private static final Logger log = Logger.getLogger(SoundInfoPanel.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Our working copy.
	 */
	private final ISoundClip model;
	
	/**
	 * Our reference to the tab.
	 */
	private final SoundTab tab;
	
	private final AutoVerifyField nameField;
	private final JTextArea descriptionField;
	/**
	 * Index 0 means music and maps to a streamed clip, index 1 means sound effect; the constructor
	 * and save() both rely on that order.
	 */
	private final JComboBox<String> soundType;
	/**
	 * errorRow shows the name-check status; infoLabel and sizeLabel keep their placeholder text
	 * until refreshInfo finds an MP3 frame.
	 */
	private final JLabel errorRow, infoLabel, sizeLabel;
	/**
	 * Enabled only while verifyText accepts a name that differs from the model's current one.
	 */
	private final GroupButton okButton;

	
	/**
	 * Builds the rows in display order, with finishBlock calls closing each group, then fills the
	 * info labels from clip while the edited model itself comes from page.
	 */
	public SoundInfoPanel(SoundPage page, ISoundClip clip)
	{
		model = page.getWorkingModel();
		tab = page.getTab();
		
		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		
		DialogPanel dPanel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		
		JLabel title = new JLabel(new HTML(lang.get("sound.info.title")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		dPanel.addGenericRow(title);
		dPanel.finishBlock();
		
		errorRow = new JLabel();
		errorRow.setForeground(Theme.TEXT_COLOR.darker());
		errorRow.setIconTextGap(8);
		
		/*
		 * Initialize the Name field.
		 */
		okButton = new GroupButton(SwingConstants.CENTER);
		okButton.setIcon(null);
		okButton.setText(lang.get("bg.rename"));
		okButton.disableEtching();
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Renames through the tab, using the field's text with surrounding spaces removed.
				tab.rename(nameField.getText().trim());
			}
		});
		
		nameField = new AutoVerifyField(this, "");
		nameField.disableErrorIcon();
		nameField.setText(model.getName());
		nameField.setMinimumSize(new Dimension(200, 20));
		dPanel.addTextFieldButtonCombo(lang.get("actor.name"), nameField, okButton, errorRow);
		
		descriptionField = new JTextArea(10, 3);
		descriptionField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Set before the listener below is attached, so loading the stored description does not
		// mark the document dirty.
		descriptionField.setText(model.getDescription());
		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		descriptionField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				// Every insertion or deletion marks the document dirty right away, although the
				// text reaches the model only in save().
				tab.getDocument().markAsDirty();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				tab.getDocument().markAsDirty();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				//Plain text components don't fire these events.
			}
		});
		JScrollPane scroll = UI.createScrollPane(descriptionField);
		scroll.setMinimumSize(new Dimension(200, 60));
		
		dPanel.addGenericRow(lang.get("actor.description"), scroll);
		
		dPanel.finishBlock();
		
		soundType = new JComboBox<String>(new String[] { lang.get("sound.music"), lang.get("sound.sfx")} );
		soundType.setPreferredSize(new Dimension(200, 23));
		soundType.setMaximumSize(new Dimension(500, 23));
		
		dPanel.addDropdownIconCombo(lang.get("sound.type"), soundType, DialogPanel.createDescriptionIcon(lang.get("sound.type.info")), 200);
		// A streamed clip selects Music (index 0); any other clip selects Sound effect (index 1).
		soundType.setSelectedIndex(model.isStream() ? 0 : 1);

		dPanel.finishBlock();
		
		infoLabel = dPanel.createPlainLabel("- / - / -");
		sizeLabel = dPanel.createPlainLabel("- KB");
		dPanel.addLabelRow(lang.get("sound.info.channels"), infoLabel);
		dPanel.addLabelRow(lang.get("sound.info.size"), sizeLabel);
		
		CapsuleButton edit = new CapsuleButton(lang.get("sound.edit.external", new String[] { MP3.name() }));
		edit.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hands the playback panel, working model and page to the external editor launcher
				// with MP3 as the target format; the OGG button below does the same with OGG.
				ExternalAppLauncher.sendToSoundEditor(page.getPlaybackPanel(), model, page, MP3);
			}
		});
		
		dPanel.addSpacerRow();
		dPanel.addPlainRow(" ", edit);
		
		CapsuleButton edit1 = new CapsuleButton(lang.get("sound.edit.external", new String[] { OGG.name() }));
		edit1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ExternalAppLauncher.sendToSoundEditor(page.getPlaybackPanel(), model, page, OGG);
			}
		});
		dPanel.addPlainRow(" ", edit1);
		
		dPanel.finishBlockNoFill();
		dPanel.addFinalRow(new JLabel());
		
		add(dPanel, BorderLayout.CENTER);
		
		setPreferredSize(new Dimension(500, 250));
		
		// Fills the channel and size labels from the clip passed in.
		refreshInfo(clip);
	}
	
	/**
	 * Refresh the information displayed on this panel.
	 */
	public void refreshInfo(ISoundClip clip)
	{
		try
		{
			// Only the MP3 bytes are inspected; a clip with no MP3 data returns early and leaves
			// the labels as they were.
			final byte[] bytes = clip.getBytesMP3();
			
			if(bytes == null)
			{
				log.debug("Could not load sound info. (Ignore for new sounds or OGG sounds)");
				return;
			}
			
			final Bitstream in = new Bitstream(new ByteArrayInputStream(bytes));
			// readFrame returns the header of the first frame; null means the stream holds no MP3
			// frame, so nothing is shown.
			Header header = in.readFrame();
			
			if(header == null)
			{
				log.debug("Could not load sound info. No MP3 frame found.");
				return;
			}
			
			String metadata = "";
			
			// The raw ID3v2 tag is read as text only to measure it: more than 30 trimmed
			// characters appends " / " plus the warning, while 30 or fewer appends nothing. A
			// stream with no tag leaves metadata empty.
			try (final InputStream is = in.getRawID3v2())
			{
				if(is != null)
				{
					metadata = IOUtils.toString(is).trim();
					
					final int length = metadata.length();
					
					if(length > 30)
						metadata = " / " + lang.get("sound.warning.meta");
					else
						metadata = "";
				}
			}
			catch(IOException e)
			{
				// A failed tag read is only logged, and the labels below are still filled.
				log.error(e.getMessage(), e);
			}
			
			// Any mode other than single channel is shown as stereo. For example, a stereo 44100
			// Hz constant-rate file shows the stereo text, "44100 Hz", and the "no" word before
			// "VBR".
			infoLabel.setText(String.format("%s / %s / %s%s",
				(header.mode() == Header.SINGLE_CHANNEL) ? lang.get("sound.mono") : lang.get("sound.stereo"),
				header.frequency() + " Hz",
				(header.vbr() ? "VBR" : lang.get("globals.no") + " VBR"),
				metadata));
			// Integer division rounds down: 1,500,000 bytes shows as 1464 KB.
			sizeLabel.setText((clip.getBytesMP3().length / 1024) + " KB");
		}
		catch(BitstreamException e)
		{
			// A decoder error aborts the refresh and leaves both labels unchanged.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Checks a candidate name and, as a side effect, updates errorRow and the enabled state of
	 * okButton.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		boolean result, valid;
		// result requires non-empty text. valid is also true for empty text, so an empty name is
		// reported as required rather than as having bad characters.
		result = !VerificationHelper.isNullOrEmpty(text);
		valid = VerificationHelper.isNullOrEmpty(text) || VerificationHelper.isAlphanumericUnderscoreSpace(text);
		result = result && valid;
		
		ArrayList<ISoundClip> list = Game.getGame().getResourcesOfType(ISoundClip.class);
		
		if(result)
		{
			// If the text matches the clip's own current name, nothing would change: the rename
			// button is disabled, OK is shown, and the scene and snippet checks are skipped.
			for(Resource r : list)
			{
				if(r.getName().equals(text) && r.getName().equals(model.getName()))
				{
					okButton.setEnabled(false);
					VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), OK);
					return true;
				}

				else if(r.getName().equals(text) && !r.getName().equals(model.getName()))
				{
					// Another sound already uses this name.
					result = false;
					VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name"), VerificationHelper.LabelType.ERROR);
					break;
				}
			}
			
			// Scene and snippet names are checked against the same text, and any match rejects the
			// name with the same warning.
			for(SceneModel m : Game.getGame().getScenes())
			{
				if(m.getName().equals(text))
				{
					result = false;
					VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name"), VerificationHelper.LabelType.ERROR);
					break;
				}
			}
			
			for(ISnippet s : Game.getGame().getSnippets())
			{
				if(s.getName().equals(text))
				{
					result = false;
					VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name"), VerificationHelper.LabelType.ERROR);
					break;
				}
			}
			
			if(result)
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), OK);
			
			// Because the button follows the outcome, it is enabled only for a non-empty,
			// well-formed name that no other sound, scene or snippet uses.
			okButton.setEnabled(result);
			return result;
		}
		
		else
		{
			// Empty or malformed text disables renaming, and the label tells bad characters apart
			// from a blank field.
			okButton.setEnabled(false);
			if(!valid)
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name.invalid"), VerificationHelper.LabelType.ERROR);
			else
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.blank"), REQUIRED);
			return true;
		}
	}
	
	/**
	 * Copies only the description and the type selection into the model; the name changes only
	 * through the rename button.
	 */
	public void save()
	{
		model.setDescription(descriptionField.getText());
		// Index 0 (Music) makes the clip streamed.
		model.setStream(soundType.getSelectedIndex() == 0);
	}
}

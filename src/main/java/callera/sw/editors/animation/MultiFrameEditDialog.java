/*
 * Sets one duration on several frames of an animation at once. OK parses the verified text and
 * hands each index to FrameEditDialog.replaceFrame with no image, so every enabled scale of those
 * frames gets the new duration and keeps its picture.
 */
package callera.sw.editors.animation;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;

/**
 * Gives several frames of an animation one duration, in every enabled scale. The field starts
 * with the first chosen frame's duration.
 */
@SuppressWarnings("serial")
public final class MultiFrameEditDialog extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();

	private final CalleraDoc doc;
	private final EditableAnimation anim;
	private final int[] indices;

	private AutoVerifyField durationField;
	private JButton okButton;

	public MultiFrameEditDialog(CalleraDoc doc, JFrame frame, EditableAnimation anim, int[] indices)
	{
		super(frame, lang.get("sprite.menu.editframe"), 350, 160, false);
		this.doc = doc;
		this.anim = anim;
		this.indices = indices;

		add(createContentPanel(), BorderLayout.CENTER);
		// This needs createContentPanel to have run first, since that makes durationField; indices
		// must hold at least one entry or this lookup fails.
		durationField.setText(String.valueOf(anim.getDuration(indices[0])));
	}

	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		durationField = new AutoVerifyField(this, lang.get("sprite.warning.duration"));
		panel.addTextField(lang.get("sprite.frame.duration"), durationField);
		panel.finishBlock();
		panel.addVerticalGlue();
		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		return ButtonBarFactory.createCurvedButtonBar(this, okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			// Checks the text again, so an invalid entry leaves the dialog open and changes
			// nothing.
			if(durationField.verify())
			{
				int duration = Integer.parseInt(durationField.getText().trim());

				for(int i : indices)
				{
					// A null image keeps each frame's picture; only the duration is set.
					FrameEditDialog.replaceFrame(anim, i, null, duration);
				}

				doc.markAsDirty();
				// The frames are changed in place, so repainting the owner is enough to show the
				// new durations.
				getOwner().repaint();
				setVisible(false);
			}
		}), 0);
	}

	public boolean verifyText(JTextField field, String text)
	{
		boolean ok = VerificationHelper.isPositiveInteger(text);
		durationField.setState(ok);
		// OK is enabled only while the text is a positive integer: 250 enables it, while 0 or -5
		// disable it.
		okButton.setEnabled(ok);
		return ok;
	}

	@Override
	public void cancel()
	{
		setVisible(false);
	}
}

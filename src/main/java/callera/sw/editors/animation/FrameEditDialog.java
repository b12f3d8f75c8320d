package callera.sw.editors.animation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.Frame;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.ImageUtil;

/**
 * Adds one frame to an animation, or edits one: its image (from a file or the clipboard) and its
 * duration. A new image is taken to be at the session's default scale and goes to every enabled
 * scale. Call reset before showing it.
 */
@SuppressWarnings("serial")
public final class FrameEditDialog extends CalleraDialog implements FieldVerifier
{
	private static final Logger log = Logger.getLogger(FrameEditDialog.class);
	private static final LanguagePack lang = LanguagePack.get();

	private static final int PREVIEW = 200;

	private CalleraDoc doc;
	private EditableAnimation anim;
	private int index;
	private Image newImage;

	private JLabel preview;
	private AutoVerifyField durationField;
	private JButton okButton;

	public FrameEditDialog(CalleraDoc doc, JFrame frame)
	{
		super(frame, lang.get("sprite.menu.editframe"), 420, 360, false);
		this.doc = doc;
		add(createContentPanel(), BorderLayout.CENTER);
	}

	/**
	 * index -1 with a null frame adds a new frame at the end; otherwise frame (at the default
	 * scale) is the one at index.
	 */
	public void reset(int index, Frame frame, EditableAnimation anim)
	{
		this.index = index;
		this.anim = anim;
		newImage = null;

		setTitle(index == -1 ? lang.get("sprite.frame.title.add") : lang.get("sprite.menu.editframe"));
		durationField.setText(String.valueOf(frame == null ? 100 : frame.getDuration()));
		showImage(frame == null ? null : frame.getImage());
	}

	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);

		preview = new JLabel();
		preview.setHorizontalAlignment(SwingConstants.CENTER);
		preview.setOpaque(true);
		preview.setBackground(Theme.EDITOR_BG_COLOR);
		panel.addGenericRow(preview);

		CapsuleButton choose = new CapsuleButton(lang.get("sprite.menu.changeimage"));
		choose.addActionListener(e -> chooseImage());
		CapsuleButton paste = new CapsuleButton(lang.get("sprite.menu.pasteimage"));
		paste.addActionListener(e -> setImage(UI.getImageFromClipboard()));

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(choose);
		buttons.add(paste);
		panel.addGenericRow(buttons);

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
			if(verify())
			{
				apply();
				setVisible(false);
			}
		}), 0);
	}

	private void chooseImage()
	{
		File file = UI.showOpenImageChooser(lang.get("sprite.frame.filechooser.select"));

		if(file != null)
		{
			try
			{
				setImage(ImageUtil.readImage(file));
			}
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
	}

	private void setImage(Image img)
	{
		if(img != null)
		{
			newImage = img;
			showImage(img);
			verify();
		}
	}

	private void showImage(Image img)
	{
		preview.setIcon(img == null ? null : new ImagePanelIcon(Color.GRAY, ImageUtil.downsize(img, PREVIEW), 
			Math.min(PREVIEW, img.getWidth(null)), Math.min(PREVIEW, img.getHeight(null))));
	}

	/**
	 * A new frame needs an image; every frame needs a positive duration.
	 */
	private boolean verify()
	{
		boolean ok = durationField.verify() && (index != -1 || newImage != null);
		okButton.setEnabled(ok);
		return ok;
	}

	public boolean verifyText(JTextField field, String text)
	{
		boolean ok = VerificationHelper.isPositiveInteger(text);
		durationField.setState(ok);
		okButton.setEnabled(ok && (index != -1 || newImage != null));
		return ok;
	}

	private void apply()
	{
		int duration = Integer.parseInt(durationField.getText().trim());

		if(index == -1)
		{
			Game.Scale defaultScale = Session.instance().getDefaultScale();

			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				anim.addFrame(new Frame(ImageUtil.rescaleImage(newImage, scale, defaultScale), duration), scale);
			}
		}
		else
		{
			replaceFrame(anim, index, newImage, duration);
		}

		doc.markAsDirty();
		// The frame lists show the changed frames only once they are painted again.
		getOwner().repaint();
	}

	/**
	 * Gives the frame at index in every enabled scale the duration, and img (taken to be at the
	 * default scale, rescaled) unless it is null. The frames are changed in place, so the frame
	 * lists that show them need no refresh.
	 */
	static void replaceFrame(EditableAnimation anim, int index, Image img, int duration)
	{
		Game.Scale defaultScale = Session.instance().getDefaultScale();

		for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			Frame frame = anim.getFrame(index, scale);

			if(img != null)
			{
				frame.setImage(ImageUtil.rescaleImage(img, scale, defaultScale));
			}

			frame.setDuration(duration);
		}
	}

	@Override
	public void cancel()
	{
		setVisible(false);
	}

	@Override
	public void dispose()
	{
		durationField.dispose();
		doc = null;
		anim = null;
		newImage = null;
		super.dispose();
	}
}

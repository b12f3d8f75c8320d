package callera.sw.app.center.create;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.VerificationHelper.LabelType;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.ImageUtil;

/**
 * The form of a pack's name, description and icon, for a new pack (pack null, without the icon)
 * or an existing one; folders use it too. The name must be letters, digits, underscores and inner spaces, and
 * not that of another item of the same kind; OK is enabled only then.
 */
@SuppressWarnings("serial")
public class PackPanel extends JPanel implements CreateNewPage, FieldVerifier
{
	private static final Logger log = Logger.getLogger(PackPanel.class);
	private static final LanguagePack lang = LanguagePack.get();
	private static final int ICON_SIZE = 48;
	
	private final Resource item;
	private final Collection<? extends Resource> others;
	private final AbstractButton okButton;
	
	private final AutoVerifyField nameField;
	private final JTextArea descriptionField;
	private final JLabel errorLabel;
	private final JLabel iconLabel;
	private Image icon;
	
	public PackPanel(Pack pack, AbstractButton okButton)
	{
		this(pack, Game.getGame().getResourcePacks(), pack == null ? null : pack.getIcon(), okButton);
	}
	
	/**
	 * item (null while new) among the others whose names it may not take.
	 */
	PackPanel(Resource item, Collection<? extends Resource> others, Image icon, AbstractButton okButton)
	{
		super(new BorderLayout());
		this.item = item;
		this.others = others;
		this.icon = icon;
		this.okButton = okButton;
		setBackground(Theme.LIGHT_BG_COLOR);
		
		errorLabel = new JLabel();
		errorLabel.setForeground(Theme.TEXT_COLOR.darker());
		errorLabel.setIconTextGap(8);
		
		nameField = new AutoVerifyField(16, this, "");
		nameField.disableErrorIcon();
		
		descriptionField = new JTextArea(3, 16);
		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		descriptionField.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		iconLabel = new JLabel();
		iconLabel.setPreferredSize(new Dimension(ICON_SIZE, ICON_SIZE));
		JButton choose = new JButton(lang.get("globals.choose2"));
		choose.addActionListener(e -> chooseIcon());
		
		JPanel iconRow = new JPanel();
		iconRow.setOpaque(false);
		iconRow.setLayout(new BoxLayout(iconRow, BoxLayout.X_AXIS));
		iconRow.add(iconLabel);
		iconRow.add(Box.createHorizontalStrut(10));
		iconRow.add(choose);
		iconRow.add(Box.createHorizontalGlue());
		
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		panel.addHeader(lang.get("sb.new.props"));
		panel.addTextField(lang.get("globals.name"), nameField, errorLabel, 175);
		panel.addGenericRow(lang.get("sb.new.description"), UI.createScrollPane(descriptionField));
		
		// A new pack's form has no room for the icon; it is chosen later in the pack's properties.
		if(item != null)
		{
			panel.addGenericRow(lang.get("dg.game.icon"), iconRow);
		}
		
		panel.finishBlock();
		add(panel, BorderLayout.NORTH);
		
		if(item != null)
		{
			nameField.setText(item.getName());
			descriptionField.setText(item.getDescription());
		}
		
		showIcon();
		nameField.verify();
	}
	
	private void chooseIcon()
	{
		File file = UI.showOpenImageChooser(lang.get("globals.chooseimg"));
		
		if(file != null)
		{
			try
			{
				icon = ImageUtil.readImage(file);
				showIcon();
			}
			
			catch(IOException e)
			{
				log.warn("Could not read icon " + file, e);
			}
		}
	}
	
	private void showIcon()
	{
		iconLabel.setIcon(icon == null ? null : new ImageIcon(ImageUtil.downsize(icon, ICON_SIZE)));
	}
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		boolean valid = VerificationHelper.isAlphanumericUnderscoreSpace(text);
		boolean taken = false;
		
		for(Resource r : others)
		{
			taken |= r != item && r.getName().equals(text);
		}
		
		if(VerificationHelper.isNullOrEmpty(text))
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get("actor.warning.blank"), LabelType.REQUIRED);
		}
		
		else if(!valid || taken)
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get(valid ? "actor.warning.name" : "actor.warning.name.invalid"), LabelType.ERROR);
		}
		
		else
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get("globals.ok"), LabelType.OK);
		}
		
		nameField.setState(valid && !taken);
		okButton.setEnabled(valid && !taken);
		
		return valid && !taken;
	}
	
	/**
	 * Gives the item the name and description entered; the icon is the caller's to set.
	 */
	void apply(Resource r)
	{
		r.setName(nameField.getText());
		r.setDescription(descriptionField.getText());
	}
	
	/**
	 * The icon chosen, or the one the item had.
	 */
	Image getIcon()
	{
		return icon;
	}
	
	/**
	 * The pack with what was entered: the pack edited, or a new pack the game does not have yet.
	 */
	@Override
	public Object create()
	{
		Pack p = item != null ? (Pack) item : new Pack(Game.getGame().getNextPackID(), "", "", -1, new ArrayList<Integer>(), new ArrayList<Integer>());
		apply(p);
		p.setIcon(icon);
		return p;
	}
	
	@Override
	public void assignFocus()
	{
		nameField.getTextField().requestFocusInWindow();
	}
}

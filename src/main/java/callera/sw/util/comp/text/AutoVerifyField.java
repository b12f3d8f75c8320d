package callera.sw.util.comp.text;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that hands its text to a FieldVerifier on every change. The verifier reports back
 * through setState; while the state is bad, a warning icon beside the field shows the error
 * message as its tooltip.
 */
public class AutoVerifyField extends JPanel
{
	private static final Icon WARNING = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(new Color(0xE0A020));
			g2d.fillPolygon(new int[] {x + 6, x + 12, x}, new int[] {y, y + 11, y + 11}, 3);
			g2d.setColor(Color.BLACK);
			g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
			g2d.drawString("!", x + 5, y + 10);
			g2d.dispose();
		}
		
		@Override
		public int getIconWidth()
		{
			return 12;
		}
		
		@Override
		public int getIconHeight()
		{
			return 12;
		}
	};
	
	private final JTextField textField;
	private final JLabel errorIcon;
	private final DocumentListener listener;
	private FieldVerifier verifier;
	private boolean badInput = false;
	private boolean showErrorIcon = true;
	
	public AutoVerifyField(FieldVerifier verifier, String errorMessage)
	{
		this(0, verifier, errorMessage, false);
	}
	
	public AutoVerifyField(int columns, FieldVerifier verifier, String errorMessage)
	{
		this(columns, verifier, errorMessage, false);
	}
	
	/**
	 * @param password whether the field hides what is typed
	 */
	public AutoVerifyField(int columns, FieldVerifier verifier, String errorMessage, boolean password)
	{
		super(new BorderLayout(3, 0));
		this.verifier = verifier;
		
		textField = password ? new JPasswordField(columns) : new JTextField(columns);
		
		errorIcon = new JLabel(WARNING);
		errorIcon.setToolTipText(errorMessage);
		errorIcon.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		errorIcon.setVisible(false);
		
		add(textField, BorderLayout.CENTER);
		add(errorIcon, BorderLayout.EAST);
		
		listener = new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				verify();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				verify();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				verify();
			}
		};
		
		textField.getDocument().addDocumentListener(listener);
	}
	
	public JTextField getTextField()
	{
		return textField;
	}
	
	public String getText()
	{
		return textField.getText();
	}
	
	public void setText(String text)
	{
		textField.setText(text);
	}
	
	/**
	 * Asks the verifier about the current text. Without a verifier, any text passes.
	 */
	public boolean verify()
	{
		return (verifier == null) || verifier.verifyText(textField, getText());
	}
	
	/**
	 * Records whether the text is good and shows or hides the warning accordingly.
	 */
	public void setState(boolean ok)
	{
		badInput = !ok;
		errorIcon.setVisible(badInput && showErrorIcon);
		revalidate();
	}
	
	/**
	 * Whether the last state given was bad.
	 */
	public boolean isBadInput()
	{
		return badInput;
	}
	
	/**
	 * The warning icon is never shown; the state is still kept.
	 */
	public void disableErrorIcon()
	{
		showErrorIcon = false;
		errorIcon.setVisible(false);
	}
	
	/**
	 * Stops verifying and lets go of the verifier.
	 */
	public void dispose()
	{
		textField.getDocument().removeDocumentListener(listener);
		verifier = null;
	}
}

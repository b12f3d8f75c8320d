package callera.sw.util.comp.text;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Watches a text field and shows its text in red whenever verify, run on every change, rejects it.
 */
public abstract class VerifiedPropertyUpdater implements DocumentListener
{
	private static final Color BAD_COLOR = new Color(0xCC2020);
	
	private final JTextField field;
	private final Color goodColor;
	
	public VerifiedPropertyUpdater(JTextField field)
	{
		this.field = field;
		goodColor = field.getForeground();
		field.getDocument().addDocumentListener(this);
	}
	
	/**
	 * Whether the field's current text is acceptable.
	 */
	protected abstract boolean verify();
	
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		update();
	}
	
	@Override
	public void removeUpdate(DocumentEvent e)
	{
		update();
	}
	
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		update();
	}
	
	private void update()
	{
		field.setForeground(verify() ? goodColor : BAD_COLOR);
	}
}

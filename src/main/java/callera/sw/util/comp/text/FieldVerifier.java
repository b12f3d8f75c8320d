package callera.sw.util.comp.text;

import javax.swing.JTextField;

/**
 * Checks the text of the AutoVerifyFields it owns. It is asked on every change to a field's text,
 * and usually also sets the field's state and the enabled state of the controls that depend on it.
 */
public interface FieldVerifier
{
	/**
	 * Whether text is acceptable for field, the inner text field of an AutoVerifyField.
	 */
	public boolean verifyText(JTextField field, String text);
}

/*
 * Drives AutoVerifyField through a verifier that records every text it is asked about and reports
 * back with setState. This lets the tests see when verification runs and how isBadInput and verify
 * follow it. The field is assigned into the verifier right after construction, because verifyText
 * uses it.
 */
package callera.sw.util.comp.text;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

import callera.sw.util.VerificationHelper;

public class AutoVerifyFieldTest
{
	/**
	 * A screen's verifier, as the dialogs write them: it checks the field it is asked about and
	 * reports back through setState.
	 */
	private static final class WidthVerifier implements FieldVerifier
	{
		AutoVerifyField field;
		final List<String> seen = new ArrayList<String>();
		
		@Override
		public boolean verifyText(JTextField f, String text)
		{
			assertSame(field.getTextField(), f);
			seen.add(text);
			boolean ok = VerificationHelper.isPositiveInteger(text);
			field.setState(ok);
			return ok;
		}
	}
	
	@Test
	public void everyEditIsVerifiedAndTheStateFollowsTheVerifier()
	{
		WidthVerifier v = new WidthVerifier();
		AutoVerifyField field = v.field = new AutoVerifyField(6, v, "width");
		
		field.setText("32");
		assertTrue(v.seen.contains("32"));
		assertFalse(field.isBadInput());
		assertTrue(field.verify());
		
		// Typing into the inner text field directly is expected to reach the verifier too.
		field.getTextField().setText("-4");
		assertEquals("-4", v.seen.get(v.seen.size() - 1));
		assertTrue(field.isBadInput());
		assertFalse(field.verify());
		
		field.setText("7");
		assertFalse(field.isBadInput());
		assertEquals("7", field.getText());
	}
	
	@Test
	public void disposedOrVerifierlessFieldsCheckNothing()
	{
		WidthVerifier v = new WidthVerifier();
		// The final true makes the inner field a JPasswordField.
		AutoVerifyField field = v.field = new AutoVerifyField(0, v, "", true);
		assertTrue(field.getTextField() instanceof JPasswordField);
		
		// After dispose, text changes no longer reach the verifier, and verify reports true.
		field.dispose();
		int asked = v.seen.size();
		field.setText("abc");
		assertEquals(asked, v.seen.size());
		assertTrue(field.verify());
		
		// A field built with a null verifier verifies as true.
		assertTrue(new AutoVerifyField(null, "").verify());
	}
}

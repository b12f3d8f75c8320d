/*
 * Checks the bug report sheet from end to end: a resource is published and fetched back, a user
 * signs in, and the sheet's title and message fields are filled. The send is then checked twice,
 * once in the store.xml file under the rule's folder and once in the text of the dialogs shown.
 */
package callera.sw.app.forge.feedback;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

import callera.standin.StandInRule;
import callera.sw.app.forge.OnlineResource;
import callera.sw.app.forge.SingleResourceLoader;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.comp.text.AutoVerifyField;

public class ReportBugSheetTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * A report is sent once title and message are filled in, reaches the store with the resource
	 * and the reporter, and the reporter is thanked.
	 */
	@Test
	public void reportReachesTheStore() throws Exception
	{
		OnlineResource hero = new SingleResourceLoader(standIn.publish("Hero", "actor", "", "")).fetch();
		// bob is the reporter the stored report must name.
		standIn.signIn("bob", "secret");
		JButton submit = new JButton();
		// The sheet is given the submit button and switches it on or off as the fields change, so
		// the test checks that button directly.
		ReportBugSheet sheet = new ReportBugSheet(submit, hero);
		
		StandInRule.find(sheet, AutoVerifyField.class).getTextField().setText("Crash");
		// A title alone isn't enough; the button stays off until the message is filled in too.
		assertFalse(submit.isEnabled());
		StandInRule.find(sheet, JTextArea.class).setText("It crashes when it jumps.");
		assertTrue(submit.isEnabled());
		sheet.submit();
		
		// Only the first report element is read, which is the one this test sent.
		Element report = (Element) FileHelper.readXMLFromFile(new File(standIn.folder(), "store.xml")).getElementsByTagName("report").item(0);
		assertEquals("Crash", report.getAttribute("title"));
		assertEquals("It crashes when it jumps.", report.getTextContent());
		// The resource ID is stored as text, so it is compared with the decimal string of the
		// fetched resource's ID.
		assertEquals(String.valueOf(hero.getID()), report.getAttribute("resourceID"));
		assertEquals("bob", report.getAttribute("reporter"));
		assertTrue(standIn.dialogs.toString().contains(LanguagePack.get().get("forge.bug.success", "alice")));
	}
}

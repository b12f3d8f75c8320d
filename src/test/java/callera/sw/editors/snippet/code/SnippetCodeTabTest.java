/*
 * Starts the program on a temporary folder, opens a new game and adds a code-mode actor behaviour
 * whose source declares three annotated attributes, then opens it in the workspace. On the event
 * thread it fills the Find and Replace fields, presses Replace All and Refresh, and reads the
 * editor text back. It then checks the rewritten code and the behaviour's variables. The helpers
 * walk the Swing component tree to find fields and to click buttons by their localized labels, and
 * the game is closed on the event thread after each test.
 */
package callera.sw.editors.snippet.code;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.SWTest;
import callera.sw.app.App;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.loc.LanguagePack;

public class SnippetCodeTabTest
{
	/**
	 * Gives each test a fresh root folder, removed after the test, for the started program's
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;

	@After
	public void closeGame() throws Exception
	{
		// Closing touches Swing state, so it runs through the event-thread helper; the lambda
		// returns null only because the helper expects a result.
		SWTest.onEventThread(() ->
		{
			app.closeGame();
			return null;
		});
	}

	/**
	 * In a code-mode behaviour, Replace All changes each match of the Find text, any case, and
	 * Refresh makes the @:attribute annotations the behaviour's attributes, whatever the modifiers,
	 * spaces and type of their declarations.
	 */
	@Test
	public void replacedCodeRefreshesTheAttributes() throws Exception
	{
		app = SWTest.start(tmp.getRoot());
		Game game = SWTest.openNew(app, "Coding");
		// The next free resource id is also the key under which the snippet goes into the game's
		// snippet list.
		int id = game.getNextResourceID();
		ISnippet snippet = new ISnippet(id, "Coder", "scripts.Coder", -1, "", false, -1, 0, ISnippet.SnippetType.ACTOR, false, -1, false, false, "scripts");
		// Attribute 1 has a description and default 7, attribute 2 is static with extra spaces and
		// an Int type, and attribute 3 has no type and an initializer of 3.
		snippet.setUserData("package scripts;\n\nclass Coder extends ActorScript\n{\n"
			+ "\t@:attribute(\"id='1' name='Power' desc='How strong' default='7'\")\n\tpublic var power:Float;\n"
			+ "\t@:attribute(\"id='2' name='Speed'\")\n\tpublic static  var speed : Int = 2;\n"
			+ "\t@:attribute(\"id='3' name='Count' default='3'\")\n\tvar count = 3;\n}\n");
		game.getSnippetList().put(id, snippet);

		SWTest.onEventThread(() ->
		{
			// Opening the resource makes the document whose editor component the next event-thread
			// call looks up.
			SW.get().getWorkspace().finishOpenResource(snippet, false);
			return null;
		});
		String code = SWTest.onEventThread(() ->
		{
			SnippetCodeTab tab = (SnippetCodeTab) SW.get().getWorkspace().getDocumentForResource(snippet).getResourceEditor().getEditorComponent();
			ArrayList<JTextField> fields = new ArrayList<JTextField>();
			// The test relies on the first two text fields found being the Find and the Replace
			// fields.
			find(tab, JTextField.class, fields);
			fields.get(0).setText("power");
			fields.get(1).setText("strength");
			// Replace All turns "power" in the declaration and "Power" in the annotation into
			// "strength", which shows the match ignores case; Refresh then rereads the
			// annotations.
			press(tab, "code.edit.replaceall");
			press(tab, "sb.run.refresh");
			return tab.getCodeEditor().getText();
		});
		// Variables are keyed by the annotation id, so key 1 holds the renamed attribute.
		IVariable strength = snippet.getVariables().get(1);

		assertTrue(code, code.contains("name='strength'") && code.contains("public var strength:Float;"));
		assertEquals("strength", strength.getName());
		assertEquals("strength", strength.getDisplayName());
		assertEquals("How strong", strength.getDescription());
		assertEquals(7f, strength.getRealValue());
		// Besides the declared attributes, the test expects an "actor" variable under the key
		// Integer.MAX_VALUE.
		assertEquals("actor", snippet.getVariables().get(Integer.MAX_VALUE).getName());
		assertEquals("speed", snippet.getVariables().get(2).getName());
		assertEquals(AttributeType.INT, snippet.getVariables().get(2).getType());
		assertEquals("count", snippet.getVariables().get(3).getName());
		assertEquals(3f, snippet.getVariables().get(3).getRealValue());
	}

	/**
	 * Depth-first, in component order; the children of a matching component are not searched.
	 */
	private static <T> void find(Container c, Class<T> type, ArrayList<T> found)
	{
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			else if(child instanceof Container)
			{
				find((Container) child, type, found);
			}
		}
	}

	/**
	 * Clicks the first button whose text equals the localized text for the key, or fails the test
	 * with the key as its message.
	 */
	private static void press(Container c, String key)
	{
		ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();
		find(c, AbstractButton.class, buttons);

		for(AbstractButton b : buttons)
		{
			if(LanguagePack.get().get(key).equals(b.getText()))
			{
				b.doClick();
				return;
			}
		}

		fail(key);
	}
}

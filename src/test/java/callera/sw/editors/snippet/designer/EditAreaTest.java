/*
 * Builds edit areas from design XML for an in-memory actor behaviour that has one "always" event
 * and one number attribute, without starting the program. The tests check several things: saving
 * and reloading keeps both the XML and the generated code, old block tags load as their newer
 * forms, letters in a number field paint it red, and attribute getter and setter blocks register
 * with Definitions and unregister from it. The helpers wrap blocks in the event's group, take the
 * first block of the first group and run DesignModeCodeBuilder on it.
 */
package callera.sw.editors.snippet.designer;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.PlainField;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;

public class EditAreaTest
{
	private static ISnippet snippet()
	{
		// Id 2 is the key later passed to getVariableGetBlocks and getVariableSetBlocks.
		ISnippet s = new ISnippet(2, "Test", "scripts.Design_2_2_Test", -1, "", false, -1, 0, ISnippet.SnippetType.ACTOR,
			false, -1, true, false, "scripts");
		s.getEvents().put(1, new BehaviorEvent(1, "Always", "step", true, 1, true));
		s.getVariables().put(1, new IVariable(1, 0, "speed", "Speed", "", AttributeType.NUMBER, "5", false, ""));
		return s;
	}

	/**
	 * A design of one "always" event holding the blocks.
	 */
	private static String design(String blocks)
	{
		// The outer group 0 holds a step block at 20,30, and its inner group -1 holds the given
		// blocks; both use eventID 1, the event that snippet() adds.
		return "<groups><group id=\"0\" eventID=\"1\"><step x=\"20\" y=\"30\" comment=\"false\"><group id=\"-1\" eventID=\"1\">"
			+ blocks + "</group></step></group></groups>";
	}

	private static Block event(EditArea area)
	{
		// Each design here has one group, so this is its step block.
		return area.getAllGroups().values().iterator().next().getFirst();
	}

	private static String code(ISnippet s, EditArea area)
	{
		return new DesignModeCodeBuilder().writeToString(s, event(area));
	}

	@Test
	public void savedDesignLoadsBackWithTheSameBlocksAndValues()
	{
		ISnippet s = snippet();
		EditArea area = new EditArea(-1, null, null, s, design(
			"<print x=\"0\" y=\"0\" comment=\"true\"><int id=\"0\" val=\"x\"/></print>"
			+ "<set-xy x=\"0\" y=\"0\" comment=\"false\"><actor id=\"0\" eid=\"this\"/><int id=\"1\" val=\"1\"/>"
			+ "<get-xy id=\"2\"><actor id=\"0\" eid=\"lastcreated\"/><int id=\"1\" val=\"2\"/></get-xy></set-xy>"
			+ "<set-color x=\"0\" y=\"0\" comment=\"false\"><color id=\"0\" r=\"10\" g=\"20\" b=\"30\"/></set-color>"), true);
		Block print = event(area).getChildGroup().getFirst();
		((BlockField) print.getField(0)).setFieldValue("a < \"b\" & c");

		String saved = area.writeXMLToString();
		EditArea loaded = new EditArea(-1, null, null, s, saved, true);
		print = event(loaded).getChildGroup().getFirst();

		assertEquals(saved, loaded.writeXMLToString());
		assertEquals(code(s, area), code(s, loaded));
		assertTrue(print.isCommented());
		assertEquals("a < \"b\" & c", ((BlockField) print.getField(0)).getFieldValue());
		// Choice 1 of set-xy gives setY, and choice 2 of get-xy on the last created actor gives
		// getXCenter; the set-color fields 10, 20 and 30 go into getColorRGB.
		assertTrue(code(s, loaded).contains("actor.setY(getLastCreatedActor().getXCenter());\ng.color = Utils.getColorRGB(10,20,30);"));
		// The print block is commented out, so it writes no trace.
		assertFalse(code(s, loaded).contains("trace"));
	}

	@Test
	public void oldBlocksLoadAsTheirNewerForms()
	{
		ISnippet s = snippet();
		// setx and mousednew are older tags; the second sits in the if block's condition field.
		EditArea area = new EditArea(-1, null, null, s, design(
			"<setx x=\"0\" y=\"0\" comment=\"false\"><actor id=\"0\" eid=\"this\"/><int id=\"1\" val=\"7\"/></setx>"
			+ "<if x=\"0\" y=\"0\" comment=\"false\"><group id=\"-1\" eventID=\"1\"></group>"
			+ "<mousednew id=\"0\"><int id=\"0\" val=\"1\"/></mousednew></if>"), true);
		Block setX = event(area).getChildGroup().getFirst();
		Block negated = ((BlockField) event(area).getChildGroup().get(1).getField(0)).getNested();

		assertEquals("set-xy", setX.getDefinition().tag);
		// setx loads as set-xy with choice 0, which the code shows as setX(7).
		assertEquals(0, ((BlockDropdown) setX.getField(1)).getSelectedElement());
		assertEquals("not", negated.getDefinition().tag);
		assertEquals("mousestate", ((BlockField) negated.getField(0)).getNested().getDefinition().tag);
		assertTrue(code(s, area), code(s, area).contains("actor.setX(7);\nif(!(isMouseDown()))"));
	}

	/**
	 * Letters typed into a number field show it red at once, as a loaded design shows them.
	 */
	@Test
	public void lettersTypedIntoANumberFieldAreMarked()
	{
		EditArea area = new EditArea(-1, null, null, snippet(), design(
			"<setangle x=\"0\" y=\"0\" comment=\"false\"><actor id=\"0\" eid=\"this\"/><int id=\"1\" val=\"45\"/></setangle>"), true);
		// Field 1 holds the angle value 45.
		PlainField field = ((BlockField) event(area).getChildGroup().getFirst().getField(1)).getField();
		field.setText("abc");
		// An unsized field has zero width, and BufferedImage rejects a zero size.
		field.setSize(field.getPreferredSize());
		BufferedImage shown = new BufferedImage(field.getWidth(), field.getHeight(), BufferedImage.TYPE_INT_RGB);
		field.paint(shown.getGraphics());

		// A pixel 2 from the left edge at mid-height shows the field's background colour.
		assertEquals(new Color(255, 170, 170).getRGB(), shown.getRGB(2, field.getHeight() / 2));
	}

	@Test
	public void attributeBlocksComeAndGoWithTheirAttribute()
	{
		ISnippet s = snippet();
		IVariable v = s.getVariables().get(1);
		SnippetDesigner.createVarGetter(s, v);
		SnippetDesigner.createVarSetter(s, v);
		String get = SnippetDesigner.getVarGetterTag(s, v);
		String set = SnippetDesigner.getVarSetterTag(s, v);

		// The getter is the same object in the global definitions and in the map for snippet 2.
		assertSame(Definitions.get().get(get), Definitions.get().getVariableGetBlocks(2).get(get));
		assertEquals("Speed", Definitions.get().get(get).guiTemplate);
		assertEquals("set Speed to %0", Definitions.get().getVariableSetBlocks(2).get(set).guiTemplate);

		EditArea area = new EditArea(-1, null, null, s, design("<" + set + " x=\"0\" y=\"0\" comment=\"false\"><"
			+ get + " id=\"0\"/></" + set + "><" + set + " x=\"0\" y=\"0\" comment=\"false\"><int id=\"0\" val=\"3\"/></" + set + ">"), true);
		// The first setter takes its value from the getter, which gives "speed = speed;"; the
		// second takes the literal 3.
		assertTrue(code(s, area).contains("speed = speed;\nspeed = 3;"));

		// Removing both setters also takes the getter nested in the first, which leaves the event
		// empty.
		area.removeAllBlocksOfType(set);
		assertEquals(0, event(area).getChildGroup().getNumBlocks());

		SnippetDesigner.removeVarGetter(s, v);
		SnippetDesigner.removeVarSetter(s, v);
		// Once removed, the getter's tag no longer resolves to a definition.
		assertNull(Definitions.get().get(get));
		assertFalse(Definitions.get().getVariableSetBlocks(2).containsKey(set));
	}
}

/*
 * Checks that DesignModeCodeBuilder turns a stored block design into script text. The first test
 * writes a whole behaviour, then writes one block and maps a position in the text back to the
 * block it came from. The second test writes a custom block's call and its receiver's function.
 * Both tests start from the same snippet, which has one step event and one number attribute.
 */
package callera.sw.editors.snippet.designer.codebuilder;

import static org.junit.Assert.*;

import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.byob.BYOBPanel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;

public class DesignModeCodeBuilderTest
{
	/**
	 * A step event holding an if block whose condition is 3 < 5 and whose body prints "hi".
	 */
	private static final String DESIGN = "<groups><group id=\"0\" eventID=\"1\">"
		+ "<step x=\"20\" y=\"20\" comment=\"false\"><group id=\"-1\" eventID=\"1\">"
		+ "<if x=\"0\" y=\"0\" comment=\"false\"><group id=\"-1\" eventID=\"1\">"
		+ "<print x=\"0\" y=\"0\" comment=\"false\"><int id=\"0\" val=\"hi\"/></print>"
		+ "</group><lt id=\"0\"><int id=\"0\" val=\"3\"/><int id=\"1\" val=\"5\"/></lt></if>"
		+ "</group></step></group></groups>";

	/**
	 * The class name asserted below is the last part of the dotted name given here. The attribute
	 * "speed", labelled "Speed", becomes the public field and the nameMap entry.
	 */
	private static ISnippet snippet()
	{
		ISnippet s = new ISnippet(1, "Test", "scripts.Design_1_1_Test", -1, "", false, -1, 0, ISnippet.SnippetType.ACTOR,
			false, -1, true, false, "scripts");
		s.getEvents().put(1, new BehaviorEvent(1, "Always", "step", true, 1, true));
		s.getVariables().put(1, new IVariable(1, 0, "speed", "Speed", "", AttributeType.NUMBER, "5", false, ""));
		return s;
	}

	@Test
	public void classAndBlocksAreWrittenAndErrorsLeadBackToTheirBlock()
	{
		ISnippet s = snippet();
		s.setUserData(DESIGN);
		String code = new DesignModeCodeBuilder().writeToString(s);

		assertTrue(code, code.contains("class Design_1_1_Test extends ActorScript"));
		assertTrue(code, code.contains("public var speed:Float;"));
		assertTrue(code, code.contains("nameMap.set(\"Speed\", \"speed\");"));
		assertTrue(code, code.contains("addWhenUpdatedListener(null, function(elapsedTime:Float, list:Array<Dynamic>):Void"));
		assertTrue(code, code.contains("if((3 < 5))\n{\ntrace(\"hi\");\n}"));

		// Parses the same design so the code can be matched to actual Block objects.
		EditArea area = new EditArea(-1, null, null, s, DESIGN, true);
		Block step = area.getAllGroups().values().iterator().next().getFirst();
		// Goes from the step block to the if block to the print block.
		Block print = step.getChildGroup().getFirst().getChildGroup().getFirst();
		code = new DesignModeCodeBuilder().writeToString(s, step);
		String before = code.substring(0, code.indexOf("trace"));
		int line = before.split("\n", -1).length;
		// col is the 0-based offset of "trace" on its line; for "a\nbc" it is 4 - 1 - 1 = 2.
		int col = before.length() - before.lastIndexOf('\n') - 1;

		assertSame(print, step.getBlockForErrorLocation(line, col + 2));
		// The if header sits two lines above trace ("if(...)", "{", "trace"), so column 0 there
		// maps to the if block.
		assertSame(step.getChildGroup().getFirst(), step.getBlockForErrorLocation(line - 2, 0));
	}

	@Test
	public void customBlocksCallTheFunctionTheirReceiverDefines()
	{
		ISnippet s = snippet();
		Definition spec = new Definition(Definition.Category.CUSTOM, "custom-7", new AttributeType[] { AttributeType.NUMBER },
			new String[] { "jump speed" }, null, null, "jump %0", Block.BlockType.ACTION, AttributeType.VOID, null);
		spec.guiTemplate = "jump %0";
		CustomBlock cb = new CustomBlock(Reference.createReference(7), "Jump", "", spec, "jump", false, s.getID());
		// Builds the block's code template from cb; the same block later gives different output
		// once it is rebuilt with its flag set and refreshed again.
		BYOBPanel.refreshCodeTemplate(cb);
		EditArea area = new EditArea(-1, null, null, s, "<groups/>", true);

		Block use = Block.createBlock(spec, area, 0, 0, false);
		((BlockField) use.getField(0)).setFieldValue(4);
		// Field 0 is set to 4, so the call passes 4 to the function named from the block's "jump"
		// name.
		assertEquals("_customBlock_jump(4);", new DesignModeCodeBuilder().writeToString(s, use));

		Definition receiver = EditArea.loadBYOB(s, new Definition(Definition.Category.EVENTS, "receiver", new AttributeType[0],
			null, null, "event.cmsg", Block.BlockType.EVENT, AttributeType.VOID), cb);
		Block hears = Block.createBlock(receiver, area, 0, 0, false);
		Block print = Block.createBlock(Definitions.fetch("print"), area, 0, 0, false);
		print.addBlock(Block.createBlock(SnippetDesigner.createBYOBGetter(s, "jump speed", AttributeType.NUMBER, 7, 0), area, 0, 0, false),
			(BlockField) print.getField(0));
		hears.getChildGroup().insertBlockAtBottom(print);
		// The receiver writes the function itself, with the "jump speed" parameter as a Float
		// called __jumpspeed, and the print inside it reads that parameter.
		assertEquals("\tpublic function _customBlock_jump(__jumpspeed:Float):Void\n\t{\ntrace(__jumpspeed);\n\t}\n",
			new DesignModeCodeBuilder().writeToString(s, hears));

		// With the sixth argument true, calls go through callGlobalBlock and the arguments are
		// packed into an array.
		cb = new CustomBlock(Reference.createReference(7), "Jump", "", spec, "jump", true, s.getID());
		BYOBPanel.refreshCodeTemplate(cb);
		assertEquals("callGlobalBlock(\"_customBlock_jump\", [4]);", new DesignModeCodeBuilder().writeToString(s, use));
	}
}

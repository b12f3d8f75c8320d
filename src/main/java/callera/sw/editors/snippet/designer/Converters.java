/*
 * Registers the rules that turn old snippet blocks into newer, merged blocks. Each old tag is
 * given a new tag and a data array, and is handed to the Definitions registry together with one of
 * nine converter objects. The simple converters build the new block and set its dropdowns from the
 * registered {position, state} pairs. The complex converters also read the old block's dropdowns
 * and fields, remap the choices, and may wrap the result in "and" or "not" blocks. The converter
 * fields are initialized before the constructor body runs, so the init methods it calls can
 * register them.
 */
package callera.sw.editors.snippet.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;

public class Converters
{
	/**
	 * Registry that every converter is added to. It is assigned first in the constructor because
	 * each init method dereferences it.
	 */
	private final Definitions definitions;
	
	//1 Field Dropdown
	//Old blocks list the dropdown in data using the format
	//{position, state}
	private final BlockConverter dropdownConverter = new BlockConverter()
	{
		// Prepares the new block from the old tag and the old block's blocks and fields lists,
		// then sets one dropdown from the pair registered for oldTag. For "getsy", data {1, 5}
		// sets position 1 to state 5.
		@Override
		public Block convertBlock(String oldTag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area)
		{
			Block newBlock = prepareNewBlock(oldTag, blocks, fields, area);
			Object[] data = getData(oldTag);			
			// The casts hold because the int literals in the registered Object[] arrays are
			// autoboxed to Integer. A non-Integer entry would throw ClassCastException here, and
			// an array with fewer than two elements would throw ArrayIndexOutOfBoundsException.
			int position = (Integer) data[0];
			int state = (Integer) data[1];
			setDropdown(newBlock, position, state, fields);
			
			return newBlock;
		}
	};

	//Several dropdowns, each listed as {position, state}
	private final BlockConverter multiDropdownConverter = new BlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area)
		{
			Block newBlock = prepareNewBlock(oldTag, blocks, fields, area);
			Object[] data = getData(oldTag);			
			
			// Each element of data is itself a {position, state} pair, and the pairs are applied
			// in the order listed. For "mousepy", the pairs {1, 1} and {0, 1} set position 1 to
			// state 1 and position 0 to state 1. An empty data array returns the prepared block
			// with no dropdown set.
			for(Object item : data)
			{
				// If a flat {position, state} array were registered with this converter, casting
				// its Integer elements to Object[] would throw ClassCastException. Flat pairs
				// therefore belong with dropdownConverter.
				Object[] subdata = (Object[])item;
				int position = (Integer) subdata[0];
				int state = (Integer) subdata[1];
				setDropdown(newBlock, position, state, fields);
			}
			
			return newBlock;
		}
	};

	/**
	 * Picks the state from the text of the old tag rather than from its data array.
	 * "joystick-direction" gets state 0 at position 0, and any other tag, such as
	 * "joystick-magnitude", gets state 1.
	 */
	private final ComplexBlockConverter joystickConverter = new ComplexBlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			
			if(oldTag.equals("joystick-direction"))
			{
				setDropdown(newBlock, 0, 0);
			}
			
			else
			{
				setDropdown(newBlock, 0, 1);
			}
			
			// The value returned by finishBlock replaces newBlock, so the caller receives whatever
			// block finishBlock hands back. The headless flag is passed through unchanged, as in
			// every complex converter here.
			newBlock = finishBlock(newBlock, headless);
			return newBlock;
		}
	};

	/**
	 * Collapses the old block's first dropdown into two new states: old choice 0 stays 0, and any
	 * other choice, such as 1, becomes 2. The target tag "is-device" is also the old tag that
	 * deviceConverter2 is registered for, and that remap would carry these 0 and 2 on to 0 and 4.
	 */
	private final ComplexBlockConverter deviceConverter = new ComplexBlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			
			int choice = getDropdown(old, 0);
			
			if(choice == 0)
			{
				setDropdown(newBlock, 0, 0);
			}
			
			else
			{
				setDropdown(newBlock, 0, 2);
			}
			
			newBlock = finishBlock(newBlock, headless);
			return newBlock;
		}
	};

	/**
	 * Three-way remap of position 0: 0 maps to 0, 1 maps to 1, and anything else, such as 2 or 3,
	 * maps to 4.
	 */
	private final ComplexBlockConverter deviceConverter2 = new ComplexBlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			
			int choice = getDropdown(old, 0);
			
			if(choice == 0)
			{
				setDropdown(newBlock, 0, 0);
			}
			
			else if(choice == 1)
			{
				setDropdown(newBlock, 0, 1);
			}
			
			else
			{
				setDropdown(newBlock, 0, 4);
			}
			
			
			newBlock = finishBlock(newBlock, headless);
			return newBlock;
		}
	};

	/**
	 * Remaps position 0 of the old block: choices 1 and 3 both become 0, choice 0 becomes 1, and
	 * other values pass through, so old 2 stays 2. As a result, the new block cannot tell old 1
	 * from old 3.
	 */
	private final ComplexBlockConverter touchMouseConverter = new ComplexBlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			
			int choice = getDropdown(old, 0);
			
			if(choice == 1 || choice == 3)
			{
				setDropdown(newBlock, 0, 0);
			}
			
			else if(choice == 0)
			{
				setDropdown(newBlock, 0, 1);
			}
			
			else
			{
				setDropdown(newBlock, 0, choice);
			}
			
			newBlock = finishBlock(newBlock, headless);
			return newBlock;
		}
	};

	/**
	 * Applies the same remap as touchMouseConverter but on position 1. Before that,
	 * transferSceneObjectData is called for position 0 of the old and new blocks. For example, an
	 * old position-1 choice of 0 becomes 1.
	 */
	private final ComplexBlockConverter touchMouseConverter2 = new ComplexBlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			
			transferSceneObjectData(old, newBlock, 0);
			int choice = getDropdown(old, 1);
			
			if(choice == 1 || choice == 3)
			{
				setDropdown(newBlock, 1, 0);
			}
			
			else if(choice == 0)
			{
				setDropdown(newBlock, 1, 1);
			}
			
			else
			{
				setDropdown(newBlock, 1, choice);
			}
			
			newBlock = finishBlock(newBlock, headless);
			return newBlock;
		}
	};

	/**
	 * Copies position 1 unchanged, then remaps position 0 using only the rule that 1 or 3 becomes
	 * 0. Unlike the other touch converters, old 0 stays 0 here, so old 3 gives 0 and old 2 gives
	 * 2.
	 */
	private final ComplexBlockConverter touchMouseConverter3 = new ComplexBlockConverter()
	{
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			
			int choice = getDropdown(old, 1);
			setDropdown(newBlock, 1, choice);
			
			choice = getDropdown(old, 0);
			
			if(choice == 1 || choice == 3)
			{
				setDropdown(newBlock, 0, 0);
			}
			
			else
			{
				setDropdown(newBlock, 0, choice);
			}
			
			newBlock = finishBlock(newBlock, headless);
			return newBlock;
		}
	};

	//data: {new dropdown {position, state[, "hover"]}, old dropdown {position, state that negates}, optional map old field -> new field}
	private final ComplexBlockConverter controlStateConverter = new ComplexBlockConverter()
	{
		// Sets the new dropdown from data[0] and optionally copies fields. It then finishes the
		// block and may wrap it in an "and" with a negated mouse-state block, a "not", or both,
		// and returns the outermost block.
		@Override
		public Block convertBlock(String oldTag, Block old, EditArea area, boolean headless)
		{
			Block newBlock = prepareNewBlock(oldTag, area);
			Object[] data = getData(oldTag);			
			
			Object[] subdata = (Object[])data[0];
			int position = (Integer) subdata[0];
			int state = (Integer) subdata[1];
			
			setDropdown(newBlock, position, state);
			
			boolean isHover = false;
			
			// The length check comes first, so a two-element pair never indexes subdata[2].
			if(subdata.length > 2 && subdata[2].equals("hover"))
			{
				isHover = true;
			}
			
			subdata = (Object[])data[1];
			
			int position2 = (Integer) subdata[0];
			int state2 = (Integer) subdata[1];
			
			// addNot is true when the old block's dropdown at position2 holds state2. Every
			// registration here uses {0, 1}, so an old block whose first dropdown is 1 is wrapped
			// in a "not" block. The old block is read before any wrapping, so the wrapping does
			// not affect this test.
			boolean addNot = state2 == getDropdown(old, position2);
			
			// The optional third element maps old field indexes to new field indexes, and each
			// entry copies the old field into the new block's field through setTo. The key tags
			// map 1 to 1, and the actor mouse tags map old 1 to new 0.
			if(data.length > 2)
			{
				// The unchecked cast accepts the double-brace anonymous HashMap subclasses used in
				// the registrations. Any other type in data[2] throws ClassCastException.
				@SuppressWarnings("unchecked")
				HashMap<Integer, Integer> fieldMap = (HashMap<Integer, Integer>)data[2];
				
				for(Map.Entry<Integer,Integer> entry : fieldMap.entrySet())
				{
					Integer oldField = entry.getKey();
					Integer newField = entry.getValue();
					
					newBlock.getField(newField).setTo(newBlock, old.getField(oldField));
				}
			}
			
			// Finishing happens before any wrapping, so the wrapper blocks below receive the
			// finished new block. Each wrapper is finished in turn after its children are added.
			newBlock = finishBlock(newBlock, headless);
			
			if(isHover)
			{
				// Builds and(newBlock, not(mousestate with position 0 set to 0)). newBlock goes
				// into the "and" block's field 0 and the negated mousestate into field 1, and each
				// inner block is finished before it is added to its parent.
				Block and = prepareBlock("and", area);
				Block not = prepareBlock("not", area);
				Block isDown = prepareBlock("mousestate", area);
				
				setDropdown(isDown, 0, 0);
				isDown = finishBlock(isDown, headless);
				
				// getField returns an AbstractField, so these slots must actually be
				// BlockFieldOverride instances, or the cast throws ClassCastException.
				not.addBlock(isDown, (BlockFieldOverride)not.getField(0));
				not = finishBlock(not, headless);
				
				and.addBlock(not, (BlockFieldOverride)and.getField(1));
				and.addBlock(newBlock, (BlockFieldOverride)and.getField(0));
				and = finishBlock(and, headless);
				
				newBlock = and;
			}
			
			// This runs after the hover wrap, so when both apply the result is not(and(...)),
			// which negates the whole hover condition rather than just the new block. For example,
			// "amouseh" whose old dropdown 0 is 1 returns not(and(amousestate, not(mousestate))).
			if(addNot)
			{
				Block not = prepareBlock("not", area);
				not.addBlock(newBlock, (BlockFieldOverride)not.getField(0));
				not = finishBlock(not, headless);
				newBlock = not;
			}
			
			return newBlock;
		}
	};

	/**
	 * Stores the registry, then runs every init method. Because definitions is assigned first, and
	 * the converter fields were initialized before this body ran, each registration passes
	 * non-null objects.
	 */
	public Converters(Definitions parent)
	{
		definitions = parent;
		
		initGameConverters();
		initFlowConverters();
		initActorConverters();
		initAttributeConverters();
		initCollisionConverters();
		initDrawingConverters();
		initMessagingConverters();
		initNumbersTextConverters();
		initControlsConverters();
		initSceneConverters();
		initSoundImageConverters();
	}

	/**
	 * The two achievement tags share one new tag and are told apart by state 0 or 1 at position 0.
	 * "iap-buy" maps to state 0 of "iap-buy-use".
	 */
	private void initGameConverters()
	{
		definitions.addBlockConverter(dropdownConverter, "gamecenter-achievement-show", "gamecenter-achievement-show-reset", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "gamecenter-achievement-reset", "gamecenter-achievement-show-reset", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "iap-buy", "iap-buy-use", new Object[] {0, 0});
	}

	/**
	 * "is-ios" and "do-ios" both set state 3 at position 0. The two device tags use complex
	 * converters because their states come from the old block, and deviceConverter and
	 * deviceConverter2 never read the data array.
	 */
	private void initFlowConverters()
	{
		definitions.addBlockConverter(dropdownConverter, "is-ios", "is-platform", new Object[] {0, 3});
		definitions.addBlockConverter(dropdownConverter, "do-ios", "do-on-platform", new Object[] {0, 3});
		definitions.addBlockConverter(dropdownConverter, "do-flash", "do-on-platform", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "enable-tile-wire", "debug-draw", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "disable-tile-wire", "debug-draw", new Object[] {0, 1});
		
		definitions.addComplexBlockConverter(deviceConverter, "is-iphone-ipad", "is-device", new Object[] {0,0});
		definitions.addComplexBlockConverter(deviceConverter2, "is-device", "is-device2", new Object[] {0,0});
	}
	
	/**
	 * Actor getters and setters write their new dropdown at position 1. For example, "getyc"
	 * becomes "get-xy" with position 1 set to 3, and "actorswithinlayer" is the only actor tag
	 * that writes position 0.
	 */
	private void initActorConverters()
	{
		definitions.addBlockConverter(dropdownConverter, "getx", "get-xy", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "gety", "get-xy", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "getxc", "get-xy", new Object[] {1, 2});
		definitions.addBlockConverter(dropdownConverter, "getyc", "get-xy", new Object[] {1, 3});
		definitions.addBlockConverter(dropdownConverter, "getsx", "get-xy", new Object[] {1, 4});
		definitions.addBlockConverter(dropdownConverter, "getsy", "get-xy", new Object[] {1, 5});
		definitions.addBlockConverter(dropdownConverter, "setx", "set-xy", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "sety", "set-xy", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "getdx", "get-dxy", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "getdy", "get-dxy", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "setdx", "set-dxy", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "setdy", "set-dxy", new Object[] {1, 1});
		
		definitions.addBlockConverter(dropdownConverter, "getwidth", "get-wh", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "getheight", "get-wh", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "gethwidth", "get-wh", new Object[] {1, 2});
		definitions.addBlockConverter(dropdownConverter, "gethheight", "get-wh", new Object[] {1, 3});
		
		definitions.addBlockConverter(dropdownConverter, "backone", "backforward", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "forwardone", "backforward", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "toback", "backforward", new Object[] {1, 2});
		definitions.addBlockConverter(dropdownConverter, "tofront", "backforward", new Object[] {1, 3});
		definitions.addBlockConverter(dropdownConverter, "setlayer", "setlayer2", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "actorswithinlayer", "actorswithinlayer2", new Object[] {0, 0});
		
		definitions.addBlockConverter(dropdownConverter, "set-friction", "set-fric-bounce", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "set-bounciness", "set-fric-bounce", new Object[] {1, 1});
		
		definitions.addBlockConverter(dropdownConverter, "moveBy", "moveToBy", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "moveTo", "moveToBy", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "spinBy", "spinToBy", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "spinTo", "spinToBy", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "fadeIn", "fadeInOut", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "fadeOut", "fadeInOut", new Object[] {1, 1});
	}

	/**
	 * Value test pair: "hasvalue" gets state 0 and "hasnovalue" gets state 1, both at position 1.
	 */
	private void initAttributeConverters()
	{
		definitions.addBlockConverter(dropdownConverter, "hasvalue", "value", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "hasnovalue", "value", new Object[] {1, 1});
	}

	/**
	 * The collision-type tags write position 1, while the coordinate, actor and is-this tags write
	 * position 0 of their shared new tags.
	 */
	private void initCollisionConverters()
	{
		//collisions!
		definitions.addBlockConverter(dropdownConverter, "collision-actor", "collision-type", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "collision-terrain", "collision-type", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "collision-tile", "collision-type", new Object[] {1, 2});
		
		definitions.addBlockConverter(dropdownConverter, "collision-sensor", "collision-type", new Object[] {1, 3});
		definitions.addBlockConverter(dropdownConverter, "collision-x", "collision-xynxy", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "collision-y", "collision-xynxy", new Object[] {0, 1});
		definitions.addBlockConverter(dropdownConverter, "collision-nx", "collision-xynxy", new Object[] {0, 2});
		definitions.addBlockConverter(dropdownConverter, "collision-ny", "collision-xynxy", new Object[] {0, 3});
		
		definitions.addBlockConverter(dropdownConverter, "collision-actor1", "collision-actorAB", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "collision-actor2", "collision-actorAB", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "collision-isthis1", "collision-isthisAB", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "collision-isthis2", "collision-isthisAB", new Object[] {0, 1});
		
	}

	/**
	 * Each draw/fill pair merges into one block where position 0 chooses between them: draw tags
	 * get state 0 and fill tags state 1. "translate" and "translate-to" follow the same 0/1 split.
	 */
	private void initDrawingConverters()
	{
		//drawing!
		definitions.addBlockConverter(dropdownConverter, "draw-rect", "drawfill-rect", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "fill-rect", "drawfill-rect", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "draw-roundrect", "drawfill-roundrect", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "fill-roundrect", "drawfill-roundrect", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "draw-circle", "drawfill-circle", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "fill-circle", "drawfill-circle", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "begin-draw-poly", "begin-drawfill-poly", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "begin-fill-poly", "begin-drawfill-poly", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "begin-draw-curve", "begin-drawfill-curve", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "begin-fill-curve", "begin-drawfill-curve", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "translate", "draw-transtoby", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "translate-to", "draw-transtoby", new Object[] {0, 1});
	}

	/**
	 * Actor-level snippet tags set position 1 and scene-level tags set position 0. In both, enable
	 * maps to 0 and disable to 1.
	 */
	private void initMessagingConverters()
	{
		//group messages
		definitions.addBlockConverter(dropdownConverter, "enable-snippet", "actor-enabledisable-snippet", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "disable-snippet2", "actor-enabledisable-snippet", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "scene-enable-snippet", "scene-enabledisable-snippet", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "scene-disable-snippet", "scene-enabledisable-snippet", new Object[] {0, 1});
	}

	/**
	 * Each pair of operations shares one new block. The first tag of each pair gets state 0 and
	 * the second state 1, at position 0, 1 or 2 depending on the new block; for example,
	 * "str-after" sets position 2 to 1.
	 */
	private void initNumbersTextConverters()
	{
		//number/text funcs
		definitions.addBlockConverter(dropdownConverter, "increment", "incdec", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "decrement", "incdec", new Object[] {1, 1});
		definitions.addBlockConverter(dropdownConverter, "min", "minmax", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "max", "minmax", new Object[] {0, 1});
		definitions.addBlockConverter(dropdownConverter, "to-degrees", "to-degreesradians", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "to-radians", "to-degreesradians", new Object[] {0, 1});
		definitions.addBlockConverter(dropdownConverter, "ln", "lnexp", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "exp", "lnexp", new Object[] {0, 1});
		definitions.addBlockConverter(dropdownConverter, "str-before", "str-beforeafter", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "str-after", "str-beforeafter", new Object[] {2, 1});
		definitions.addBlockConverter(dropdownConverter, "str-toupper", "str-toupperlower", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "str-tolower", "str-toupperlower", new Object[] {1, 1});
	}

	/**
	 * Uses all three converter styles: fixed pairs for the special-key tags, fixed lists of pairs
	 * for the mouse coordinate tags, and complex converters where the old block's dropdowns decide
	 * the new state.
	 */
	private void initControlsConverters()
	{
		//controls!
		definitions.addComplexBlockConverter(joystickConverter, "joystick-direction", "joystick-info", new Object[] {0,0});
		definitions.addComplexBlockConverter(joystickConverter, "joystick-magnitude", "joystick-info", new Object[] {0,1});
		
		definitions.addComplexBlockConverter(touchMouseConverter, "began-dragged-released-touch", "mousestate", new Object[] {0,0});
		definitions.addComplexBlockConverter(touchMouseConverter2, "touch-drag-release-actor", "amousestate", new Object[] {0,0});
		definitions.addComplexBlockConverter(touchMouseConverter3, "touch-drag-release", "mousexy", new Object[] {0, 0});
		
		// "mousex" and "mousey" differ only in position 1 (0 or 1). The p and r variants keep that
		// split and change position 0 to 1 or 2.
		definitions.addBlockConverter(multiDropdownConverter, "mousex", "mousexy", new Object[] {
			new Object[] {1, 0},
			new Object[] {0, 0}
		});
			
		definitions.addBlockConverter(multiDropdownConverter, "mousey", "mousexy", new Object[] {
			new Object[] {1, 1},
			new Object[] {0, 0}
			
		});
		
		definitions.addBlockConverter(multiDropdownConverter, "mousepx", "mousexy", new Object[] {
			new Object[] {1, 0},
			new Object[] {0, 1}		
		});
		
		definitions.addBlockConverter(multiDropdownConverter, "mousepy", "mousexy", new Object[] {
			new Object[] {1, 1},
			new Object[] {0, 1}
		});
		
		definitions.addBlockConverter(multiDropdownConverter, "mouserx", "mousexy", new Object[] {
			new Object[] {1, 0},
			new Object[] {0, 2}			
		});
		
		definitions.addBlockConverter(multiDropdownConverter, "mousery", "mousexy", new Object[] {
			new Object[] {1, 1},
			new Object[] {0, 2}
		});
		
		// The three mouse-state tags set position 0 of "mousestate" to 0, 1 or 2. Any of them
		// whose old dropdown 0 holds 1 is wrapped in a "not", and since no field map is given, no
		// fields are copied.
		definitions.addComplexBlockConverter(controlStateConverter, "mousednew", "mousestate", new Object[] {
			new Object[] {0, 0},
			new Object[] {0, 1}
		});
		
		definitions.addComplexBlockConverter(controlStateConverter, "mousep", "mousestate", new Object[] {
			new Object[] {0, 1},
			new Object[] {0, 1}
		});

		definitions.addComplexBlockConverter(controlStateConverter, "mouser", "mousestate", new Object[] {
			new Object[] {0, 2},
			new Object[] {0, 1}
		});
		
		// The key-state tags copy old field 1 into new field 1 through the map. The map is built
		// with double-brace initialization, which creates an anonymous HashMap subclass.
		definitions.addComplexBlockConverter(controlStateConverter, "keydown2new", "keystate", new Object[] {
				new Object[] {0, 0},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 1);
				}}
			});
		
		definitions.addComplexBlockConverter(controlStateConverter, "keypress2", "keystate", new Object[] {
				new Object[] {0, 1},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 1);
				}}
			});
		
		definitions.addComplexBlockConverter(controlStateConverter, "keyrelease2", "keystate", new Object[] {
				new Object[] {0, 2},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 1);
				}}
			});
		
		// The actor mouse tags write position 1 of "amousestate" and copy old field 1 into new
		// field 0.
		definitions.addComplexBlockConverter(controlStateConverter, "amoused", "amousestate", new Object[] {
				new Object[] {1, 0},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 0);
				}}
			});
		
		definitions.addComplexBlockConverter(controlStateConverter, "amousep", "amousestate", new Object[] {
				new Object[] {1, 1},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 0);
				}}
			});
		
		definitions.addComplexBlockConverter(controlStateConverter, "amouser", "amousestate", new Object[] {
				new Object[] {1, 2},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 0);
				}}
			});
		
		definitions.addComplexBlockConverter(controlStateConverter, "amouseo", "amousestate", new Object[] {
				new Object[] {1, 3},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 0);
				}}
			});
		
		// Shares state 3 with "amouseo" but adds "hover", so the result is also joined by "and"
		// with a negated "mousestate" block.
		definitions.addComplexBlockConverter(controlStateConverter, "amouseh", "amousestate", new Object[] {
				new Object[] {1, 3, "hover"},
				new Object[] {0, 1},
				
				new HashMap<Integer, Integer>()
				{{
					put(1, 0);
				}}
			});
		
		
		definitions.addBlockConverter(dropdownConverter, "is-shift-down", "is-special-down", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "is-ctrl-down", "is-special-down", new Object[] {0, 1});
	}

	/**
	 * Most scene pairs split position 0 into states. Each tile-at tag moves to its "2" variant
	 * with position 2 set to 0.
	 */
	private void initSceneConverters()
	{
		definitions.addBlockConverter(dropdownConverter, "gravx", "grav-xy", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "gravy", "grav-xy", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "scenew", "scene-wh", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "sceneh", "scene-wh", new Object[] {0, 1});
		definitions.addBlockConverter(dropdownConverter, "scenewt", "scene-wh", new Object[] {0, 2});
		definitions.addBlockConverter(dropdownConverter, "sceneht", "scene-wh", new Object[] {0, 3});
		
		definitions.addBlockConverter(dropdownConverter, "tilew", "tile-wh", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "tileh", "tile-wh", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "set-tile-at", "set-tile-at2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "tile-exists-at", "tile-exists-at2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "tileID-at", "tileID-at2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "tileCollisionAt", "tileCollisionAt2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "tileColID-at", "tileColID-at2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "tilesetID-at", "tilesetID-at2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "remove-tile-at", "remove-tile-at2", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "tile-data-at", "tile-data-at2", new Object[] {2, 0});
		
		definitions.addBlockConverter(dropdownConverter, "screenx", "screen-xy", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "screeny", "screen-xy", new Object[] {0, 1});
		
		definitions.addBlockConverter(dropdownConverter, "screenw", "screen-wh", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "screenh", "screen-wh", new Object[] {0, 1});
		
		//new layer stuff
		definitions.addBlockConverter(multiDropdownConverter, "hide-layer", "showhide-layer2", new Object[] {
				new Object[] {0, 0},
				new Object[] {1, 0}
			});
		
		// "hide-layer" and "show-layer" differ only in position 0 (0 or 1), and both set position
		// 1 to 0. The older "showhide-layer" tag sets only position 1, through the single-pair
		// converter.
		definitions.addBlockConverter(multiDropdownConverter, "show-layer", "showhide-layer2", new Object[] {
				new Object[] {0, 1},
				new Object[] {1, 0}
			});
		
		definitions.addBlockConverter(dropdownConverter, "showhide-layer", "showhide-layer2", new Object[] {1, 0});
		definitions.addBlockConverter(dropdownConverter, "fadeTo-layer", "fadeTo-layer2", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "set-blend-layer", "set-blend-layer2", new Object[] {0, 0});
		
		// The reload and change tags put state 0 at positions 2 and 3 respectively.
		definitions.addBlockConverter(dropdownConverter, "scene-reload", "scene-reload-new", new Object[] {2, 0});
		definitions.addBlockConverter(dropdownConverter, "scene-change3", "scene-change-new", new Object[] {3, 0});
	}

	/**
	 * Play and loop merge into "play-sound4", with position 0 set to 0 or 1. The layer image tag
	 * sets position 1 to 0.
	 */
	private void initSoundImageConverters()
	{
		definitions.addBlockConverter(dropdownConverter, "play-sound3", "play-sound4", new Object[] {0, 0});
		definitions.addBlockConverter(dropdownConverter, "loop-sound3", "play-sound4", new Object[] {0, 1});
		definitions.addBlockConverter(dropdownConverter, "image-inst-layer", "image-inst-layer2", new Object[] {1, 0});
	}
}

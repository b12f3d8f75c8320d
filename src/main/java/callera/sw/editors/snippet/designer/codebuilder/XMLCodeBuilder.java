/*
 * Generates source code for a visual script by reading its XML definition and handing it to a
 * template. writeToString parses the file, orders the event groups, and sorts them into import,
 * source, init and nested-code lists. It then runs the template with this builder and finally
 * nulls all working state, so the lists and stacks exist only during that call. Each block's
 * definition has a codeGenerator that calls back into fillin, fillinAt and nextField. pushBlock
 * and popBlock save and restore the current block and its field cursor, so a parent block resumes
 * where it left off after a nested block is written.
 */
package callera.sw.editors.snippet.designer.codebuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import org.apache.log4j.Logger;

import callera.core.engine.input.IControl;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLBlock;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLColor;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLContainer;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLGroup;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLInt;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLElement.XMLObjectChooser;
import callera.sw.editors.snippet.designer.codebuilder.xml.XMLParser;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;

/**
 * A code builder that generates code from the XML definition of a visual script
 *
 */
public class XMLCodeBuilder extends CodeBuilder {
    /**
     * Used only to warn about object-chooser types that no switch case handles.
     */
    private static final Logger log = Logger.getLogger(XMLCodeBuilder.class);

    /**
     * Groups in sorted-event order, or in file order when the snippet has no sorted events; set
     * only while writeToString runs.
     */
    public ArrayList<XMLGroup> sortedGroups; // groups to process
    /**
     * Groups whose first block is tagged event-custom-import.
     */
    public ArrayList<XMLGroup> importGroups; // groups with import definitions
    /**
     * Groups whose first block is a receiver or custom event other than the import event.
     */
    public ArrayList<XMLGroup> sourceGroups; // groups with source definitions
    /**
     * Groups whose first block is tagged init.
     */
    public ArrayList<XMLGroup> initGroups;   // groups with init script definitions
    /**
     * Groups whose first block is neither custom nor init but has a non-empty nested group.
     */
    public ArrayList<XMLGroup> fullInitGroups;   // groups of other events that contain nested code
    /**
     * Created and cleared together with the other lists in writeToString.
     */
    public ArrayList<XMLBlock> messageBlocks;         // blocks with messages

    /**
     * Blocks saved by pushBlock; the top is the block that was current before the latest push.
     */
    private Stack<XMLBlock> blockStack; // stack of blocks to generate
    /**
     * Field cursors saved in step with blockStack, so each pop restores a block together with its
     * own index.
     */
    private Stack<Integer> indexStack; // stack of indexes of fields of blocks to generate
    private XMLBlock currentBlock;      // block to generate
    private int currentIndex;           // current index of field of block to generate

    /**
     * push a block to generate
     *
     * @param b block to push
     */
    public void pushBlock(XMLBlock b) {
        // Only a non-null current block is saved, so the outermost push leaves both stacks empty.
        // Pushing A, then B, leaves A and its cursor on the stacks and makes B current.
        if (currentBlock != null) {
            blockStack.push(currentBlock);
            indexStack.push(currentIndex);
        }
        currentBlock= b;
        // Every newly pushed block starts filling from field 0.
        currentIndex= 0;
    }

    /**
     * pop a block to generate
     *
     */
    public void popBlock() {
        // Popping the outermost block clears the current block, so the next push starts a fresh
        // chain.
        if(!blockStack.isEmpty()) {
            currentBlock = blockStack.pop();
            currentIndex= indexStack.pop();
        } else {
            currentBlock = null;
            currentIndex = 0;
        }
    }

    /**
     * peek a block to generate
     *
     * @return peeked block
     */
    public XMLBlock peekBlock() {
        return currentBlock;
    }

    /**
     * getter for current stack of blocks to generate
     *
     * @return array of blocks in the correct order
     */
    public XMLBlock[] getCurrentBlockStack() {
        // The current block is not on blockStack, so it is added last. With A and B saved and C
        // current, the result is [A, B, C], outermost first, because copyInto copies from the
        // bottom of the stack.
        boolean hasCurrent= (currentBlock != null);
        XMLBlock[] blocks= new XMLBlock[blockStack.size() + (hasCurrent ? 1 : 0)];
        blockStack.copyInto(blocks);
        if (hasCurrent) blocks[blocks.length - 1]= currentBlock;
        return blocks;
    }

    /**
     * getter for current index of field to generate for currently generated block
     *
     * @return index of field to generate
     */
    @Override
    public int currentFieldIndex() {
        return currentIndex;
    }

    /**
     * getter for XML element of the field currently generated
     *
     * @return XML element of field to generate
     */
    public XMLElement getCurrentField() {
        // Reads the element at the cursor; that element may itself be null.
        if (currentBlock != null)
            return currentBlock.list.get(currentIndex);
        return null;
    }

    /**
     * increment index of field to generate of currently generated field of pushed block
     *
     */
    @Override
    public void nextField() {
        currentIndex++;
    }

    /**
     * execute fillin for current field of currently generated pushed block
     * @return this object for chained methods
     */
    @Override
    public CodeBuilder fillin() {
        // Post-increment fills the field at the cursor and then moves past it, so repeated fillin
        // calls consume the fields in order.
        return fillinAt(currentIndex++);
    }

    /**
     * execute fillin for a field of currently generated pushed block
     * @param i index of field to fill in
     * @return this object for chained methods
     */
    @Override
    public CodeBuilder fillinAt(int i) {
        XMLBlock block = currentBlock;

        // A code-block field ignores the element list and writes the block's nested group, with
        // one block per line.
        if (i < block.def.fields.length && block.def.fields[i] == AttributeType.CODE_BLOCK) {
            toNestedCode(block.group);
        } else {
            XMLElement e = block.list.get(i);
            String tag = block.def.tag;
            AttributeType field = block.def.fields[i];

            // A null element writes nothing for this field.
            if (e != null) {
                if (e instanceof XMLInt) {
                    XMLInt xi = (XMLInt) e;

                    if (field == AttributeType.DROPDOWN) //TODO: data could be stored instead of looked up
                    {
                        // A copy is used, given the snippet only when it refers to variables, then
                        // built and set to the stored integer. xi.val must parse as an int or
                        // parseInt throws. The copy's own toCode writes the text for field i.
                        DropdownData data = block.def.dropdowns[i].copy();
                        if (data.containsVariable()) {
                            data.setSnippet(this.snippet);
                        }

                        data.initList();
                        data.selectElement(Integer.parseInt(xi.val));
                        data.toCode(this, i, null);
                    }
                    else if (!tag.startsWith("receive-message")
                            && !tag.startsWith("event-custom")
                            && !tag.startsWith("event-custom-block")
                            && !tag.equals("say-this")
                            && !tag.equals("custom-code")
                            && !tag.equals("code-long")
                            && !tag.equals("shader-text")
                            && !tag.equals("comment-short")
                            && !tag.equals("comment-long")
                            && !tag.equals("code-short")
                            && !tag.equals("tween-number")
                            && (field == AttributeType.TEXT
                            || isSpecialTextBlock(tag) && i == 0)) {
                        // Text fields, and field 0 of special text blocks, become escaped and
                        // quoted string literals. The listed tags skip this branch, so their text
                        // reaches the later branches, for example the raw append at the end.
                        append("\"", Util.escapeForString(xi.val), "\"");
                    }
                    else if ((tag.equals("add-list") && i == 1)
                            || (tag.equals("insert-list") && i == 2)
                            || tag.equals("eq")
                            || field == AttributeType.OBJECT) {
                        // The value's content decides its type. "3.5" is appended unquoted, " TRUE
                        // " becomes true, and "abc" is quoted. The number case appends the raw
                        // xi.val, while the quoted case uses the escaped text.
                        String result = Util.escapeForString(xi.val);

                        try {
                            Float.parseFloat(result);

                            // Number
                            builder.append(xi.val);
                        }
                        catch (NumberFormatException e1) {
                            // The English locale keeps the true/false check independent of the
                            // default locale's case rules.
                            String result2 = result.trim().toLowerCase(Locale.ENGLISH);

                            if (result2.equals("true") || result2.equals("false")) {
                                // Boolean
                                builder.append(result2);
                            }
                            else {
                                // String
                                append("\"", result, "\"");
                            }
                        }
                    }
                    else if (field == AttributeType.ANIMATION) {
                        // Animation names are quoted without escaping.
                        append("\"", xi.val, "\"");
                    }
                    else if (field == AttributeType.NUMBER) {
                        // Numbers are trimmed so surrounding spaces never reach the generated
                        // code.
                        builder.append(xi.val.trim());
                    }
                    else {
                        // Every other plain value is copied into the output unchanged.
                        builder.append(xi.val);
                    }
                }
                else if (e instanceof XMLBlock) {
                    // The nested block pushes and pops itself, so afterwards this block and its
                    // cursor are current again.
                    toCode((XMLBlock) e);
                }
                else if (e instanceof XMLColor) {
                    XMLColor color = (XMLColor) e;
                    // A vid of -1 means a literal color. Any other vid names a snippet variable,
                    // and a missing variable reports error() instead of writing text.
                    if (color.vid != -1) {
                        IVariable colorVar = snippet.getVariables().get(color.vid);

                        if (colorVar != null) {
                            builder.append(colorVar.getName());
                        }
                        else {
                            error();
                        }
                    }
                    else {
                        // For example, r=255, g=0, b=0 writes Utils.getColorRGB(255,0,0).
                        append("Utils.getColorRGB(", color.r, ",", color.g, ",", color.b, ")");
                    }
                }
                else if (e instanceof XMLObjectChooser) {
                    XMLObjectChooser oc = (XMLObjectChooser) e;

                    // For the actor field of delay and periodic blocks, the chooser's own value is
                    // ignored. Scene and scene-specific snippets write null, and actor snippets
                    // write actor.
                    if (field == AttributeType.ACTOR && (tag.equals("dolater")
                            || tag.equals("periodic")
                            || tag.equals("event-delay")
                            || tag.equals("event-periodic")) && (snippet.isScene() || snippet.isSceneSpecific())) {
                        builder.append("null");
                    }
                    else if (field == AttributeType.ACTOR && (tag.equals("dolater")
                            || tag.equals("periodic")
                            || tag.equals("event-delay")
                            || tag.equals("event-periodic")) && snippet.isActor()) {
                        builder.append("actor");
                    }
                    else if (oc.vid != -1) {
                        // A chooser bound to a variable writes that variable's name, and error()
                        // is reported when the id has no variable.
                        IVariable var = snippet.getVariables().get(oc.vid);

                        if (var != null) {
                            builder.append(var.getName());
                        }
                        else {
                            error();
                        }
                    }
                    else {
                        // A numeric eid means a fixed resource id, so ACTOR with eid "12" writes
                        // getActor(12).
                        if (VerificationHelper.isInteger(oc.eid)) {
                            //Static Attribute Chooser

                            switch (oc.type) {
                                case ACTOR:
                                    append("getActor(", oc.eid, ")");
                                    break;
                                case REGION:
                                    append("getRegion(", oc.eid, ")");
                                    break;
                                case JOINT:
                                    append("getJoint(", oc.eid, ")");
                                    break;
                                case ACTORTYPE:
                                    append("getActorType(", oc.eid, ")");
                                    break;
                                case SOUND:
                                    append("getSound(", oc.eid, ")");
                                    break;
                                case FONT:
                                    append("getFont(", oc.eid, ")");
                                    break;
                                case COLOR:
                                    append(oc.eid);
                                    break;
                                case CONTROL:
                                    // Control ids are resolved now to the controller's name and
                                    // written as a quoted string, and error() is reported when no
                                    // control matches.
                                    IControl control = Game.getGame().getNewController().get(
                                            Integer.parseInt(oc.eid));
                                    if (control != null) {
                                        append("\"", control.getName(), "\"");
                                    }
                                    else {
                                        error();
                                    }
                                    break;
                                case ACTORGROUP:
                                    append("getActorGroup(", oc.eid, ")");
                                    break;
                                case SCENE:
                                    append("GameModel.get().scenes.get(", oc.eid, ")");
                                    break;
                                default:
                                    log.warn("Unexpected attribute type: " + oc.type);
                                    break;
                            }
                        }
                        else {
                            //Non-static Attribute Chooser (e.g. Actor - Last Created)
                            switch (oc.type) {
                                case ACTOR:
                                    // An ACTOR eid other than these three writes nothing.
                                    if (oc.eid.equals("lastcreated")) {
                                        append("getLastCreatedActor()");
                                    }
                                    else if (oc.eid.equals("lastcollided")) {
                                        append("actor.getLastCollidedActor()");
                                    }
                                    else if (oc.eid.equals("this")) {
                                        append("actor");
                                    }
                                    break;
                                case REGION:
                                    append("getLastCreatedRegion()");
                                    break;
                                case JOINT:
                                    append("Script.lastCreatedJoint");
                                    break;

                                default:
                                    log.warn("Unexpected attribute type: " + oc.type);
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return this;
    }

    /**
     * generate the string according to current definition
     *
     */
    @Override
    public void writeToString() {
        // Parses the snippet's XML source file from the location that SnippetsWriter gives for the
        // current game.
        XMLContainer groups = new XMLParser(snippet).read(new File(SnippetsWriter.getSourceLocation(Game.getGame(), snippet)));
        ArrayList<BehaviorEvent> sortedEvents = snippet.getSortedEvents();
        // All working state is rebuilt on each call, so nothing carries over from an earlier
        // generation.
        sortedGroups = new ArrayList<>();
        importGroups = new ArrayList<>();
        sourceGroups = new ArrayList<>();
        initGroups = new ArrayList<>();
        fullInitGroups = new ArrayList<>();
        messageBlocks = new ArrayList<>();
        blockStack = new Stack<>();
        indexStack = new Stack<>();

        // Each group is matched to the events in order, and groups with id -1 are dropped. A group
        // with no matching event is omitted, and one matching several events is added once for
        // each.
        if (!sortedEvents.isEmpty()) {
            //Order groups by the sorted events
            for (BehaviorEvent evt : sortedEvents) {
                for (XMLElement check : groups.list) {
                    XMLGroup g = (XMLGroup) check;

                    if ((g.eventID == evt.getID()) && (g.id != -1)) {
                        sortedGroups.add(g);
                    }
                }
            }
        }
        else {
            // Top-level elements are cast to groups, so any other element type throws here.
            for (XMLElement g : groups.list) {
                sortedGroups.add((XMLGroup) g);
            }
        }

        for (XMLGroup g : sortedGroups) {
            //Skip disabled events and empty groups

            BehaviorEvent evt = snippet.getEvents().get(g.eventID);

            // A group whose event is not in the snippet's event map is still processed, because
            // only a known, disabled event is skipped.
            if (evt != null && !evt.isEnabled()) continue;

            if (g.list.isEmpty()) continue;

            XMLBlock firstBlock = (XMLBlock) g.list.get(0);

            // The first block decides the category. A group fits at most one list, and a plain
            // event group with an empty nested group goes into none.
            if (isBYOB(firstBlock) || isCustomEvent(firstBlock)) {
                if (firstBlock.def.tag.equals("event-custom-import"))
                    importGroups.add(g);
                else
                    sourceGroups.add(g);
            } else {
                if (firstBlock.def.tag.equals("init"))
                    initGroups.add(g);
                else {
                    if (firstBlock.group != null && firstBlock.group.list.size() > 0)
                        fullInitGroups.add(g);
                }
            }
        }

        // The template drives the output and reads the lists above through this builder, so they
        // must be filled first.
        template.list.toCode(this);

        // Released after generation, so reads of these fields outside writeToString see null.
        sortedGroups = null;
        importGroups = null;
        sourceGroups = null;
        initGroups = null;
        fullInitGroups = null;
        messageBlocks = null;
        blockStack = null;
        indexStack = null;
        currentBlock = null;
    }

    /**
     * generate code for the blocks of a nested group
     *
     * @param g group to generate code for
     */
    public void toNestedCode(XMLGroup g) {
        // The counter puts a newline between blocks but not after the last one, so the caller
        // decides what follows.
        int counter = 0;

        for (XMLElement e : g.list) {
            toCode((XMLBlock) e);

            if (counter < g.list.size() - 1) {
                nl();
            }

            counter++;
        }
    }

    /**
     * generate code for the blocks of a group starting with an event
     *
     * @param g group to generate code for
     */
    public void toCode(XMLGroup g) {
        if (!g.list.isEmpty()) {
            XMLBlock b = (XMLBlock) g.list.get(0);

            // A group not headed by an event writes nothing. Otherwise every block, the last one
            // included, is followed by a newline.
            if (!b.def.isEvent()) {
                return;
            }

            for (XMLElement e : g.list) {
                toCode((XMLBlock) e);
                nl();
            }
        }
    }

    /**
     * generate code for a block
     *
     * @param b block to generate code for
     */
    public void toCode(XMLBlock b) {
        // A missing block reports error() and writes nothing.
        if (b == null) {
            error();
            return;
        }

        // Comment blocks are skipped entirely, with no fields and no nested code.
        if (b.comment) {
            return;
        }

        // Pushing makes b current for the generator's fillin callbacks, and popping restores the
        // parent and its cursor.
        pushBlock(b);
        b.def.codeGenerator.toCode(this);
        popBlock();
    }

    /**
     * test if XML block is a custom event
     *
     * @param b block to test
     * @return result of test
     */
    public boolean isCustomEvent(XMLBlock b) {
        // The prefixes also match event-custom-import and event-custom-block, so writeToString
        // splits out the import case separately.
        return b.def.tag.startsWith("receive-message") || b.def.tag.startsWith("event-custom");
    }

    /**
     * test if XML block is a BYOB
     *
     * @param b block to test
     * @return result of test
     */
    public boolean isBYOB(XMLBlock b) {
        // Any tag starting with receiver counts, including longer tags that share that prefix.
        return b.def.tag.startsWith("receiver");
    }
}

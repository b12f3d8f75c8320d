/*
 * Lists a snippet's variables as dropdown items, keeping only those of the given attribute type,
 * or all of them when the type is null. The snippet arrives through setSnippet, which
 * DropdownData.setSnippet forwards to. Until then, or when no variable matches, the list is a
 * single label: the type's display name or a localized generic one. VarConverter writes the chosen
 * variable's name into the generated code and marks any other item as an error.
 */
package callera.sw.editors.snippet.designer.dropdown;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.loc.LanguagePack;

public class VarDropdownConverter implements DropdownData.DropdownConverter
{
    private static final Logger log = Logger.getLogger(VarDropdownConverter.class);
    private static final LanguagePack lang = LanguagePack.get();
    
    private final AttributeType type;
    /**
     * Null until setSnippet is called; getItems then returns only the label.
     */
    private ISnippet model;

    public VarDropdownConverter(AttributeType type)
    {
        this.type = type;
    }

    @Override
    public int getIDForItem(Object o)
    {
        if (o instanceof IVariable)
        {
            IVariable s = (IVariable) o;
            return s.getID();
        }
        // Logged with a stack trace; non-variables, such as the label, map to ID 0.
        Exception ex = new IllegalArgumentException("Wrong type of object passed in to dropdown converter. Expected IVariable but got: " + o.getClass());

        log.warn(ex.getMessage(), ex);

        return 0;
    }

    public void setSnippet(ISnippet model)
    {
        this.model = model;
    }
    
    private Object[] returnEmpty()
    {
        if(type == null)
        {
            return new Object[]{ lang.get("sb.var.single") };
        }
        else
        {
            return new Object[]{ type.getDisplayName() };
        }
    }

    @Override
    public Object[] getItems()
    {
        if (model == null)
        {
            return returnEmpty();
        }

        HashMap<Integer, IVariable> vars = model.getVariables();
        ArrayList<IVariable> phrases = new ArrayList<IVariable>();

        // Order follows the snippet's HashMap iteration, so unlike the other converters this list
        // is not sorted by ID.
        for (IVariable v : vars.values())
        {
            if (type == null || v.getType() == type)
            {
                phrases.add(v);
            }
        }

        // A typed IVariable array, so every element is a variable when the list is not empty.
        Object[] toReturn = phrases.toArray(new IVariable[phrases.size()]);

        if (toReturn.length == 0)
        {
            return returnEmpty();
        }

        return toReturn;
    }
    
    public static final class VarConverter implements CodeConverter
	{
		@Override
		public void toCode(CodeBuilder builder, int dropdownID, Block b, int index, Object o)
		{
			if(o instanceof IVariable)
	    	{
	    		builder.append(((IVariable) o).getName());
	    	}
	    	
	    	else
	    	{
	    		builder.error();
	    	}
		}
	}
}

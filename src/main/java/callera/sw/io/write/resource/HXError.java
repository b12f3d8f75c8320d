/*
 * Holds one error reported against a behavior: its line, column span, behavior class name and
 * reason. It also formats the error for display. The behavior is looked up by class name in the
 * current game on each call, so the display uses the behavior's nice name when found and the raw
 * class name otherwise.
 */
package callera.sw.io.write.resource;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;

public class HXError
{
    private final int line;
    private final int column1;
    private final int column2;

    private final String behaviorName;
    private final String reason;

    public HXError(int line, int column1, int column2, String behaviorName, String reason)
    {
        this.line = line;
        this.column1 = column1;
        this.column2 = column2;

        this.behaviorName = behaviorName;
        this.reason = reason;
    }

    public int getLine() { return line; }
    
    public int getCol1()
    {
        return column1;
    }

    public int getCol2()
    {
        return column2;
    }

    public String getBehaviorName()
    {
        return behaviorName;
    }

    public String getReason()
    {
        return reason;
    }
    
    /**
     * The lookup is repeated on each call and may give null, which both formatting methods handle.
     */
    public ISnippet getBehavior()
    {
    	return Game.getGame().getSnippetByClassname(behaviorName);
    }

    public String getNameAndReason()
    {
    	ISnippet behavior = getBehavior();
    	
        // A found behavior "Jump" with reason "bad token" gives "Jump: bad token"; otherwise the
        // raw class name comes first.
        return (behavior != null ? behavior.getNiceName() : behaviorName) + ": " + reason;
    }

    @Override
    public String toString()
    {
    	ISnippet behavior = getBehavior();    	
        
    	// Only a found behavior adds the "from <classname>" line; both forms end with lines such
    	// as "line: 3" and "columns: 5-9".
    	if(behavior != null)
    	{
	    	return       behavior.getNiceName() + ": " + reason + "\n" +
	    				   "\tfrom " + behavior.getClassname()  + "\n" +
	                       "\tline: " + line                  + "\n" +
	                       "\tcolumns: " + column1 + "-" + column2;
    	}
    	
    	else
    	{
	    	return       behaviorName + ": " + reason + "\n" +
	                       "\tline: " + line             + "\n" +
	                       "\tcolumns: " + column1 + "-" + column2;
    	}
    }
}

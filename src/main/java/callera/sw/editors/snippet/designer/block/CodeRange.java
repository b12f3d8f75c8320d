/*
 * Holds a start and an end position, each made of a line and a column, and tests whether a given
 * position falls between them with both ends included.
 */
package callera.sw.editors.snippet.designer.block;

/*
 * Represents a group of lines of code
 */
public class CodeRange
{
	private int startLine;
	private int endLine;
	
	private int startCol;
	private int endCol;
	
	public void beginAt(int line, int col)
	{
		startLine = line;
		startCol = col;
	}
	
	public void endAt(int line, int col)
	{
		endLine = line;
		endCol = col;
	}
	
	public int getStartLine()
	{
		return startLine;
	}
	
	public int getEndLine()
	{
		return endLine;
	}
	
	public int getStartCol()
	{
		return startCol;
	}
	
	public int getEndCol()
	{
		return endCol;
	}
	
	public void setStartLine(int i)
	{
		startLine = i;
	}
	
	public void setEndLine(int i)
	{
		endLine = i;
	}
	
	public void setStartCol(int i)
	{
		startCol = i;
	}
	
	public void setEndCol(int i)
	{
		endCol = i;
	}
	
	public boolean contains(int line, int col)
	{
		return ((line > startLine || (line == startLine && col >= startCol))
		 && (line < endLine || (line == endLine && col <= endCol)));
	}
	
	public String toString()
	{
		return String.format("[%s:%s -> %s:%s]", startLine, startCol, endLine, endCol);
	}
}

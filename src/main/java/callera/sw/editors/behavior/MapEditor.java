package callera.sw.editors.behavior;

import java.util.ArrayList;

import callera.core.lib.io.read.ActorTypeReader.MapElement;
import callera.sw.app.doc.CalleraDoc;

/**
 * Edits the keys and values of a map value.
 */
@SuppressWarnings("serial")
public class MapEditor extends ValuesEditor<MapElement>
{
	/**
	 * @param doc the document to mark changed, or null
	 */
	public MapEditor(ArrayList<MapElement> model, CalleraDoc doc)
	{
		super(model, doc, "editor.key", "editor.value");
	}

	@Override
	protected Object getCell(MapElement element, int column)
	{
		return column == 0 ? element.key : element.value;
	}

	@Override
	protected void setCell(MapElement element, int column, String text)
	{
		if(column == 0)
		{
			element.key = text;
		}
		else
		{
			element.value = text;
			element.type = typeOf(text);
		}
	}

	@Override
	protected MapElement newElement()
	{
		return new MapElement("", "");
	}
}

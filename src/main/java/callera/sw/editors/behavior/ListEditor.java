package callera.sw.editors.behavior;

import java.util.ArrayList;

import callera.core.lib.io.read.ActorTypeReader.ListElement;
import callera.sw.app.doc.CalleraDoc;

/**
 * Edits the items of a list value.
 */
@SuppressWarnings("serial")
public class ListEditor extends ValuesEditor<ListElement>
{
	/**
	 * @param doc the document to mark changed, or null
	 */
	public ListEditor(ArrayList<ListElement> model, CalleraDoc doc)
	{
		super(model, doc, "editor.value");
	}

	@Override
	protected Object getCell(ListElement element, int column)
	{
		return element.value;
	}

	@Override
	protected void setCell(ListElement element, int column, String text)
	{
		element.value = text;
		element.type = typeOf(text);
	}

	@Override
	protected ListElement newElement()
	{
		return new ListElement("", typeOf(""));
	}
}

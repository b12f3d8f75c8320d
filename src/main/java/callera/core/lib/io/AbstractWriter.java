package callera.core.lib.io;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Resource;

/**
 * Writes one kind of resource: its element for resources/data.xml and any files beside it.
 */
public interface AbstractWriter
{
	boolean accepts(Resource r);

	/**
	 * originalID is the resource's ID in the game when ref gives it another one, as when it is
	 * shared.
	 */
	Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID);
}

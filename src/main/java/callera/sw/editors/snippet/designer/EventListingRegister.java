/*
 * Keeps a map from source name to the root of an event tree shown in the Events pane. The
 * constructor parses the bundled res/snippet/events.xml into calleraBehaviorEvents and registers
 * it as "callera-behavior-events"; other sources can then be added, replaced or removed. If
 * reading fails, the error is logged and the empty root is still registered.
 */
package callera.sw.editors.snippet.designer;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.sw.util.FileHelper;
import callera.sw.util.Loader;

/**
 * Stores the tree models for the "Events" pane, keyed by source
 */
public class EventListingRegister
{	
    private static final Logger log = Logger.getLogger(EventListingRegister.class);

    private HashMap<String, EventTree.EventsNode> eventLists;
    private EventTree.EventsNode calleraBehaviorEvents;

    public EventListingRegister()
    {
        eventLists = new HashMap<String, EventTree.EventsNode>();
        calleraBehaviorEvents = new EventTree.EventsNode();

        try
        {
            Element root = FileHelper.readXMLFromStream(Loader
                    .getResourceAsStream("res/snippet/events.xml"))
                    .getDocumentElement();

            calleraBehaviorEvents.readFromXML(root);
        }
        catch(IOException e)
        {
            log.error(e.getMessage(), e);
        }

        registerList("callera-behavior-events", calleraBehaviorEvents);
    }

    public void unregisterList(String source)
    {
        eventLists.remove(source);
    }

    public void registerList(String source, EventTree.EventsNode list)
    {
        // Registering a source that already exists replaces its tree.
        if(eventLists.containsKey(source))
        {
            unregisterList(source);
        }

        eventLists.put(source, list);
    }

    public EventTree.EventsNode getList(String source)
    {
        return eventLists.get(source);
    }

    /**
     * This also removes the built-in entry from the map, but getCalleraBehaviorEvents still
     * returns the node held in its own field.
     */
    public void unregisterAllLists()
    {
        eventLists.clear();
    }

    public EventTree.EventsNode getCalleraBehaviorEvents()
    {
        return calleraBehaviorEvents;
    }
}

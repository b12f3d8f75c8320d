/*
 * Node types for the Events pane tree, each filling itself from an XML element. EventsNode reads
 * top-level category and seperator elements in document order, CategoryNode collects its section
 * elements, SectionNode collects its event elements, and EventNode reads its attributes. Once the
 * tree is built, EventsNode indexes every event by its block tag as an EventItem, so getEventItem
 * can look events up directly.
 */
package callera.sw.editors.snippet.designer;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.editors.snippet.designer.palette.tree.TreeBranch;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;

/**
 * Node types of the tree model for the "Events" pane, read from XML
 */
public class EventTree
{	
    public EventTree()
    {
    }

    static class EventsNode extends TreeBranch<TreeNode>
    {
        private HashMap<String, EventsPane.EventItem> map;

        public EventsNode()
        {
            map = new HashMap<String, EventsPane.EventItem>();
        }

        @Override
        public void readFromXML(Element e)
        {
            // The index is incremented per element added, so nodes keep their document order.
            int sectionIndex = 0;

            NodeList nl = e.getChildNodes();

            for(int i = 0; i < nl.getLength(); i++)
            {
                if(nl.item(i) instanceof Element)
                {
                    Element child = (Element) nl.item(i);
                    TreeNode newNode = null;

                    if(child.getTagName().equals("category"))
                    {
                        newNode = new CategoryNode();
                    }
                    else if(child.getTagName().equals("seperator"))
                    {
                        newNode = new SeperatorNode();
                    }

                    newNode.readFromXML(child);
                    addItem(sectionIndex++, newNode);
                }
            }

            // The lookup map is built only after the whole tree exists. It walks category, then
            // section, then event, and skips separators; if two events share a block tag, the
            // later one wins.
            for(TreeNode node : getElements())
            {
                if(node instanceof CategoryNode)
                {
                    for(TreeNode node2 : ((CategoryNode) node).getElements())
                    {
                        if(node2 instanceof SectionNode)
                        {
                            for(TreeNode node3 : ((SectionNode) node2).getElements())
                            {
                                // The cast holds because SectionNode.readFromXML adds only
                                // EventNode children.
                                EventNode evt = (EventNode) node3;
                                map.put(evt.block, new EventsPane.EventItem(evt.menuText,
                                        evt.description, evt.icon, evt.menuIcon, evt.block));
                            }
                        }
                    }
                }
            }
        }

        public EventsPane.EventItem getEventItem(String tag)
        {
            return map.get(tag);
        }
    }

    static class CategoryNode extends TreeBranch<TreeNode>
    {
        public String title;
        public String icon;

        @Override
        public void readFromXML(Element e)
        {
            title = readString(e, "title");
            icon = e.getAttribute("icon");
            int sectionIndex = 0;
            // getElementsByTagName searches all descendants rather than only direct children, so
            // nested section elements are collected too, in document order.
            NodeList nl = e.getElementsByTagName("section");

            for(int i = 0; i < nl.getLength(); i++)
            {
                Element child = (Element) nl.item(i);
                SectionNode newNode = new SectionNode();
                newNode.readFromXML(child);
                addItem(sectionIndex++, newNode);
            }
        }
    }

    static class SectionNode extends TreeBranch<TreeNode>
    {
        public String title;
        public String condition;

        @Override
        public void readFromXML(Element e)
        {
            title = readString(e, "title");
            // The condition is null when "if" is absent, which keeps it distinct from an
            // explicitly empty condition.
            condition = e.hasAttribute("if") ? e.getAttribute("if") : null;
            int sectionIndex = 0;

            // As in CategoryNode, every event descendant is collected, not only direct children.
            NodeList nl = e.getElementsByTagName("event");

            for(int i = 0; i < nl.getLength(); i++)
            {
                Element child = (Element) nl.item(i);
                EventNode newNode = new EventNode();
                newNode.readFromXML(child);
                addItem(sectionIndex++, newNode);
            }
        }
    }

    static class EventNode extends TreeNode
    {
        public String block;
        public String menuText;
        public String description;
        public String icon;
        public String menuIcon;

        @Override
        public void readFromXML(Element e)
        {
            // DOM getAttribute returns "" for a missing attribute, so these fields are never null.
            block = e.getAttribute("block");
            menuText = readString(e, "menuText");
            description = readString(e, "description");
            icon = e.getAttribute("icon");
            menuIcon = e.getAttribute("menuIcon");
        }
    }

    /**
     * Marks a divider between categories; it holds no data, so reading it from XML does nothing.
     */
    static class SeperatorNode extends TreeNode
    {
        public SeperatorNode()
        {
        }

        @Override
        public void readFromXML(Element e)
        {
        }
    }
}

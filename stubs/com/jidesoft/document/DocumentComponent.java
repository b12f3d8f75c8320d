/*
 * A small stand-in for JIDE's commercial DocumentComponent, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.document;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * One document of a DocumentPane: a component shown in a tab, keyed by a unique name and shown
 * under a title.
 */
public class DocumentComponent
{
	private final JComponent component;
	private final List<DocumentComponentListener> listeners = new ArrayList<DocumentComponentListener>();
	private String name;
	private String title;
	private boolean closable = true;
	private boolean allowClosing = true;
	private Component defaultFocusComponent;

	public DocumentComponent(JComponent component, String name, String title)
	{
		this.component = component;
		this.name = name;
		this.title = title;
	}

	public JComponent getComponent()
	{
		return component;
	}

	public String getName()
	{
		return name;
	}

	void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The title shown on the tab, or the name when no title is set.
	 */
	public String getDisplayTitle()
	{
		return title != null ? title : name;
	}

	/**
	 * Takes effect on the tab at the pane's next updateDocument for this document.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isClosable()
	{
		return closable;
	}

	/**
	 * A document that is not closable stays open when the pane is asked to close it.
	 */
	public void setClosable(boolean closable)
	{
		this.closable = closable;
	}

	public boolean isAllowClosing()
	{
		return allowClosing;
	}

	/**
	 * Set to false by a listener during documentComponentClosing to keep the document open.
	 */
	public void setAllowClosing(boolean allowClosing)
	{
		this.allowClosing = allowClosing;
	}

	Component getDefaultFocusComponent()
	{
		return defaultFocusComponent;
	}

	/**
	 * The component that gets the keyboard focus whenever this document is activated.
	 */
	public void setDefaultFocusComponent(Component defaultFocusComponent)
	{
		this.defaultFocusComponent = defaultFocusComponent;
	}

	public void addDocumentComponentListener(DocumentComponentListener l)
	{
		listeners.add(l);
	}

	static final int OPENED = 0, CLOSING = 1, CLOSED = 2, ACTIVATED = 3, DEACTIVATED = 4;

	void fire(int id)
	{
		DocumentComponentEvent e = new DocumentComponentEvent(this);

		for(DocumentComponentListener l : new ArrayList<DocumentComponentListener>(listeners))
		{
			switch(id)
			{
				case OPENED: l.documentComponentOpened(e); break;
				case CLOSING: l.documentComponentClosing(e); break;
				case CLOSED: l.documentComponentClosed(e); break;
				case ACTIVATED: l.documentComponentActivated(e); break;
				default: l.documentComponentDeactivated(e); break;
			}
		}
	}
}

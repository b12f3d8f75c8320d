/*
 * A small stand-in for JIDE's commercial DocumentComponentEvent, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.document;

import java.util.EventObject;

/**
 * An event about one document of a DocumentPane.
 */
public class DocumentComponentEvent extends EventObject
{
	public DocumentComponentEvent(DocumentComponent source)
	{
		super(source);
	}

	public DocumentComponent getDocumentComponent()
	{
		return (DocumentComponent) getSource();
	}
}

/*
 * A small stand-in for JIDE's commercial DocumentComponentListener, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.document;

import java.util.EventListener;

/**
 * Told by a DocumentPane when one of its documents is opened, closed, activated or moved.
 */
public interface DocumentComponentListener extends EventListener
{
	void documentComponentOpened(DocumentComponentEvent e);

	/** Called before a document closes; a listener may veto it with setAllowClosing(false). */
	void documentComponentClosing(DocumentComponentEvent e);

	void documentComponentClosed(DocumentComponentEvent e);

	void documentComponentActivated(DocumentComponentEvent e);

	void documentComponentDeactivated(DocumentComponentEvent e);

	void documentComponentMoving(DocumentComponentEvent e);

	void documentComponentMoved(DocumentComponentEvent e);
}

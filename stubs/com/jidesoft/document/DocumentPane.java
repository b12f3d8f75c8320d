/*
 * A small stand-in for JIDE's commercial DocumentPane, which no registry serves.
 * Written from its callers in this program: one JideTabbedPane (from jide-oss) of documents
 * that fires the document events.
 */
package com.jidesoft.document;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jidesoft.swing.JideTabbedPane;

/**
 * A tabbed pane of documents, each keyed by its unique name.
 */
public class DocumentPane extends JPanel
{
	/**
	 * Sets up the look of the tabbed pane that holds the documents.
	 */
	public interface TabbedPaneCustomizer
	{
		void customize(JideTabbedPane tabbedPane);
	}

	private final JideTabbedPane tabs = new JideTabbedPane();
	private final Map<String, DocumentComponent> documents = new LinkedHashMap<String, DocumentComponent>();
	private DocumentComponent active;

	public DocumentPane()
	{
		super(new BorderLayout());

		// The tab's close button passes the tab's component as the event source.
		tabs.setCloseAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				DocumentComponent doc = documentOf((Component) e.getSource());

				if(doc != null)
				{
					closeSingleDocument(doc.getName());
				}
			}
		});

		tabs.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				activate(documentOf(tabs.getSelectedComponent()));
			}
		});

		add(tabs, BorderLayout.CENTER);
	}

	private DocumentComponent documentOf(Component c)
	{
		for(DocumentComponent doc : documents.values())
		{
			if(doc.getComponent() == c)
			{
				return doc;
			}
		}

		return null;
	}

	private void activate(DocumentComponent doc)
	{
		if(doc == active)
		{
			return;
		}

		DocumentComponent old = active;
		active = doc;

		if(old != null)
		{
			old.fire(DocumentComponent.DEACTIVATED);
		}

		if(doc != null)
		{
			doc.fire(DocumentComponent.ACTIVATED);
			final Component focus = doc.getDefaultFocusComponent();

			if(focus != null)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						focus.requestFocusInWindow();
					}
				});
			}
		}
	}

	/**
	 * Applies the customizer to the tabbed pane.
	 */
	public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer)
	{
		customizer.customize(tabs);
	}

	/**
	 * Documents always share the one tab group here, so this has no effect.
	 */
	public void setGroupsAllowed(boolean groupsAllowed)
	{
	}

	/**
	 * Adds the document as a new tab.
	 *
	 * @throws IllegalArgumentException if a document of the same name is already open
	 */
	public void openDocument(DocumentComponent doc)
	{
		if(documents.containsKey(doc.getName()))
		{
			throw new IllegalArgumentException("A document named " + doc.getName() + " is already open.");
		}

		documents.put(doc.getName(), doc);
		doc.fire(DocumentComponent.OPENED);
		tabs.addTab(doc.getDisplayTitle(), doc.getComponent());
		tabs.setTabClosableAt(tabs.getTabCount() - 1, doc.isClosable());
	}

	public boolean isDocumentOpened(String name)
	{
		return documents.containsKey(name);
	}

	public DocumentComponent getDocument(String name)
	{
		return documents.get(name);
	}

	public DocumentComponent getActiveDocument()
	{
		return active;
	}

	public String getActiveDocumentName()
	{
		return active == null ? null : active.getName();
	}

	/**
	 * Selects the named document's tab; an unknown name changes nothing.
	 */
	public void setActiveDocument(String name)
	{
		DocumentComponent doc = documents.get(name);

		if(doc != null)
		{
			tabs.setSelectedComponent(doc.getComponent());
		}
	}

	public void nextDocument()
	{
		int n = tabs.getTabCount();

		if(n > 0)
		{
			tabs.setSelectedIndex((tabs.getSelectedIndex() + 1) % n);
		}
	}

	public void prevDocument()
	{
		int n = tabs.getTabCount();

		if(n > 0)
		{
			tabs.setSelectedIndex((tabs.getSelectedIndex() - 1 + n) % n);
		}
	}

	/**
	 * Closes the named document if it is closable and no listener vetoes it while closing.
	 */
	public void closeSingleDocument(String name)
	{
		DocumentComponent doc = documents.get(name);

		if(doc == null || !doc.isClosable())
		{
			return;
		}

		doc.setAllowClosing(true);
		doc.fire(DocumentComponent.CLOSING);

		if(!doc.isAllowClosing())
		{
			return;
		}

		documents.remove(name);
		tabs.removeTabAt(tabs.indexOfComponent(doc.getComponent()));

		// Removing the last tab leaves no selection, so the change listener may not run.
		if(active == doc)
		{
			activate(documentOf(tabs.getSelectedComponent()));
		}

		doc.fire(DocumentComponent.CLOSED);
	}

	/**
	 * Closes every closable document, as closeSingleDocument does.
	 */
	public void closeAll()
	{
		for(String name : new ArrayList<String>(documents.keySet()))
		{
			closeSingleDocument(name);
		}
	}

	/**
	 * Keys the document under a new name.
	 */
	public void renameDocument(String oldName, String newName)
	{
		DocumentComponent doc = documents.remove(oldName);

		if(doc != null)
		{
			doc.setName(newName);
			documents.put(newName, doc);
		}
	}

	/**
	 * Shows the document's current title and closable state on its tab.
	 */
	public void updateDocument(String name)
	{
		DocumentComponent doc = documents.get(name);

		if(doc != null)
		{
			int i = tabs.indexOfComponent(doc.getComponent());
			tabs.setTitleAt(i, doc.getDisplayTitle());
			tabs.setTabClosableAt(i, doc.isClosable());
		}
	}
}

/*
 * Hosts one snippet's code view: a JIDE docking workspace holding the SnippetCoder in the center
 * and, for snippets that are not arbitrary, a side frame with the variables table. The constructor
 * builds the text area, fills it from the model's generated source and hands it to the coder,
 * which routes its refresh and help actions and document edits back here. Refresh parses the
 * current code for annotations, replaces the model's variables with the result and rebuilds the
 * variables table. close tears down the docking manager, variables pane and coder, after which
 * isOpen returns false.
 */
package callera.sw.editors.snippet.code;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.apache.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.app.App;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.vars.VariablePane;
import callera.sw.editors.snippet.vars.VariableRow;
import callera.sw.editors.snippet.vars.VariablesModel;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupButton;

public final class SnippetPanel
	extends DockableHolderPanel
	implements ActionListener, UndoableEditListener
{
	private static final Logger log = Logger.getLogger(SnippetPanel.class);

	private static final LanguagePack lang = LanguagePack.get();
	
	private DockingManager dm;
	private VariablePane variablePane;
	
	private SnippetCoder editor;
	private ISnippet model;
	private SnippetCodeTab tab;
	/**
	 * True from the end of the constructor until close.
	 */
	private boolean open;
	
	public SnippetPanel(SnippetCodeTab tab, ISnippet model, String cachedData)
	{
		super(SW.get());
		this.tab = tab;
		this.model = model;
		// Layout is kept under the snippet profile key in the preferences directory; the workspace
		// does not accept dockable frames, so only the side frame docks around the coder.
		dm = getDockingManager();
		dm.setEasyTabDock(true);	
		dm.setUsePref(false);
		dm.setLayoutDirectory(Locations.getPrefsDirectory());	
		dm.setProfileKey("snippet");
		dm.setOutlineMode(3);
		dm.beginLoadLayoutData();
		dm.setInitSplitPriority(3);
		dm.setContinuousLayout(true);
		dm.setShowContextMenu(false);
		dm.getWorkspace().setLayout(new BorderLayout());
		dm.setInitBounds(new Rectangle(getLocation().x, getLocation().y, 1, 2));
		dm.getWorkspace().setAcceptDockableFrame(false);
		dm.loadLayoutData();	
		JPanel variableWrapper = new JPanel();
		variableWrapper.setLayout(new BorderLayout());
		variableWrapper.setOpaque(false);
		PaintPanel buttonPanel = UI.createButtonPanel(
			BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		GroupButton helpButton = new GroupButton(4);
		helpButton.setText(lang.get("sb.help.attributes"));
		helpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				App.showHelpPage("code-mode");
			}
		});
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(helpButton);
		buttonPanel.add(Box.createHorizontalGlue());
		variableWrapper.add(buttonPanel, BorderLayout.SOUTH);
		variablePane = new VariablePane(tab.getDocument());		
		variableWrapper.add(variablePane, BorderLayout.CENTER);
		// Arbitrary snippets get no variables frame, matching the coder, which omits their refresh
		// button.
		if (!model.isArbitrary()) dm.addFrame(createModule("mod.variables", "res/sb/vars.png", 270, 50, 4, 0, true,
				BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR), variableWrapper));
		this.editor = new SnippetCoder(this, model, cachedData);
		dm.getWorkspace().setBorder(BorderFactory.createEmptyBorder());
		dm.getWorkspace().add(this.editor, BorderLayout.CENTER);
		setBackground(Theme.APP_COLOR);
		dm.getWorkspace().setBackground(Theme.APP_COLOR);
		// The table is filled from the model as it stands, before any refresh has parsed the code.
		VariablesModel<VariableRow> tableModel = VariablePane.createTableModel(variablePane, model);
		variablePane.switchTo(model, tableModel);
		Actions.snippetOpened();
		// This local shadows the editor field: from here on, editor is the text area and
		// this.editor the coder.
		final RSyntaxTextArea editor = new RSyntaxTextArea();
		editor.setSyntaxEditingStyle("text/actionscript");
		RTextScrollPane scroller = new RTextScrollPane(editor);
		IAppWidgetFactory.makeIAppScrollPane(scroller);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		editor.setBorder(BorderFactory.createEmptyBorder());	
		try
		{
			// The generated source is set before the coder attaches its undo listener, so it does
			// not mark the document dirty; on failure the error is logged and the area stays empty
			// unless cachedData is given.
			editor.setText(SnippetsWriter.writeSourceToString(model));
		}
		catch (IOException ex)
		{
			log.error(ex.getMessage(), ex);
		}
		this.editor.setEditor(editor, scroller);
		editor.setBorder(BorderFactory.createEmptyBorder());	
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));	
		open = true;
	}
	
	/**
	 * After normal painting, fills the whole area with the background colour, with antialiasing
	 * turned off.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);	
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);
	}

	/**
	 * Disposes the docking manager, then closes the variables pane and the coder, which unhooks
	 * its actions and document listener from this panel, before the fields are cleared.
	 */
	public void close()
	{
		removeAll();
		dm.removeAllFrames();
		dm.dispose();
		variablePane.close();
		editor.close();
		model = null;
		tab = null;
		editor = null;
		dm = null;
		variablePane = null;
		open = false;
	}

	/**
	 * Matches the action command against the localized strings also used as the action labels, so
	 * refresh and help are told apart by their text in the current language.
	 */
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		String command = e.getActionCommand();
		if (command.equals(lang.get("sb.run.refresh")))
		{
			processAnnotations();
		}
		else if (command.equals(lang.get("sb.help.javadoc")))
		{
			App.showWebpage("http://docs.example/developers/api/");
		}
	}
	
	/**
	 * Every edit in the code area, undo and redo included, marks the owning document dirty.
	 */
	@Override
	public void undoableEditHappened(UndoableEditEvent e)
	{
		tab.getDocument().markAsDirty();
	}

	/**
	 * Builds a docked side frame whose title key is localized for its title, tab and side labels;
	 * it can be hidden but not floated or auto-hidden, and frame and content both get width by
	 * height as minimum and preferred size.
	 */
	private static DockableFrame createModule(String title, String iconURL, int width, int height, int side, int index,
			boolean autohide, Border border, JComponent component)
	{
		DockableFrame frame = UI.createDockableFrame(title, Loader.loadIcon(iconURL), width, height);
		frame.setBackground(Theme.APP_COLOR);
		frame.getContentPane().setBackground(Theme.APP_COLOR);
		frame.getContext().setInitSide(side);
		frame.getContext().setInitIndex(index);
		frame.setTitle(lang.get(title));
		frame.setTabTitle(lang.get(title));
		frame.setSideTitle(lang.get(title));
		component.setBorder(border);
		frame.setAvailableButtons(0);
		frame.getContentPane().add(component);
		frame.setFloatable(false);
		frame.setHidable(true);
		frame.setAutohidable(false);
		frame.setShowContextMenu(false);	
		frame.setMinimumSize(new Dimension(width, height));
		frame.setPreferredSize(new Dimension(width, height));
		component.setMinimumSize(new Dimension(width, height));
		component.setPreferredSize(new Dimension(width, height));
		return frame;
	}

	public boolean isOpen()
	{
		return open;
	}

	public String getText()
	{
		return editor.getText();
	}
	
	public RSyntaxTextArea getCodeEditor()
	{
		return editor.getEditor();
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}

	public void mountMenu(JMenu menu)
	{
		editor.mountMenu(menu);
	}

	public void processAnnotations()
	{
		// An empty error string means the annotations parsed successfully.
		String error = Annotator.annotateHX(editor.getText());

		if(error.isEmpty())
		{
			log.debug("Annotation Processing: Success");
			// On success the model's variables are wholly replaced by Annotator.vars, so variables
			// removed from the code disappear; on failure only the error is logged and the
			// variables stay as they were.
			model.getVariables().clear();
			model.getVariables().putAll(Annotator.vars);

			if(model.isActor())
			{
				// Actor snippets also get a fixed actor variable keyed at Integer.MAX_VALUE, added
				// after the clear so it is not dropped.
				IVariable variable = new IVariable(Integer.MAX_VALUE, Integer.MAX_VALUE, "actor", "Actor", "", AttributeType.ACTOR, "thisactor", true, "");
				model.getVariables().put(Integer.MAX_VALUE, variable);
			}

			refreshVariablesPane();
		}
		else
		{
			log.error(error);
		}
	}

	/**
	 * Rebuilds the table model from the current variables instead of updating the old one, then
	 * revalidates and repaints so the new rows show.
	 */
	public void refreshVariablesPane()
	{
		variablePane.switchTo(model, VariablePane.createTableModel(variablePane, model));
		variablePane.revalidate();
		variablePane.repaint();
	}
}

/*
 * Builds the code-editing pane for one snippet: a top bar with refresh, open-in-external-editor
 * and API-help buttons, a bottom find/replace bar, and, once setEditor is called, the syntax text
 * area in the center. The owning SnippetPanel receives the refresh and help actions and, after
 * setEditor, is told of each document edit through undo events. Each find or replace request reads
 * the two text fields and two check boxes afresh and hands them to RSyntaxTextArea's SearchEngine,
 * so the only search state kept between calls is the last focused button. setEditor must run
 * before any search, getText or close, since all of them use the editor field.
 */
package callera.sw.editors.snippet.code;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.SearchEngine;

import callera.core.engine.snippet.ISnippet;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.editors.snippet.SnippetHolder;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupButton;

public final class SnippetCoder
	extends JPanel
	implements SnippetHolder, ActionListener, FocusListener
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final Image MINI_GRADIENT = new ImageIcon(IAppWidgetFactory.class.getResource("/com/explodingpixels/macwidgets/images/iapp_scrollpane_corner.png")).getImage();
	private static final Image GRADIENT_BG = Loader.loadIcon("res/common/scrollbar-bg.png").getImage();
	
	private RSyntaxTextArea editor;
	private ISnippet model;
	private SnippetPanel panel;
	/**
	 * Text that, when non-null, replaces whatever the text area holds at the moment setEditor is
	 * called.
	 */
	private final String cachedData;
	/**
	 * Copies obtained in the constructor with this coder's panel as listener; close removes that
	 * listener and nulls them.
	 */
	private SAction refresh;
	private SAction help;

	
	public SnippetCoder(SnippetPanel panel, ISnippet model, String cachedData)
	{
		this.cachedData = cachedData;
		this.panel = panel;
		setLayout(new BorderLayout());
		setBackground(Theme.LIGHT_BG_COLOR);
		setBorder(BorderFactory.createEmptyBorder());
		PaintPanel buttonPanel = UI.createButtonPanel(
				BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(3, 5, 3, 5)));
		refresh = Actions.getAction("sb.run.refresh").getCopy();
		help = Actions.getAction("sb.help.javadoc").getCopy();
		refresh.setListener(panel);
		help.setListener(panel);
		// The refresh button appears only for snippets that are not arbitrary; the refresh action
		// is still created and offered through mountMenu either way.
		if (!model.isArbitrary()) buttonPanel.add(UI.createGroupButton(3, refresh, lang.get("sb.run.refresh")));
		buttonPanel.add(Box.createHorizontalGlue());
		GroupButton openButton = new GroupButton(4);
		openButton.setText(lang.get("code.edit.ext"));
		openButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The model field is assigned last in the constructor, but this runs only on a
				// click, by which time it is set; panel and its document are also read at click
				// time.
				ExternalAppLauncher.sendToCodeEditor(SnippetCoder.this.model, SnippetCoder.this.panel, SnippetCoder.this.panel.getDocument());
			}
		});
		buttonPanel.add(openButton);
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(UI.createGroupButton(4, help, lang.get("sb.help.javadoc")));
		add(buttonPanel, BorderLayout.NORTH);
		buttonPanel = UI.createButtonPanel(
			BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(0, 8, 0, 0)));
		// The find bar sits in its own bordered panel at the bottom; the shortcuts and the Done
		// button show or hide that panel as a whole through toolBar.getParent().
		buttonPanel.add(createFindPanel());
		add(buttonPanel, BorderLayout.SOUTH);
		this.model = model;
	}
	
	/**
	 * Adds menu items for the same refresh and help copies used by the top buttons, so menu and
	 * buttons reach the same listener.
	 */
	public void mountMenu(JMenu menu)
	{
		menu.add(MenuHelper.createMenuItem(refresh));
		menu.add(MenuHelper.createMenuItem(help));
	}
	
	/*
	 * Panel with replace and find
	 */
	private JButton focusedButton = null;

	private JButton nextButton;

	private JButton prevButton;

	private JButton replaceButton;

	private JButton replaceAllButton;

	private JButton doneButton;

	private JTextField searchField;

	private JTextField replaceField;

	private JCheckBox regexCB;

	private JCheckBox matchCaseCB;

	private KeyAdapter searchListener;

	private KeyAdapter replaceListener;
	
	private JComponent createFindPanel()
	{
		final JPanel toolBar = new JPanel();
		toolBar.setOpaque(false);
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
		JLabel label = new JLabel(lang.get("code.edit.find") + ":");
		toolBar.add(label);
		toolBar.add(Box.createHorizontalStrut(8));
		searchField = new JTextField(10);
		searchField.setMaximumSize(new Dimension(80, 20));
		// Enter searches backward only when the left-arrow button was the last one focused; every
		// other case, including null or a replace button, searches forward. For example, after
		// focus has been on the left arrow, typing a new term and pressing Enter finds the
		// previous match.
		searchField.addKeyListener(searchListener = new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					if (focusedButton == nextButton)
					{
						findNext();
					}
					else if (focusedButton == prevButton)
					{
						findPrev();
					}
					else
					{
						findNext();
					}
				}
			}
		});
		// Menu-shortcut+F (Ctrl or Cmd, per platform) works anywhere in the window: it hides the
		// find bar when the search field already has focus, and otherwise shows the bar and moves
		// focus into the field, so pressing it twice toggles the bar.
		registerKeyboardAction(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (searchField.isFocusOwner())
				{
					toolBar.getParent().setVisible(false);
				}
				else
				{
					toolBar.getParent().setVisible(true);
					searchField.requestFocus();
					searchField.requestFocusInWindow();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		toolBar.add(searchField);
		toolBar.add(Box.createHorizontalStrut(8));
		label = new JLabel(lang.get("code.edit.replace") + ":");
		toolBar.add(label);
		toolBar.add(Box.createHorizontalStrut(8));
		replaceField = new JTextField(10);
		replaceField.setMaximumSize(new Dimension(80, 20));
		toolBar.add(replaceField);
		toolBar.add(Box.createHorizontalStrut(8));
		// Menu-shortcut+= shows the find bar and focuses the replace field; unlike the find
		// shortcut it never hides the bar.
		registerKeyboardAction(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				toolBar.getParent().setVisible(true);
				replaceField.requestFocus();
				replaceField.requestFocusInWindow();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter runs replace-all only when the Replace All button was the last focused; otherwise
		// it runs a single replace.
		replaceField.addKeyListener(replaceListener = new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					if (focusedButton == replaceButton)
					{
						replace();
					}
					else if (focusedButton == replaceAllButton)
					{
						replaceAll();
					}
					else
					{
						replace();
					}
				}
			}
		});
		JButton button = new GroupButton(1);
		button.setIcon(Loader.loadIcon("res/common/left_arrow2.png"));
		button.setActionCommand("FindPrev");
		// Prev, Next, Replace and Replace All reach actionPerformed by action command, and this
		// coder also tracks their focus for the Enter handling.
		button.addActionListener(this);
		toolBar.add(button);
		button.addFocusListener(this);
		this.prevButton = button;
		button = new GroupButton(3);
		button.setIcon(Loader.loadIcon("res/common/right_arrow2.png"));
		button.setActionCommand("FindNext");
		button.addActionListener(this);
		toolBar.add(button);
		toolBar.add(Box.createHorizontalStrut(8));
		button.addFocusListener(this);
		button.requestFocusInWindow();
		nextButton = button;
		button = new GroupButton(4);
		button.setText(lang.get("code.edit.replace"));
		button.setActionCommand("Replace");
		button.addActionListener(this);
		toolBar.add(button);
		toolBar.add(Box.createHorizontalStrut(8));
		button.addFocusListener(this);
		replaceButton = button;
		button = new GroupButton(4);
		button.setText(lang.get("code.edit.replaceall"));
		button.setActionCommand("ReplaceAll");
		button.addActionListener(this);
		toolBar.add(button);
		toolBar.add(Box.createHorizontalStrut(8));
		button.addFocusListener(this);
		replaceAllButton = button;
		regexCB = new JCheckBox(lang.get("code.edit.regex"));
		regexCB.setOpaque(false);
		toolBar.add(regexCB);
		toolBar.add(Box.createHorizontalStrut(8));
		matchCaseCB = new JCheckBox(lang.get("code.edit.case"));
		matchCaseCB.setOpaque(false);
		toolBar.add(matchCaseCB);
		toolBar.add(Box.createHorizontalGlue());
		button = new GroupButton(4);
		button.setText(lang.get("globals.done"));
		// Hides the whole find bar rather than just the toolbar; the find or replace shortcut
		// shows it again.
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				toolBar.getParent().setVisible(false);
			}
		});
		toolBar.add(button);
		toolBar.add(Box.createHorizontalStrut(5));
		button.addFocusListener(this);
		this.doneButton = button;
		return toolBar;
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Only buttons register this coder as focus listener, so the cast holds; Done is among
		// them, and when it was last focused Enter falls to the forward search or single replace.
		focusedButton = (JButton) e.getComponent();
	}

	@Override
	public void focusLost(FocusEvent e)
	{
	}	

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the command strings set in createFindPanel; any other command, such as the
		// Done button's, does nothing.
		String command = e.getActionCommand();
		if ("FindNext".equals(command))
		{
			findNext();
		}
		else if ("FindPrev".equals(command))
		{
			findPrev();
		}	
		else if ("Replace".equals(command))
		{
			replace();
		}
		else if ("ReplaceAll".equals(command))
		{
			replaceAll();
		}
	}

	/**
	 * Replaces every match of the search text through SearchEngine; an empty search string returns
	 * at once. Whole-word matching is always off, while regex and case come from the check boxes.
	 */
	private void replaceAll()
	{
		String text = searchField.getText();
		String replaceWith = replaceField.getText();
		if (text.length() == 0)
		{
			return;
		}
		boolean matchCase = matchCaseCB.isSelected();
		boolean wholeWord = false;
		boolean regex = regexCB.isSelected();
		// The anonymous SearchContext subclass sets its options in an instance initializer, which
		// is why the captured locals must stay effectively final.
		SearchEngine.replaceAll(editor, new org.fife.ui.rtextarea.SearchContext(text, matchCase) {{ setSearchForward(true); setWholeWord(wholeWord); setRegularExpression(regex); setReplaceWith(replaceWith); }});
	}
	
	private void replace()
	{
		String text = searchField.getText();
		String replaceWith = replaceField.getText();
		if (text.length() == 0)
		{
			return;
		}
		// forward is false, so a single replace looks for its match toward the start of the
		// document from the caret.
		boolean forward = false;
		boolean matchCase = matchCaseCB.isSelected();
		boolean wholeWord = false;
		boolean regex = regexCB.isSelected();
		SearchEngine.replace(editor, new org.fife.ui.rtextarea.SearchContext(text, matchCase) {{ setSearchForward(forward); setWholeWord(wholeWord); setRegularExpression(regex); setReplaceWith(replaceWith); }});
	}
	
	/**
	 * Same options as findNext but searching toward the start of the document.
	 */
	private void findPrev()
	{
		String text = searchField.getText();
		if (text.length() == 0)
		{
			return;
		}
		boolean forward = false;
		boolean matchCase = matchCaseCB.isSelected();
		boolean wholeWord = false;
		boolean regex = regexCB.isSelected();
		SearchEngine.find(editor, new org.fife.ui.rtextarea.SearchContext(text, matchCase) {{ setSearchForward(forward); setWholeWord(wholeWord); setRegularExpression(regex); }});
	}
	
	/**
	 * Moves the selection to the next match after the caret using the current field and check-box
	 * values; empty search text returns early, so Enter in an empty field has no effect.
	 */
	private void findNext()
	{
		String text = searchField.getText();
		if (text.length() == 0)
		{
			return;
		}
		boolean forward = true;
		boolean matchCase = matchCaseCB.isSelected();
		boolean wholeWord = false;
		boolean regex = regexCB.isSelected();
		SearchEngine.find(editor, new org.fife.ui.rtextarea.SearchContext(text, matchCase) {{ setSearchForward(forward); setWholeWord(wholeWord); setRegularExpression(regex); }});
	}

	
	/**
	 * The undo listener is attached before cachedData is applied, so loading cached text counts as
	 * an edit and marks the document dirty, while text the panel put in the area earlier does not.
	 */
	public void setEditor(RSyntaxTextArea editor, JScrollPane scroller)
	{
		this.editor = editor;
		editor.getDocument().addUndoableEditListener(panel);
		editor.setBorder(BorderFactory.createEmptyBorder());
		if (cachedData != null)
		{
			editor.setText(cachedData);
		}
		// After normal painting, draws the bottom strip image stretched to 100 pixels wide at the
		// lower left and the corner image flush with the lower right, inset by 1 pixel for the
		// right border.
		JPanel wrapper = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				g.drawImage(GRADIENT_BG, 0, getSize().height - GRADIENT_BG.getHeight(null), 100, GRADIENT_BG.getHeight(null), null);
				g.drawImage(MINI_GRADIENT, getSize().width - MINI_GRADIENT.getWidth(null) - 1, getSize().height - MINI_GRADIENT.getHeight(null), null);
			}
		};
		wrapper.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR));
		wrapper.setLayout(new BorderLayout());
		wrapper.add(scroller, BorderLayout.CENTER);
		add(wrapper, BorderLayout.CENTER);
	}

	public RSyntaxTextArea getEditor()
	{
		return editor;
	}
	
	@Override
	public String getText()
	{
		// Requires setEditor to have run and close not to have, since editor is null otherwise.
		return editor.getText();
	}
	
	@Override
	public ISnippet getModel()
	{
		return model;
	}
	
	/**
	 * Removes the listeners this coder added to the actions, buttons, fields and document, then
	 * drops its references; afterwards getText and getEditor no longer work. Requires setEditor to
	 * have run, because the document is reached through editor.
	 */
	public void close()
	{
		removeAll();
		refresh.removeListener(panel);
		help.removeListener(panel);
		this.nextButton.removeActionListener(this);
		this.nextButton.removeFocusListener(this);
		this.prevButton.removeActionListener(this);
		this.prevButton.removeFocusListener(this);
		this.replaceButton.removeActionListener(this);
		this.replaceButton.removeFocusListener(this);
		this.replaceAllButton.removeActionListener(this);
		this.replaceAllButton.removeFocusListener(this);
		this.doneButton.removeActionListener(this);
		this.doneButton.removeFocusListener(this);
		this.searchField.removeKeyListener(this.searchListener);
		this.replaceField.removeKeyListener(this.replaceListener);
		editor.getDocument().removeUndoableEditListener(panel);
		editor.removeAll();
		model = null;
		panel = null;
		editor = null;
		refresh = null;
		help = null;
	}
}

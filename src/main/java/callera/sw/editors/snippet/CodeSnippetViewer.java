/*
 * Puts a read-only, syntax-highlighted text area in a borderless scroll pane that fills the panel.
 * setCode replaces the whole text.
 */
package callera.sw.editors.snippet;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Shows a piece of code, read-only.
 */
@SuppressWarnings("serial")
public class CodeSnippetViewer extends JPanel
{
	private final RSyntaxTextArea editor = new RSyntaxTextArea();

	public CodeSnippetViewer()
	{
		// The text is highlighted as ActionScript, with tabs three columns wide.
		editor.setSyntaxEditingStyle("text/actionscript");
		editor.setEditable(false);
		editor.setTabSize(3);

		RTextScrollPane scroller = new RTextScrollPane(editor);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		setLayout(new BorderLayout());
		add(scroller, BorderLayout.CENTER);
	}

	public void setCode(String code)
	{
		editor.setText(code);
		// Moving the caret to the start shows the top of the new text.
		editor.setCaretPosition(0);
	}
}

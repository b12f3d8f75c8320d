package callera.sw.editors.snippet;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;

import callera.sw.loc.LanguagePack;

/**
 * The program's window for the code of a block ("View Code").
 */
@SuppressWarnings("serial")
public class CodeSnippetPreviewDialog extends JDialog
{
	private final CodeSnippetViewer viewer;

	public CodeSnippetPreviewDialog(JFrame owner, CodeSnippetViewer viewer)
	{
		super(owner, LanguagePack.get().get("sb.design.code"), false);
		this.viewer = viewer;
		setLayout(new BorderLayout());
		add(viewer, BorderLayout.CENTER);
		setSize(520, 360);
		setLocationRelativeTo(owner);
	}

	/**
	 * Shows the code in place of the last.
	 */
	public void addSnippet(String code)
	{
		viewer.setCode(code);
	}
}

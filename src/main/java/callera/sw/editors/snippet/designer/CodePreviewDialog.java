package callera.sw.editors.snippet.designer;

import java.awt.BorderLayout;

import javax.swing.JDialog;

import callera.core.engine.snippet.ISnippet;
import callera.sw.SW;
import callera.sw.editors.snippet.HXPreviewPage;
import callera.sw.loc.LanguagePack;

/**
 * A window beside the designer showing the code its blocks make, written again each time the
 * window is shown.
 */
@SuppressWarnings("serial")
public class CodePreviewDialog extends JDialog
{
	private final HXPreviewPage page;

	public CodePreviewDialog(ISnippet model, SnippetDesigner designer)
	{
		super(SW.get(), LanguagePack.get().get("sb.design.code"), false);
		page = new HXPreviewPage(model, designer);
		setLayout(new BorderLayout());
		add(page, BorderLayout.CENTER);
		setSize(640, 520);
		setLocationRelativeTo(SW.get());
	}

	@Override
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			page.load();
		}

		super.setVisible(visible);
	}
}

package callera.sw.editors.snippet.byob;

import javax.swing.JComponent;
import javax.swing.JFrame;

import callera.core.engine.snippet.ISnippet;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.OkCancelDialog;
import callera.sw.loc.LanguagePack;

/**
 * The dialog making or changing a custom block, shown as soon as it is made. Its result is 0 when
 * the block was made or changed, 2 when cancelled.
 */
@SuppressWarnings("serial")
public class BYOBDialog extends OkCancelDialog
{
	private final BYOBPanel panel;
	private CustomBlock block;

	/**
	 * @param block the block to change, or null to make one
	 * @param messageName the message of a new block
	 * @param global whether a new block can be used by every behaviour
	 */
	public BYOBDialog(JFrame owner, ISnippet snippet, CustomBlock block, String messageName, boolean createNew, boolean global)
	{
		super(owner, LanguagePack.get().get(block == null ? "block.act.create" : "block.act.edit"), 520, 560, true);
		this.block = block;
		panel = new BYOBPanel(snippet, block, messageName, createNew, global);
		open();
	}

	@Override
	public JComponent createContentPanel()
	{
		return panel;
	}

	@Override
	protected boolean ok()
	{
		if(!panel.verify())
		{
			return false;
		}

		block = panel.commit();
		return true;
	}

	/**
	 * The block made or changed.
	 */
	public CustomBlock getBlock()
	{
		return block;
	}
}

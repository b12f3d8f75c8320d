/*
 * Non-modal dialog with no close button and no button panel. It shows a label with the file
 * counter and description, a progress bar that stays hidden until the first percentage arrives,
 * and a bold label with sizes and remaining time. Callers push values through the ProgressTracker
 * methods, which set Swing components directly and so belong on the EDT. cancel only records a
 * code for getResult and stops no work.
 */
package callera.sw.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Simple progress bar dialog, used for downloading and updating
 */ 
public final class ProgressDialog extends CalleraDialog implements ProgressTracker
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 400;
	private static final int HEIGHT = 150;
	
	/**
	 * Stays 0 until cancel stores 2.
	 */
	private int result;
	
	private JProgressBar bar;
	private JLabel topLabel;
	private JLabel bottomLabel;
	
	public ProgressDialog(String title)
	{
		// On macOS the height is 20 pixels smaller (130 instead of 150) and the default background
		// is kept.
		super(SW.get(), title, WIDTH, Util.isMacOSX() ? HEIGHT - 20 : HEIGHT, false);
		
		if (!Util.isMacOSX())
		{
			setBackground(Theme.EDITOR_BG_COLOR);
		}
		
		add(createContentPanel(), BorderLayout.CENTER);
		// The inherited button panel is taken out after the content is added, so the dialog shows
		// only labels and the bar.
		remove(buttonPanel);
		hideCloseButton();
		setModal(false);
	}
	
	public int getResult()
	{
		return result;
	}

	@Override
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);

		topLabel = new JLabel();
		topLabel.setText("");
		topLabel.setForeground(Theme.TEXT_COLOR);
		topLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));

		bottomLabel = new JLabel();
		bottomLabel.setFont(Fonts.getBoldFont());
		bottomLabel.setText("");
		bottomLabel.setForeground(Theme.TEXT_COLOR);
		bottomLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		
		bar = new ProgressBar();

		if (Util.isMacOSX())
		{
			bar.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		}

		else
		{
			bar.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		}

		// The bar stays hidden until update first runs, so an empty 0% bar is never shown.
		bar.setVisible(false);
		bar.setValue(0);		
		bar.setStringPainted(true);
		
		panel.add(topLabel, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.add(bottomLabel, BorderLayout.SOUTH);
		
		return panel;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		JButton cancelButton = new GroupButton(0);
		cancelButton.setAction(new AbstractAction(lang.get("update.cancel")) 
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		
		return ButtonBarFactory.createButtonBar(this, new JButton[] {cancelButton}, 0);
	}
	
	/**
	 * Only stores the code for getResult. It neither closes the dialog nor stops a running task.
	 */
	@Override
	public void cancel()
	{
		// 2 = cancelled
		result = 2;
	}
	
	@Override
	public void updateFile(int fileNum, int totalFiles, String file)
	{
		// The counter line and the file description are joined with a line break inside HTML, so
		// the label shows them on two lines.
		topLabel.setText(HTML.wrap(lang.get("update.progress.top", new String[] {String.valueOf(fileNum), String.valueOf(totalFiles)}) + "<br>" + file));
	}

	@Override
	public void updateFileSize(int size, int totalSize, long time)
	{
		// -1 shows "Unknown". Any other value is divided by 1000 and truncated, so 65432 shows 65.
		if(time == -1)
		{
			bottomLabel.setText(lang.get("update.progress.bottom", new String[] {String.valueOf(size), String.valueOf(totalSize), "Unknown"}));
		}
		
		else
		{
			bottomLabel.setText(lang.get("update.progress.bottom", new String[] {String.valueOf(size), String.valueOf(totalSize), String.valueOf(time / 1000)}));
		}
	}
	
	/**
	 * Updates the state of the progress bar.
	 * 
	 * @param pct The percentage from 0 to 100
	 */
	@Override
	public void update(double pct)
	{
		// Shows the bar on the first call. The fraction is dropped, so 42.9 displays 42.
		bar.setVisible(true);
		bar.setValue((int) pct);
	}
}

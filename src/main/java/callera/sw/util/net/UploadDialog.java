/*
 * Shows a non-modal progress dialog for a multipart upload, driven by byte counts from the
 * upload's progress callback. The caller sets the total size in kilobytes and names each file
 * through updateFile. Each transferred call then moves the bar and the size label, but only when
 * the whole percent rises. The cancel button only records a result code, which getResult returns.
 */
package callera.sw.util.net;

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
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.ProgressBar;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.misc.net.CountingMultipartRequestEntity;

public final class UploadDialog extends CalleraDialog implements CountingMultipartRequestEntity.ProgressListener
{
    /** The shared language pack. */
    private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH  = 400;
	private static final int HEIGHT = 140;
	
	/**
	 * Stays 0 until cancel() sets it to 2.
	 */
	private int result; //cancel or finish
	
	private JProgressBar bar;
	private JLabel topLabel, bottomLabel;
	
	/**
	 * The last byte count and last whole percent shown, used by transferred to skip repeated and
	 * sub-percent updates.
	 */
	private long oldValue = 0;
	private double oldPct = 0;
	
	/**
	 * Read in kilobytes, because transferred divides byte counts by 1024 before comparing with it.
	 */
	private int totalSize;
	
	public UploadDialog(String title)
	{   
		// On Mac OS X the dialog is 20 pixels shorter.
		super(SW.get(), title, WIDTH, Util.isMacOSX() ? (HEIGHT - 20) : HEIGHT, false);
		
		if(!Util.isMacOSX())
		{
			setBackground(Theme.EDITOR_BG_COLOR);
		}
		
		add(createContentPanel(), BorderLayout.CENTER);
		// The inherited button panel is removed, leaving only the content panel.
		remove(buttonPanel);
		
		hideCloseButton();
		
		setModal(false);
	}
	
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public int getResult()
	{
		return result;
	}
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
				
		topLabel = new JLabel();
		topLabel.setText("");
		topLabel.setForeground(Theme.TEXT_COLOR);
		topLabel.setBorder(BorderFactory.createEmptyBorder(20,20,0,20));
		
		bottomLabel = new JLabel();
		bottomLabel.setFont(Fonts.getBoldFont());
		bottomLabel.setText("");
		bottomLabel.setForeground(Theme.TEXT_COLOR);
		bottomLabel.setBorder(BorderFactory.createEmptyBorder(0,20,20,20));
		
		bar = new ProgressBar();

		if(Util.isMacOSX())
		{
			bar.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		}
		
		else
		{
			bar.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		}
		
		// The bar stays hidden until the first update() call.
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
				// Only records the cancellation and does not close the dialog.
				UploadDialog.this.cancel();
			}
		});
		
		return ButtonBarFactory.createButtonBar(this, new JButton[]{cancelButton}, 0);			
	}

	public void transferred(long num)
	{
		if(oldValue != num)
		{
			// Example: with totalSize 200 and num 51200 bytes, this is 50 KB of 200, so pct is
			// 25.0.
			double pct = 100.0 * (num / (double) 1024) / totalSize;
			// Only a new whole percent repaints, so 25.4 after 25 was shown is skipped.
			if(oldPct < (int) pct)
			{
				update(pct);
				updateFileSize((int)(num / 1024), totalSize);
				oldPct = (int) pct;
			}
		}
		
		// Recorded even when no repaint happened.
		oldValue = num;
	}
	
	public void cancel()
	{
		result = 2;
	}
	
	public void updateFile(String file)
	{			
		topLabel.setText(HTML.wrap(lang.get("upload.progress.top", new String[]{file})));
	}
    
    public void updateFileSize(int size, int totalSize)
	{			
    	bottomLabel.setText(lang.get("upload.progress.bottom", 
    			new String[]{String.valueOf(size), String.valueOf(totalSize)}));
	}
	
	public void update(double pct)
	{			
		bar.setVisible(true);
		// Drops the fraction, so 99.9 shows as 99.
		bar.setValue((int) pct);
	}
}

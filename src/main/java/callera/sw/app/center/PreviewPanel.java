/*
 * Builds the bottom bar of a library page: a gradient strip with a large and a small text label on
 * the left and, on the right, capsule buttons bound to the page's edit, delete, export, share and
 * mark-default actions. Flags passed to the constructors decide which labels and button groups are
 * created, and each bound action gets the page as listener so clicks go back to that page. Pages
 * fill the labels through setText and setSmallText when the selection changes.
 */
package callera.sw.app.center;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.comp.CapsuleButton;

public class PreviewPanel extends PaintPanel
{
	private final JLabel big;
	private final JLabel small;
	
	public PreviewPanel(final AbstractPage<?> page)
	{
		// Shortcut for the usual layout: both labels, edit and delete, export and share, no
		// mark-default button.
		this(page, true, true, true, false);
		
	}
	
	public PreviewPanel(final AbstractPage<?> page, boolean bigLabel, boolean editable, boolean shareable)
	{
		this(page, bigLabel, editable, shareable, false);
	}
	
	public PreviewPanel(final AbstractPage<?> page, boolean bigLabel, boolean editable, boolean shareable, boolean markDefault)
	{
		setVertical(true);
		setStartColor(Theme.COMMAND_BAR_START);
		setEndColor(Theme.COMMAND_BAR_END);
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		if(bigLabel)
		{
			big = HudWidgetFactory.createHudLabel("");
			big.setForeground(Theme.TEXT_COLOR);
			big.setFont(Fonts.getTitleBoldFont());
			
			// The rigid area sets the bar height: 45 pixels with the big label, 35 pixels without.
			add(Box.createRigidArea(new Dimension(10, 45)));
			add(big);
			
			small = HudWidgetFactory.createHudLabel("");
			small.setForeground(Theme.TEXT_COLOR.darker());
			small.setFont(Fonts.getBoldFont());
			
			add(Box.createHorizontalStrut(20));
			add(small);
		}
		
		else
		{
			small = HudWidgetFactory.createHudLabel("");
			small.setForeground(Theme.TEXT_COLOR.darker());
			small.setFont(Fonts.getBoldFont());
			
			add(Box.createRigidArea(new Dimension(10, 35)));
			add(small);
			
			// Without a big label, big points to the same label as small, so setText and
			// setSmallText both write to that one label.
			big = small;
		}

		// Glue pushes every button that follows to the right edge.
		add(Box.createHorizontalGlue());
		
		if(editable)
		{
			CapsuleButton b = new CapsuleButton();
			b.setAction(page.edit);
			page.edit.addListener(page);
			add(b);
			
			add(Box.createHorizontalStrut(8));
			
			b = new CapsuleButton();
			b.setAction(page.delete);
			// Delete uses the red theme to set it apart from the other buttons.
			b.useRedTheme();
			page.delete.addListener(page);
			add(b);
		}
		
		if(shareable)
		{
			add(Box.createHorizontalStrut(10));
			
			CapsuleButton b = new CapsuleButton();
			b.setAction(page.export);
			page.export.addListener(page);
			add(b);
			
			add(Box.createHorizontalStrut(8));
			
			b = new CapsuleButton();
			b.setAction(page.share);
			page.share.addListener(page);
			add(b);
			
			add(Box.createHorizontalStrut(10));
		}
		
		if(markDefault)
		{
			add(Box.createHorizontalStrut(8));
			
			CapsuleButton b = new CapsuleButton();
			b.setAction(page.markDefault);
			page.markDefault.addListener(page);
			add(b);
			
			add(Box.createHorizontalStrut(10));
		}
		
		// One pixel line along the top edge separates the bar from the list above.
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));		
	}
	
	public void setText(String text)
	{
		big.setText(text);
	}
	
	public void setSmallText(String text)
	{
		small.setText(text);
	}
}

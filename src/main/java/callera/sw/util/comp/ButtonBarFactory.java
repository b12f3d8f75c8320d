package callera.sw.util.comp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.RootPaneContainer;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

import callera.sw.lnf.Theme;

/**
 * Builds the button bars at the bottom of dialogs. The align argument is SwingConstants.CENTER
 * (0) to centre the buttons, anything else to put them at the right, as macOS and Linux place
 * them. The primary button, the first one when centred and the last one otherwise, becomes the
 * default button of the dialog's root pane, unless a setDefault argument says not to. Without a
 * dialog, it becomes the default of the root pane the bar is added to, if that has none yet.
 */
public final class ButtonBarFactory
{
	private static final int GAP = 8;
	private static final int ARC = 14;
	
	private ButtonBarFactory()
	{
	}
	
	public static JPanel createButtonBar(RootPaneContainer dialog, AbstractButton[] buttons, int align)
	{
		return createButtonBar(dialog, buttons, align, true);
	}
	
	public static JPanel createButtonBar(RootPaneContainer dialog, AbstractButton[] buttons, int align, boolean setDefault)
	{
		return build(dialog, new AbstractButton[0], buttons, align, false, setDefault);
	}
	
	/**
	 * The left buttons sit at the left edge, the right ones are placed by align in the space left.
	 */
	public static JPanel createButtonBar(RootPaneContainer dialog, AbstractButton[] left, AbstractButton[] right, int align)
	{
		return build(dialog, left, right, align, false, dialog != null);
	}
	
	/**
	 * Like createButtonBar, on a bar whose bottom corners are round to match a rounded dialog.
	 */
	public static JPanel createCurvedButtonBar(RootPaneContainer dialog, AbstractButton[] buttons, int align)
	{
		return build(dialog, new AbstractButton[0], buttons, align, true, true);
	}
	
	public static JPanel createCurvedButtonBar(AbstractButton[] left, AbstractButton[] right, int align, boolean setDefault)
	{
		return build(null, left, right, align, true, setDefault);
	}
	
	private static JPanel build(RootPaneContainer dialog, AbstractButton[] left, AbstractButton[] right, int align, boolean curved, boolean setDefault)
	{
		boolean centred = align == SwingConstants.CENTER;
		AbstractButton primary = (right.length == 0) ? null : right[centred ? 0 : right.length - 1];
		JButton defaultButton = (setDefault && primary instanceof JButton) ? (JButton) primary : null;
		
		if(dialog != null && defaultButton != null)
		{
			dialog.getRootPane().setDefaultButton(defaultButton);
		}
		
		final JButton laterDefault = (dialog == null) ? defaultButton : null;
		
		JPanel bar = new JPanel()
		{
			@Override
			public void addNotify()
			{
				super.addNotify();
				JRootPane root = getRootPane();
				
				if(laterDefault != null && root != null && root.getDefaultButton() == null)
				{
					root.setDefaultButton(laterDefault);
				}
			}
			
			@Override
			public void paintComponent(Graphics g)
			{
				paintBar(this, g, curved);
			}
		};
		
		bar.setOpaque(!curved);
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		bar.setBorder(BorderFactory.createEmptyBorder(GAP, GAP + 2, GAP, GAP + 2));
		
		addAll(bar, left);
		bar.add(Box.createHorizontalGlue());
		addAll(bar, right);
		
		if(centred)
		{
			bar.add(Box.createHorizontalGlue());
		}
		
		return bar;
	}
	
	private static void addAll(JPanel bar, AbstractButton[] buttons)
	{
		for(int i = 0; i < buttons.length; i++)
		{
			if(i > 0)
			{
				bar.add(Box.createHorizontalStrut(GAP));
			}
			
			bar.add(buttons[i]);
		}
	}
	
	private static void paintBar(JPanel bar, Graphics g, boolean curved)
	{
		int w = bar.getWidth();
		int h = bar.getHeight();
		
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setPaint(new GradientPaint(0, 0, Theme.BUTTON_BAR_START, 0, h, Theme.BUTTON_BAR_END));
		
		if(curved)
		{
			// The rectangle reaches past the top edge, so only the bottom corners are round.
			g2d.fillRoundRect(0, -ARC, w, h + ARC, ARC, ARC);
		}
		else
		{
			g2d.fillRect(0, 0, w, h);
		}
		
		g2d.setColor(Theme.BORDER_COLOR);
		g2d.drawLine(0, 0, w, 0);
		g2d.dispose();
	}
}

/*
 * Builds a horizontal header strip painted with a vertical gradient. It holds an optional small
 * bold label after a 5-pixel gap, followed by glue that takes the remaining width. The
 * one-argument form uses gray defaults, the theme text color and a 20-pixel height.
 */
package callera.sw.util.comp;

import com.jidesoft.swing.PaintPanel;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;

public class GradientPanel extends PaintPanel
{
	public GradientPanel(String text)
	{
		this(text, new Color(120, 120, 120), new Color(73, 73, 73), Theme.TEXT_COLOR, 20);
	}
	
	public GradientPanel(String text, Color start, Color end, Color textColor, int height)
	{
		setVertical(true);
		setStartColor(start);
		setEndColor(end);
		setPreferredSize(new Dimension(1, height+1));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		if(text != null && !text.isEmpty())
		{
			JLabel label = new JLabel(text);
			label.setForeground(textColor);
			label.setFont(Fonts.getSmallBoldFont());
			add(Box.createRigidArea(new Dimension(5, height)));
			add(label);
		}
		
		add(Box.createHorizontalGlue());
	}
}

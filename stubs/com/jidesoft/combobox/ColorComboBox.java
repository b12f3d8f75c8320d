/*
 * A small stand-in for JIDE's commercial ColorComboBox, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * Shows a color as a swatch, optionally with its hex value and a drop-down arrow. Clicking it
 * opens a color chooser; choosing a color selects it. Every selection fires an action event.
 */
public class ColorComboBox extends JComponent
{
	private Color selectedColor;
	private boolean buttonVisible = true;
	private boolean colorValueVisible = true;
	private boolean editable = true;

	public ColorComboBox()
	{
		setPreferredSize(new Dimension(110, 20));

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if(isEnabled() && editable)
				{
					Color c = JColorChooser.showDialog(ColorComboBox.this, null, selectedColor);

					if(c != null)
					{
						setSelectedColor(c);
					}
				}
			}
		});
	}

	public Color getSelectedColor()
	{
		return selectedColor;
	}

	/**
	 * Selects the color (null for none) and fires an action event.
	 */
	public void setSelectedColor(Color color)
	{
		selectedColor = color;
		repaint();
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");

		for(ActionListener l : listenerList.getListeners(ActionListener.class))
		{
			l.actionPerformed(e);
		}
	}

	public void addActionListener(ActionListener l)
	{
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Whether the drop-down arrow is drawn.
	 */
	public void setButtonVisible(boolean buttonVisible)
	{
		this.buttonVisible = buttonVisible;
		repaint();
	}

	/**
	 * Whether the color's hex value is written beside the swatch.
	 */
	public void setColorValueVisible(boolean colorValueVisible)
	{
		this.colorValueVisible = colorValueVisible;
		repaint();
	}

	/**
	 * Whether clicking lets the user choose a color.
	 */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;

		if(isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		int arrow = buttonVisible ? 12 : 0;
		int swatch = colorValueVisible ? Math.min(h * 2, w - arrow) : w - arrow;
		int x = in.left + 2;
		int y = in.top + 2;

		// No color shows as an empty box crossed by a line.
		if(selectedColor != null)
		{
			g.setColor(selectedColor);
			g.fillRect(x, y, swatch - 4, h - 4);
		}

		g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
		g.drawRect(x, y, swatch - 5, h - 5);

		if(selectedColor == null)
		{
			g.drawLine(x, y + h - 5, x + swatch - 5, y);
		}

		if(colorValueVisible)
		{
			String text = selectedColor == null ? "" : String.format("#%06X", selectedColor.getRGB() & 0xFFFFFF);
			g.setColor(isEnabled() ? getForeground() : Color.GRAY);
			g.setFont(getFont());
			g.drawString(text, in.left + swatch + 2, in.top + (h + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
		}

		if(buttonVisible)
		{
			int ax = in.left + w - arrow + 2;
			int ay = in.top + h / 2 - 2;
			g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
			g.fillPolygon(new int[] { ax, ax + 7, ax + 3 }, new int[] { ay, ay, ay + 4 }, 3);
		}
	}
}

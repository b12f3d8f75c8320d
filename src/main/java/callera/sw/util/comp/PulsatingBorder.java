package callera.sw.util.comp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Draws attention to a component with a glowing outline that fades in and out. While it pulses,
 * the component's border is wrapped, keeping its insets, and it is put back when the pulse stops.
 */
public class PulsatingBorder implements Border
{
	private static final Color GLOW = new Color(255, 214, 64);
	private static final int STEP_MS = 40;
	private static final int STEPS_PER_PULSE = 25;
	private static final int PULSES = 3;
	
	private static final HashMap<JComponent, PulsatingBorder> active = new HashMap<JComponent, PulsatingBorder>();
	
	private final JComponent c;
	private final Border original;
	private final Timer timer;
	private int step = 0;
	
	private PulsatingBorder(JComponent c, final int pulses)
	{
		this.c = c;
		original = c.getBorder();
		timer = new Timer(STEP_MS, e ->
		{
			step++;
			
			if(pulses > 0 && step >= pulses * STEPS_PER_PULSE)
			{
				stopPulse(this.c);
			}
			else
			{
				this.c.repaint();
			}
		});
	}
	
	/**
	 * Pulses a few times, then stops by itself.
	 */
	public static void pulse(JComponent c)
	{
		start(c, PULSES);
	}
	
	/**
	 * Pulses until stopPulse is called.
	 */
	public static void indefinitePulse(JComponent c)
	{
		start(c, 0);
	}
	
	/**
	 * Stops the pulse and puts the component's border back. Does nothing if it is not pulsing.
	 */
	public static void stopPulse(JComponent c)
	{
		PulsatingBorder b = active.remove(c);
		
		if(b != null)
		{
			b.timer.stop();
			
			// A border the component set itself meanwhile stays.
			if(c.getBorder() == b)
			{
				c.setBorder(b.original);
			}
			
			c.repaint();
		}
	}
	
	private static void start(JComponent c, int pulses)
	{
		stopPulse(c);
		PulsatingBorder b = new PulsatingBorder(c, pulses);
		active.put(c, b);
		c.setBorder(b);
		b.timer.start();
	}
	
	@Override
	public void paintBorder(Component comp, Graphics g, int x, int y, int width, int height)
	{
		if(original != null)
		{
			original.paintBorder(comp, g, x, y, width, height);
		}
		
		// The glow's strength follows a sine wave, one full wave per pulse.
		double phase = (step % STEPS_PER_PULSE) / (double) STEPS_PER_PULSE;
		int alpha = (int) Math.round(255 * (0.5 - 0.5 * Math.cos(2 * Math.PI * phase)));
		
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(3));
		g2d.setColor(new Color(GLOW.getRed(), GLOW.getGreen(), GLOW.getBlue(), alpha));
		g2d.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 8, 8);
		g2d.dispose();
	}
	
	@Override
	public Insets getBorderInsets(Component comp)
	{
		return (original == null) ? new Insets(0, 0, 0, 0) : original.getBorderInsets(comp);
	}
	
	@Override
	public boolean isBorderOpaque()
	{
		return false;
	}
}

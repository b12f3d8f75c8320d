/*
 * Paints a tab-style JButton itself instead of through the look and feel. The constructor switches
 * off the content area, border and focus ring. paintComponent then fills a vertical gradient
 * chosen by the button model's pressed, selected and rollover state, clips it to a shape picked by
 * the style number, and lets JButton draw the text one pixel lower. The theme methods only
 * reassign the color fields, so they take effect on the next repaint.
 */
package callera.sw.util.comp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;

import callera.sw.util.Fonts;
import callera.sw.util.Util;

/**
 * Button with rounded corners and a gradient background.
 */
public class TabGroupButton2 extends JButton
{

    private final String name;

    /**
     * Overrides Component.getName to return the label text fixed at construction, ignoring any
     * later setName.
     */
    public String getName()
    {
        return name;
    }

    /**
     * COLOR1 and COLOR2 are the top and bottom of the normal and rollover gradient; COLOR3 and
     * COLOR4 are those of the pressed or selected gradient. TEXT_COLOR2 is the text color painted
     * in the normal and rollover states.
     */
    private Color COLOR1 = new Color(100, 100, 100).darker();
    private Color COLOR2 = new Color(41, 41, 41).darker();
    private Color COLOR3 = COLOR2.brighter();
    private Color COLOR4 = COLOR1.brighter();
    private Color BORDER_COLOR = new Color(77, 77, 77).darker().darker();
    private Color TEXT_COLOR = new Color(0xC1, 0xC1, 0xC1);
    private Color TEXT_COLOR2 = new Color(0x232323);
    private final Color LIGHTGRAY1 = new Color(0xeaeaea);
    private final Color LIGHTGRAY2 = new Color(0x8d8d8d);
    /**
     * Shape selector read in paintComponent: 0 rounds every corner, 1 squares the right side, 2
     * shows only the top, bottom and a right divider, and 3 squares the left side. Any other value
     * paints no background or border.
     */
    private final int style;
    /**
     * Diameter in pixels of the rounded corners, used for both arc width and arc height.
     */
    private int arc = 8;

    /**
     * COLOR3 and COLOR4 are derived from the blue tones before COLOR1 and COLOR2 are replaced by
     * the two light grays. As a result, only pressed or selected buttons show blue, while the
     * normal and rollover states paint light gray to mid-gray.
     */
    public void switchToBlueTheme()
    {
        COLOR1 = new Color(0x6eafdb).darker().darker();
        COLOR2 = new Color(0x4187b5).darker().darker();
        COLOR3 = COLOR1.brighter();
        COLOR4 = COLOR2.brighter();
        BORDER_COLOR = new Color(77, 77, 77).darker();
        TEXT_COLOR = new Color(0xC1, 0xC1, 0xC1);
        arc = 8;
        COLOR1 = LIGHTGRAY1;
        COLOR2 = LIGHTGRAY2;
    }

    /**
     * Unlike the blue theme, this also sets TEXT_COLOR2, so unpressed text turns white over the
     * green gradient.
     */
    public void switchToGreenTheme()
    {
        COLOR1 = new Color(0x74c274).darker();
        COLOR2 = new Color(0x62a362).darker();
        COLOR3 = COLOR1.brighter();
        COLOR4 = COLOR2.brighter();
        BORDER_COLOR = new Color(77, 77, 77).darker();
        TEXT_COLOR = new Color(0xC1, 0xC1, 0xC1);
        arc = 8;
        TEXT_COLOR2 = Color.WHITE;
    }

    public TabGroupButton2(int style, String name)
    {
        super(name);
        this.name = name;
        
        setForeground(Color.WHITE);
        setFont(Fonts.getButtonFont());
        
        // The preferred width is kept from JButton's own calculation for the text and the font set
        // above; only the height is fixed, at 20 pixels on macOS and 23 elsewhere.
        if (Util.isMacOSX())
        {
            setPreferredSize(new Dimension(getPreferredSize().width,20));
        }
        
        else
        {
            // The margin is set before the preferred size is read, so the 10-pixel side margins
            // are counted in the width.
            setMargin(new Insets(3,10,3,10));
            setPreferredSize(new Dimension(getPreferredSize().width,23));
        }

        this.style = style;
        setRolloverEnabled(true);
        // With content fill, border and focus painting off, all background and border drawing is
        // left to paintComponent, and super.paintComponent draws only text and icon.
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        // paintComponent resets the foreground on every paint, so this initial color shows only
        // until the first repaint.
        setForeground(TEXT_COLOR);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        // Painting on a copy keeps the clip, paint and hints set below from reaching the caller's
        // Graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        int h = getHeight();
        int w = getWidth();

        // Enable antialiasing for shapes
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw button border
        GradientPaint p1 = new GradientPaint(0.0f, 0.0f,
                BORDER_COLOR, 0.0f, h - 1, BORDER_COLOR);

        // Draw button border
        GradientPaint p2 = new GradientPaint(0.0f, 1.0f,
                BORDER_COLOR, 0.0f, h - 3, BORDER_COLOR);

        // Paint gradient depending on state
        GradientPaint gp;
        // Pressed or selected wins over rollover and gets white text; every other state uses
        // TEXT_COLOR2. The foreground is set here so super.paintComponent draws the label in it,
        // and each gradient is cyclic over the full height.
        if (getModel().isPressed() || getModel().isSelected()) {
            gp = new GradientPaint(0.0f, 0.0f, COLOR3, 0.0f, h, COLOR4, true);
            setForeground(Color.white);
        } else {
            if (getModel().isRollover()) {
                gp = new GradientPaint(0.0f, 0.0f,
                        COLOR1, 0.0f, h,
                        COLOR2.brighter(), true);
            } else {
                gp = new GradientPaint(0.0f, 0.0f, COLOR1, 0.0f, h,
                        COLOR2, true);
            }
            setForeground(TEXT_COLOR2);
        }
        g2d.setPaint(gp);

        // The fill is clipped to the rounded rectangle, and the old clip is restored before the
        // outline is stroked so the clip cannot cut the border.
        if (style == 0) { // Rounded corners

            RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(0, 0, w - 1, h - 1, arc, arc);
            Shape clip = g2d.getClip();
            g2d.clip(r2d);
            g2d.fillRect(0, 0, w, h);
            g2d.setClip(clip);
            g2d.setPaint(p1);
            g2d.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);

            g2d.dispose();
        } else if (style == 1) { // One side square, other rounded corners
            // The rectangle runs 20 pixels past the right edge, so its right corners fall outside
            // the button and only the left corners look rounded. The line at w - 1 then draws the
            // square right edge.
            RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(0, 0, w - 1 + 20, h - 1, arc, arc);
            Shape clip = g2d.getClip();
            g2d.clip(r2d);
            g2d.fillRect(0, 0, w, h);
            g2d.setClip(clip);
            g2d.setPaint(p1);
            g2d.drawRoundRect(0, 0, w - 1 + 20, h - 1, arc, arc);

            g2d.setPaint(p1);
            g2d.drawLine(w - 1, 1, w - 1, h);
            g2d.dispose();
        } else if (style == 2) {

            // The outline spans x = -5 to w + 4, so its left and right sides lie outside the
            // button and only the top and bottom edges show, plus the divider at the right edge.
            g2d.fillRect(0, 0, w, h);
            g2d.setPaint(p1);
            g2d.drawRect(-5, 0, w - 1 + 10, h - 1);

            g2d.setPaint(p2);
            g2d.drawLine(w - 1, 1, w - 1, h);
            g2d.dispose();
        }else if (style == 3) { // Left side square, right side rounded corners
            // Shifting the rectangle 20 pixels left pushes its left corners off the button,
            // leaving only the right corners rounded.
            RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(-20, 0, w - 1 + 20, h - 1, arc, arc);
            Shape clip = g2d.getClip();
            g2d.clip(r2d);
            g2d.fillRect(0, 0, w, h);
            g2d.setClip(clip);
            g2d.setPaint(p1);
            g2d.drawRoundRect(-20, 0, w - 1 + 20, h - 1, arc, arc);

            g2d.dispose();
        }
        
        // Set anti-aliasing off again
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Moves the text and icon drawn by JButton down by one pixel.
        g.translate(0, 1);
        super.paintComponent(g);
        g.dispose();
    }
}

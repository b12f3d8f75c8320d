/*
 * Draws each cell of AnimationList as a centered label: the animation's current frame, scaled
 * down, with its name below. One renderer and one AnimationListIcon are reused for every cell.
 * Each call overwrites the icon's selected, default and image fields and then returns this same
 * label, so each cell shows the values set just before it is painted.
 */
package callera.sw.editors.actor.appearance;

import java.awt.Component;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import callera.sw.data.EditableAnimation;
import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * This provides a custom ListCellRenderer for EditableAnimations, which makes
 * use of AnimationListIcon.
 */
class AnimationListRenderer extends JLabel implements ListCellRenderer<EditableAnimation>
{
    /** The size. */
    private static final int SIZE  = 44;

    /** The animation list. */
    private final AnimationList animationList;

    /** The icon. */
    private final AnimationListIcon icon;

    /**
     *  Constructs an AnimationListRenderer for the AnimationList.
     *
     * @param animList the anim list
     */
    public AnimationListRenderer(AnimationList animList)
    {
        super();
        animationList = animList;
        // Both flags start false and are overwritten for each cell.
        icon = new AnimationListIcon(false, false);
        setFont(Fonts.getBoldFont());
        setOpaque(false);
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);
        setHorizontalTextPosition(CENTER);
        setVerticalTextPosition(BOTTOM);
        setBackground(Theme.BG_COLOR);
        setForeground(Theme.TEXT_COLOR);
    }

    /* (non-Javadoc)
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    @Override
    public Component getListCellRendererComponent(JList<? extends EditableAnimation> list, EditableAnimation value,
            int index, boolean isSelected, boolean cellHasFocus)
    {
        // With index -1, the label keeps the icon and text of the previously rendered cell.
        if (index != -1)
        {
            EditableAnimation anim = value;

            icon.selected = isSelected;
            // Compares the working model's default animation ID with this animation's ID.
            icon.isDefault = animationList.getWorkingModel().getDefaultAnimation() == anim.getID();

            Image img = anim.getCurrentImage();

            if (img == null)
            {
                // A missing current frame falls back to the warning icon, so the cell is never
                // blank.
                img = Loader.loadIcon("res/global/warning.png").getImage();
            }

            img = ImageUtil.downsize(img, SIZE);

            icon.img = img;


            setIcon(icon);
            setText(anim.getName());
        }

        // Stays transparent so the list's background shows through; selection is drawn through
        // icon.selected rather than by a cell background.
        setOpaque(false);
  

        return this;
    }
}

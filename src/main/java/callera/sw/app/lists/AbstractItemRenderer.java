/*
 * Renders list items as one reused label with an image above a short bold caption. Subclasses
 * supply the image through fetchIcon. When it returns null, the shared IMG icon is shown instead;
 * otherwise the image is drawn through an AbstractListIcon that also paints selection, rollover
 * and delete states read from an AbstractList. Captions come from fetchText, are cut to 42
 * characters, and keep the full text in the tooltip.
 */
package callera.sw.app.lists;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import org.apache.commons.io.FilenameUtils;

import callera.core.lib.Folder;
import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * This provides a custom list cell renderer that draws an icon with its
 * name below it, with rollover and selection states.
 * 
 * It also provides some capabilities for doing various renderings to make lists
 * of images (i.e. Backgrounds, Actor Types) and lists of names have a similar look.
 */
@SuppressWarnings("serial")
public abstract class AbstractItemRenderer<T> extends JLabel implements ListCellRenderer<T>
{     	
	public static final int DEFAULT_WIDTH = 92;
	public static final int DEFAULT_HEIGHT = 80;
	private static final int DEFAULT_ICON_WIDTH = 80;
	private static final int DEFAULT_ICON_HEIGHT = 80;
	private static final ImageIcon IMG = Loader.loadIcon("res/global/spinner2.gif");
	
	protected AbstractListIcon icon;
	protected Image cache;
	
	protected final int iconWidth;
	protected final int iconHeight;
	
	protected int fontSize = 3;
	
    public AbstractItemRenderer(int w, int h, int iconWidth, int iconHeight)
    {
    	icon = new AbstractListIcon(w, h);
    	
    	// -1 selects the 80-pixel default for either dimension; any other value, including 0, is
    	// used as given.
    	if(iconWidth == -1)
    	{
    		iconWidth = DEFAULT_ICON_WIDTH;
    	}
    	
    	if(iconHeight == -1)
    	{
    		iconHeight = DEFAULT_ICON_HEIGHT;
    	}
    	
    	this.iconWidth = iconWidth;
    	this.iconHeight = iconHeight;
    	
    	setOpaque(false);
    	setHorizontalAlignment(SwingConstants.CENTER);
    	setVerticalAlignment(SwingConstants.TOP);
    	setHorizontalTextPosition(SwingConstants.CENTER);
    	setVerticalTextPosition(SwingConstants.BOTTOM);
        setForeground(Theme.TEXT_COLOR);
        setIconTextGap(3);
    	setFont(Fonts.getNormalFont());
    }
    
	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
												  boolean isSelected, boolean cellHasFocus)
	{
		// The same label is returned for every cell, so its icon, text and tooltip are set afresh
		// on each call.
		cache = fetchIcon(value);
		
		if(cache != null) 
		{
			// Rollover and delete states come only from an AbstractList, and the delete marker
			// needs both enableCreateNew and a parent page.
			if(list instanceof AbstractList)
			{
				boolean enabled = ((AbstractList)list).enableCreateNew;
				boolean rollover = ((AbstractList)list).rolloverIndex == index;
				boolean rolloverDelete = enabled && ((AbstractList)list).rolloverDelete;
				boolean drawDelete = enabled && ((AbstractList)list).parentPage != null;				
				icon.setRollover(rollover, rolloverDelete, drawDelete);								
			}
			
			icon.setSelected(isSelected);
	    	icon.setImage(cache, iconWidth, iconHeight);
	    	setIcon(icon);
		}

		else
		{
			setIcon(IMG);
		}
    	    	
    	if(value instanceof File)
    	{
    		// removes ending file extension (.png, .jpg, etc) after the filename
    		setText(formatText(FilenameUtils.getBaseName(((File) value).getName())));
    	}

    	else
    	{
           	setText(formatText(value));
    	}
    	
        return this;
    }
    
    public Image getIcon(T value)
    {
        cache = fetchIcon(value);
        return cache;
    }
    
    public void refreshIcon()
    {
    	// Only clears cache; the next render or getIcon call fetches the image again.
    	cache = null;
    }
    
    public abstract Image fetchIcon(T value);    	
    
    public String fetchText(Object value)
    {
    	// value must be non-null, since toString is called on it.
    	return value.toString();
    }
    
    public String formatText(Object value)
    {
      	String s = fetchText(value);
    	setToolTipText(s);
    	
    	// Truncate long names; the full text stays in the tooltip
    	if(s.length() > 40)
    	{
    		// A 50-character name becomes its first 39 characters plus "...", 42 in all, while a
    		// name of exactly 40 characters is kept whole.
    		s = s.substring(0,39) + "...";
    	}
    	
        return new HTML(s).fontSize(fontSize).bold().center().wrap();
    }
    
    public Image fetchFolderIcon(T value)
    {
		// Only valid for Folder values; any other type throws ClassCastException at this cast.
		Folder f = (Folder) value;
		Image img = f.getIcon();
		
		if(img == null)
		{
			// A folder without its own icon falls back to the shared folder image, requested from
			// Loader on each call.
			img = Loader.loadIcon("res/libraries/folder.png").getImage();
		}
		
		return icon.prerenderIcon(ImageUtil.getBufferedImage(img));
    }
}

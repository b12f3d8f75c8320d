package callera.sw.app.forge;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.comp.DeferredImage;
import callera.sw.util.comp.GroupButton;

/**
 * Shows a resource's screenshots one at a time, with buttons to step through them. Each picture
 * is downloaded when it is shown.
 */
@SuppressWarnings("serial")
public class SimpleSlideshow extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * The room for a picture in the 500 by 300 the store page gives the slideshow.
	 */
	private static final int FIT_WIDTH = 480, FIT_HEIGHT = 255;
	
	private final List<Integer> imageIDs;
	private final List<String> urls;
	private final boolean scale;
	private final JLabel picture;
	private final JLabel counter;
	private final GroupButton previous;
	private final GroupButton next;
	private int index;
	
	/**
	 * images maps each picture's ID to its address, in the order shown. When scale is true, large
	 * pictures are shrunk to fit; otherwise they are shown at their own size.
	 */
	public SimpleSlideshow(Map<Integer, String> images, boolean scale)
	{
		this.imageIDs = new ArrayList<Integer>(images.keySet());
		this.urls = new ArrayList<String>(images.values());
		this.scale = scale;
		
		setOpaque(false);
		setLayout(new BorderLayout());
		
		picture = new JLabel("", SwingConstants.CENTER);
		picture.setForeground(Theme.TEXT_COLOR);
		add(picture, BorderLayout.CENTER);
		
		counter = new JLabel();
		counter.setForeground(Theme.TEXT_COLOR);
		previous = createButton("<", -1);
		next = createButton(">", 1);
		
		JPanel bar = new JPanel();
		bar.setOpaque(false);
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		bar.add(Box.createHorizontalGlue());
		bar.add(previous);
		bar.add(Box.createHorizontalStrut(10));
		bar.add(counter);
		bar.add(Box.createHorizontalStrut(10));
		bar.add(next);
		bar.add(Box.createHorizontalGlue());
		
		if(imageIDs.isEmpty())
		{
			picture.setText(lang.get("forge.slideshow.none"));
		}
		
		else
		{
			add(bar, BorderLayout.SOUTH);
			show(0);
		}
	}
	
	private GroupButton createButton(String text, final int step)
	{
		GroupButton b = new GroupButton(0);
		b.disableEtching();
		b.setText(text);
		b.setTargetHeight(23);
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				show(index + step);
			}
		});
		
		return b;
	}
	
	private void show(int i)
	{
		index = i;
		previous.setEnabled(i > 0);
		next.setEnabled(i < imageIDs.size() - 1);
		counter.setText((i + 1) + " / " + imageIDs.size());
		
		picture.setIcon(Loader.loadIcon("res/global/forge-spinner.gif"));
		new DeferredImage(urls.get(i), picture, scale ? FIT_WIDTH : Integer.MAX_VALUE, scale ? FIT_HEIGHT : Integer.MAX_VALUE);
	}
	
	public int getNumImages()
	{
		return imageIDs.size();
	}
	
	/**
	 * The ID of the picture being shown.
	 */
	public int getImageID()
	{
		return imageIDs.get(index);
	}
}

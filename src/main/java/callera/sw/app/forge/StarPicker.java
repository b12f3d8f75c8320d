/*
 * A one-shot five-star rating control for a resource. While the pointer moves, the stars are
 * redrawn to follow its x position. A press fixes the rating from that position, locks the control
 * by removing both listeners, and posts the vote on a background worker. reset rebuilds the row of
 * star and dot icons at a fixed size. The constructor calls it with the initial rating, and each
 * mouse event calls it again.
 */
package callera.sw.app.forge;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import callera.sw.app.tasks.CalleraWorker;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.thirdparty.pulpcore.net.Upload;

@SuppressWarnings("serial")
public class StarPicker extends JPanel
{								
	private static final Logger log = Logger.getLogger(StarPicker.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Its ID is sent with the vote.
	 */
	private final OnlineResource r;
	/**
	 * Both listeners are kept in fields so that lock can remove exactly these instances.
	 */
	private final MouseMotionListener motionListener;	
	private final MouseListener clickListener;
	
	public StarPicker(OnlineResource resource, int rating)
	{
		this.r = resource;
		
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setToolTipText(lang.get("forge.rate"));
		
		addMouseMotionListener(motionListener = new MouseMotionListener()
		{
			public void mouseDragged(MouseEvent e) 
			{				
			}

			public void mouseMoved(MouseEvent e) 
			{
				// Bands 13 pixels wide map x to stars: 0–12 gives 1, 13–25 gives 2, 26–38 gives 3,
				// 39–51 gives 4, and 52 or more gives 5. For example, x = 30 shows three stars,
				// and a negative x counts as 1.
				int x = e.getX();				
				
				if(x < 13)
				{
					reset(1);
					repaint();
				}
				
				else if(x < 26)
				{
					reset(2);
					repaint();
				}
				
				else if(x < 39)
				{
					reset(3);
					repaint();
				}
				
				else if(x < 52)
				{
					reset(4);
					repaint();
				}
				
				else
				{
					reset(5);
					repaint();
				}
			}		
		});
		
		addMouseListener(clickListener = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e) 
			{				
				int x = e.getX();
				
				// Uses the same bands as hovering; choice carries the picked value out of the
				// if-chain.
				int choice = 1;
				
				if(x < 13)
				{
					reset(1);
					repaint();
					choice = 1;
				}
				
				else if(x < 26)
				{
					reset(2);
					repaint();
					choice = 2;
				}
				
				else if(x < 39)
				{
					reset(3);
					repaint();
					choice = 3;
				}
				
				else if(x < 52)
				{
					reset(4);
					repaint();
					choice = 4;
				}
				
				else
				{
					reset(5);
					repaint();
					choice = 5;
				}
				
				// Copied into a final local so the anonymous worker can capture it.
				final int rating = choice;
				
				// Listeners are removed here, before the vote is sent, so the clicked rating stays
				// on screen and no further vote can be made.
				StarPicker.this.lock();
				
				new CalleraWorker()
				{
					@Override
					public Integer doInBackground() 
					{	
						try
						{
							Upload u = Addresses.createForgeRequest("http://www.forge-host.example/forge/rating/vote/");
							u.addField("resourceID", String.valueOf(StarPicker.this.r.getID()));
							u.addField("rating", String.valueOf(rating));
							u.sendNow();
							String s = u.getResponse();
							StarPicker.log.debug(s);
							
							// Any reply containing "200" returns 0; any other reply, or an
							// IOException, returns 1.
							if(s.contains("200"))
							{	
								return 0;
							}
							
							else
							{
								return 1;
							}	
						}
						
						catch (IOException e) 
						{
							StarPicker.log.error(e.getMessage(), e);
							return 1;
						}
					}
				}.execute();
			}
		});
		
		reset(rating);
	}
	
	public void lock()
	{
		removeMouseMotionListener(motionListener);
		removeMouseListener(clickListener);
		
		setToolTipText(lang.get("forge.rated"));
	}
	
	public void reset(int rating)
	{
		// 65×15 on macOS and 73×15 elsewhere. Equal minimum, preferred and maximum sizes stop the
		// layout from stretching or shrinking the row.
		Dimension d = new Dimension(65, 15);
		
		if(!Util.isMacOSX())
		{
			d = new Dimension(73, 15);
		}
		
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
		
		// The old icons are removed first; otherwise every hover would append another five.
		removeAll();
		
		// Each filled star is preceded by a 2-pixel strut, and dots fill the remaining 5 − rating
		// slots. A rating of 3 gives three stars and two dots; a rating above 5 gives extra stars
		// and no dots.
		for(int i = 0; i < rating; i++)
		{
			ImageIcon img = Loader.loadIcon("res/common/star_focused_selected.png");
			add(Box.createHorizontalStrut(2));
			add(new JLabel(img));
		}
		
		for(int i = 0; i < 5 - rating; i++)
		{
			ImageIcon img = Loader.loadIcon("res/common/dot.png");
			add(new JLabel(img));
		}
		
		// revalidate is needed because the children were replaced, not just repainted.
		revalidate();
		repaint();
	}
}

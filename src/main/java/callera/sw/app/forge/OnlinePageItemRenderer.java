/*
 * Renders one OnlineResource as a list cell: a thumbnail with an overlay badge, and to its right a
 * stacked column of labels for the name, author, date, download and comment counts, and a star
 * rating. The constructor builds that label column once. For each resource, formatText refills the
 * labels and returns an empty string, so all visible text sits in the child labels. fetchIcon
 * chooses an overlay badge and draws it over the image that the OnlinePage returns, or over a
 * fallback picture.
 */
package callera.sw.app.forge;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import callera.sw.Session;
import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.app.lists.AbstractListIcon.OverlayIcon;
import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;

@SuppressWarnings("serial")
public class OnlinePageItemRenderer extends AbstractItemRenderer<OnlineResource>
{
	/**
	 * Supplies thumbnails to fetchIcon; a null image from it is replaced by a placeholder picture.
	 */
	private final OnlinePage page;
	
	private final JLabel name;
	private final JLabel author;
	private final JLabel date;
	private final JLabel comments;
	private final JLabel downloads;
	private final JLabel rating;
	private final StarLabel stars;
	
	public OnlinePageItemRenderer(OnlinePage page, int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight);
		setIconTextGap(10);
		setHorizontalAlignment(SwingConstants.LEFT);
		setVerticalAlignment(SwingConstants.TOP);
		setHorizontalTextPosition(SwingConstants.RIGHT);
		setVerticalTextPosition(SwingConstants.TOP);
		this.page = page;
		
		setFont(Fonts.getPlainFont());
		setLayout(new BorderLayout());
		
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		// The 135-pixel left inset places the label column to the right of the area kept for the
		// icon.
		p.setBorder(BorderFactory.createEmptyBorder(18, 135, 0, 10));
		
		name = new JLabel("");
		name.setForeground(Theme.TEXT_COLOR);
		name.setAlignmentX(LEFT_ALIGNMENT);
		p.add(name);
		
		author = new JLabel("");
		author.setForeground(Theme.TEXT_COLOR.darker());
		author.setAlignmentX(LEFT_ALIGNMENT);
		p.add(author);
		
		p.add(Box.createVerticalStrut(4));
		
		date = new JLabel("");
		date.setForeground(Theme.TEXT_COLOR.darker());
		date.setAlignmentX(LEFT_ALIGNMENT);
		p.add(date);
		
		p.add(Box.createVerticalStrut(15));
		
		comments = new JLabel("");
		comments.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 0));
		comments.setForeground(Theme.TEXT_COLOR.darker());
		comments.setIcon(Loader.loadIcon("res/common/comment.png"));
		
		downloads = new JLabel("");
		downloads.setForeground(Theme.TEXT_COLOR.darker());
		downloads.setIcon(Loader.loadIcon("res/common/download.png"));
		
		JPanel row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.setAlignmentX(LEFT_ALIGNMENT);
		row.add(downloads, BorderLayout.WEST);
		row.add(comments, BorderLayout.CENTER);
		p.add(row);

		rating = new JLabel("");
		rating.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		rating.setForeground(Theme.TEXT_COLOR.darker());
		rating.setAlignmentX(LEFT_ALIGNMENT);

		// Starts with zero filled stars; formatText sets the real count for each resource.
		stars = new StarLabel(0);

		JPanel starRow = new JPanel(new BorderLayout());
		starRow.setOpaque(false);
		starRow.setAlignmentX(LEFT_ALIGNMENT);
		starRow.add(stars, BorderLayout.WEST);
		starRow.add(rating, BorderLayout.CENTER);
		p.add(starRow);
		
		add(p, BorderLayout.NORTH);
	}

	public String formatText(Object value) 
	{
		OnlineResource r = (OnlineResource) value;
		// With zero comments the comment label is hidden, so the row shows only the download
		// count.
		comments.setVisible(r.getCommentCount() > 0);

		String wrappedName = r.getName();

		// Breaks the name into lines of about 16 characters. Token lengths are summed without
		// spaces, and when the sum reaches 16 a <br> goes before that token and 16 is subtracted
		// so the overflow carries over. For "Magnificent Castle": 11, then 17, so the break falls
		// before "Castle" and the counter drops to 1. Every token is prefixed with a space.
		String[] tokens = wrappedName.split(" ");
		StringBuilder s = new StringBuilder();
		int counter = 0;
		for(String t : tokens)
		{
			counter += t.length();

			if(counter >= 16)
			{
				s.append("<br>");
				counter -= 16;
			}
			// Each token is escaped because the label renders HTML; a "<" in a name would
			// otherwise be read as markup.
			s.append(" ").append(escapeHtml(t));
		}

		name.setText(new HTML(s.toString()).biggerFont().bold().wrap());
		author.setText(new HTML(escapeHtml(r.getAuthorName())).smallFont().wrap());
		comments.setText(new HTML(String.valueOf(r.getCommentCount())).smallFont().bold().wrap());
		downloads.setText(new HTML(String.valueOf(r.getDownloadCount())).smallFont().bold().wrap());
		rating.setText(new HTML(String.valueOf(r.getReviewCount())).smallFont().bold().wrap());
		// The cast truncates the float rating, so 3.9 shows three stars.
		stars.reset((int) r.getRating());
		date.setText(new HTML(Util.convertTimestampToFriendlyDate(Util.convertDateToTimestamp(r.getDate()))).smallFont().wrap());
		return "";
	}
	
	private static String escapeHtml(String text)
	{
		if(text == null)
		{
			return "";
		}
		
		// "&" is replaced first so the entities produced by the later replacements are not escaped
		// a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public Image fetchIcon(OnlineResource r) 
	{	
		boolean isMine = r.isMine();
		boolean isFeatured = r.isFeatured();
		
		// The badge is chosen in this order. Own resources get PRIVATE or MINE_RIGHT. Other
		// people's resources get ADMIN_PRIVATE only when an admin views a private one, and NONE
		// otherwise. Snippets then get a badge based on privacy, ownership and actor or scene
		// metadata. FEATURED overrides every earlier choice.
		OverlayIcon overlay = r.isPrivate() ? OverlayIcon.PRIVATE : OverlayIcon.MINE_RIGHT;
		
		if(!isMine)
		{
			if(Session.instance().isAdmin() && r.isPrivate())
			{
				overlay = OverlayIcon.ADMIN_PRIVATE;
			}
			
			else
			{
				overlay = OverlayIcon.NONE;
			}
		}
		
		//Private/Public Snippets
		if(r.getType().equalsIgnoreCase("snippet"))
		{
			if(r.isPrivate())
			{
				// A metadata value of exactly "actor" selects the actor badge; any other value
				// selects the scene badge.
				overlay = r.getMetadata().equals("actor") ? OverlayIcon.PRIVATE_ACTOR : OverlayIcon.PRIVATE_SCENE;
			}
			
			else if(isMine)
			{
				overlay = r.getMetadata().equals("actor") ? OverlayIcon.PUBLIC_ACTOR_MINE : OverlayIcon.PUBLIC_SCENE_MINE;
			}
			
			else
			{
				overlay = r.getMetadata().equals("actor") ? OverlayIcon.PUBLIC_ACTOR : OverlayIcon.PUBLIC_SCENE;
			}
		}
		
		if(isFeatured)
		{
			overlay = OverlayIcon.FEATURED;
		}
		
		// Resources without a thumbnail get the generic sound picture, and the list model marks
		// every "sound" type that way. Resources that do have a thumbnail, but for which the page
		// returns no image, get none.png.
		if(r.hasThumbnail())
		{
			Image img = page.getImage(r);
			
			if(img != null)
			{
				return icon.prerenderIcon(ImageUtil.getBufferedImage(img), overlay);
			}
			
			else
			{
				return icon.prerenderIcon(ImageUtil.getBufferedImage(Loader.loadIcon("res/common/none.png").getImage()), overlay);
			}
		}
		
		else
		{
			return icon.prerenderIcon(ImageUtil.getBufferedImage(Loader.loadIcon("res/menu/file/new/sound-big.png").getImage()), overlay);
		}
	}
}

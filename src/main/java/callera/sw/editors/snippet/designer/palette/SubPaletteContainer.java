/*
 * Shows one palette category: a row of section buttons over a scrolling palette that is rebuilt
 * for the selected section. Buttons and sections share indices, so a pressed button finds its
 * section by its place in buttons. The three favorites sections are recognised by their translated
 * titles and filled from favorites, and any other section is built from its nodes under the kept
 * context.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * The sections of a palette category as buttons above one palette, which shows the selected
 * section. The favorites sections show the favorite blocks.
 */
@SuppressWarnings("serial")
public class SubPaletteContainer extends SubcategoryListing
{
	private static final LanguagePack lang = LanguagePack.get();

	private final ArrayList<SectionNode> sections;
	private final Palette palette;
	private ContextSet context;
	private SectionNode shown;

	public SubPaletteContainer(ContextSet context, ArrayList<SectionNode> sections, Palette palette, EditArea edit)
	{
		this.context = context;
		this.sections = sections;
		this.palette = palette;

		setLayout(new BorderLayout());
		setBackground(Theme.LIGHT_BG_COLOR);

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 4));
		bar.setOpaque(false);

		for(SectionNode s : sections)
		{
			SubcategoryButton b = new SubcategoryButton(0, this, s.getTitle(), null);
			buttons.add(b);
			bar.add(b);
		}

		JScrollPane scroller = UI.createScrollPane(palette);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		scroller.getVerticalScrollBar().setUnitIncrement(20);
		palette.setScrollPane(scroller);

		// With only one section the button row is left out, as there is nothing to choose.
		if(sections.size() > 1)
		{
			add(bar, BorderLayout.NORTH);
		}

		add(scroller, BorderLayout.CENTER);

		if(!buttons.isEmpty())
		{
			refresh(buttons.get(0).getName());
		}
	}

	public Palette getActivePalette()
	{
		return palette;
	}

	public ArrayList<SectionNode> getSections()
	{
		return sections;
	}

	@Override
	public void refreshParent(SubcategoryButton button)
	{
		// The palette is reset and rebuilt for the newly chosen section each time a button is
		// shown.
		shown = sections.get(buttons.indexOf(button));
		palette.reset();
		String title = shown.getTitle();

		// Sections are matched to the favorites lists by their title alone, in the current
		// language.
		if(title.equals(lang.get("cat.globalfav")))
		{
			palette.createGlobalFavorites();
		}
		else if(title.equals(lang.get("cat.gamefav")))
		{
			palette.createGameFavorites();
		}
		else if(title.equals(lang.get("cat.pickerfav")))
		{
			palette.createPickerFavorites();
		}
		else
		{
			palette.createSection(shown, context);
		}

		// Scrolls back to the top so a newly shown section starts at its first block.
		palette.getScrollPane().getViewport().setViewPosition(new Point(0, 0));
		palette.revalidate();
		palette.repaint();
	}

	/**
	 * Shows the selected section as it is for the place with the context.
	 */
	public void refreshContext(ContextSet context)
	{
		this.context = context;
		// The context is kept for later rebuilds while the shown palette is only refreshed, not
		// rebuilt from its section.
		palette.refresh(context, false);
	}

	public void close()
	{
		palette.close();
	}
}

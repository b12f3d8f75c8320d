/*
 * Builds the block palette from PaletteNode.primaryTree: one category button plus one
 * SubPaletteContainer card per category, a search results card, and a search field on top. Buttons
 * and categories are filled in the same order, so a button's index finds its category. Typing in
 * the field fills the search palette and switches the CardLayout to it, and emptying the field
 * returns to the selected category. The current ContextSet is kept here and handed to a category's
 * palette whenever it is shown. close closes every palette made here, including the catalog if it
 * was built.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.sw.SW;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.palette.tree.BlockListNode;
import callera.sw.editors.snippet.designer.palette.tree.BlockListProvider;
import callera.sw.editors.snippet.designer.palette.tree.BlockNode;
import callera.sw.editors.snippet.designer.palette.tree.CategoryNode;
import callera.sw.editors.snippet.designer.palette.tree.PaletteNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.lnf.Theme;
import callera.sw.util.UI;

/**
 * The designer's palette: a search field, the categories of res/snippet/palette.xml as buttons,
 * and the sections of the selected category. Typing in the search field shows the blocks whose
 * text holds every word typed.
 */
@SuppressWarnings("serial")
public class PaletteContainer extends SubcategoryListing
{
	/**
	 * Card name of the search results, beside the category cards, which are named by their titles.
	 */
	private static final String SEARCH = "search";

	private final EditArea edit;
	private final ArrayList<SubPaletteContainer> categories = new ArrayList<SubPaletteContainer>();
	private final CardLayout cards = new CardLayout();
	private final JPanel center = new JPanel(cards);
	private final JTextField searchField = new JTextField();
	private final Palette searchPalette;
	private ContextSet context;
	/**
	 * True while the search card is shown, and cleared whenever a category is shown.
	 */
	private boolean onSearchPage;

	/**
	 * Every block of every section, for {@link #getBlock(String)}; made when first needed, and
	 * again when the context changes.
	 */
	private Palette catalog;

	public PaletteContainer(ContextSet context, EditArea edit)
	{
		this.context = context;
		this.edit = edit;

		setLayout(new BorderLayout());
		setBackground(Theme.LIGHT_BG_COLOR);

		JPanel list = new JPanel(new GridLayout(0, 1, 0, 2));
		list.setOpaque(false);
		list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// Each category adds its button and its sub container at the same index of buttons and
		// categories, which refreshParent and highlightInPalette rely on.
		for(CategoryNode c : PaletteNode.primaryTree.getElements())
		{
			SubcategoryButton b = new SubcategoryButton(0, this, c.getTitle(), c.getIcon());
			buttons.add(b);
			list.add(b);
			SubPaletteContainer sub = new SubPaletteContainer(context, new ArrayList<SectionNode>(c.getElements()),
				new Palette(edit.getParentPanel(), edit.getSnippet()), edit);
			categories.add(sub);
			center.add(sub, c.getTitle());
		}

		searchPalette = new Palette(edit.getParentPanel(), edit.getSnippet());
		JScrollPane scroller = UI.createScrollPane(searchPalette);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		searchPalette.setScrollPane(scroller);
		center.add(scroller, SEARCH);

		// Insert and remove cover every typed edit, while changedUpdate only reports attribute
		// changes, which a plain text field does not make.
		searchField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				search();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				search();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});

		JPanel west = new JPanel(new BorderLayout());
		west.setOpaque(false);
		west.add(list, BorderLayout.NORTH);

		add(searchField, BorderLayout.NORTH);
		add(west, BorderLayout.WEST);
		add(center, BorderLayout.CENTER);

		// Shows the first category at start; with no categories nothing is selected and
		// selectedButton stays null.
		if(!buttons.isEmpty())
		{
			refresh(buttons.get(0).getName());
		}
	}

	@Override
	public void refreshParent(SubcategoryButton button)
	{
		// The category's palette is brought up to the latest context before its card is shown,
		// since refreshActivePalette only updates the selected category.
		SubPaletteContainer sub = categories.get(buttons.indexOf(button));
		sub.refreshContext(context);
		onSearchPage = false;
		cards.show(center, button.getName());
	}

	/**
	 * Follows the place blocks are being added to, such as another event.
	 */
	public void refreshActivePalette(ContextSet context)
	{
		this.context = context;

		if(selectedButton != null)
		{
			categories.get(buttons.indexOf(selectedButton)).refreshContext(context);
		}
	}

	private void search()
	{
		// Surrounding whitespace is ignored, so a field of only spaces returns to the selected
		// category.
		String text = searchField.getText().trim();

		if(text.isEmpty())
		{
			refresh(selectedButton.getName());
			return;
		}

		searchPalette.reset();
		// Words are split on runs of whitespace, e.g. "set  x" becomes {"set", "x"}.
		searchPalette.createSearchResults(text.split("\\s+"), this);
		searchPalette.revalidate();
		searchPalette.repaint();
		onSearchPage = true;
		cards.show(center, SEARCH);
	}

	public boolean isOnSearchPage()
	{
		return onSearchPage;
	}

	/**
	 * The palette's block of the tag, in whichever section it is; null if the palette has none.
	 */
	public Block getBlock(String tag)
	{
		// Built once, by appending every node of every section of every category, in order, into
		// one section.
		if(catalog == null)
		{
			SectionNode all = new SectionNode();

			for(SubPaletteContainer sub : categories)
			{
				for(SectionNode s : sub.getSections())
				{
					for(TreeNode n : s.getElements())
					{
						all.addItem(all.getElements().size(), n);
					}
				}
			}

			catalog = new Palette(edit.getParentPanel(), edit.getSnippet());
			catalog.createSection(all, context);
		}

		// Refreshed on each lookup so the block found matches the current context.
		catalog.refresh(context, false);
		return catalog.getBlock(tag);
	}

	public void highlightInPalette(Block b)
	{
		highlightInPalette(b.getDefinition());
	}

	/**
	 * Shows the section holding the definition's block and makes the block pulse.
	 */
	public void highlightInPalette(Definition d)
	{
		// Clearing a field that held text fires removeUpdate, so search leaves the search card
		// before the category is chosen.
		searchField.setText("");

		for(int i = 0; i < categories.size(); i++)
		{
			SubPaletteContainer sub = categories.get(i);

			for(SectionNode s : sub.getSections())
			{
				// The first section holding the tag, in category then section order, is shown and
				// the search stops there.
				if(contains(s, d.tag))
				{
					refresh(buttons.get(i).getName());
					sub.refresh(s.getTitle());
					sub.getActivePalette().highlight(d);
					return;
				}
			}
		}
	}

	private boolean contains(SectionNode s, String tag)
	{
		for(TreeNode n : s.getElements())
		{
			if(n instanceof BlockListNode)
			{
				// A list node matches through its provider's section for the current context,
				// searched the same way; a source with no registered provider gives null and is
				// skipped.
				BlockListProvider p = SW.get().getBlockListRegister().getProvider(((BlockListNode) n).getSource());

				if(p != null && contains(p.getPaletteSection(context), tag))
				{
					return true;
				}
			}
			else if(n instanceof BlockNode && Arrays.asList(((BlockNode<?>) n).getTags()).contains(tag))
			{
				return true;
			}
		}

		return false;
	}

	public void close()
	{
		for(SubPaletteContainer sub : categories)
		{
			sub.close();
		}

		searchPalette.close();

		if(catalog != null)
		{
			catalog.close();
		}
	}
}

package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;

/**
 * A field choosing an object: one of a list ("element", known by its ID), an attribute of the
 * behaviour holding it, or a choice of the kind's own. Clicking it in an edit area shows the
 * choices.
 */
@SuppressWarnings("serial")
abstract class ObjectChooser extends JLabel implements AbstractField
{
	protected static final LanguagePack lang = LanguagePack.get();

	protected static final int NONE = 0;
	protected static final int ELEMENT = 1;
	protected static final int VARIABLE = 2;
	protected static final int THIS = 3;
	protected static final int LAST_CREATED = 4;
	protected static final int LAST_COLLIDED = 5;

	protected final Block parent;
	protected ISnippet snippet;
	protected EditArea editArea;
	protected AttributeType type;
	protected int kind = NONE;
	protected int id = -1;

	/**
	 * The text shown, set by {@link #finish()} from the choice.
	 */
	public String toDisplay = "";

	private Color top = Color.LIGHT_GRAY;
	private Color bottom = Color.LIGHT_GRAY.brighter();
	private boolean active = true;

	ObjectChooser(Block parent, ISnippet snippet, EditArea editArea, AttributeType type)
	{
		this.parent = parent;
		this.snippet = snippet;
		this.editArea = editArea;
		this.type = type;

		setFont(Fonts.getBlockFieldFont());
		setHorizontalAlignment(SwingConstants.CENTER);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if(active && ObjectChooser.this.editArea != null)
				{
					showChoices();
				}
			}
		});
		AbstractField.dragsBlock(this, parent);
	}

	/**
	 * The kind's own choices, and the elements to choose from.
	 */
	protected abstract void addChoices(JPopupMenu menu);

	/**
	 * The elements to choose from, by ID.
	 */
	protected abstract LinkedHashMap<Integer, String> elements();

	/**
	 * The text while nothing or one of the kind's own choices is chosen.
	 */
	protected abstract String describeOther();

	public void setObject(AttributeType type, int elementID)
	{
		choose(type, ELEMENT, elementID);
	}

	public void setVariable(AttributeType type, int vID)
	{
		choose(type, VARIABLE, vID);
	}

	protected void choose(AttributeType type, int kind, int id)
	{
		this.type = type;
		this.kind = kind;
		this.id = id;
		finish();
	}

	public boolean choseElement()
	{
		return kind == ELEMENT;
	}

	public boolean choseVariable()
	{
		return kind == VARIABLE;
	}

	public int getElementID()
	{
		return id;
	}

	public int getVariableID()
	{
		return id;
	}

	/**
	 * The tag a saved design gives this field: its type's.
	 */
	public String getTagName()
	{
		return type.getTag();
	}

	public void refreshColor(Color top, Color bottom)
	{
		this.top = top;
		this.bottom = bottom;
		repaint();
	}

	/**
	 * Shows the current choice.
	 */
	public void finish()
	{
		String name = null;

		if(kind == VARIABLE && snippet != null && snippet.getVariables().get(id) != null)
		{
			name = snippet.getVariables().get(id).getDisplayName();
		}
		else if(kind == ELEMENT)
		{
			name = elements().get(id);
		}

		toDisplay = name != null ? name : kind == ELEMENT || kind == VARIABLE ? "#" + id : describeOther();
		updateDisplay();
	}

	/**
	 * Shows toDisplay, resizing the block if the field is in it.
	 */
	public void updateDisplay()
	{
		int oldWidth = getPreferredSize().width;
		setText(toDisplay);

		if(getParent() == parent)
		{
			parent.expand(null, null, getPreferredSize().width - oldWidth);
		}
	}

	private void showChoices()
	{
		JPopupMenu menu = new JPopupMenu();
		addChoices(menu);
		JMenu vars = new JMenu(lang.get("block.actorvar"));

		for(final IVariable v : snippet.getVariables().values())
		{
			if(v.getType() == type && v.getID() != IVariable.THIS_ACTOR_ID)
			{
				vars.add(choice(v.getDisplayName(), VARIABLE, v.getID()));
			}
		}

		if(vars.getItemCount() > 0)
		{
			menu.add(vars);
		}

		menu.show(this, 0, getHeight());
	}

	/**
	 * A menu item making a choice.
	 */
	protected JMenuItem choice(String text, final int kind, final int id)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e ->
		{
			choose(type, kind, id);

			if(editArea != null)
			{
				editArea.markDirty();
			}
		});
		return item;
	}

	/**
	 * A menu of the elements.
	 */
	protected JMenu elementMenu(String title)
	{
		JMenu menu = new JMenu(title);

		for(Integer elementID : elements().keySet())
		{
			menu.add(choice(elements().get(elementID), ELEMENT, elementID));
		}

		menu.setEnabled(menu.getItemCount() > 0);
		return menu;
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
		
		// A block copied from the palette learns its behaviour once it lands in an edit area.
		if(area != null && area.getSnippet() != snippet)
		{
			snippet = area.getSnippet();
			finish();
		}
	}

	@Override
	public void setTo(Block parent, AbstractField f)
	{
		if(f instanceof ObjectChooser)
		{
			ObjectChooser c = (ObjectChooser) f;
			choose(c.type, c.kind, c.id);
		}
	}

	@Override
	public void disableField()
	{
		active = false;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(getFontMetrics(getFont()).stringWidth(getText()) + 14, 17);
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(new GradientPaint(0, 0, bottom, 0, getHeight(), top));
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
		g2.setColor(top.darker());
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
		g2.dispose();
		super.paintComponent(g);
	}
}

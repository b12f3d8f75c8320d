/*
 * Holds a block's color value: a literal color, or the ID of a color-typed attribute of the
 * snippet. Pressing the field opens a popup that offers a color dialog or a submenu of those
 * attributes. Both setters go through choose, which stores the value and, once the field sits in
 * its block, widens or narrows the block by the change in preferred width. Drags that start on the
 * field are passed to the block so it can start a copy drag.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.util.Fonts;

/**
 * A color field: a swatch of the chosen color, or the name of the color attribute chosen instead.
 */
@SuppressWarnings("serial")
public class BlockColorChooser extends JComponent implements AbstractField
{
	private final Block parent;
	private ISnippet snippet;
	private EditArea editArea;
	private final String[] choices;
	private Color color;
	/**
	 * -1 means the literal color is in use; any other value is the ID of the chosen attribute.
	 */
	private int variableID = -1;
	/**
	 * Cleared by disableField, after which presses no longer open the popup.
	 */
	private boolean active = true;

	/**
	 * @param choices the titles of choosing a color and of choosing an attribute
	 */
	public BlockColorChooser(Block parent, ISnippet snippet, EditArea editArea, String[] choices)
	{
		this(parent, snippet, editArea, choices, Color.WHITE);
	}

	public BlockColorChooser(Block parent, ISnippet snippet, EditArea editArea, String[] choices, Color color)
	{
		this.parent = parent;
		this.snippet = snippet;
		this.editArea = editArea;
		this.choices = choices;
		this.color = color;

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Both menu actions call editArea.markDirty, so the popup is only offered while an
				// edit area is set.
				if(active && BlockColorChooser.this.editArea != null)
				{
					showChoices();
				}
			}
		});
		AbstractField.dragsBlock(this, parent);
	}

	private void showChoices()
	{
		JPopupMenu menu = new JPopupMenu();
		JMenuItem pick = new JMenuItem(choices[0]);
		pick.addActionListener(e ->
		{
			// showDialog returns null on cancel, which leaves the current color as it was.
			Color c = JColorChooser.showDialog(this, choices[0], color);

			if(c != null)
			{
				setColor(c);
				editArea.markDirty();
			}
		});
		menu.add(pick);

		JMenu vars = new JMenu(choices[1]);

		for(final IVariable v : snippet.getVariables().values())
		{
			// Only color-typed attributes are listed; the submenu is disabled below when there are
			// none.
			if(v.getType() == AttributeType.COLOR)
			{
				JMenuItem item = new JMenuItem(v.getDisplayName());
				item.addActionListener(e ->
				{
					setVariable(v.getID());
					editArea.markDirty();
				});
				vars.add(item);
			}
		}

		vars.setEnabled(vars.getItemCount() > 0);
		menu.add(vars);
		menu.show(this, 0, getHeight());
	}

	public void setColor(Color color)
	{
		choose(color, -1);
	}

	public void setVariable(int vid)
	{
		// The current color is kept under the attribute choice, so getColor still returns the last
		// literal color.
		choose(color, vid);
	}

	public Color getColor()
	{
		return color;
	}

	public boolean choseVariable()
	{
		return variableID != -1;
	}

	public int getVariableID()
	{
		return variableID;
	}

	private String variableName()
	{
		IVariable v = snippet == null ? null : snippet.getVariables().get(variableID);
		// With no snippet or an unknown ID, the label falls back to the raw ID, such as "#7".
		return v == null ? "#" + variableID : v.getDisplayName();
	}

	/**
	 * Shows the color or attribute, resizing the block with the field once it is laid out.
	 */
	private void choose(Color color, int vid)
	{
		// The old width is read before the state changes, because the preferred width depends on
		// whether an attribute is chosen and on its name.
		int oldWidth = getPreferredSize().width;
		this.color = color;
		variableID = vid;

		// The block is resized only when this field is its direct child. For example, going from
		// the 24 px swatch to a name 50 px wide gives 62 px, so the block grows by 38.
		if(getParent() == parent)
		{
			parent.expand(null, null, getPreferredSize().width - oldWidth);
		}

		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// The swatch is a fixed 24x17. An attribute label is its text width plus 6 px of padding
		// on each side.
		return new Dimension(choseVariable() ? getFontMetrics(Fonts.getBlockFieldFont()).stringWidth(variableName()) + 12 : 24, 17);
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(choseVariable() ? Color.LIGHT_GRAY : color);
		g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
		g.setColor(Color.DARK_GRAY);
		g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);

		if(choseVariable())
		{
			g.setFont(Fonts.getBlockFieldFont());
			g.drawString(variableName(), 6, getHeight() - 5);
		}
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
		
		if(area != null)
		{
			// The snippet is kept when the area becomes null, so the attribute name still
			// resolves.
			snippet = area.getSnippet();
		}
	}

	@Override
	public void setTo(Block parent, AbstractField f)
	{
		// A field of another kind leaves this one unchanged.
		if(f instanceof BlockColorChooser)
		{
			BlockColorChooser c = (BlockColorChooser) f;
			choose(c.color, c.variableID);
		}
	}

	@Override
	public void disableField()
	{
		active = false;
	}
}

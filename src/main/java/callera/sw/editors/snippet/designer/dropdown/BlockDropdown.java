package callera.sw.editors.snippet.designer.dropdown;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.util.Fonts;

/**
 * A field choosing one of a dropdown's items. Choices are saved as the item's ID, or its place in
 * the list for items without one.
 */
@SuppressWarnings("serial")
public class BlockDropdown extends JComboBox<Object> implements AbstractField
{
	private EditArea editArea;
	private final DropdownData data;

	public BlockDropdown(Block parent, DropdownData data, EditArea editArea)
	{
		super(data);
		this.data = data;
		this.editArea = editArea;

		setFont(Fonts.getBlockFieldFont());
		setFocusable(false);
		refreshColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY.brighter());

		if(data.hasIconProviders())
		{
			setRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused)
				{
					JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
					int i = index >= 0 ? index : BlockDropdown.this.data.getIndexOf(value);

					if(i >= 0 && i < BlockDropdown.this.data.getIconProviders().length)
					{
						l.setIcon(BlockDropdown.this.data.getIconProviders()[i].getIcon());
					}

					return l;
				}
			});
		}

		addActionListener(e ->
		{
			if(BlockDropdown.this.editArea != null)
			{
				BlockDropdown.this.editArea.markDirty();
			}
		});
		AbstractField.dragsBlock(this, parent);

		for(Component c : getComponents())
		{
			AbstractField.dragsBlock(c, parent);
		}
	}

	/**
	 * Colors the field, darker while its block is commented out.
	 */
	public void refreshColor(Color main, Color light)
	{
		setBackground(light);
		setForeground(main.darker().darker().darker());
	}

	public void selectElement(int ID)
	{
		data.selectElement(ID);
	}

	/**
	 * The chosen item's ID, or its place in the list.
	 */
	public int getSelectedElement()
	{
		return data.getSelectedElement();
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(super.getPreferredSize().width, 18);
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
		
		// An attribute dropdown lists the attributes of the behaviour it is now in.
		if(area != null && data.containsVariable())
		{
			data.setSnippet(area.getSnippet());
			data.initList();
		}
	}

	@Override
	public void setTo(Block parent, AbstractField f)
	{
		if(f instanceof BlockDropdown)
		{
			selectElement(((BlockDropdown) f).getSelectedElement());
		}
	}

	@Override
	public void disableField()
	{
		setEnabled(false);
	}
}

/*
 * Combo box model whose items come from a DropdownConverter and whose selection a CodeConverter
 * turns into generated code. initList refills the list from the converter. getSelectedElement and
 * selectElement convert between the selection and a numeric ID, using the list position for items
 * the converter reports with a sentinel ID. toCode emits code for the current choice. Variable
 * dropdowns need setSnippet before initList so their converter has a snippet to list from.
 */
package callera.sw.editors.snippet.designer.dropdown;

import javax.swing.DefaultComboBoxModel;

import callera.core.engine.snippet.ISnippet;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;

public class DropdownData extends DefaultComboBoxModel<Object>
{
    private boolean isGrid = false;

    private final DropdownConverter converter;
    private final CodeConverter codeConverter;

    private final IconProvider[] iconProviders;

    public DropdownData(DropdownConverter converter, CodeConverter codeConverter, IconProvider[] iconProviders, boolean isGrid)
    {
        this.converter = converter;
        this.codeConverter = codeConverter;
        this.iconProviders = iconProviders;
        this.isGrid = isGrid;
    }

    public DropdownData(DropdownConverter converter, CodeConverter codeConverter)
    {
        this(converter, codeConverter, null, false);
    }

    public DropdownData(String[] languageKeys, CodeConverter codeConverter)
    {
        this(new DefaultDropdownConverter(languageKeys), codeConverter, null, false);
    }

    /**
     * Every item maps to -1, which equals NORMAL_ITEM_ID, so getSelectedElement returns the list
     * position of the chosen phrase.
     */
    public DropdownData(final String[] phrases, String[] codeTexts)
    {
        this(new DropdownConverter()
        {
            @Override
            public int getIDForItem(Object item)
            {
                return -1;
            }

            @Override
            public Object[] getItems()
            {
                return phrases;
            }
        }, new DefaultCodeConverter(codeTexts));
    }

    public boolean hasIconProviders()
    {
        return iconProviders != null;
    }

    public boolean containsVariable()
    {
        return converter instanceof VarDropdownConverter;
    }

    /**
     * Valid only when containsVariable is true; any other converter makes this cast throw
     * ClassCastException.
     */
    public void setSnippet(ISnippet model)
    {
        ((VarDropdownConverter) converter).setSnippet(model);
    }

    public IconProvider[] getIconProviders()
    {
        return iconProviders;
    }

    public boolean isGrid()
    {
        return isGrid;
    }

    /**
     * The copy shares the converter, code converter and icon array, but holds no items until
     * initList is called on it.
     */
    public DropdownData copy()
    {
        return new DropdownData(converter, codeConverter, iconProviders, isGrid);
    }

    /**
     * The selection is read first because removeAllElements clears it. Example: items [A, B, C]
     * with B selected; if the converter now returns [B, D], B stays selected; if it returns [D,
     * E], D is selected; if it returns nothing, no item is selected.
     */
    public synchronized void initList()
    {
        final Object selected = getSelectedItem();
        removeAllElements();
        for (Object s : converter.getItems())
        {
            addElement(s);
        }
        if (selected != null
                && getIndexOf(selected) >= 0)
        {
            setSelectedItem(selected);
            fireContentsChanged(this, 0, getSize());
        }
        else if (getSize() > 0)
        {
            setSelectedItem(getElementAt(0));
            fireContentsChanged(this, 0, getSize());
        }
    }

    /**
     * Example: with the phrases constructor and the second phrase chosen, the ID is -1, so 1 is
     * returned; with a scene list the chosen scene's ID is returned.
     */
    public int getSelectedElement()
    {
        int ID = converter.getIDForItem(getSelectedItem());

        if (ID == DropdownConverter.NORMAL_ITEM_ID)
        {
            return getIndexOf(getSelectedItem());
        }
        else if (ID == DropdownConverter.CONTROL_ITEM_ID)
        {
            return getIndexOf(getSelectedItem());
        }

        return ID;
    }

    /**
     * Stops at the first item whose ID equals the argument. An item reporting a sentinel ID
     * selects the element at position ID and does not stop the loop, so for phrase lists the
     * argument acts as an index.
     */
    public void selectElement(int ID)
    {
        for (int i = 0; i < getSize(); i++)
        {
            Object o = getElementAt(i);
            int resourceID = converter.getIDForItem(o);

            if (resourceID == DropdownConverter.NORMAL_ITEM_ID)
            {
                setSelectedItem(getElementAt(ID));
            }
            if (resourceID == DropdownConverter.CONTROL_ITEM_ID)
            {
                setSelectedItem(getElementAt(ID));
            }

            if (converter.getIDForItem(o) == ID)
            {
                setSelectedItem(o);
                break;
            }
        }
    }


    public void toCode(CodeBuilder builder, int dropdownID, Block b)
    {
        // The code converter receives both the selected position and the selected item.
        codeConverter.toCode(builder, dropdownID, b, getIndexOf(getSelectedItem()), getSelectedItem());
    }


    /**
     * Asks the converter afresh, so the result can differ from the model's contents until initList
     * runs.
     */
    public Object[] getItems()
    {
        return converter.getItems();
    }

    public interface DropdownConverter
    {
        /**
         * Sentinel IDs that tell DropdownData to use an item's list position in place of an ID.
         */
        public static final int NORMAL_ITEM_ID = -1;
        public static final int CONTROL_ITEM_ID = -2;

        public int getIDForItem(Object item);

        public Object[] getItems();
    }
}

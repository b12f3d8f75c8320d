package callera.sw.editors.snippet.designer.dropdown;

import callera.sw.loc.LanguagePack;

/**
 * Items that are the language pack's texts for the keys, told apart by their place in the list.
 */
public class DefaultDropdownConverter implements DropdownData.DropdownConverter
{
	private final String[] languageKeys;

	public DefaultDropdownConverter(String[] languageKeys)
	{
		this.languageKeys = languageKeys;
	}

	@Override
	public int getIDForItem(Object item)
	{
		return NORMAL_ITEM_ID;
	}

	@Override
	public Object[] getItems()
	{
		String[] items = new String[languageKeys.length];

		for(int i = 0; i < items.length; i++)
		{
			items[i] = LanguagePack.get().get(languageKeys[i]);
		}

		return items;
	}
}

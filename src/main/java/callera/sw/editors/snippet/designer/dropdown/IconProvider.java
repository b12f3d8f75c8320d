package callera.sw.editors.snippet.designer.dropdown;

import javax.swing.Icon;

/**
 * The icon shown beside a dropdown's item, one provider per item.
 */
public interface IconProvider
{
	Icon getIcon();
}

/*
 * Inspector section made of a fixed-height title bar above a vertically stacked body that can be
 * hidden. The title bar holds an arrow button that toggles collapse, an optional enable check box
 * and a bold title label. Collapsing removes the body panel from this pane, expanding adds it
 * back, and each swaps the arrow icon. The check box drives setPanelEnabled, so unticking it
 * collapses the body and disables the arrow, and ticking it expands and re-enables them. Callers
 * fill the body with addCollapsiblePanel and call dispose() to drop the pane's own listeners.
 */
package callera.sw.editors.scene.inspector;

import com.jidesoft.swing.PaintPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.UI;

@SuppressWarnings("serial")
public class CollapsiblePane extends JPanel implements ActionListener, ItemListener
{
	/**
	 * Action Command
	 */
	private static final String COLLAPSE_ACT = "Collapse";
	
	/**
	 * the title bar
	 */
	private final PaintPanel titleBar;
	
	/**
	 * collapse button
	 */
	private final JButton collapseButton;
	
	/**
	 * enable Box
	 */
	private final JCheckBox enableBox;
	
	/**
	 * down icon
	 */
	private Icon downIcon = Loader.loadIcon("res/common/down_arrow.png");
	
	/**
	 * right icon
	 */
	private Icon rightIcon = Loader.loadIcon("res/common/right_arrow3.png");
	
	/**
	 * controlled panel
	 */
	private final JPanel collapsiblePanel;
	
	/**
	 * collapsed
	 */
	private boolean collapsed = false;
	
	/**
	 * Creates a pane with the given title, optionally with an enable box in the title bar.
	 */
	public CollapsiblePane(String titleText, boolean includeEnable)
	{
		// The title bar height is pinned to 20 through its minimum, preferred and maximum sizes,
		// while the 1000-pixel width lets it widen within the vertical BoxLayout.
		titleBar = UI.createButtonPanel(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
		titleBar.setMaximumSize(new Dimension(1000, 20));
		titleBar.setMinimumSize(new Dimension(titleBar.getMinimumSize().width, 20));
		titleBar.setPreferredSize(new Dimension(1000, 20));
		collapseButton = new JButton();
		collapseButton.setMargin(new Insets(0,0,0,0));
		// An icon-only 16 by 16 button with no fill, border or focus ring, so only the arrow
		// shows.
		Dimension d = new Dimension(16, 16);
		collapseButton.setMinimumSize(d);
		collapseButton.setMaximumSize(d);
		collapseButton.setPreferredSize(d);
		collapseButton.setIconTextGap(0);
		collapseButton.setIcon(downIcon);
		collapseButton.setText("");
		collapseButton.setActionCommand(COLLAPSE_ACT);
		collapseButton.setContentAreaFilled(false);
		collapseButton.setBorderPainted(false);
		collapseButton.setFocusPainted(false);
		collapseButton.addActionListener(this);
		
		// The box is created and listened to even when includeEnable is false, so isPanelEnabled()
		// then reports its initial true state.
		enableBox = new JCheckBox();
		enableBox.setSelected(true);
		enableBox.setOpaque(false);
		enableBox.setFocusPainted(false);
		enableBox.addItemListener(this);
		enableBox.setSelectedIcon(Loader.loadIcon("res/common/check_yes.png"));
		enableBox.setIcon(Loader.loadIcon("res/common/check_no.png"));
				
		titleBar.add(Box.createHorizontalStrut(1));
		titleBar.add(collapseButton);
		
		// Without the enable box, a 1-pixel strut takes its place before the title label.
		if(includeEnable)
		{
			titleBar.add(enableBox);
		}
		else
		{
			titleBar.add(Box.createHorizontalStrut(1));
		}

		JLabel title = new JLabel(titleText);
		titleBar.add(title);
		title.setFont(Fonts.getSmallBoldFont());

		collapsiblePanel = new JPanel();
		collapsiblePanel.setBackground(Theme.DARK_BG_COLOR);
		collapsiblePanel.setLayout(new BoxLayout(collapsiblePanel, BoxLayout.Y_AXIS));
		collapsiblePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
		
		// The body is added last, so setCollapsed can remove it and later append it back in the
		// same position.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Theme.DARK_BG_COLOR);
		add(Box.createHorizontalGlue());
		add(titleBar);
		add(Box.createHorizontalGlue());
		add(collapsiblePanel);
	}
	

	/**
	 * Adds a panel to the collapsiblePanel.
	 * 
	 * @param panel panel to add
	 */
	public void addCollapsiblePanel(JPanel panel)
	{
		addCollapsiblePanel(panel, 8);
	}
	
	public void addCollapsiblePanel(JPanel panel, int spacing)
	{
		// Each panel gets its own leading vertical strut, 8 pixels by default, so the body holds
		// strut and panel pairs.
		collapsiblePanel.add(Box.createVerticalStrut(spacing));
		collapsiblePanel.add(panel);
		collapsiblePanel.revalidate();
		collapsiblePanel.repaint();
	}
	
	public void addToTitleBar(Component c)
	{
		titleBar.add(c);
		titleBar.revalidate();
		titleBar.repaint();
	}
	
	public void addEnableBoxListener(ItemListener listener)
	{
		enableBox.addItemListener(listener);
	}
	
	public void removeEnableBoxListener(ItemListener listener)
	{
		enableBox.removeItemListener(listener);
	}
	
	public JCheckBox getEnableBox()
	{
		return enableBox;
	}
	
	public void addVerticalStrut(int size)
	{
		collapsiblePanel.add(Box.createVerticalStrut(size));
		collapsiblePanel.revalidate();
		collapsiblePanel.repaint();
	}
	
	/**
	 * Remove all the components from the collapsiblePanel.
	 */	
	public void clearCollapsiblePanel()
	{
		// Struts added by addCollapsiblePanel and addVerticalStrut are removed as well.
		collapsiblePanel.removeAll();
	}
	
	public boolean isPanelEnabled()
	{
		return enableBox.isSelected();
	}
	
	public void setPanelEnabled(boolean enabled)
	{		
		if(enableBox != null)
		{
			// setSelected fires itemStateChanged only on a real change, which calls back here with
			// the same value; that second setSelected changes nothing, so the loop ends after one
			// round.
			enableBox.setSelected(enabled);
			collapseButton.setEnabled(enabled);
			setCollapsed(!enabled);
		}
	}
	
	public void setCollapsed(boolean c)
	{
		// Collapsing detaches the body rather than hiding it, so the pane shrinks to its title
		// bar; revalidating both panels updates the layout either way.
		collapsed = c;
		
		if(collapsed)
		{
			collapseButton.setIcon(rightIcon);
			remove(collapsiblePanel);
		}
		else
		{			
			collapseButton.setIcon(downIcon);
			add(collapsiblePanel);
		}
		
		collapsiblePanel.revalidate();
		collapsiblePanel.repaint();
		revalidate();
		repaint();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Implemented to toggle "collapse" state.
	 */
	public void actionPerformed(final ActionEvent e)
	{
		// Only the collapse button is registered with this action listener, and it is identified
		// by its command string.
		if(e.getActionCommand().equals(COLLAPSE_ACT))
		{
			setCollapsed(!collapsed);
		}
	}
	
	public void itemStateChanged(ItemEvent e)
	{					
		// Reads the box rather than the event, so the pane follows the box whether it was ticked
		// by the user or by setPanelEnabled.
		setPanelEnabled(enableBox.isSelected());
	}
	
	//Releases components, listeners and icons
	public void dispose()
	{		
		// Listeners added through addEnableBoxListener are not removed here and need
		// removeEnableBoxListener.
		removeAll();
		
		titleBar.removeAll();
		collapsiblePanel.removeAll();

		collapseButton.removeActionListener(this);
		enableBox.removeItemListener(this);
		
		downIcon = null;
		rightIcon = null;
	}
	
	public PaintPanel getTitleBar()
	{
		return titleBar;
	}
}

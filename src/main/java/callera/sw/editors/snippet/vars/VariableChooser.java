/*
 * A dialog that lists a snippet's variables of one attribute type and returns the chosen
 * variable's ID as an int. The constructor builds the list, shows it or an empty-state message,
 * wires double-click and selection handlers, then calls setVisible(true). showDialog reads the
 * result once that call returns and disposes the dialog. commitChanges stores the selected ID and
 * cancel stores -1; both hide the dialog.
 */
package callera.sw.editors.snippet.vars;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.SW;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

public final class VariableChooser extends CalleraDialog {
	
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 360;
	private static final int HEIGHT = 215;
	
	private final ISnippet model;
	private JList<IVariable> list;
	private final AttributeType type;
	
	/**
	 * Stays 0 unless commitChanges stores a variable ID or cancel stores -1.
	 */
	private int result = 0;
	
	private JButton okButton;
	
	//////////////////////////////////////////////////////
	
	public static int showDialog(ISnippet model, AttributeType type){
		VariableChooser dg = new VariableChooser(model, type);
		int result = dg.getResult();
		dg.dispose();
		return result;
	}
	
	private VariableChooser(ISnippet model, AttributeType type)
	{
		super(SW.get(), lang.get("block.actorvar"), WIDTH, HEIGHT, false);
		
		this.model = model;
		this.type = type;
		
		// createContentPanel assigns list, so it runs before the size checks below, which would
		// otherwise read a null list.
		JComponent contentPanel = createContentPanel();
		
		//createVariableListModel will subset it
		if(list.getModel().getSize() > 0)
		{
			
			// The list model holds only variables of the requested type, so a non-zero size means
			// at least one choice is available.
			add(contentPanel, BorderLayout.CENTER);
			
			list.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					int clickCount = e.getClickCount();
					int index = list.getSelectedIndex();
					
					// A double left click on a selected row commits immediately, with the same
					// effect as pressing OK.
					if(index != -1 && e.getButton() == MouseEvent.BUTTON1 && clickCount > 1)
					{
						commitChanges();						
					}
				}
			});
			
			list.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					// Waits until the selection settles, then enables OK only while a row is
					// selected.
					if(!e.getValueIsAdjusting())
					{
						int index = list.getSelectedIndex();
						okButton.setEnabled(index != -1);
					}
				}
			});
		}
		else
		{
			// With no matching variables, a message naming the type replaces the list; list stays
			// assigned but is never added to the dialog.
			add(createEmptyPanel(), BorderLayout.CENTER);
		}
		

		if(!Util.isMacOSX())
			setBackground(Theme.APP_COLOR);
		
		// Preselecting row 0 fires the selection listener, which enables OK; with an empty list OK
		// is disabled directly.
		if(list.getModel().getSize() > 0)
			list.setSelectedIndex(0);
		else
			okButton.setEnabled(false);
		
		setVisible(true);
	}
	
	public int getResult()
	{
		return result;
	}
	
	//////////////////////////////////////////////////////
	
	public JComponent createEmptyPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.BG_COLOR);

		JLabel label = new JLabel("", SwingConstants.CENTER);
		label.setForeground(Theme.TEXT_COLOR);
		label.setFont(Fonts.getTitleBoldFont());

		// The type's display name is substituted into the localized message, which is centered and
		// wrapped as HTML so a long text fits the label.
		label.setText(new HTML(lang.get("sb.noattributes", new String[]{type.getDisplayName()}))
			.center()
			.wrap());
		
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);

		panel.add(label, BorderLayout.CENTER);

		return panel;
	}

	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.BG_COLOR);

		list = new JList<IVariable>();
		list.setFixedCellHeight(35);
		list.setCellRenderer(new ItemRenderer());
		list.setModel(createVariableListModel());
		list.setBackground(Theme.EDITOR_BG_COLOR);
		list.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.add(UI.createScrollPane(list), BorderLayout.CENTER);

		return panel;
	}
	
	/**
	 * Keeps only variables whose type is the same object as the requested type, in the order the
	 * snippet's variable map yields them.
	 */
	private DefaultListModel<IVariable> createVariableListModel()
	{
		DefaultListModel<IVariable> listModel = new DefaultListModel<IVariable>();

		for(IVariable variable : model.getVariables().values())
		{
			if (type == variable.getType())
				listModel.addElement(variable);
		}

		return listModel;
	}
	
	/**
	 * One label instance paints every row: each call reconfigures it for the current value before
	 * Swing paints it.
	 */
	private static final class ItemRenderer extends JLabel implements ListCellRenderer<IVariable>
	{
		private static final Color SELECTED_COLOR = new Color(220, 155, 55);
		
		/**
		 * Holds the selection flag from the latest configure call so paintComponent knows whether
		 * to draw the highlight.
		 */
		boolean isSelected;
		
		@Override
		public Component getListCellRendererComponent(JList<? extends IVariable> list, IVariable value, int index, boolean isSelected, boolean cellHasFocus)
		{
			this.isSelected = isSelected;
			
			setForeground(Theme.TEXT_COLOR);
			setBackground(Theme.BG_COLOR);
			
			setFont(Fonts.getBoldFont());
			
			setText(value.getDisplayName());
			
			return this;
		}
		
		public void paintComponent(Graphics g)
		{
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			Rectangle rect = new Rectangle(0, 0, getSize().width, getSize().height);
			
			int x = rect.x;
			int y = rect.y;
			int w = rect.width;
			int h = rect.height;
			
			if(isSelected)
			{
				g.setColor(SELECTED_COLOR);
				// The highlight is inset 2 pixels and the light tile 5, leaving a 3-pixel ring;
				// for a 300x35 cell these give (2,2,296,31) and (5,5,290,25).
				g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 20, 20);
			}
			
			g.setColor(Theme.LIGHT_BG_COLOR);
			
			g.fillRoundRect(x + 5, y + 5, w - 10, h - 10, 15, 15);
			
			// Shifts the text 14 pixels right so it clears the rounded tile's left edge.
			g.translate(14, 0);
			
			super.paintComponent(g);
			
			// Restores the origin so later painting with the same Graphics is not offset.
			g.translate(-14, 0);
		}
	}
	
	/**
	 * Assigns okButton, which the constructor's selection logic enables and disables.
	 */
	public JPanel createButtonPanel() 
	{
		okButton = new GroupButton(SwingConstants.CENTER);
		JButton cancelButton = new GroupButton(SwingConstants.CENTER);
		
		okButton.setAction(new AbstractAction(lang.get("globals.ok")) 
		{
			public void actionPerformed(ActionEvent e)
			{
				commitChanges();
			}
		});

		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel")) 
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		
		return ButtonBarFactory.createButtonBar(this, new JButton[] { okButton, cancelButton }, SwingConstants.CENTER);
	}
	
	/**
	 * Reads the selected row's ID; callers reach it only through OK or a double click on a
	 * selected row.
	 */
	private void commitChanges()
	{		
		result = list.getSelectedValue().getID();
		setVisible(false);
	}
	
	/**
	 * Stores -1 so callers can tell a cancel apart from a selected variable ID.
	 */
	public void cancel()
	{
		result = -1;
		setVisible(false);
	}	
}

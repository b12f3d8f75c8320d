/*
 * Builds form-style Swing panels as a vertical stack of rows on a GridBagLayout. Most rows are
 * label/field pairs collected into a working block; other rows are whole components added straight
 * to the outer panel. The add methods wrap each input in a small BoxLayout panel and append it,
 * with its caption, to two parallel lists. finishBlock turns those lists into a two-column grid
 * inside the working panel, adds that panel as the next outer row and starts a fresh block. One
 * shared GridBagConstraints and the gridY counter carry state between calls, so rows appear in the
 * order their blocks are committed; compact mode tightens borders and spacing.
 */
package callera.sw.util.dg;

import com.jidesoft.combobox.ColorComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

import callera.sw.app.App;
import callera.sw.editors.behavior.ListEditor;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedLabel;
import callera.sw.util.comp.text.AutoVerifyField;

/**
 * Panel whose rows the outer GridBagLayout places top to bottom; callers add label/field pairs,
 * then call a finishBlock variant to commit them before adding more blocks or direct rows.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class DialogPanel extends JPanel
{
	// Shared language pack, read only for the yes/no captions in createCheckbox.
	private static final LanguagePack lang = LanguagePack.get();
	
    // Background for this panel and for every working panel; null leaves both non-opaque so the
    // parent shows through.
    private final Color color;
    // Block currently being filled. startBlock replaces it after each finish, so a reference taken
    // earlier points at a row that is already committed.
    private JPanel workingPanel;
    // Left-column captions of the pending block. Entry i pairs with fields entry i, so every add
    // method appends to both lists, using an empty JLabel when there is no caption.
    private final java.util.ArrayList<JLabel> labels = new java.util.ArrayList<JLabel>();
    // Right-column components of the pending block, in the same order as labels; startBlock clears
    // both lists together.
    private final java.util.ArrayList<Component> fields = new java.util.ArrayList<Component>();

    // One constraints object reused by every outer-panel add, so any field a method leaves unset
    // keeps the value from the previous call (for example the gridheight of REMAINDER left by
    // addFinalRow or addVerticalGlue). GridBagLayout copies the constraints on add, so changing
    // this object afterwards does not move components already placed.
    private final GridBagConstraints gbc = new GridBagConstraints();

    //Global Y - handled automatically
    private int gridY = 0;

    //WorkingPanel X
    private int wpGridX = 0;

    //WorkingPanel Y
    private int wpGridY = 0;
    
    // Set by enableCompactMode and read only by createFancyRow, which then uses tighter borders, a
    // smaller title font and a tooltip instead of a visible description.
    private boolean compact = false;

    // Creates the first working block at once, so add methods can be called right after
    // construction; the 10 px empty border pads all four sides.
    public DialogPanel(final Color color)
    {
        this.color = color;
        if(color == null)
        {
        	setOpaque(false);
        }
        setLayout(new GridBagLayout());
        setBackground(color);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Runs after color is assigned because startBlock copies that colour onto the new working
        // panel.
        startBlock();
    }
    
    // Only changes this panel's border and the flag; rows already built keep their look, so call
    // it before any createFancyRow call.
    public void enableCompactMode()
    {
    	setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    	compact = true;
    }
    
    // Places a label and a component side by side in one grid row, either inside the working panel
    // (useWorking) or directly in the outer panel at the current gridY. wpGridX advances once for
    // the label and once for the component, so two labeled calls fill columns 0 and 1, then 2 and
    // 3. wpGridY is never advanced here, so every compact component of a block shares row 0 until
    // finishBlock or startRow resets the counters. labelGap becomes the right inset and compGap
    // the bottom inset.
    public void addCompactComponent(String labelText, String tipText, Component c, int labelGap, int compGap, boolean fill, boolean useWorking)
    {
    	// Verify fields get a one-pixel theme border and a grey background on both the wrapper and
    	// its inner text field, plus 2 px of left padding for the text.
    	if(c instanceof AutoVerifyField)
    	{
    		AutoVerifyField field = (AutoVerifyField) c;
    		field.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
    		field.setBackground(new Color(0xAAAAAA));
    		field.getTextField().setBackground(new Color(0xAAAAAA));
    		field.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
    	}
    	
    	gbc.anchor = GridBagConstraints.FIRST_LINE_START;

    	gbc.gridx = wpGridX;
        gbc.gridy = wpGridY;
        gbc.gridwidth = 1;

        gbc.insets = new Insets(0, 0, compGap, labelGap);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        
        // A null or empty label adds no label cell and does not use up a column.
        if(labelText != null && !labelText.isEmpty())
        {
	        JLabel textLabel = createPlainLabel(labelText);
	        textLabel.setToolTipText(tipText);
	        
	        if(useWorking)
	        {
	        	workingPanel.add(textLabel, gbc);
	        }
	        
	        else
	        {
		        // Outside the working panel the label takes a share of the extra width (0.2,
		        // against 0.8 for a filling component) and uses the outer gridY. gridY is not
		        // advanced, so the caller decides when that outer row ends.
		        gbc.weightx = .2;
		        gbc.gridy = gridY;
		        add(textLabel, gbc);
	        }
	        
	        wpGridX++;
        }
        
        // Sizes the component before it is added, so the layout sees the locked minimum and
        // preferred sizes.
        compactComponent(c);
        
        gbc.gridx = wpGridX;
        // Only a filling component grows horizontally; otherwise it stays at its locked preferred
        // width.
        gbc.weightx = (fill ? .8 : 0);
        gbc.fill = (fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE);

        if(useWorking)
        {
        	workingPanel.add(c, gbc);
        }
        
        else
        {
        	gbc.gridy = gridY;
        	add(c, gbc);
        }
        
        wpGridX++;
    }
    
    // Commits whatever the current block holds, puts a bold caption alone at cell (0,0) of the new
    // block and commits that as well. The caption therefore becomes its own full-width outer row,
    // and the next block starts empty. gap is applied above and below the caption.
    public void startGroupRow(String labelText, int gap)
    {
    	startRow();
    	
    	gbc.anchor = GridBagConstraints.FIRST_LINE_START;

    	gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;

        gbc.insets = new Insets(gap, 0, gap, 0);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel label = createLabel(labelText);
        workingPanel.add(label, gbc);
        
        startRow();
    }
    
    // Commits the current block with no gap below it and no vertical padding between its rows,
    // stretched to full width.
    public void startRow()
    {
    	finishBlock(0, 0, true);
    }
    
    // Shrinks a component for compact rows: it becomes non-opaque and, depending on its type, gets
    // a locked height of 15 or 16 px. The checks run in order, so a ColorComboBox is matched first
    // and gets a fixed 35x16 size with its value text and arrow button hidden.
    private static void compactComponent(Component c)
    {
    	if(c instanceof JComponent)
    	{
    		((JComponent) c).setOpaque(false);
    	}
    	
    	if(c instanceof ColorComboBox)
    	{
    		((ColorComboBox) c).setColorValueVisible(false);
    		((ColorComboBox) c).setButtonVisible(false);
    		lockComponentSize(c, 35, 16, 35);
    	}
    	
        else if(c instanceof AutoVerifyField)
        {
            // Both the verify-field wrapper and its inner text field are locked to 16 px high and
            // 70 px preferred width, with no width limit.
            lockComponentSize(c, Integer.MAX_VALUE, 16, 70);
            lockComponentSize(((AutoVerifyField) c).getTextField(), Integer.MAX_VALUE, 16, 70);
        }
        
        else if(c instanceof GroupButton)
        {
        	lockComponentSize(c, Integer.MAX_VALUE, 16, 70);
        }
        
        else if(c instanceof JLabel)
        {
            // Labels get a preferred width of only 16 px, against 70 px for inputs, while keeping
            // an unbounded maximum width.
            lockComponentSize(c, Integer.MAX_VALUE, 16, 16);
        }
        
        else
        {
        	//Panels, checkboxes and list editors keep their own sizes
        	if(c instanceof JPanel || c instanceof JCheckBox || c instanceof ListEditor)
        	{
        		// Returns before any size lock, so these types keep the sizes they compute
        		// themselves; they have still been made non-opaque above.
        		return;
        	}
        	
            // Any other component, such as a combo box or spinner, is locked to 70 px preferred
            // width and 15 px height.
            lockComponentSize(c, Integer.MAX_VALUE, 15, 70);
        }
    }
    
    // Fixes the height for all three sizes; minimum and preferred share minWidth, and only the
    // maximum uses width. For example, (c, Integer.MAX_VALUE, 16, 70) gives a minimum and
    // preferred size of 70x16 and a maximum of unbounded x16, so a BoxLayout may stretch the
    // component sideways but never vertically.
    public static void lockComponentSize(Component c, int width, int height, int minWidth)
    {
        c.setMinimumSize(new Dimension(minWidth, height));
        c.setPreferredSize(new Dimension(minWidth, height));
        c.setMaximumSize(new Dimension(width, height));
    }

    // Starts an empty GridBagLayout block in the panel colour and clears both pending lists. The
    // old working panel is simply replaced and never added, so call a finishBlock variant first or
    // its contents do not appear.
    public void startBlock()
    {
        workingPanel = new JPanel();
        if(color == null)
        {
        	workingPanel.setOpaque(false);
        }
        workingPanel.setBackground(color);
        workingPanel.setLayout(new GridBagLayout());
        labels.clear();
        fields.clear();
    }

    // Standard finish: 15 px below the block, 5 px above and below each label/field row, and the
    // block stretched to full width.
    public void finishBlock()
    {
        finishBlock(15, 5, true);
    }

    // 5 px below the block and no vertical padding inside it.
    public void finishBlockShort()
    {
        finishBlock(5, 0, true);
    }

    // Same spacing as finishBlock(), but the block keeps its preferred width at the left instead
    // of stretching.
    public void finishBlockNoFill()
    {
        finishBlock(15, 5, false);
    }

    // Lays out the pending pairs in the working panel, adds that panel as a full-width outer row
    // at gridY, then advances gridY, resets the compact column and row counters and opens a fresh
    // block. Empty lists still add an empty working panel as a row with the given bottom gap.
    // Compact components and group captions that were placed directly in the working panel get
    // committed the same way.
    public void finishBlock(int gap, int vgap, boolean fillHorizontal)
    {
        constructRows(labels, fields, workingPanel, vgap);

        //now add panel to the dialog panel
        if(fillHorizontal)
        {
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }
        
        else
        {
            gbc.fill = GridBagConstraints.NONE;
        }

        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy = gridY;
        // REMAINDER makes the block span every outer column, including columns used by compact
        // components added outside the working panel.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, gap, 0);
        add(workingPanel, gbc);

        gridY++;

        wpGridY = 0;
        wpGridX = 0;

        startBlock();
    }

    // Label in the theme text colour with the default font; addPlainRow and compact labels use it
    // where the bold caption is not wanted.
    public JLabel createPlainLabel(String s)
    {
    	JLabel l = new JLabel(s);
    	l.setForeground(Theme.TEXT_COLOR);
    	return l;
    }

    // Every left-column caption goes through here, so changing the bold label style changes every
    // block.
    public JLabel createLabel(String s)
    {
        return UI.createBoldLabel(s);
    }
    
    // Adds a bold, HTML-wrapped rounded label directly as an outer row with 10 px below it. Direct
    // outer rows take gridY at once, while block pairs get theirs only at finishBlock. A header
    // added in the middle of a block therefore appears above that block's pairs.
    public RoundedLabel addHeader(String name)
    {
    	RoundedLabel label = new RoundedLabel(new HTML(name).bold().wrap());
    	addGenericRow(label);
    	return label;
    }

    // Adds the wrapped description in the right column with an empty caption on the left, then a
    // spacer pair below it, both in the pending block. The text is drawn darker than normal text.
    public JLabel addDescriptionRow(String desc)
    {
        JLabel l = new JLabel(HTML.wrap(desc));
        l.setForeground(Theme.TEXT_COLOR.darker());
        addGenericRow("", l);
        addSpacerRow();
        return l;
    }

    // Same as addDescriptionRow(String), with the icon shown beside the text.
    public JLabel addDescriptionRow(String desc, ImageIcon icon)
    {
        JLabel l = new JLabel(HTML.wrap(desc));
        l.setIcon(icon);
        l.setForeground(Theme.TEXT_COLOR.darker());
        addGenericRow("", l);
        addSpacerRow();
        return l;
    }

    // Like addDescriptionRow, but with no spacer pair after it.
    public JLabel addDescriptionNoSpace(String desc)
    {
        JLabel l = new JLabel(HTML.wrap(desc));
        l.setForeground(Theme.TEXT_COLOR.darker());
        addGenericRow("", l);
        return l;
    }

    public JLabel addDescriptionNoSpace(String desc, ImageIcon icon)
    {
        JLabel l = new JLabel(HTML.wrap(desc));
        l.setIcon(icon);
        l.setForeground(Theme.TEXT_COLOR.darker());
        addGenericRow("", l);
        return l;
    }

    // Adds a pair whose right cell holds an HTML line break, which gives the block about one blank
    // text line of height.
    public void addSpacerRow()
    {
        addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
    }

    // Both cells are bold labels, so the description is styled as a caption too.
    public void addLabelRow(String label, String description)
    {
        labels.add(createLabel(label));
        fields.add(createLabel(description));
    }

    public void addLabelRow(String label, JLabel c)
    {
        labels.add(createLabel(label));
        fields.add(c);
    }
    
    // The caption uses the plain label style instead of bold.
    public void addPlainRow(String label, JComponent c)
    {
        labels.add(createPlainLabel(label));
        fields.add(c);
    }

    // Returns the created caption so callers can change its text or tooltip later; the component
    // is added as given, with no styling.
    public JLabel addGenericRow(String label, Component c)
    {
    	JLabel l;
        labels.add(l = createLabel(label));
        fields.add(c);
        return l;
    }

    // Adds a component straight to the outer panel as one full-width row at the next gridY,
    // bypassing the pending block, with bottomPadding px below it. gridwidth is not set here, so
    // it keeps whatever the last outer add left; after finishBlock that is REMAINDER.
    public void addGenericRow(JComponent c, int bottomPadding)
    {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = gridY;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, bottomPadding, 0);
        add(c, gbc);
        gridY++;
    }
    
    // Default outer row with 10 px below it.
    public void addGenericRow(JComponent c)
    {
    	addGenericRow(c, 10);
    }
    
    // Same placement, but the component keeps its preferred width at the left instead of
    // stretching.
    public void addGenericRowNoFill(JComponent c)
    {
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = gridY;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, 10, 0);
        add(c, gbc);
        gridY++;
    }
    
    // Keeps the preferred width and centres the component. weightx 1 gives this cell all the extra
    // width, so the centring spans the whole panel.
    public void addGenericRowNoFillCenter(JComponent c)
    {
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = gridY;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0, 0, 10, 0);
        add(c, gbc);
        gridY++;
    }
    
    // Adds the component as the last outer row and gives it all remaining height: weighty 1 hands
    // it the extra vertical space, and gridheight REMAINDER ends the column. gridheight stays
    // REMAINDER in the shared constraints for any later outer add.
    public void addFinalRow(JComponent c)
    {
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx = 0;
        gbc.gridy = gridY;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(c, gbc);
        gridY++;
    }

    // Slider with no tooltip and a 5 px gap before its value field.
    public void addSlider(String label, JSlider field, JTextField textfield)
    {
        addSlider(label, null, field, textfield, 5);
    }

    // Puts the slider and a fixed 50x20 text field side by side in one right-column cell; this
    // method does not link their values. The slider is made non-opaque so the block colour shows
    // behind it.
    public void addSlider(String label, String tooltip, JSlider field, JTextField textfield, int gap)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        field.setBackground(null);
        field.setOpaque(false);
        panel.add(field);
        panel.add(Box.createHorizontalStrut(gap));
        panel.add(textfield);
        textfield.setMinimumSize(new Dimension(50, 20));
        textfield.setPreferredSize(new Dimension(50, 20));
        textfield.setMaximumSize(new Dimension(50, 20));
        JLabel l = createLabel(label);
        l.setToolTipText(tooltip);

        labels.add(l);
        fields.add(panel);
    }

    // Shows only the colour swatch, fixed at 35x20, with glue after it so the swatch stays at the
    // left edge of the stretched right cell.
    public void addColorPicker(String label, ColorComboBox ccb)
    {
        ccb.setColorValueVisible(false);
        ccb.setButtonVisible(false);

        JPanel bgPanel = new JPanel();
        bgPanel.setOpaque(false);
        bgPanel.setLayout(new BoxLayout(bgPanel, BoxLayout.X_AXIS));
        ccb.setMinimumSize(new Dimension(35, 20));
        ccb.setPreferredSize(new Dimension(35, 20));
        ccb.setMaximumSize(new Dimension(35, 20));
        bgPanel.add(ccb);

        bgPanel.add(Box.createHorizontalGlue());

        labels.add(createLabel(label));
        fields.add(bgPanel);
    }

    // Swatch as in addColorPicker, followed by a 5 px gap and the given icon label.
    public void addColorPickerIconCombo(String label, ColorComboBox ccb, JLabel icon)
    {
        ccb.setColorValueVisible(false);
        ccb.setButtonVisible(false);

        JPanel bgPanel = new JPanel();
        bgPanel.setOpaque(false);
        bgPanel.setLayout(new BoxLayout(bgPanel, BoxLayout.X_AXIS));
        ccb.setMinimumSize(new Dimension(35, 20));
        ccb.setPreferredSize(new Dimension(35, 20));
        ccb.setMaximumSize(new Dimension(35, 20));
        bgPanel.add(ccb);
        bgPanel.add(Box.createHorizontalStrut(5));
        bgPanel.add(icon);
        labels.add(createLabel(label));
        fields.add(bgPanel);
    }

    // Adds the field unwrapped, so it stretches with the right column. When
    // Util.isMacOSXLionOrNewer() is true it gets a 3 px empty border on every side. Returns the
    // caption.
    public JLabel addTextField(String label, AutoVerifyField field)
    {
        field.setBackground(null);
        field.setOpaque(false);
        JLabel l = createLabel(label);
        labels.add(l);
        fields.add(field);
        if(Util.isMacOSXLionOrNewer())
        {
            field.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }
        return l;
    }

    // Wraps the field in a panel and locks it to defaultFieldWidth x 20, so the field keeps that
    // width while the panel stretches.
    public void addTextFieldRestrictedWidth(String label, AutoVerifyField field, int defaultFieldWidth)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        field.setBackground(null);
        field.setOpaque(false);
        field.setMinimumSize(new Dimension(defaultFieldWidth, 20));
        field.setPreferredSize(new Dimension(defaultFieldWidth, 20));
        field.setMaximumSize(new Dimension(defaultFieldWidth, 20));
        if(Util.isMacOSXLionOrNewer())
        {
            field.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }
        labels.add(createLabel(label));
        fields.add(panel);
    }
    
    // The background ends as the theme text colour, because the second setBackground replaces the
    // first.
    public void addTextField(String label, JTextField field)
    {
        field.setBackground(null);
        field.setBackground(Theme.TEXT_COLOR);
        if(Util.isMacOSXLionOrNewer())
        {
            field.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }
        labels.add(createLabel(label));
        fields.add(field);
    }

    // The field is locked to defaultFieldWidth x 20. With no desc, the error label follows after a
    // 20 px gap; with a desc, only the desc follows after 5 px and the error label is not added.
    public void addTextFieldRestrictedWidth(String label, AutoVerifyField field, JLabel error, JLabel desc, int defaultFieldWidth)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        if(desc == null)
        {
        	panel.add(Box.createHorizontalStrut(20));
        	panel.add(error);
        }

        else
        {
        	panel.add(Box.createHorizontalStrut(5));
        	panel.add(desc);
        }

        field.setMinimumSize(new Dimension(defaultFieldWidth, 20));
        field.setPreferredSize(new Dimension(defaultFieldWidth, 20));
        field.setMaximumSize(new Dimension(defaultFieldWidth, 20));
        field.setBackground(null);
        field.setOpaque(false);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // defaultWidth fixes the error label's size (20 px high), not the field's. The order is field,
    // 20 px gap, error label.
    public JLabel addTextField(String label, AutoVerifyField field, JLabel error, int defaultWidth)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(error);
        error.setMinimumSize(new Dimension(defaultWidth, 20));
        error.setPreferredSize(new Dimension(defaultWidth, 20));
        error.setMaximumSize(new Dimension(defaultWidth, 20));
        field.setBackground(null);
        field.setOpaque(false);
        JLabel l;
        labels.add(l = createLabel(label));
        fields.add(panel);	
        return l;
    }

    // Checkbox with no tooltip and no icon.
    public void addCheckbox(String label, JCheckBox field)
    {
        addCheckbox(label, null, field);
    }

    public void addCheckbox(String label, String tooltip, JCheckBox field)
    {
        addCheckboxIconCombo(label, tooltip, field, null);
    }

    // Checkbox, a 10 px strut, then the optional icon, all in one cell. The tooltip goes on the
    // caption, not on the checkbox.
    public void addCheckboxIconCombo(String label, String tooltip, JCheckBox field, JLabel icon)
    {
        field.setBackground(null);
        field.setOpaque(false);

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(10));
        if(icon != null)
        {
            panel.add(icon);
        }


        JLabel l = createLabel(label);
        l.setToolTipText(tooltip);

        labels.add(l);
        fields.add(panel);
    }

    // Each checkbox is preceded by a bold label built from its component name, so a checkbox
    // without a name gets an empty label; title becomes the left caption.
    public void addCheckboxRow(String title, Collection<JCheckBox> fieldList)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JLabel l;

        for(JCheckBox field : fieldList)
        {
            l = createLabel(field.getName());
            panel.add(l);
            field.setBackground(null);
            field.setOpaque(false);
            panel.add(field);
            panel.add(Box.createHorizontalStrut(10));
        }

        l = createLabel(title);
        labels.add(l);
        fields.add(panel);
    }

    // Glue after the button keeps it at its preferred width at the left of the stretched cell.
    public void addButton(String label, JButton field)
    {
        field.setBackground(null);
        field.setOpaque(false);
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalGlue());
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // The dropdown gets the theme input colour and keeps its own sizes.
    public void addDropdown(String label, JComboBox<?> dropdown)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        dropdown.setOpaque(false);
        dropdown.setBackground(Theme.INPUT_COLOR);

        panel.add(dropdown);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Same, with the dropdown locked to defaultWidth x 20.
    public void addDropdown(String label, JComboBox<?> dropdown, int defaultWidth)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        dropdown.setOpaque(false);
        dropdown.setBackground(Theme.INPUT_COLOR);
        dropdown.setMinimumSize(new Dimension(defaultWidth, 20));
        dropdown.setPreferredSize(new Dimension(defaultWidth, 20));
        dropdown.setMaximumSize(new Dimension(defaultWidth, 20));

        panel.add(dropdown);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Returns a question-mark icon whose hover text is the HTML-wrapped tooltip. A mouse press
    // calls MessageDialog.showGenericDialog with an empty string and the unwrapped tooltip. The
    // label is not added to any row.
    public static JLabel createDescriptionIcon(final String tooltip)
    {
        JLabel icon = new JLabel(Loader.loadIcon("res/common/question.png"));
        icon.setToolTipText(HTML.wrap(tooltip));
        icon.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                MessageDialog.showGenericDialog("", tooltip);
            }
        });
        return icon;
    }
    
    // Same icon but with no tooltip; a mouse press passes url to App.showWebpage.
    public static JLabel createDescriptionIconLink(final String url)
    {
        JLabel icon = new JLabel(Loader.loadIcon("res/common/question.png"));
        icon.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                App.showWebpage(url);
            }
        });
        return icon;
    }

    // Dropdown locked to defaultWidth x 20, then a 5 px gap and the icon.
    public void addDropdownIconCombo(String label, JComboBox<?> dropdown, JLabel icon, int defaultWidth)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        dropdown.setOpaque(false);
        dropdown.setBackground(Theme.INPUT_COLOR);

        dropdown.setMinimumSize(new Dimension(defaultWidth, 20));
        dropdown.setPreferredSize(new Dimension(defaultWidth, 20));
        dropdown.setMaximumSize(new Dimension(defaultWidth, 20));

        panel.add(dropdown);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(icon);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Dropdown, a 10 px gap and the button, each at its own size.
    public void addDropdownButtonCombo(String label, JComboBox<?> dropdown, JButton button)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        dropdown.setOpaque(false);
        dropdown.setBackground(Theme.INPUT_COLOR);
        panel.add(dropdown);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(button);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Keeps the whole combination at defaultWidth: the dropdown gets what is left after the button
    // and the 10 px strut. For example, defaultWidth 200 and buttonWidth 60 give a 130 px
    // dropdown, since 130 + 10 + 60 = 200.
    public void addDropdownButtonCombo(String label, JComboBox<?> dropdown, JButton button, int defaultWidth, int buttonWidth)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        dropdown.setOpaque(false);
        dropdown.setBackground(Theme.INPUT_COLOR);

        button.setMinimumSize(new Dimension(buttonWidth, 20));
        button.setPreferredSize(new Dimension(buttonWidth, 20));
        button.setMaximumSize(new Dimension(buttonWidth, 20));

        dropdown.setMinimumSize(new Dimension(defaultWidth - buttonWidth - 10, 20));
        dropdown.setPreferredSize(new Dimension(defaultWidth - buttonWidth - 10, 20));
        dropdown.setMaximumSize(new Dimension(defaultWidth - buttonWidth - 10, 20));

        panel.add(dropdown);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(button);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Field, 10 px gap, button, 20 px gap, then the error label fixed at 220x20.
    public void addTextFieldButtonCombo(String label, AutoVerifyField field, AbstractButton button, JLabel error)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(button);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(error);
        error.setMinimumSize(new Dimension(220, 20));
        error.setPreferredSize(new Dimension(220, 20));
        error.setMaximumSize(new Dimension(220, 20));
        field.setBackground(null);
        field.setOpaque(false);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Field, a 10 px gap and the button, with no error label and no size lock.
    public void addTextFieldButtonCombo(String label, AutoVerifyField field, JButton button)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(button);
        field.setBackground(null);
        field.setOpaque(false);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Same, with the field locked to defaultFieldWidth x 20.
    public void addTextFieldButtonComboRestricted(String label, AutoVerifyField field, JButton button, int defaultFieldWidth)
    {
        JPanel panel = new JPanel();
        field.setMinimumSize(new Dimension(defaultFieldWidth, 20));
        field.setPreferredSize(new Dimension(defaultFieldWidth, 20));
        field.setMaximumSize(new Dimension(defaultFieldWidth, 20));
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(button);
        field.setBackground(null);
        field.setOpaque(false);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // A preferred and maximum width of Integer.MAX_VALUE asks the BoxLayout for as much width as
    // the row has, with the button after the field. The trailing zero-width strut adds no space.
    public void addExpandableTextFieldButtonCombo(String label, AutoVerifyField field, JButton button)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(button);
        panel.add(Box.createHorizontalStrut(0));
        field.setPreferredSize(new Dimension(Integer.MAX_VALUE, 20));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        field.setBackground(null);
        field.setOpaque(false);
        labels.add(createLabel(label));
        fields.add(panel);
    }

    // Places each caption before its button, with 10 px struts, and groups all buttons so only one
    // can be selected. buttons must be at least as long as buttonLabels; extra buttons join the
    // group but are not shown. A null label puts an empty caption in the left column so the two
    // lists stay aligned, and only a real label adds trailing glue.
    public void addRadioButtonRow(String label, String buttonLabels[], JRadioButton buttons[])
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        for(int i = 0; i < buttonLabels.length; i++)
        {
            JLabel l = new JLabel(buttonLabels[i]);
            l.setForeground(Theme.TEXT_COLOR);
            panel.add(l);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(buttons[i]);
            panel.add(Box.createHorizontalStrut(10));
        }

        ButtonGroup group = new ButtonGroup();
        for(JRadioButton b : buttons)
        {
            b.setOpaque(false);
            group.add(b);
        }

        if(label != null)
        {
            labels.add(createLabel(label));
            panel.add(Box.createHorizontalGlue());
        }
        else
        {
            labels.add(new JLabel());
        }
        fields.add(panel);
    }
    
    // Stacks one row per option (button, then caption), adds 10 px after each row including the
    // last, and groups the buttons. The stack goes into the pending block with an empty caption.
    // Returns the stack so callers can add to it.
    public JPanel addVerticalRadioButtonRow(String buttonLabels[], JRadioButton buttons[])
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        for(int i = 0; i < buttonLabels.length; i++)
        {
        	JPanel row = new JPanel();
        	row.setOpaque(false);
        	row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));        	
            JLabel l = new JLabel(buttonLabels[i]);
            l.setForeground(Theme.TEXT_COLOR);
            row.add(buttons[i]);
            row.add(Box.createHorizontalStrut(10));
            row.add(l);
            panel.add(row);
            panel.add(Box.createVerticalStrut(10));
        }

        ButtonGroup group = new ButtonGroup();
        for(JRadioButton b : buttons)
        {
            b.setOpaque(false);
            group.add(b);
        }
        
        labels.add(new JLabel());
        fields.add(panel);
        return panel;
    }
    
    // Adds an empty label that takes all remaining height (weighty 1), pushing earlier rows to the
    // top. Like addFinalRow, it leaves gridheight REMAINDER in the shared constraints.
    public void addVerticalGlue()
    {
    	gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx = 0;
        gbc.gridy = gridY;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        
        JLabel glue = new JLabel();
        add(glue, gbc);
        gridY++;
    }
    
    // Clamps initVal into [low, high] before building the model, because SpinnerNumberModel
    // rejects a value outside its bounds; for example, low 0, high 10 and initVal 12 start at 10.
    // The float arguments widen to the double constructor, so the spinner holds Doubles. The
    // spinner and its units label go into a fancy row, and only the spinner is returned.
    public JSpinner createSpinner(String url, String label, String desc, float low, float high, float initVal, float precision, String units)
    {
    	if(initVal > high)
    	{
    		initVal = high;
    	}

    	else if(initVal < low)
    	{
    		initVal = low;
    	}

        SpinnerNumberModel model = new SpinnerNumberModel(initVal, low, high, precision);
        JSpinner spinner = new JSpinner(model);

        spinner.setMinimumSize(new Dimension(75, 25));
        spinner.setPreferredSize(new Dimension(75, 25));
        spinner.setMaximumSize(new Dimension(75, 25));

        JLabel l = new JLabel(units);
        l.setForeground(Theme.TEXT_COLOR);

        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(spinner);
        p.add(Box.createHorizontalStrut(8));
        p.add(l);

        createFancyRow(new JComponent[] { p }, url, label, desc);

        return spinner;
    }
    
    // Integer spinner fixed at 80x20 with the same clamping; for example, min 1, max 5 and
    // initValue 0 start at 1. The optional listener is attached to the editor's text document, so
    // it is told of each change to the shown text. The spinner is not added to any panel.
    public static JSpinner createSpinner(int min, int max, int initValue, int step, DocumentListener listener)
    {
    	if(initValue > max)
    	{
    		initValue = max;
    	}

    	else if(initValue < min)
    	{
    		initValue = min;
    	}
    	
        SpinnerNumberModel model = new SpinnerNumberModel(initValue, min, max, step);
        JSpinner s = new JSpinner(model);
        
        if(listener != null)
        {
	        getTextField(s).getDocument().addDocumentListener(listener);
        }
        
        Dimension d = new Dimension(80, 20);
        s.setMinimumSize(d);
        s.setPreferredSize(d);
        s.setMaximumSize(d);

        return s;
    }
    
    // Wraps a spinner with a 4 px gap and a suffix label, plus glue so both stay at the left. When
    // Util.isMacOSXLionOrNewer() is true, the editor and its text field get only a 3 px right
    // padding as their border; this branch casts the editor to JSpinner.DefaultEditor.
    public static JPanel wrapSpinner(JSpinner spinner, String suffix)
    {
    	JPanel w = new JPanel();
    	w.setLayout(new BoxLayout(w, BoxLayout.X_AXIS));
    	w.setOpaque(false);
    	w.add(spinner);
		w.add(Box.createHorizontalStrut(4));
		JLabel l = new JLabel(suffix);
		l.setForeground(Theme.TEXT_COLOR);
		w.add(l);
		w.add(Box.createHorizontalGlue());
		
		if(Util.isMacOSXLionOrNewer()) 
		{
            JSpinner.DefaultEditor spinEditor = (JSpinner.DefaultEditor) spinner.getEditor();
            spinEditor.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
            spinner.getEditor().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
        }
		
		return w;
    }
    
    // Returns the text field of the standard spinner editors, or null for any other editor.
    public static JFormattedTextField getTextField(JSpinner spinner)
    {
        JComponent editor = spinner.getEditor();
        if(editor instanceof JSpinner.DefaultEditor) 
        {
        	return ((JSpinner.DefaultEditor)editor).getTextField();
        }
        return null;
    }
    
    // Builds a slider over [low, high] with labels only at the two ends, plus a read-only 50x20
    // field that shows value / precision; for example, precision 10 and a value of 25 show 2.5.
    // The initial text divides the float initVal, while the slider starts at initVal truncated to
    // int, so initVal 25.9 starts the slider at 25. Returns the slider.
    public JSlider createSlider(String url, String label, String desc, String lowLabel, String highLabel, int precision, int low, int high, float initVal)
    {
        final JTextField textField = new JTextField();
        textField.setEditable(false);
        textField.setText(String.valueOf(initVal / precision));

        final JSlider slider = new JSlider(low, high, (int) initVal);
        slider.setPaintLabels(true);
        slider.setOpaque(false);

        Hashtable<Integer,JComponent> table = new Hashtable<Integer,JComponent>();
        JLabel l;
        table.put(low, l = new JLabel(lowLabel));
        l.setForeground(Theme.TEXT_COLOR);
        table.put(high, l = new JLabel(highLabel));
        l.setForeground(Theme.TEXT_COLOR);
        slider.setLabelTable(table);

        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(slider);
        p.add(Box.createHorizontalStrut(20));
        p.add(textField);
        textField.setMinimumSize(new Dimension(50, 20));
        textField.setPreferredSize(new Dimension(50, 20));
        textField.setMaximumSize(new Dimension(50, 20));

        final int prec = precision;

        // Each slider change rewrites the field with the new value divided by prec, so 7 with
        // precision 2 shows 3.5. The field is editable only around setText and stays read-only to
        // the user.
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                Object source = changeEvent.getSource();
                JSlider theJSlider = (JSlider) source;
                int value = theJSlider.getValue();
                float v = (float) value / prec;
                textField.setEditable(true);
                textField.setText(String.valueOf(v));
                textField.setEditable(false);
            }
        });

        createFancyRow(new JComponent[] { p }, url, label, desc);

        return slider;
    }

    // Clears the field's background and opacity, places it in a fancy row and returns the same
    // instance.
    public AutoVerifyField createTextField(AutoVerifyField field, String url, String label, String desc)
    {
        field.setBackground(null);
        field.setOpaque(false);
        createFancyRow(new JComponent[] { field }, url, label, desc);
        
        return field;
    }

    // Generic so the caller gets back the same combo with its element type; styled and placed like
    // createTextField.
    public <T> JComboBox<T> createDropdown(JComboBox<T> field, String url, String label, String desc)
    {
        field.setBackground(null);
        field.setOpaque(false);
        createFancyRow(new JComponent[] { field }, url, label, desc);
        
        return field;
    }

    // Yes/no choice built as two grouped radio buttons rather than a checkbox; state true selects
    // yes. The returned array is always {no, yes}, so index 1 is the yes button.
    public JRadioButton[] createCheckbox(String url, String label, String desc, boolean state)
    {
        JRadioButton no = new JRadioButton(lang.get("globals.no"));
        no.setSelected(!state);
        no.setForeground(Theme.TEXT_COLOR);
        no.setBackground(null);
        no.setOpaque(false);

        JRadioButton yes = new JRadioButton(lang.get("globals.yes"));
        yes.setSelected(state);
        yes.setForeground(Theme.TEXT_COLOR);
        yes.setBackground(null);
        yes.setOpaque(false);

        ButtonGroup group = new ButtonGroup();
        group.add(no);
        group.add(yes);

        createFancyRow(new JComponent[] { no, yes }, url, label, desc);
        
        return new JRadioButton[] {no , yes};
    }

    // Always builds exactly three grouped radio buttons from the first three entries of labels and
    // selects the one whose index equals state; a state outside 0 to 2 leaves none selected.
    // Inside this method the labels parameter shadows the field of the same name.
    public JRadioButton[] createCheckbox3(String url, String label, String desc, String labels[], int state)
    {
        ButtonGroup group = new ButtonGroup();
        JRadioButton radios[] = new JRadioButton[3];

        for(int i = 0; i < 3; i++)
        {
            JRadioButton r = new JRadioButton(labels[i]);
            r.setSelected(state == i);
            r.setForeground(Theme.TEXT_COLOR);
            r.setBackground(null);
            r.setOpaque(false);
            group.add(r);
            radios[i] = r;
        }

        createFancyRow(radios, url, label, desc);
        
        return radios;
    }
    
    //NOTE: URL can be null
    public void createFancyRow(JComponent[] c, String url, String label, String desc)
    {
        // Builds a BorderLayout row with an optional icon in the west and, in the centre, a title,
        // a description and the given components stacked vertically and left aligned. The row is
        // then added straight to the outer panel as a generic row, with 4 px below it in compact
        // mode and 10 px otherwise, so it bypasses the pending block.
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());

        JPanel left = new JPanel();
        left.setLayout(new BorderLayout());
        left.setOpaque(false);

        // With no url the left panel is still added, so its border keeps the text column indented
        // by the same amount.
        if(url != null)
        {
            JLabel ico = new JLabel(Loader.loadIcon(url));
            left.add(ico, BorderLayout.CENTER);
            ico.setVerticalAlignment(SwingConstants.TOP);
        }
        
        // Compact rows drop the left and bottom indentation and keep only 10 px before the text.
        if(compact)
        {
            left.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        }
        
        else
        {
            left.setBorder(BorderFactory.createEmptyBorder(0, 8, 16, 16));
        }

        p.add(left, BorderLayout.WEST);

        JPanel right = new JPanel();
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);

        // Compact mode replaces the title font with the smaller bold font and moves the
        // description into the title's tooltip, so only the title and components are shown.
        JLabel title = new JLabel(label);
        title.setFont(Fonts.getTitleBoldFont());
        if(compact)
        {
            title.setFont(Fonts.getBoldFont());
        }
        title.setForeground(Theme.TEXT_COLOR);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel description = new JLabel(HTML.wrap(desc));
        description.setForeground(Theme.TEXT_COLOR);
        description.setAlignmentX(Component.LEFT_ALIGNMENT);

        right.add(title);
        right.add(Box.createVerticalStrut(10));
        
        if(compact)
        {
        	title.setToolTipText(desc);
        }
        
        else
        {
	        right.add(description);
	        right.add(Box.createVerticalStrut(10));
        }

        // Each component is left aligned so the vertical BoxLayout lines it up with the title.
        for(JComponent comp : c)
        {
            comp.setAlignmentX(Component.LEFT_ALIGNMENT);
            right.add(comp);
        }

        p.add(right, BorderLayout.CENTER);
        
        if(compact)
        {
        	addGenericRow(p, 4);
        }
        
        else
        {
        	addGenericRow(p);
        }
    }
    
    //Labels and Fields MUST be in the same order...
    public static void constructRows(java.util.ArrayList<JLabel> labels, java.util.ArrayList<Component> textFields, Container container, int vgap)
    {
        // Adds each pair as one GridBagLayout row. The caption, with gridwidth RELATIVE, goes in
        // the next-to-last column, right aligned and not stretched; the field, with REMAINDER,
        // closes the row, left aligned and taking all extra width. vgap pads above and below both
        // cells; the caption has 10 px on its right and the field 5 px on its left. Only
        // labels.size() is read, so textFields must hold at least that many entries at matching
        // indexes.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;

        //add the fields
        int numLabels = labels.size();
        for(int i = 0; i < numLabels; i++)
        {
            c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
            c.fill = GridBagConstraints.NONE;      //reset to default
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0.0;       //reset to default
            c.insets = new Insets(vgap,0,vgap,10);
            container.add(labels.get(i), c);

            c.gridwidth = GridBagConstraints.REMAINDER;     //end row
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1.0;
            c.insets = new Insets(vgap,5,vgap,0);
            container.add(textFields.get(i), c);
        }
    }
}

/*
 * Shows and edits the list of blanks of a custom block as a single-selection table, one BlanksRow
 * per field of the block's spec. switchTo builds or installs the table model, re-registers column
 * widths and renderers and refreshes the add and remove actions. Adding opens AddBlankDialog and
 * appends a row for the new spec field. Removing asks for confirmation, removes the field from the
 * spec, renumbers the rows and drops the selected one. The createNew flag decides whether the side
 * button bar and the right-click menu are offered at all.
 */
package callera.sw.editors.snippet.byob;

import com.explodingpixels.macwidgets.MacFontUtils;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.PaintPanel;
import com.jidesoft.swing.TableSearchable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.data.CustomBlock;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupButton;
import com.explodingpixels.macwidgets.ITunesTableHeaderRenderer;

@SuppressWarnings("serial")
public final class BlanksPane extends JPanel implements ActionListener, MouseListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
    /**
     * Copies of the shared actions, so enabling or disabling them here leaves the global actions
     * as they are.
     */
    private final SAction newAction;
	private final SAction deleteAction;    
	
	/**
     * The {@link CustomBlock} this blank editor is for
     */
	private CustomBlock block;
    
    /**
     * Model that holds the blanks and info on their values
     */
    private BlanksModel<BlanksRow> currModel;
    
    /**
     * Set once in the constructor; when false the pane is view-only, with no button bar, no popup
     * menu and a right border on the scroll pane.
     */
    private final boolean createNew;
    
    private TreeTable table;
    
    /**
     * Cell Renderers
     */
    private static final TableCellRenderer LAYER_ROW_RENDERER = new BlanksRowCellRenderer();
    
    /**
     * Creates a blank editor.
     */
    public BlanksPane(CustomBlock block, boolean createNew)
    {
    	this.block = block;
    	this.createNew = createNew;
    	
        // The actions must exist before init, because createBar and refreshActions inside init use
        // them.
        newAction = Actions.getAction("byob.blank.add").getCopy();
        deleteAction = Actions.getAction("byob.blank.remove").getCopy();
    	
    	newAction.setListener(this);
    	deleteAction.setListener(this);
        
        init();
        // Passing null makes switchTo build the initial model from the block's spec.
        switchTo(block,null);
    }
    
    /**
     * Notifies listeners that the selected blank was updated.
     */
    public void updateTable()
    {
    	// Repaints only the selected row; with no selection both indexes are -1.
    	currModel.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
    }
    
    /**
     * Selects first blank in list.
     */
    public void selectFirst()
    {
    	if(currModel != null && currModel.getRowCount() > 0)
    	{
            table.setSelectedRow(table.getRowAt(0));
        }
    }
    
    /**
     * Selects first blank if no blank is selected.
     */
    public void selectFirstIfNoneExist()
    {
        // Unlike selectFirst, this keeps an existing selection and reads currModel without a null
        // check, so a model must already be installed.
        if(table.getSelectedRow() == -1 && currModel.getRowCount() > 0)
        {
            table.setSelectedRow(table.getRowAt(0));
        }
    }
    
    /**
     * Does nothing; the blank list is not sorted.
     */
    public void sort()
    {
    }

    /**
     * Switches to show the blanks of another custom block.
     * 
     * @param cb The CustomBlock whose blanks to view
     * @param newModel Model to use (null to build one from the block's blanks)
     */
    public void switchTo(CustomBlock cb, BlanksModel<BlanksRow> newModel)
    {
        // Builds one row per spec field, with row i pointing at field i; a spec with no fields
        // gives an empty model.
        if(newModel == null) //first time / blank initialization.
        {
        	ArrayList<BlanksRow> list = new ArrayList<BlanksRow>();
        	
        	for(int i = 0; i < cb.getSpec().fields.length; i++)
        	{
        		list.add(new BlanksRow(i, cb));
        	}
        	
            newModel = new BlanksModel<BlanksRow>(list);
        }
        
        currModel = newModel;
        block = cb;
        
        // Sorting is switched off after the model is installed so row positions keep matching spec
        // field indexes, which removeBlank relies on.
        table.setModel(currModel);
        table.setSortable(false);
        
        // Runs after setModel because installing a model rebuilds the table's columns and drops
        // earlier widths and renderers.
        registerRenderers();
        selectFirstIfNoneExist();
        refreshActions();
    }
    
    /**
     * Registers custom cell renderers for the blank table.
     */
    private void registerRenderers()
    {
    	// Assumes the model has at least three columns; column 0 also gets the custom row
    	// renderer.
    	table.getColumnModel().getColumn(0).setPreferredWidth(80);
    	table.getColumnModel().getColumn(1).setPreferredWidth(80);
    	table.getColumnModel().getColumn(2).setPreferredWidth(200);
    	
        table.getColumnModel().getColumn(0).setCellRenderer(LAYER_ROW_RENDERER);
    }

    /**
     * Initializes the Blank panel.
     */
    private void init()
    {	
        // The JIDE default converters, renderers and editors are set up before the TreeTable is
        // created.
        ObjectConverterManager.initDefaultConverter();
        CellRendererManager.initDefaultRenderer();
        CellEditorManager.initDefaultEditor();

        table = new TreeTable();
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(new ITunesTableHeaderRenderer(table));
        table.setBackground(Theme.LIGHT_BG_COLOR);
        table.setForeground(Theme.TEXT_COLOR);
        table.setFont(MacFontUtils.ITUNES_FONT);
        table.setSortable(true);
        table.setExpandAllAllowed(false);
        table.setRowHeight(18);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowTreeLines(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectRowWhenToggling(false);
        table.getSelectionModel().addListSelectionListener(new RowListener());
        table.setBorder(BorderFactory.createEmptyBorder());
        table.getTableHeader().setVisible(true);
        table.addMouseListener(this);

        // Type-ahead search matches rows by the name of the row's block, in column 0.
        final TableSearchable searchable = new TableSearchable(table)
        {
            protected String convertElementToString(Object object)
            {
                if (object instanceof BlanksRow) {
                    BlanksRow treeTableNode = (BlanksRow) object;
                    return treeTableNode.getBlock().getName();
                }
                return super.convertElementToString(object);
            }
        };

        searchable.setMainIndex(0);

        final JScrollPane scrollPane = UI.createScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Theme.EDITOR_BG_COLOR);
        // The right border is dropped when the button bar sits on the east side.
        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, createNew ? 0 : 1, Theme.BG_COLOR));
        
        // Clears the panel before laying it out again, so the scroll pane and optional bar are its
        // only children.
        removeAll();
        JPanel bar = createBar();
        
    	setLayout(new BorderLayout());
    	add(scrollPane, BorderLayout.CENTER);
    	
    	if(createNew)
    	{
    		add(bar, BorderLayout.EAST);
    	}
    	
        setMinimumSize(new Dimension(1, 70));

        refreshActions();
    }
    
    private JPanel createBar()
    {
    	final PaintPanel buttonPanel = UI.createVerticalButtonPanel1();
    	GroupButton act;

    	buttonPanel.add(Box.createHorizontalGlue());
    	
    	Dimension d = new Dimension(23, 23);

        // Builds one icon-only 23x23 button per action, with text cleared and a 5-pixel strut
        // after each.
        for (final SAction action : new SAction[] { newAction, deleteAction})
        {
            act = new GroupButton(0);
            act.setAction(action);
            act.setText("");
            act.setTargetHeight(23);
            act.setMargin(new Insets(0, 0, 0, 0));
            act.setMinimumSize(d);
            act.setPreferredSize(d);
            act.setMaximumSize(d);
            buttonPanel.add(act);
            buttonPanel.add(Box.createVerticalStrut(5));
        }
        
        buttonPanel.add(Box.createHorizontalGlue());
        
        return buttonPanel;
    }

    public SAction getDeleteAction()
    {
        return this.deleteAction;
    }

    /**
     * Refreshes the available add and remove blank actions based on the blank possibilities
     * and blank selection state. Should be called when the user selects another blank.
     */
    public void refreshActions()
    {
    	// With no block, adding is disabled; delete needs both rows and a selection.
    	if(block == null)
    	{
    		newAction.setEnabled(false);
    		deleteAction.setEnabled(false);    		
    	}
    	
    	else
    	{
    		 newAction.setEnabled(true);
    	}
    	
    	if(getRowCount() < 1 || table.getSelectedRow() == -1)
    	{
    		deleteAction.setEnabled(false);
    	}
    	
    	else
    	{
    		deleteAction.setEnabled(true);
    	}
    	
    	// The first blank cannot be deleted when the block's parent snippet is an actor; for
    	// example, selecting row 0 in such a block disables delete even though a row is selected.
    	if(table.getSelectedRow() == 0)
    	{
    		if(block.hasParentSnippet() && block.getParentSnippet().isActor())
    		{
    			deleteAction.setEnabled(false);
    		}
    	}    	
    }
    
    /**
     * Event handler for add and remove blank actions.
     */
    @Override
	public void actionPerformed(ActionEvent e)
	{
    	// Dispatches by comparing the action command with the localized action labels, so the
    	// commands must equal these language-pack strings.
    	if(e.getActionCommand().equals(lang.get("byob.blank.add")))
    	{
    		addBlank();
    	}
    	
    	else if(e.getActionCommand().equals(lang.get("byob.blank.remove")))
    	{
    		removeBlank();
    	}
	}
    
    public void addBlank()
    {
    	// Only a result of 0 (OK) changes the spec; a canceled dialog leaves the table untouched.
    	int result = AddBlankDialog.showAddDialog(SW.get());
    	
    	if(result == 0)
    	{
    		block.getSpec().addBlank(AddBlankDialog.getLastCreatedBlank());
    		
    		// The new row points at the last index of fieldNames after addBlank, i.e. the final
    		// field of the spec.
    		BlanksRow r = new BlanksRow(block.getSpec().fieldNames.length - 1, block);
    		
    		currModel.addRow(r);
    		table.setSelectedRow(r);
    	}
    }
    
    public String getSelectedBlank()
    {
    	// Reads column 0 of the selected row as a String; a row must be selected.
    	return (String) table.getModel().getValueAt(table.getSelectedRow(), 0);
    }
    
    public void removeBlank()
    {
    	if(UI.showYesNoPrompt(lang.get("globals.confirmdelete", new String[] {getSelectedBlank()}), "", lang.get("globals.remove"), lang.get("globals.noremove")) == UI.Choice.YES)
    	{
    		int row = table.getSelectedRow();
    		
    		// The spec field goes first, then the rows are renumbered so each row's index matches
    		// the spec after removal.
    		block.getSpec().removeBlank(row);
    		
    		//Have to refresh all subsequent blank model numbers.
    		int counter = 0;
    		
    		// Every row up to and including the removed one keeps its number, and later rows move
    		// down by one. Removing row 1 of four gives numbers 0, 1, 1, 2, and after the model
    		// drops row 1 the rest read 0, 1, 2.
    		for(int i = 0; i < table.getRowCount(); i++)
    		{
    			BlanksRow r = (BlanksRow) table.getRowAt(i);
    			r.setRowNum(counter);

    			if(i != row)
    			{
    				counter++;
    			}
    		}
    		
			currModel.removeRow(row);

    		// Selection moves to the first row after a removal, and is cleared if no rows are
    		// left.
    		selectFirst();
    	}
    }

    public int getRowCount()
    {
        return table.getRowCount();
    }

    /**
     * Handles selecting different blanks.
     */
    private class RowListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // Skips events fired while the selection is still changing and refreshes the actions
            // once the change has settled.
            if (e.getValueIsAdjusting())
            {
                return;
            }

            refreshActions();
        }
    }
    
    @Override
	public void mousePressed(MouseEvent e)
	{
    	final int selectedRow = table.getSelectedRow();
    	
		// The popup is offered only in an editable pane with a row selected, on the right button
		// or the platform popup trigger.
		if (selectedRow != -1 && createNew)
		{
			if (e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
			{
				final int locationX = e.getX();
				final int locationY = e.getY();

				JPopupMenu popupMenu = new JidePopupMenu();

				JMenuItem add = UI.createMenuItem(newAction);
				JMenuItem delete = UI.createMenuItem(deleteAction);

				popupMenu.add(add);
				popupMenu.add(delete);

				// The menu is added to the table before it is shown at the press location, reusing
				// the pane's add and delete actions.
				table.add(popupMenu);

				popupMenu.show(table, locationX, locationY);
			}
		}
	}
    
    @Override
	public void mouseReleased(MouseEvent e){}
    @Override
	public void mouseEntered(MouseEvent e){}
    @Override
	public void mouseExited(MouseEvent e){}
    @Override
	public void mouseClicked(MouseEvent e){}
}

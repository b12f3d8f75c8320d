/*
 * Shows the code that DesignModeCodeBuilder produces from the snippet model and designer in a
 * non-editable, syntax-highlighted area, with a find bar below it. The constructor builds the
 * editor and the bar, then calls load to fill in the text; load can be called again later to
 * regenerate it. The Enter key in the search field, the arrow buttons and this panel's action
 * handler all lead to findNext or findPrev. Those two read the search field and the check boxes on
 * every call and pass them to the library's SearchEngine. close drops the model and the editor, so
 * load and the find methods must not run after it.
 */
package callera.sw.editors.snippet;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchEngine;

import callera.core.engine.snippet.ISnippet;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupButton;

// Read-only preview of the code generated from a Design Mode snippet
public final class HXPreviewPage extends JPanel implements ActionListener,FocusListener
{
    private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * The model and the designer are both kept so that load can rebuild the preview text from them
	 * at any time.
	 */
	private ISnippet model;
	private RSyntaxTextArea editor;
	private SnippetDesigner designer;
	
	public HXPreviewPage(ISnippet model, SnippetDesigner designer)
	{
		this.model = model;
		this.designer = designer;
		setLayout(new BorderLayout());

		editor = new RSyntaxTextArea();
		// The generated code is highlighted as ActionScript, and editing is switched off so the
		// text can only be viewed and searched.
		editor.setSyntaxEditingStyle("text/actionscript");
		editor.setEditable(false);
		editor.setTabSize(3);
		editor.setAutoIndentEnabled(true);
		
        RTextScrollPane scroller = new RTextScrollPane(editor);
        
        IAppWidgetFactory.makeIAppScrollPane(scroller);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        editor.setBorder(BorderFactory.createEmptyBorder());
        add(scroller, BorderLayout.CENTER);
        
        PaintPanel buttonPanel = UI.createButtonPanel(
			BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR),	
				BorderFactory.createEmptyBorder(0, 8, 0, 0)
			)
		);
		
		// The find bar sits inside this bordered button panel, and the show and hide actions below
		// work on that outer panel, not on the toolbar itself.
		buttonPanel.add(createFindPanel());
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Loading comes last so the editor already exists when its text is set.
		load();
	}
	
	// search field and next & previous buttons
	private JButton focusedButton = null;
    private JButton nextButton, prevButton;
    private JTextField searchField;
    private JCheckBox regexCB;
    private JCheckBox matchCaseCB;
    
    private JComponent createFindPanel()
	{
        JPanel toolBar = new JPanel();
        toolBar.setOpaque(false);
        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
        
        JLabel l = new JLabel(lang.get("code.edit.find") + ":");
        toolBar.add(l);
        
        toolBar.add(Box.createHorizontalStrut(8));
        
        searchField = new JTextField(10);
        searchField.setMaximumSize(new Dimension(80, 20));
        searchField.addKeyListener(new KeyAdapter() 
        {
        	public void keyPressed(KeyEvent e) 
            { 
        		if(e.getKeyCode() == KeyEvent.VK_ENTER)
        		{
        			// Enter repeats the direction of the arrow button that last had focus; when no
        			// button has had focus yet, or Done was the last, it searches forward.
        			if (focusedButton == nextButton)
        				findNext();
        			else if (focusedButton == prevButton)
        				findPrev();
					else
						findNext();
        		}
            }
		});
        
        // The platform menu shortcut plus F is bound on this panel for the whole focused window.
        // Pressed while the search field has focus, it hides the bar; otherwise it shows the bar
        // and moves focus into the field.
        registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) 
			{
				if (searchField.isFocusOwner())
				{
					// getParent is resolved when the key is pressed, after the toolbar has been
					// added to the button panel, so it refers to that panel.
					toolBar.getParent().setVisible(false);
				} 
				else 
				{ 
					toolBar.getParent().setVisible(true);
					searchField.requestFocus(); 
					searchField.requestFocusInWindow(); 
				}
			}
		}, 
		KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), 
		JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        toolBar.add(searchField);
        toolBar.add(Box.createHorizontalStrut(8));
        
        l = new JLabel(lang.get("code.edit.replace") + ":");
        // The preview is read-only and offers no replace, so the label stays hidden.
        l.setVisible(false);
        toolBar.add(l);
        
        toolBar.add(Box.createHorizontalStrut(8));
        
        JButton b = new GroupButton(1);
        b.setIcon(Loader.loadIcon("res/common/left_arrow2.png"));
        b.setActionCommand("FindPrev");
        b.addActionListener(this);
        toolBar.add(b);
        // The previous button reports focus so that focusGained can record it for the Enter
        // handling.
        b.addFocusListener(this);
        prevButton = b;
        
        b = new GroupButton(3);
        b.setIcon(Loader.loadIcon("res/common/right_arrow2.png"));
        b.setActionCommand("FindNext");
        b.addActionListener(this);
        toolBar.add(b);
        
        toolBar.add(Box.createHorizontalStrut(8));
        b.addFocusListener(this);
        b.requestFocusInWindow();
        nextButton = b;
        
        regexCB = new JCheckBox(lang.get("code.edit.regex"));
        regexCB.setOpaque(false);
        toolBar.add(regexCB);
        toolBar.add(Box.createHorizontalStrut(8));
        
        matchCaseCB = new JCheckBox(lang.get("code.edit.case"));
        matchCaseCB.setOpaque(false);
        toolBar.add(matchCaseCB);
        
        toolBar.add(Box.createHorizontalGlue());
        
        b = new GroupButton(4);
        b.setText(lang.get("globals.done"));
        b.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
            	// Done only hides the bar; the find shortcut shows it again.
            	toolBar.getParent().setVisible(false);
            }
        });
        toolBar.add(b);
        toolBar.add(Box.createHorizontalStrut(5));
        // Done also reports focus, so Enter pressed after Done has been focused falls through to a
        // forward search.
        b.addFocusListener(this);



        return toolBar;
    }
    
    public void focusGained(FocusEvent e) 
    {
		// Only the three buttons register this listener, so the cast holds. Because focusLost does
		// nothing, the last button to gain focus stays recorded even after focus moves back to the
		// search field.
		focusedButton = (JButton) e.getComponent();
	}

	public void focusLost(FocusEvent e) { } // needed for our custom FocusListener

    // buttons next/prev
    public void actionPerformed(ActionEvent e)
    {
        // Only the two arrow buttons set these commands; any other command is ignored.
        String command = e.getActionCommand();
        
        if ("FindNext".equals(command))
            findNext();
        else if ("FindPrev".equals(command))
            findPrev();
    }
    
    private void findPrev()
    {
        String text = searchField.getText();
        
        // An empty field gives nothing to find, so no search runs and the selection stays as it
        // was.
        if (text.length() == 0)
            return;

        boolean forward = false;
        boolean matchCase = matchCaseCB.isSelected();
        boolean wholeWord = false;
        boolean regex = regexCB.isSelected();
        // The anonymous SearchContext subclass sets direction, whole-word and regex in its
        // initializer from the locals captured above. Whole-word matching is always off; only case
        // and regex follow the check boxes.
        SearchEngine.find(editor, new org.fife.ui.rtextarea.SearchContext(text, matchCase) {{ setSearchForward(forward); setWholeWord(wholeWord); setRegularExpression(regex); }});
    }
    
    private void findNext()
    {
        String text = searchField.getText();

        if (text.length() == 0)
            return;
        
        boolean forward = true;
        boolean matchCase = matchCaseCB.isSelected();
        boolean wholeWord = false;
        boolean regex = regexCB.isSelected();
        // This is the same as findPrev except that forward is true, so repeated calls move through
        // the matches toward the end of the text.
        SearchEngine.find(editor, new org.fife.ui.rtextarea.SearchContext(text, matchCase) {{ setSearchForward(forward); setWholeWord(wholeWord); setRegularExpression(regex); }});
    }	

	public void load()
	{
		// A new builder is made on each call, so the text reflects the current state of the model
		// and the designer.
		String text = new DesignModeCodeBuilder(designer).writeToString(model)
;
		editor.setText(text);
		// Putting the caret at 0 shows the top of the regenerated code instead of the scroll
		// position of the old text.
		editor.setCaretPosition(0);
	}
	
	public void close()
	{
		// Once these are null, load and the find methods would fail, so close has to be the last
		// call on this page.
		model = null;
		editor = null;
	}
}

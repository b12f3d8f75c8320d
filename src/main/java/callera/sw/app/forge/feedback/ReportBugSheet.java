/*
 * Collects a bug report for an online resource and posts it as a form upload. The panel shows
 * three category buttons, a title field and a message area. Listeners on both text documents call
 * update, so the caller's submit button is enabled only while both fields hold non-blank text.
 * submit reads the selected category and the text, adds the resource details and the session's
 * user name, sends the request and reports the outcome in a message dialog.
 */
package callera.sw.app.forge.feedback;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.app.forge.OnlineResource;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.pulpcore.net.Upload;

public class ReportBugSheet extends JPanel
{
	private static final Logger log = Logger.getLogger(ReportBugSheet.class);
	private static final LanguagePack lang = LanguagePack.get();

	private TabGroupButton bug1;
	private TabGroupButton bug2;
	private TabGroupButton bug3;
	
	private final AbstractButton button;
	private final OnlineResource r;
    
    private AutoVerifyField titleField;
	private JTextArea msgField;
  
    public ReportBugSheet(AbstractButton button, OnlineResource r)
    {
    	this.button = button;
    	this.r = r;    	
    	// Starts disabled because both fields are empty, and update is the only place that turns
    	// it back on.
    	button.setEnabled(false);
    	
        setLayout(new BorderLayout());	
        setBackground(Theme.EDITOR_BG_COLOR);
        
        add(createMain(), BorderLayout.CENTER);
    }
    
    public JPanel createMain()
    {
        DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
        
        JPanel typePanel = new JPanel();
        typePanel.setOpaque(false);
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
        
        panel.startBlock();
	        // The ButtonGroup lets only one category be selected at a time, which submit relies on
	        // when it maps the selection to catID.
	        ButtonGroup group = new ButtonGroup();
        
	        typePanel.add(Box.createHorizontalGlue());	        
	        
	        TabGroupButton b = new TabGroupButton(1, lang.get("forge.bug1"));
	        b.switchToBlueTheme();
	        group.add(b);
	        typePanel.add(b);
	        // Preselecting the first category means a category is chosen even if the user never
	        // clicks one.
	        b.setSelected(true);
	        bug1 = b;
	        
	        b = new TabGroupButton(2, lang.get("forge.bug2"));
	        b.switchToBlueTheme();
	        group.add(b);
	        typePanel.add(b);
	        bug2 = b;	        
	        
	        b = new TabGroupButton(3, lang.get("forge.bug3"));
	        b.switchToBlueTheme();
	        group.add(b);
	        typePanel.add(b);
	        bug3 = b;
	        
	        typePanel.add(Box.createHorizontalGlue());
        
        panel.addGenericRow(typePanel);
        panel.finishBlock();
        
        panel.startBlock();
        	panel.addHeader(lang.get("feedback.comments"));
	        titleField = new AutoVerifyField(null, "");
	        titleField.disableErrorIcon();
	        panel.addTextField(lang.get("feedback.title"), titleField);
	        
	        msgField = new JTextArea(10, 3);
	        msgField.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	        msgField.setLineWrap(true);
	        msgField.setWrapStyleWord(true);
	        
	        
	        // Every insert, removal or attribute change in the message re-runs the check, so the
	        // button follows the text as it is typed.
	        msgField.getDocument().addDocumentListener(new DocumentListener()
	        {
				public void insertUpdate(DocumentEvent e)
				{
					update();
				}

				public void removeUpdate(DocumentEvent e)
				{
					update();
				}

				public void changedUpdate(DocumentEvent e)
				{
					update();
				}
	        });
	        
	        // The title gets the same listener, since the button needs both fields filled.
	        titleField.getTextField().getDocument().addDocumentListener(new DocumentListener()
	        {
				public void insertUpdate(DocumentEvent e)
				{
					update();
				}

				public void removeUpdate(DocumentEvent e)
				{
					update();
				}

				public void changedUpdate(DocumentEvent e)
				{
					update();
				}
	        });
	        
	        JScrollPane scroll = UI.createScrollPane(msgField);
			scroll.setMinimumSize(new Dimension(100, 120));
	        panel.addGenericRow(lang.get("feedback.msg"), scroll);
	                
	        JLabel l = new JLabel(new HTML(lang.get("forge.bug.inst")).smallFont().wrap());
	        l.setForeground(Theme.TEXT_COLOR.darker());
	        panel.addGenericRow("", l);
        panel.finishBlock();
        
        panel.addVerticalGlue();
        
        return panel;
    }
    
    public void submit()
    {
		try
		{
			Upload u = Addresses.createForgeRequest("http://www.forge.example/forge/report/add/");
			
			// catID is zero-based: the first, second and third buttons send 0, 1 and 2, and 0 is
			// also sent if no button were selected.
			int catID = 0;
			
			if(bug1.isSelected())
			{
				catID = 0;
			}
			
			else if(bug2.isSelected())
			{
				catID = 1;
			}
			
			else if(bug3.isSelected())
			{
				catID = 2;
			}
			
			u.addField("catID", catID + "");
			u.addField("msg", msgField.getText());
			u.addField("title", titleField.getText());
			u.addField("resourceID", r.getID() + "");
			u.addField("resourceName", r.getName());
			u.addField("author", r.getAuthorName());
			u.addField("reporter", Session.instance().getUsername());
			// getResponse is read after sending and only logged, so the success dialog appears
			// whenever no IOException is thrown, whatever the server replied.
			u.sendNow();
			
			String s = u.getResponse();
			log.debug(s);
								
			MessageDialog.showGenericDialog(lang.get("forge.bug.title", new String[] {r.getName()}), lang.get("forge.bug.success", new String[] {r.getAuthorName()}));								
		} 
		
		catch (IOException e)
		{
			// Any IOException from building, sending or reading the request is logged with its
			// stack trace and shown as a failure dialog instead of propagating.
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("forge.bug.title", new String[] {r.getName()}), lang.get("forge.bug.fail"));
		}
    }
    
    private void update()
    {
    	// Trimming makes whitespace-only text count as empty: a title of "  " with the message
    	// "crash" leaves the button disabled.
    	button.setEnabled(!titleField.getText().trim().isEmpty()
						&& !msgField.getText().trim().isEmpty());
    }
}

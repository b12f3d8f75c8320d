/*
 * Shows the license text from data/eula.html in an XHTML panel, with a centred heading above it
 * and a note about the online copy below it, and records whether the user agreed. If the file
 * cannot be loaded, an inline page is rendered instead, with a missing-text heading and a link to
 * the online copy. getResult returns 0 after agreeing and 2 after cancel.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Shows the end user license agreement and asks the user to agree to it.
 */
@SuppressWarnings("serial")
public final class EULADialog extends CalleraDialog
{
    private static final LanguagePack lang = LanguagePack.get();
    
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    
    private JButton okButton;
    /**
     * Set to 0 by the agree button and to 2 by cancel; it starts at 0.
     */
    private int result = 0;
    
    
    private JPanel wrapper;
    
    public EULADialog(JFrame owner)
    {
        // The title is empty and the window is kept above other windows. It is shown at the end of
        // construction.
        super(owner, "", WIDTH, HEIGHT);
        setAlwaysOnTop(true);
        
        setVisible(true);
    }
    
    public int getResult()
    {
        return result;
    }
    
    
    
    public JComponent createContentPanel() 
    {
        wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(true);
        wrapper.setBackground(Theme.EDITOR_BG_COLOR);
        
        JLabel msg = new JLabel(new HTML(lang.get("eula.about")).center().wrap(), SwingConstants.CENTER);
        msg.setFont(Fonts.getTitleBoldFont());
        msg.setForeground(Theme.TEXT_COLOR);
        msg.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        wrapper.add(msg, BorderLayout.NORTH);
        
        msg = new JLabel(new HTML
		(
			lang.get("eula.online", new String[] { "http://www.gamestudio.example/about/eula/" })
		).center().wrap(), SwingConstants.CENTER);
        msg.setFont(Fonts.getBoldFont());
        msg.setForeground(Theme.TEXT_COLOR.darker().darker());
        msg.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        wrapper.add(msg, BorderLayout.SOUTH);
        
        XHTMLPanel panel = new XHTMLPanel();
        // Threshold 0 makes the renderer smooth text at every font size.
        panel.getSharedContext().getTextRenderer().setSmoothingThreshold(0);                        
        SharedContext rc = panel.getSharedContext();      
        // Maps the font family name used in the fallback page's CSS to the application font, so
        // that page renders with it.
        rc.setFontMapping("CalleraFont", Fonts.getNevisFont());        
        
        try
        {
            // The relative path is resolved against the process's working directory.
            panel.setDocument(new File("data/eula.html"));
        }
        
        catch(Exception e)
        {
            
            // Any exception while loading falls back to this inline page: a heading and a
            // sub-heading with a link to the online copy, on a white background with padding.
            panel.setDocumentFromString
            (
                "<html><body style='padding:10px; margin:0px; background:#ffffff; font-family:CalleraFont;'>" +
				"<span style='color:#222222;'><h1>" +
				lang.get("eula.missing") +
				"</h1>" +
				"<h2>" +
				lang.get
				(
					"uela.missing.i", 
					new String[] { "<a style='color:#336699;' target='_blank' href='http://www.gamestudio.example/about/eula/'>http://www.gamestudio.example/about/eula/</a>" }
				) +
				"</h2>" +
				"</span></body></html>",
				"",
                new XhtmlNamespaceHandler()
            );
        }
                                       
        // The 20-pixel empty border keeps the scroll pane clear of the dialog edges and the
        // labels.
        JScrollPane scroll = UI.createScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        scroll.setBackground(Theme.EDITOR_BG_COLOR);
        wrapper.add(scroll, BorderLayout.CENTER);
        
        return wrapper;
    }
    
    public JPanel createButtonPanel()
    {
        okButton = new GroupButton(0);
        
        JButton cancelButton = new GroupButton(0);
        
        okButton.setAction
        (
            new AbstractAction(lang.get("eula.agree")) 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    // Agreeing records 0 and hides the dialog; the caller reads the choice through
                    // getResult.
                    result = 0;                
                    setVisible(false);
                }
            } 
        );
        
        cancelButton.setAction
        (
            new AbstractAction(lang.get("eula.disagree")) 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    cancel();
                }
            } 
        );
        
        return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[] { cancelButton, okButton }, 0);
    }
    
    /**
     * Disagreeing records 2 before the dialog is hidden.
     */
    public void cancel()
    {
        result = 2;
        setVisible(false);
    }    
}

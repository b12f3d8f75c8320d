/*
 * Offers three help entries as clickable labels: forums, an API reference and a chat page, each
 * with an icon and a two-line HTML caption that gains a border on hover. The constructor builds
 * the content itself, adds it at the centre, hides the close button and shows the dialog. The Done
 * button, the forum entry and the chat entry hide the dialog; the reference entry leaves it open.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

@SuppressWarnings("serial")
public final class CallDialog extends CalleraDialog
{
    private static final LanguagePack lang = LanguagePack.get();
    
    private static final int WIDTH = 420;
    private static final int HEIGHT = 300;
    
    /**
     * The owner is the main SW window. The content panel is added here directly rather than
     * returned to the base class for placement.
     */
    public CallDialog()
    {
        super(SW.get(), lang.get("call.title"), WIDTH, HEIGHT, false);
        
        // The background colour is applied everywhere except on Mac OS X.
        if(!Util.isMacOSX())
        {
            setBackground(Theme.EDITOR_BG_COLOR);
        }
        
        add(createContentPanel(), BorderLayout.CENTER);
        
        // With the close button hidden, the Done button and two of the entries are the ways out of
        // the dialog.
        hideCloseButton();
        setVisible(true);
    }
    
    public JComponent createContentPanel() 
    {
        // Stacks the subtitle and the entries vertically, with fixed struts between them.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Theme.LIGHT_BG_COLOR);
        
        JLabel label = new JLabel("", SwingConstants.LEFT);
        label.setText(HTML.wrap(lang.get("call.subtitle")));
        label.setForeground(Theme.TEXT_COLOR);
        
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.add(label);
        panel.add(Box.createVerticalStrut(35));
        
        // The caption has a bold title line and, after a line break, the second text in HTML size
        // 2 and light grey.
        final JLabel forums = new JLabel(HTML.wrap(lang.get("call.forums") + "<br>" + new HTML(lang.get("call.forums2")).fontSizeAndColor(2, "#aaaaaa")));        
        forums.setIcon(Loader.loadIcon("res/global/forum.png"));
        forums.setIconTextGap(13);
        forums.setForeground(Theme.TEXT_COLOR);
        forums.setFont(Fonts.getTitleBoldFont());
        // A 1-pixel empty border takes the same space as the 1-pixel line border shown on hover,
        // so the label does not shift when the mouse enters or leaves.
        forums.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        
        panel.add(forums);
        panel.add(Box.createVerticalStrut(20));
        
        forums.addMouseListener
        (
            new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e)
                {
                    forums.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
                }
                
                public void mouseExited(MouseEvent e)
                {
                    forums.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
                }
                
                // Opens the forum page and hides the dialog in the same press.
                public void mousePressed(MouseEvent e)
                {
                    App.showWebpage("http://community.gamestudio.example/");
                    setVisible(false);
                }
            }
        );
        
        final JLabel pedia = new JLabel(HTML.wrap(lang.get("call.pedia") + "<br>" + new HTML(lang.get("call.pedia2")).fontSizeAndColor(2, "#aaaaaa")));
        pedia.setIcon(Loader.loadIcon("res/toolbar/api.png"));
        pedia.setIconTextGap(13);
        pedia.setForeground(Theme.TEXT_COLOR);
        pedia.setFont(Fonts.getTitleBoldFont());
        pedia.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        
        panel.add(pedia);
        panel.add(Box.createVerticalStrut(20));
        
        pedia.addMouseListener
        (
            new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e)
                {
                    pedia.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
                }
                
                public void mouseExited(MouseEvent e)
                {
                    pedia.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
                }
                
                public void mousePressed(MouseEvent e)
                {
                    // Shows help without hiding this dialog, unlike the other two entries.
                    App.showHelp();
                }
            }
        );
        
        final JLabel chat = new JLabel(HTML.wrap(lang.get("call.chat")  + "<br>" + new HTML(lang.get("call.chat2")).fontSizeAndColor(2, "#aaaaaa")));
        chat.setIcon(Loader.loadIcon("res/global/chat.png"));
        chat.setFont(Fonts.getTitleBoldFont());
        chat.setIconTextGap(13);
        chat.setForeground(Theme.TEXT_COLOR);
        chat.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        
        panel.add(chat);
        panel.add(Box.createVerticalStrut(20));
        
        chat.addMouseListener
        (
            new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e)
                {
                    chat.setBorder(BorderFactory.createLineBorder(Theme.BG_COLOR.brighter().brighter()));
                }
                
                public void mouseExited(MouseEvent e)
                {
                    chat.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
                }
                
                public void mousePressed(MouseEvent e)
                {                    
                    // Opens the chat page and then hides the dialog.
                    App.showWebpage("http://www.gamestudio.example/chat/");
                    setVisible(false);
                }
            }
        );
                  
        // Vertical glue takes up the leftover height, so the entries stay at the top.
        panel.add(Box.createVerticalGlue());
        
        return panel;
    }
    
    public JPanel createButtonPanel()
    {
        JButton okButton = new GroupButton(0);
        
        okButton.setAction
        (
            new AbstractAction(lang.get("globals.done")) 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    cancel();
                }
            }
        );
        
        // Builds a bar with the single Done button.
        return ButtonBarFactory.createButtonBar(this, new JButton[] { okButton }, 1);
    }
    
    /**
     * Only hides the dialog; it has no result to record.
     */
    public void cancel()
    {
        setVisible(false);
    }
}

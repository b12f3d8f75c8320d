/*
 * Shows a themed dialog that asks a yes/no question and records which choice closed it. The
 * constructor builds the message panel, sets the button labels, picks the default button and then
 * shows the dialog. Each button action, and cancel, stores a UI.Choice and hides the dialog, and
 * getResult reports that choice afterwards. On macOS and Linux the No button is placed before Yes.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

@SuppressWarnings("serial")
public final class YesNoQuestionDialog extends CalleraDialog
{
    private static final LanguagePack lang = LanguagePack.get();
    
	private static final int WIDTH = 500;
	private static final int HEIGHT = 170;
	
	private UI.Choice result;
	
	private final String msg;
	private final String smallMsg;
	
	private JButton yesButton;
	private JButton noButton;
	
	public YesNoQuestionDialog(String title, String msg, String smallMsg, String[] buttonText, boolean yes)
	{
	    // The dialog is 20 pixels taller on Linux than the 500 x 170 used on other platforms.
	    super(SW.get(), title, WIDTH, Util.isLinux() ? HEIGHT + 20 : HEIGHT, false);
	    this.msg = msg;
	    this.smallMsg = smallMsg;
	    
	    if(!Util.isMacOSX()) {setBackground(Theme.EDITOR_BG_COLOR);}
	    
	    add(createContentPanel(), BorderLayout.CENTER);
	    
	    // yesButton and noButton are assigned only in createButtonPanel, so that method must have
	    // run by this point. buttonText needs at least two entries, index 0 for Yes and index 1
	    // for No, and these texts replace the localized names the actions set.
	    yesButton.setText(buttonText[0]);
        noButton.setText(buttonText[1]);
	    
	    if(yes)
	        makeYesDefault();
	    else
	        makeNoDefault();
	    
	    // result stays null until a button or cancel sets it, so read getResult only after the
	    // dialog has closed.
	    setVisible(true);
	}
	
	/**
	 * Only one of the two buttons is default-capable at a time, and the root pane's default button
	 * is the one Swing triggers on Enter.
	 */
	public void makeYesDefault()
    {
        yesButton.setDefaultCapable(true);
        noButton.setDefaultCapable(false);
        getRootPane().setDefaultButton(yesButton);
    }
    
    public void makeNoDefault()
    {
        yesButton.setDefaultCapable(false);
        noButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(noButton);
    }
    
    public UI.Choice getResult()
    {
        return result;
    }
	
	@Override
	public JComponent createContentPanel()
	{
	    JPanel panel = new JPanel();
	    panel.setLayout(new BorderLayout());
	    panel.setBackground(Theme.LIGHT_BG_COLOR);
	    
	    JLabel label = new JLabel();
	    
	    // A non-empty msg becomes a larger bold heading with smallMsg two line breaks below it,
	    // while an empty msg shows smallMsg alone. A null msg throws here.
	    if(!msg.isEmpty())
	    {
	        label.setText(HTML.wrap(new HTML(msg).biggerFont().bold() + "<br>" + "<br>" + smallMsg));
	    }
	    
	    else
	    {
	        label.setText(HTML.wrap(smallMsg));
	    }
	    
	    label.setForeground(Theme.TEXT_COLOR);
	    label.setIcon(Loader.loadIcon("res/global/icon48.png"));
        label.setIconTextGap(25);
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	    
	    panel.add(label, BorderLayout.CENTER);
	    
	    return panel;
	}
	
	@Override
    public JPanel createButtonPanel()
	{
	    yesButton = new GroupButton(0);
        noButton = new GroupButton(0);
        
        yesButton.setAction(new AbstractAction(lang.get("globals.yes")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                result = UI.Choice.YES;
                
                setVisible(false);
            }   
        });
        
        noButton.setAction(new AbstractAction(lang.get("globals.no")) {
            @Override
            public void actionPerformed(ActionEvent e) {      
                result = UI.Choice.NO;
                
                setVisible(false);
            }       
        });
        
        // On macOS and Linux the array order is No then Yes. The last argument in each branch
        // equals the index of yesButton in its array.
        if(Util.isMacOSX() || Util.isLinux())
        {
            JButton buttons[] = new JButton[] {noButton, yesButton};
            return ButtonBarFactory.createButtonBar(this, buttons, 1);
        }
        
        else
        {
            JButton buttons[] = new JButton[] {yesButton, noButton};
            return ButtonBarFactory.createButtonBar(this, buttons, 0);
        }
	}
	
	@Override
	public void cancel()
	{
	    // cancel records CANCEL, which callers can tell apart from an explicit NO.
	    result = UI.Choice.CANCEL;
	    setVisible(false);
	}
}

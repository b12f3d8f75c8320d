/*
 * Shows a sign-in form beside a clickable banner image. The first press on the banner swaps the
 * form for a registration form, which posts the new account to a web service. Each field is an
 * AutoVerifyField that validates through verifyText on this dialog; verifyText marks the field's
 * state and enables okButton only while no field holds bad input. createButtonPanel must run
 * before createContentPanel, because the content builder disables okButton and makes it the
 * default button. Callers then read getResult (0 accepted, 2 cancelled) and, after sign-in,
 * getUsername and getPassword.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;
import callera.thirdparty.pulpcore.net.Upload;

@SuppressWarnings("serial")
public final class AuthenticateDialog extends CalleraDialog implements FieldVerifier
{
    private static final Logger log = Logger.getLogger(AuthenticateDialog.class);
    private static final LanguagePack lang = LanguagePack.get();
    
    /**
     * Fixed dialog size given to the base constructor; the banner asks for 500 of the 780 pixels
     * of width, which leaves about 280 for the form panel.
     */
    private static final int WIDTH = 780;
    private static final int HEIGHT = 430;
    
    private JButton okButton;
    /**
     * Outcome read through getResult: set to 0 by a successful sign-in or registration and to 2 by
     * cancel. It starts at 0.
     */
    private int result = 0;
    
    /**
     * switchToSignUpForm replaces nameField and keyField with new instances and creates keyField2
     * and emailField. Those two stay null while the sign-in form is shown, and verifyText uses the
     * nulls to tell the two forms apart.
     */
    private AutoVerifyField nameField;
    private AutoVerifyField keyField;
    private AutoVerifyField keyField2;
    private AutoVerifyField emailField;
    /**
     * The form currently shown; switchToSignUpForm swaps it inside wrapper, which holds the banner
     * and the form side by side.
     */
    private DialogPanel panel;
    private JPanel wrapper;
    
    /**
     * The window is kept above other windows and is made visible as the last step of construction.
     */
    public AuthenticateDialog(JFrame owner)
    {
        super(owner, "", WIDTH, HEIGHT);
        setAlwaysOnTop(true);
        
        setVisible(true);
    }
    
    public int getResult()
    {
        return result;
    }
    
    public String getUsername()
    {
        return nameField.getText();
    }
    
    /**
     * The hash is taken from whatever keyField holds at call time, so after switching to sign-up
     * it covers the key typed in the registration form.
     */
    public String getPassword()
    {
        //SHA-1 hash of the entered key
        return Util.getSHA1Hash(keyField.getText());
    }
    
    /**
     * Builds the sign-in form and the banner and returns the wrapper that lays them out side by
     * side.
     */
    public JComponent createContentPanel() 
    {      
        panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
        panel.finishBlock();
        
        JLabel l = new JLabel(lang.get("signin.info"));
        l.setFont(l.getFont().deriveFont(12f).deriveFont(Font.BOLD));
        l.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRowNoFill(l);
        panel.finishBlock();        
        
        // Passing this dialog as the FieldVerifier routes the field's validation through
        // verifyText.
        nameField = new AutoVerifyField(16, this, "");        
        panel.addTextField(lang.get("signin.name"), nameField);
        
        // Only key fields are built with the extra true argument; for the sign-in key the error
        // icon is also turned off.
        keyField = new AutoVerifyField(16, this, "", true);
        keyField.disableErrorIcon();
        panel.addTextField(lang.get("signin.key"), keyField);
        
        panel.finishBlock();
        
        JButton forgot = new CapsuleButton();
        forgot.setText(HTML.wrap(lang.get("signin.info2")));
        // Width is fixed at 150 so the wrapped HTML text breaks into lines; the height stays at
        // what the button prefers for that text.
        forgot.setPreferredSize(new Dimension(150, forgot.getPreferredSize().height));
        
        forgot.addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent e)
            {
                // The cursor is set on the root pane, so mouseExited must put it back or the hand
                // cursor would stay over the whole dialog.
                getRootPane().setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            
            public void mouseExited(MouseEvent e)
            {
                getRootPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            
            public void mousePressed(MouseEvent e)
            {
                // Opens the forgotten-key web page as soon as the button is pressed, without
                // waiting for release.
                App.showWebpage("http://www.gamestudio.example/login/forgot/");
            }
        });
        
        JPanel forgotWrapper = new JPanel();
        forgotWrapper.setLayout(new BoxLayout(forgotWrapper, BoxLayout.X_AXIS));
        forgotWrapper.setOpaque(false);
        // Glue ahead of the button pushes it to the right edge of the row.
        forgotWrapper.add(Box.createHorizontalGlue());
        forgotWrapper.add(forgot);
        
        panel.addGenericRowNoFill(forgotWrapper);
        panel.finishBlock();
        
        panel.addFinalRow(new JLabel());
        panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        
        // okButton is created in createButtonPanel; if that has not run yet, this line throws
        // NullPointerException. The button stays disabled until verifyText finds no bad input, and
        // as default button it is fired by Enter.
        okButton.setEnabled(false);   
        getRootPane().setDefaultButton(okButton);
        
        // This note is a fixed English string and does not come from the language pack.
        l = new JLabel(HTML.wrap("Note: Please use your username, not your e-mail, to sign in."));
        l.setFont(l.getFont().deriveFont(10f));
        l.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRow(l);
        panel.finishBlock();

        JLabel banner = new JLabel();
        banner.setIcon(Loader.loadIcon("res/global/auth-intro.png"));
        banner.setPreferredSize(new Dimension(500, 400));
        banner.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
        
        banner.addMouseListener
        (
            new MouseAdapter()
            {
                // Becomes true after the first press. From then on, entering shows the default
                // cursor and pressing does nothing.
                boolean entered = false;
                
                public void mouseEntered(MouseEvent e)
                {
                    if(!entered)
                    {
                        getRootPane().setCursor(new Cursor(Cursor.HAND_CURSOR));
                        
                    }
                    
                    else
                    {
                        getRootPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }
                
                public void mouseExited(MouseEvent e)
                {
                    getRootPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
                
                public void mousePressed(MouseEvent e)
                {
                    if(!entered)
                    {
                        // The cursor is reset here because the listener is removed just below, so
                        // its mouseExited would no longer restore the default cursor.
                        getRootPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        switchToSignUpForm();
                        banner.setIcon(Loader.loadIcon("res/global/auth-intro2.png"));
                        banner.removeMouseListener(this);
                        entered = true;
                    }
                }
            } 
        );
        
        wrapper = new JPanel(new BorderLayout());
        wrapper.add(banner, BorderLayout.WEST);
        wrapper.add(panel, BorderLayout.CENTER);
        
        // Thin left edge in a colour three steps darker than the text colour.
        wrapper.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.TEXT_COLOR.darker().darker().darker()));
        
        return wrapper;
    }
    
    /**
     * Replaces the sign-in form with a registration form inside wrapper and rebinds okButton to
     * register the account. revalidate and repaint are needed because a child was removed and
     * another added while the dialog is already on screen.
     */
    private void switchToSignUpForm()
    {
        wrapper.remove(panel);
        
        panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
        panel.finishBlock();        
        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.revalidate();
        wrapper.repaint();
        
        okButton.setText(lang.get("signin.register"));
        
        okButton.setAction
        (
            new AbstractAction(lang.get("signin.register")) 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    // A failed check also disables the button; verifyText enables it again once
                    // the fields are edited.
                    boolean isOK = verifySignIn();
                    okButton.setEnabled(isOK);
                    
                    if(isOK)
                    {
                        try
                        {
                            // Posts the name, the key as typed and the e-mail as form fields, then
                            // reads the server's reply as text.
                            Upload u = new Upload(new URL("https://www.gamestudio.example/register/submitFromCalleraWorks/"));
                            u.addField("username", nameField.getText());
                            u.addField("password", keyField.getText());
                            u.addField("email", emailField.getText());
                            u.sendNow();

                            String s = u.getResponse();
                            
                            // The reply is matched by substring: any reply containing 200 counts
                            // as success, so a reply holding both 200 and 503 is treated as
                            // success. Otherwise the first matching code picks the message; for
                            // example a reply of 503 shows the name-taken text, and a reply with
                            // none of 502 to 508 keeps the generic server error.
                            if(!s.contains("200"))
                            {
                                String msg = lang.get("register.error.server");
                                
                                if(s.contains("502"))
                                {
                                    msg = lang.get("register.error.beta");
                                }
                                
                                else if(s.contains("503"))
                                {
                                    msg = lang.get("register.error.name.taken");
                                }
                                
                                else if(s.contains("504"))
                                {
                                    msg = lang.get("register.error.email.taken");
                                }
                                
                                else if(s.contains("505"))
                                {
                                    msg = lang.get("register.error.email.invalid");
                                }
                                
                                else if(s.contains("506"))
                                {
                                    msg = lang.get("register.error.name.length");
                                }
                                
                                else if(s.contains("507"))
                                {
                                    msg = lang.get("register.error.password.length");
                                }
                                
                                else if(s.contains("508"))
                                {
                                    msg = lang.get("register.error.name.invalid");
                                }
                                
                                // The dialog stays open after the error so the user can correct
                                // the fields and try again.
                                MessageDialog.showErrorDialog
                                (
                                    lang.get("register.error.sorry", new String[] { getUsername() }),
                                    msg
                                );

                                return;
                            }

                            else
                            {
                                MessageDialog.showGenericDialog
                                (
                                    lang.get("register.info", new String[] { getUsername() }),
                                    lang.get("register.info2")
                                );

                                // Stores the new name and the SHA-1 hash of the key in the session
                                // and saves it, so later runs can reuse them.
                                Session.instance().put("global.user", getUsername());
                                Session.instance().put("global.password", getPassword());
                                Session.save();
                            }
                        }

                        catch(IOException ex)
                        {
                            // A network failure logs the exception, reports a server error and
                            // leaves the dialog open.
                            log.error("Could not sign up. Networking issues?", ex);
                            
                            MessageDialog.showErrorDialog
                            (
                                lang.get("register.error.sorry", new String[] { getUsername() }),
                                lang.get("register.error.server")
                            );
                            
                            return;
                        }
                        
                        // Reached only after a successful registration; the error paths return
                        // earlier.
                        result = 0;
                        setVisible(false);
                    }
                }
                
                // Checks run in this order and stop at the first failure, each showing its own
                // error: keys must match after trimming, the e-mail must pass isEmail, and no
                // trimmed field may be empty. For example, two blank keys with a bad address fail
                // on the e-mail check, not the blank check.
                private boolean verifySignIn()
                {
                    String name = nameField.getText().trim();
                    String email = emailField.getText().trim();
                    String p1 = keyField.getText().trim();
                    String p2 = keyField2.getText().trim();
                    
                    if(!p1.equals(p2))
                    {
                        MessageDialog.showErrorDialog
                        (
                            lang.get("signin.error.password"),
                            lang.get("signin.error.password2")
                        );
                        
                        return false;
                    }
                    
                    // Unlike the other checks, this one tests the untrimmed e-mail text.
                    if(!VerificationHelper.isEmail(emailField.getText()))
                    {
                        MessageDialog.showErrorDialog
                        (
                            lang.get("signin.error.email"),
                            lang.get("signin.error.email2")
                        );
                        
                        return false;
                    }
                    
                    //one or more is blank
                    if(name.isEmpty() || email.isEmpty() || p1.isEmpty() || p2.isEmpty())
                    {
                        MessageDialog.showErrorDialog
                        (
                            lang.get("signin.error.field"),
                            lang.get("signin.error.field2")
                        );
                        
                        return false;
                    }
                    
                    return true;
                }
            } 
        );
        
        // Builds the registration rows on the fresh panel; the new fields use this dialog as
        // verifier, just like the sign-in fields.
        JLabel l = new JLabel(lang.get("register.info.inst"));
        l.setFont(l.getFont().deriveFont(12f).deriveFont(Font.BOLD));
        l.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRowNoFill(l);
        panel.finishBlock();        
        
        nameField = new AutoVerifyField(16, this, "");        
        panel.addTextField(lang.get("signin.name"), nameField);
        
        keyField = new AutoVerifyField(16, this, "", true);    
        panel.addTextField(lang.get("signin.key"), keyField);
        
        keyField2 = new AutoVerifyField(16, this, "", true);    
        panel.addTextField(lang.get("signin.key.again"), keyField2);
        
        emailField = new AutoVerifyField(16, this, "");
        panel.addTextField(lang.get("signin.email"), emailField);
        
        panel.finishBlock();   
        

        l = new JLabel(HTML.wrap(lang.get("register.limit.info")));
        l.setFont(l.getFont().deriveFont(10f));
        l.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRow(l);
        panel.finishBlock();
        
        panel.addFinalRow(new JLabel());
        
        // The register button starts disabled until verifyText reports no bad input.
        okButton.setEnabled(false);    
    }
    
    /**
     * Creates okButton, which createContentPanel relies on, and binds it to sign in once both
     * fields verify.
     */
    public JPanel createButtonPanel()
    {
        okButton = new GroupButton(0);
        
        JButton cancelButton = new GroupButton(0);
        
        String buttonText = lang.get("signin.yes");
        
        okButton.setAction
        (
            new AbstractAction(buttonText) 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    if(verify())
                    {
                        result = 0;                
                        setVisible(false);
                    }
                }
            } 
        );
        
        cancelButton.setAction
        (
            new AbstractAction(lang.get("signin.no")) 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    cancel();
                }
            } 
        );
        
        // Cancel is placed before the confirm button in the bar.
        return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[] { cancelButton, okButton }, 0);
    }
    
    /**
     * Result 2 tells the caller the dialog was dismissed without signing in.
     */
    public void cancel()
    {
        result = 2;
        setVisible(false);            
    }    
    
    /**
     * The && short-circuits, so keyField is not verified when nameField fails. The button state
     * and the default button are refreshed from the outcome.
     */
    private boolean verify()
    {                        
        boolean ok = nameField.verify() && keyField.verify();
        
        okButton.setEnabled(ok);        
        getRootPane().setDefaultButton(okButton);        
        return ok;
    }

    /**
     * Returns whether the given field's text is valid and updates okButton from the state of every
     * field.
     */
    public boolean verifyText(JTextField field, String text) 
    {
        // Until keyField exists, every field reports invalid and the button is left untouched;
        // this guards the keyField accesses below.
        if(keyField == null)
        {
            return false;
        }
        
        boolean result = true;
                
        if(field.equals(nameField.getTextField()))
        {
            result = VerificationHelper.isAlphanumericUnderscoreSpace(text);
            nameField.setState(result);
        }
        
        else if(field.equals(keyField.getTextField()))
        {
            result = VerificationHelper.isAlphanumericUnderscoreSpace(text);
            keyField.setState(result);
        }
        
        else if(keyField2 != null && field.equals(keyField2.getTextField()))
        {
            // The repeat key is valid only when it equals the current key text exactly, without
            // trimming.
            result = text.equals(keyField.getTextField().getText());
            keyField2.setState(result);
        }
        
        else if(emailField != null && field.equals(emailField.getTextField()))
        {
            result = VerificationHelper.isEmail(text);
            emailField.setState(result);
        }

        // A null keyField2 or emailField counts as valid, so on the sign-in form only the name and
        // key decide the button state.
        boolean ok =  !nameField.isBadInput() &&
                      !keyField.isBadInput() && 
                      (keyField2 == null || !keyField2.isBadInput()) && 
                      (emailField == null || !emailField.isBadInput());
        
        okButton.setEnabled(ok);

        // The return value covers only the field passed in, while the button state above covers
        // all fields.
        return result;
    }
}

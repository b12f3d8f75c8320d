/*
 * Builds and validates the form for creating a new snippet or editing an existing one, then either
 * creates the snippet with its starter files or writes the edits back to it. The constructors
 * store the OK button and dialog flags before calling createContentPanel, which lays out the mode
 * (design, code, arbitrary) and type (actor, scene) radio buttons and the property fields, wires
 * the listeners that show or lock the class and package rows, and runs verify. Each
 * AutoVerifyField reports back through verifyText, which refreshes its error label and re-decides
 * whether the OK button is enabled. After the fields pass, create() registers a new snippet in the
 * game and writes its icon and its design or source file, while commitChanges() copies the fields
 * into the snippet being edited. close() disposes and nulls the fields, so methods that read them
 * fail after it.
 */
package callera.sw.editors.snippet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.center.create.CreateNewPage;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.game.settings.GameLogoAction;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.VerificationHelper.LabelType;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedLabel;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.ImageUtil;

@SuppressWarnings("serial")
public final class SnippetPropertyPanel extends JPanel implements FieldVerifier, CreateNewPage
{    
    private static final Logger log = Logger.getLogger(SnippetPropertyPanel.class);
    private static final LanguagePack lang = LanguagePack.get();
    /**
     * Passed as the scene ID argument to every ISnippet built by create().
     */
    private static final int SCENE_ID = 0;
        
    /**
     * The snippet being edited, or null for a new one until create() succeeds; close() resets it
     * to null.
     */
    private ISnippet model;
           
    /**
     * Feeds the generated design class name. The full dialog replaces it in createContentPanel
     * with the model's ID or the game's next snippet ID, so a caller-supplied value matters only
     * for the short dialog.
     */
    private int nextSnippetInstanceID = 0;
    
    /**
     * False gives a reduced form with no type, class or package rows; create() then forces a scene
     * snippet and passes true for the matching ISnippet constructor flag.
     */
    private boolean fullDialog = true;
    /**
     * Set only by the edit constructor, before createContentPanel reads it to hide the mode and
     * type blocks and show the description row.
     */
    private boolean editDialog = false;
    
    private AbstractButton okButton;
    private AutoVerifyField nameField;
    private JLabel nameErrorRow;
    private AutoVerifyField classnameField;
    private AutoVerifyField packageNameField;
    private JLabel classErrorRow;
    private JLabel packageErrorRow;
    private JTextArea descriptionField;
    
    /**
     * Both stay null unless the type block was added, which is why the mode listeners test
     * typePanel before touching them.
     */
    private RoundedLabel typeLabel;
    private JPanel typePanel;
    
    private JRadioButton actorMode;
    private JRadioButton sceneMode;
    
    private JRadioButton arbitraryMode;
    private JRadioButton codeMode;
    private JRadioButton designMode;
    
    private AutoVerifyField updateField;
    private AutoVerifyField drawField;
    
    /**
     * Created only when a model is being edited, because the icon row is built only in that case.
     */
    private GameLogoAction iconChooser;
    
    /**
     * These start as detached placeholder labels so the listeners can toggle their visibility even
     * when the class row was never added to the panel.
     */
    private JLabel classnameLabel;
    private JLabel classnameHelpLabel;
    
    private JLabel packageNameLabel;
    private JLabel packageNameHelpLabel;
    
    /**
     * Creates a new-snippet panel whose instance ID starts at 0.
     */
    public SnippetPropertyPanel(AbstractButton okButton, boolean fullDialog)
    {
        this(okButton, fullDialog, 0);
    }
    
    /**
     * The fields must be assigned before createContentPanel runs, since it reads fullDialog and
     * nextSnippetInstanceID while building the form.
     */
    public SnippetPropertyPanel(AbstractButton okButton, boolean fullDialog, int nextSnippetInstanceID)
    {
        this.nextSnippetInstanceID = nextSnippetInstanceID;
        
        this.okButton = okButton;
        this.fullDialog = fullDialog;
        
        setLayout(new BorderLayout());
        add(createContentPanel(), BorderLayout.CENTER);
        
        if (!Util.isMacOSX())
        {
            setBackground(Theme.APP_COLOR);
        }
    }    
    
    /**
     * Edit constructor: editDialog and model must be set before createContentPanel so the form is
     * built in edit layout with the snippet's mode and type already selected.
     */
    public SnippetPropertyPanel(ISnippet s, AbstractButton okButton)
    {
        editDialog = true;
        
        this.okButton = okButton;
        this.model = s;
        setLayout(new BorderLayout());
        add(createContentPanel(), BorderLayout.CENTER);
        
        // In design mode this fires the name listener, which regenerates the class name text; the
        // lines below then overwrite it with the stored class name.
        nameField.setText(s.getName());
        
        if(!s.isArbitrary())
        {
        	// Non-arbitrary class names are stored with the "scripts." prefix, which is stripped
        	// for display; for example "scripts.Design_5_5_Foo" shows as "Design_5_5_Foo".
        	classnameField.setText(s.getClassname().substring("scripts.".length()));
        }
        
        else
        {
        	classnameField.setText(s.getClassname());
        }
        
        // An empty stored package name is shown as "scripts", the same default the mode listeners
        // use.
        if(s.getPackageName().length() == 0)
        {
        	packageNameField.setText("scripts");
        }
        
        else
        {
        	packageNameField.setText(s.getPackageName());
        }
        
        descriptionField.setText(s.getDescription());
        
        updateField.setText(String.valueOf(s.getUpdateOrder()));
        drawField.setText(String.valueOf(s.getDrawOrder()));
        
        // Once a snippet exists its class name can no longer be typed over, while the package name
        // stays editable.
        classnameField.getTextField().setEnabled(false);
        packageNameField.getTextField().setEnabled(true);
        
        if (!Util.isMacOSX())
        {
            setBackground(Theme.APP_COLOR);
        }
    }
    
    public AutoVerifyField getNameField()
    {
        return nameField;
    }

    /**
     * Required by CreateNewPage; this panel does nothing here.
     */
    @Override
    public void assignFocus(){}    
    
    /**
     * Actor is chosen unless only the scene flag is set: (false, true, false) selects scene, and
     * (false, false, false) still selects actor. doClick is used for arbitrary mode so its action
     * listener runs and reshapes the form, which setSelected alone would not do.
     */
    public void selectDefaults(boolean asnippet, boolean ssnippet, boolean csnippet)
    {
        if(asnippet || !ssnippet)
        {
            actorMode.setSelected(true);
        }
        
        else
        {
            sceneMode.setSelected(true);
        }
        
        if(csnippet)
        {
        	arbitraryMode.doClick();
        }
    }

    /**
     * Releases the verify fields and the icon chooser and drops the references to them, the OK
     * button and the model; the panel must not be verified or committed after this.
     */
    public void close()
    {
        removeAll();
        
        nameField.dispose();
        classnameField.dispose();
        packageNameField.dispose();
        updateField.dispose();
        drawField.dispose();
        iconChooser.dispose();
        
        nameField = null;
        classnameField = null;
        packageNameField = null;
        updateField = null;
        drawField = null;
        okButton = null;
        iconChooser = null;
        model = null;
    }
	
	/**
	 * Creates the layout and every field, then sets their initial visibility to match design mode,
	 * the default selection. Listeners are attached only after all the components they touch
	 * exist, and the closing verify call sets the OK button's starting state.
	 */
	public JComponent createContentPanel()
	{
        DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
        panel.finishBlock();
        
        /* Mode -- New Snippets Only */
        
        if(!editDialog)
        {
            // The mode block is shown only for new snippets; in the edit layout the buttons still
            // exist so the rest of the class can query which mode is selected.
            panel.startBlock();
            panel.addHeader(lang.get("sb.new.mode"));
        }
    	
    	codeMode = new JRadioButton();
        designMode = new JRadioButton();
    	arbitraryMode = new JRadioButton();
            	
    	final JRadioButton[] buttons;
    	final String[] labels;
    	
    	// Without code mode the user sees only the design option. The code and arbitrary buttons
    	// are still created, so the listeners and isSelected checks elsewhere never meet null.
    	if(AppCapabilities.get().codeModeEnabled())
        {
            buttons = new JRadioButton[] {designMode, codeMode, arbitraryMode};
            labels = new String[] {HTML.wrap(lang.get("sb.mode.designd")), HTML.wrap(lang.get("sb.mode.coded")), HTML.wrap(lang.get("sb.mode.arbitrary"))};
        }
        
        else
        {
            buttons = new JRadioButton[] {designMode};
            labels = new String[] {HTML.wrap(lang.get("sb.mode.designd"))};
        }
    	
    	if(!editDialog)
    	{
            panel.addVerticalRadioButtonRow(labels, buttons);
    	}
    	
        // Design is the default; an edited model then overrides it with its stored mode, checked
        // in the order design, arbitrary, code.
        designMode.setSelected(true);
        
        if(model != null)
        {
            if(model.isDesignMode())
            {
                designMode.setSelected(true);
            }
            
            else if(model.isArbitrary())
            {
                arbitraryMode.setSelected(true);
            }

            else
            {
                codeMode.setSelected(true);
            }
        }
        
        // The mode can only be chosen while creating; an edited snippet keeps its mode.
        codeMode.setEnabled(model == null);
    	designMode.setEnabled(model == null);
                
    	arbitraryMode.setEnabled(model == null);
    	
        if(!editDialog)
        {
            panel.finishBlock();
        }
    	
        /* Type -- New Snippets Only. */
    	
        actorMode = new JRadioButton();
        // The type buttons are always created, but their rows are shown only for new snippets in
        // the full dialog.
        sceneMode = new JRadioButton();
        
        String[] tlabels = new String[]{HTML.wrap(lang.get("sb.new.type.actor")), HTML.wrap(lang.get("sb.new.type.scene"))};
        JRadioButton[] tbuttons = new JRadioButton[] {actorMode, sceneMode};
            	
    	if(!editDialog && fullDialog && (model == null || !model.isArbitrary()))
    	{
            panel.startBlock();
            typeLabel = panel.addHeader(lang.get("sb.new.type.help"));
            typePanel = panel.addVerticalRadioButtonRow(tlabels, tbuttons);
    	}
    	
        // An edited snippet shows its stored type, scene if isScene() is true and actor otherwise.
        if(model != null)
        {
            if(model.isScene())
            {
                sceneMode.setSelected(true);
            }
            
            else
            {
                actorMode.setSelected(true);
            }
        }
        
        actorMode.setEnabled(model == null);
        sceneMode.setEnabled(model == null);
        
        if(!editDialog && (model == null || !model.isArbitrary()))
        {
            panel.finishBlock();
        }
    	        
        /* Properties */
        
        panel.startBlock();
        // The property rows are built for every layout, but the class and package rows are added
        // to the panel only in the full new-snippet dialog.
        panel.addHeader(lang.get("sb.new.props"));
        
        nameErrorRow = new JLabel();
                
        nameErrorRow.setForeground(Theme.TEXT_COLOR.darker());
        nameErrorRow.setIconTextGap(8);

        // Passing this registers the panel as the field's verifier, so each edit is checked by
        // verifyText.
        nameField = new AutoVerifyField(16, this, "");
        nameField.disableErrorIcon();
        
        panel.addTextField(lang.get("sb.new.name"), nameField, nameErrorRow, 175);
        
        classErrorRow = new JLabel();
        
        classErrorRow.setForeground(Theme.TEXT_COLOR.darker());
        classErrorRow.setIconTextGap(8);
        
        classnameField = new AutoVerifyField(16, this, "");
        classnameField.disableErrorIcon();
                
        classnameLabel = new JLabel();
        classnameHelpLabel = new JLabel();
        
        // Outside the full new dialog the field is never placed on the panel, yet it still holds
        // and verifies the class name that create() reads.
        if(fullDialog && !editDialog)
        {
        	 classnameLabel = panel.addTextField(lang.get("sb.new.class"), classnameField, classErrorRow, 175);
        	 classnameHelpLabel = panel.addDescriptionNoSpace(lang.get("sb.new.class.help"));
        }
        
        packageErrorRow = new JLabel();
        
        packageErrorRow.setForeground(Theme.TEXT_COLOR.darker());
        packageErrorRow.setIconTextGap(8);
        
        packageNameField = new AutoVerifyField(16, this, "");
        
        packageNameField.disableErrorIcon();
        
        packageNameLabel = new JLabel();
        packageNameHelpLabel = new JLabel();
        
        if(fullDialog && !editDialog)
        {
	        packageNameLabel = panel.addTextField(lang.get("sb.new.package"), packageNameField, packageErrorRow, 175);
	        packageNameHelpLabel = panel.addDescriptionNoSpace(lang.get("sb.new.package.help"));
        }
        
        descriptionField = new JTextArea(3, 3);
        descriptionField.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        descriptionField.setLineWrap(true);
        descriptionField.setWrapStyleWord(true);
        
        JScrollPane scroll = UI.createScrollPane(descriptionField);
        scroll.setMinimumSize(new Dimension(100, 60));
        
        // The description row appears only when editing; for a new snippet the text area stays
        // empty, so create() stores an empty description.
        if (editDialog)
        {            
            panel.addGenericRow(lang.get("sb.new.description"), scroll);
        }
        
        updateField = new AutoVerifyField(16, this, lang.get("sb.error.integer"));
        drawField = new AutoVerifyField(16, this, lang.get("sb.error.integer"));
        
        // Update and draw orders start at 0, which passes the integer check, so these fields never
        // block the OK button on a fresh form.
        updateField.setText("0");
        drawField.setText("0");
                
        if(!fullDialog)
        {
        	classnameField.setText("Scene_0_" + nextSnippetInstanceID);
        }
        
        else
        {
        	// In the full dialog the design class name uses the edited model's ID, or the ID the
        	// game will assign next, so the shown name matches the one the snippet receives.
        	nextSnippetInstanceID = (model != null) ? model.getID() : Game.getGame().getNextSnippetID();
        }
        
        // Keeps the generated class name in step with every change to the snippet name while
        // design mode is selected; in the other modes the class name is left for the user.
        nameField.getTextField().getDocument().addDocumentListener(new DocumentListener()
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
            
            private void update()
            {
                // The listener checks the mode on each event rather than being added or removed
                // when the mode changes.
                if(designMode.isSelected())
                {
                    log.debug("Classname to Generate: " + getDesignModeText());
                    classnameField.setText(getDesignModeText());
                }
            }
        });
        
        // Design mode hides the class and package rows and locks them to generated values: the
        // class name from getDesignModeText and the package "scripts". The type block is shown
        // again in case arbitrary mode had hidden it.
        designMode.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                classnameField.setVisible(false);
                classnameLabel.setVisible(false);
                classErrorRow.setVisible(false);
                classnameHelpLabel.setVisible(false);
                
                packageNameField.setVisible(false);
                packageNameLabel.setVisible(false);
                packageErrorRow.setVisible(false);
                packageNameHelpLabel.setVisible(false);
                
                classnameField.setText(getDesignModeText());
                packageNameField.setText("scripts");
                
                classnameField.getTextField().setEditable(false);
                classnameField.getTextField().setEnabled(false);
                
                packageNameField.getTextField().setEditable(false);
                packageNameField.getTextField().setEnabled(false);
                
                if(typePanel != null)
                {
                	typeLabel.setVisible(true);
                    typePanel.setVisible(true);
                }
            }
        });

        // Code mode lets the user type the class name but fixes the package at "scripts" and hides
        // its row.
        codeMode.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                classnameField.setVisible(true);
                classnameLabel.setVisible(true);
                classErrorRow.setVisible(true);
                classnameHelpLabel.setVisible(true);
                
                classnameField.getTextField().setEnabled(true);
                classnameField.getTextField().setEditable(true);
                
                packageNameField.setVisible(false);
                packageNameLabel.setVisible(false);
                packageErrorRow.setVisible(false);
                packageNameHelpLabel.setVisible(false);
                
                packageNameField.getTextField().setEditable(false);
                packageNameField.getTextField().setEnabled(false);
                packageNameField.setText("scripts");
                
                if(typePanel != null)
                {
                	typeLabel.setVisible(true);
                    typePanel.setVisible(true);
                }
            }
        });
        
        // Arbitrary mode opens both the class and package rows for editing and clears the class
        // name, so the user must enter one before OK is enabled. The type block is hidden because
        // create() gives any arbitrary snippet the ARBITRARY type.
        arbitraryMode.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                classnameField.setVisible(true);
                classnameLabel.setVisible(true);
                classErrorRow.setVisible(true);
                classnameHelpLabel.setVisible(true);
                
                classnameField.getTextField().setEnabled(true);
                classnameField.getTextField().setEditable(true);
                
                classnameField.setText("");
                
                packageNameField.setVisible(true);
                packageNameLabel.setVisible(true);
                packageErrorRow.setVisible(true);
                packageNameHelpLabel.setVisible(true);
                
                packageNameField.getTextField().setEditable(true);
                packageNameField.getTextField().setEnabled(true);
                
                packageNameField.setText("scripts");
                
                if(typePanel != null)
                {
                	typeLabel.setVisible(false);
                    typePanel.setVisible(false);
                }
            }
        });
        
        // setSelected does not fire action listeners, so this block applies the design-mode layout
        // by hand instead of running the design listener.
        classnameField.setVisible(false);
        classnameLabel.setVisible(false);
        classErrorRow.setVisible(false);
        classnameHelpLabel.setVisible(false);
        
        classnameField.setText(getDesignModeText());
        classnameField.getTextField().setEditable(false);
        classnameField.getTextField().setEnabled(false);
        
        // The package row starts visible and editable only when an edited arbitrary snippet
        // preselected that mode; its help text starts hidden in every case.
        packageNameField.setVisible(arbitraryMode.isSelected());
        packageNameLabel.setVisible(arbitraryMode.isSelected());
        packageErrorRow.setVisible(arbitraryMode.isSelected());
        packageNameHelpLabel.setVisible(false);
        
        packageNameField.getTextField().setEditable(arbitraryMode.isSelected());
        packageNameField.getTextField().setEnabled(arbitraryMode.isSelected());
        
        packageNameField.setText("scripts");
        
        // The icon picker exists only when editing, since a new snippet receives the default icon
        // in create().
        if (model != null)
        {
            JPanel logoPanel = new JPanel();
            logoPanel.setOpaque(false);
            logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.X_AXIS));

            RoundedPanel imgPanel = new RoundedPanel(0);
            imgPanel.setLayout(new BorderLayout());
            imgPanel.setBackground(Theme.BG_COLOR);
            Dimension d = new Dimension(80, 80);
            imgPanel.setPreferredSize(d);
            imgPanel.setMinimumSize(d);
            imgPanel.setMaximumSize(d);

            JLabel imageLabel = new JLabel();
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            imageLabel.setVerticalAlignment(SwingConstants.CENTER);
            imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            imageLabel.setForeground(Theme.TEXT_COLOR);

            imgPanel.add(imageLabel, BorderLayout.CENTER);

            GroupButton button = new GroupButton(0);
            button.disableEtching();
            // The chooser shows its image in imageLabel at 64 by 64 inside the 80 by 80 panel;
            // commitChanges later reads the chosen image back from it.
            iconChooser = new GameLogoAction(imageLabel, 64, 64);
            button.setAction(iconChooser);

            logoPanel.add(imgPanel);
            logoPanel.add(Box.createHorizontalStrut(10));
            logoPanel.add(button);

            panel.addGenericRow(lang.get("snip.icon"), logoPanel);
            
            int snippetID = model.getID();
            
            // The icon file is named after the snippet ID in the current game's snippets folder,
            // for example 12.png for ID 12, matching the file create() writes; the model's
            // in-memory icon is passed along with it.
            String snippetFolder = Locations.getPath(new String[] {Locations.getCurrentGameLocation(), "snippets"});
            File file = new File(snippetFolder + snippetID + ".png");
            
            iconChooser.refresh(ImageUtil.imageFromCacheOrFile(model.getIcon(), file));

            JLabel l = new JLabel(HTML.wrap(lang.get("snip.icon.info")));
            l.setForeground(Theme.TEXT_COLOR.darker());
            panel.addGenericRow("", l);
        }
        
        panel.finishBlock();
        
        panel.addFinalRow(new JLabel());
        // Runs all checks once so the OK button starts enabled only if the prefilled values
        // already pass.
        verify();
        return panel;
	}
	
	/**
	 * Each field's verify is called before it is combined with ok, so a failure does not
	 * short-circuit the rest and every field still refreshes its label. The combined result sets
	 * the OK button and is returned.
	 */
	public boolean verify()
	{
        boolean ok = nameField.verify();
        ok = classnameField.verify() && ok;
        ok = packageNameField.verify() && ok;
        ok = updateField.verify() && ok;
        ok = drawField.verify() && ok;
        
        okButton.setEnabled(ok);       
        return ok;
	}

    /**
     * Shared callback for all five fields; it finds which one changed by comparing its inner text
     * field. The result begins as "not empty and a valid snippet name"; the class and package
     * branches replace it with their own tests, while the update and draw branches add an integer
     * test to it.
     */
    @Override
    public boolean verifyText(JTextField field, String text)
    {
        boolean empty = VerificationHelper.isNullOrEmpty(text);
        boolean valid = VerificationHelper.isValidSnippetName(text);
        
		boolean result = !empty && valid;                
        
        //Verify Name
        if(field.equals(nameField.getTextField()))
        {
            // The name must be unique across snippets other than the edited one, scenes and
            // resources. The labels report the first failing case in the order blank, invalid,
            // taken.
            boolean exists = doesSnippetNameExist(model, text);
            result = result && !exists;
            
            if(empty)
            {
                VerificationHelper.refreshErrorLabel(nameErrorRow, lang.get("actor.warning.blank"), LabelType.REQUIRED);
            }

            else if(!valid)
            {
                VerificationHelper.refreshErrorLabel(nameErrorRow, lang.get("actor.warning.name.invalid"), LabelType.ERROR);
            }

            else if(exists)
            {
                VerificationHelper.refreshErrorLabel(nameErrorRow, lang.get("actor.warning.name"), LabelType.ERROR);
            }

            else
            {
                VerificationHelper.refreshErrorLabel(nameErrorRow, lang.get("globals.ok"), LabelType.OK);
            }

            nameField.setState(result);
        }
        
        //Verify Classname
        if(field.equals(classnameField.getTextField()))
        {
            // A class name clashes if "scripts." plus the text matches a regular snippet, or the
            // current package plus the text matches an arbitrary one. The clash test is skipped
            // for an empty name only in the sense that "empty" is reported first.
            boolean exists = doesSnippetExist(model, text) || 
            		doesArbitrarySnippetExist(model, text, packageNameField.getText());
            
            boolean validClassName = VerificationHelper.isValidClassName(text);
            
            result = !empty && !exists && validClassName;
            
            if(empty)
            {
                VerificationHelper.refreshErrorLabel(classErrorRow, lang.get("sb.error.class.missing"), LabelType.REQUIRED);
            }

            else if(!validClassName)
            {
                VerificationHelper.refreshErrorLabel(classErrorRow, lang.get("sb.error.class"), LabelType.ERROR);
            }

            else if(exists)
            {
                VerificationHelper.refreshErrorLabel(classErrorRow, lang.get("actor.warning.name"), LabelType.ERROR);
            }

            else
            {
                VerificationHelper.refreshErrorLabel(classErrorRow, lang.get("globals.ok"), LabelType.OK);
            }
        	
        	// matches requires the whole text to fit, so "Scene_3_4" and "Design_7" are rejected
        	// while a generated design name such as "Design_7_7_Foo" passes. An edited
        	// scene-specific snippet is exempt so it can keep its generated name.
        	if(fullDialog)
        	{
        		//Generated scene and design class names are reserved.
        		boolean goodClassName = (model != null && model.isSceneSpecific())
        			|| (!(text.matches("Scene_\\d+_\\d+"))
                    && !(text.matches("Design_\\d+")));

	            result = result && goodClassName;
	            
	            if(!goodClassName)
	            {
	                VerificationHelper.refreshErrorLabel(classErrorRow, lang.get("sb.error.class"), LabelType.ERROR);
	            }
        	}

            classnameField.setState(result);
        }
        
        //Verify PackageName
        if(field.equals(packageNameField.getTextField()))
        {
        	// A package name must be non-empty and pass the package-name check; the snippet-name
        	// test used for the other fields does not apply here.
        	boolean validPackageName = VerificationHelper.isValidPackageName(text);
        	
            result = !empty && validPackageName;
            
            if(empty)
            {
                VerificationHelper.refreshErrorLabel(packageErrorRow, lang.get("sb.error.package.missing"), LabelType.REQUIRED);
            }

            else if(!VerificationHelper.isValidPackageName(text))
            {
                VerificationHelper.refreshErrorLabel(packageErrorRow, lang.get("sb.error.package"), LabelType.ERROR);
            }
            
            else
            {
                VerificationHelper.refreshErrorLabel(packageErrorRow, lang.get("globals.ok"), LabelType.OK);
            }            

            // The class name is then rechecked, because the arbitrary-snippet clash test depends
            // on the package text that just changed.
            packageNameField.setState(result);
            
            //Giving a package name can affect the class name.
            verifyText(classnameField.getTextField(), classnameField.getText());
        }
        
        // The integer test is added to the generic check, and the field's state is updated only
        // when the whole check passes.
        if(field.equals(updateField.getTextField()))
        {
            result = result && VerificationHelper.isInteger(text);
            
            if(result)
            {
                updateField.setState(result);
            }
        }
        
        if(field.equals(drawField.getTextField()))
        {
            result = result && VerificationHelper.isInteger(text);
            
            if(result)
            {
                drawField.setState(result);
            }
        }
        
        //Enable OK only when no field holds bad input.
        boolean ok2 = !nameField.isBadInput() && !classnameField.isBadInput() && !packageNameField.isBadInput() && !updateField.isBadInput() && !drawField.isBadInput();
        // OK requires both this field's result and no field holding bad input, so fixing one field
        // cannot enable OK while another is still wrong.
        okButton.setEnabled(ok2 && result);       
        return result;
    }
    
    /**
     * Uses exact, case-sensitive equality. The edited snippet is skipped so it does not clash with
     * its own name, but scenes and resources are always compared.
     */
    private static boolean doesSnippetNameExist(ISnippet model, String name)
    {	
        for (ISnippet s : Game.getGame().getSnippets())
        {
        	if(model != null)
        	{
        		if(s.equals(model))
	        	{
        			continue;
	        	}
        	}
        	
            if (s.getName().equals(name))
            {
                return true;
            }
        }
        
        for (SceneModel s : Game.getGame().getScenes())
        {
            if (s.getName().equals(name))
            {
                return true;
            }
        }
    	
    	for(Resource r : Game.getGame().getResources().getResources())
    	{
    		if(r.getName().equals(name))
    		{
    			return true;
    		}
    	}
    	    	
    	return false;
    }
    
    /**
     * Compares against stored class names, which carry the "scripts." prefix for regular snippets;
     * the edited snippet is skipped.
     */
    private static boolean doesSnippetExist(ISnippet model, String classname)
    {    	
    	classname = "scripts." + classname;
    	
        for (ISnippet s : Game.getGame().getSnippets())
        {
        	if(model != null)
        	{
        		if(s.equals(model))
	        	{
        			continue;
	        	}
        	}
        	
            if (s.getClassname().equals(classname))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Matches the full qualified name among arbitrary snippets only; for example package "scripts"
     * and class "Foo" are compared as "scripts.Foo".
     */
    private static boolean doesArbitrarySnippetExist(ISnippet model, String classname, String packageName)
    {    	    	
    	String name = packageName + "." + classname;
    	
        for(ISnippet s : Game.getGame().getArbitrarySnippets())
        {
        	if(model != null)
        	{
        		if(s.equals(model))
	        	{
        			continue;
	        	}
        	}
        	
            if ((s.getPackageName() + "." + s.getClassname()).equals(name))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Reads the form, chooses a snippet type and template file, builds the snippet, registers it
     * under the game's next ID, writes the default icon, and then writes either a design file or
     * template-based source. On IOException it logs the error and returns the previous model,
     * which is null for a new snippet.
     */
    @Override
    public Object create()
    {
        try
        {
            Game game = Game.getGame();
            
            int ID = game.getNextSnippetID();
            String className = "scripts." + classnameField.getText().trim();
            String shortClassName = classnameField.getText().trim();
            String packageName = packageNameField.getText().trim();
            ISnippet.SnippetType stype = null;
            boolean isActor = actorMode.isSelected();
            String template = "";
            boolean isDesign = designMode.isSelected();   
            boolean isArbitrary = arbitraryMode.isSelected();
            
            // The short dialog never produces an actor snippet, whatever the hidden type buttons
            // hold.
            if(!fullDialog)
            {
            	isActor = false;
            }
            
            // The type is chosen with arbitrary first, then actor, then scene. Arbitrary snippets
            // keep the class name without the "scripts." prefix, which is why
            // doesArbitrarySnippetExist compares package-qualified names.
            if(isArbitrary)
            {
            	stype = ISnippet.SnippetType.ARBITRARY;
            	className = shortClassName;
            	template = "res/snippet/hx-arbitrary.hx";
            }
            
            else if(isActor)
            {
            	stype = ISnippet.SnippetType.ACTOR;
            	isActor = true;
                template = "res/snippet/hx-actor";            
            }
            
            else
            {
            	stype = ISnippet.SnippetType.SCENE;
            	isActor = false;
                template = "res/snippet/hx-scene";            
            }
            
            // Design mode replaces the template with a design base, picked by the actor flag; the
            // type chosen above is kept.
            if(isDesign)
            {                
                if(isActor)
                {
                	template = "res/snippet/design-base";
                }
                
                else
                {
                	template = "res/snippet/design-base-scene";
                }
            }
            
            int categoryID = -1;
            
            ISnippet s = new ISnippet(
                    ID,
                    nameField.getText().trim(), 
                    className, 
                    categoryID, 
                    descriptionField.getText().trim(), 
                    false, 
                    -1, 
                    SCENE_ID, 
                    stype,
                    !fullDialog,
                    0,
                    isDesign,
                    isArbitrary,
                    packageName);
            
            // parseInt expects the verified integer text; a NumberFormatException is not caught by
            // the IOException handler.
            s.setUpdateOrder(Integer.parseInt(updateField.getText()));
            s.setDrawOrder(Integer.parseInt(drawField.getText()));
            
            // Actor snippets get a built-in variable of type ACTOR under the key
            // Integer.MAX_VALUE, which no ordinary variable ID is expected to take.
            if(isActor)
            {
                IVariable v = new IVariable(
                        Integer.MAX_VALUE,
                        Integer.MAX_VALUE,
                        "actor",
                        "Actor",
                        "",
                        AttributeType.ACTOR,
                        "thisactor",
                        true,
                        "");

                s.getVariables().put(Integer.MAX_VALUE, v);
            }

            game.getSnippetList().put(ID, s);
            
            // Same naming scheme the edit panel reads back: the ID followed by .png in the
            // snippets folder.
            String url = Locations.getPath(new String[] {"snippets"}) + ID + ".png";
            
            ImageIcon icon = Loader.loadIcon("res/snippet/icon.png");
            s.setIcon(icon.getImage());

            byte[] bytes = FileHelper.readImageToByteArray(icon.getImage(), "png");
            FileHelper.writeToGameFile(game, url, bytes);
            
            if(isDesign)
            {                   
            	// The design file is named after the short class name, for example
            	// Design_5_5_Foo.design.
            	String design = Loader.getResourceAsString(template);
            	
                FileHelper.writeToGameFile(game, Locations.getPath(new String[] {"snippets"}) + shortClassName + ".design", design.getBytes());
            }
            
            else
            {            	
            	String sourceCode = Loader.getResourceAsString(template);
            	
            	//Fill in the template placeholders.
                sourceCode = sourceCode.replaceAll("CLASSNAME", shortClassName);
                // Each CLASSNAME and PACKAGENAME placeholder in the template is replaced with the
                // short class name and the package name.
                sourceCode = sourceCode.replaceAll("PACKAGENAME", packageName);

                //Regular scripts go to the snippets folder.
                if(!isArbitrary)
                {
                    // The short class name gives the file name, for example Foo.hx.
                    FileHelper.writeToGameFile(game, Locations.getPath(new String[] {"snippets"}) + shortClassName + ".hx", sourceCode.getBytes());
                }
                
                //Arbitrary script, written to the code folder.
                else
                {
                    // The code folder is created first so the write below has a directory to go
                    // into.
                    new File(Locations.getPath(new String[] {Locations.getGameLocation(game), "code"})).mkdirs();
                    FileHelper.writeToGameFile(game, Locations.getPath(new String[] {"code"}) + shortClassName + ".hx", sourceCode.getBytes());
                }                
            }

            // Stored so getSnippet returns the new snippet and a repeated call returns it on
            // failure.
            model = s;
        }
        
        catch (IOException ex)
        {
            log.error(ex.getMessage(), ex);
        }

        return model;
    }
    
    /**
     * Edit path: it must run only on an edit panel, since it needs the model and the icon chooser,
     * and only after verification, because parseInt expects integer text. Design snippets get
     * their class name rebuilt from the current name; for example ID 4 and name "My Box!" give
     * "scripts.Design_4_4_MyBox".
     */
    public void commitChanges()
    {
        model.setName(nameField.getText().trim());
        model.setDescription(descriptionField.getText().trim());
        model.setPackageName(packageNameField.getText().trim());
        model.setUpdateOrder(Integer.parseInt(updateField.getText()));
        model.setDrawOrder(Integer.parseInt(drawField.getText()));
        model.setIcon(iconChooser.getLogo());
        
        if (model.isDesignMode())
        {
            model.setClassname("scripts." + getDesignModeText());
        }
    }
    
    public ISnippet getSnippet()
    {
        return model;
    }
    
    /**
     * Removes every character that is not an ASCII letter or digit and puts the instance ID twice
     * in front; for example ID 5 and "Jump Pad 2" give "Design_5_5_JumpPad2", and an empty name
     * gives "Design_5_5_".
     */
    private String getDesignModeText()
    {
        String name = nameField.getText().trim();
        name = name.replaceAll("[^a-zA-Z0-9]", "");
        return "Design_" + nextSnippetInstanceID + "_" + nextSnippetInstanceID + "_" + name;
    }
}

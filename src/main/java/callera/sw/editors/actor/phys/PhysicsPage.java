/*
 * A Swing page that edits an actor's physics settings, held partly in a jbox2d BodyDef and partly
 * in the actor's own mode flags. The constructor builds five DialogPanel pages once, filled from
 * the model, and the toolbar buttons swap which page the viewport shows. Edits only mark the
 * owning tab's document dirty: MadeChangeListener does just that, while MyListener also reruns
 * updateAll to enable or disable controls that depend on the body type and rotation choice.
 * Nothing is written back until save copies every control into the BodyDef and the actor. The
 * material dropdown and the friction and bounciness spinners keep each other in sync through a
 * fixed table of preset pairs.
 */
package callera.sw.editors.actor.phys;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.engine.actor.IActorType;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.actor.ActorTab;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.dynamics.BodyDef;

@SuppressWarnings("serial")
public final class PhysicsPage extends JPanel implements ActionListener
{

    private static final LanguagePack lang = LanguagePack.get();
    private static final int PRECISION = 100;
    /**
     * Holds the one page picked from the toolbar; switchToPanel swaps its contents, so the other
     * pages exist but are not in the component tree.
     */
    private final JPanel viewport;
    private DialogPanel general;
    private DialogPanel damping;
    private DialogPanel mass;
    private DialogPanel material;
    private DialogPanel mode;
    private JSlider lDampSlider;
    private JSlider aDampSlider;
    private JSpinner massField;
    private JSpinner inertiaField;
    private JComboBox<String> matChooser;
    private JSpinner frictionField;
    private JSpinner bouncyField;
    private JRadioButton isStationary;
    private JRadioButton isKinematic;
    private JRadioButton isDynamic;
    private JRadioButton gravityAffectedNo;
    private JRadioButton canRotateNo;
    private JRadioButton gravityAffectedYes;
    private JRadioButton canRotateYes;
    private JComboBox<String> physicsMode;
    private JRadioButton autoScaleYes;
    private JRadioButton continuousYes;
    private JRadioButton pauseYes;
    /**
     * Body definition this page edits; read while the pages are built, written only by save, and
     * set to null by dispose.
     */
    private BodyDef model;
    /**
     * Receives the physics mode, auto-scale, continuous and pausable choices when save runs; those
     * values do not live in the BodyDef.
     */
    private final IActorType actor;
    /**
     * Owning editor tab, used to reach the document that gets marked dirty; dispose clears it.
     */
    private ActorTab tab;
    private final JPanel toolbar;

    public PhysicsPage(ActorTab ac, BodyDef model, IActorType actor)
    {
        tab = ac;
        this.model = model;
        this.actor = actor;

        if (!Util.isMacOSX())
        {
            setBackground(Theme.LIGHT_BG_COLOR);
        }
        setLayout(new BorderLayout());
        setBackground(Theme.LIGHT_BG_COLOR);

        // The toolbar is always built but only shown when the capability allows all physics pages;
        // without it the viewport stays on the general page set below.
        toolbar = createToolbar();
        if (AppCapabilities.get().actorAllPhysicsEnabled())
        {
            add(toolbar, BorderLayout.NORTH);
        }
        // Must run before switchToGeneral and updateAll, because building the content panel is
        // what creates the pages and controls those two calls read.
        add(viewport = createContentPanel(), BorderLayout.CENTER);
        add(createBottomBar(), BorderLayout.SOUTH);

        switchToGeneral();
        updateAll();

        // These document listeners are attached last so that filling the mass and inertia spinners
        // during construction does not mark the document dirty.
        UI.getTextFieldForSpinner(massField).getDocument().addDocumentListener(new MadeChangeListener());
        UI.getTextFieldForSpinner(inertiaField).getDocument().addDocumentListener(new MadeChangeListener());
    }

    /**
     * Drops the model and tab and empties the panel; setDirty checks tab for null, so stray events
     * arriving later do nothing.
     */
    public void dispose()
    {
        model = null;
        tab = null;

        removeAll();
        setVisible(false);
    }

    /**
     * Builds a bottom bar with a gear button whose popup is filled by mountMenu; the bar itself
     * receives glue and a 20-pixel strut.
     */
    public JComponent createBottomBar()
    {
        PaintPanel bottomBar = UI.createBlankBottomBar();
        Dimension d = new Dimension(30, 23);
        bottomBar.add(Box.createHorizontalGlue());

        final GroupButton act = new GroupButton(0);
        act.setIcon(MacIcons.GEAR);
        act.setTargetHeight(23);
        act.setMargin(new Insets(0, 0, 0, 0));
        act.setMinimumSize(d);
        act.setPreferredSize(d);
        act.setMaximumSize(d);

        final JPopupMenu popup = new JPopupMenu();
        mountMenu(popup);

        class PopupListener extends MouseAdapter
        {

            @Override
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e)
            {
                // Opens the popup at the button's bottom-left corner, directly below it, on any
                // mouse press.
                popup.show(e.getComponent(), 0, act.getSize().height);
            }
        }
        act.addMouseListener(new PopupListener());
        bottomBar.add(Box.createHorizontalStrut(20));
        return bottomBar;
    }

    public void mountMenu(JComponent editMenu)
    {
    }

    /**
     * Does nothing after dispose or when the tab has no document, so listeners firing at those
     * times are harmless.
     */
    public void setDirty()
    {
        if (tab != null && tab.getDocument() != null)
        {
            tab.getDocument().markAsDirty();
        }
    }

    public CalleraDoc getDocument()
    {
        return tab.getDocument();
    }

    public JPanel createToolbar()
    {
        PaintPanel buttonPanel = UI.createLightButtonPanel1();
        ButtonGroup group = new ButtonGroup();
        // The general button starts selected to match the constructor, which shows the general
        // page first.
        AbstractButton b = UI.addMacPreferencesButton("physics.general", buttonPanel, group, "res/physics/general.png", this);
        b.setSelected(true);

        UI.addMacPreferencesButton("physics.mass", buttonPanel, group, "res/physics/mini-mass.png", this);
        UI.addMacPreferencesButton("physics.material", buttonPanel, group, "res/physics/material.png", this);
        UI.addMacPreferencesButton("physics.damping", buttonPanel, group, "res/physics/damping.png", this);
        UI.addMacPreferencesButton("physics.mode", buttonPanel, group, "res/physics/mode.png", this);
        return buttonPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Compares the action command with the localized text of each toolbar key, so the keys
        // here must match those used in createToolbar; an unmatched command leaves the current
        // page in place.
        if (e.getActionCommand().equals(lang.get("physics.general")))
        {
            switchToGeneral();
        }
        else if (e.getActionCommand().equals(lang.get("physics.mass")))
        {
            switchToMass();
        }
        else if (e.getActionCommand().equals(lang.get("physics.damping")))
        {
            switchToDamping();
        }
        else if (e.getActionCommand().equals(lang.get("physics.material")))
        {
            switchToMaterial();
        }
        else if (e.getActionCommand().equals(lang.get("physics.mode")))
        {
            switchToMode();
        }
    }

    public void switchToGeneral()
    {
        switchToPanel(general);
    }

    public void switchToDamping()
    {
        switchToPanel(damping);
    }

    public void switchToMass()
    {
        switchToPanel(mass);
    }

    public void switchToMaterial()
    {
        switchToPanel(material);
    }

    public void switchToMode()
    {
        switchToPanel(mode);
    }

    /**
     * A fresh scroll pane is made on every switch; revalidate and repaint are needed because
     * removing and adding children does not lay out or redraw the container on its own.
     */
    private void switchToPanel(DialogPanel p)
    {
        viewport.removeAll();
        viewport.add(UI.createScrollPane(p), BorderLayout.CENTER);
        viewport.revalidate();
        viewport.repaint();
    }

    /**
     * The returned panel starts empty; the create calls store each page and its controls in
     * fields, and switchToPanel later places one page inside it.
     */
    public JPanel createContentPanel()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());

        createGeneralPanel();
        createDampingPanel();
        createMaterialPanel();
        createMassPanel();
        createLightweightPanel();

        return panel;
    }

    /**
     * Enables controls from the body-type and rotation radios: dynamic with rotation enables
     * everything; dynamic without rotation disables angular damping and inertia; kinematic keeps
     * only the rotation radios enabled; stationary disables all of them.
     */
    public void updateAll()
    {
        boolean normal = isDynamic.isSelected();
        boolean kinematic = isKinematic.isSelected();
        boolean canRotate = canRotateYes.isSelected();

        lDampSlider.setEnabled(normal);
        aDampSlider.setEnabled(normal && canRotate);
        massField.setEnabled(normal);
        inertiaField.setEnabled(normal && canRotate);
        gravityAffectedYes.setEnabled(normal);
        gravityAffectedNo.setEnabled(normal);
        canRotateYes.setEnabled(normal || kinematic);
        canRotateNo.setEnabled(normal || kinematic);
    }

    /**
     * Used for controls that change which other controls apply, so besides marking the document
     * dirty it reruns updateAll.
     */
    private class MyListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setDirty();
            updateAll();
        }
    }

    /**
     * Only marks the document dirty; it serves controls whose value does not affect whether other
     * controls are enabled.
     */
    private class MadeChangeListener implements ActionListener, ChangeListener, DocumentListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setDirty();
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            setDirty();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            // Zero-length edits are skipped, so only an actual insert or removal of text counts as
            // a change.
            if (e.getLength() > 0)
            {
                setDirty();
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            if (e.getLength() > 0)
            {
                setDirty();
            }
        }

        /**
         * Attribute changes do not alter a plain text field's value, so they are ignored.
         */
        @Override
        public void changedUpdate(DocumentEvent e)
        {
        }
    }

    public DialogPanel createGeneralPanel()
    {
        general = new DialogPanel(Theme.EDITOR_BG_COLOR);
        general.finishBlock();

        JRadioButton[] radio;

        //static state block
        general.startBlock();
        {

            // The three returned buttons are, in order, static, kinematic (labelled normal) and
            // dynamic (labelled weighted); save relies on this order for bodyType 0, 1 and 2.
            radio = general.createCheckbox3("res/physics/stationary.png", lang.get("actor.static"), lang.get("actor.static.info"), new String[]
            {
                lang.get("actor.static.static"), lang.get("actor.static.normal"), lang.get("actor.static.weighted")
            }, model.bodyType);

            isStationary = radio[0];
            isKinematic = radio[1];
            isDynamic = radio[2];

            // A body counts as stationary when bodyType is 0 or isStatic is set, even if bodyType
            // says otherwise; e.g. bodyType 2 with isStatic true selects the static button.
            if (model.bodyType != 0 && !model.isStatic)
            //NON-STATIC BODY
            {
                if (model.bodyType == 1)
                {
                    isKinematic.setSelected(true);
                }
                else
                {
                    isDynamic.setSelected(true);
                }
            }
            else
            //STATIC BODY
            {
                isStationary.setSelected(true);
            }
            // MyListener is used here because switching body type changes which damping, mass,
            // gravity and rotation controls apply.
            radio[0].addActionListener(new MyListener());
            radio[1].addActionListener(new MyListener());
            radio[2].addActionListener(new MyListener());
        }
        general.finishBlock();

        //rotation restriction block
        general.startBlock();
        {
            // The initial value is negated because the model stores fixedRotation; a fixed body
            // shows as unable to rotate, and save negates it back through canRotateNo.
            radio = general.createCheckbox("res/physics/rotate.png", lang.get("actor.rot"), lang.get("actor.rot.info"), !model.fixedRotation);

            canRotateNo = radio[0];
            canRotateYes = radio[1];
            radio[0].addActionListener(new MyListener());
            radio[1].addActionListener(new MyListener());
        }
        general.finishBlock();

        //gravity affected block
        general.startBlock();
        {
            radio = general.createCheckbox("res/physics/gravity.png", lang.get("actor.grav"), lang.get("actor.grav.info"), !model.ignoreGravity);

            gravityAffectedNo = radio[0];
            gravityAffectedYes = radio[1];

            // Gravity uses MadeChangeListener because no other control is enabled or disabled by
            // it.
            radio[0].addActionListener(new MadeChangeListener());
            radio[1].addActionListener(new MadeChangeListener());
        }
        general.finishBlock();

        general.addVerticalGlue();
        return general;
    }

    public DialogPanel createMassPanel()
    {
        mass = new DialogPanel(Theme.EDITOR_BG_COLOR);
        mass.finishBlock();

        mass.startBlock();
        // Raises a stored mass of 0.01 or below to 0.01 before the spinner is built with 0.01 as
        // its minimum; e.g. a mass of 0 becomes 0.01 in the model itself.
        if (model.massData.mass <= 0.01)
        {
            model.massData.mass = 0.01f;
        }
        massField = mass.createSpinner("res/physics/mass.png", lang.get("actor.mass"), lang.get("actor.mass.info"), 0.01f, 1000000f, model.massData.mass, 0.01f, lang.get("kg"));
        mass.finishBlock();

        mass.startBlock();
        if (model.massData.I <= 0.01)
        {
            model.massData.I = 0.01f;
        }
        // Inertia gets the same 0.01 floor as mass; the superscript-two character is passed as the
        // argument filling the unit label.
        inertiaField = mass.createSpinner("res/physics/angular_mass.png", lang.get("actor.inert"), lang.get("actor.inert.info"), 0.01f, 1000000f, model.massData.I, 0.01f, lang.get("kg.m2", new String[]
                {
                    "\u00b2"
                }));
        mass.finishBlock();

        mass.addVerticalGlue();
        return mass;
    }

    public DialogPanel createMaterialPanel()
    {
        material = new DialogPanel(Theme.EDITOR_BG_COLOR);
        material.finishBlock();

        material.startBlock();
        {
            String[] arr = new String[]
            {
                lang.get("actor.material.choose"), lang.get("actor.material.ice"), lang.get("actor.material.wood"), lang.get("actor.material.metal"), lang.get("actor.material.stone"), lang.get("actor.material.plastic"), lang.get("actor.material.rubber"), lang.get("actor.material.dead"), lang.get("actor.material.bouncy"), lang.get("actor.material.custom")
            };
            // The first entry is a prompt and the last is custom; only the eight entries between
            // them have preset values.
            final JComboBox<String> mat = material.createDropdown(new JComboBox<String>(arr), "res/physics/mat_big.png", lang.get("actor.material"), lang.get("actor.material.info"));
            matChooser = mat;
            material.finishBlock();

            material.startBlock();
            frictionField = material.createSpinner("res/physics/friction.png", lang.get("shape.fric"), lang.get("shape.fric.info"), 0.0f, 1.0f, model.friction, 0.01f, "");
            // Rounds to two decimals so that stored floats can equal the preset literals in
            // selectMaterial; e.g. 0.4999 gives round(49.99) = 50, then 0.5. The document listener
            // is attached afterwards, so this rewrite does not mark the document dirty.
            frictionField.setValue((Math.round(model.friction * 100f) / 100.0));
            DialogPanel.getTextField(frictionField).getDocument().addDocumentListener(new MadeChangeListener());
            material.finishBlock();

            material.startBlock();
            bouncyField = material.createSpinner("res/physics/bounciness.png", lang.get("shape.rest"), lang.get("shape.rest.info"), 0.0f, 1.0f, model.restitution, 0.01f, "");
            bouncyField.setValue((Math.round(model.restitution * 100f) / 100.0));
            DialogPanel.getTextField(bouncyField).getDocument().addDocumentListener(new MadeChangeListener());
            material.finishBlock();

            material.addVerticalGlue();

            mat.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Picking the prompt or custom changes nothing; each preset sets friction and
                    // then bounciness, and each spinner's change listener calls selectMaterial, so
                    // the dropdown ends on the preset once both values are set.
                    String m = (String) mat.getSelectedItem();
                    if (m.equals(lang.get("actor.material.choose")))
                    {
                        return;
                    }
                    //Ice
                    else if (m.equals(lang.get("actor.material.ice")))
                    {
                        frictionField.setValue(0.0);
                        bouncyField.setValue(0.0);
                    }
                    //Wood
                    else if (m.equals(lang.get("actor.material.wood")))
                    {
                        frictionField.setValue(0.5);
                        bouncyField.setValue(0.17);
                    }
                    //Metal
                    else if (m.equals(lang.get("actor.material.metal")))
                    {
                        frictionField.setValue(0.13);
                        bouncyField.setValue(0.17);
                    }
                    //Stone
                    else if (m.equals(lang.get("actor.material.stone")))
                    {
                        frictionField.setValue(0.75);
                        bouncyField.setValue(0.05);
                    }
                    //Plastic
                    else if (m.equals(lang.get("actor.material.plastic")))
                    {
                        frictionField.setValue(0.38);
                        bouncyField.setValue(0.09);
                    }
                    //Rubber
                    else if (m.equals(lang.get("actor.material.rubber")))
                    {
                        frictionField.setValue(0.75);
                        bouncyField.setValue(0.95);
                    }
                    //Dead
                    else if (m.equals(lang.get("actor.material.dead")))
                    {
                        frictionField.setValue(1.0);
                        bouncyField.setValue(0.0);
                    }
                    //Bouncy
                    else if (m.equals(lang.get("actor.material.bouncy")))
                    {
                        frictionField.setValue(1.0);
                        bouncyField.setValue(0.95);
                    }
                }
            });

            // Each spinner change re-matches the pair against the presets; e.g. typing friction
            // 0.5 while bounciness is 0.17 selects wood, and any other pair selects custom.
            frictionField.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent evt)
                {
                    JSpinner spinner = (JSpinner) evt.getSource();
                    Double value = (Double) spinner.getValue();
                    selectMaterial(value, (Double) bouncyField.getValue());
                }
            });

            bouncyField.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent evt)
                {
                    JSpinner spinner = (JSpinner) evt.getSource();
                    Double value = (Double) spinner.getValue();
                    selectMaterial((Double) frictionField.getValue(), value);
                }
            });

            // Syncs the dropdown to the loaded values once, before the dirty listener below is
            // attached, so this initial selection does not mark the document dirty.
            selectMaterial((Double) frictionField.getValue(), (Double) bouncyField.getValue());
            mat.addActionListener(new MadeChangeListener());
        }
        return material;
    }

    /**
     * Matching uses exact double equality against the preset literals, which works because the
     * spinners hold values rounded to two decimals or set from those same literals.
     */
    private void selectMaterial(double fric, double bounce)
    {
        if (fric == 0.0 && bounce == 0.0)
        {
            matChooser.setSelectedItem(lang.get("actor.material.ice"));
        }
        else if (fric == 0.5 && bounce == 0.17)
        {
            matChooser.setSelectedItem(lang.get("actor.material.wood"));
        }
        else if (fric == 0.13 && bounce == 0.17)
        {
            matChooser.setSelectedItem(lang.get("actor.material.metal"));
        }
        else if (fric == 0.75 && bounce == 0.05)
        {
            matChooser.setSelectedItem(lang.get("actor.material.stone"));
        }
        else if (fric == 0.38 && bounce == 0.09)
        {
            matChooser.setSelectedItem(lang.get("actor.material.plastic"));
        }
        else if (fric == 0.75 && bounce == 0.95)
        {
            matChooser.setSelectedItem(lang.get("actor.material.rubber"));
        }
        else if (fric == 1.0 && bounce == 0.0)
        {
            matChooser.setSelectedItem(lang.get("actor.material.dead"));
        }
        else if (fric == 1.0 && bounce == 0.95)
        {
            matChooser.setSelectedItem(lang.get("actor.material.bouncy"));
        }
        else
        {
            matChooser.setSelectedItem(lang.get("actor.material.custom"));
        }
    }

    public DialogPanel createDampingPanel()
    {
        damping = new DialogPanel(Theme.EDITOR_BG_COLOR);
        damping.finishBlock();

        damping.startBlock();
        {
            // The slider runs from 0 to 1000, holding damping times 1000; save divides by 1000, so
            // e.g. a linear damping of 0.25 shows as 250 and is saved back as 0.25.
            lDampSlider = damping.createSlider("res/physics/ldamp.png", lang.get("actor.ldamp"), lang.get("actor.ldamp.info"), lang.get("actor.damp.none"), lang.get("actor.damp.full"), 1000, 0, 1000, model.linearDamping * 1000);
            lDampSlider.addChangeListener(new MadeChangeListener());
        }
        damping.finishBlock();

        damping.startBlock();
        {
            aDampSlider = damping.createSlider("res/physics/adamp.png", lang.get("actor.adamp"), lang.get("actor.adamp.info"), lang.get("actor.damp.none"), lang.get("actor.damp.full"), 1000, 0, 1000, model.angularDamping * 1000);
            aDampSlider.addChangeListener(new MadeChangeListener());
        }
        damping.finishBlock();

        damping.addVerticalGlue();

        return damping;
    }

    public JComponent createLightweightPanel()
    {
        mode = new DialogPanel(Theme.EDITOR_BG_COLOR);
        mode.finishBlock();

        JRadioButton[] radio;

        //Mode
        mode.startBlock();
        {
            // The selected index is the stored physics mode, so the order Normal, Simple, Minimal
            // maps to 0, 1 and 2; a stored value outside 0 to 2 would make setSelectedIndex throw.
            physicsMode = new JComboBox<String>(new String[]
            {
                "Normal", "Simple", "Minimal"
            });
            physicsMode.setMinimumSize(new Dimension(150, 20));
            physicsMode.setPreferredSize(new Dimension(150, 20));
            physicsMode.setMaximumSize(new Dimension(150, 20));
            String desc = "Normal: Box2D ----- Simple: Simple Physics (non-rotating boxes) ----- Minimal: No Physics or Updates";
            mode.createDropdown(physicsMode, "res/physics/lightweight.png", "Actor Mode", desc);
            // The listener is attached after the stored index is selected, so loading it does not
            // mark the document dirty. The constructor runs updateAll afterwards.
            physicsMode.setSelectedIndex(actor.getPhysicsMode());
            physicsMode.addActionListener(new MyListener());
        }
        mode.finishBlock();

        mode.startBlock();
        {
            // Only the second, yes button is kept; save reads its selection to set auto-scale, and
            // the continuous and pausable blocks below follow the same pattern.
            radio = mode.createCheckbox("res/physics/autoscale.png", lang.get("actor.autoscale"), lang.get("actor.autoscale.info"), actor.getAutoScale());
            autoScaleYes = radio[1];
            radio[0].addActionListener(new MyListener());
            radio[1].addActionListener(new MyListener());
        }
        mode.finishBlock();

        mode.startBlock();
        {
            radio = mode.createCheckbox("res/physics/continuous.png", lang.get("actor.continuous"), lang.get("actor.continuous.info"), actor.isContinuous());
            continuousYes = radio[1];
            radio[0].addActionListener(new MyListener());
            radio[1].addActionListener(new MyListener());
        }
        mode.finishBlock();

        mode.startBlock();
        {
            radio = mode.createCheckbox("res/physics/pausable.png", lang.get("actor.pausable"), lang.get("actor.pausable.info"), actor.isPausable());
            pauseYes = radio[1];
            radio[0].addActionListener(new MyListener());
            radio[1].addActionListener(new MyListener());
        }
        mode.finishBlock();

        mode.startBlock();
        {
        }
        mode.finishBlock();

        mode.addVerticalGlue();

        return mode;
    }

    /**
     * Copies every control into the model and actor in one pass; it reads fields created by the
     * page builders, so it only works on a page that has been built and not yet disposed.
     */
    public void save()
    {
        int value = lDampSlider.getValue();
        float lDamp = value / 1000.0f;

        value = aDampSlider.getValue();
        float aDamp = value / 1000.0f;

        model.linearDamping = lDamp;
        model.angularDamping = aDamp;

        // The spinner's editor text is parsed so that digits typed but not yet committed are
        // saved; the committed spinner value is passed as the alternative.
        model.massData.mass = Util.parseFloat(UI.getTextFieldForSpinner(massField).getText(), ((Double) massField.getValue()).floatValue());
        model.massData.I = Util.parseFloat(UI.getTextFieldForSpinner(inertiaField).getText(), ((Double) inertiaField.getValue()).floatValue());

        // isStatic is set only for the stationary choice, and bodyType takes 0, 1 or 2 in the same
        // button order used when the general page was built.
        model.isStatic = isStationary.isSelected();

        // 0 = static, 1 = kinematic, 2 = dynamic
        model.bodyType = isStationary.isSelected() ? 0 : isKinematic.isSelected() ? 1 : 2;

        model.ignoreGravity = gravityAffectedNo.isSelected();
        model.fixedRotation = canRotateNo.isSelected();
        // Sleeping is always switched off, whatever the model held before.
        model.allowSleep = false;
        model.isSleeping = false;

        model.restitution = Util.parseFloat(UI.getTextFieldForSpinner(bouncyField).getText(), ((Double) bouncyField.getValue()).floatValue());
        model.friction = Util.parseFloat(UI.getTextFieldForSpinner(frictionField).getText(), ((Double) frictionField.getValue()).floatValue());

        actor.setPhysicsMode(physicsMode.getSelectedIndex());
        actor.setAutoScale(autoScaleYes.isSelected());
        actor.setContinuous(continuousYes.isSelected());
        actor.setPausable(pauseYes.isSelected());
    }

}

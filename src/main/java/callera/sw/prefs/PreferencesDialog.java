/*
 * Hosts four preference pages in one dialog: a toggle-button bar at the top swaps which page fills
 * the central viewport, and the language page is shown first. Saving copies each page's selections
 * into the Session and then persists it with Session.save, while cancelling only clears the
 * general page's pending workspace choice before hiding. display refreshes the workspace chooser
 * before each showing, and hideCurrent lets other code close the dialog without saving.
 */
package callera.sw.prefs;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import callera.sw.Session;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

public class PreferencesDialog extends CalleraDialog
{
    // Constants
    private static final LanguagePack lang = LanguagePack.get();
    // Values
    private static final int WIDTH = 650, HEIGHT = 650;
    /**
     * Holds whichever page is current; each show method replaces its single child.
     */
    private JPanel viewport;
    private LanguagePage langPage;
    private GeneralPage generalPage;
    private EditorsPage editorsPage;
    private ProxyPage proxyPage;

    public PreferencesDialog(JFrame owner)
    {
        this(owner, lang.get("prefs.title"));
    }

    public PreferencesDialog(JFrame owner, String title)
    {
        super(owner, title, WIDTH, HEIGHT, false);

        if (!Util.isMacOSX())
        {
            setBackground(Theme.EDITOR_BG_COLOR);
        }

        add(createContentPanel(), BorderLayout.CENTER);
    }

    private JPanel createButtonBar()
    {
        PaintPanel panel = UI.createButtonPanel(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0
                , 0, 1, 0, Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        ButtonGroup group = new ButtonGroup();
        // All four buttons share one ButtonGroup, so selecting one deselects the rest; the
        // language button starts selected to match the page createContentPanel shows first.
        JToggleButton button = UI.addSimpleMacPreferencesButton("prefs.title.lang", panel, group, "res/prefs/emblem.png", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showLanguagePage();
            }
        });
        button.setSelected(true);
        UI.addSimpleMacPreferencesButton("prefs.title.work", panel, group, "res/prefs/workspace.png", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showGeneralPage();
            }
        });
        UI.addSimpleMacPreferencesButton("prefs.title.editors", panel, group, "res/prefs/editor.png", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showEditorsPage();
            }
        });
        UI.addSimpleMacPreferencesButton("prefs.title.network", panel, group, "res/prefs/proxy.png", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showProxyPage();
            }
        });
        return panel;
    }

    /**
     * Each show method removes the old page and adds the new one; revalidate lays the new page out
     * and repaint clears what the previous page drew, and without them the viewport keeps its
     * stale layout.
     */
    private void showLanguagePage()
    {
        viewport.removeAll();
        viewport.add(langPage, BorderLayout.CENTER);
        viewport.revalidate();
        viewport.repaint();
    }

    private void showGeneralPage()
    {
        viewport.removeAll();
        viewport.add(generalPage, BorderLayout.CENTER);
        viewport.revalidate();
        viewport.repaint();
    }

    private void showEditorsPage()
    {
        viewport.removeAll();
        viewport.add(editorsPage, BorderLayout.CENTER);
        viewport.revalidate();
        viewport.repaint();
    }

    private void showProxyPage()
    {
        viewport.removeAll();
        viewport.add(proxyPage, BorderLayout.CENTER);
        viewport.revalidate();
        viewport.repaint();
    }

    @Override
    public JComponent createContentPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Theme.LIGHT_BG_COLOR);
        panel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));

        // Every page is built before the viewport and button bar, since showLanguagePage below
        // needs both langPage and viewport. initComponents is called here for the general, editors
        // and proxy pages.
        langPage = new LanguagePage(lang.get("prefs.title.lang"), Loader.loadIcon("res/prefs/emblem.png"));
        generalPage = new GeneralPage(lang.get("prefs.title.work"), Loader.loadIcon("res/prefs/workspace.png"));
        generalPage.initComponents();
        editorsPage = new EditorsPage(lang.get("prefs.title.editors"), Loader.loadIcon("res/prefs/editor.png"));
        editorsPage.initComponents();
        proxyPage = new ProxyPage(lang.get("prefs.title.network"), Loader.loadIcon("res/prefs/proxy.png"));
        proxyPage.initComponents();
        viewport = new JPanel(new BorderLayout());
        viewport.setOpaque(false);
        panel.add(viewport, BorderLayout.CENTER);
        panel.add(createButtonBar(), BorderLayout.NORTH);
        showLanguagePage();

        return panel;
    }

    @Override
    public JPanel createButtonPanel()
    {
        // The OK action saves and then hides, so an exception thrown while saving leaves the
        // dialog open.
        GroupButton okButton = new GroupButton(0);
        JButton cancelButton = new GroupButton(0);
        String buttonText = lang.get("globals.savechanges");

        okButton.setAction(new AbstractAction(buttonText)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveSettings();
                setVisible(false);
            }
        });

        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });

        return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[]{okButton, cancelButton},
                0);
    }

    @Override
    public void cancel()
    {
        // Only the pending workspace choice is discarded; this method resets no other page.
        generalPage.clearWorkspaceSelection();

        setVisible(false);
    }

    public void refresh()
    {
        // Refreshes the general page's workspace chooser, passing that page itself as the
        // argument.
        generalPage.refreshWorkspaceChooser(generalPage);
    }

    public void hideCurrent()
    {
        setVisible(false);
    }

    public void display()
    {
        // Refreshing before setVisible means the workspace list is current when the dialog
        // appears.
        refresh();
        setVisible(true);
    }

    /**
     * Writes every page's choices into the Session and persists once with Session.save at the end;
     * the workspace selection is cleared only after it has been applied, so a later cancel or save
     * starts from nothing pending.
     */
    private void saveSettings()
    {
        proxyPage.save();
        // The chooser holds display names, so the name is mapped back to a language code before it
        // is stored under global.locale.
        Session.instance().put("global.locale", LanguagePack.getLanguageCodeFromName(langPage.getLanguageSelection()));
        Session.instance().put("lang.debug", langPage.isLanguageDebugMode());

        Session.instance().put("preview.browser", generalPage.getBrowserSelection());

        // Stored inverted: a true tab layout selection is saved as false, and false as true.
        Session.instance().put("ui.tab.layout", !generalPage.getTabLayoutSelection());
        Session.instance().put("ui.tab.colored", generalPage.getTabColoredSelection());

        Session.instance().setWorkspaceDir(generalPage.getWorkspaceSelection(), true);

        Session.instance().put("ui.import.scale", generalPage.getScaleSelection());
        Session.instance().put("ui.import.resize", generalPage.getResizeSelection());

        generalPage.clearWorkspaceSelection();
        Session.save();
    }
}

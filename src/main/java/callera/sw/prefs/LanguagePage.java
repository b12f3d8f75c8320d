/*
 * Builds the language preferences page: one combo box lists the installed languages, gathered from
 * the subdirectories of two language folders and sorted with English first, and a second combo
 * switches between normal and debug language mode. Changing either combo fires an APPLY button
 * event on the owning page, and the dialog later reads the choices through getLanguageSelection
 * and isLanguageDebugMode. updatePacks fetches a locale list and one zip per locale into the
 * language root, then unpacks them on a background worker once all downloads finish.
 */
package callera.sw.prefs;

import com.jidesoft.dialog.AbstractDialogPage;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.MultiFileDownloader;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;

public class LanguagePage extends BaseOptionPage
{
    private static final Logger log = Logger.getLogger(LanguagePage.class);
    private static final LanguagePack lang = LanguagePack.get();

    /**
     * Orders names so the English display language sorts before everything else; other names use
     * natural String order through CompareToBuilder. For example "English" vs "German" gives -1,
     * while "German" vs "French" is positive. Only the exact display language matches, so a name
     * carrying a country suffix sorts alphabetically.
     */
    public static final Comparator<String> englishFirstComparator = new Comparator<String>()
    {
        @Override
        public int compare(String string1, String string2)
        {
            if (Locale.ENGLISH.getDisplayLanguage().equals(string1) &&
                    Locale.ENGLISH.getDisplayLanguage().equals(string2))
            {
                return 0;
            }

            if (Locale.ENGLISH.getDisplayLanguage().equals(string1))
            {
                return -1;
            }

            if (Locale.ENGLISH.getDisplayLanguage().equals(string2))
            {
                return 1;
            }

            return new CompareToBuilder().append(string1, string2).toComparison();
        }
    };

    /**
     * Both are created by createLanguagePage, so getLanguageSelection and isLanguageDebugMode may
     * only be called after initComponents has built the page.
     */
    private JComboBox<String> languageChooser, languageModeChooser;

    private final boolean updateLanguagePack = false;

    public LanguagePage(String name, Icon icon)
    {
        super(name, icon);
    }

    @Override
    public void initComponents()
    {
        super.initComponents();
        add(createLanguagePage(this), BorderLayout.CENTER);
    }

    /**
     * The page argument is the page whose APPLY event both combo listeners fire.
     */
    private JPanel createLanguagePage(AbstractDialogPage page)
    {
        final DialogPanel languageChooserPanel = new DialogPanel(Theme.LIGHT_BG_COLOR);

        languageChooserPanel.addHeader(lang.get("prefs.lang.choose"));
        Collection<String> languages = getLanguages();
        languageChooser = new JComboBox<>(languages.toArray(new String[languages.size()]));
        languageChooser.setBackground(Theme.INPUT_COLOR);
        // Preselects the current language by display name; on a non-editable JComboBox a name
        // missing from the list leaves the first item, English, selected.
        languageChooser.setSelectedItem(lang.getLanguageName());

        // Registered after preselection so the initial setSelectedItem does not fire APPLY. Swing
        // calls itemStateChanged for both the deselected and the selected item, so one change
        // fires the event twice.
        languageChooser.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                page.fireButtonEvent(3301, "APPLY");
            }
        });

        languageChooserPanel.addGenericRow(languageChooser);
        languageChooserPanel.finishBlock();

        languageChooserPanel.startBlock();
        languageChooserPanel.addHeader(lang.get("prefs.lang.debug.title"));

        // Item order matters: index 0 is normal and index 1 is debug, matching the index chosen
        // from the session flag below and the test in isLanguageDebugMode.
        languageModeChooser = new JComboBox<String>(new String[]{lang.get("prefs.lang.debug.normal"), lang.get
                ("prefs.lang.debug.debug")});
        languageModeChooser.setBackground(Theme.INPUT_COLOR);
        languageModeChooser.setSelectedIndex(Session.instance().isLanguageDebugMode() ? 1 : 0);

        languageModeChooser.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                page.fireButtonEvent(3301, "APPLY");
            }
        });

        languageChooserPanel.addGenericRow(languageModeChooser);
        JLabel l = new JLabel(HTML.wrap(lang.get("prefs.lang.debug.info")));
        l.setForeground(Theme.TEXT_COLOR.darker());

        languageChooserPanel.addGenericRow("", l);
        languageChooserPanel.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
        languageChooserPanel.finishBlock();

        languageChooserPanel.startBlock();
        languageChooserPanel.finishBlock();

        languageChooserPanel.addFinalRow(new JLabel());

        return languageChooserPanel;
    }

    public String getLanguageSelection()
    {
        // Returns a display name, not a code; PreferencesDialog maps it to a code before saving.
        return (String) languageChooser.getSelectedItem();
    }

    public boolean isLanguageDebugMode()
    {
        return languageModeChooser.getSelectedIndex() == 1;
    }

    /**
     * Collects one display name per subdirectory of the language root and of LANG_FOLDER, turning
     * each directory name into a Locale. The TreeSet drops names that compare equal, so a language
     * present in both folders appears once, and English is always added even when no folder holds
     * it.
     */
    private static SortedSet<String> getLanguages()
    {
        SortedSet<String> languages = new TreeSet<>(englishFirstComparator);

        List<File> both = new ArrayList<>();
        both.addAll(FileHelper.listDirs(new File(Locations.getLanguageRoot())));
        both.addAll(FileHelper.listDirs(new File(Locations.LANG_FOLDER)));

        for (File langDir : both)
        {
            String langName = LanguagePack.getLocaleByLanguageAndCountryCode(langDir.getName()).getDisplayName();
            log.debug("Found " + langName + " in " + langDir);
            languages.add(langName);
        }

        languages.add(Locale.ENGLISH.getDisplayName());// Add english as default

        return languages;
    }

    /**
     * The language root string must end with a path separator, because file names are appended to
     * it directly, as in root + code + ".zip".
     */
    private static void updatePacks()
    {
        try
        {
            String langLocation = Locations.getLanguageRoot();
            File langDir = new File(langLocation);
            langDir.mkdirs();
            FileHelper.makeFileWritable(langDir);

            // Get locales
            String languageList = FileHelper.downloadFileToString("http://www.gamekit.example/translate/getLanguageList");

            // An empty response means the list could not be fetched; nothing in the language root
            // has been written yet.
            if (languageList.isEmpty())
            {
                MessageDialog.showErrorDialog("Failed to load language list.", "");
                return;
            }

            // The list is parsed from a temporary file first and copied to locales.txt only after
            // it yields at least one entry, so a broken download never replaces the saved list.
            FileHelper.writeStringToFile(langLocation + "locales-temp.txt", languageList);

            HashMap<String, Object> locales = new HashMap<>();
            Loader.readLocalDictionary(new File(langLocation + "locales-temp.txt").getAbsolutePath(), locales, "UTF-8");

            if (locales.isEmpty())
            {
                MessageDialog.showErrorDialog("Failed to read locales.", "");
                return;
            }

            FileHelper.writeStringToFile(langLocation + "locales.txt", languageList);
            // English is dropped because getLanguages always lists it, so no pack is downloaded
            // for it.
            locales.remove("en");

            ArrayList<MultiFileDownloader.FileToDownload> files = new ArrayList<>();
            for (Map.Entry<String, Object> entry : locales.entrySet())
            {
                String code = entry.getKey();
                // One download per code; the entry value is cast to String for the progress text,
                // and the archive is saved in the root as code.zip.
                files.add(new MultiFileDownloader.FileToDownload("http://www.gamekit.example/translate/exportLanguagePackByCode/" + code, lang.get("prefs.lang.update.progress", new String[]{(String) entry.getValue()}), langLocation + code + ".zip"));
            }

            SW.get().getApp().getPreferencesDialog().hideCurrent();

            // Runs after MultiFileDownloader finishes. Extraction happens on a background worker,
            // and done shows whether it succeeded.
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    SW.get().getApp().getTaskManager().run(new CalleraWorker()
                    {
                        @Override
                        public Integer doInBackground()
                        {
                            SW.get().getApp().getTaskManager().showProgress(lang.get("prefs.lang.update.progress3"));
                            boolean unpacked = true;
                            // Iterates the same map the downloads came from, so each code finds
                            // its own zip. The &= keeps the loop going after a failed unzip, so
                            // every archive is still tried and deleted, and a single failure makes
                            // the result 1.
                            for (String code : locales.keySet())
                            {
                                new File(langLocation + code).mkdirs();
                                unpacked &= FileHelper.unzip(new File(langLocation + code + ".zip"), new File(langLocation + code));
                                FileHelper.delete(new File(langLocation + code + ".zip"));
                            }
                            return unpacked ? 0 : 1;
                        }

                        @Override
                        public void done(boolean status)
                        {
                            super.done(status);
                            SW.get().getApp().getTaskManager().hideProgress();
                            if (status)
                                MessageDialog.showGenericDialog(lang.get("globals.success"), lang.get("prefs.lang.update.success"));
                            else
                                MessageDialog.showErrorDialog("Failed to install languages.", "");
                        }
                    });
                }
            };
            MultiFileDownloader.downloadFiles(lang.get("prefs.lang.update.progress2"), files, r);
        }
        catch (IOException e)
        {
            // IO failures are only logged; no dialog is shown.
            log.error(e.getMessage(), e);
        }
    }
}

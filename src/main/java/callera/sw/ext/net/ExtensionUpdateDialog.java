/*
 * Asks the user to confirm installing a set of extension updates and shows what changed in each
 * one. The constructor first builds an HTML change list. For every dependency it lists the
 * changelog entries from the requested version down to, but not including, the version already
 * installed. It then stores the repository and dependency set and shows the dialog. The OK button
 * records YES before closing, so getResult reports YES only when OK was pressed and CANCEL
 * otherwise.
 */
package callera.sw.ext.net;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.ExtensionWrapper;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.thirdparty.misc.Version;

public class ExtensionUpdateDialog extends MessageDialogWithTextArea
{
    ExtensionRepository repo;
    ExtensionDependencyManager.DependencySet toUpdate;

    /**
     * Starts as CANCEL, so closing the dialog by any route other than the OK button reports
     * CANCEL.
     */
    UI.Choice result = UI.Choice.CANCEL;

    public ExtensionUpdateDialog(ExtensionRepository repo, ExtensionDependencyManager.DependencySet toUpdate)
    {
        // The message is built by a static method because it runs inside the super call, before
        // any instance field is assigned.
        super("Update Extension", "Would you like to install the following extensions?", "", buildChangeMessage(repo, toUpdate), true);
        this.repo = repo;
        this.toUpdate = toUpdate;

        // The dialog is shown from inside the constructor, after both fields have been set.
        setVisible(true);
    }

    static String buildChangeMessage(ExtensionRepository repo, ExtensionDependencyManager.DependencySet toUpdate)
    {
        StringBuilder currChangeSet = new StringBuilder();
        StringBuilder changeMsg = new StringBuilder();

        for (ExtensionDependency dep : toUpdate.getAllDependencies())
        {
            NetExtension next = repo.allExtensions.get(dep.type.toExtensionType()).get(dep.id);

            // Stays null for dependency types other than ENGINE and TOOLSET, or when the extension
            // is not installed; then every version up to the target is listed.
            Version installed = null;
            switch (dep.type)
            {
                case ENGINE:
                    EngineExtension ee = SW.get().getEngineExtensionManager().getExtensions().get(dep.id);
                    if (ee != null)
                        installed = ee.getVersion();
                    break;
                case TOOLSET:
                    ExtensionWrapper te = SW.get().getExtensionManager().getExtensions().get(dep.id);
                    if (te != null)
                        installed = te.getManifest().version;
                    break;
                default:
                    break;
            }

            final List<ExtensionRepository.ExtensionVersion> versions = repo.loadVersions(next);
            // The loop below expects newest first: it skips versions above the target and stops at
            // the first version at or below the installed one.
            Collections.reverse(versions);
            currChangeSet.append(new HTML(next.getSimpleName()).center().bold()).append("<br>");

            for (ExtensionRepository.ExtensionVersion version : versions)
            {
                // Example: target 1.4, installed 1.1, versions 1.5, 1.4, 1.3, 1.2, 1.1 lists 1.4,
                // 1.3 and 1.2; 1.5 is skipped and 1.1 ends the loop.
                if (version.version.compareTo(dep.version) > 0)
                    continue;

                if (installed != null && version.version.compareTo(installed) <= 0)
                    break;

                // The first line of a version's changes gets a "- " prefix, and each later line
                // gets "--- " as a sub-item.
                String[] changeStrings = version.changes.split("\n");

                currChangeSet.append(new HTML("Version " + version.version).spanStyle("font-size:10px").bold()).append("<br>");
                currChangeSet.append(new HTML("- " + changeStrings[0]).spanStyle("font-size:10px").toString()).append("<br>");

                if (changeStrings.length > 1)
                    for (int i = 1; i < changeStrings.length; i++)
                        currChangeSet.append(new HTML("--- " + changeStrings[i]).spanStyle("font-size:10px").toString()).append("<br>");

                currChangeSet.append("<br>");
            }
            changeMsg.append(new HTML(currChangeSet.toString()).fontFace("arial")).append("<hr>").append("<br>");
            // Cleared so the next dependency's block starts empty.
            currChangeSet.setLength(0);
        }
        return new HTML(changeMsg.toString()).wrap();
    }

    @Override
    public JPanel createButtonPanel()
    {
        GroupButton okButton = new GroupButton(0);
        GroupButton cancelButton = new GroupButton(0);

        okButton.setAction(new AbstractAction(lang.get("globals.ok"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Set before cancel() so the choice is already recorded when the dialog closes.
                result = UI.Choice.YES;

                cancel();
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

        return ButtonBarFactory.createButtonBar(this, new JButton[] { okButton, cancelButton }, 1);
    }

    public UI.Choice getResult()
    {
        return result;
    }
}

/*
 * A form listing every wizard step title, each placed after a status icon: a check for steps
 * before the current one, a highlighted icon and bold title for the current step, and an empty
 * icon for later steps. The current step is found by asking the navigator about each title. An
 * icon that fails to load is skipped, leaving the title alone.
 */
package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.wizards.StartupWizard;
import com.talnoro.poc.client.util.debug.Logger;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class WizardStepList extends Form {

    private StartupWizard         model;
    private WizardScreen          navigator;

    static {
        // Loading the class obtains the "Gen" logger.
        Logger.getLogger("Gen");
    }

    public WizardStepList(WizardScreen newNavigator, StartupWizard newModel) {
        super(newModel.getWizardTitle());
        model = newModel;
        navigator = newNavigator;
        buildItems();
    }

    private void buildItems() {
        // Steps before the current one are shown as done, later ones as empty
        boolean reachedCurrent = true;
        for (int i = 0; i < model.getStepCount(); ++i) {
            StringItem item = new StringItem(null, model.getTitle(i));
            // The newline-after layout puts each icon and its title on their own row.
            item.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_NEWLINE_AFTER);

            if (navigator.isCurrentStep(model.getTitle(i))) {
                // Only the style changes; the face and size of the item's font are kept.
                item.setFont(Font.getFont(item.getFont().getFace(), Font.STYLE_BOLD, item.getFont().getSize()));
                try {
                    append(new ImageItem(null, Image.createImage("/icons/current.png"), ImageItem.LAYOUT_2, ""));
                } catch (Exception e) {
                }
                reachedCurrent = false;
            } else if (reachedCurrent) {
                try {
                    append(new ImageItem(null, Image.createImage("/icons/check.png"), ImageItem.LAYOUT_2, ""));
                } catch (Exception e) {
                }
            } else {
                try {
                    append(new ImageItem(null, Image.createImage("/icons/empty.png"), ImageItem.LAYOUT_2, ""));
                } catch (Exception e) {
                }
            }
            // The title is appended after its icon so the icon comes first.
            append(item);
        }
    }
}

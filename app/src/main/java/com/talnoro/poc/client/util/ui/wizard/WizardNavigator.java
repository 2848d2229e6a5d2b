/*
 * A wizard screen that shows the step list and moves through the steps. Next pushes the page for
 * the current index, and that page reports back through completeStep. A completed step advances
 * the index and pops back to the list. Finishing the last step clears all screens and shows the
 * model's finish alert, or the callback's default alert when there is none. The index starts at
 * the model's current step and is read by isCurrentStep to mark the list.
 */
package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.wizards.StartupWizard;
import com.talnoro.poc.client.util.ui.Navigable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class WizardNavigator extends WizardScreen {

    private int             index;
    private Navigable       callback;
    private StartupWizard   model;

    public static final Command  nextCommand = new Command("Next", Command.OK, 1);

    public WizardNavigator(MIDlet midlet, StartupWizard newModel, Navigable callback) {
    	super(midlet, newModel, callback);
    	this.callback  = callback;
        model = newModel;
        index = newModel.getCurrentStep();
    }

    protected final void refreshScreen() {
    	// The list is rebuilt on each refresh so its icons follow the current index.
    	displayable = new WizardStepList(this, model);
    }

    protected final Command[] createCommands() {
        return new Command[]{nextCommand, MidletScreen.backCommand};
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == nextCommand) {
            WizardPage page = model.getScreen(index);
            // The page receives this navigator so it can call completeStep when the user is done.
            page.setNavigator(this);
            ScreenManager.peekInstance().pushScreen(page);
            model.showStep(index);
        } else if (command == MidletScreen.backCommand) {
            goBack();
        }
    }

    public final void completeStep(boolean completed) {
        model.finishStep(index, completed);

        // An uncompleted step keeps the same index, so pressing Next reopens the same page.
        if (completed) {
            index++;
            // With 3 steps, completing index 2 makes the index 3, which equals the count, so the
            // wizard finishes instead of popping.
            if (index == model.getStepCount()) {
                finishWizard();
                return;
            }
        }
        ScreenManager.peekInstance().popScreen();
    }

    private void finishWizard() {
        ScreenManager screens = ScreenManager.peekInstance();
        screens.clearScreens();
        if (model.createFinishAlert() != null) {
            screens.pushScreen(callback, model.createFinishAlert());
        } else {
            callback.showDefaultAlert();
        }
    }

    public final boolean isCurrentStep(String stepName) {
        // Steps are matched by title, so any step whose title equals the current one counts as
        // current.
        return model.getTitle(index).equals(stepName);
    }
}

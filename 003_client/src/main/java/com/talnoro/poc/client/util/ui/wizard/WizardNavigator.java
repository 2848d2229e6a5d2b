package com.talnoro.poc.client.util.ui.wizard;

import com.talnoro.poc.client.ui.Alerts;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.wizards.WizardModel;
import com.talnoro.poc.client.util.ui.AlertCallback;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class WizardNavigator extends Alerts {

    private int             index;
    private AlertCallback   callback;
    private WizardModel     model;

    public static final Command  nextCommand = new Command("Next", Command.OK, 1);

    public WizardNavigator(MIDlet midlet, WizardModel newModel, AlertCallback callback) {
    	super(midlet, "start-wizard");
    	this.callback  = callback;
        model = newModel;
        index = newModel.getStartIndex();
    }

    protected final void buildForm() {
    	form = new WizardStepList(this, model);
    }

    protected final Command[] getCommands() {
        return new Command[]{nextCommand, Alerts.backCommand};
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == nextCommand) {
            // The page needs this navigator to report back through completeStep.
            WizardPage page = model.getPage(index);
            page.setNavigator(this);
            ScreenManager.getInstance().show(page);
            model.onStepShown(index);
        } else if (command == Alerts.backCommand) {
            back();
        }
    }

    /**
     * Only a completed step advances the index. With 3 steps, completing index 2 makes index 3,
     * which finishes the wizard instead of returning to the previous screen.
     */
    public final void completeStep(boolean completed) {
        model.setStepCompleted(index, completed);

        if (completed) {
            index++;
            if (index == model.getStepCount()) {
                finishWizard();
                return;
            }
        }
        ScreenManager.getInstance().showPrevious();
    }

    private void finishWizard() {
        ScreenManager screens = ScreenManager.getInstance();
        // Screen history is cleared so that going back cannot return into the wizard.
        screens.reset();
        if (model.getFinishScreen() != null) {
            screens.showWithCallback(callback, model.getFinishScreen());
        } else {
            // Without a finish screen, the callback starts directly.
            callback.onStart();
        }
    }

    public final boolean isCurrentStep(String stepName) {
        // Steps are matched by name, not by position.
        return model.getStepName(index).equals(stepName);
    }
}

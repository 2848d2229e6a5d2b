/*
 * Wizard step that lets the user pick a monthly download limit in megabytes and stores it in
 * settings under monDatTransLimit. The stored value 100000 stands for the Unlimited choice, and it
 * is translated both when the screen loads and when the choice is saved.
 */
package com.talnoro.poc.client.ui.wizards;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class DownloadLimitScreen extends WizardPage implements CommandListener {

	private static final String[] limitOptions = 
	{"50", "100", "200", "300", "500", "Unlimited"};

	private static Command[] commands = new Command[] {MidletScreen.okCommand, MidletScreen.closeCommand};

	private ChoiceGroup limitChoice;

	public DownloadLimitScreen(MIDlet dlet) {
		super(dlet, "Set Download Limit");
		Form form = new Form("Set Download Limit");

		// form items
		limitChoice = new ChoiceGroup("Monthly Download Limit (MB):",
				ChoiceGroup.EXCLUSIVE);
		for (int i = 0; i < limitOptions.length; i++) {
			limitChoice.append(limitOptions[i], null);
		}
		form.append(limitChoice);

		displayable = form;
	}

	protected void refreshScreen() {
		String limit = Settings.getString("monDatTransLimit");
		if("100000".equals(limit)) {
			limit = "Unlimited";
		}
		// Selects the option whose text equals the stored value; a value such as 150 matches none
		// and leaves the group's current selection as it is.
		for(int i = 0; i < limitOptions.length; i++) {
			if(limitChoice.getString(i).equals(limit)) {
				limitChoice.setSelectedIndex(i, true);
			}
		}
	}

	protected Command[] createCommands() {
		return commands;
	}

	public void commandAction(Command command, Displayable screen) {
		handleCommand(command);
		if (command == MidletScreen.okCommand) {
			// An exclusive group that has entries always has exactly one selected, so this index
			// is valid.
			String newLimit = limitChoice.getString(limitChoice.getSelectedIndex());
			if(newLimit.equals("Unlimited")) {
				newLimit = "100000";
			}

			try {
				Settings.setProperty("monDatTransLimit", newLimit);
				Settings.save();
			}
			catch (IOException e) {
				// A failed save is only logged, and the step still completes.
				logger.logWithThrowable("setts save err - in startup", e);
			}

			getNavigator().completeStep(true);
		}
	}

	public boolean canFinish() {
		return true;
	}

}

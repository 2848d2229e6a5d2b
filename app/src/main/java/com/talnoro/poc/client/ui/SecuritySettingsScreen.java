/*
 * Tells the user which permissions to grant before restarting, and offers to continue anyway, see
 * details or quit. The constructor records whatever is on screen at that moment, so that
 * continuing and the permissions view can return to it. Continuing restarts startup on a new
 * thread.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class SecuritySettingsScreen extends MidletScreen implements CommandListener {

	private final static String[] permissionLabels = new String[] {
		"Read user data",
		"Edit user data",
		"Network accesss"
	};

	private Displayable previousScreen;

	public SecuritySettingsScreen(MIDlet dlet) {
		super(dlet, "Security Settings");
		// Captured before this screen is shown, so it is the screen that was active when this one
		// was built.
		previousScreen = Display.getDisplay(dlet).getCurrent();

		// Never added to the form; it only supplies a one-line height for the two spacers.
		StringItem si = new StringItem(null, "Dummy");
		Form form = new Form("Application Permision");

		form.append("Change Application security settings to allow:\n");
		form.append(new Spacer(0, si.getMinimumHeight()));
		for(int i = 0; i < permissionLabels.length; i++) {
			form.append(" - " + permissionLabels[i] + "\n");
		}
		form.append(new Spacer(0, si.getMinimumHeight()));
		form.append("then restart the application");

		super.displayable = form;
	}

	public void commandAction(Command c, Displayable d) {
		// Runs for every command before the specific handling below.
		handleCommand(c);

		MboxMIDlet sMid = (MboxMIDlet)getMidlet();
		if(c == skipCommand) {
			setDisplayable(previousScreen);
			restartInBackground(sMid);
		}
		else if(c == detailsCommand) {
			PermissionsController permission = new PermissionsController(sMid, previousScreen);
			permission.showPermissionsForm();
		}
		else if(c == closeCommand) {
			MboxMIDlet.getInstance().exitApp();
		}
	}

	/**
	 * Runs continueStart on a new thread so that commandAction returns to the UI event thread at
	 * once.
	 */
	public static void restartInBackground(final MboxMIDlet mid) {
		Thread thread = new Thread(new Runnable() {
			private final MboxMIDlet midlet = mid;
			public void run() {
				midlet.continueStart();
			}
		});
		thread.start();
	}

	protected void refreshScreen() {
	}

	protected Command[] createCommands() {
		Command[] commands = new Command[3];
		commands[0] = skipCommand;
		commands[1] = detailsCommand;
		commands[2] = closeCommand;
		return commands;
	} 

}

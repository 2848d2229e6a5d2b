/*
 * Wizard step that collects a user name, password and email, checks them locally, then registers
 * with the server on a background thread while a progress display is shown. A reply starting with
 * OK stores the credentials in settings and completes the step. Error replies and thrown
 * exceptions are turned into an alert title and reason, which are handed to finishProgress.
 */
package com.talnoro.poc.client.ui.wizards;

import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class RegisterScreen extends WizardPage implements CommandListener {

	private static final Command REGISTER_COMMAND = new Command("Register", Command.OK, 1);

	private static Command[] commands = new Command[] {REGISTER_COMMAND, closeCommand};
	TextField userNameField;
	TextField passwordField;
	TextField emailField;

	public RegisterScreen(MIDlet dlet) {
		super(dlet, "Register");
		Form form = new Form("Register");

		// form items
		StringItem regLabel = new StringItem(null, "Please register", Item.PLAIN);
		regLabel.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(regLabel);

		// The name and password accept at most 16 characters and the email at most 64.
		userNameField = new TextField("User name", "", 16, TextField.ANY | TextField.NON_PREDICTIVE);
		userNameField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(userNameField);

		passwordField = new TextField("Password", "", 16, TextField.ANY | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
		passwordField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(passwordField);

		emailField = new TextField("Email", "", 64, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
		emailField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(emailField);

		displayable = form;
	}

	protected void refreshScreen() {
	}

	protected Command[] createCommands() {
		return commands;
	}

	public void commandAction(Command command, Displayable screen) {
		handleCommand(command);
		if (command == REGISTER_COMMAND) {
			// The name and email are trimmed before checking, while the password is used exactly
			// as typed.
			final String userNamne = userNameField.getString().trim();
			final String passWord = passwordField.getString();
			final String email = emailField.getString().trim();

			if(!validateInput(userNamne, passWord, email)) {
				return;
			}

			// registration
			showProgress("Registration", "Registration in progress");
			Thread regThread = new Thread(new Runnable() {
				public void run() {
					// The fields are read again here, so the thread uses their contents at the
					// moment it runs.
					final String userNamne = userNameField.getString().trim();
					final String passWord = passwordField.getString();
					final String email = emailField.getString().trim();
					Vector errFields = null;
					String title = null;
					String reason = null;

					// Builds the query from the name, the deviceName setting, the email and the
					// registration setting; the password is passed separately to postString.
					String message = RequestUrls.createUserQuery(userNamne,
							Settings.getString("deviceName"),
							email, Settings.getString("registration"));

					Alert alert = null;
					ServerConnection conn = CommunicationFactory.create();
					try {
						String s = conn.postString(message, passWord);
						if(s.startsWith("OK")) {
							// Credentials are saved only after the server accepts them, so a
							// rejected attempt leaves these settings unchanged.
							Settings.setProperty("userId", userNameField.getString().trim());
							Settings.setProperty("userPw", passwordField.getString());
							Settings.save();
							getNavigator().completeStep(true);
							return;
						}
						else if(s.startsWith("Error")) {
							// The reply is split on newlines, with the second line becoming the
							// title and the third the reason; for example, Error, Taken, Name in
							// use gives the title Taken and the reason Name in use. A reply with
							// only one line sets neither, so no alert is built below.
							errFields = GeneralUtils.split(s, '\n', true, true);
							if(errFields.size() > 1) {
								title = (String)errFields.elementAt(1);
							}
							if(errFields.size() > 2) {
								reason = (String)errFields.elementAt(2);
							}
						}
						else {
							// Any reply that starts with neither OK nor Error is reported as a
							// connection failure.
							title = "Error: ";
							reason = "failed connecting to clipwave, check your connection.";
						}

					} 
					catch (IOException e) {
						title = "No connection";
						reason = "Try to register later";
						alert = new Alert(null, title + "\n" + reason, null, AlertType.ERROR);
						alert.setTimeout(5000);
						finishProgress(alert);
						return;
					}
					catch (SecurityException e) {
						title = "No permissions";
						reason = "Clipwave needs permission to acess the internet";
						alert = new Alert(null, title + "\n" + reason, null, AlertType.ERROR);
						alert.setTimeout(5000);
						finishProgress(alert);
						return;
					}
					catch (Throwable e) {
						title = "Error";
						reason = "failed connecting to clipwave, check your connection.";
						alert = new Alert(null, title + "\n" + reason, null, AlertType.ERROR);
						alert.setTimeout(5000);
						finishProgress(alert);
						return;
					}

					// Reached only for server replies that were not OK.
					if(title != null || reason != null) {
						alert = new Alert(null, title + "\n" + reason, null, AlertType.ERROR);
						alert.setTimeout(5000);
						finishProgress(alert);
					}
				}
			});
			regThread.start();
		}
	}

	/**
	 * Checks name, password and email in that order and alerts on the first failure; with the
	 * field limit, a password must be 6 to 16 characters, so 5 characters fails.
	 */
	private boolean validateInput(String userNamne, String passWord, String email) {
		if(userNamne == null || userNamne.equals("")) {
			showErrorAlert("Please enter your Clipwave user name", 5000);
			return false;
		}
		if(passWord == null || passWord.length() < 6) {
			showErrorAlert("Password must be at least 6 characters long", 5000);
			return false;
		}
		if(email == null || email.equals("")) {
			showErrorAlert("Please enter your email", 5000);
			return false;
		}

		return true;
	}

	public boolean canFinish() {
		return true;
	}

}

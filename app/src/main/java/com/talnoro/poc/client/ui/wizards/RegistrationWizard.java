/*
 * Collects a user name and password on a form, checks them locally, then verifies them with the
 * server on a background thread. The constructor builds the form and stores it as the page's
 * displayable. For every command, commandAction first runs the inherited handling; on OK it
 * validates the fields and starts a thread that posts the password to a URL built from the user
 * name. An "OK" reply saves both values to Settings and completes the wizard step, while other
 * replies or exceptions produce an error alert that is handed to finishProgress.
 */
package com.talnoro.poc.client.ui.wizards;

import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.wizard.WizardScreen;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;

import java.io.IOException;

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

/**
 * The registration wizard
 * 
 */
public final class RegistrationWizard extends WizardPage implements CommandListener {

    /**
     * Shared by all instances and returned as is by createCommands, so this page offers only OK
     * and Close.
     */
    private static Command[] commands = { MidletScreen.okCommand, MidletScreen.closeCommand };

    TextField userNameField;

    TextField passwordField;

    static Logger getUiLog() {
        return MidletScreen.logger;
    }

    static Logger getVerifyLog() {
        return MidletScreen.logger;
    }

    static WizardScreen wizardOf(RegistrationWizard wizard) {
        return wizard.getNavigator();
    }

    public RegistrationWizard(MIDlet midlet) {
        super(midlet, "User Details");
        Form f = new Form("User Details");
        StringItem tip = new StringItem(null, "Registration details from the site", Item.PLAIN);
        tip.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
        f.append(tip);

        // Both fields accept at most 16 characters; the password field also has SENSITIVE, which
        // in MIDP asks the device not to store or predict its contents.
        userNameField = new TextField("User name", "", 16, TextField.NON_PREDICTIVE);
        userNameField.setLayout(TextField.LAYOUT_NEWLINE_AFTER);
        f.append(userNameField);
        passwordField = new TextField("Password", "", 16, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        passwordField.setLayout(TextField.LAYOUT_NEWLINE_AFTER);
        f.append(passwordField);
        displayable = f;
    }

    protected Command[] createCommands() {
        return commands;
    }

    protected void refreshScreen() {
        // nothing to do
    }

    public void commandAction(Command c, Displayable d) {
        // Default actions such as Cancel run before the OK check, so any command other than OK
        // stops after this call.
        handleCommand(c); // Handle default behaviour (e.g. Cancel)
        if (c == MidletScreen.okCommand) {
            getUiLog().log("OK on registration");

            // Send and verify entered user details.
            final String user = userNameField.getString().trim();
            final String password = passwordField.getString();

            getUiLog().log("user:" + user);
            getUiLog().log("password:" + "***");
            // On failure validateCredentials has already shown an alert, so no thread or network
            // request is started.
            if (!validateCredentials(user, password)) {
                return;
            }
            // The command callback returns at once while the request, progress display and result
            // handling all run on this thread.
            new Thread(new Runnable() {
                public void run() {
                    // try to verify
                    getUiLog().log("starting verify thread");
                    // Both stay null only on the success path, so the check at the end shows an
                    // alert exactly when verification did not succeed.
                    String errorTitle = null, errorMessage = null;
                    String url = RequestUrls.verifyUserDeviceQuery(userNameField.getString().trim());
                    getVerifyLog().log("url return:" + url);
                    showProgress("Details", "Verifying details");
                    ServerConnection talnoroServer = CommunicationFactory.create();
                    try {
                        String response = talnoroServer.postString(url, passwordField.getString());
                        // Replies are matched by prefix: "OK..." succeeds, "Unverified..." means
                        // wrong credentials, and any other text gets the generic connection
                        // message.
                        if (response.startsWith("OK")) {
                            Settings.setProperty("userId", userNameField.getString().trim());
                            Settings.setProperty("userPw", passwordField.getString());
                            Settings.save();
                            // On success no alert is built and finishProgress is not called from
                            // here; moving on is left to the wizard.
                            wizardOf(RegistrationWizard.this).completeStep(true);
                        } else if (response.startsWith("Unverified")) {
                            errorTitle = "Error";
                            errorMessage = "Wrong Username or Password";
                        } else {
                            errorTitle = "Error: ";
                            errorMessage = "failed connecting to talnoro, check your connection.";
                        }
                    } catch (IOException e) {
                        errorTitle = "No connection";
                        errorMessage = "Try to install later";
                    } catch (SecurityException se) {
                        errorTitle = "No permissions";
                        errorMessage = "Talnoro needs permission to acess the internet";
                    } catch (Throwable t) {
                        errorTitle = "Error";
                        errorMessage = "failed connecting to talnoro, check your connection.";
                    }
                    if (errorTitle != null) {
                        Alert errorAlert = new Alert(errorTitle, errorMessage, null, AlertType.ERROR);
                        // 5000 ms keeps the alert up for five seconds.
                        errorAlert.setTimeout(5000);
                        finishProgress(errorAlert);
                    }
                }
            }).start();
        }
    }

    /**
     * The user name arrives already trimmed, so "   " fails as empty. A password of "abc12" (5
     * characters) is rejected with the wrong-credentials message and is never sent to the server.
     */
    private boolean validateCredentials(String user, String password) {
        if (user == null || user.equals("")) {
            showErrorAlert("Please enter your Talnoro user name", 5000);
            return false;
        }
        if (password == null || password.length() < 6) {
            showErrorAlert("Wrong Username or Password", 5000);
            return false;
        }
        return true;
    }

    /**
     * Always true, so this page never blocks finishing the wizard.
     */
    public boolean canFinish() {
        return true;
    }

}

/*
 * Collects a user name on first start, saves it as the userId setting, and hands control to the
 * channel list. showAlert builds the form and its single next command the first time the screen is
 * shown. commandAction saves either the trimmed name or, for skip, the fixed value "Unknown". It
 * then starts the sync manager and calls startApp, which replaces this screen with the screen at
 * index 0 and begins a manual sync. Any other command goes to the inherited handleCommand.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.debug.Logger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Asks the user for the user name on first start.
 */
public final class InitialSetupScreen extends MidletScreen {
    private TextField userNameField;
    /**
     * Holds only nextCommand. It is built together with the form on the first showAlert call and
     * passed to showWithAlert on every show.
     */
    private Command[] setupCommands;

    public InitialSetupScreen(MIDlet midlet) {
        super(midlet, "init-set");
    }

    private void createForm() {

        Form form = new Form("Initial setup");

        StringItem item = new StringItem(null,
            "Please enter your Vidora user name below",
            Item.PLAIN);
        form.append(item);
        
        // Starts empty and accepts at most 16 characters.
        userNameField = new TextField("User name",
            "", 16, TextField.NON_PREDICTIVE);
        form.append(userNameField);

        displayable = form;
    }

    /**
     * The form is built only while displayable is null, so later shows reuse the same form and
     * keep any text already typed.
     */
    public final void showAlert(Alert alert) {
        if (displayable == null) {
            createForm();

            setupCommands = new Command[] {
                    nextCommand
                    };
        }

        showWithAlert(displayable, this, setupCommands, alert);
    }

    public final void showDefaultAlert() {
        showAlert(null);
    }

    protected final void refreshScreen() {
    }

    protected final Command[] createCommands() {
        return noCommands;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands raised by any other displayable, such as an alert, are ignored here.
        if (d != displayable) {
            return;
        }

        if (c == nextCommand) {
            String name = userNameField.getString().trim();

            // A name made only of spaces trims to empty and is rejected with an alert that stays
            // until the user dismisses it.
            if (name == null || name.equals("")) {
                showErrorAlert("Please enter your Vidora user name", Alert.FOREVER);
                return;
            }

            Settings.setProperty("userId", name);
            try {
                Settings.save();
            } catch (Throwable t) {
                logger.error("command err", t);
                // When the save fails, the sync is not started and no screen change happens, so
                // the user stays on this form.
                return;
            }
            SyncManager.getInstance().start();
            startApp();
        }
        else if (c == skipCommand) {
            // Unlike the next path, a failed save here is only logged, and startup continues with
            // the sync.
            saveUnknownUserId();

            SyncManager.getInstance().start();
            startApp();
        }
        else {
            handleCommand(c);
        }
    }

    private static void saveUnknownUserId()
    {
        Settings.setProperty("userId", "Unknown");

        try {
            Settings.save();
        } catch (Throwable t) {
            logger.error("command err", t);
            return;
        }
    }

    /**
     * Pops this screen, then pushes the screen at index 0, which must be a ChannelListScreen, and
     * starts its manual sync. Any failure is shown as a "Startup failed" error.
     */
    private void startApp() {
        try {

            ScreenManager sm = ScreenManager.peekInstance();
            sm.popScreen(false);
            ChannelListScreen chanList = (ChannelListScreen) sm.getScreen(0);
            sm.pushScreen(chanList);
            chanList.startManualSync();

        } catch (Throwable t) {
            logger.logException(t);
            showConfirmation("Startup failed", Logger.describeThrowable(t));
        }
    }
}

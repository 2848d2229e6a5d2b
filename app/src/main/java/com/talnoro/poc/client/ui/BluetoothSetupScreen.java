/*
 * Runs the first-run setup flow. When the skipBTSetup setting is false, it shows an instructions
 * form, then a desktop list filled by a background search, then pairs in the background; otherwise
 * it asks for a user name. The form is built lazily in showAlert, and commandAction replaces it
 * and the command set as the user advances. Both paths save settings and start the SyncManager.
 * They then swap this screen on the ScreenManager stack for the channel list screen (id 0) and ask
 * it for a manual sync. Several failure paths reset btDeskPair and userId to "Unknown".
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.communication.bluetooth.BluetoothDiscovery;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.FormUtil;
import com.talnoro.poc.client.util.ui.Navigable;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Extends MidletScreen. The displayable, the shared commands, logger and the show/hide helpers
 * used here are not declared in this class and are inherited from it.
 */
public final class BluetoothSetupScreen extends MidletScreen {
    // flag set when this screen is required
    private boolean btSetupNeeded;

    // displayed UI items:
    // - bluetooth devices to pair with
    private ChoiceGroup desktopChoice;
    // - user name
    private TextField userNameField;

    // commands
    private Command[] commands;

    // for updating bluetooth settings
    private BluetoothDiscovery bluetoothClient;

    /**
     * @param midlet the MIDlet
     */
    public BluetoothSetupScreen(MIDlet midlet) {
        super(midlet, "init-set");
        // Setup is needed unless the skipBTSetup setting is true, and the choice is fixed for the
        // life of this screen.
        btSetupNeeded = !Settings.getBoolean("skipBTSetup");

        // activate the bluetooth API if required
        if (btSetupNeeded) {
            // The discovery client is created only on the Bluetooth path, so on the user-name path
            // bluetoothClient stays null.
            bluetoothClient = new BluetoothDiscovery();
        }
    }

    /**
     * Reuses the form that showBluetoothInstructions put in displayable, so it must run after
     * that. It clears the form and installs a fresh, empty exclusive ChoiceGroup, which drops any
     * devices listed by an earlier search.
     */
    private void showDesktopList() {
        Form form = (Form) this.displayable;
        form.deleteAll();
        form.setTitle("Select Desktop");

        // initialize devices selection group
        desktopChoice = new ChoiceGroup("Select your PC from the list:",
                ChoiceGroup.EXCLUSIVE, new String[0], null);
        desktopChoice.setLayout(Item.LAYOUT_SHRINK);

        form.append(desktopChoice);
    }

    /**
     * Builds the form used when Bluetooth setup is skipped. The field takes at most 16 characters,
     * and commandAction reads it on Next.
     */
    private void showUserNameForm() {
        Form form = new Form("Initial setup");
        StringItem s = new StringItem(null, "Please enter your Zentavo user name below", Item.PLAIN);
        form.append(s);

        userNameField = new TextField("User name", "", 16, TextField.NON_PREDICTIVE);
        form.append(userNameField);

        this.displayable = form;
    }

    /**
     * Builds the first Bluetooth form. The Spacer adds a 3-pixel vertical gap before the prompt,
     * and FormUtil gives every item a newline-after layout and a small proportional font.
     */
    private void showBluetoothInstructions() {
        Form form = new Form("Initial setup");
        StringItem s1 = new StringItem(null, "Please make sure that:", Item.PLAIN);
        StringItem s2 = new StringItem(null, " 1. Bluetooth is enabled on your phone & desktop.", Item.PLAIN);
        StringItem s3 = new StringItem(null,
                " 2. Your computer is visible to Bluetooth devices (discovery set to 'On') and Zentavo is running on it.",
                Item.PLAIN);
        StringItem s4 = new StringItem(null, "Press 'Next' to continue...", Item.PLAIN);
        form.append(s1);
        form.append(s2);
        form.append(s3);
        form.append(new Spacer(0, 3));
        form.append(s4);
        FormUtil.setFormLayout(form, Item.LAYOUT_NEWLINE_AFTER);
        FormUtil.setFormFont(form, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.displayable = form;
    }

    /**
     * @param alert Alert
     */
    public void showAlert(Alert alert) {
        // The form is created only on the first show. Later calls, such as a refresh through
        // showDefaultAlert, reuse whatever form and commands commandAction has installed since.
        if (displayable == null) {
            if (btSetupNeeded) {
                showBluetoothInstructions();
            } else {
                showUserNameForm();
            }

            // Both first forms offer only Next; commandAction replaces this array once the device
            // list is shown.
            this.commands = new Command[]{nextCommand};
        }

        showWithAlert(displayable, this, this.commands, alert);
    }

    /**
     * @see com.talnoro.poc.client.ui.MidletScreen#showDefaultAlert()
     */
    public void showDefaultAlert() {
        showAlert(null);
    }

    /**
     * Runs discovery on a new thread so the command handler returns at once. The synchronized
     * modifier covers only starting the thread, not the search itself.
     */
    private synchronized void searchDevices() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    showProgress("Initial Search", "Searching...");
                    int i = 0;
                    boolean searchOK;
                    // i is incremented before each call, so searchPeers gets 1, 2 and then 3, and
                    // the loop stops at the first success or after the third attempt.
                    do {
                        ++i;
                        searchOK = bluetoothClient.searchPeers(i);
                    } while (!searchOK && i < 3);

                    if (searchOK) {
                        String[] desktops = bluetoothClient.getDeviceNames();
                        // The list is filled only if a search succeeded and found at least one
                        // name. Otherwise it stays empty, and no message is shown.
                        if (desktops.length > 0) {
                            desktopChoice.deleteAll();

                            for (int ii = 0; ii < desktops.length; ii++) {
                                desktopChoice.append(desktops[ii], null);
                            }
                        }
                    }

                    hideProgress();
                } catch (Throwable t) {
                    logger.logWithThrowable("bluetooth search err", t);
                    hideProgress();
                    showErrorAlert("Failed to find bluetooth devices", Alert.FOREVER);
                }
            }
        }).start();
    }

    /**
     * Nothing to refresh on this screen.
     *
     * @see com.talnoro.poc.client.ui.MidletScreen#refreshScreen()
     */
    protected void refreshScreen() {
    }

    /**
     * @return the Command[]
     */
    protected Command[] createCommands() {
        // Commands are set per form by showAlert and commandAction rather than here.
        return noCommands;
    }

    /**
     * @param c the Command
     * @param d the Displayable
     */
    public void commandAction(Command c, Displayable d) {
        // Commands from a form that is no longer held in displayable are ignored, since
        // displayable changes as the flow advances.
        if (d != this.displayable) {
            return;
        }

        // handle default commands first
        if (c == nextCommand || c == searchAgainCommand) {
            String userId;
            String desktopName;

            if (btSetupNeeded) {
                showDesktopList();

                // The Skip command is added only when the devMode setting is true.
                if (Settings.getBoolean("devMode")) {
                    commands = new Command[]{continueCommand, searchAgainCommand, skipCommand};
                } else {
                    commands = new Command[]{continueCommand, searchAgainCommand};
                }
                desktopName = Settings.getString("btDeskPair");

                showWithCommands(this.displayable, this, this.commands);

                // Example: Next with btDeskPair "Unknown" starts a search. Next with a stored
                // desktop name shows the empty list and returns. Search Again always searches.
                if (c == nextCommand) {
                    if (!"Unknown".equals(desktopName)) {
                        return;
                    }
                }

                searchDevices();
                return;
            } else {
                // The text is trimmed, so a name made only of spaces becomes "" and is rejected
                // below.
                userId = userNameField.getString().trim();

                // check for a user name
                if (userId == null || userId.equals("")) {
                    showErrorAlert("Please enter your Zentavo user name", Alert.FOREVER);
                    return;
                }

                // If saving throws, the error is only logged, and the user stays on this form
                // without sync starting.
                Settings.setString("userId", userId);

                try {
                    Settings.save();
                } catch (Throwable t) {
                    logger.logWithThrowable("command err", t);
                    return;
                }

                SyncManager.getInstance().start();
                startMainScreen();
            }
        } else if (c == continueCommand) {
            // Continue reads the selection and persists it as btDeskPair before any pairing is
            // tried.
            int selectedIdx = desktopChoice.getSelectedIndex();
            // No selection, like an entry labelled "Select...", is rejected, so a stored desktop
            // is kept.
            String selectedDesktop = (selectedIdx == -1) ? "Unknown" : desktopChoice.getString(selectedIdx);

            if (selectedIdx == -1 || selectedDesktop.equals("Select...")) {
                showConfirmation("Missing Info", "Please select your desktop from the list");
                return;
            }

            // If saving fails, both btDeskPair and userId are reset to "Unknown", a confirmation
            // shows the exception message, and the user stays on the list.
            Settings.setString("btDeskPair", selectedDesktop);
            try {
                Settings.save();
            } catch (Throwable t) {
                logger.logWithThrowable("command err", t);
                resetBluetoothSettings();
                showConfirmation("Update failed",
                           "Failed set initial settings! (" + t.getMessage() + ")");
                return;
            }

            // pair in the background
            Thread executor = new Thread(new Runnable() {
                public void run() {
                    int selectedIdx = desktopChoice.getSelectedIndex();
                    if (selectedIdx == -1) {
                        return;
                    }

                    showProgress("Pairing", "Pairing with desktop");

                    String desktop = desktopChoice.getString(selectedIdx);
                    try {
                        // Pairing and clearing results come before sync starts. An IOException
                        // from either resets the stored desktop and user to "Unknown".
                        bluetoothClient.pair(desktop);
                        bluetoothClient.clearResults();

                        SyncManager.getInstance().start();

                        hideProgress();
                        // The discovery client is released only after pairing has succeeded and
                        // sync has started.
                        bluetoothClient = null;

                        startMainScreen();
                    } catch (IOException e) {
                        logger.logWithThrowable("pairing failed", e);
                        hideProgress();
                        resetBluetoothSettings();
                        showErrorAlert("Pairing failed! Please verify that Zentavo is running on PC and that Bluetooth is turned \"On\" (Phone, PC)",
                                Alert.FOREVER);
                    } catch (Throwable t) {
                        // Errors other than IOException are logged and reported with an alert
                        // only.
                        logger.logThrowable(t);
                        showErrorAlert("Application Error (pairing)", Alert.FOREVER);
                    }
                }
            });
            executor.start();
        } else if (c == skipCommand) {
            // offered only in dev mode
            resetBluetoothSettings();
            // Skip stores "Unknown" for both settings but still starts sync and opens the main
            // screen.
            SyncManager.getInstance().start();

            bluetoothClient.clearResults();
            bluetoothClient = null;

            startMainScreen();
        } else {
            // Any other command goes to the shared handling in MidletScreen.
            handleCommand(c);
        }
    }

    /**
     * Static because it uses only Settings and the logger. A failed save is logged and not
     * reported to the user.
     */
    private static void resetBluetoothSettings() {
        // reset settings to default values
        Settings.setString("btDeskPair", "Unknown");
        Settings.setString("userId", "Unknown");

        try {
            Settings.save();
        } catch (Throwable t) {
            logger.logWithThrowable("command err", t);
        }
    }

    /**
     * Pops this screen without showing the one below, then pushes the channel list screen so it is
     * shown. If that screen is already on top after the pop, pushScreen does nothing and the
     * screen is not shown again.
     */
    private void startMainScreen() {
        try {
            // replace this screen with the channel list
            ScreenManager sm = ScreenManager.peekInstance();

            // pop bluetooth screen
            sm.popScreen(false);

            Navigable nextController = sm.getScreen(0);
            // The cast holds because ScreenManager builds a ChannelListScreen for id 0.
            ChannelListScreen clc = (ChannelListScreen) nextController;
            sm.pushScreen(nextController);

            clc.startManualSync();
        } catch (Throwable t) {
            logger.logDetailed(t);
            // show a warning about the problem
            showConfirmation("Startup failed", Logger.describeThrowable(t));
        }
    }
}

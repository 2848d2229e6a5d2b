/*
 * Base class for screens that each own one Displayable. Subclasses build `screen` and supply
 * prepare() and getCommands(); showAlert then prepares the screen, installs its commands and makes
 * it current, optionally behind an Alert. A shared set of static Command objects is compared by
 * reference in handleCommand, so subclasses must add these exact instances for the default
 * handling to recognise them. Each command install appends Back when the screen manager has a
 * previous screen and this screen is not a root, and Close otherwise. It also holds helpers for
 * alerts, progress dialogs, help and stack navigation.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.AppRoot;
import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.ui.FormUtil;
import com.talnoro.poc.client.util.ui.Navigable;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public abstract class BaseScreen implements Navigable, CommandListener {
    protected static Logger log = Logger.getLogger("Gen");
    /**
     * Passing this to setCommands removes the previously installed commands, but updateCommands
     * still adds Back or Close afterwards.
     */
    protected final static Command[] noCommands = new Command[0];
    /**
     * Commands are matched by reference, not by label, so a new Command with the same text is not
     * treated as this one.
     */
    public final static Command selectCommand = new Command("Select", Command.ITEM, 1);
    static {
        new Command("Open", Command.ITEM, 1);
    }
    public final static Command downloadVideosCommand = new Command("Download Videos", Command.ITEM, 1);
    public final static Command selectAndDownloadCommand = new Command("Select'n Download", Command.ITEM, 1);
    public final static Command detailsCommand = new Command("Details", Command.ITEM, 1);
    public final static Command deleteCommand = new Command("Delete (c)", Command.ITEM, 2);
    public final static Command alwaysCommand = new Command("Always", Command.ITEM, 2);
    static {
        new Command("Properties", Command.ITEM, 3);
    }
    public final static Command skipCommand = new Command("Skip", Command.ITEM, 3);
    public final static Command browseCommand = new Command("Browse", Command.ITEM, 3);
    static {
        new Command("Continue", Command.ITEM, 3);
    }
    public final static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    public final static Command noCommand = new Command("No", Command.SCREEN, 1);
    static {
        new Command("Search", Command.SCREEN, 2);
    }
    public final static Command settingsCommand = new Command("Settings", Command.SCREEN, 3);
    static {
        new Command("Ping Server", Command.SCREEN, 3);
    }
    public final static Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * updateCommands adds this automatically, and handleCommand treats it as a pop of the screen
     * stack.
     */
    public final static Command backCommand = new Command("Back", Command.BACK, 2);
    public final static Command nextCommand = new Command("Next", Command.BACK, 2);
    public final static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    public final static Command helpCommand = new Command("Help", Command.HELP, 3);
    /**
     * updateCommands adds this when there is no previous screen or isRoot() is true, and
     * handleCommand exits the application on it.
     */
    public final static Command closeCommand = new Command("Close", Command.EXIT, 3);
    public final static Command phoneCommand = new Command("Phone", Command.EXIT, 1);
    static {
        new Command("Download", Command.OK, 1);
    }
    public final static Command continueCommand = new Command("Continue", Command.OK, 1);
    public final static Command selectAllCommand = new Command("Select All", Command.OK, 2);
    public final static Command clearAllCommand = new Command("Clear All", Command.OK, 3);
    private String screenId;
    protected String helpText;
    protected String helpPage;
    protected Displayable screen;
    /**
     * Holds the array instance last installed. A later call with the same array object skips the
     * remove and re-add loop.
     */
    private Command[] currentCommands;
    private MIDlet midlet;
    private ScreenManager screenManager;
    /**
     * Set by showDialog and cleared by closeDialog or dismissDialog. Both of those do nothing
     * while it is null.
     */
    private ProgressScreen dialog;
    private Form helpForm;

    protected BaseScreen(MIDlet midlet, String id) {
        this.screenId = id;
        this.setMidlet(midlet);
        // ScreenManager.getInstance(MIDlet) must run before any screen is built, or this field is null.
        this.screenManager = ScreenManager.peekInstance();
    }

    /**
     * prepare() runs before getCommands() so the subclass can build its items first. A null alert
     * shows the screen directly. Any Throwable is logged with the screen id and swallowed, so the
     * caller never learns the display failed.
     */
    public void showAlert(final Alert a) {
        try {
            prepare();
            Command[] commands = getCommands();
            showScreenWithAlert(screen, this, commands, a);
        } catch (Throwable th) {
            log.error("exception caught in showScreen (" + screenId + ")", th);
        }
    }
    
    public void showDefaultAlert() {
        showAlert(null);
    }

    /**
     * Called on every showAlert, before the command array is read.
     */
    protected abstract void prepare();

    protected abstract Command[] getCommands();

    /**
     * Works on this.screen. If no screen has been built yet, updateCommands returns without
     * changing anything.
     */
    protected final void setCommands(Command[] commands) {
        updateCommands(this.screen, commands);
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * Returning true makes updateCommands add Close instead of Back, even when the stack holds a
     * previous screen.
     */
    public boolean isRoot() {
        return false;
    }

    public final void setHelpPage(String page) {
        this.helpPage = page;
    }

    public final String getHelpText() {
        return this.helpText;
    }

    public final Displayable getScreen() {
        return this.screen;
    }

    /**
     * Replaces the installed command set only when the array reference differs. It always appends
     * Back or Close afterwards. Example: showing a screen twice with the same array A skips both
     * loops the second time. The Back command is added again, which MIDP ignores for a command
     * already on the screen.
     */
    private void updateCommands(Displayable screen, Command[] screenCommands) {
        try {
            if (screen == null) {
                return;
            }
            if (currentCommands != screenCommands) {
                if (currentCommands != null) {
                    for (int i = 0; i < currentCommands.length; i++) {
                        Command c = currentCommands[i];
                        screen.removeCommand(c);
                    }
                }
                if (screenCommands != null) {
                    for (int i = 0; i < screenCommands.length; i++) {
                        Command c = screenCommands[i];
                        // Null entries are skipped, so command arrays may contain gaps.
                        if (c != null) {
                            screen.addCommand(c);
                        }
                    }
                }
                currentCommands = screenCommands;
            }
            // This runs on every call, whether or not the array changed, so Back or Close reflects
            // the stack depth at the moment of showing.
            if (screenManager.hasPreviousScreen() && !isRoot()) {
                screen.addCommand(backCommand);
            }
            else {
                screen.addCommand(closeCommand);
            }
        } catch (Throwable e) {
            log.error("scrn hlp update cmds err", e);
        }
    }

    public final void showScreen(final Displayable screen, final CommandListener cl,
            final Command[] commands) {
        showScreenWithAlert(screen, cl, commands, null);
    }

    /**
     * The listener is replaced only when cl is non-null; otherwise the screen keeps its existing
     * one. With an alert, MIDP shows the alert first and moves to the screen once the alert is
     * dismissed or times out.
     */
    public final void showScreenWithAlert(final Displayable screen, final CommandListener cl,
            final Command[] commands, final Alert alert) {
        try {
            if (screen == null) {
                return;
            }
            if (cl != null) {
                screen.setCommandListener(cl);
            }
            updateCommands(screen, commands);
            if (alert == null) {
                Display.getDisplay(midlet).setCurrent(screen);
            }
            else {
                Display.getDisplay(midlet).setCurrent(alert, screen);
            }
        } catch (Throwable th) {
            log.error("scrn hlp show err", th);
        }
    }

    /**
     * Sets the display light level, if the device configuration allows it.
     * @param level
     *                the new light level.
     */
    public static void setBacklight(final int level) {
        // The level is passed through unchanged to light 0. The call does nothing unless the
        // LIGHTS key is mapped in the device configuration.
        if (DeviceConfiguration.isKeyMapped(DeviceProfile.LIGHTS)) {
            DeviceControl.setLights(0, level);
        }
    }

    /**
     * Pending data is flushed before any command is examined, even one this method then ignores.
     * For Help, a help page URL wins over helpText; with neither set, nothing happens. Commands
     * other than the four navigation ones fall through silently.
     */
    public final void handleCommand(Command cmd) {
        syncPending();
        try {
            if (cmd == backCommand) {
                goBack();
                return;
            }
            if (cmd == helpCommand) {
                if (helpPage != null) {
                    showHelpPage();
                    return;
                }
                if (helpText != null) {
                    showHelp("Help",
                            getHelpText());
                    return;
                }
            }
            else if (cmd == settingsCommand) {
                showSettings();
            }
            else if (cmd == closeCommand) {
                exitApp();
            }
        } catch (Throwable th) {
            log.error("scrn hlp default command err", th);
        }
    }

    public static void syncPending() {
        AppRoot.getInstance().flush();
    }

    /**
     * Re-reads the manager singleton into the field before the lookup, so later goBack and
     * pushScreen calls use the same instance.
     */
    public final Navigable getScreen(int screenId) {
        screenManager = ScreenManager.peekInstance();
        return screenManager.getScreen(screenId);
    }

    /**
     * These are exactly the commands handleCommand acts on, so a subclass can route them to it.
     */
    protected static boolean isNavigationCommand(Command cmd) {
        return cmd == backCommand || cmd == helpCommand
            || cmd == settingsCommand || cmd == closeCommand;
    }

    private void showHelpPage() {
        FormUtil.openUrl(MboxMIDlet.getInstance(), helpPage);
    }

    /**
     * Null or empty text shows nothing. Each call builds a new Form. Back on that form runs
     * showDefaultAlert, which prepares and redisplays this screen; every other command goes
     * through handleCommand.
     */
    private void showHelp(final String title, final String text) {
        if (text != null && !text.equals("")) {
            helpForm = new Form(title);
            helpForm.append(text);
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(new CommandListener() {
                public void commandAction(Command cmd, Displayable disp) {
                    if (cmd == backCommand) {
                        BaseScreen.this.showDefaultAlert();
                    }
                    else {
                        BaseScreen.this.handleCommand(cmd);
                    }
                }
            });
            Display display = Display.getDisplay(midlet);
            display.setCurrent(helpForm);
        }
    }

    /**
     * The cast requires the MIDlet to be an MboxMIDlet; any other subclass throws
     * ClassCastException here.
     */
    protected final void exitApp() {
        if (midlet != null) {
            ((MboxMIDlet) midlet).exitApp();
        }
    }

    private void showSettings() {
        // Id 3 makes ScreenManager.getScreen build a fresh SettingsScreen on every call.
        pushScreenById(3);
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final void showDialog(final String title, final String message) {
        // Replaces the tracked dialog reference with the new one.
        this.dialog = new ProgressScreen("", -1,
                2, null, null, this, midlet);
        this.dialog.setTitle(title);
        this.dialog.setMessages(message, null);
        this.dialog.show();
    }

    /**
     * Hands the alert to the dialog and then forgets it, so a second call is a no-op.
     */
    public final void closeDialog(Alert a) {
        if (this.dialog != null) {
            this.dialog.onAlert(a);
            this.dialog = null;
        }
    }

    /**
     * Ends the dialog through onDone instead of an alert, then clears the reference.
     */
    public final void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.onDone();
            this.dialog = null;
        }
    }

    /**
     * Queues the runnable on the UI event thread after pending events and returns immediately.
     */
    public final void runLater(Runnable run) {
        Display display = Display.getDisplay(midlet);
        display.callSerially(run);
    }

    public final void goBack() {
        goBackWithAlert(null);
    }

    public final void goBackWithAlert(Alert alert) {
        screenManager.popScreen(alert);
    }

    public final Alert createInfoAlert(String message, int duration) {
        return createAlert(message, AlertType.INFO, duration, midlet);
    }
    
    /**
     * Blocks the calling thread for up to about 10 seconds while the alert is on screen.
     */
    public final void showAlert(String message, int duration, AlertType type) {
        showTimedAlert(message, duration, type, midlet);
    }
    
    public static void showTimedAlert(String message, int duration, AlertType type, MIDlet midlet) {
        Alert alert = createAlert(message, type, duration, midlet);
        waitForShown(alert, 10000);
    }

    /**
     * Polls in two phases that share one time budget: every 200 ms until the displayable appears,
     * then every 500 ms until it disappears. Example with max 10000: if it appears after 400 ms
     * and stays up, the second loop stops at 400 + 20×500 = 10400 ms. An interrupted sleep is
     * swallowed without adding to time, so repeated interrupts lengthen the wait.
     */
    public static void waitForShown(Displayable disp, int max) {
        int time = 0;
        while (!disp.isShown() && time < max) {
            try {
                Thread.sleep(200);
                time += 200;
            }
            catch (InterruptedException ex) {
            }
        }
        while (disp.isShown() && time < max) {
            try {
                Thread.sleep(500);
                time += 500;
            }
            catch (InterruptedException ex1) {
            }
        }
    }

    /**
     * Shows the error at once and returns without waiting for it to close.
     */
    public final void showError(final String message, final int duration) {
        createAlert(message, AlertType.ERROR, duration, midlet);
    }

    public final void pushScreen(final Navigable next) {
        this.screenManager.pushScreen(next);
    }

    public final void pushScreenById(int id) {
        // The screen is looked up through a freshly fetched manager but pushed through the stored
        // field.
        ScreenManager screenManager = ScreenManager.peekInstance();
        Navigable next = screenManager.getScreen(id);
        this.screenManager.pushScreen(next);
    }

    /**
     * Besides building the alert, this makes it current at once. With setCurrent(Alert) alone,
     * MIDP returns to the previously current displayable when the alert is dismissed.
     */
    public static Alert createAlert(String message, AlertType type,
            int duration, final MIDlet midlet) {
        Alert a = new Alert(null, message, null, type);
        a.setTimeout(duration);
        Display.getDisplay(midlet).setCurrent(a);
        return a;
    }

    /**
     * No listener is set, so MIDP's default alert listener handles Close by dismissing the alert.
     * It does not reach handleCommand and does not exit.
     */
    public final void showConfirm(String title, String message) {
        Alert a = new Alert(title, message, null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(closeCommand);
        Display.getDisplay(midlet).setCurrent(a);
    }

    public abstract void commandAction(final Command cmd, final Displayable scrn);

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public final void clearDisplay() {
        // Under MIDP, a null argument may ask the device to put the application in the background.
        Display.getDisplay(midlet).setCurrent(null);
    }
    
    public final void showDisplayable(final Displayable disp) {
        Display.getDisplay(midlet).setCurrent(disp);
    }

    public final void showAlertNow(final Alert a) {
        Display.getDisplay(midlet).setCurrent(a);
    }
    
    public final void setCurrentItem(Item item) {
        Display.getDisplay(midlet).setCurrentItem(item);
    }

    public static Display getDisplay() {
        // Uses the MboxMIDlet singleton rather than this screen's midlet field.
        return Display.getDisplay(MboxMIDlet.getInstance());
    }
}

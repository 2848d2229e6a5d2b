/*
 * Runs the screens of one sync from events sent by the sync manager: an info form for messages, a
 * form for choosing items, a download progress screen, and a transfer form with gauges or custom
 * bars. handleEvent sends each event, by its numeric type, to a handler that updates counters or
 * text or changes the form on display. showScreen records the new form at once and displays it
 * later through runLater. While a transfer runs, a ProgressUpdater thread redraws the summary
 * every three seconds from the counters doneBefore, itemDone, doneTotal, totalBytes and
 * monthlyTransfer, which the event handlers write. After the user picks items or answers the low
 * storage prompt, this screen calls notify on a manager object so a sync thread waiting on it can
 * continue.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.mbin.MediaItem;
import com.talnoro.poc.client.media_directory.MediaEntry;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.TextUtil;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.ui.ProgressBar;
import com.talnoro.poc.client.util.ui.wizard.WizardScreen;
import com.talnoro.poc.client.util.ui.wizard.WizardState;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Screen showing the progress of a sync, the item selection and transfer info.
 */
public final class SyncScreen extends WizardScreen
        implements EventListener {

    /**
     * Shared by all instances and by the inner ProgressUpdater.
     */
    protected static Logger log = Logger.getLogger("Sync");

    /** Screen with progress bars showing the current transfer progress. */
    private Form transferForm;

    /** Item for displaying the thumbnail image + some download info. */
    private ProgressScreen downloadScreen;
    /** Item for displaying the download info. */
    private StringItem downloadItem;
    /** Information screen. */
    private Form infoForm;
    /** Form for selecting which items to download. */
    private Form itemSelectForm;

    /**
     * Each gauge has a matching ProgressBar, and both of a pair are updated together. createForms
     * puts only one of the two pairs on the transfer form, chosen by the CUSTOM_PROGRESS_BARS
     * device setting.
     */
    private Gauge overallGauge;
    private Gauge currentGauge;
    private ProgressBar overallProgress;
    private ProgressBar currentProgress;

    private StringItem progressItem;
    private StringItem timeItem;
    private StringItem dataItem;
    private StringItem rateItem;
    private StringItem monthlyItem;
    /** Total size done before starting this transfer. */
    private int doneBefore;
    /** A size A/V item downloaded so far (not summed for all items). */
    private int itemDone;
    /** The total size downloaded so far in this transfer, summed for all items. */
    private int doneTotal;

    /** Time when the trasfer started. */
    private long startTime;

    /** Total size of all the A/V items to be downloaded. */
    private int totalBytes;
    /** The amount transferred during current billing period. */
    private long monthlyTransfer;
    /** Allowed transfer for the current billing period in bytes. */
    private long monthlyLimit;

    /** Runnable that updates the screen every now and then during transfer. */
    private ProgressUpdater progressUpdater;
    
    /**
     * Offered only on the info screen in devMode; it lists the stored message titles.
     */
    private static final Command showMessagesCommand =
            new Command("Show messages", Command.ITEM, 1);
    /**
     * Ring buffer of the last ten message titles. messageCount keeps growing past the length of
     * the array, and the slot to write next is messageCount modulo 10.
     */
    private String[] messages = new String[10];
    private int messageCount;
    
    /** Commands for the transfer screen. */
    private Command[] transferCommands;
    /** Commands for the info screen. */
    private Command[] defaultCommands;
    /** Commands for the item select screen. */
    private Command[] selectCommands;
    
    /** String item with a total transfer progress summary. */
    private StringItem summaryItem;
    /**
     * Set from the source of the item list event. continueCommand notifies on this object to let
     * the waiting sync go on.
     */
    private SyncManager syncService;

    /** Holds ChoiceGroups and the Channel objects they are presenting. */
    private Hashtable groupSelections = new Hashtable();
    
    /**
     * Creates a new SyncScreen.
     */
    protected SyncScreen(MIDlet m) {
        super(m, "sync");
        
        // Commands for the transfer form. The phone command is added only when the device
        // configuration enables it.
        Vector v = new Vector();
        v.addElement(cancelCommand);
        v.addElement(closeCommand);
        if (ConfigManager.isEnabled(DeviceConfiguration.SHOW_PHONE_COMMAND)) {
            v.addElement(phoneCommand);
        }
        transferCommands = new Command[v.size()];
        v.copyInto(transferCommands);

        // devMode is read only here, when the screen is constructed, so a later change does not
        // alter this instance's info commands.
        defaultCommands = Settings.isSet("devMode") ?
                new Command[] { showMessagesCommand, backCommand } :
                new Command[] { backCommand };
        
        selectCommands = new Command[] { continueCommand, selectAllCommand, clearAllCommand };
    }

    protected final void initScreen() {
        // Forms are built only when screen is null; reset clears screen to force a new set of
        // forms.
        if (screen == null) {
            createForms();
            screen = infoForm;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        try {
            // A command from a form that is no longer current is ignored.
            if (d != screen) {
                return;
            }
            syncPending();

            // The tests are not chained with else, so each command is checked on its own. Any
            // command other than cancel also reaches handleCommand at the end.
            if (c == phoneCommand) {
                clearDisplay();
            }

            if (c == showMessagesCommand) {
                showMessages();
            }
            
            if (c == selectAllCommand) {
                setAllSelected(true);
            }

            if (c == clearAllCommand) {
                setAllSelected(false);
            }

            if (c == continueCommand) {
                try {
                    // populateItems built each group's labels in the order of chan.getItems(), so
                    // choice index i stands for items[i].
                    Enumeration cgs = groupSelections.keys();
                    while (cgs.hasMoreElements()) {
                        ChoiceGroup cg = (ChoiceGroup) cgs.nextElement();
                        Channel chan = (Channel) groupSelections.get(cg);
                        // The array is taken before any removal, so its indexes stay in line with
                        // the choice group while items are removed from the channel.
                        MediaItem[] items = chan.getItems();
                        
                        // Drop the items the user did not select.
                        for (int i = 0; i < cg.size(); i++) {
                            if (!cg.isSelected(i)) {
                                chan.removeItem(items[i]);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    log.error("item selection error", e);
                }
                finally {
                    // Runs even when a removal throws, so the download screen is shown and the
                    // sync thread waiting on syncService is still woken.
                    showDownloadForm();
                    synchronized (syncService) {
                        syncService.notify();
                    }
                }
            }

            if (c == cancelCommand) {
                // The transport name decides how to stop: for "Http" the manager is stopped, and
                // for any other transport the sync is cancelled.
                String transport = CommunicationFactory.create().getTransport();
                SyncManager sm = SyncManager.getInstance();
                // d equals screen at this point, so these tests compare the form on display. The
                // labels change only while a sync is still running.
                if (d == transferForm && sm.isSyncing()) {
                    currentGauge.setLabel("Cancelling...");
                    currentProgress.setLabel("Cancelling...");
                    pause();
                }
                else if (d == downloadScreen && sm.isSyncing()) {
                    downloadScreen.setStatus("Cancelling...", null);
                }
                if (transport.equals("Http")) {
                    sm.stop(false);
                }
                else
                    sm.cancel();
            } else {
                handleCommand(c);
            }
        }
        catch (Throwable t) {
            log.error("dlprgs command err", t);
        }
    }

    /**
     * Sets or clears every item in every group that populateItems built.
     */
    private void setAllSelected(boolean selected) {
        Enumeration cgs = groupSelections.keys();
        while (cgs.hasMoreElements()) {
            ChoiceGroup cg = (ChoiceGroup) cgs.nextElement();
            for (int i = 0; i < cg.size(); i++) {
                cg.setSelectedIndex(i, selected);
            }
        }
    }
    
    /**
     * After a failed sync, the wizard still counts as synced when some channel already holds
     * downloaded items. With a null or empty channel list, both calls set it to false.
     */
    private static void setWizardSyncEnabled(
            WizardState wiz, boolean succesfulSync) {
        if (succesfulSync) {
            wiz.setSynced(true);
        }
        else {
            Vector items = ChannelRepository.getInstance().getChannels();
            if (items == null || items.size() == 0) {
                wiz.setSynced(false);
            }

            boolean hasDownloadedItems = false;
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    Channel c = (Channel) items.elementAt(i);
                    if (c.getDownloadedCount() > 0) {
                        hasDownloadedItems = true;
                        break;
                    }
                }
            }
            wiz.setSynced(hasDownloadedItems);
        }
    }

    /**
     * Each event is routed by its numeric type. An exception thrown by a handler is logged here
     * and not passed back to the event source.
     */
    public final void handleEvent(Event e) {
        try {
        switch (e.getType()) {
            case 30:
                addMessage(e.getMessage(), e.getDetail(), e.getImages());
                break;
                
            case 32:
                commitProgress();
                break;
            case 33:
                startProgress(e);
                break;
            case 10:
                updateProgress(e);
                break;
                
            // All three types end the sync, and finishSync tells them apart.
            case 31:
            case 37:
            case 38:
                finishSync(e);
                break;

            case 35:
                onAbort();
                break;
                
            case 36:
                showLowStorageAlert();
                break;

            case 34:
                showDownloadForm();
                
                break;
                
            case 39:
                populateItems(e);
                break;
            default:
                log.warn("spsc unexpected event " + e.getType());
                break;
        }
        }
        catch (Throwable t) {
            log.error("sync err 3", t);
        }
    }

    private void populateItems(Event e) {
        // The sending manager is kept so that continueCommand can notify it later.
        syncService = (SyncManager) e.getSource();
        Vector channels = e.getElements();
        
        // Old groups and their channel mapping are dropped, so a new list never mixes with the
        // previous one.
        itemSelectForm.deleteAll();
        groupSelections.clear();
        
        Enumeration chans = channels.elements();
        Font smallFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        while (chans.hasMoreElements()) {
            Channel chan = (Channel) chans.nextElement();
            MediaItem[] items = chan.getItems();
            // A channel with no items gets no group, so continue leaves that channel untouched.
            if (items.length > 0) {
                String title = chan.getTitle();
                // A title longer than 40 characters is cut to its first 36 plus three dots; a 45
                // character title becomes 39 characters.
                if (title.length() > 40) {
                    title = title.substring(0, 36) + "...";
                }
                String[] chElems = new String[items.length];

                for (int i = 0; i < items.length; i++) {
                    MediaEntry entry = items[i].getEntry();
                    
                    String itemTitle = entry.getName();
                    // Item names longer than 50 characters keep their first 46 plus three dots.
                    if (itemTitle.length() > 50) {
                        itemTitle = itemTitle.substring(0, 46) + "...";
                    }
                    
                    // With max 0, formatTransfer formats the priority value alone as a single
                    // size.
                    String labelText = itemTitle + " " +
                            formatTransfer(entry.getPriority(), 0);
                    chElems[i] = labelText;
                }
                
                ChoiceGroup cg = new ChoiceGroup(title, ChoiceGroup.MULTIPLE, chElems, null);
                cg.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
                groupSelections.put(cg, chan);

                // Every item starts unselected, so pressing continue without selecting anything
                // removes all of that channel's items.
                for (int i = 0; i < cg.size(); i++) {
                    cg.setFont(i, smallFont);
                    cg.setSelectedIndex(i, false);
                }
                
                itemSelectForm.append(cg);
            }
        }

        showSelectForm();
    }

    private void startProgress(Event e) {
        // The finishSync branches and the percentage both depend on this total.
        totalBytes = e.getTotal();

        // We know the total size of the transfer now.
        overallGauge.setMaxValue(totalBytes);
        overallProgress.setMaxValue(totalBytes);

        // For calculating the transfer rate and elapsed time.
        startTime = System.currentTimeMillis();

        // This is run regularly to update the GUI.
        progressUpdater = new ProgressUpdater();
        // finishSync and onAbort stop the updater through the progressUpdater field.
        new Thread(progressUpdater).start();

        showProgressForm();
    }

    /** Updates the transfer screen every few seconds until stopped. */
    private final class ProgressUpdater implements Runnable {
        // true from construction, so a stop that comes before the thread runs is kept
        private volatile boolean running = true;

        public final void run() {
            while (running) {
                try {
                    // The loop sleeps before each redraw, so the first update comes three seconds
                    // after the start. After stop, the loop may still finish one sleep and one
                    // redraw before it exits.
                    Thread.sleep(3000L);

                    long elapsed = System.currentTimeMillis() - startTime;
                    String elapsedStr = TextUtil.formatTime(elapsed, false);
                    // These counters are written by the event handlers on another thread.
                    String percentStr = formatTotalPercent(doneTotal);
                    String transferStr = formatTransfer(doneTotal, totalBytes);
                    String rateStr = formatRate(doneTotal);
                    String monStr = formatTransfer(monthlyTransfer, 0);

                    summaryItem.setText(
                            elapsedStr + " " + percentStr + " " + transferStr +
                            " " + rateStr + " (this month: " + monStr + ")");

                    // A value is set only while the gauge has a definite maximum; while indefinite
                    // it just keeps running.
                    if (overallGauge.getMaxValue() != Gauge.INDEFINITE) {
                        overallGauge.setValue(doneTotal);
                        overallProgress.setValue(doneTotal);
                    }

                    if (currentGauge.getMaxValue() != Gauge.INDEFINITE) {
                        currentGauge.setValue(itemDone);
                        currentProgress.setValue(itemDone);
                    }
                } catch (Exception e) {
                    log.debug(e);
                }
            }
        }

        final void stop() {
            running = false;
        }
    }

    private void commitProgress() {
        // The bytes counted so far become the base for the next item, because updateProgress adds
        // each item's own progress to doneBefore. For items of 300 and 200 bytes, after the first
        // commit doneBefore is 300, and 150 bytes into item two doneTotal is 450.
        doneBefore = doneTotal;
    }

    /**
     * The order of the branches matters. A 31 with totalBytes 0 lands in the second branch and
     * counts as success; a 37 is always a failure. wasSuccessful only decides whether the screen is
     * left. It stays false just for 37 in devMode, so the failure text stays on the info screen.
     */
    private void finishSync(Event e) {
        if (progressUpdater != null) {
            progressUpdater.stop();
        }

        WizardState wiz;

        boolean success = false;
        boolean wasSuccessful = false;
        Alert showAlert = null;
        
        // sync completed with data transferred
        if (e.getType() == 31 && totalBytes > 0) {
            // Only this branch, where data was transferred, marks the manager as synced.
            SyncManager.getInstance().markSynced();
            wasSuccessful = true;
            success = true;
        }

        // sync completed without data transfer
        else if (e.getType() == 38 ||
            (e.getType() == 31 && totalBytes == 0)) {
            if (e.isUserVisible()) {
                // An empty message is replaced by a default text, and the alert closes after seven
                // seconds.
                String msg = e.getMessage().equals("") ?
                        "No new downloaded items." : e.getMessage();
                showAlert = new Alert(null, msg, null, AlertType.INFO);
                showAlert.setTimeout(7000);
            }
            success = true;
            wasSuccessful = true;
        }
        
        // for sync fail
        else if (e.getType() == 37) {
            if (Settings.isSet("devMode")) {
                // No alert is built here, and the failure text goes onto the info screen, which
                // stays shown.
                showInfo(e.getMessage(), "Sync failed. ");
            }
            else {
                if (e.isUserVisible()) {
                    String msg = "Sync failed. " + e.getMessage();
                    showAlert = new Alert(null, msg, null, AlertType.INFO);
                    showAlert.setTimeout(5000);
                }
                wasSuccessful = true;
            }
        }

        // The monthly total is saved for every kind of ending, whatever the result.
        saveSettings();

        // Inside the wizard the alert is shown right away.
        if ((wiz = getWizardState()) != null && showAlert != null) {
            showAlert(showAlert.getString(), showAlert.getTimeout(), showAlert.getType());
        }

        if (wasSuccessful) {
            // Copied into final locals for the Runnable. Inside the wizard, only its synced flag
            // is set and the screen is not left; otherwise the screen goes back and shows the
            // alert, which may be null.
            final WizardState wizard = wiz;
            final boolean syncSucc = success;
            final Alert alert = showAlert;

            runLater(new Runnable() {
                public void run() {
                    if (wizard != null) {
                        setWizardSyncEnabled(wizard, syncSucc);
                        return;
                    }
                    goBackWithAlert(alert);
                }
            });
        }
    }

    /**
     * Stops the updater and saves the monthly total. The wizard then counts as synced only when
     * earlier downloads exist; outside the wizard the screen goes back.
     */
    private void onAbort() {
        if (progressUpdater != null) {
            progressUpdater.stop();
        }

        saveSettings();

        try {
            WizardState wiz =
                getWizardState();
            if (wiz != null) {
                setWizardSyncEnabled(wiz, false);
            }
            else {
                goBack();
            }
        } catch (Exception e) {
            log.error("failed to 'go back' after sync abort", e);
        }
    }

    private void updateProgress(Event e) {
        // Update individual item progress.
        int max = e.getMaxProgress();
        // itemDone is the progress within the current item only. The monthly total grows by the
        // event's own byte count.
        itemDone = e.getProgress();
        // The maximum changes only when it differs. For INDEFINITE, only the gauge changes, and
        // the custom bar keeps its old maximum.
        if (max != currentGauge.getMaxValue()) {
            if (max == Gauge.INDEFINITE) {
                currentGauge.setMaxValue(Gauge.INDEFINITE);
            }
            else {
                currentGauge.setMaxValue(max);
                currentProgress.setMaxValue(max);
            }
        }

        // Update the combined progress.
        doneTotal = doneBefore + itemDone;
        monthlyTransfer += e.getBytes();

        // Switches to the transfer form if another form is shown; showScreen does nothing when the
        // transfer form is already current.
        showProgressForm();
    }
    
    public final boolean allowsBack() {
        return true;
    }

    /**
     * Resets the transfer counters and recreates the screen.
     */
    public final void reset() {
        doneBefore = 0;
        doneTotal = 0;
        startTime = 0;
        totalBytes = 0;
        // The limit setting is in megabytes, so 50 becomes 52,428,800 bytes.
        monthlyTransfer = Settings.getLong("monDatTrans");
        monthlyLimit = Settings.getLong("monDatTransLimit") *
            (1024 * 1024);
        
        // Clearing screen makes initScreen build fresh forms; the contents of the old forms are
        // dropped.
        screen = null;
        initScreen();
    }
  
    /**
     * Chooses commands by the current form. Any form other than the three named here, such as the
     * info form, gets the default set.
     */
    protected final Command[] getCommands() {
        if (screen == transferForm) {
                return transferCommands;
        }
        else if (screen == itemSelectForm) {
                return selectCommands;
        }
        else if (screen != downloadScreen) {
            return defaultCommands;
        }
        else {
            return noCommands;
        }
    }

    /**
     * Only the monthly counter is written before the save. A save failure is logged and otherwise
     * ignored.
     */
    private void saveSettings() {
        Settings.setProperty("monDatTrans", String.valueOf(monthlyTransfer));
        try {
            Settings.save();
        }
        catch (IOException e) {
            log.error("setts save err - after sync", e);
        }
    }

    private void createForms() {
        transferForm = new Form("Transfer progress");
        infoForm = new Form("Transfer info");
        // A placeholder item, which deleteAll in showInfo or showMessages later removes.
        infoForm.append(" ");
        
        itemSelectForm = new Form("Select items");
        itemSelectForm.append(" ");

        // The download screen uses an indefinite, continuously running gauge, because no size is
        // known for it.
        downloadScreen = new ProgressScreen("Download",
                Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING, null, this, null, getMidlet());
        downloadScreen.setListener(new CancelAction()
        {
        });
        downloadItem = new StringItem(null, "");
        setItemLayout(downloadItem, Item.LAYOUT_CENTER |
                Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        downloadScreen.append(downloadItem);

        // The device configuration picks either running indefinite gauges or definite ones with
        // maximum 1 and value 0. startProgress later sets the real maximum.
        if (ConfigManager.isEnabled(DeviceConfiguration.INDEFINITE_GAUGES)) {
            overallGauge = new Gauge("Overall progress", false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING);
            currentGauge = new Gauge("Current download", false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING);
        }
        else {
            overallGauge = new Gauge("Overall progress", false, 1, 0);
            currentGauge = new Gauge("Current download", false, 1, 0);
        }

        // A width of -1 leaves the width unlocked, while the height is fixed at 20 pixels.
        overallGauge.setPreferredSize(-1, 20);
        currentGauge.setPreferredSize(-1, 20);

        overallGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_SHRINK |
                Item.LAYOUT_VSHRINK);
        currentGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_SHRINK |
                Item.LAYOUT_VSHRINK);

        // The summary line that ProgressUpdater rewrites every three seconds.
        summaryItem = new StringItem(null, "");
        setItemLayout(summaryItem, Item.LAYOUT_CENTER |
                Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

        overallProgress = new ProgressBar("Overall Progress:", 100, 0);
        currentProgress = new ProgressBar("Current Download:", 100, 0);

        progressItem = new StringItem("Progress:", "0%");
        setItemLayout(progressItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK);
        
        timeItem = new StringItem("Time:", TextUtil.formatTime(0L, false));
        setItemLayout(timeItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK |
                Item.LAYOUT_NEWLINE_AFTER);
        
        // When called from reset, totalBytes is 0 here, so a single size without a maximum is
        // shown.
        dataItem = new StringItem("Data Download:", formatTransfer(0, totalBytes));
        setItemLayout(dataItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK);
        
        rateItem = new StringItem("Rate:", formatRate(0));
        setItemLayout(rateItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK |
                Item.LAYOUT_NEWLINE_AFTER);
        
        monthlyItem = new StringItem("Monthly Transfer:",
                formatTransfer(monthlyTransfer, monthlyLimit));
        setItemLayout(monthlyItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK);

        // Only one of the two progress pairs is placed on the form, though both pairs keep being
        // updated.
        if (ConfigManager.isEnabled(DeviceConfiguration.CUSTOM_PROGRESS_BARS)) {
            transferForm.append(overallProgress);
            transferForm.append(currentProgress);
        } else {
            transferForm.append(overallGauge);
            transferForm.append(currentGauge);
        }
        transferForm.append(summaryItem);
    }

    private static void setItemLayout(StringItem item, int layout) {
        item.setLayout(layout);
        // Every item passed here gets the small proportional font.
        item.setFont(Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
    
    /**
     * The rate is bytes per second since startTime, shown in KB with one truncated decimal. For
     * 51200 bytes after 20 seconds, rate is 2560 and rate*10/1024 is 25, so the result is "2.5
     * KBps".
     */
    private String formatRate(int totalTrans) {
        // Before startProgress sets a start time, a fixed zero rate is returned.
        if (startTime == 0) {
            return "0.0 KBps";
        }

        int elapsedSec = (int) (System.currentTimeMillis() - startTime) / 1000;
        long rate = totalTrans / elapsedSec;
        long rateFracP = ((rate * 10) / 1024) % 10;
        long rateNum = ((rate * 10) / 1024) / 10; 
        return rateNum + "." + rateFracP + " KBps";
    }

    public static String formatTransfer(long val, long max) {
        if (max > 0) {
            // Both values go through TextUtil.formatSize with a 1024*1024 divisor and one decimal.
            // The last flag is true only for the final number in the string.
            return TextUtil.formatSize(val, 1024 * 1024, 1, false) + "/" +
                TextUtil.formatSize(max, 1024 * 1024, 1, true);
        }
        else {
            return TextUtil.formatSize(val, 1024 * 1024, 1, true);
        }
    }

    private String formatTotalPercent(int currTotal) {
        return formatPercent(currTotal, totalBytes);
    }

    private static String formatPercent(int itemProg, int max) {
        // With no known total, an empty string is returned.
        if (max <= 0) {
            return "";
        }

        // Long arithmetic keeps itemProg*100 from overflowing an int. For 450 of 1000 the result
        // is "45%", with the fraction dropped.
        long percent = (itemProg * 100L) / max;
        return String.valueOf(percent) + "%";
    }

    private void showProgressForm() {
        showScreen(transferForm);
    }

    private void showInfoForm() {
        showScreen(infoForm);
    }

    private void showSelectForm() {
        showScreen(itemSelectForm);
    }

    private void showDownloadForm() {
        showScreen(downloadScreen);
    }

    private void showScreen(final Form screen) {
        // Acts only when the form changes. screen is updated at once, so getCommands and
        // addMessage see the new form, while the display itself happens later in runLater.
        if (this.screen != screen) {
            this.screen = screen;
            runLater(new Runnable() {
                public void run() {
                    showWithoutAlert();
                }
            });
            pause();
        }
    }

    private void addMessage(String title, String extra, String[] images) {
        // Every title is stored, whichever form is shown. The eleventh message, with count 10,
        // overwrites slot 0.
        messages[messageCount % messages.length] = title;
        messageCount++;
        // On the download screen, the title, extra text and preview images are shown. On the
        // transfer form, a shortened title becomes the current item label. Otherwise the text is
        // added to the info form, which is then shown.
        if (screen == downloadScreen) {
            int fgColor = Display.getDisplay(
                    MboxMIDlet.getInstance()).getColor(Display.COLOR_FOREGROUND);
            downloadScreen.setStatus(title, extra);
            downloadScreen.setPreviewImage(images, fgColor);
            pause();
        }
        else if (screen == transferForm) {
            if (title != null) {
                // A title over 24 characters becomes its first 21 plus three dots, 24 characters
                // in all.
                String fmt = title.length() <= 24 ? title : (
                        title.substring(0, Math.min(21, title.length())) + "...");
                currentGauge.setLabel(fmt);
                currentProgress.setLabel(fmt);
                pause();
            }
        }
        else {
            String formatted = (title != null ? title : "") +
                (extra != null ? " " + extra : "");

            StringItem item = new StringItem(null, formatted, Item.PLAIN);
            item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
                    | Item.LAYOUT_NEWLINE_AFTER);
            infoForm.append(item);
            showInfoForm();
        }
    }
    
    private void showInfo(String msg, String title) {
        // Write the error message to the info screen.
        infoForm.deleteAll();
        StringItem headMsgItem = new StringItem(null, title, Item.PLAIN);
        headMsgItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE
                | Item.LAYOUT_NEWLINE_AFTER);
        infoForm.append(headMsgItem);

        if (msg != null) {
            StringItem item = new StringItem(null, msg, Item.PLAIN);
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE
                    | Item.LAYOUT_NEWLINE_AFTER);
            infoForm.append(item);
        }

        showInfoForm();
    }

    /**
     * Shows the last messages received during the sync.
     */
    private void showMessages() {
        infoForm.deleteAll();

        StringItem item = new StringItem(null, "^^^^^^^^^");
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER
                | Item.LAYOUT_EXPAND | Item.LAYOUT_2);
        infoForm.append(item);
        
        // Until the buffer wraps, slots 0 to messageCount-1 hold the messages in arrival order.
        if (messageCount <= messages.length) {
            for (int i = 0; i < messageCount; i++)  {
                String msg = messages[i];
                if (msg != null) {
                    item = new StringItem(null, msg);
                    item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER
                            | Item.LAYOUT_EXPAND | Item.LAYOUT_2);
                    infoForm.append(item);
                }
            }
        }
        else {
            // The buffer has wrapped, start from the oldest message.
            int start = messageCount;
            for (int i = 0; i < messages.length; i++) {
                item = new StringItem(null, messages[start % messages.length]);
                item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER
                        | Item.LAYOUT_EXPAND | Item.LAYOUT_2);
                // Null titles stored by addMessage are skipped.
                if (messages[start % messages.length] != null) {
                    infoForm.append(item);
                }
                start++;
            }
        }

        showInfoForm();
    }

    private void showLowStorageAlert() {
        Alert prompt = new Alert("Low storage space",
                "No space left. Select Yes to deleted viewed items " +
                "and make space for new ones. " +
                "\"Kept\" items will not be deleted.", null, AlertType.CONFIRMATION);
        // The prompt stays up until the user picks a command.
        prompt.setTimeout(Alert.FOREVER);
        prompt.addCommand(yesCommand);
        prompt.addCommand(noCommand);
        prompt.addCommand(alwaysCommand);
        prompt.addCommand(cancelCommand);
        prompt.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                SyncManager sm = SyncManager.getInstance();
                // Each choice sets the delete-viewed flag before the sync thread is woken.
                // "always" also stores the choice as a setting, and cancel also cancels the sync.
                if (c == noCommand) {
                    sm.setDeleteViewed(false);
                } else if (c == yesCommand) {
                    sm.setDeleteViewed(true);
                } else if (c == alwaysCommand) {
                    sm.setDeleteViewed(true);
                    Settings.setProperty("autoDelItems", "true");
                } else if (c == cancelCommand) {
                    sm.setDeleteViewed(false);
                    sm.cancel();
                }
                // Wake up the waiting sync thread.
                Object lock = sm.getLock();
                synchronized (lock) {
                    lock.notify();
                }
                // Returns to whichever form is current.
                showDisplayable(screen);
            }
        });
        showAlertNow(prompt);
    }

    /**
     * Sleeps for one millisecond so other threads can run; an interrupt is ignored.
     */
    private static void pause() {
        try {
            Thread.sleep(1L);
        }
        catch (InterruptedException e1) {}
    }
}

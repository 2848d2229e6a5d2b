package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.ui.ProgressBar;
import com.talnoro.poc.client.util.ui.wizard.WizardPage;
import com.talnoro.poc.client.util.ui.wizard.WizardScreen;
import com.talnoro.poc.client.communication.CommunicationFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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
 * SyncScreen presents the synchronisation progress
 * to the user and interacts with the synchronisation
 * functionality.
 */
public final class SyncScreen extends WizardPage implements EventListener {

  protected static Logger log = Logger.getLogger("Sync");

  private Form transferForm;
  private ProgressScreen downloadForm;
  private Form infoForm;
  private Form selectForm;

  // two alternate views of the progress status
  private Gauge overallGauge;
  private Gauge currentGauge;
  private ProgressBar overallBar;
  private ProgressBar currentBar;

  // status info for the form
  private StringItem progressItem;
  private StringItem timeItem;
  private StringItem dataItem;
  private StringItem rateItem;
  private StringItem monthlyItem;

  private int sessionBase; // bytes of items completed earlier in this session
  private int currentCount; // total bytes for session (including before base)
  private int cumulative; // bytes downloaded in this file for this session
  private long startTime; // start time of this session
  private int totalBytes; // expected total at start
  private long monthlyTransfer; // total bytes uploaded and downloaded this month
  private long monthlyLimit; // maximum bytes to transfer this month

  private ProgressUpdater updater;

  private static final Command showMessagesCommand = new Command("Show messages", Command.ITEM, 1);
  private String[] messages = new String[10];
  private int messageCount;

  // command sets
  private Command[] transferCommands;
  private Command[] defaultCommands;
  private Command[] selectCommands;

  private StringItem statusItem;
  private StringItem downloadStatusItem;

  private SyncManager syncManager;
  private Hashtable groupMap = new Hashtable();

  protected SyncScreen(final MIDlet midlet) {
    super(midlet, "sync");

    // set up the right/left commands
    final Vector commands = new Vector();
    commands.addElement(cancelCommand);
    commands.addElement(closeCommand);

    if (DeviceConfiguration.isKeyMapped(DeviceProfile.SHOW_PHONE_COMMAND)) {
      commands.addElement(phoneCommand);
    }

    // Command order is cancel, close, then phone when configured.
    transferCommands = new Command[commands.size()];
    commands.copyInto(transferCommands);

    // Dev mode adds the message log command.
    defaultCommands = Settings.getBoolean("devMode")
        ? new Command[] { showMessagesCommand, backCommand }
        : new Command[] { backCommand };

    selectCommands = new Command[] { continueCommandAlt, selectAllCommand, clearAllCommand };
  }

  protected final void refreshScreen() {
    // build the forms on first use and start with the info form
    if (displayable == null) {
      buildForms();
      displayable = infoForm;
    }
  }

  public final void commandAction(final Command c, final Displayable source) {
    try {
      // Commands from a screen that is no longer the current displayable are ignored.
      if (source != displayable) {
        return;
      }

      flushAppCache();

      // These checks do not exclude one another. Every command except cancel also reaches
      // handleCommand below, including phone, select all, clear all and continue.
      if (c == phoneCommand) {
        clearDisplay();
      }

      if (c == showMessagesCommand) {
        showLog();
      }

      if (c == selectAllCommand) {
        setAllSelected(true);
      }

      if (c == clearAllCommand) {
        setAllSelected(false);
      }

      if (c == continueCommandAlt) {
        try {
          // iterate through the choices to find the unselected items
          for (final Enumeration keys = groupMap.keys(); keys.hasMoreElements();) {
            final ChoiceGroup group = (ChoiceGroup) keys.nextElement();
            final Channel channel = (Channel) groupMap.get(group);
            final BinItem[] items = channel.getItems();

            // Index i of the group matches items[i] because onItemsReady built the choice elements
            // in the order returned by channel.getItems(). Both calls must keep returning the same
            // order, or the wrong item gets dropped.
            for (int i = 0; i < group.size(); ++i) {
              if (!group.isSelected(i)) {
                // drop the unselected item from the channel
                channel.removeItem(items[i]);
              }
            }
          }
        } catch (final Exception exc) {
          log.logWithThrowable("item selection error", exc);
        } finally {
          // This runs in finally, so the download view is shown and the waiting sync manager is
          // woken even if a selection error was logged. Without the notify, the manager thread
          // stays blocked. The notify must hold the manager's monitor, and syncManager is only set
          // once event 39 has arrived.
          showDownload();

          // allow the sync manager to continue with current channel
          synchronized (syncManager) {
            syncManager.notify();
          }
        }
      }

      if (c == backCommand && source == selectForm) {
        // leaving the selection form ends the waiting sync as Cancel does: abort wakes it, and
        // its end (event 35) goes back
        SyncManager.getInstance().abort();
        return;
      }

      if (c == cancelCommand) {
        // various different ways to cancel based on type of connection
        final String type = CommunicationFactory.create().getProtocol();
        final SyncManager mgr = SyncManager.getInstance();

        if (source == transferForm && mgr.isActive()) {

          // Over Bluetooth the abort only takes effect after the current file, so the user is told
          // instead of seeing "Cancelling...".
          if (type.equals("Bluetooth")) {
            // inform the user that the abort is deferred
            createAlert("Sync will abort after completing current file transfer.", 4000);
          } else {

            // show that cancellation is in progress
            currentGauge.setLabel("Cancelling...");
            currentBar.setLabel("Cancelling...");
            pauseBriefly();
          }
        } else if (source == downloadForm && mgr.isActive()) {
          downloadForm.setMessages("Cancelling...", null);
        }

        // An Http sync is stopped by clearing its run flag. Every other connection type is aborted
        // directly.
        if (type.equals("Http")) {
          // http: flag the sync manager to stop
          mgr.setKeepRunning(false);
        } else {
          // abort the sync manager
          mgr.abort();
        }
        // Returning here keeps cancel away from the base handler.
        return;
      }

      // handle base command set
      handleCommand(c);

    } catch (final Throwable t) {
      log.logWithThrowable("dlprgs command err", t);
    }
  }

  private void setAllSelected(final boolean selected) {
    for (final Enumeration keys = groupMap.keys(); keys.hasMoreElements();) {
      final ChoiceGroup group = (ChoiceGroup) keys.nextElement();

      for (int i = 0; i < group.size(); ++i) {
        group.setSelectedIndex(i, selected);
      }
    }
  }

  /**
   * A failed sync still completes the step as successful when any channel has a positive size. The
   * step is completed as failed only when no channel has.
   */
  private static void applyWizard(final WizardScreen screen, final boolean successful) {
    if (successful) {
      screen.completeStep(true);
      return;
    }

    // check the channels to ensure there are no items selected for download in any of them
    boolean noAction = true;

    final Vector channels = MbinManager.getInstance().getChannels();
    if (channels == null || channels.size() == 0) {
      screen.completeStep(false);
    }

    if (channels != null) {
      for (int i = 0; i < channels.size(); ++i) {
        final Channel channel = (Channel) channels.elementAt(i);
        if (channel.itemCount() > 0) {
          screen.completeStep(true);
          noAction = false;
          break;
        }
      }
    }

    if (noAction) {
      screen.completeStep(false);
    }
  }

  public final void onEvent(final Event event) {
    try {
      switch (event.getType()) {

        case 10:
          // increase the progress markers
          onProgress(event);
          break;

        case 30:
          // display the message while waiting for next download
          showMessage(event.getMessage(), event.getDetail(), event.getImages());
          break;

        case 31:
        case 37:
        case 38:
          onFinish(event);
          break;

        case 32:
          // roll the current byte count into the base value
          commitProgress();
          break;

        case 33:
          // set up the counters and show progress
          onStart(event);
          break;

        case 34:
          showDownload();
          break;

        case 35:
          // sync has been aborted - return to the previous screen
          onAbort();
          break;

        case 36:
          // allow the user to delete items
          showLowStorage();
          break;

        case 39:
          // display items in UI and allow the user to select those to be downloaded.
          onItemsReady(event);
          break;

        default:
          log.logMessage("spsc unexpected event " + event.getType());
      }
    } catch (final Throwable e) {
      log.logWithThrowable("sync err 3", e);
    }
  }

  private void onItemsReady(final Event event) {
    syncManager = (SyncManager) event.getSource();

    final Vector data = event.getResults();
    selectForm.deleteAll();
    // The map and the form are cleared together, so a stale group never maps to a channel.
    groupMap.clear();

    final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    for (final Enumeration e = data.elements(); e.hasMoreElements();) {
      final Channel channel = (Channel) e.nextElement();

      final BinItem[] items = channel.getItems();
      if (items.length > 0) {
        final int MAX_NAMELEN = 40;
        String name = channel.getKey();
        // Example: names over 40 characters keep 36 characters plus "...", 39 in all. Titles over
        // 50 characters keep 46 plus "...".
        if (name.length() > MAX_NAMELEN) {
          name = name.substring(0, MAX_NAMELEN - 4) + "...";
        }

        final int MAX_LENGTH = 50;
        final String elements[] = new String[items.length];
        for (int i = 0; i < items.length; ++i) {
          final MediaItem entry = items[i].getMediaEntry();

          // truncate long titles
          String title = entry.getName();
          if (title.length() > MAX_LENGTH) {
            title = title.substring(0, MAX_LENGTH - 4) + "...";
          }

          elements[i] = title + " " + formatTransfer(entry.getPriority(), 0);
        }

        final ChoiceGroup group = new ChoiceGroup(name, ChoiceGroup.MULTIPLE, elements, null);

        // wrap long entries
        group.setFitPolicy(Choice.TEXT_WRAP_ON);
        groupMap.put(group, channel);

        for (int i = 0; i < group.size(); ++i) {
          group.setFont(i, font);
          // initially select nothing
          group.setSelectedIndex(i, false);
        }

        selectForm.append(group);
      }
    }

    showSelect();
  }

  private void onStart(final Event event) {
    this.totalBytes = event.getItemCount();

    // set the expected total on the overall progress views
    overallGauge.setMaxValue(totalBytes);
    overallBar.setMax(totalBytes);

    this.startTime = System.currentTimeMillis();
    // A new updater thread starts for each sync. onFinish and onAbort stop it.
    updater = new ProgressUpdater(this);
    new Thread(updater).start();

    // begin the updater and show the initial counters
    showProgress();
  }

  private void commitProgress() {
    // roll the current byte count into the base value for the new item
    sessionBase = currentCount;
  }

  private void onFinish(final Event event) {
    // The updater is stopped first so its thread no longer overwrites the status once the sync has
    // ended.
    if (updater != null) {
      updater.stop();
    }

    boolean success = false;

    boolean displayFlag = false;
    Alert alert = null;

    // An event 31 with totalBytes of 0 falls through to the next branch, so it gets no sound and
    // no resumeDownloads.
    if (event.getType() == 31 && totalBytes > 0) {

      if (Settings.getBoolean("sound")) {
        // play a sound upon completion
        playSound("/media/Notify.awb", "audio/amr");
      }

      SyncManager.getInstance().resumeDownloads();
      success = true;
      displayFlag = true;
    } else if (event.getType() == 38 || (event.getType() == 31 && totalBytes == 0)) {

      if (event.isUserVisible()) {
        final String userMsg = event.getMessage();
        // An empty message is replaced by a default text. A missing message gives no alert at all.
        final String info = userMsg.equals("") ? "No new downloaded items." : userMsg;

        alert = new Alert(null, info, null, AlertType.INFO);
        alert.setTimeout(7000);
      }

      displayFlag = true;
      success = true;
    } else if (event.getType() == 37) {

      // In dev mode a failure goes to the info form and displayFlag stays false. The wizard step
      // is not completed and no alert is shown.
      if (Settings.getBoolean("devMode")) {
        showInfoPair(event.getMessage(), "Sync failed. ");
      } else {
        // display the exception message if available

        if (event.isUserVisible()) {
          alert = new Alert(null, "Sync failed. " + event.getMessage(), null, AlertType.INFO);
          alert.setTimeout(5000);
        }

        displayFlag = true;
      }

      success = false;
    }

    // update persistent data for each sync go
    saveSettings();

    final WizardScreen screen = getNavigator();

    // With a wizard, the alert is shown here. Without one, it is shown on the UI thread below and
    // may be null there.
    if (screen != null && alert != null) {
      showInfoAlert(alert.getString(), alert.getTimeout(), alert.getType());
    }

    // complete the wizard step or show the alert on the UI thread
    if (displayFlag) {

      final boolean completed = success;
      final Alert finalAlert = alert;

      runOnUiThread(new Runnable() {
        public final void run() {

          if (screen != null) {
            applyWizard(screen, completed);
          } else {
            // show any alert generated
            showScreenAlert(finalAlert);
          }
        }
      });
    }
  }

  private void onAbort() {
    if (updater != null) {
      updater.stop();
    }

    // update persistent data for each sync go
    saveSettings();

    try {
      final WizardScreen screen = getNavigator();
      if (screen != null) {
        applyWizard(screen, false);
      } else {
        goBack();
      }

    } catch (final Exception exc) {
      log.logWithThrowable("failed to 'go back' after sync abort", exc);
    }
  }

  private void onProgress(final Event event) {
    // get the current size of the file being uploaded/downloaded
    final int currentMax = event.getCurrentTotal();
    // getCurrentCount is the byte count within the current file. It restarts per file, and
    // sessionBase is added to get the session total.
    cumulative = event.getCurrentCount();

    // The gauge maximum is only touched when it changes. A total of -1 switches the gauge to
    // indefinite.
    if (currentMax != currentGauge.getMaxValue()) {

      if (currentMax == -1) {
        currentGauge.setMaxValue(Gauge.INDEFINITE);
        // the bar keeps its last set maximum
      } else {
        currentGauge.setMaxValue(currentMax);
        currentBar.setMax(currentMax);
      }
    }

    currentCount = sessionBase + cumulative;

    // add to the number of bytes for monthly total
    final int bytes = event.getBytes();
    // The bytes from every progress event are summed into the monthly total. saveSettings persists
    // that total.
    monthlyTransfer += bytes;

    // the displayed values are updated by the progress updater
    showProgress();
  }

  public final boolean isAbortable() {
    return true;
  }

  public final void reset() {
    sessionBase = 0;
    currentCount = 0;
    startTime = 0L;
    totalBytes = 0;

    // fetch persistent stats
    monthlyTransfer = Settings.getLong("monDatTrans");
    // The stored limit is converted to bytes by multiplying by 1024 * 1024. Example: 50 becomes
    // 52,428,800.
    monthlyLimit = Settings.getLong("monDatTransLimit") * 1024L * 1024;

    // Clearing displayable makes refreshScreen build a fresh set of forms and start again on the
    // info form.
    displayable = null;
    refreshScreen();
  }

  protected final Command[] createCommands() {
    if (displayable == transferForm) {
      return transferCommands;
    }

    if (displayable == selectForm) {
      return selectCommands;
    }

    if (displayable == downloadForm) {
      // The download view has no commands of its own.
      return noCommands;
    }

    return defaultCommands;
  }

  private void saveSettings() {
    // simply store the monthly transfer
    Settings.setProperty("monDatTrans", String.valueOf(this.monthlyTransfer));

    try {
      Settings.save();
    } catch (final IOException exc) {
      log.logWithThrowable("setts save err - after sync", exc);
    }
  }

  private void buildForms() {
    transferForm = new Form("Transfer progress");
    infoForm = new Form("Transfer info");
    // The placeholder in selectForm is removed by the deleteAll in onItemsReady.
    infoForm.append(" ");
    selectForm = new Form("Select items");
    selectForm.append(" ");

    // progress screen for downloads
    downloadForm = new ProgressScreen("Download", Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, null, this, null, getMidlet());
    // The download form's cancel action is an empty CancelAction.
    downloadForm.setCancelAction(new CancelAction() {});
    downloadStatusItem = new StringItem(null, "");
    setItemLayout(downloadStatusItem, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
    downloadForm.append(downloadStatusItem);

    if (DeviceConfiguration.isKeyMapped(DeviceProfile.INDETERMINATE_PROGRESS)) {
      // use indeterminate gauges where configured
      overallGauge = new Gauge("Overall progress", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
      currentGauge = new Gauge("Current download", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    } else {
      overallGauge = new Gauge("Overall progress", false, 1, Gauge.CONTINUOUS_IDLE);
      currentGauge = new Gauge("Current download", false, 1, Gauge.CONTINUOUS_IDLE);
    }

    overallGauge.setPreferredSize(-1, 20);
    currentGauge.setPreferredSize(-1, 20);

    overallGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
    currentGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);

    statusItem = new StringItem(null, "");
    setItemLayout(statusItem, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

    overallBar = new ProgressBar("Overall Progress:", 100, 0);
    currentBar = new ProgressBar("Current Download:", 100, 0);

    progressItem = new StringItem("Progress:", "0%");
    setItemLayout(progressItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK);

    timeItem = new StringItem("Time:", GeneralUtils.formatDuration(0, false));
    setItemLayout(timeItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

    dataItem = new StringItem("Data Download:", formatTransfer(0, totalBytes));
    setItemLayout(dataItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK);

    rateItem = new StringItem("Rate:", formatRate(0));
    setItemLayout(rateItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER);

    monthlyItem = new StringItem("Monthly Transfer:", formatTransfer(monthlyTransfer, monthlyLimit));
    setItemLayout(monthlyItem, Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK);

    if (DeviceConfiguration.isKeyMapped(DeviceProfile.SPLIT_PROGRESS_VIEW)) {
      transferForm.append(overallBar);
      transferForm.append(currentBar);
    } else {
      transferForm.append(overallGauge);
      transferForm.append(currentGauge);
    }

    transferForm.append(statusItem);
  }

  private static void setItemLayout(final StringItem item, final int layout) {
    item.setLayout(layout);
    item.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  }

  private String formatRate(final int count) {
    if (startTime == 0) {
      return "0.0 KBps";
    }

    // Duration is in whole seconds, so it is 0 during the first second after the start. The
    // updater first calls this after a 3 s sleep.
    final int duration = (int) (System.currentTimeMillis() - startTime) / 1000;
    final long rate = count / duration;

    // format to 1 significant digit. Rate is in bytes per second
    final long decimal = ((rate * 10) / 1024) % 10;
    final long whole = (rate * 10) / 1024 / 10;

    return whole + "." + decimal + " KBps";
  }

  public static String formatTransfer(final long amount, final long limit) {
    // A limit of zero or less shows the amount alone. Otherwise the result is "amount/limit".
    if (limit > 0) {
      return GeneralUtils.formatSize(amount, 1024 * 1024, 1, false) + "/" + GeneralUtils.formatSize(limit, 1024 * 1024, 1, true);
    } else {
      return GeneralUtils.formatSize(amount, 1024 * 1024, 1, true);
    }
  }

  private String getPercent(final int count) {
    return percent(count, totalBytes);
  }

  private static String percent(final int count, final int max) {
    // A maximum of zero or less gives an empty string instead of dividing by zero.
    if (max <= 0) {
      return "";
    }

    // The multiply is done in long so that large byte counts do not overflow int. Example: 3 of 8
    // gives 37%.
    final long result = (count * 100L) / max;
    return String.valueOf(result) + "%";
  }

  /**
   * ProgressUpdater is run in a separate thread to
   * update the sync status display on a periodic
   * basis.
   */
  private static final class ProgressUpdater implements Runnable {

    private final SyncScreen screen;
    // true from construction, so a stop that comes before the thread runs is kept
    private volatile boolean running = true;

    ProgressUpdater(final SyncScreen screen) {
      this.screen = screen;
    }

    public final void run() {
      while (running) {
        try {
          Thread.sleep(3000);

          final long duration = System.currentTimeMillis() - screen.startTime;
          final String time = GeneralUtils.formatDuration(duration, false);
          final String percent = screen.getPercent(screen.currentCount);
          final String amount = formatTransfer(screen.currentCount, screen.totalBytes);
          final String rate = screen.formatRate(screen.currentCount);
          final String monthly = formatTransfer(screen.monthlyTransfer, 0);

          screen.statusItem.setText(time + " " + percent + " " + amount + " " + rate + " " + "(this month: " + monthly + ")");

          // Values are only pushed into views that have a definite maximum.
          if (screen.overallGauge.getMaxValue() != Gauge.INDEFINITE) {
            screen.overallGauge.setValue(screen.currentCount);
            screen.overallBar.setProgress(screen.currentCount);
          }

          if (screen.currentGauge.getMaxValue() != Gauge.INDEFINITE) {
            screen.currentGauge.setValue(screen.cumulative);
            screen.currentBar.setProgress(screen.cumulative);
          }

        } catch (final Exception exc) {
          log.logException(exc);
        }
      }
    }

    final void stop() {
      running = false;
    }
  }

  private void showProgress() {
    showForm(transferForm);
  }

  private void showInfo() {
    showForm(infoForm);
  }

  private void showSelect() {
    showForm(selectForm);
  }

  private void showDownload() {
    showForm(downloadForm);
  }

  private void showForm(final Form form) {
    // The form is switched only when it changes. The UI work is queued on the UI thread, and the
    // short pause lets that thread run.
    if (displayable != form) {

      displayable = form;

      runOnUiThread(new Runnable() {
        public final void run() {
          showDefaultAlert();
        }
      });

      pauseBriefly();
    }
  }

  private void showMessage(final String msg, final String detail, final String[] images) {
    // remember the messages in a rolling buffer
    this.messages[messageCount % messages.length] = msg;
    ++messageCount;

    // show the message in whichever mode is active
    if (displayable == downloadForm) {
      final int color = Display.getDisplay(MboxMIDlet.getInstance()).getColor(Display.COLOR_FOREGROUND);
      downloadForm.setMessages(msg, detail);
      downloadForm.setImages(images, color);
      pauseBriefly();
    } else if (displayable == transferForm) {

      if (msg != null) {
        final int MAXLEN = 24;
        // Example: a message longer than 24 characters keeps 21 characters plus "...", 24 in all.
        final String value = (msg.length() <= MAXLEN) ? msg : msg.substring(0, Math.min(MAXLEN - 3, msg.length())) + "...";

        currentGauge.setLabel(value);
        currentBar.setLabel(value);
        pauseBriefly();
      }
    } else {
      // Outside the progress views, messages are appended to the info form and accumulate there.
      final StringBuffer sb = new StringBuffer();

      if (msg != null) {
        sb.append(msg);
      }

      if (detail != null) {
        sb.append(" ").append(detail);
      }

      final StringItem msgItem = new StringItem(null, sb.toString(), Item.PLAIN);
      msgItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
      infoForm.append(msgItem);
      showInfo();
    }
  }

  private void showInfoPair(final String title, final String msg) {
    infoForm.deleteAll();

    final StringItem msgItem = new StringItem(null, msg, Item.PLAIN);
    msgItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
    infoForm.append(msgItem);

    if (title != null) {
      final StringItem titleItem = new StringItem(null, title, Item.PLAIN);
      titleItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
      infoForm.append(titleItem);
    }

    showInfo();
  }

  private void showLog() {
    infoForm.deleteAll();

    final StringItem msgItem = new StringItem(null, "^^^^^^^^^");
    msgItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
    infoForm.append(msgItem);

    // show the buffered messages, oldest first
    if (messageCount <= messages.length) {

      for (int i = 0; i < messageCount; ++i) {
        final String msg = messages[i];
        if (msg != null) {
          final StringItem stringItem = new StringItem(null, msg);
          stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
          infoForm.append(stringItem);
        }
      }

    } else {
      // After wrapping, slot messageCount % 10 holds the oldest message. Example: after 13
      // messages, reading starts at slot 3. The literal 10 must stay equal to messages.length.
      int count = messageCount;

      for (int i = 0; i < messages.length; ++i) {
        final StringItem stringItem = new StringItem(null, messages[count % 10]);
        stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        if (messages[count % 10] != null) {
          infoForm.append(stringItem);
        }
        ++count;
      }
    }

    showInfo();
  }

  private void showLowStorage() {
    // give the user four possible responses to this request
    final Alert alert = new Alert("Low storage space", "No space left. Select Yes to deleted viewed items and make space for new ones. \"Kept\" items will not be deleted.", null, AlertType.CONFIRMATION);
    // The alert stays up until the user picks one of the four commands. The sync manager thread is
    // waiting on its lock in the meantime.
    alert.setTimeout(Alert.FOREVER);
    alert.addCommand(yesCommand);
    alert.addCommand(noCommand);
    alert.addCommand(alwaysCommand);
    alert.addCommand(cancelCommand);

    alert.setCommandListener(new CommandListener() {
      public final void commandAction(final Command command, final Displayable alert) {
        final SyncManager manager = SyncManager.getInstance();

        // respond to the user by performing the required action and releasing the lock on the sync manager
        if (command == noCommand) {
          manager.setDeleteViewed(false);
        } else if (command == yesCommand) {
          manager.setDeleteViewed(true);
        } else if (command == alwaysCommand) {
          manager.setDeleteViewed(true);
          // "Always" also stores the choice in settings. Cancel additionally aborts the sync.
          Settings.setProperty("autoDelItems", "true");
        } else if (command == cancelCommand) {
          manager.setDeleteViewed(false);
          manager.abort();
        }

        // release the sync manager thread
        final Object lock = manager.getLock();
        synchronized (lock) {
          lock.notify();
        }

        // redisplay the current screen
        setDisplayable(displayable);
      }
    });

    showAlertNow(alert);
  }

  /**
   * The 1 ms sleep gives other threads, including the UI thread, a chance to run. An interrupt
   * only ends the pause early.
   */
  private static void pauseBriefly() {
    try {
      Thread.sleep(1);
    } catch (final InterruptedException exc) {
      // ignore
    }
  }
}

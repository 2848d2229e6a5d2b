/*
 * Entry MIDlet that verifies the installation, opens storage and starts the managers before
 * showing the main screen. startApp builds the display and screen manager, then checkInstallation
 * confirms a device name and key profile from settings, the record store or a server query, and
 * continueStart takes the MIDlet lock. From there either loadAndStart runs the startup wizard or
 * startStorageSetup runs on a worker thread, and both end in finishStartup. finishStartup opens
 * the mbin, directory, interaction, account and sync managers in a fixed order and sets startedUp.
 * Only once startedUp is set do destroyApp and exitApp save state. The status splash, the state
 * flag and the singleton instance are shared by all these steps.
 */
package com.talnoro.poc.client;

import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.media_directory.MediaDirectory;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.MediaStorage;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.ui.SettingsScreen;
import com.talnoro.poc.client.ui.SecuritySettingsScreen;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.MidletScreen;
import com.talnoro.poc.client.ui.FileSelectorScreen;
import com.talnoro.poc.client.ui.SplashScreen;
import com.talnoro.poc.client.ui.UpgradeScreen;
import com.talnoro.poc.client.ui.wizards.StartupWizard;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.io.FileUtil;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.util.midlet.MidletLock;
import com.talnoro.poc.client.util.ui.FormUtil;
import com.talnoro.poc.client.util.ui.Navigable;
import com.talnoro.poc.client.util.ui.wizard.WizardScreen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The midlet point of entry into the Mobile Client.
 * It abstracts some of the differences between the
 * Installer require and full version of the app.
 * 
 */
public class MboxMIDlet extends MIDlet implements CommandListener {

    // Singleton
    protected static MboxMIDlet instance = null;
    // LCDUI environment
    protected static Display display;
    /**
     * Splash screen that shows progress text; finishStartup sets it to null in all outcomes, so
     * methods that write to it after that point need it to be non-null.
     */
    protected SplashScreen status;
    // Logging manager
    protected static Logger logger;
    // State of the MIDlet: 0 = initial/paused, 1 = running, 2 = destroyed
    private int state = 0;
    /**
     * Guards the preference load in initializeFrom; only while it is false are settings read from
     * storage and the device values copied into them.
     */
    private boolean storageReady = false;
    // Standard user choices
    private static final Command settingsCommand = new Command("Show Settings", Command.SCREEN, 3);
    /**
     * Offered only on the update alert; its handler builds the release notes URL from the
     * serviceHost setting.
     */
    private static final Command releaseNotesCommand = new Command("Release Notes", Command.SCREEN, 3);
    // set once the startup has completed
    private boolean startedUp;
    /**
     * Chooses the startup path in continueStart: true runs loadAndStart on the calling thread,
     * false runs startStorageSetup on a new thread.
     */
    private boolean needsBtSetup = true;
    /**
     * Set once openStorage succeeds, so ensureStorage opens and initializes the storage at most
     * once per run.
     */
    private boolean storageOpened;
    /**
     * Filled only when the device name came from the record store or the server, and later copied
     * into Settings by initializeFrom.
     */
    private String deviceName;
    /**
     * Filled only when the key profile came from the record store or the server, and later copied
     * into Settings by initializeFrom.
     */
    private String deviceConfig;
    /**
     * Record store that keeps the device name across runs when the settings carry no usable value.
     */
    private String deviceRecordName = "deviceFromServer";

    /**
     * Called to initialize the MIDLet. On the first call it sets up the
     * display and the controls, verifies the installation and continues
     * the startup. Later calls refresh the current screen.
     * 
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() throws MIDletStateChangeException {

        // A SecurityException from any startup step below is answered with the security settings
        // screen instead of ending the MIDlet.
        try {
            // Check whether the midlet has been already initialized.
            if (instance == null) {

                // Set first, so a later startApp after pauseApp takes the resume branch even if
                // this first start stopped early at a check.
                instance = this;

                // The splash must exist before createControls and checkInstallation, because both
                // write their progress to it.
                initDisplay();

                try {
                    createControls();
                } catch (Exception ex) {
                    logger.logDetailed(ex);
                    return;
                }

                // Settings must be initialized before checkInstallation, which reads deviceName
                // and deviceConfig from them.
                Settings.initialize(this);

                logger = Logger.getLogger("Gen");

                // A failed check has already put up an error screen, so startup simply stops here.
                if (!checkInstallation()) {
                    return;
                }

                // Without the file permissions the user is sent to the security settings screen
                // and continueStart is not reached.
                if (!FileUtil.checkPermissions()) {
                    showInstallWizard();
                    return;
                }

                continueStart();
            } else {
                // resumed after pauseApp: running again, so an exit saves state
                state = 1;
                // On resume only the current screen is redrawn; no initialization is repeated.
                ScreenManager.peekInstance().refreshScreen();
                return;
            }

        } catch (SecurityException ex) {
            showInstallWizard();
            return;
        }
    }

    /**
     * Adds data as a new record each call rather than replacing one, creating the store if needed.
     * Any RecordStoreException is swallowed, so the value is lost and a later readRecord returns
     * whatever the store already holds, or null.
     */
    private static void writeRecord(String data, String recordStoreName) {
        RecordStore recordStore = null;
        try {
            try {
                // True creates the store on first use.
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                recordStore.addRecord(data.getBytes(), 0, data.length());
            } finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        } catch (RecordStoreException ex) {
            // nothing.. will return null later
        }
    }

    /**
     * Returns the first record the enumeration yields as a string, or null when the store is
     * missing or empty. Opening with create set to false throws for a missing store, and that
     * exception ends up in the null return.
     */
    private static String readRecord(String recordStoreName) {
        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] utf8Data = enumeration.nextRecord();
                return new String(utf8Data);
            }
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            // The enumeration and store are released on every path, including the early return of
            // a record.
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                    // nothing
                }
            }
        }
        return null;
    }

    /**
     * Returns true when the device name and key profile are known and the profile loads, querying
     * the server for whichever is missing. Every false return has first shown an error or message
     * screen. The numeric codes 100 to 108 appended to the error text tell which check failed.
     */
    private boolean checkInstallation() {
        // make sure that device name is available
        String name = null;
        boolean haveDeviceName = false;
        boolean haveDeviceConfig = false;
        // Trailing white space only and the literal "Unknown" count as no value for both the name
        // and the config.
        status.setStatus("Verifying package");

        name = Settings.getString("deviceName");
        if (name != null && name.trim().length() > 0 && !name.equals("Unknown")) {
            // A usable name in the settings is also written to the record store, so a later run
            // with empty settings can still recover it.
            writeRecord(name, deviceRecordName);
            haveDeviceName = true;
        }
        // Falls back to the stored name; only this branch and the server branches fill the
        // deviceName field.
        if (!haveDeviceName && (name = readRecord(deviceRecordName)) != null) {
            deviceName = name;
            haveDeviceName = true;
        }

        // make sure that device config is available
        String config = null;
        config = Settings.getString("deviceConfig");
        if (config != null && config.trim().length() > 0 && !config.equals("Unknown")) {
            writeRecord(config, "deviceConfigFromServer");
            haveDeviceConfig = true;
        }
        if (!haveDeviceConfig && (config = readRecord("deviceConfigFromServer")) != null) {
            deviceConfig = config;
            haveDeviceConfig = true;
        }

        // A known config must load as a key profile; checkVersion also applies its flags to
        // Settings as a side effect.
        if (haveDeviceConfig) {
            if (!checkVersion(config)) {
                showError("You have a wrong version of Talnoro\n"
                        + "Select WebInstaller to get the correct one.", true, 100);
                return false;
            }
        }

        // The JAD supplies MIDlet-Jar-Size, so a missing or blank value means the JAD was not
        // loaded (code 101).
        String size = getAppProperty("MIDlet-Jar-Size");
        if (size == null || size.trim().length() == 0) {
            // .jad file wasn't loaded
            showError("Talnoro wasn't installed properly\n(jad file missing)\n" + "Select WebInstaller to get the full version.", true, 101);
            return false;
        } else {
            // The server is asked only when the name or the config is still unknown.
            if (!haveDeviceName || !haveDeviceConfig) {

                // 1st checking settings for valid deviceName
                if (!haveDeviceName) {
                    // Without any stored name, the vendor reported by DeviceConfiguration is sent
                    // instead; a null or "Unknown" vendor ends the check with code 102.
                    name = DeviceConfiguration.getInstance().getVendor();

                    if (name == null || name.equals("Unknown")) {
                        showError("You have a wrong version of Talnoro\n" + "Select WebInstaller to get the correct one.", true, 102);
                        return false;
                    }
                }

                // now, checking for either name or config
                String resp = null;
                // config may still be null here when only the name was missing.
                String deviceCheckUrl = RequestUrls.deviceInstallableQuery(name, config);
                try {
                    resp = CommunicationFactory.create().fetchString(deviceCheckUrl);
                    // The response prefix selects the branch. For example, "ok\nsomeName" splits
                    // into two tokens, and token 1, "someName", becomes the stored device name.
                    if (resp != null && resp.startsWith("ok")) {
                        Vector tokens = GeneralUtils.split(resp, '\n', true, false);
                        deviceName = (String) tokens.elementAt(1);
                        writeRecord(deviceName, deviceRecordName);
                        return true;

                    } else if (resp != null && resp.startsWith("unsupported")) {
                        showError("We're sorry, but your Phone is not supported yet.", false, 103);
                        return false;
                    } else if (resp != null && resp.toLowerCase().indexOf("html") != -1) {
                        // An HTML body is treated as a connection failure: the IOException is
                        // caught below and shows the connection message.
                        throw new IOException(resp);
                    } else if (resp != null && resp.trim().length() == 0) {
                        // An empty body usually means networking is off for applications, so this
                        // screen also offers Ignore (code 108).
                        showError("The verification request returned an empty response.\nIs networking enabled for applications?\n"
                                + "Select WebInstaller to re-install or select Ignore to continue.", true, true, 108);
                        return false;
                    } else if (!haveDeviceConfig && resp != null) {
                        Vector tokens = GeneralUtils.split(resp, '\n', true, false);
                        if (tokens.size() == 0) {
                            showError("The verification request returned a bad response\nIs networking enabled for applications?\n"
                                    + "Select WebInstaller to re-install or select Ignore to continue. (" + resp + ")", true, true, 107);
                            return false;
                        }
                        config = (String) tokens.elementAt(0);
                        name = (String) tokens.elementAt(1);
                        if (!checkVersion(config)) {
                            showError("You have a wrong version of Talnoro\n"
                                    + "Select WebInstaller to get the correct one.", true, 104);
                            return false;
                        }
                        // Both values are stored and kept in fields only after the profile has
                        // loaded.
                        writeRecord(name, deviceRecordName);
                        deviceName = name;
                        writeRecord(config, "deviceConfigFromServer");
                        deviceConfig = config;
                        return true;

                    } else {
                        // Reached when the config was already known but the response matched none
                        // of the prefixes above.
                        showError("You have a wrong version of Talnoro\n"
                                + "Select WebInstaller to get the correct one.", true, 105);
                        return false;
                    }
                } catch (IOException ex) {
                    // Covers real I/O failures and the HTML-body case thrown above.
                    showMessage("Connection Error", "Talnoro failed to connect to the internet.", false);
                    return false;
                } catch (SecurityException ex) {
                    showMessage("Permission Required", "Talnoro requires more permissions. Please restart and allow access.", false);
                    return false;
                } catch (Exception ex) {
                    showError("Talnoro wasn't installed properly\n" + "Select WebInstaller to re-install.", true, true, 106);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the named key profile and applies its flags to Settings; an IllegalArgumentException
     * from loadKeyProfile means the profile is not valid for this build and yields false.
     */
    private static boolean checkVersion(String config) {
        try {
            DeviceConfiguration cfg = DeviceConfiguration.getInstance();
            cfg.loadKeyProfile(config);
            Settings stg = Settings.getInstance();
            stg.applyConfigFlags();
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Error screen without the Ignore choice.
     */
    private void showError(String text, boolean immediately, int code) {
        showError(text, immediately, false, code);
    }

    /**
     * With ignore, the screen also offers Ignore, which goes on through commandAction's
     * skipCommand branch.
     */
    private void showError(String text, boolean immediately, boolean ignore, int code) {
        // For example, text "X" with code 101 becomes "X (code=101)".
        text += " (code=" + code + ")";
        UpgradeScreen loop = new UpgradeScreen(this, text, immediately, ignore);
        loop.show();
    }

    /**
     * Continues startup after installation and permission checks pass, or when called again from
     * outside this class. It configures storage, picks the debug flag, takes the MIDlet lock and
     * then starts one of the two storage paths. startup stops early if the lock is held.
     */
    public final void continueStart() {
        try {
            // Read our settings
            Settings.getInstance().configureStorage();
            // needsBtSetup stays true only when skipBTSetup is set, which selects loadAndStart
            // below; otherwise startStorageSetup runs.
            if (!Settings.getBoolean("skipBTSetup")) {
                needsBtSetup = false;
            }

            // Initialize and start the manager
            DeviceConfiguration.getInstance();
            // A developer-mode key mapping forces the debug setting on before the logger is
            // configured from it.
            if (DeviceConfiguration.isKeyMapped(DeviceProfile.DEVELOPER_MODE)) {
                Settings.setProperty("debug", "true");
            }
            Logger.setSuppressed(Settings.getBoolean("debug"));

            logger.log("startApp");
            // The MIDlet counts as running from here, so exitApp may save state once startup has
            // finished.
            state = 1;
            // The lock is shared with the auto-sync MIDlet; if it is held, a message has been
            // shown and startup ends.
            if (!checkAutoSync()) {
                return;
            }

            if (needsBtSetup) {
                loadAndStart();
            } else {
                // startStorageSetup may wait for the user's choice of a media folder, whose commands
                // the thread that runs startApp delivers, so it runs on a thread of its own
                new Thread(new Runnable() {
                    public void run() {
                        startStorageSetup();
                    }
                }).start();
            }

        } catch (SecurityException ex) {
            // The permission message offers only Close, which leads to exitApp.
            showPermissionError(ex, false);
            return;
        }
    }

    private void showInstallWizard() {
        SecuritySettingsScreen screen = new SecuritySettingsScreen(this);
        screen.showDefaultAlert();
    }

    /**
     * Leaving state 1 makes exitApp skip saving until startApp sets it back to 1 on resume.
     */
    protected void pauseApp() {
        state = 0;
    }

    /**
     * Saves only after a completed startup. Every Throwable is swallowed so that shutdown never
     * fails with an exception from here.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (startedUp) {
            try { // make sure we shut down all recources
                logger.log("destroyApp");
                saveState();
                markDestroyed();
            } catch (Throwable ex) {
            }
        }
    }

    // commit settings, release resources and save state
    private static void saveState() {
        // Persists the mbin, then the interactions, then the settings; an IOException from any of
        // them is logged and skips the remaining steps.
        try {
            logger.log("saving state");
            MbinManager.getInstance().persist(false, 1);
            InteractionManager.getInstance().save();
            Settings.save();
            logger.log("save state done");
        } catch (IOException ise) {
            logger.logException(ise);
        }
    }

    /**
     * Pushes the screen with the given id, with the alert shown over it when one is given. On any
     * Throwable it logs, shows the error on the splash if still present, and returns null.
     */
    private Navigable showAlert(int screenId, Alert alert) {
        try {
            ScreenManager screenMgr = ScreenManager.peekInstance();
            Navigable screen = screenMgr.getScreen(screenId);
            screenMgr.pushScreen(screen, alert);
            return screen;
        } catch (Throwable ex) {
            logger.logDetailed(ex);
            if (status != null) {
                status.setStatus(Logger.describeThrowable(ex));
            }
            return null;
        }
    }

    /**
     * Opens storage and decides whether setup is needed, then either finishes startup at once or
     * runs the startup wizard. A storage failure other than a SecurityException, or media storage
     * that fails verification, makes runSetup true.
     */
    protected final void loadAndStart() {
        try {
            boolean runSetup = false;
            StartupWizard wz;

            // Initialize a new phone
            try {
                // open the storage
                StorageManager sm = openStorage();
                storageOpened = true;

                initializeFrom(sm);

                String fileUrl = GeneralUtils.toFileUrl(Settings.getInstance().getMediaPath());
                DeviceConfiguration.getInstance();
                // The media folder from the settings must verify as usable, with file connection
                // support taken from DeviceConfiguration.
                if (!MediaStorage.verifyMediaStorage(fileUrl, DeviceConfiguration.hasFileConnection())) {
                    runSetup = true;
                }
            } catch (SecurityException ex) {
                // startup stops at the permission message
                showPermissionError(ex, false);
                return;
            } catch (Exception ex) {
                runSetup = true;
            } catch (Throwable ex) {
                logger.logDetailed(ex);
                if (status != null) {
                    status.setStatus("Application Error...");
                }
            }

            MemoryUtil.collect(); // need all memory up front

            // The wizard receives runSetup; when it reports finished at once, startup completes
            // and goes to the main screen.
            wz = new StartupWizard(this, runSetup);
            if (wz.isFinished()) { // completed?
                finishStartup(true);
                return;
            }

            // check memory only when no setup is needed
            try {
                // The memory check is skipped when setup runs; a low-memory result has already
                // shown its message and ends startup.
                if (!runSetup && !checkMemory()) {
                    return;
                }
            } catch (IOException ex) {
                // A failure to read the size is only printed, and the wizard still runs.
                ex.printStackTrace();
            }

            runWizard(wz);

        } catch (SecurityException ex) {
            showPermissionError(ex, true);
            return;
        }
    }

    /**
     * Opens the storage if needed.
     */
    public final void ensureStorage() {
        // Opens and initializes storage only the first time; the checkMemory result is not used,
        // so low memory only shows its message.
        try {
            if (!storageOpened) {
                StorageManager sm = openStorage();
                storageOpened = true;
                initializeFrom(sm);
            }

            checkMemory();
        } catch (SecurityException ex) {
            showPermissionError(ex, true);
            return;
        } catch (Exception e) {
            logger.logException(e);
        }
    }

    // called if mediaroot is locked
    protected final void startStorageSetup() {
        // Opens storage; if that fails, asks the user for a media folder and blocks until the
        // choice is made, then initializes and verifies before finishing startup. It must run on a
        // thread other than the one that delivers commands, because chooseMediaPath waits for a
        // notify from the selector screen.
        try {
            StorageManager sm;
            String mediaRootPath = null;

            try {
                sm = openStorage();
                storageOpened = true;
            } catch (Exception ex) {
                // unable to read/open mbin on current mediaPath
                MidletScreen.showTimedAlert("Failed to init storage", 5000, AlertType.INFO, this); // no time to read it?
                MidletScreen.showTimedAlert("Please select a location for storing the media", Alert.FOREVER, AlertType.ERROR, this);

                // Blocks until the file selector notifies this MIDlet; the chosen path is then
                // read back from Settings.
                mediaRootPath = chooseMediaPath();
                // After the choice, the existing StorageManager instance is reused rather than
                // opening the storage again.
                sm = StorageManager.getInstance();
            }

            MemoryUtil.collect(); // need all memory up front
            initializeFrom(sm);

            if (!checkMemory()) {
                return;
            }

            // Without a fresh choice, the media path already stored in the settings is checked.
            if (mediaRootPath == null) {
                mediaRootPath = GeneralUtils.toFileUrl(Settings.getInstance().getMediaPath());
            }
            DeviceConfiguration.getInstance();
            if (!MediaStorage.verifyMediaStorage(mediaRootPath, DeviceConfiguration.hasFileConnection())) {
                // A path that fails verification sends the user to the selector again; its result
                // is not verified a second time.
                chooseMediaPath();
            }

            finishStartup(true);
        } catch (SecurityException ex) {
            showPermissionError(ex, true);
            return;
        } catch (Throwable ex) {
            logger.logDetailed(ex);
            if (status != null) {
                status.setStatus("Application Error...");
            }
            return;
        }
    }

    /**
     * Initiailze the phone based on defaults.
     */
    public final void initializeFrom(StorageManager sm) throws Exception {
        // Loads the settings from storage, then writes deviceName and deviceConfig into them when
        // they differ from the stored values, saving only if something changed. The memory check
        // at the end runs on every call, and its result is ignored.
        if (!storageReady) {
            // allow init from phone to set debug flag
            boolean saveSettings = false;
            loadPreferences(sm);
            // The debug flag is read again here, because the preferences just loaded may change
            // it.
            Logger.setSuppressed(Settings.getBoolean("debug"));
            if (deviceName != null && !deviceName.equals(Settings.getString("deviceName"))) {
                Settings.setProperty("deviceName", deviceName);
                saveSettings = true;
            }
            if (deviceConfig != null && !deviceConfig.equals(Settings.getString("deviceConfig"))) {
                Settings.setProperty("deviceConfig", deviceConfig);
                saveSettings = true;
            }
            if (saveSettings) {
                try {
                    Settings.save();
                } catch (IOException ise) {
                    // A save failure is logged and startup goes on with the values set only in
                    // memory.
                    logger.logWithThrowable("Error saving step to settings", ise);
                }
            }
        }

        checkMemory();
    }

    /**
     * Screen 0 is passed as the base screen the wizard works over.
     */
    private void runWizard(StartupWizard wizard) {
        Navigable baseScreen;

        // use base screen of the wizard
        baseScreen = ScreenManager.peekInstance().getScreen(0);

        final WizardScreen ws = new WizardScreen(this, wizard, baseScreen);
        ScreenManager.peekInstance().pushScreen(ws);
    }

    /**
     * Starts the managers in order: the binary store gets the media root first, then the mbin
     * manager, media directory, interaction manager, account manager and sync manager. Any failure
     * returns before startedUp is set, so no state is saved on exit after a failed startup.
     */
    public final void finishStartup(boolean goToMainScreen) {
        StorageManager sm;
        try {
            // Obtain handle to shared storage manager
            sm = StorageManager.getInstance();

            String mediaRootPath = GeneralUtils.toFileUrl(Settings.getInstance().getMediaPath());

            // The binary store's root must be the media path before the mbin manager is opened on
            // it.
            RmsStorage rms = sm.getBinaryStore();

            rms.setRootPath(mediaRootPath);

            startMBinManager(sm);
            loadMediaDirectory(sm);
            startFeedbackManager(sm);
            MemoryUtil.collect();
            startAccountManager(sm);
            startSyncManager();
            releaseResources();
            status.setStatus("Done.");
            MemoryUtil.collect();
            // Set only after every manager has started; destroyApp and exitApp check it before
            // saving.
            startedUp = true;

            if (goToMainScreen) {
                openMainScreen();
            }

        } catch (SecurityException ex) {
            logger.log(ex.toString());
            showMessage("Permission required",
                    "Talnoro requires more permissions. Please restart and allow access. (" + ex.getMessage() + ", media path: "
                    + Settings.getInstance().getMediaPath() + ")", true);
            return;
        } catch (Throwable ex) {
            logger.logDetailed(ex);
            if (status != null) {
                status.setStatus("Application Error");
            }
            return;
        } finally {
            // The splash is dropped on every path, so status is null after this method ends.
            status = null;
            MemoryUtil.collect(); // free up memory
        }
    }

    /**
     * Returns false, after showing a message, when FileUtil.totalSize is under 32 × 1024 × 1024 =
     * 33,554,432. For example, a total of 16,777,216 shows "Not Enough Memory" and returns false.
     */
    public final boolean checkMemory() throws IOException {

        long size = FileUtil.totalSize();

        final long REQUIRED_SIZE = 32 * 1024 * 1024; // 32M

        if (size < REQUIRED_SIZE) {
            showMessage(
                    "Not Enough Memory",
                    "You do not have enough memory on your phone to store video files. Please consider a memory card upgrade.",
                    false);
            return false;
        }

        return true;
    }

    /**
     * Starts a process in which the user chooses a new media location. This
     * method returns only after the media location is confirmed/chosen.
     */
    private String chooseMediaPath() throws InterruptedException {

        // Shows screen 12, the file selector, and waits on this object's monitor until something
        // calls notify on it. The caller's thread stays blocked for the whole choice. An interrupt
        // during the wait throws InterruptedException to the caller.
        ScreenManager screenMgr = ScreenManager.peekInstance();
        FileSelectorScreen screen = (FileSelectorScreen) showAlert(12, null);

        // The selector receives this MIDlet as the object to notify when the user confirms a
        // folder.
        screen.setResult(this);

        // wait for end
        synchronized (this) {
            this.wait();
        }

        // clear out alerts
        screenMgr.popScreen(false);
        status.show();

        return GeneralUtils.toFileUrl(Settings.getInstance().getMediaPath());
    }

    /**
     * Shows a modal confirmation whose Close ends the app through commandAction. With settings, it
     * also offers Show Settings, which opens screen 3.
     */
    private void showMessage(String title, String message, boolean settings) {
        Alert alert = new Alert(title, message, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(MidletScreen.closeCommand);
        if (settings) {
            alert.addCommand(settingsCommand);
        }
        alert.setCommandListener(this);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Opens the main screen. This should be called only when
     * the phone is completely initialized and ready to user.
     */
    public void openMainScreen() {

        // Goes to screen 0 when a user id is set and either a desk pairing exists or skipBTSetup
        // is on, or in developer mode; otherwise screen 8 is shown. For example, userId "Unknown"
        // without developer mode leads to screen 8.
        String userId = Settings.getString("userId");
        String pairings = Settings.getString("btDeskPair");
        boolean skip = Settings.getBoolean("skipBTSetup");

        if ((!"Unknown".equals(userId) && (!"Unknown".equals(pairings) || skip))
                || DeviceConfiguration.isKeyMapped(DeviceProfile.DEVELOPER_MODE)
                ) {
            final int MAIN_SCREEN = 0;

            int screen = MAIN_SCREEN;
            // Show the update alert if a new version is available
            Alert alert = Settings.isSet("updateAvail") ? createUpdateAlert() : null;
            showAlert(screen, alert);
            SyncManager sm = SyncManager.getInstance();
            // The sync manager is started only on the main-screen path.
            sm.start();

        } else {
            showAlert(8, null);
        }
    }

    /**
     * Builds the update prompt with Yes, No and Release Notes. Yes and No clear updateAvail and
     * save the settings, so the prompt is not shown again. Release Notes keeps the flag.
     */
    private Alert createUpdateAlert() {
        final String s = "A new version of Talnoro is available (" + Settings.getString("availVer") + ")."
                + " Install?";
        Alert alert = new Alert("New version available", s, null, AlertType.INFO);
        alert.addCommand(MidletScreen.yesCommand);
        alert.addCommand(MidletScreen.noCommand);
        alert.addCommand(releaseNotesCommand);
        alert.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {

                if (c != releaseNotesCommand) {
                    // Turn off the flag. If user accepts, we are exiting anyway.
                    try {
                        Settings.removeProperty("updateAvail");
                        Settings.save();
                    } catch (IOException ex) {
                        logger.logWithThrowable("save settings failed", ex);
                    }
                }

                if (c == MidletScreen.yesCommand) {
                    // Launch the update URL
                    String url = RequestUrls.installerUrl();
                    // Yes opens the installer URL through FormUtil.
                    FormUtil.openUrl(getInstance(), url);
                }

                if (c == releaseNotesCommand) {
                    Settings stg = Settings.getInstance();
                    String service = stg.getValue("serviceHost");
                    // The release notes address is built from the serviceHost setting.
                    FormUtil.openUrl(instance, "http://" + service + "/ibservice/download/releases/current/device_notes.txt");
                }
                // Every command, release notes included, then shows the current screen again.
                ScreenManager.peekInstance().currentScreen().showDefaultAlert();
            }
        });
        return alert;
    }

    /**
     * Initialize the LCDUI display system.
     */
    protected final void initDisplay() {
        // Creates the splash and makes it current, so that progress text is visible during the
        // rest of startup.
        display = Display.getDisplay(this);
        status = new SplashScreen(display);
        status.show();
    }

    /**
     * This method will allow you to exit the application from any screen
     * Save the app state and state of all the components that can hold data.
     */
    public final void exitApp() {
        // State is saved only when the MIDlet is running and startup has completed;
        // notifyDestroyed is called in every case.
        if (isRunning() && startedUp) {
            saveState();
            markDestroyed();
            logger.log("Exiting...");
        }

        this.notifyDestroyed();

    }

    /**
     * Returns the singleton reference to the MIDlet.
     * 
     * @return Instance of the MIDlet.
     */
    public static MboxMIDlet getInstance() {
        return instance;
    }

    /**
     * Returns true if the MIDlet is in running state.
     * 
     * @return true if running
     */
    public final boolean isRunning() {
        // Only state 1 counts as running; both paused (0) and destroyed (2) return false.
        if (state == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Captures mbin specific commands, mostly related to alerts
     * at this time.
     */
    public void commandAction(Command c, Displayable s) {
        // The three checks are independent, and each reacts only to its own command.
        if (c == MidletScreen.closeCommand) {
            exitApp();
        }
        if (c == MidletScreen.skipCommand) {
            openMainScreen();
        }

        if (c == settingsCommand) {
            ScreenManager mgr = ScreenManager.peekInstance();
            // Screen 3 is the settings screen; onShown is called before it is pushed.
            SettingsScreen screen = (SettingsScreen) mgr.getScreen(3);
            screen.onShown(true);
            mgr.pushScreen(screen);
        }
    }

    /**
     * Synchronized and returns early when already destroyed, so exitApp and destroyApp can both
     * reach it and state simply stays 2.
     */
    private synchronized void markDestroyed() {
        if (state == 2) {
            return;
        }
        state = 2;
    }

    private static void releaseResources() {
        AppRoot.release();
    }

    private boolean checkAutoSync() {
        // The lock name identifies this MIDlet; the auto-sync MIDlet acquires the same lock under
        // its own name, so only one of them runs at a time.
        boolean canRun = MidletLock.acquire("MboxMIDlet");
        if (!canRun) {
            showMessage("AutoSynch in progress?", "Auto-synch active. Please restart application after sync is complete.", true);
        }
        return canRun;
    }

    private void startSyncManager() {
        showLoading("sync manager");
        SyncManager.init();
        MemoryUtil.collect();
    }

    /**
     * Opens the interaction manager on the storage's interaction data.
     */
    private InteractionManager startFeedbackManager(StorageManager sm) {
        showLoading("feedback manager");
        InteractionManager iman = InteractionManager.getInstanceForUrl(sm.getInteractionData());
        MemoryUtil.collect();
        return iman;
    }

    private AccountManager startAccountManager(StorageManager sm) {
        showLoading("account manager");
        return AccountManager.getInstance(sm.getAccount());
    }

    /**
     * If the media directory fails to load, storage is reset through recoverStorage; only a failed
     * recovery propagates.
     */
    private void loadMediaDirectory(StorageManager sm) throws Exception {
        showLoading("directory");
        try {
            // Start the media directory
            MediaDirectory.getInstance(sm.getMediaGuide());
        } catch (Exception ex) {
            logger.logWithThrowable("load dir err", ex);
            recoverStorage("directory", sm);
        }
        MemoryUtil.collect();
    }

    /**
     * Open the storage if needed
     */
    private StorageManager openStorage() throws IOException {
        // Each loading step writes its name to the splash, which must still be present.
        showLoading("storage");
        return StorageManager.create();
    }

    private ScreenManager createControls() {
        showLoading("controls");
        return ScreenManager.getInstance(this);
    }

    /**
     * Reads the settings XML from the binary store under the key the storage manager gives; a
     * failure to read or parse resets the storage.
     */
    private void loadPreferences(StorageManager sm) throws Exception {
        showLoading("preferences");
        try {
            String settings = sm.getSettings();
            String data = sm.getBinaryStore().getString(settings);
            Settings.getInstance().fromXml(data);
        } catch (Exception ex) {
            logger.logWithThrowable("load setts err", ex);
            recoverStorage("settings", sm);
        }
    }

    private void showLoading(String what) {
        // Show the state in the status ticker
        StringBuffer sb = new StringBuffer("Loading ");
        sb.append(what);
        status.setStatus(sb.toString());
    }

    /**
     * Opens the mbin manager over the list data, hash table and binary store; on failure, storage
     * is reset and the manager is opened again inside recoverStorage.
     */
    private void startMBinManager(StorageManager sm) throws Exception {
        showLoading("storage manager");
        try {
            // Start the mbin manager
            MbinManager.open(sm.getListData(), sm.getHashtable(), sm.getBinaryStore());
        } catch (Exception ex) {
            logger.logWithThrowable("mbin load err", ex);
            recoverStorage("mbin", sm);
        }
        MemoryUtil.collect();
    }

    /**
     * Shows the corruption alert, then resets settings, storage and mbin data and reloads the
     * media directory. The mbin manager is opened here if none exists yet. Any failure is logged
     * and rethrown, so startup stops at the caller's catch.
     */
    private void recoverStorage(String msg, StorageManager sm) throws Exception {
        try {
            showCorruptedAlert(msg);
            // reset settings
            Settings.getInstance().reset();
            // reset storage
            sm.reset();
            MbinManager mgr = MbinManager.getInstance();
            if (mgr == null) {
                mgr = MbinManager.open(sm.getListData(), sm.getHashtable(), sm.getBinaryStore());
            }
            mgr.resetAll();
            // loads media dir
            MediaDirectory.getInstance(sm.getMediaGuide());
        } catch (Exception ex) {
            logger.logWithThrowable("storage reset err", ex);
            throw ex;
        }
    }

    private void showCorruptedAlert(String what) {
        // The alert stays until dismissed and names the part that failed, for example
        // "(settings)".
        Alert alert = new Alert("Corrupted storage", "An error was detected in the mBin storage (" + what + "). Recovering.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Builds the permission message from the exception text, adding the media path only when asked
     * and when Settings and the path are both available.
     */
    private void showPermissionError(SecurityException ex, boolean includeMediaRoot) {
        logger.log(ex.toString());
        String mediaRootMsg = "";
        if (includeMediaRoot) {
            Settings sts = Settings.getInstance();
            if (sts != null) {
                String mediaRoot = sts.getMediaPath();
                if (mediaRoot != null) {
                    mediaRootMsg = ", media path: " + mediaRoot;
                }
            }
        }
        showMessage("Permission required",
                "Talnoro requires more permissions. Please restart and allow access. ("
                + ex.getMessage() + mediaRootMsg + ")",
                false);
    }

}

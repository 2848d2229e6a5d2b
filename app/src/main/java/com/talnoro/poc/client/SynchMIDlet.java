package com.talnoro.poc.client;

import com.talnoro.poc.client.mbin.MBinSyncTask;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.ui.SyncScreen;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.midlet.MidletLock;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * This MIDlet (MboxMIDlet) is for automated dowloading of the mbin
 *
 */
public class SynchMIDlet extends MboxMIDlet implements EventListener {

    protected void startApp() throws MIDletStateChangeException {
        
        // the first start sets up what MboxMIDlet.startApp sets up before its storage setup
        if (instance == null) {
            initDisplay();
            ScreenManager.getInstance(this);
            Settings.initialize(this);
            logger = Logger.getLogger("Gen");
            Settings.getInstance().configureStorage();
        }
        logger.log("startApp");
        logger.logMemory();

        // the auto-synch may not run while the main MIDlet holds the lock
        if (!canStart()) {
            initDisplay();
            status.setStatus("Auto-Synch cannot run while mBin is open");
            return;
        }

        // A second start after the first one returns without doing anything.
        if (instance != null) {
            return;
        }

        instance = this;

        try {
            // The installation check and lock check of MboxMIDlet are bypassed; storage setup runs
            // directly, then the sync.
            startStorageSetup();
            startSync();
        } catch (Throwable ex) {
            logger.logDetailed(ex);
            if (status != null) {
                status.setStatus(Logger.describeThrowable(ex));
            }
        }
    }

    private static boolean canStart() {
        return MidletLock.acquire("SynchMIDlet");
    }

    private void startSync() throws Exception {
        SyncManager syncManager = SyncManager.getInstance();
        ScreenManager screenManager = ScreenManager.peekInstance();
        SyncScreen screen = (SyncScreen) screenManager.getScreen(2);

        SyncManager.prepareSync();
        screen.reset();

        syncManager.addListener(screen);
        syncManager.addListener( this);

        // The task runs synchronously, so the sync screen is pushed only after sync returns.
        boolean async = false;
        syncManager.sync(
                new MBinSyncTask(), screen, 3, async,
                null, false);

        screenManager.pushScreen(screenManager.getScreen(2));
        return;
    }

    /**
     * The automatic download shows no main screen and starts no background sync.
     */
    public final void openMainScreen() {
    }

    public final void onCancel() {
        exitApp();
    }

    public final void showAlertDialog(Alert alert) {
        // alerts not supported
        exitApp();
    }

    public final void onBack() {
        exitApp();
    }

    public final void onClose() {
        exitApp();
    }

    /**
     * Event type 31 ends the MIDlet; other events are ignored.
     */
    public final void onEvent(Event event) {
        if (event.getType() == 31) {
            exitApp();
        }
    }
}

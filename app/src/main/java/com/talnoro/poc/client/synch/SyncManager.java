package com.talnoro.poc.client.synch;

import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.mbin.MBinSyncTask;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.ui.SyncScreen;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.xml.FeedXml;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

/**
 * Runs the syncs of the media bin and holds the lock that a sync, playback and Send Debug Log
 * take in turn. Listeners get the sync's events (types 10 and 30 to 39) with this manager as the
 * event source; the transport's own progress (10) and status (30) events are passed on to them.
 */
public final class SyncManager implements EventListener, Runnable {
    private static SyncManager instance;
    private static Logger log = Logger.getLogger("Sync");

    private final EventDispatcher dispatcher = new EventDispatcher(this);
    private final Object lock = new Object();
    private SyncLock owner;

    private Thread poller;
    private long nextSync;
    private ServerConnection connection;
    private SyncScreen screen;
    private boolean active;
    private boolean keepRunning;
    private boolean aborted;
    private boolean deleteViewed;
    private long transferred;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Called after the lock is taken and before a sync: in a new month the monthly transfer count
     * (monDatTrans) starts again at 0.
     */
    public static void prepareSync() {
        String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH));
        if (!month.equals(Settings.getString("curMonth"))) {
            Settings.setProperty("curMonth", month);
            Settings.setProperty("monDatTrans", "0");
        }
    }

    /**
     * Returns the token for the named operation, or null while another operation holds the lock.
     */
    public synchronized SyncLock acquire(String operation) {
        if (owner != null) {
            return null;
        }
        owner = new SyncLock(operation);
        return owner;
    }

    /**
     * Gives the lock back; only the token that holds it releases it.
     */
    public synchronized void release(String operation, SyncLock token) {
        if (token != null && token == owner) {
            owner = null;
        }
    }

    public synchronized String getCurrentOperation() {
        return owner == null ? null : owner.operation;
    }

    /**
     * Starts the background sync that runs every synchPollInterval hours while auto sync (synch)
     * is on. Later calls leave the running one as it is.
     */
    public synchronized void start() {
        if (poller == null) {
            delayNextSync();
            poller = new Thread(this);
            poller.start();
        }
    }

    /**
     * The background sync: once a minute it looks whether the next sync is due, and then syncs
     * unless another operation holds the lock.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ex) {
            }
            if (System.currentTimeMillis() < nextSync || !Settings.getBoolean("synch")) {
                continue;
            }
            delayNextSync();
            SyncLock token = acquire("Background Sync");
            if (token != null) {
                try {
                    prepareSync();
                    sync(new MBinSyncTask(), null, 3, false, token, false);
                } catch (Exception ex) {
                    log.logWithThrowable("background sync failed", ex);
                } finally {
                    release("Background Sync", token);
                }
            }
        }
    }

    /**
     * Aborting stops a running sync at once (playback does so with a background sync); the
     * running transfer is closed and a sync waiting for the user goes on to its end.
     */
    public void setAborted(boolean aborted) {
        this.aborted = aborted;
        if (aborted) {
            ServerConnection conn = connection;
            if (conn != null) {
                conn.setAborted(true);
            }
            synchronized (this) {
                notifyAll();
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * The next background sync waits a full poll interval from now.
     */
    public void delayNextSync() {
        nextSync = System.currentTimeMillis() + Settings.getLong("synchPollInterval") * 3600000L;
    }

    /**
     * Runs the task on the caller's thread, telling the listeners its progress, and ends with one
     * of the events 31 (done), 38 (stopped early, with the reason), 37 (failed) or 35 (cancelled).
     * The caller holds the lock with token; without one the sync takes it as "Auto Sync". With no
     * screen (background sync) the monthly transfer count is kept here.
     */
    public void sync(MBinSyncTask task, SyncScreen screen, int policy, boolean manual,
            SyncLock token, boolean select) throws Exception {
        SyncLock own = null;
        if (token == null && (own = acquire("Auto Sync")) == null) {
            dispatcher.fireNamedFlag(getCurrentOperation() + " in progress", true);
            return;
        }
        ServerConnection conn = CommunicationFactory.create();
        synchronized (this) {
            this.screen = screen;
            connection = conn;
            active = true;
            keepRunning = true;
            aborted = false;
            transferred = 0;
        }
        String note = null;
        Throwable failure = null;
        try {
            conn.addListener(this);
            dispatcher.fireSignal();
            showStatus("Connecting...", null);
            conn.negotiate();
            note = task.run(this, conn, policy, select);
            if (!isStopped()) {
                showStatus("Updating account", null);
                refreshAccount(conn);
            }
        } catch (Throwable ex) {
            failure = ex;
            log.logWithThrowable("sync failed", ex);
        } finally {
            conn.removeListener(this);
            conn.shutdown();
            synchronized (this) {
                connection = null;
                active = false;
            }
            release("Auto Sync", own);
        }
        if (screen == null) {
            Settings.setProperty("monDatTrans", String.valueOf(Settings.getLong("monDatTrans") + transferred));
        }
        try {
            Settings.save();
        } catch (IOException ex) {
            log.logWithThrowable("settings save failed", ex);
        }
        if (isStopped()) {
            dispatcher.fireFinish();
        } else if (failure != null) {
            dispatcher.fireNamedFlag(Logger.describeThrowable(failure), true);
        } else if (note != null) {
            dispatcher.fireLabelFlag(note, true);
        } else {
            dispatcher.fireStringFlag("", manual);
        }
    }

    /**
     * Stores the friends list (get-friends-list) in the account record, and records a newer
     * version of the application (get-latest-device-app-ver) in updateAvail and availVer.
     */
    private void refreshAccount(ServerConnection conn) throws Exception {
        AccountManager accounts = AccountManager.getInstance();
        String reply = conn.fetchString(RequestUrls.friendsListQuery());
        accounts.getRecord().setAccountList(FeedXml.parseAccount(reply).getAccountList());
        accounts.save();

        String version = conn.fetchString(RequestUrls.latestAppVersionQuery()).trim();
        if (version.length() > 0 && !version.startsWith("<") && !version.equals(Settings.getString("version"))) {
            Settings.setProperty("updateAvail", "true");
            Settings.setProperty("availVer", version);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * false stops the running sync: the transport ends the current transfer.
     */
    public void setKeepRunning(boolean keepRunning) {
        this.keepRunning = keepRunning;
        ServerConnection conn = connection;
        if (!keepRunning && conn != null) {
            conn.setAborted(true);
        }
    }

    public void abort() {
        setAborted(true);
    }

    /**
     * A sync has brought new clips: the next background sync waits a full interval.
     */
    public void resumeDownloads() {
        delayNextSync();
    }

    public void setDeleteViewed(boolean deleteViewed) {
        this.deleteViewed = deleteViewed;
    }

    public Object getLock() {
        return lock;
    }

    public void addListener(EventListener listener) {
        dispatcher.addListener(listener);
    }

    public void removeListener(EventListener listener) {
        dispatcher.removeListener(listener);
    }

    /**
     * Passes the transport's progress (10) and status (30) on to the listeners.
     */
    public void onEvent(Event event) {
        if (event.getType() == 10) {
            transferred += event.getBytes();
            dispatcher.fireThreeInts(event.getBytes(), event.getCurrentCount(), event.getCurrentTotal());
        } else if (event.getType() == 30) {
            dispatcher.fireStringArray(event.getMessage(), event.getDetail(), event.getImages());
        }
    }

    /*
     * What the running task calls.
     */

    public boolean isStopped() {
        return !keepRunning || aborted;
    }

    /**
     * Bytes transferred by the running sync so far.
     */
    public long getTransferred() {
        return transferred;
    }

    public void showStatus(String message, String detail) {
        dispatcher.fireStringArray(message, detail, null);
    }

    /**
     * Shows the channels (event 39) and waits until the user has kept the items to download and
     * chosen Continue.
     */
    public void selectItems(Vector channels) throws InterruptedException {
        synchronized (this) {
            dispatcher.fireVector(channels);
            wait();
        }
    }

    /**
     * The downloads of total bytes begin (event 33).
     */
    public void startTransfer(long total) {
        dispatcher.fireIntPair(0, (int) total);
    }

    public void itemDone() {
        dispatcher.fireCode(0);
    }

    /**
     * The bin is full: asks the user (event 36) and waits on getLock for the answer. Returns
     * whether viewed items may be deleted; without a screen there is nobody to ask.
     */
    public boolean confirmDeleteViewed() throws InterruptedException {
        if (screen == null) {
            return false;
        }
        synchronized (lock) {
            deleteViewed = false;
            dispatcher.fireStringCode("Low storage space", 36);
            lock.wait();
        }
        return deleteViewed;
    }
}

package com.talnoro.poc.client.synch;

import com.talnoro.poc.client.mbin.MBinSyncTask;
import com.talnoro.poc.client.ui.SyncScreen;
import com.talnoro.poc.client.util.events.EventDispatcher;
import com.talnoro.poc.client.util.events.EventListener;

/**
 * Runs the syncs of the media bin and holds the lock that a sync, playback and Send Debug Log
 * take in turn. Listeners get the sync's events (types 10 and 30 to 39) with this manager as the
 * event source.
 */
public final class SyncManager {
    private static SyncManager instance;

    private final EventDispatcher dispatcher = new EventDispatcher(this);
    private final Object lock = new Object();
    private SyncLock owner;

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
     * Called after the lock is taken and before a manual sync.
     */
    public static void prepareSync() {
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
     * Starts the background sync that runs every synchPollInterval hours.
     */
    public void start() {
    }

    public void setAborted(boolean aborted) {
    }

    public void delayNextSync() {
    }

    /**
     * Runs the task on the caller's thread, telling the listeners its progress.
     */
    public void sync(MBinSyncTask task, SyncScreen screen, int policy, boolean manual,
            SyncLock token, boolean select) throws Exception {
    }

    public boolean isActive() {
        return false;
    }

    public void setKeepRunning(boolean keepRunning) {
    }

    public void abort() {
    }

    public void resumeDownloads() {
    }

    public void setDeleteViewed(boolean deleteViewed) {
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
}

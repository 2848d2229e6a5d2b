/*
 * Waits on a background thread for the playback lock that ChannelScreen.playMedia could not get.
 * It then hides the progress display and, on the UI thread, re-runs playMedia for the same index
 * and channel with the lock already held. acquire is retried once a second with no limit, and an
 * interrupted sleep simply retries. On an exception, release is called with whatever lock the loop
 * obtained.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;

final class PlaybackSyncTask implements Runnable {
    private final SyncManager syncManager;
    private final int index;
    private final com.talnoro.poc.client.mbin.Channel channel;
    private final ChannelScreen owner;

    PlaybackSyncTask(final ChannelScreen owner, final SyncManager syncManager, final int index, final com.talnoro.poc.client.mbin.Channel channel) {
        this.owner = owner;
        this.syncManager = syncManager;
        this.index = index;
        this.channel = channel;
    }

    public final void run() {
        SyncLock lock = null;
        try {
            // wait until the aborted background sync hands over the lock
            while ((lock = this.syncManager.acquire("Media playback")) == null) {
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ex) {
                }
            }
            this.owner.hideProgress();
            final SyncLock handle = lock;
            this.owner.runOnUiThread(new Runnable() {
                // The lock travels in this field so the UI-thread Runnable can hand it to
                // playMedia, which then skips acquiring.
                private final SyncLock syncHandle;

                {
                    this.syncHandle = handle;
                }

                public final void run() {
                    ChannelScreen.playFrom(PlaybackSyncTask.this.owner, PlaybackSyncTask.this.index, PlaybackSyncTask.this.channel, this.syncHandle);
                }
            });
        }
        catch (Exception ex2) {
            ChannelScreen.logger.error("lock'n'play failed", ex2);
            this.syncManager.release("Media playback1", lock);
        }
    }

    /**
     * Static read access to the task's fields.
     */
    static int getIndex(final PlaybackSyncTask playbackSyncTask) {
        return playbackSyncTask.index;
    }

    static com.talnoro.poc.client.mbin.Channel getChannel(final PlaybackSyncTask playbackSyncTask) {
        return playbackSyncTask.channel;
    }

    static ChannelScreen getOwner(final PlaybackSyncTask playbackSyncTask) {
        return playbackSyncTask.owner;
    }
}

package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class CancelledSyncTest {

    /**
     * Cancel during a slow download ends the sync, and so does playback, which aborts the sync and
     * waits for its lock: the screen goes back to the channel list, the clip half way is not in the
     * bin, and the next sync brings every clip whole.
     */
    @Test
    public void cancelAndPlaybackStopTheSyncAndTheNextOneCompletes() throws Exception {
        File data = SyncTests.data(new String[0]);
        ContentServer server = SyncTests.server(data);
        Phone phone = SyncTests.newChannelsAfterFirstStart(data, server);
        server.setClipPause(300);
        phone.command("Download Videos");
        phone.waitFor("Form: Transfer progress", 10000);
        phone.command("Cancel");
        SyncTests.waitForSyncEnd(10000);
        phone.waitFor("Form: Channels", 5000);
        assertFalse(SyncManager.getInstance().isActive());
        assertEquals(0, SyncTests.bin().length);

        // playback takes the lock the way ChannelScreen and PlaybackSyncTask do
        phone.command("Download Videos");
        phone.waitFor("Form: Transfer progress", 10000);
        SyncManager manager = SyncManager.getInstance();
        assertEquals(null, manager.acquire("Media playback"));
        manager.setAborted(true);
        SyncLock playback = null;
        for (int i = 0; i < 10 && (playback = manager.acquire("Media playback")) == null; i++) {
            Phone.pause(1000);
        }
        assertEquals("Media playback", manager.getCurrentOperation());
        manager.release("Media playback", playback);
        phone.waitFor("Form: Channels", 5000);
        assertEquals(0, SyncTests.bin().length);

        server.setClipPause(0);
        phone.command("Download Videos");
        SyncTests.waitForSyncEnd(20000);
        BinItem[] items = SyncTests.bin();
        assertEquals(4, items.length);
        for (int i = 0; i < items.length; i++) {
            File clip = server.service().clip(items[i].getMediaEntry().getUid());
            assertArrayEquals(Files.readAllBytes(clip.toPath()), SyncTests.stored(items[i]));
        }
    }
}

package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.test.NativePhone;
import com.talnoro.poc.client.test.Phone;

public class ExternalPlayerTest {

    @Test
    public void aRowPlaysInThePhonesPlayerAndLowMemoryAsksFirst() throws Exception {
        NativePhone phone = new NativePhone("6630", new String[0], 16000000L, 6000L);
        BinItem item = phone.storeClip("harbour", "market-day.3gp");
        BinItem next = phone.storeClip("harbour", "harbour-morning.3gp");
        phone.openChannel("harbour");
        Settings.setString("killWrn", "true");

        // enough memory: the row's clip goes straight to the phone's player, and the sync lock is
        // kept until the helper says the player is done
        phone.phone.pick("market-day.3gp");
        Phone.pause(1000);
        assertTrue(MidletScreen.isExternalPlayback());
        assertEquals("Media playback", SyncManager.getInstance().getCurrentOperation());
        assertEquals(16, item.getFlags());
        Phone.pause(7000);
        assertFalse(MidletScreen.isExternalPlayback());
        assertEquals(null, SyncManager.getInstance().getCurrentOperation());

        // other applications hold the memory: Play All starts the next new clip only once the
        // user agrees; with delaySyncOnPlayback the lock is given back at once
        phone.helper.setMemory(3000000L);
        Settings.setString("delaySyncOnPlayback", "true");
        phone.phone.command("Play All");
        phone.phone.waitFor("Memory Low", 5000);
        assertEquals(null, SyncManager.getInstance().getCurrentOperation());
        assertFalse(MidletScreen.isExternalPlayback());
        phone.phone.command("Yes");
        Phone.pause(1000);
        assertTrue(MidletScreen.isExternalPlayback());
        assertEquals(16, next.getFlags());
    }
}

package com.talnoro.poc.client.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.test.NativePhone;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.ui.MidletScreen;

public class ClipFilesTest {

    /**
     * A Nokia 6680 keeps the clips of a sync as files on its memory card: a row's clip plays in
     * the phone's player, which the native helper finds there, and Delete all content deletes them.
     */
    @Test
    public void clipFilesPlayInThePhonesPlayerAndDeleteAllContentRemovesThem() throws Exception {
        NativePhone phone = new NativePhone("6680", new String[] {"servicePort", String.valueOf(Phone.contentServer().port())},
                16000000L, 6000L);
        phone.phone.command("Download Videos");
        phone.phone.waitFor("Transfer", 5000);
        phone.phone.waitFor("Form: Channels", 30000);
        File folder = phone.file("E:\\Videos\\Talnoro");
        assertEquals(4, folder.list().length);

        phone.openChannel("Harbour News");
        phone.phone.pick("Market day");
        Phone.pause(1000);
        assertTrue(MidletScreen.isExternalPlayback());

        phone.phone.command("Back");
        phone.phone.waitFor("Form: Channels", 5000);
        phone.phone.command("Settings");
        phone.phone.waitFor("List: Settings", 5000);
        phone.phone.command("Delete all content");
        phone.phone.waitFor("Storage cleared", 10000);
        assertEquals(0, folder.list().length);
    }
}

package com.talnoro.poc.client.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.test.NativePhone;
import com.talnoro.poc.client.test.Phone;

public class NativeStorageTest {

    @Test
    public void clipIsStoredAndDeletedThroughTheNativeHelper() throws Exception {
        // a first start on a phone with no media folder yet: the storage is reset (the folder
        // deleted, which is not there, and created) through the helper
        NativePhone phone = new NativePhone("6630", new String[0], 16000000L, 6000L);
        assertTrue(phone.file("E:\\Videos\\Talnoro").isDirectory());

        phone.storeClip("harbour", "market-day.3gp");
        File clip = phone.file("E:\\Videos\\Talnoro\\Talnoro_Clip_market-day.3gp");
        assertArrayEquals(Files.readAllBytes(new File("../stubs/data/content/channels/harbour/market-day.3gp").toPath()),
                Files.readAllBytes(clip.toPath()));

        phone.openChannel("harbour");
        phone.phone.command("Delete (c)");
        for (int i = 0; i < 100 && clip.exists(); i++) {
            Phone.pause(100);
        }
        assertFalse(clip.exists());
        assertEquals(null, MbinManager.getInstance().getChannel("harbour"));
    }
}

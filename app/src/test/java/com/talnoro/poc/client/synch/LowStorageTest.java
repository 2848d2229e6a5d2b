package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import com.talnoro.poc.client.mbin.Item2;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class LowStorageTest {

    /**
     * A new clip that does not fit in the bin stops the sync at the low storage question; Yes
     * deletes the viewed clip and the new one is downloaded.
     */
    @Test
    public void yesDeletesTheViewedClipToMakeRoom() throws Exception {
        File data = SyncTests.data(new String[0]);
        File big = new File(data, "channels/big");
        big.mkdirs();
        write(new File(big, "channel.properties"), "title=Big clips\nlink=http://localhost/big\ndescription=Large\n".getBytes());
        byte[] clip = new byte[600 * 1024];
        new Random(1).nextBytes(clip);
        write(new File(big, "part1.3gp"), clip);
        ContentServer server = SyncTests.server(data);
        Phone phone = SyncTests.phone("MboxMIDlet", server, new String[0]);
        SyncTests.throughWizard(phone);

        MbinManager.getInstance().markModified(SyncTests.bin()[0], 3);
        new File(big, "part1.3gp").delete();
        new Random(2).nextBytes(clip);
        write(new File(big, "part2.3gp"), clip);
        Settings.setProperty("binSize", "1");
        phone.command("Download Videos");
        phone.waitFor("Low storage space", 10000);
        phone.command("Yes");
        SyncTests.waitForSyncEnd(20000);

        Item2[] items = SyncTests.bin();
        assertEquals(1, items.length);
        assertEquals("big-part2.3gp", items[0].getMediaEntry().getUid());
        assertArrayEquals(clip, SyncTests.stored(items[0]));
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}

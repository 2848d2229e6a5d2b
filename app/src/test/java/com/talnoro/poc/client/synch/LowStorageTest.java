package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class LowStorageTest {

    /**
     * A new clip that does not fit in the bin stops the sync at the low storage question; Yes
     * deletes the viewed clips and the new one is downloaded. A clip that deleting the viewed
     * clips cannot make room for is refused without the question, and they stay.
     */
    @Test
    public void yesDeletesTheViewedClipToMakeRoom() throws Exception {
        File data = SyncTests.data(new String[0]);
        File big = new File(data, "channels/big");
        big.mkdirs();
        write(new File(big, "channel.properties"), "title=Big clips\nlink=http://localhost/big\ndescription=Large\n".getBytes());
        // The fixed seed gives the same random bytes on every run; part2 later reuses this array
        // with seed 2, so its bytes differ from part1 and the last assertion cannot match the old
        // clip.
        byte[] clip = new byte[600 * 1024];
        new Random(1).nextBytes(clip);
        write(new File(big, "part1.3gp"), clip);
        write(new File(big, "small.3gp"), new byte[100 * 1024]);
        ContentServer server = SyncTests.server(data);
        Phone phone = SyncTests.phone("MboxMIDlet", server, new String[0]);
        // The wizard's sync stores both part1 and small in the bin.
        SyncTests.throughWizard(phone);

        BinItem[] kept = SyncTests.bin();
        kept[0].setFlags(4);
        MbinManager.getInstance().markPlayed(kept[1], 3);
        // The bin keeps its copies; only the served files go, so the next sync offers just the new
        // clip.
        new File(big, "part1.3gp").delete();
        new File(big, "small.3gp").delete();
        Settings.setProperty("binSize", "1");
        // At 700 KB this clip is larger than either stored clip.
        write(new File(big, "part3.3gp"), new byte[700 * 1024]);
        phone.command("Download Videos");
        phone.waitFor("Not enough storage space for more videos.", 10000);
        phone.command("OK");
        phone.waitFor("Form: Channels", 5000);
        // The refusal leaves both earlier clips in place.
        assertEquals(2, SyncTests.bin().length);

        new File(big, "part3.3gp").delete();
        // For the second round the first clip's flags become 16 instead of 4; the offered file is
        // the only other change.
        kept[0].setFlags(16);
        new Random(2).nextBytes(clip);
        write(new File(big, "part2.3gp"), clip);
        phone.command("Download Videos");
        phone.waitFor("Low storage space", 10000);
        phone.command("Yes");
        SyncTests.waitForSyncEnd(20000);

        BinItem[] items = SyncTests.bin();
        assertEquals(1, items.length);
        // The uid joins the channel folder and the file name with '-'.
        assertEquals("big-part2.3gp", items[0].getMediaEntry().getUid());
        assertArrayEquals(clip, SyncTests.stored(items[0]));
    }

    /**
     * Writes the whole array to a new or truncated file.
     */
    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}

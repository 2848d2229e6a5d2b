package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class SynchMIDletTest {

    /**
     * The automatic download runs one sync without the first-run wizard and exits. A monthly limit
     * of 1 MB lets one of two 600 KB clips through, and the smaller clips after it.
     */
    @Test
    public void syncsWithinTheMonthlyLimitAndExits() throws Exception {
        File data = SyncTests.data(new String[] {"harbour", "sports"});
        File big = new File(data, "channels/big");
        big.mkdirs();
        FileOutputStream props = new FileOutputStream(new File(big, "channel.properties"));
        props.write("title=Big clips\nlink=http://localhost/big\ndescription=Two large clips\n".getBytes());
        props.close();
        Random random = new Random(1);
        for (int i = 1; i <= 2; i++) {
            byte[] bytes = new byte[600 * 1024];
            random.nextBytes(bytes);
            FileOutputStream out = new FileOutputStream(new File(big, "part" + i + ".3gp"));
            out.write(bytes);
            out.close();
        }
        ContentServer server = SyncTests.server(data);
        Phone phone = SyncTests.phone("SynchMIDlet", server, new String[] {"monDatTransLimit", "1"});

        // startApp runs the sync on the starting thread; the MIDlet has exited when it returns
        assertEquals("the MIDlet has exited", null, phone.current());

        assertEquals(5, SyncTests.bin().length);
        assertTrue(SyncTests.inBin("big-part1.3gp"));
        assertFalse(SyncTests.inBin("big-part2.3gp"));
        assertTrue(SyncTests.inBin("sports-training.3gp"));
        // the clips and the icons (108 and 111 bytes)
        assertEquals(600 * 1024 + 158870 + 29804 + 25676 + 75071 + 108 + 111, Settings.getLong("monDatTrans"));
    }
}

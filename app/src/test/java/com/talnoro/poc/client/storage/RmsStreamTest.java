/*
 * Exercises RmsStorage, the record-backed binary store, through its connection streams and its
 * direct record calls. A clip larger than one block is written 8 KB at a time and must read back
 * byte for byte, ending in -1. A deleted record must fail to read, and putRange must copy part of
 * an array into an empty record. One MIDlet started for the class supplies the store that every
 * test shares.
 */
package com.talnoro.poc.client.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.io.StreamConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talnoro.poc.client.test.IdleMIDlet;
import com.talnoro.poc.client.test.Phone;

public class RmsStreamTest {
    /** 158870 bytes: more than one 128 KiB block. */
    private static final String CLIP = "../stubs/data/content/channels/harbour/harbour-morning.3gp";

    /**
     * Set once in phone() and used by every test and by store().
     */
    private static RmsStorage storage;

    @BeforeClass
    public static void phone() throws Exception {
        IdleMIDlet.startWithStorage();
        storage = StorageManager.getInstance().getBinaryStore();
    }

    @Test
    public void clipWrittenInBlocksReadsBackWhole() throws Exception {
        byte[] clip = Files.readAllBytes(Paths.get(CLIP));
        String url = store(clip);

        StreamConnection conn = storage.openConnection(url, -1);
        InputStream in = conn.openInputStream();
        assertArrayEquals(clip, Phone.readAll(in));
        // The stream must end right after the clip's last byte.
        assertEquals(-1, in.read());
        conn.close();
    }

    @Test
    public void deletedClipNoLongerReads() throws Exception {
        String url = store(new byte[] {1, 2, 3});
        storage.deleteResource(url);
        try {
            // Any IOException, whether from opening or from reading, passes the test; a read that
            // returns normally fails it.
            storage.openConnection(url, -1).openInputStream().read();
            fail("a deleted clip was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void rangeFromAStartIndexFillsAnEmptyRecord() throws Exception {
        String url = storage.createEmptyRecord();
        // A start of 2 and a count of 2 select {3, 4} from the source, and the record holds only
        // those two bytes.
        storage.putRange(url, new byte[] {1, 2, 3, 4}, 2, 2);
        assertArrayEquals(new byte[] {3, 4}, storage.getBytes(url));
    }

    /** As a download does: into the output stream of a new record, 8 KB at a time. */
    private static String store(byte[] clip) throws IOException {
        String url = storage.createEmptyRecord();
        StreamConnection conn = storage.openConnection(url, -1);
        OutputStream out = conn.openOutputStream();
        // For 158870 bytes this is 19 full writes (155648 bytes) and a last one of 3222; after 16
        // writes (131072 bytes) the first 128 KiB block is full, so writes from the 17th on go to
        // a second block.
        for (int off = 0; off < clip.length; off += 8192) {
            out.write(clip, off, Math.min(8192, clip.length - off));
        }
        // The tests open the record for reading only after this close.
        conn.close();
        return url;
    }
}

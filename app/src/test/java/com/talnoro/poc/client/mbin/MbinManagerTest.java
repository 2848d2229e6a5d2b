/*
 * Tests MbinManager's purge and persistence by feeding it channels parsed from RSS built here,
 * whose items point at real 100-byte records in the binary store. A single manager lives in a
 * static field. Each test starts from resetAll, adds channels and persists them, and the
 * persistence test replaces the manager with a freshly opened one to read back what was stored.
 */
package com.talnoro.poc.client.mbin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.IdleMIDlet;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.xml.FeedXml;

public class MbinManagerTest {
    private static MbinManager bin;

    @BeforeClass
    public static void phone() throws Exception {
        IdleMIDlet.startWithStorage();
        bin = open();
    }

    /** As MboxMIDlet.startMBinManager opens it. */
    private static MbinManager open() throws Exception {
        StorageManager sm = StorageManager.getInstance();
        return MbinManager.open(sm.getListData(), sm.getHashtable(), sm.getBinaryStore());
    }

    @Before
    public void emptyBin() throws Exception {
        // Empties the shared manager before each test, so channels added by one test are not seen
        // by the next.
        bin.resetAll();
    }

    @Test
    public void purgeDropsMarkedPlayedAndExpiredItemsButKeepsSavedOnes() throws Exception {
        // mxLocItemAg is 3 days
        add(channel("harbour", item("saved-old", 4, 20) + item("saved-played", 20, 20) + item("marked", 8, 0)
                + item("played", 16, 0) + item("new", 1, 0) + item("new-old", 1, 10) + item("new-undated", 1, -1)));
        add(channel("sports", item("played-only", 16, 0)));

        // With 3 days as the age limit, new-old at 10 days is dropped while new at 1 day and
        // new-undated with no date stay; saved-old at 4 days and saved-played at 20 stay through
        // their flags.
        bin.purge(new PurgePolicy());

        assertEquals("[saved-old, saved-played, new, new-undated]", uids(bin.getChannel("harbour")));
        // A channel whose items are all dropped is removed, leaving only harbour.
        assertNull(bin.getChannel("sports"));
        assertEquals(1, bin.getChannels().size());
    }

    @Test
    public void flagsSurviveAPersistAndReopen() throws Exception {
        add(channel("harbour", item("a", 1, 0) + item("b", 1, 0) + item("c", 1, 0) + item("d", 1, 0)));
        BinItem[] items = bin.getChannel("harbour").getItems();
        bin.markSaved(items[0]);
        bin.updateTimestamp(items[0], 4000000, 1);
        bin.markDiscarded(items[1], 1);
        bin.updateTimestamp(items[2], 5000000, 1);
        // Written to storage before the manager is dropped, so the reopen can only see these flags
        // through what persist stored.
        bin.persist(false, 1);

        java.lang.reflect.Field instance = MbinManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Sets MbinManager's static instance field to null, so the open below does not start from
        // the manager already in memory.
        instance.set(null, null);
        bin = open();

        items = bin.getChannel("harbour").getItems();
        // a was saved and given a timestamp, b discarded, c given a timestamp, and d left as
        // parsed with status 1.
        assertEquals("[4, 16, 16, 1]", flags(items));
    }

    private static void add(String rss) throws Exception {
        Vector channels = FeedXml.parseChannels(rss);
        for (int i = 0; i < channels.size(); i++) {
            bin.addChannel((Channel) channels.elementAt(i));
        }
        bin.persist(true, 1);
    }

    private static String channel(String guid, String items) {
        return "<rss xmlns:ib='http://www.talnoro.com'><channel><title>" + guid + "</title><link/><description/>"
                + "<lastBuildDate>20261217</lastBuildDate><ib:icon/><ib:guid>" + guid + "</ib:guid>" + items
                + "</channel></rss>";
    }

    /**
     * An item with these flags, downloaded that many days ago (-1: no download date), with a clip of
     * 100 bytes stored as a download stores it.
     */
    private static String item(String guid, int flags, int daysAgo) throws Exception {
        RmsStorage store = StorageManager.getInstance().getBinaryStore();
        // The record's address becomes the enclosure url, so each item refers to a stored clip of
        // the stated length.
        String clip = store.createEmptyRecord();
        OutputStream out = store.openConnection(clip, 100).openOutputStream();
        out.write(new byte[100]);
        out.close();
        String synced = daysAgo < 0 ? ""
                : GeneralUtils.formatDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L), "");
        return "<item><title>" + guid + "</title><description/><guid>" + guid + "</guid><pubDate/>"
                + "<syncDate>" + synced + "</syncDate><enclosure url='" + clip + "' type='video/3gpp' length='100'>"
                + "<ib:icon/><ib:duration>1000</ib:duration></enclosure><ib:status>" + flags + "</ib:status></item>";
    }

    private static String uids(Channel channel) {
        BinItem[] items = channel.getItems();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            s.append(i == 0 ? "" : ", ").append(items[i].getMediaEntry().getUid());
        }
        return "[" + s + "]";
    }

    private static String flags(BinItem[] items) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            s.append(i == 0 ? "" : ", ").append(items[i].getFlags());
        }
        return "[" + s + "]";
    }
}

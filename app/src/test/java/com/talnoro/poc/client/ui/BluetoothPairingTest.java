/*
 * Runs a full pairing with the emulated PC peer and then uses it. The three tests run in name
 * order on one phone and one peer. a_ pairs through the setup screen and waits until the app
 * reaches a sync or the channel list. b_ waits for the sync that follows to fill the bin and
 * compares each stored clip with the peer's file. c_ takes the sync lock itself and sends each
 * kind of request over a connection made from the stored address.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.test.Bluetooth;
import com.talnoro.poc.client.test.Phone;

/**
 * The phone pairs with the PC peer through BluetoothSetupScreen, then reaches it again from the
 * stored address for the requests of a sync.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothPairingTest {
    /**
     * The peer's working folder, created in a_; c_ reads from it the files setUserInput-demo and
     * setUserDebugInfo-demo that the peer writes.
     */
    private static File store;

    @Test
    public void a_pairsWithTheChosenPcAndTakesItsUser() throws Exception {
        Bluetooth.phone();
        store = Files.createTempDirectory("peer").toFile();
        Bluetooth.startPeer(store);
        Phone phone = Bluetooth.startSetup();
        phone.waitFor("<Home PC>", 30000);
        phone.choose("Home PC");
        phone.command("Continue");
        // then the main screen, and a sync over it
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s; either SyncScreen or ChannelListScreen means the setup
        // is done, and on timeout the error names the screen it got stuck on.
        while (!(ScreenManager.peekInstance().currentScreen() instanceof SyncScreen
                || ScreenManager.peekInstance().currentScreen() instanceof ChannelListScreen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still on " + Phone.describe(phone.current()));
            }
            Phone.pause(50);
        }
        assertEquals("demo", Settings.getString("userId"));
        assertEquals("Home PC", Settings.getString("btDeskPair"));
        // Only the prefix is fixed, the peer's address with channel 1 and the ';' after it; the
        // rest of the stored URL is not checked.
        assertTrue(Settings.getString("btDeskAddr"),
                Settings.getString("btDeskAddr").startsWith("btspp://" + Bluetooth.PEER_ADDRESS + ":1;"));
    }

    @Test
    public void b_theSyncAfterThePairingFillsTheBinFromThePc() throws Exception {
        // the channel list is shown just before its sync takes the lock, so an empty bin waits too
        long end = System.currentTimeMillis() + 60000;
        // Gives up quietly after 60 s and leaves the failure to the count assertion below.
        while ((SyncManager.getInstance().getCurrentOperation() != null
                || MbinManager.getInstance().getAllItems().length == 0) && System.currentTimeMillis() < end) {
            Phone.pause(50);
        }
        BinItem[] items = MbinManager.getInstance().getAllItems();
        // The sync is expected to bring four clips from the peer.
        assertEquals(4, items.length);
        for (int i = 0; i < items.length; i++) {
            String guid = items[i].getMediaEntry().getUid();
            // Each item's stored bytes are read back through its URL in the binary store.
            InputStream stored = StorageManager.getInstance().getBinaryStore().openConnection(items[i].getUrl(), -1)
                    .openInputStream();
            // The first '-' of the uid becomes a folder separator, so the uid
            // harbour-market-day.3gp maps to channels/harbour/market-day.3gp under Bluetooth.DATA,
            // and the stored bytes must equal that file.
            assertArrayEquals(guid, Files.readAllBytes(new File(Bluetooth.DATA, "channels/" + guid.replaceFirst("-", "/")).toPath()),
                    Phone.readAll(stored));
            stored.close();
        }
    }

    @Test
    public void c_thePairedPcAnswersTheRequestsOfASync() throws Exception {
        // the lock keeps the phone's own syncs off the connection, as for Send Debug Log
        SyncLock lock;
        long end = System.currentTimeMillis() + 60000;
        // acquire returns null while another operation holds the lock; this loop polls for up to
        // 60 s and names the holder on timeout.
        while ((lock = SyncManager.getInstance().acquire("Send Debug Log")) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(SyncManager.getInstance().getCurrentOperation() + " still running");
            }
            Phone.pause(50);
        }
        ServerConnection pc = CommunicationFactory.create();
        // The factory's connection must be the Bluetooth one once the pairing is done.
        assertEquals("Bluetooth", pc.getProtocol());
        String rss = pc.fetchString(RequestUrls.channelQuery(0, 0, 0, "harbour"));
        // Finds the video/3gpp entry with length 29804 in the channel feed and captures its url
        // attribute for the download.
        Matcher clip = Pattern.compile("url=\"([^\"]*)\" type=\"video/3gpp\" length=\"29804\"").matcher(rss);
        assertTrue(rss, clip.find());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        pc.download(clip.group(1), file);
        assertArrayEquals(Files.readAllBytes(new File(Bluetooth.DATA, "channels/harbour/market-day.3gp").toPath()),
                file.toByteArray());
        try {
            // A name the peer lacks must make the download throw rather than leave an empty file.
            pc.download(clip.group(1) + ".gone", new ByteArrayOutputStream());
            fail("a file the PC has not");
        } catch (IOException e) {
            // answered with 0 bytes
        }
        // Both kinds of post are answered with <ok/>; the bodies the peer wrote are checked after
        // the connection is shut down and the lock released.
        assertEquals("<ok/>", pc.postString(RequestUrls.userInputQuery(), "<ib:int-inf/>"));
        assertEquals("<ok/>", pc.postData(RequestUrls.userDebugInfoQuery(), "debug line\n".getBytes("UTF-8")));
        pc.shutdown();
        // Released under the same name it was acquired with, so the app's own syncs can run again.
        SyncManager.getInstance().release("Send Debug Log", lock);
        assertTrue(new String(Files.readAllBytes(new File(store, "setUserInput-demo").toPath()), "UTF-8")
                .endsWith("<ib:int-inf/>\n"));
        // The peer stores the posted body plus one newline, so "debug line\n" becomes "debug
        // line\n\n".
        assertEquals("debug line\n\n", new String(Files.readAllBytes(new File(store, "setUserDebugInfo-demo").toPath()), "UTF-8"));
    }
}

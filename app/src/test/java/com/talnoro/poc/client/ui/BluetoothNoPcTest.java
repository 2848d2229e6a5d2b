/*
 * Drives the phone's Bluetooth setup screen and BluetoothConnection against an emulated Bluetooth
 * neighbourhood. The cases are no PC at first, then a peer that fails the pairing, then a search
 * aborted mid-way, and finally a device offering some other service. The four tests run in name
 * order and share the static phone. The first leaves the setup on the Select Desktop form, and the
 * second presses Search again on that same form, so it cannot run alone. Settings written here
 * stay set for the tests after it.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import com.talnoro.poc.client.communication.bluetooth.BluetoothConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Bluetooth;
import com.talnoro.poc.client.test.Phone;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothNoPcTest {
    /**
     * Set by the first test and reused by the second; it stays null if the second runs by itself.
     */
    private static Phone phone;

    @Test
    public void withNoPcInRangeTheSetupWaitsForOne() throws Exception {
        Bluetooth.phone();
        phone = Bluetooth.startSetup();
        phone.waitFor("Initial Search", 10000);
        // three inquiries find nothing; the empty list comes back
        phone.waitFor("Select Desktop", 30000);
        assertEquals("javax.microedition.lcdui.Form: Select Desktop [Select your PC from the list:]",
                Phone.describe(phone.current()));
        // Continue with none chosen keeps a PC stored before (Next then shows the list unsearched)
        Settings.setString("btDeskPair", "Home PC");
        phone.command("Continue");
        phone.waitFor("Please select your desktop from the list", 5000);
        // Close dismisses the alert and returns to the same Select Desktop form, which the next
        // test keeps using.
        phone.command("Close");
        phone.waitFor("Select Desktop", 1000);
        assertEquals("Home PC", Settings.getString("btDeskPair"));
        assertEquals("Unknown", Settings.getString("userId"));
    }

    @Test
    public void withThePcFailingAuthenticationNothingIsPaired() throws Exception {
        // Unlike the pairing test, the peer here is started with false, the case in which this
        // test expects the pairing to fail.
        Bluetooth.startPeer(Files.createTempDirectory("peer").toFile(), false);
        // A fresh inquiry from the form left by the first test, so the peer started just now can
        // be listed.
        phone.command("Search again");
        phone.waitFor("<Home PC>", 30000);
        phone.choose("Home PC");
        phone.command("Continue");
        phone.waitFor("Pairing failed!", 20000);
        assertEquals("Unknown", Settings.getString("userId"));
        // the phone closed its connection, so the PC answers the next one
        FutureTask<String> user = new FutureTask<String>(() -> new BluetoothConnection(
                (StreamConnection) Connector.open("btspp://" + Bluetooth.PEER_ADDRESS + ":1"))
                .fetchString(RequestUrls.usernameQuery()));
        // Run as a FutureTask on its own thread so the get below bounds the wait at 10 s instead
        // of hanging; "demo" shows the peer still answers a new connection after the failed
        // pairing.
        new Thread(user).start();
        assertEquals("demo", user.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void withTheSearchPausedTheRequestFails() throws Exception {
        // a sync paused (as playback does) while its connection searches for the PC
        final BluetoothConnection pc = new BluetoothConnection();
        // After half a second this thread marks the connection aborted while fetchString is still
        // looking for the PC; fetchString must then throw IOException, and reaching fail means the
        // abort was ignored.
        new Thread(() -> {
            Phone.pause(500);
            pc.setAborted(true);
        }).start();
        try {
            pc.fetchString(RequestUrls.usernameQuery());
            fail("paused");
        } catch (IOException e) {
            // Connect aborted
        }
    }

    @Test
    public void withTheStoredPcLackingTheServiceItsScannedPortIsClosed() throws Exception {
        // the stored address is a device whose channel 1 offers another service
        final CountDownLatch opened = new CountDownLatch(1);
        FutureTask<Integer> read = new FutureTask<Integer>(() -> {
            // Runs on its own thread with a thread-local emulator device at the given address, so
            // this server lives on a device other than the phone.
            EmulatorTestsHelper.useThreadLocalEmulator(null, "0B10000000FE");
            StreamConnectionNotifier other = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:0B1000000000000000000000000000FE;name=other");
            // Counted down only once the server is registered, so the connect below cannot race
            // ahead of it.
            opened.countDown();
            // read() returns the first byte sent, or -1 when the phone closes the connection
            // without writing anything.
            return other.acceptAndOpen().openInputStream().read();
        });
        new Thread(read).start();
        opened.await();
        // The stored address points straight at that device's channel 1, so negotiate connects
        // there without a search.
        Settings.setProperty("btDeskAddr", "btspp://0B10000000FE:1");
        try {
            new BluetoothConnection().negotiate();
            fail("no PC service there");
        } catch (IOException e) {
            // Connect to service failed
        }
        // -1 shows that negotiate closed the socket it opened once it found the wrong service; the
        // 10 s bound stops the test hanging if the server is left waiting.
        assertEquals(-1, (int) read.get(10, TimeUnit.SECONDS));
    }
}

package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnoro.poc.client.communication.bluetooth.BluetoothConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Bluetooth;
import com.talnoro.poc.client.test.Phone;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothNoPcTest {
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
        phone.command("Continue");
        Phone.pause(1000);
        phone.waitFor("Select Desktop", 1000);
        assertEquals("Unknown", Settings.getString("btDeskPair"));
        assertEquals("Unknown", Settings.getString("userId"));
    }

    @Test
    public void withThePcFailingAuthenticationNothingIsPaired() throws Exception {
        Bluetooth.startPeer(Files.createTempDirectory("peer").toFile(), false);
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
        new Thread(user).start();
        assertEquals("demo", user.get(10, TimeUnit.SECONDS));
    }
}

package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Bluetooth;
import com.talnoro.poc.client.test.Phone;

public class BluetoothNoPcTest {

    @Test
    public void withNoPcInRangeTheSetupWaitsForOne() throws Exception {
        Bluetooth.phone();
        Phone phone = Bluetooth.startSetup();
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
}

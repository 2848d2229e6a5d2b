package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.server.ContentServer;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

/**
 * A phone whose JAD names its device but not its configuration takes the profile the service gives
 * it (a Nokia N95: 603) and opens a channel with its select key.
 */
public class ServiceProfileTest {

    @Test
    public void theN95OpensAChannelWithTheSelectKey() throws Exception {
        ContentServer server = Phone.contentServer();
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", new String[] {"deviceName", "Nokia N95",
            "deviceConfig", null, "servicePort", String.valueOf(server.port()), "userId", "demo"}, true);
        phone.waitFor("Form: Channels", 20000);
        assertEquals("603", Settings.getString("deviceConfig"));
        phone.pick("Town");
        phone.waitFor("Form: Town Sports [ {Cup final highlights", 5000);
    }
}

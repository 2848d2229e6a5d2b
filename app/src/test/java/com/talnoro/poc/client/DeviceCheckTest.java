package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class DeviceCheckTest {

    @Test
    public void aPhoneTheServerRefusesStopsAtTheCheck() throws Exception {
        ContentServer server = Phone.contentServer();
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", new String[] {"servicePort",
                String.valueOf(server.port()), "deviceName", "Old Phone", "deviceConfig", null});
        phone.waitFor("not supported yet. (code=103)", 20000);
        assertEquals(0, Phone.commands(phone.current()).size());
    }
}

package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

/**
 * The install check stays in force without a server: a JAD that lacks MIDlet-Jar-Size (the JAR
 * was installed without its descriptor) stops the start with code 101. The server's refusals are
 * in MboxMIDletDeviceCheckTest.
 */
public class DeviceCheckTest {

    @Test
    public void aJadWithoutTheJarSizeStopsAtTheCheck() throws Exception {
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet",
                new String[] {"MIDlet-Jar-Size", null});
        phone.waitFor("(jad file missing)", 20000);
        phone.waitFor("(code=101)", 100);
        assertEquals(2, Phone.commands(phone.current()).size());
    }
}

package com.talnoro.poc.client;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

public class MboxMIDletStartTest {

    @Test
    public void firstStartShowsTheStartupWizard() throws Exception {
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", null);
        phone.waitFor("Startup Wizard", 20000);
    }
}

package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class RegistrationStepTest {

    @Test
    public void wrongUserOrPasswordKeepsTheStep() throws Exception {
        ContentServer server = Phone.contentServer();
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet",
                new String[] {"servicePort", String.valueOf(server.port())});
        phone.waitForTitle("Startup Wizard", 20000);
        phone.command("Next");
        phone.waitForTitle("Important Notice", 5000);
        phone.command("OK");
        phone.waitForTitle("Startup Wizard", 5000);
        phone.command("Next");
        phone.waitFor("c/", 5000);
        phone.highlight("c/");
        phone.command("Select");
        phone.waitForTitle("Startup Wizard", 15000);
        phone.command("Next");
        phone.waitForTitle("Set Download Limit", 5000);
        phone.command("OK");
        phone.waitForTitle("Startup Wizard", 5000);
        phone.command("Next");

        String[][] tries = {{"demo", "short"}, {"demo", "secret2"}, {"nobody", "secret1"}};
        for (int i = 0; i < tries.length; i++) {
            phone.waitForTitle("User Details", 10000);
            phone.type("User name", tries[i][0]);
            phone.type("Password", tries[i][1]);
            phone.command("OK");
            phone.waitFor("Wrong Username or Password", 5000);
        }
        phone.waitForTitle("User Details", 10000);
        assertEquals("Unknown", Settings.getString("userId"));
        assertEquals("3", Settings.getString("sWizStep"));
    }
}

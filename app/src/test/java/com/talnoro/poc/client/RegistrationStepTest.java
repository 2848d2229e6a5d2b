/*
 * Offers three failing logins at the user step and checks that the wizard stays there, keeps the
 * default user and step number, and logs the verify request without any password.
 */
package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.util.debug.Logger;

public class RegistrationStepTest {

    /** With the debug log on, the verify request's URL is logged; its password, posted, is not. */
    @Test
    public void wrongUserOrPasswordKeepsTheStep() throws Exception {
        Phone phone = MboxMIDletStartTest.walkToUserStep("c/");
        Logger.setSuppressed(true);
        Logger.getRecords();

        // A too-short password, a wrong password and an unknown user; each must bring the same
        // alert and return to User Details.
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
        String log = "";
        for (RecordEnumeration e = Logger.getRecords(); e.hasNextElement();) {
            log += new String(e.nextRecord());
        }
        assertTrue(log.contains("reqType=verify-user-device&userId=nobody"));
        // Checked across all records, so neither secret2 nor secret1 may appear in a logged URL or
        // body.
        assertFalse(log.contains("secret"));
    }
}

/*
 * Walks the first-run wizard of a phone whose JAD sets registration to Phone, through the license,
 * folder and limit steps to the Register form, and checks that registering makes the new name the
 * phone's userId.
 */
package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.FirstRun;
import com.talnoro.poc.client.test.Phone;

public class RegisterStepTest {

    /**
     * A phone not registered on the web site registers its user in the wizard (create-user, the
     * password posted in the body), who then is the phone's user.
     */
    @Test
    public void registerCreatesTheUser() throws Exception {
        Phone phone = FirstRun.start(new String[] {"registration", "Phone"});
        FirstRun.notice(phone);
        // Each pair is the text to wait for after Next and the command that accepts that step;
        // null leaves the Register form open for typing.
        String[][] steps = {{"Form: License", "Agree"}, {"Select Storage Folder [c/]", "Select"},
                {"Form: Set Download Limit", "OK"}, {"Form: Register", null}};
        for (int i = 0; i < steps.length; i++) {
            phone.waitForTitle("Startup Wizard", 10000);
            phone.command("Next");
            phone.waitFor(steps[i][0], 5000);
            if (i == 0) {
                ((ChoiceGroup) ((Form) phone.current()).get(0)).setSelectedFlags(new boolean[] {true, true, true});
            }
            if (steps[i][1] != null) {
                phone.command(steps[i][1]);
            }
        }
        phone.type("User name", "zoe");
        phone.type("Password", "zoe&pw=1");
        phone.type("Email", "zoe@example.org");
        phone.command("Register");
        phone.waitForTitle("Startup Wizard", 10000);
        assertEquals("zoe", Settings.getString("userId"));
    }
}

/*
 * Starts the app with the 6630 device setting and a file system whose first access is slow, then
 * checks that the permission form's Details shows the phone's settings path. It also checks that
 * Skip goes on to the startup wizard.
 */
package com.talnoro.poc.client.ui;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.test.PromptingFileSystem;

public class PermissionHelpTest {

    @Test
    public void aSlowFirstFileAccessShowsThePhonesPermissionSteps() throws Exception {
        // a Nokia 6630, whose user takes a second to allow the file access
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet",
                new String[] {"deviceConfig", "6630"}, PromptingFileSystem.class.getName());
        phone.waitFor("Form: Application Permision", 20000);
        phone.command("Details");
        phone.waitFor("Permissions Required [null Go to Tools -> Manager. Highlight Talnoro and"
                + " select Options -> Suite settings", 5000);
        phone.command("Back");
        phone.waitFor("Form: Application Permision", 5000);
        phone.command("Skip");
        phone.waitFor("WizardStepList: Startup Wizard", 10000);
    }
}

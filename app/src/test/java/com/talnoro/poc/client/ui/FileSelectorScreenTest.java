/*
 * Walks the first-run storage step through the file selector on a phone whose e/ root holds
 * clips/old. The test opens a folder, goes Back, chooses clips/ and checks that a talnoro folder
 * is created inside it and stored as the media directory. It also checks that the monthly transfer
 * limit given at start survives the wizard.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.FirstRun;
import com.talnoro.poc.client.test.Phone;

public class FileSelectorScreenTest {

    @Test
    public void theChosenFolderHoldsTheMedia() throws Exception {
        // the suite's provider set the monthly limit to Unlimited, which the limit step keeps
        Phone phone = FirstRun.start(new String[] {"userId", "alice", "monDatTransLimit", "100000"});
        // Made before the wizard reaches the storage step, so the selector has folders to list.
        phone.file("e/clips/old").mkdirs();
        FirstRun.toStorageStep(phone);
        phone.select("e/");
        phone.waitFor("Select Storage Folder [Back] [clips/]", 5000);
        phone.select("clips/");
        phone.waitFor("Select Storage Folder [Back] [old/]", 5000);
        phone.select("Back");
        phone.waitFor("Select Storage Folder [Back] [clips/]", 5000);
        FirstRun.choose(phone, "clips/");
        // The stored path uses backslashes and ends with a separator.
        phone.waitFor("Videos will be stored at: \\e\\clips\\talnoro\\", 5000);
        phone.waitFor("WizardStepList", 10000);

        assertEquals("\\e\\clips\\talnoro\\", Settings.getInstance().getMediaDir());
        assertTrue(phone.file("e/clips/talnoro").isDirectory());
        FirstRun.finish(phone);
        phone.waitFor("Form: Channels", 5000);
        // The limit passed at start is still 100000 after the wizard.
        assertEquals("100000", Settings.getString("monDatTransLimit"));
    }
}

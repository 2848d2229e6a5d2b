package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.FirstRun;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class FailedSyncTest {

    /**
     * The wizard's Download Videos step fails while the server is down, before any transfer: the
     * alert tells of the failure and the step is still to do; once the server is up, Next syncs.
     */
    @Test
    public void aFailedFirstSyncLeavesItsStepToTryAgain() throws Exception {
        File data = SyncTests.data(new String[] {"harbour"});
        ContentServer server = SyncTests.server(data);
        int port = server.port();
        Phone phone = SyncTests.phone("MboxMIDlet", server, new String[0]);
        server.stop();
        FirstRun.notice(phone);
        FirstRun.startDownload(phone);
        phone.waitFor("Alert: null: Sync failed. ", 20000);
        phone.waitFor("WizardStepList", 15000);
        assertEquals("2", Settings.getString("sWizStep"));

        new ContentServer(port, data, new File(data, "store")).start();
        phone.command("Next");
        phone.waitFor("Form: Channels", 60000);
        assertEquals(2, SyncTests.bin().length);
    }
}

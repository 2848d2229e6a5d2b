package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class SelectAndDownloadTest {

    /**
     * Select'n Download pauses the sync at the selection form; only the items kept there (those
     * of one channel) are downloaded once Continue is chosen; Back there ends the sync.
     */
    @Test
    public void downloadsOnlyTheItemsOfTheChosenChannel() throws Exception {
        File data = SyncTests.data(new String[0]);
        ContentServer server = SyncTests.server(data);
        Phone phone = SyncTests.newChannelsAfterFirstStart(data, server);
        phone.command("Select'n Download");
        Form form = (Form) phone.waitFor("Form: Select items", 10000);
        assertEquals(2, form.size());
        for (int i = 0; i < form.size(); i++) {
            ChoiceGroup channel = (ChoiceGroup) form.get(i);
            for (int k = 0; k < channel.size(); k++) {
                channel.setSelectedIndex(k, channel.getLabel().equals("Harbour News"));
            }
        }
        phone.command("Continue");
        SyncTests.waitForSyncEnd(20000);
        phone.waitFor("Form: Channels", 10000);

        assertEquals(2, SyncTests.bin().length);
        assertTrue(SyncTests.inBin("harbour-harbour-morning.3gp"));
        assertTrue(SyncTests.inBin("harbour-market-day.3gp"));

        // Back on the selection form ends that sync, so the next one runs
        phone.command("Select'n Download");
        phone.waitFor("Form: Select items", 10000);
        phone.command("Back");
        phone.waitFor("Form: Channels", 10000);
        SyncTests.waitForSyncEnd(5000);
        phone.command("Download Videos");
        SyncTests.waitForSyncEnd(20000);
        assertTrue(SyncTests.inBin("sports-training.3gp"));
    }
}

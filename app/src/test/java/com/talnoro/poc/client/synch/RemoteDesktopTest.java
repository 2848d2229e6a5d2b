package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

/**
 * Connection "Remote Desktop" with logMode "remote": the service names the peer (get-peer-addr),
 * and the sync and the log lines go to that peer.
 */
public class RemoteDesktopTest {
    private static File service;
    private static File peer;

    @BeforeClass
    public static void syncThroughThePeer() throws Exception {
        service = SyncTests.data(new String[0]);
        peer = SyncTests.data(new String[] {"harbour"});
        ContentServer serviceServer = SyncTests.server(service);
        ContentServer peerServer = SyncTests.server(peer);
        // Only the peer has a channel, so any clip in the bin must have come through it.
        serviceServer.service().setPeerAddress("localhost:" + peerServer.port());
        Phone phone = SyncTests.phone("MboxMIDlet", serviceServer, new String[] {"connection", "Remote Desktop",
                "logMode", "remote", "debug", "true"});
        SyncTests.throughWizard(phone);
    }

    @Test
    public void theSyncRunsAgainstThePeer() {
        // The harbour channel has two clips.
        assertEquals(2, SyncTests.bin().length);
        assertTrue(new File(peer, "store/setUserInput-demo").exists());
        assertFalse(new File(service, "store/setUserInput-demo").exists());
    }

    @Test
    public void logLinesArePostedOneByOne() throws Exception {
        String lines = new String(Files.readAllBytes(new File(peer, "store/setUserDebugInfoLine-demo").toPath()));
        // Matching with the trailing newline shows that the line was stored as a line of its own.
        assertTrue(lines.contains("startApp\n"));
    }
}

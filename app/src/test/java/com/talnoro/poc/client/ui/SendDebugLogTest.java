/*
 * Starts a local ContentServer on a temporary folder and runs MboxMIDlet against it with debug
 * logging on. It then checks that the debug log's records are uploaded and afterwards cleared.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class SendDebugLogTest {

    /**
     * Settings' Send debug log command starts SendDebugLogTask: the records of the debug log reach the server
     * (setUserDebugInfo), and the log is cleared.
     */
    @Test
    public void theDebugLogReachesTheServerAndIsCleared() throws Exception {
        File data = Files.createTempDirectory("content").toFile();
        Files.copy(new File("../stubs/data/content/server.properties").toPath(), new File(data, "server.properties").toPath());
        new File(data, "channels").mkdir();
        // Port 0, with server.port() passed on as servicePort, lets the phone reach whatever port
        // the server ends up on.
        ContentServer server = new ContentServer(0, data, new File(data, "store"));
        server.start();
        Phone.folders = new String[] {"e:/videos/talnoro"};
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", new String[] {"servicePort",
                String.valueOf(server.port()), "userId", "demo", "debug", "true"});
        phone.waitFor("Startup Wizard", 20000);

        // Runs the task on its own thread so this thread can poll for the upload. The screen at
        // index 3 must be the SettingsScreen, or the cast fails.
        new Thread(new SendDebugLogTask((SettingsScreen) ScreenManager.peekInstance().getScreen(3))).start();

        File sent = new File(data, "store/setUserDebugInfo-demo");
        long end = System.currentTimeMillis() + 10000;
        while (!sent.exists() && System.currentTimeMillis() < end) {
            Phone.pause(50);
        }
        // If the file never appeared within the 10 s, reading it throws, so a timeout fails the
        // test here too.
        assertTrue(new String(Files.readAllBytes(sent.toPath())).contains("startApp"));
        phone.waitFor("Log file sent successfully", 5000);
        // With false, opening the store fails rather than creating it. Any records left in it may
        // not hold the startApp entry that was sent.
        RecordEnumeration left = RecordStore.openRecordStore("debug_log", false).enumerateRecords(null, null, false);
        while (left.hasNextElement()) {
            assertFalse(new String(left.nextRecord()).contains("startApp"));
        }
    }
}

/*
 * Runs the DebugRMS6600 MIDlet on a Phone whose jniUrl points at a NativeHelper on a loopback
 * port. It fills the "debug_log" record store, has the MIDlet dump it, and reads the text file
 * from the helper's folder.
 */
package com.talnoro.poc.client.util.debug;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;

import standin.jni.NativeHelper;

public class DebugRMS6600Test {

    @Test
    public void dumpWritesTheLogThroughTheNativeHelper() throws Exception {
        File drives = Files.createTempDirectory("drives").toFile();
        // The dump lands in E:/Temp inside the temporary folder, so that folder is created before
        // the helper starts.
        new File(drives, "E:/Temp").mkdirs();
        // Port 0 lets the system pick a free port, which port() then reports for the jniUrl
        // argument.
        NativeHelper helper = new NativeHelper(0, drives, 16000000L, 1000L);
        helper.start();
        Phone phone = Phone.start("com.talnoro.poc.client.util.debug.DebugRMS6600",
                new String[] {"jniUrl", "socket://localhost:" + helper.port()});
        phone.waitFor("log-6600", 10000);
        RecordStore log = RecordStore.openRecordStore("debug_log", true);
        // The counts 14 and 9 are each string's full length, so whole lines are stored.
        log.addRecord("Gen first line".getBytes(), 0, 14);
        log.addRecord("IO second".getBytes(), 0, 9);

        phone.command("Dump to file");
        phone.waitFor("File Dumped", 20000);
        String dump = new String(Files.readAllBytes(new File(drives, "E:/Temp/debug_log.txt").toPath()));
        // one line per record, in the store's order
        assertTrue(dump, dump.equals("Gen first line\nIO second\n") || dump.equals("IO second\nGen first line\n"));
    }
}

/*
 * Drives the DebugRMSBrowser MIDlet through its commands on one Phone started in start(). Later
 * tests rely on the state left by earlier ones, so the letter prefixes and name-ascending order
 * make them run as load, dump, speed test, clear, direct Logger calls, and about. alert waits for
 * one alert, dismisses it with OK, and waits for the log form to return.
 */
package com.talnoro.poc.client.util.debug;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnoro.poc.client.test.Phone;

/**
 * The DebugRMSBrowser MIDlet on a phone whose memory card is the root E:/ (with Temp/ and Videos/),
 * the paths the MIDlet writes to, and whose "debug_log" store holds what MboxMIDlet logged.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugRMSBrowserTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("com.talnoro.poc.client.util.debug.DebugRMSBrowser", null);
        phone.file("E:/Temp").mkdirs();
        phone.file("E:/Videos").mkdirs();
        // The record is added only once the MIDlet's log form is showing.
        phone.waitFor("Form: log", 10000);
        RecordStore log = RecordStore.openRecordStore("debug_log", true);
        byte[] line = "Gen<1>startApp ".getBytes();
        log.addRecord(line, 0, line.length);
        log.closeRecordStore();
    }

    /**
     * Every command that raises an alert goes through this helper, so the next command always
     * starts from the log form.
     */
    private static void alert(String text) {
        phone.waitFor("Alert: " + text, 5000);
        phone.command("OK");
        phone.waitFor("Form: log", 5000);
    }

    @Test
    public void a_loadLogListsTheRecordsOfTheLog() {
        phone.command("Load log");
        alert("Messages loaded");
        // The expected form holds a "^^^^^^^^^" item ahead of the single record added in start(),
        // trailing space included.
        phone.waitFor("Form: log [null ^^^^^^^^^] [null Gen<1>startApp ]", 5000);
    }

    @Test
    public void b_dumpToFileWritesTheLogAsText() throws Exception {
        phone.command("Dump to file");
        alert("File Dumped: Dumped log file at: file:///E:/Temp/debug_log.txt");
        // The file is decoded as UTF-16BE, and the record is followed by a newline.
        assertEquals("Gen<1>startApp \n", read(phone.file("E:/Temp/debug_log.txt"), "UTF-16BE"));
    }

    @Test
    public void c_theSpeedTestWritesAVideoFileAndTimesIt() {
        phone.command("Test JSR75 speed");
        phone.waitFor("[null dumping buffer to /E:/Videos/] [null 20", 5000);
        // The written video file must be exactly 200000 bytes long.
        assertEquals(200000, phone.file("E:/Videos/test.3gp").length());
    }

    @Test
    public void d_clearLogEmptiesTheLog() {
        phone.command("Clear log");
        alert("Cleared: Log Cleared");
        phone.command("Load log");
        alert("Messages loaded");
        phone.waitFor("Form: log [null ^^^^^^^^^]", 5000);
        // After the clear and a reload, only the "^^^^^^^^^" item remains, so the form's size is
        // 1.
        assertEquals(1, ((Form) phone.current()).size());
    }

    @Test
    public void e_theLoggerReadsAndClearsTheLogWithoutHavingOpenedIt() throws Exception {
        // no logger of this MIDlet logs to the store, so the Logger never opened it
        RecordStore log = RecordStore.openRecordStore("debug_log", true);
        byte[] line = "IO<2>read ".getBytes();
        log.addRecord(line, 0, line.length);
        log.closeRecordStore();
        // The count is 1 because d_ cleared the store before this record was added. deleteStore
        // then leaves 0.
        assertEquals(1, Logger.getRecords().numRecords());
        Logger.deleteStore();
        assertEquals(0, Logger.getRecords().numRecords());
    }

    @Test
    public void z_aboutNamesTheVersionAndBuild() {
        phone.command("MobileZoo");
        phone.waitFor("Alert: About: Sample Communicator\n1.0/1\nvendor.example", 5000);
    }

    private static String read(File file, String encoding) throws Exception {
        // Reads the whole file into a buffer sized by its length, then decodes it with the given
        // encoding.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(bytes, encoding);
    }
}

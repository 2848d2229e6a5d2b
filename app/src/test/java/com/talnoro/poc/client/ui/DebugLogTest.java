/*
 * Drives the debug log through the Settings screen of an app started on its first run, and reads
 * the log back through its own Show Debug Log form. The tests run in name order. a_ and ab_ check
 * that the log stays empty while it is off. b_ switches it on through the Advanced form, and bb_
 * makes a send fail. c_ clears the log and d_ switches it off again. storageInfo produces a log
 * entry whenever logging is on, and showLog returns only the text after the marker line.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.FirstRun;
import com.talnoro.poc.client.test.Phone;

/**
 * The debug log of MboxMIDlet, off in the JAD, switched by the Settings screen's Advanced tab,
 * which in devMode also shows and clears it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugLogTest {
    private static Phone phone;

    /**
     * The phone opens the Settings list once, after the first-run wizard reaches the channel list;
     * the helpers start from that list.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.fileRecordStores = true;
        phone = FirstRun.start(new String[] {"userId", "alice", "devMode", "true", "debug", "false"});
        FirstRun.toChannelList(phone);
        phone.command("Settings");
    }

    /**
     * Needs the Settings list on screen; it returns the Advanced form so callers can reach its
     * items.
     */
    private static Form advanced() {
        phone.waitFor("List: Settings", 5000);
        phone.select("Advanced");
        return (Form) phone.waitFor("Form: Advanced", 5000);
    }

    /** Shows the log and returns its lines after the marker line. */
    private static String showLog() {
        advanced();
        phone.command("Show Debug Log");
        Form log = (Form) phone.waitFor("Form: Debug Log", 5000);
        // Gives the form time to fill before its text is read.
        Phone.pause(300);
        String lines = Phone.describe(log);
        phone.command("Back");
        // Skips the marker and the 10 characters from its start, nine '^' and one more, so an
        // empty log yields "".
        return lines.substring(lines.indexOf("^^^^^^^^^") + 10);
    }

    /** Storage info writes the stored bin index to the log. */
    private static void storageInfo() {
        phone.waitFor("List: Settings", 5000);
        phone.command("Storage info");
        phone.waitFor("Alert: null: Used space", 5000);
        phone.command("OK");
    }

    private static void switchLog(int onOff) {
        ((ChoiceGroup) advanced().get(4)).setSelectedIndex(onOff, true);
        phone.command("Back");
    }

    @Test
    public void a_theLogStaysEmptyWhileTheJadLeavesItOff() {
        storageInfo();
        assertEquals("", showLog());
    }

    @Test
    public void ab_anEmptySendLeavesTheLogClearable() {
        advanced();
        phone.command("Send debug log");
        // Sending an empty log only warns and leaves the Advanced form open.
        phone.waitFor("Alert: null: Debug log is empty", 5000);
        phone.waitFor("Form: Advanced", 5000);
        phone.command("Clear Debug Log");
        phone.waitFor("Alert: null: Log Cleared", 5000);
        phone.command("OK");
        phone.waitFor("Form: Advanced", 5000);
        phone.command("Back");
    }

    @Test
    public void b_theSettingTurnsTheLogOn() {
        switchLog(0);
        storageInfo();
        // With the log on, storage info writes the bin index, whose text includes <rss>.
        assertTrue(showLog().indexOf("<rss>") >= 0);
    }

    @Test
    public void bb_aFailedSendLeavesTheLogClearable() throws Exception {
        String port = Settings.getString("servicePort");
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
        // send cannot connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        Settings.setProperty("servicePort", String.valueOf(closed.getLocalPort()));
        advanced();
        phone.command("Send debug log");
        phone.waitFor("Send failed", 10000);
        // The real port is put back before the log is cleared, so later tests send to it.
        Settings.setProperty("servicePort", port);
        advanced();
        phone.command("Clear Debug Log");
        phone.waitFor("Alert: null: Log Cleared", 5000);
        phone.command("OK");
        phone.waitFor("Form: Advanced", 5000);
        phone.command("Back");
    }

    @Test
    public void c_clearDebugLogLeavesAnEmptyLog() {
        advanced();
        phone.command("Clear Debug Log");
        phone.waitFor("Alert: null: Log Cleared", 5000);
        phone.command("OK");
        phone.waitFor("Form: Advanced", 5000);
        phone.command("Back");
        // Checked after Back, through a fresh Show Debug Log.
        assertEquals("", showLog());
    }

    @Test
    public void d_theSettingTurnsTheLogOff() {
        switchLog(1);
        storageInfo();
        assertEquals("", showLog());
    }
}

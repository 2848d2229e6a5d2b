/*
 * Drives the Settings screen through its tabs and commands and checks what reaches the saved
 * settings XML and which URLs the MIDlet asks to open. The phone is set up once, with an update
 * offer written before the wizard finishes. The tests then share it in name order, each starting
 * from the screen the previous one left. Later tests depend on earlier ones: ba_ expects the
 * binSize that b_ stored, and z_ starts on the form h_ leaves open.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.FirstRun;
import com.talnoro.poc.client.test.Phone;

/**
 * The Settings screen of MboxMIDlet, opened from the channel list after the first-run wizard. The
 * JAD names the user and turns on devMode and the debug log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsScreenTest {
    /**
     * Shared by every test, so each test's screens carry over to the next.
     */
    private static Phone phone;
    /** The URLs the MIDlet asked the platform to open. */
    private static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.addElement(text.substring(text.indexOf("URL: ") + 5));
            }
        });
        phone = FirstRun.start(new String[] {"userId", "alice", "devMode", "true", "debug", "true"});
        FirstRun.toStorageStep(phone);
        // The wizard is walked to its storage step, where the e/ location is chosen, and is
        // finished below.
        FirstRun.choose(phone, "e/");
        // as a sync does when the server has a newer version
        Settings.setProperty("updateAvail", "true");
        Settings.setProperty("availVer", "1.1");
        // Writing the offer before the wizard ends lets a_ find it when it reopens the main
        // screen.
        FirstRun.finish(phone);
    }

    /**
     * Returns the settings record as the binary store holds it, that is, what was actually saved
     * rather than what the screens show.
     */
    private static String saved() throws Exception {
        StorageManager storage = StorageManager.getInstance();
        return storage.getBinaryStore().getString(storage.getSettings());
    }

    /**
     * Matches the attribute pair literally, so it depends on single quotes and on name coming
     * before value.
     */
    private static void assertSaved(String name, String value) throws Exception {
        String xml = saved();
        assertTrue(name + " in " + xml, xml.indexOf("name='" + name + "' value='" + value + "'") >= 0);
    }

    /**
     * Must be called while the settings list is shown; it opens the named tab and returns its
     * form.
     */
    private static Form tab(String name) {
        phone.waitFor("List: Settings", 5000);
        phone.select(name);
        return (Form) phone.waitFor("Form: " + name, 5000);
    }

    private static void openSettings() {
        phone.waitFor("Form: Channels", 5000);
        phone.command("Settings");
        phone.waitFor("List: Settings", 5000);
    }

    /**
     * These alerts have no title, hence the null in the expected description; OK dismisses them.
     */
    private static void alert(String text) {
        phone.waitFor("Alert: null: " + text, 5000);
        phone.command("OK");
    }

    @Test
    public void a_releaseNotesOfTheOfferedVersionOpenInTheBrowser() {
        // the main screen as the next start opens it, with the offer the sync recorded
        phone.waitFor("Form: Channels", 5000);
        // Clearing the screen stack before openMainScreen mimics a fresh start, which shows the
        // offer recorded in setup.
        ScreenManager.peekInstance().clearScreens();
        com.talnoro.poc.client.MboxMIDlet.getInstance().openMainScreen();
        phone.waitFor("Alert: New version available", 5000);
        phone.command("Release Notes");
        phone.waitFor("Form: Channels", 5000);
        Phone.pause(500);
        assertEquals("http://localhost/ibservice/download/releases/current/device_notes.txt",
                requests.lastElement());
    }

    @Test
    public void b_eachTabSavesItsSettings() throws Exception {
        openSettings();
        Form general = tab("General");
        ((TextField) general.get(1)).setString("42");
        ((TextField) general.get(2)).setString("7");
        phone.command("Back");
        Form connection = tab("Connection");
        ((ChoiceGroup) connection.get(0)).setSelectedIndex(2, true);
        ((TextField) connection.get(1)).setString("DESK");
        phone.command("Back");
        Form advanced = tab("Advanced");
        // Selects the first choice in each of the four Advanced groups. The four true values
        // asserted at the end are expected from these selections.
        for (int i = 0; i < 4; i++) {
            ((ChoiceGroup) advanced.get(i)).setSelectedIndex(0, true);
        }
        phone.command("Back");
        Form sync = tab("Sync");
        ((ChoiceGroup) sync.get(0)).setSelectedIndex(0, true);
        ((TextField) sync.get(1)).setString("12"); // a new interval needs a restart
        ((TextField) sync.get(2)).setString("300");
        phone.command("Back");
        tab("General"); // left unchanged, it keeps the restart that another tab asked for
        phone.command("Back");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
        // Leaving the list after a change that needs a restart shows this alert before the
        // settings list returns.
        alert("Please restart application to apply new settings.");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);

        assertSaved("binSize", "42");
        assertSaved("mxDLItemSz", "7");
        assertSaved("connection", "Remote Desktop");
        assertSaved("btDeskPair", "DESK");
        assertSaved("synch", "true");
        assertSaved("synchPollInterval", "12");
        assertSaved("monDatTransLimit", "300");
        assertSaved("autoDelItems", "true");
        assertSaved("sound", "true");
        assertSaved("killWrn", "true");
        assertSaved("delaySyncOnPlayback", "true");
    }

    /**
     * Runs after b_, since "b_" sorts before "ba_", and relies on b_ having stored binSize 42.
     */
    @Test
    public void ba_aClearedMemoryLimitKeepsTheStoredOneAndTheTabIsSaved() throws Exception {
        openSettings();
        Form general = tab("General");
        ((TextField) general.get(1)).setString("");
        ((TextField) general.get(2)).setString("9");
        phone.command("Back");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
        phone.waitFor("Form: Channels", 5000);
        // The emptied field leaves 42 in place, while the other field's 9 is still saved.
        assertSaved("binSize", "42");
        assertSaved("mxDLItemSz", "9");
    }

    @Test
    public void c_restoringDefaultsBringsTheSavedValuesBack() throws Exception {
        openSettings();
        ((TextField) tab("General").get(2)).setString("7");
        phone.command("Back");
        ((ChoiceGroup) tab("Sync").get(0)).setSelectedIndex(0, true);
        phone.command("Back");
        phone.waitFor("List: Settings", 5000);
        phone.command("Default settings");
        alert("Settings reset. Please restart application.");
        // The reset writes the defaults at once, before any tab is left, and the General tab then
        // shows them.
        assertSaved("mxDLItemSz", "100");
        assertSaved("synch", "false");
        assertSaved("connection", "Over the air");
        assertEquals("100", ((TextField) tab("General").get(2)).getString());
        phone.command("Back");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
    }

    @Test
    public void d_storageInfoTellsTheUsedSpace() {
        openSettings();
        phone.command("Storage info");
        // Only the start of the text is given, since the space figure varies from run to run.
        alert("Used space: ");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
    }

    @Test
    public void e_userDetailsNameTheUser() {
        openSettings();
        phone.command("User details");
        alert("User: alice");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
    }

    @Test
    public void f_aboutTellsVersionBuildAndPhone() {
        openSettings();
        phone.command("About");
        alert("Ver-1.0 (B-1) - Generic Java");
        phone.waitFor("List: Settings", 5000);
        phone.command("Back");
    }

    @Test
    public void g_updateApplicationOpensTheInstaller() {
        openSettings();
        phone.command("Update Application");
        Phone.pause(500);
        // The device name is URL-encoded, so Generic Phone appears as Generic%20Phone.
        assertEquals("http://localhost:8765/ibservice/download/installer"
                + "?registration=WebSite&deviceName=Generic%20Phone", requests.lastElement());
        phone.command("Back");
    }

    @Test
    public void h_showDebugLogListsWhatTheProgramLoggedSinceItsStart() {
        openSettings();
        tab("Advanced");
        phone.command("Show Debug Log");
        phone.waitFor("Form: Debug Log", 5000);
        // Gives the log form time to fill before its description is searched.
        Phone.pause(300);
        assertTrue(Phone.describe(phone.current()).indexOf(">startApp") > 0);
    }

    @Test
    public void z_deleteAllContentClearsTheBin() {
        // Starts on the Debug Log form that h_ left open, which Back leaves for the settings list.
        phone.command("Back");
        phone.waitFor("List: Settings", 5000);
        phone.command("Delete all content");
        alert("Storage cleared");
        phone.waitFor("List: Settings", 5000);
    }
}

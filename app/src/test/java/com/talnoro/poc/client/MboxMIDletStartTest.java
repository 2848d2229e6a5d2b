/*
 * Drives MboxMIDlet through its first-run wizard on an emulated phone, served by the ContentServer
 * from Phone.contentServer(). It then checks the settings and folder the wizard leaves, and that
 * Close writes pending settings to storage. RegistrationStepTest reuses walkToUserStep with
 * another root.
 */
package com.talnoro.poc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class MboxMIDletStartTest {

    @Test
    public void firstStartWalksTheWizardToTheChannelList() throws Exception {
        // The media root e/ is chosen here, so the wizard's talnoro folder is looked for under e/
        // below.
        Phone phone = walkToUserStep("e/");
        phone.type("User name", "demo");
        phone.type("Password", "secret1");
        phone.command("OK");
        nextStep(phone, "Transfer info");

        phone.waitForTitle("Channels", 60000);
        assertEquals("demo", Settings.getString("userId"));
        // Index 2 of the limit choices, picked in walkToUserStep, is stored as 200.
        assertEquals("200", Settings.getString("monDatTransLimit"));
        assertEquals("5", Settings.getString("sWizStep"));
        assertTrue(phone.file("e/talnoro").isDirectory());

        // paused and resumed, it runs again: Close saves what is not saved yet
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Called directly through the emulator's MIDlet access, as the platform would on a pause
        // and a resume.
        midlet.pauseApp();
        midlet.startApp();
        Settings.setProperty("monDatTrans", "1234");
        phone.command("Close");
        StorageManager storage = StorageManager.getInstance();
        // The value set after the resume must now be in the stored settings record, read back as a
        // string from the binary store.
        assertTrue(storage.getBinaryStore().getString(storage.getSettings()).indexOf("1234") > 0);
    }

    /**
     * Starts MboxMIDlet against the content server stand-in and walks its first-run wizard up to
     * the user step: the notice, the media folder under the root given, a 200 MB download limit.
     */
    static Phone walkToUserStep(String root) throws Exception {
        ContentServer server = Phone.contentServer();
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet",
                new String[] {"servicePort", String.valueOf(server.port())});
        nextStep(phone, "Important Notice");
        phone.command("OK");
        nextStep(phone, "Select Storage Folder");
        phone.waitFor(root, 5000);
        phone.highlight(root);
        phone.command("Select");
        nextStep(phone, "Set Download Limit");
        ((ChoiceGroup) phone.item("Monthly Download Limit (MB):")).setSelectedIndex(2, true);
        phone.command("OK");
        nextStep(phone, "User Details");
        return phone;
    }

    private static void nextStep(Phone phone, String title) {
        // Each step is entered from the wizard screen's Next command, and the step screen must
        // then carry the given title.
        phone.waitForTitle("Startup Wizard", 20000);
        phone.command("Next");
        phone.waitForTitle(title, 5000);
    }

}

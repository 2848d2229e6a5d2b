/*
 * Starts MboxMIDlet while another MIDlet holds the suite lock, so it stops at the AutoSynch alert.
 * It then checks that Settings opened from that alert can only be viewed.
 */
package com.talnoro.poc.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.talnoro.poc.client.test.Phone;
import com.talnoro.poc.client.util.midlet.MidletLock;

public class ReadOnlySettingsTest {

    @Test
    public void showSettingsOfTheStartAlertShowsTheSettingsReadOnly() throws Exception {
        // the automatic sync holds the suite's lock, so MboxMIDlet stops at its alert
        MidletLock.acquire("SynchMIDlet");
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", null);
        phone.waitFor("Alert: AutoSynch in progress?", 20000);
        phone.command("Show Settings");
        phone.waitFor("List: Settings", 5000);
        assertEquals("Close", ((Command) Phone.commands(phone.current()).elementAt(0)).getLabel());
        // Together with the label check above, a size of 1 means Close is the list's only command.
        assertEquals(1, Phone.commands(phone.current()).size());

        phone.select("Sync");
        Form sync = (Form) phone.waitFor("Form: Sync", 5000);
        assertEquals("24", ((TextField) sync.get(1)).getString());
        // The AND isolates the UNEDITABLE modifier from the constraint word, whatever the field's
        // base input type.
        assertTrue((((TextField) sync.get(1)).getConstraints() & TextField.UNEDITABLE) != 0);
        phone.command("Close");
        phone.waitFor("Launcher", 5000);
    }
}

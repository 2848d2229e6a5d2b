/*
 * Checks that saved settings come back from the stored settings record: three values are saved,
 * changed in memory, then restored by parsing the record's XML, so each must equal what was saved.
 */
package com.talnoro.poc.client.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.IdleMIDlet;

public class SettingsStorageTest {

    @Test
    public void savedSettingsReadBackThroughTheStorageRecord() throws Exception {
        IdleMIDlet.startWithStorage();
        Settings.setString("userId", "demo");
        // The value holds characters that are special in XML (&, quotes, angle brackets), so it
        // must come back unchanged through the XML round trip.
        Settings.setString("installerUrl", "http://localhost:8765/get?a=1&b='2'<3>");
        // A null value is saved here and must read back as an empty string.
        Settings.setString("btDeskPair", null);
        Settings.save();

        // Changing all three after the save means the assertions below pass only if the values
        // come from the stored record.
        Settings.setString("userId", "changed");
        Settings.setString("installerUrl", "changed");
        Settings.setString("btDeskPair", "changed");
        // the next start: the master record is read again and the settings loaded from its key
        StorageManager sm = StorageManager.create();
        // The XML is parsed into the existing Settings instance, overwriting the changed values.
        Settings.getInstance().fromXml(sm.getBinaryStore().getString(sm.getSettings()));

        assertEquals("demo", Settings.getString("userId"));
        assertEquals("http://localhost:8765/get?a=1&b='2'<3>", Settings.getString("installerUrl"));
        assertEquals("", Settings.getString("btDeskPair"));
    }
}

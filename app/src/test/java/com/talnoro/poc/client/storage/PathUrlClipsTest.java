package com.talnoro.poc.client.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.talnoro.poc.client.test.NativePhone;
import com.talnoro.poc.client.test.Phone;

public class PathUrlClipsTest {

    /**
     * Synced through the PC (Remote Desktop), whose clip URLs are parsed by path, a Nokia 6680 names
     * its clip files as over the air: by what follows the clip id's last '-'.
     */
    @Test
    public void clipFilesOfAPathUrlSyncAreNamedAsOverTheAir() throws Exception {
        NativePhone phone = new NativePhone("6680", new String[] {"servicePort", String.valueOf(Phone.contentServer().port()),
                "connection", "Remote Desktop"}, 16000000L, 6000L);
        phone.phone.command("Download Videos");
        phone.phone.waitFor("Transfer", 5000);
        phone.phone.waitFor("Form: Channels", 30000);
        String[] names = phone.file("E:\\Videos\\Talnoro").list();
        assertEquals(4, names.length);
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], names[i].matches("Talnoro_Clip_[0-9a-f]{9}\\.3gp"));
        }
    }
}

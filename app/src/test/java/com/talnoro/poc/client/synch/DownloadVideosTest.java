package com.talnoro.poc.client.synch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.talnoro.poc.client.AppIcons;
import com.talnoro.poc.client.account.AccountList;
import com.talnoro.poc.client.account.AccountManager;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

public class DownloadVideosTest {

    /**
     * The wizard's Download Videos step of a first start uploads the interactions, fetches the
     * channels into the bin, refreshes the friends list and records the newer version the server
     * offers (the phone runs 0.9); the channel and clip rows show the icons that the feed names.
     */
    @Test
    public void firstStartDownloadsEveryClipIntoTheBin() throws Exception {
        File data = SyncTests.data(new String[] {"harbour", "sports"});
        ContentServer server = SyncTests.server(data);
        Phone phone = SyncTests.phone("MboxMIDlet", server, new String[] {"version", "0.9"});
        SyncTests.throughWizard(phone);

        BinItem[] items = SyncTests.bin();
        assertEquals(4, items.length);
        for (int i = 0; i < items.length; i++) {
            File clip = server.service().clip(items[i].getMediaEntry().getUid());
            assertArrayEquals(clip.getName(), Files.readAllBytes(clip.toPath()), SyncTests.stored(items[i]));
        }
        assertTrue(new String(Files.readAllBytes(new File(data, "store/setUserInput-demo").toPath())).contains("int-inf"));

        AccountList friends = AccountManager.getInstance().getRecord().getAccountList();
        assertEquals(2, friends.getAccountCount());
        assertEquals("bob", friends.getAccount(0).getName());
        assertTrue(Settings.isSet("updateAvail"));
        assertEquals("1.0", Settings.getString("availVer"));

        // the icons the feed names: the sports channel's (24 px) and the first harbour clip's (20 px)
        assertEquals(24, thumbs(phone)[1].getWidth());
        assertSame(AppIcons.icon, thumbs(phone)[0]);
        phone.pick("Harbour");
        phone.waitFor("Form: Harbour News", 5000);
        assertEquals(20, thumbs(phone)[0].getWidth());
        assertSame(AppIcons.icon, thumbs(phone)[1]);
    }

    private static Image[] thumbs(Phone phone) {
        return (Image[]) Phone.field(((Form) phone.current()).get(0), "images");
    }
}

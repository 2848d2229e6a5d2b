package com.talnoro.poc.client.test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;

import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.storage.MediaStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.ui.ScreenManager;
import com.talnoro.poc.client.util.ui.ThumbList;

import standin.jni.NativeHelper;

/**
 * MboxMIDlet on a Nokia phone of a profile that plays through the native helper (6630: the clips
 * kept through the helper too; 6680, n70: the clips in files), with the native helper stand-in on
 * this machine serving the phone's file roots as its drives (E:\ is the memory card root E:/).
 */
public final class NativePhone {
    public final NativeHelper helper;
    public final File drives;
    public final Phone phone;

    /** more holds further JAD overrides. */
    public NativePhone(String model, String[] more, long memory, long playMillis) throws IOException {
        Phone.nextHome = Files.createTempDirectory("phone").toFile();
        drives = new File(Phone.nextHome, ".microemulator/filesystem");
        Phone.folders = new String[] {"E:"};
        helper = new NativeHelper(0, drives, memory, playMillis);
        helper.start();
        String[] jad = {"jniUrl", "socket://localhost:" + helper.port(),
            "deviceName", "Nokia " + model, "deviceConfig", model, "userId", "demo"};
        String[] all = new String[jad.length + more.length];
        System.arraycopy(jad, 0, all, 0, jad.length);
        System.arraycopy(more, 0, all, jad.length, more.length);
        phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", all);
        phone.waitFor("Startup Wizard", 20000);
        // what the startup wizard does once its last step is done
        MboxMIDlet.getInstance().finishStartup(true);
        phone.waitFor("Channels", 10000);
    }

    /**
     * Stores a clip of the content server's data (channels/<channelKey>/<file>) in the media storage
     * and adds it to the channel, as a sync does, and returns its item.
     */
    public BinItem storeClip(String channelKey, String file) throws IOException {
        MediaStorage store = (MediaStorage) StorageManager.getInstance().getBinaryStore();
        String path = store.createRecord("Talnoro_Clip_" + file);
        byte[] clip = Files.readAllBytes(new File("../stubs/data/content/channels/" + channelKey, file).toPath());
        StreamConnection connection = store.openConnection(path, clip.length);
        OutputStream out = connection.openOutputStream();
        out.write(clip);
        out.close();
        connection.close();
        MediaItem entry = new MediaItem();
        entry.setUid(file);
        entry.setName(file);
        entry.setDescription(file);
        entry.setUrl(path);
        entry.setStreamName(path);
        entry.setStreamMetaName(store.createEmptyRecord());
        BinItem item = new BinItem(entry, null, null);
        item.setFlags(1);
        Channel channel = MbinManager.getInstance().getChannel(channelKey);
        if (channel == null) {
            channel = new Channel();
            channel.setKey(channelKey);
            channel.setDescription(channelKey);
            channel.setImageUrl("");
            channel.setCategory(""); // no icon, as a feed's empty ib:icon
            MbinManager.getInstance().addChannel(channel);
        }
        channel.addItem(item);
        return item;
    }

    /**
     * Shows the channel list again, as coming back to it does, and opens the channel's row with the
     * select key; waits until its list is shown with the first clip selected.
     */
    public void openChannel(String channelKey) {
        ScreenManager.peekInstance().getScreen(0).showDefaultAlert();
        phone.waitFor(channelKey, 10000);
        phone.pick(channelKey);
        ThumbList list = (ThumbList) ((Form) phone.waitFor("Form: " + channelKey, 10000)).get(0);
        for (int i = 0; i < 200 && list.getSelectedIndex() < 0; i++) {
            Phone.pause(50);
        }
    }

    /** The file under the helper's folder for a native path such as E:\Videos\Talnoro. */
    public File file(String nativePath) {
        return new File(drives, nativePath.replace('\\', '/'));
    }
}

package com.talnoro.poc.client.synch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.test.FirstRun;
import com.talnoro.poc.client.test.Phone;

import standin.server.ContentServer;

/**
 * What the sync tests share: the content server stand-in on a free port over a copy of its data,
 * the phone pointed at it, the way through the first-run wizard, and the bin's clips.
 */
final class SyncTests {
    static final File DATA = new File("../stubs/data/content");

    /**
     * A copy of the stand-in's data with the named channels of its own.
     */
    static File data(String[] channels) throws IOException {
        File data = Files.createTempDirectory("content").toFile();
        new File(data, "channels").mkdir();
        Files.copy(new File(DATA, "server.properties").toPath(), new File(data, "server.properties").toPath());
        for (int i = 0; i < channels.length; i++) {
            addChannel(data, channels[i]);
        }
        return data;
    }

    static void addChannel(File data, String channel) throws IOException {
        File to = new File(data, "channels/" + channel);
        to.mkdirs();
        File[] files = new File(DATA, "channels/" + channel).listFiles();
        for (int i = 0; i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static ContentServer server(File data) throws IOException {
        ContentServer server = new ContentServer(0, data, new File(data, "store"));
        server.start();
        return server;
    }

    /**
     * Starts the MIDlet for user demo against the server, with the media folder of the generic
     * profile in place; more holds further JAD overrides.
     */
    static Phone phone(String midlet, ContentServer server, String[] more) throws IOException {
        String[] jad = {"servicePort", String.valueOf(server.port()), "userId", "demo"};
        String[] all = new String[jad.length + more.length];
        System.arraycopy(jad, 0, all, 0, jad.length);
        System.arraycopy(more, 0, all, jad.length, more.length);
        Phone.folders = new String[] {"e:/videos/talnoro"};
        return Phone.start("com.talnoro.poc.client." + midlet, all);
    }

    /**
     * Goes through the first-run wizard; its last step, Download Videos, syncs. Returns once the
     * channel list shows.
     */
    static void throughWizard(Phone phone) {
        FirstRun.notice(phone);
        FirstRun.finish(phone);
    }

    /**
     * A first start while the server has no channels (the wizard's sync brings nothing); the
     * server then offers the harbour and sports channels. Returns on the channel list.
     */
    static Phone newChannelsAfterFirstStart(File data, ContentServer server) throws IOException {
        Phone phone = phone("MboxMIDlet", server, new String[0]);
        throughWizard(phone);
        addChannel(data, "harbour");
        addChannel(data, "sports");
        return phone;
    }

    static BinItem[] bin() {
        return MbinManager.getInstance().getAllItems();
    }

    static boolean inBin(String guid) {
        BinItem[] items = bin();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getMediaEntry().getUid().equals(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The clip's bytes as the bin stores them.
     */
    static byte[] stored(BinItem item) throws IOException {
        InputStream in = StorageManager.getInstance().getBinaryStore().openConnection(item.getUrl(), -1)
                .openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Waits until no sync holds the lock.
     */
    static void waitForSyncEnd(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (SyncManager.getInstance().getCurrentOperation() != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(SyncManager.getInstance().getCurrentOperation() + " still running");
            }
            Phone.pause(50);
        }
    }
}

package com.talnoro.poc.client.mbin;

import com.talnoro.device_protocol.ResponseParser;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.xml.FeedXml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * The media bin's sync: uploads the stored interactions, fetches the channels, downloads the new
 * clips and their icons into the media storage and updates MbinManager.
 */
public final class MBinSyncTask {

    private static final long MB = 1024 * 1024;

    /**
     * Runs the bin's part of a sync over conn, telling manager its progress. Returns null when it
     * went through, or why it stopped early (monthly transfer limit, no room in the bin).
     */
    public final String run(SyncManager manager, ServerConnection conn, int storePolicy, boolean select)
            throws Exception {
        InteractionManager interactions = InteractionManager.getInstance();
        manager.showStatus("Sending feedback", null);
        String reply = conn.postString(RequestUrls.userInputQuery(),
                FeedXml.interactionsToXml(interactions.getState(), true));
        int status = ResponseParser.parseStatusCode(reply);
        if (status == 1 || status == 999) {
            throw new IOException("feedback refused: " + reply);
        }
        interactions.reset();

        // bytes this month's limit still allows
        long allowance = Settings.getLong("monDatTransLimit") * MB - Settings.getLong("monDatTrans");
        if (allowance <= 0) {
            return "Monthly download limit reached.";
        }
        manager.showStatus("Checking for new videos", null);
        reply = conn.fetchString(RequestUrls.channelQuery(Math.min(allowance, Settings.getLong("binSize") * MB),
                Settings.getLong("mxDLItemSz") * MB, Settings.getInt("mxDLItemAg"), null));
        if (ResponseParser.parseStatusCode(reply) != 2) {
            throw new IOException("no channels: " + reply);
        }
        Vector channels = FeedXml.parseChannels(reply);
        MbinManager mbin = MbinManager.getInstance();
        long total = dropKnownItems(channels, mbin);
        if (select && total > 0) {
            // the selection form drops the items the user does not keep
            manager.selectItems(channels);
            total = dropKnownItems(channels, mbin);
        }
        if (total == 0) {
            return null;
        }
        manager.startTransfer(total);

        RmsStorage store = StorageManager.getInstance().getBinaryStore();
        try {
            for (int c = 0; c < channels.size(); c++) {
                Channel channel = (Channel) channels.elementAt(c);
                BinItem[] items = channel.getItems();
                for (int i = 0; i < items.length; i++) {
                    MediaItem media = items[i].getMediaEntry();
                    if (manager.isStopped()) {
                        return null;
                    }
                    if (media.getPriority() > allowance - manager.getTransferred()) {
                        return "Monthly download limit reached.";
                    }
                    if (!makeRoom(manager, mbin, store, media.getPriority())) {
                        return "Not enough storage space for more videos.";
                    }
                    manager.showStatus(media.getName(), channel.getKey());
                    download(conn, store, media);
                    media.setIconUrl(fetchIcon(conn, store, media.getIconUrl()));
                    items[i].setFlags(1);
                    // looked up after makeRoom, which may have removed the emptied channel
                    Channel target = mbin.getChannel(channel.getDescription());
                    if (target == null) {
                        target = channel;
                        channel.clearItems();
                        channel.setCategory(fetchIcon(conn, store, channel.getCategory()));
                        mbin.addChannel(channel);
                    }
                    target.addItem(items[i]);
                    mbin.persist(true, 1);
                    interactions.logItemDownloaded(items[i], storePolicy);
                    manager.itemDone();
                }
            }
        } finally {
            interactions.save();
        }
        return null;
    }

    /**
     * Removes the items the bin holds already from the fetched channels; returns the size of the
     * rest.
     */
    private static long dropKnownItems(Vector channels, MbinManager mbin) {
        BinItem[] known = mbin.getAllItems();
        long size = 0;
        for (int c = 0; c < channels.size(); c++) {
            Channel channel = (Channel) channels.elementAt(c);
            BinItem[] items = channel.getItems();
            for (int i = 0; i < items.length; i++) {
                String uid = items[i].getMediaEntry().getUid();
                for (int k = 0; k < known.length; k++) {
                    if (uid.equals(known[k].getMediaEntry().getUid())) {
                        channel.removeItem(items[i]);
                    }
                }
            }
            items = channel.getItems();
            for (int i = 0; i < items.length; i++) {
                size += items[i].getMediaEntry().getPriority();
            }
        }
        return size;
    }

    /**
     * With too little room for size bytes, viewed and expired items are deleted when autoDelItems
     * is set or the user agrees; neither is asked when deleting them cannot make the room.
     */
    private static boolean makeRoom(SyncManager manager, MbinManager mbin, RmsStorage store, long size)
            throws Exception {
        long free = freeSpace(mbin, store);
        if (size <= free) {
            return true;
        }
        PurgePolicy policy = new PurgePolicy();
        if (size > free + mbin.sizeOfPurgeable(policy)) {
            return false;
        }
        if (Settings.isSet("autoDelItems") || manager.confirmDeleteViewed()) {
            mbin.purge(policy);
        }
        return size <= freeSpace(mbin, store) && !manager.isStopped();
    }

    /**
     * Fetches the icon the feed names (a clip's, or a channel's ib:icon) into the store, as a clip
     * is, and returns where it is kept there; no name stays as it is.
     */
    private static String fetchIcon(ServerConnection conn, RmsStorage store, String source) throws IOException {
        if (source == null || source.length() == 0) {
            return source;
        }
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        conn.download(source, icon);
        return store.storeBytes(icon.toByteArray());
    }

    private static long freeSpace(MbinManager mbin, RmsStorage store) throws IOException {
        return Math.min(store.getAvailableSpace(), Settings.getLong("binSize") * MB - mbin.totalSize());
    }

    /**
     * Downloads the clip the item's enclosure names into the store; the item's URL then names the
     * stored stream, where playback and delete find it. A failed download leaves nothing behind.
     */
    private static void download(ServerConnection conn, RmsStorage store, MediaItem media) throws IOException {
        String source = media.getUrl();
        String url = store.createRecord(source);
        boolean rms = url.startsWith("rms");
        StreamConnection target = store.openConnection(url, media.getPriority());
        try {
            OutputStream out = target.openOutputStream();
            conn.download(source, out);
            out.close();
        } catch (IOException ex) {
            target.close();
            store.deleteResource(url);
            if (rms) {
                store.deleteRecord(url);
            }
            throw ex;
        }
        target.close();
        media.setUrl(url);
        media.setModified(new Date());
    }
}

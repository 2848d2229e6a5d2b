/*
 * Keeps one shared store of channels parsed from the XML at channelsPath, indexed by description
 * in channelsByKey, with each item's flags kept in a separate text table keyed by media uid. The
 * mark methods change item flags, set dirty and save the flag table, either in the calling thread
 * (policy 1) or on a low-priority thread (policy 2). persist writes the channel XML and then the
 * flags. purge asks a PurgePolicy which items to drop, deletes their stored media, removes emptied
 * channels and commits when the immediateCommit setting is on. open must run before getInstance
 * returns anything but null.
 */
package com.talnoro.poc.client.mbin;

import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.collections.HashtableText;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.xml.FeedXml;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public final class MbinManager {
    private String channelsPath;
    private String flagsPath;
    private RmsStorage storage;
    private Logger log;
    /**
     * Set by every change to flags or channels that is meant to be written, and cleared after a
     * load or a policy-1 persist; saveFlags and the non-forced persist write nothing while it is
     * false.
     */
    private boolean dirty;
    private static MbinManager instance;
    /**
     * Guards only the creation of instance in open; the instance methods synchronize on the
     * manager itself.
     */
    private static Object LOCK = new Object();
    /**
     * Keyed by Channel.getDescription(), not getKey(); every lookup, add and remove in this class
     * uses the description.
     */
    private Hashtable channelsByKey;
    private Vector channels;

    private MbinManager(String channelsPath, String flagsPath, RmsStorage storage) throws
            IOException, XmlPullParserException {
        this.log = Logger.getLogger("Gen");
        this.channelsPath = channelsPath;
        this.flagsPath = flagsPath;
        this.storage = storage;
        this.channelsByKey = new Hashtable(10);
        loadChannels();
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance
     * unchanged, even with other paths or storage.
     */
    public static MbinManager open(String channelsPath, String flagsPath, RmsStorage storage) throws
            IOException, XmlPullParserException {
        synchronized (LOCK) {
            if (instance == null)
                instance = new MbinManager(channelsPath, flagsPath, storage);
        }
        return instance;
    }

    public static MbinManager getInstance() {
        return instance;
    }

    public final synchronized void markPlayed(BinItem entry, int storePolicy) throws ClientException {
        // Entries with flag 4 keep their flag here, unlike markDiscarded.
        if (entry == null || entry.getFlags() == 4) return;
        this.dirty = true;
        entry.setFlags(16);
        this.saveFlags(storePolicy);
    }

    /**
     * Unlike markPlayed, this also overwrites flag 4 with 16.
     */
    public final synchronized void markDiscarded(BinItem entry, int storePolicy) throws ClientException {
        if (entry == null) return;
        this.dirty = true;
        entry.setFlags(16);
        this.saveFlags(storePolicy);
    }

    public final synchronized void updateTimestamp(BinItem entry, long timestamp, int storePolicy) throws ClientException {
        if (entry != null) {
            if (entry.getTimestamp() != timestamp) {
                entry.setTimestamp(timestamp);
            }
        }
        // Runs even for a null entry; markPlayed then returns without saving.
        markPlayed(entry, storePolicy);
    }

    // storePolicy 1 saves now, 2 saves on a background thread
    public final synchronized void persist(boolean forceSave, int storePolicy) throws ClientException {
        switch (storePolicy) {
            case 1:
                // The channel XML is written before the flags, and dirty is cleared only after
                // saveFlags, because saveFlags writes nothing once dirty is false.
                if (dirty || forceSave) {
                    String mXml = FeedXml.rssToXml(channels);
                    storage.putString(channelsPath, mXml);
                    saveFlags(1);
                    dirty = false;
                }
                break;
            case 2:
                // The thread calls persist(forced, 1), which is synchronized, so it blocks until
                // the caller has left this method. Its ClientException is logged, not thrown to
                // the caller, and a storePolicy other than 1 or 2 does nothing.
                Thread tsave = new Thread(new Runnable() {
                    private final boolean forced;
                    private final MbinManager manager;

                    public final void run() {
                        try {
                            manager.persist(forced, 1);
                        }
                        catch (ClientException ex) {
                            manager.log.error("failed to save bin", ex);
                        }
                    }

                    {
                        manager = MbinManager.this;
                        forced = forceSave;
                    }
                });
                tsave.setPriority(Thread.MIN_PRIORITY);
                tsave.start();
                break;
        }
    }

    /**
     * Policy 1 writes only while dirty is set and leaves dirty set; only persist clears it.
     */
    public final synchronized void saveFlags(int storePolicy) throws ClientException {
        switch (storePolicy) {
            case 1:
                if (dirty) {
                    String flags = HashtableText.serialize(buildFlagMap());
                    storage.putString(flagsPath, flags);
                    break;
                }
                break;
            case 2:
                Thread tsave = new Thread(new Runnable() {
                    private final MbinManager manager;

                    public final void run() {
                        try {
                            manager.saveFlags(1);
                        }
                        catch (ClientException ex) {
                            manager.log.error("failed to save bin", ex);
                        }
                    }

                    {
                        manager = MbinManager.this;
                    }
                });
                tsave.setPriority(Thread.MIN_PRIORITY);
                tsave.start();
                break;
        }
    }

    /**
     * Maps each media uid to its flags as decimal text, e.g. 16 becomes "16". An item whose uid
     * appears in two channels keeps the value from the later channel, because put overwrites.
     */
    private Hashtable buildFlagMap() {
        Hashtable flags = new Hashtable();
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = (Channel)channels.elementAt(i);
            BinItem[] items = channel.getItems();
            for (int k = 0; k < items.length; k++) {
                BinItem item = items[k];
                flags.put(item.getMediaEntry().getUid(), String.valueOf(item.getFlags()));

            }
        }
        return flags;
    }

    /**
     * Only entries whose flags are exactly 4 are skipped, as in markPlayed. saveFlags(2) is called
     * even when nothing changed; it then writes only if dirty was already set.
     */
    public final synchronized void markAllPlayed() throws ClientException {
        for (int i = 0; i < channels.size(); i++) {
            Channel feed = (Channel)channels.elementAt(i);
            BinItem[] items = feed.getItems();
            for (int k = 0; k < items.length; k++) {
                BinItem entry = items[k];
                if (entry != null && entry.getFlags() != 4) {
                    dirty = true;
                    entry.setFlags(16);
                }
            }
        }
        saveFlags(2);
    }

    public final synchronized void markSaved(BinItem item) throws ClientException {
        if (item != null) {
            this.dirty = true;
            item.setFlags(4);
            this.saveFlags(2);
        }
    }

    /**
     * Replaces channels and indexes them by description without clearing channelsByKey first;
     * reset clears the map before calling this. When two channels share a description, both stay
     * in the vector and the map keeps the later one.
     */
    public final void loadChannels() throws
            IOException, XmlPullParserException {
        channels = FeedXml.parseChannels(storage.getString(channelsPath));
        for (Enumeration channelItr = channels.elements(); channelItr.hasMoreElements();) {
            Channel channel = (Channel)channelItr.nextElement();
            channelsByKey.put(channel.getDescription(), channel);
        }

        loadFlags();
        // The loaded state now matches storage, so nothing needs writing until a change sets dirty
        // again.
        dirty = false;
    }

    private void loadFlags() throws
            IOException, XmlPullParserException {

        String flags = storage.getString(flagsPath);
        // Items whose uid is missing from the table keep the flags parsed from the channel XML.
        Hashtable flagTable = HashtableText.parse(flags);

        // apply the stored flags to the loaded items
        for (int i = 0; i < channels.size(); i++) {
            Channel feed = (Channel)channels.elementAt(i);
            BinItem[] items = feed.getItems();
            for (int k = 0; k < items.length; k++) {
                BinItem item = items[k];
                String flag;
                if ((flag = (String)flagTable.get(item.getMediaEntry().getUid())) != null) {
                    // A stored value that is not a decimal integer throws NumberFormatException,
                    // which is not among the declared exceptions.
                    item.setFlags(Integer.parseInt(flag));
                }
            }
        }
    }

    public final synchronized void purge(PurgePolicy policy) throws IOException {
        // Set before any item is evaluated, so the commit in the finally block writes even when
        // nothing was purged.
        this.dirty = true;
        Channel feed;
        // iterate over a snapshot, emptied channels are removed while purging
        Enumeration feeds = ((Vector)channels.clone()).elements();
        try {
            while (feeds.hasMoreElements()) {
                feed = (Channel)feeds.nextElement();
                purgeChannel(feed, policy);
            }
        }
        finally {
            // Runs even when purgeChannel throws an IOException. removeChannel may already have
            // persisted for each emptied channel, so the data can be written several times per
            // purge.
            if (Settings.isEnabled("immediateCommit"))
                persist(false, 1);
        }
    }

    /**
     * Sums MediaItem.getPriority() of the entries that shouldPurge accepts, using the same test
     * purge applies.
     */
    public final synchronized long sizeOfPurgeable(PurgePolicy policy) {
        long size = 0;
        Channel feed;
        for (Enumeration feedEnumeration = channels.elements(); feedEnumeration.hasMoreElements();) {
            feed = (Channel)feedEnumeration.nextElement();
            BinItem[] items = feed.getItems();
            for (int itemno = 0; itemno < items.length; itemno++) {
                BinItem entry = items[itemno];
                if (policy.shouldPurge(entry)) {
                    size += entry.getMediaEntry().getPriority();
                }
            }

        }
        return size;
    }

    /**
     * Not synchronized and looks the channel up by description. For an unknown key, channel is
     * null; the NullPointerException from removeItem is caught and logged in purgeChannelItem, so
     * neither the item nor its media is removed.
     */
    public final void purgeItemByKey(String channelKey, BinItem item) throws IOException {
        this.dirty = true;
        Channel channel = (Channel)channelsByKey.get(channelKey);
        purgeChannelItem(channel, item);
        if (Settings.isEnabled("immediateCommit"))
            persist(false, 1);
    }

    /**
     * Returns the live vector, so callers see and can disturb later changes made by this class.
     */
    public final Vector getChannels() {
        return channels;
    }

    public final Channel getChannel(String channelKey) {
        return (Channel)channelsByKey.get(channelKey);
    }

    public final long totalSize() {
        long size = 0;
        Channel feed;
        for (Enumeration feedEnumeration = channels.elements(); feedEnumeration.hasMoreElements();) {
            feed = (Channel)feedEnumeration.nextElement();
            BinItem[] items = feed.getItems();
            for (int i = 0; i < items.length; i++) {
                BinItem entry = items[i];
                size += entry.getMediaEntry().getPriority();
            }

        }
        return size;
    }

    private void reset() throws IOException {
        log.debug("reset bin...");
        StorageManager sto = StorageManager.getInstance();
        sto.reset();
        try {
            // Only the channel path is replaced from the reset StorageManager; flagsPath is kept,
            // so loadFlags reads the flag table from the old path.
            channelsPath = sto.getListData();
            channels.removeAllElements();
            channelsByKey.clear();
            loadChannels();
        }
        catch (XmlPullParserException ex) {
            log.debug(ex);
            throw new ClientException(ex.getMessage());
        }
        dirty = false;
    }

    /**
     * The new channel goes to the end of the vector. A channel with the same description is
     * replaced in the map and removed from the vector. dirty is not set, so a non-forced persist
     * will not write the addition.
     */
    public final void addChannel(Channel channel) {
        String channelKey = channel.getDescription();
        Channel old = (Channel)channelsByKey.get(channelKey);
        channelsByKey.put(channelKey, channel);
        channels.addElement(channel);
        if (old != null) {
            channels.removeElement(old);
            log.debug("replaced channel - " + channelKey);
        }
    }

    /**
     * Saves the InteractionManager state after the bin has been reloaded.
     */
    public final void resetAll() throws IOException {
        reset();
        InteractionManager intm = InteractionManager.getInstance();
        intm.save();
        dirty = false;
    }

    public final void dumpIndex() throws ClientException {
        String indexXml = storage.getString(channelsPath);
        log.debug(indexXml);
    }

    public final BinItem[] getAllItems() {
        int itemsCount = 0;
        Channel channel;
        for (int y = 0; y < channels.size(); y++) {
            channel = (Channel)channels.elementAt(y);
            itemsCount += channel.getItems().length;
        }

        // The first pass counts items so the array is sized exactly, e.g. channels holding 2 and 3
        // items give an array of 5.
        BinItem[] allItems = new BinItem[itemsCount];
        int itemidx = 0;
        for (int j = 0; j < channels.size(); j++) {
            channel = (Channel)channels.elementAt(j);
            BinItem[] items = channel.getItems();
            for (int k = 0; k < items.length; k++) {
                allItems[itemidx] = items[k];
                itemidx++;
            }

        }
        return allItems;
    }

    private void deleteMedia(BinItem item) throws IOException {
        MediaItem media = item.getMediaEntry();
        String streamName = media.getStreamName();
        String streamMetaName = media.getStreamMetaName();
        // With multiblkStrms, any Throwable from deleteResource is logged and swallowed. Otherwise
        // an exception from deleteRecord propagates and the names below are not cleared.
        if (Settings.isEnabled("multiblkStrms")) {
            try {
                storage.deleteResource(streamName);
            }
            catch (Throwable e) {
                log.error("del media failed", e);
            }
        }
        else {
            storage.deleteRecord(streamName);
        }
        // Clearing the names after deletion leaves the MediaItem with no reference to the removed
        // records.
        media.setStreamName(null);
        storage.deleteRecord(streamMetaName);
        media.setStreamMetaName(null);
    }

    private void purgeChannel(Channel channel, PurgePolicy policy) throws IOException {
        BinItem item;
        String itemKey;
        BinItem[] items = channel.getItems();
        // getItems returns a new array, so removing items from the channel inside the loop does
        // not disturb the iteration.
        for (int idx = 0; idx < items.length; idx++) {
            item = items[idx];
            itemKey = item.getMediaEntry().getName();
            log.debug("Evaluating for purging:" + itemKey);
            if (policy.shouldPurge(item)) {
                log.debug("Purging " + itemKey);
                purgeChannelItem(channel, item);
            }
            else {
                log.debug("Leaving " + itemKey);
            }
        }
        // The debug text shows the key, but the removal goes by description, matching how
        // channelsByKey is keyed.
        if (channel.itemCount() == 0) {
            log.debug("channel empty. removing:  " + channel.getKey());
            removeChannel(channel.getDescription());
        }
    }

    /**
     * Removes every empty channel and then persists at most once, unlike removeChannel, which
     * persists on each call.
     */
    public final void removeEmptyChannels() throws ClientException {
        Channel channel;
        // iterate over a snapshot, channels are removed from the vector while iterating
        for (Enumeration channelsEnumeration = ((Vector)channels.clone()).elements(); channelsEnumeration.hasMoreElements();) {
            channel = (Channel)channelsEnumeration.nextElement();
            if (channel.itemCount() == 0) {
                channelsByKey.remove(channel.getDescription());
                channels.removeElement(channel);
            }
        }
        if (Settings.isEnabled("immediateCommit"))
            persist(false, 1);
    }

    /**
     * Does not set dirty, so the persist below writes only if an earlier change already set it, as
     * purge does.
     */
    public final void removeChannel(String channelKey) throws IOException {
        Channel channel = (Channel)channelsByKey.remove(channelKey);
        channels.removeElement(channel);
        if (Settings.isEnabled("immediateCommit"))
            persist(false, 1);
    }

    private void purgeChannelItem(Channel channel, BinItem item) throws IOException {
        try {
            log.debug("deleting item " + item.getMediaEntry().getName());
            // Removing the item first makes Channel recombine its flags. When deleting the media
            // then fails, the item stays out of the channel.
            channel.removeItem(item);
            deleteMedia(item);
        }
        catch (IOException e) {
            // IOException is rethrown, so purge stops with the remaining channels unprocessed; any
            // other exception is only logged.
            log.error("purge media err", e);
            throw e;
        }
        catch (Exception e) {
            log.error("purge media err", e);
        }
    }

    /**
     * Collects the stream name of every item, reduced to its last '/' segment (e.g. "a/b/c"
     * becomes "c"). Each stored record whose name is not in that list is then deleted.
     */
    public final void deleteOrphans() throws IOException {
        log.debug("MbinManager.deleteOrphans ");
        Channel channel;
        Enumeration feeds = channels.elements();
        Vector known = new Vector();
        while (feeds.hasMoreElements()) {
            channel = (Channel)feeds.nextElement();
            BinItem[] items = channel.getItems();
            BinItem entry;
            for (int itemno = 0; itemno < items.length; itemno++) {
                entry = items[itemno];
                String name = entry.getMediaEntry().getStreamName();
                // 47 is the character code of '/'; only the last path segment is compared with
                // record names. A stream name without '/' is compared whole.
                if (name.indexOf(47) != -1) {
                    int pos = name.lastIndexOf(47);
                    name = name.substring(pos + 1);
                }
                known.addElement(name);
            }
        }
        Enumeration recordNames;
        // A null listing means there is nothing to compare, so no record is deleted.
        if ((recordNames = storage.listRecords()) == null) {
            return;
        }
        String entry;
        while (recordNames.hasMoreElements()) {
            entry = (String)recordNames.nextElement();
            // Vector.contains compares with equals, so matching is exact and case-sensitive on the
            // reduced names.
            if (!known.contains(entry)) {
                String name = storage.createRecord(entry);
                log.debug("deleting orphan: " + name);
                storage.deleteResource(name);
            }
        }
    }

}

/*
 * Keeps one process-wide record of user actions and routes user commands to handlers. On creation
 * it loads an InteractionData record from the content store under a URL key, falling back to a
 * blank record if loading fails. Each log method appends a timestamped UserAction to that record
 * and marks it dirty, and save writes it back as XML only while it is dirty. Commands are
 * dispatched by name through a table of CommandHandler objects filled in the constructor, and the
 * logging, saving and command paths all share the dirty flag and the data record.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.interaction.command_handlers.AddItemHandler;
import com.talnoro.poc.client.interaction.command_handlers.OpenUrlHandler;
import com.talnoro.poc.client.mbin.MediaItem;
import com.talnoro.poc.client.storage.ContentStore;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryManager;
import com.talnoro.poc.client.xml.XmlParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Hashtable;

public final class InteractionManager {
    private static InteractionManager instance;
    private static Object lock = new Object();

    private static Logger log = Logger.getLogger("Gen");

    /**
     * Uses the interaction URL from StorageManager on first use; afterwards the existing instance
     * is returned without looking at any URL.
     */
    public static synchronized InteractionManager getInstance() {
        if (instance == null) {
            instance = getInstance(StorageManager.getInstance().getInteractionUrl());
        }
        return instance;
    }

    public static InteractionManager getInstance(final String url2) {
        synchronized (lock) {
            // The first caller fixes the URL; a later call with the same URL returns the existing
            // manager, while a different URL throws IllegalStateException.
            if (instance == null) {
                instance = new InteractionManager(url2);
            } else {
                if (!instance.url.equals(url2)) {
                    throw new IllegalStateException(
                            "interaction manager already created " +
                                    "with different url");
                }
            }

            return instance;
        }
    }

    // list of handlers used when processing commands
    // and events
    private Hashtable handlers;

    /**
     * Set whenever the in-memory record changes and cleared after a successful load or write, so
     * save can skip unchanged data.
     */
    private boolean dirty;
    private String url;

    private InteractionManager(final String url) {
        this.url = url;

        // load interaction data
        try {
            // Any failure while reading or parsing is caught and replaced with an empty record, so
            // a missing or unreadable stored record does not stop construction.
            load();
        } catch (final Exception e) {
            log.error("load interaction err '" +
                    url + "' using blank record: ", e);
            data = new InteractionData();
        }

        handlers = new Hashtable(5);

        // register default handlers
        registerHandlers();
    }

    private void registerHandlers() {
        // open url command
        handlers.put("open-url", new OpenUrlHandler());

        // One AddItemHandler instance serves both add-med and add-cat, so any state it keeps is
        // shared between the two commands.
        CommandHandler cmdHndlr = new AddItemHandler();
        handlers.put("add-med", cmdHndlr);
        handlers.put("add-cat", cmdHndlr);
    }

    /**
     * handles a command
     *
     * @param source is the source object of the command.
     * @param cmd    is the command object itself.
     */
    public final void handleCommand(final Object source, final UserCommand cmd) {
        // A null command, or a name with no registered handler, is only logged at debug level and
        // otherwise ignored.
        if (cmd == null) {
            log.debug("null cmd");
            return;
        }
        final String cmdName = cmd.getName();

        final CommandHandler cmdHndlr = (CommandHandler)
                handlers.get(cmdName);
        if (cmdHndlr == null) {
            log.debug("no handler for cmd " + cmdName);
            return;
        }
        // The record is marked dirty before the handler runs, so the next save writes it even if
        // the handler changes nothing or throws.
        dirty = true;

        cmdHndlr.handle(cmd);
    }

    private InteractionData data;

    public final void logItemPlayed(
            final MediaItem item,
            final int saveMode) {
        // No duration is known here, so -1 is recorded as the duration.
        logItemPlayed(item.getInfo().getGuid(), -1L, saveMode);
    }

    private void logItemPlayed(
            final String itemId,
            final long duration,
            final int saveMode) {
        logAction("item-played",
                new String[]{"guid", "dur"},
                new String[]{itemId, String.valueOf(duration)},
                saveMode);
    }

    public final void logItemSaved(
            final MediaItem item,
            final int saveMode) {
        final String itemId = item.getInfo().getGuid();
        logAction("item-saved",
                new String[]{"guid"},
                new String[]{itemId},
                saveMode);
    }

    /**
     * Synchronized so saves do not overlap each other or the synchronized logging methods; when
     * nothing has changed it returns without touching storage.
     */
    public final synchronized void save() throws IOException {
        if (!dirty) {
            return;
        }

        final ContentStore store = StorageManager.getInstance().getContentStore();
        final String str = XmlParser.toXml(
                data,
                false);
        store.writeString(url, str);

        // Cleared only after writeString returns; if the write throws, the flag stays set and a
        // later save tries again.
        dirty = false;

        MemoryManager.collectGarbage();
    }

    private void load() throws IOException, XmlPullParserException {
        final ContentStore store = StorageManager.getInstance().getContentStore();
        data = XmlParser.parseInteractionData(
                store.readString(url));

        dirty = false;

        MemoryManager.collectGarbage();
    }

    public final InteractionData getData() {
        return data;
    }

    /**
     * Builds one UserAction stamped with the current time and one Parameter per name, pairing
     * paramNames[i] with paramVals[i], so the values array must be at least as long as the names
     * array.
     */
    private synchronized void logAction(
            final String actionName,
            final String[] paramNames,
            final String[] paramVals,
            final int saveMode) {
        final UserAction action = new UserAction(actionName,
                System.currentTimeMillis());

        for (int i = 0; i < paramNames.length; i++) {
            action.addParam(new Parameter(paramNames[i], paramVals[i]));
        }
        data.getActionList().addAction(action);
        dirty = true;

        // Any other saveMode only keeps the action in memory until a later save; an IOException
        // from a synchronous save is logged, not passed to the caller.
        try {
            // 1 saves synchronously, 2 saves on a background thread
            switch (saveMode) {
                case 1:
                    save();
                    break;
                case 2:
                    saveInBackground();
                    break;
            }
        } catch (final IOException ex) {
            log.error("log user action err", ex);
        }
    }

    private void saveInBackground() {
        // Each call starts a new thread; because save is synchronized on this manager, the thread
        // waits until the calling synchronized logAction has returned.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    save();
                } catch (final IOException e) {
                    getLog().error("failed to save int-inf", e);
                }
            }

        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public final void logItemDownloaded(
            final MediaItem item,
            final int saveMode) {
        final String itemId = item.getInfo().getGuid();
        logAction("item-downloaded",
                new String[]{"guid"},
                new String[]{itemId},
                saveMode);
    }

    public final void reset() throws IOException {
        // Replaces the record with a blank one and forces a write, so the stored copy under the
        // URL is overwritten with an empty log.
        data = new InteractionData();
        dirty = true;
        save();
    }

    public final void dumpLog() throws IOException {
        final ContentStore store = StorageManager.getInstance().getContentStore();
        // Reads the stored copy, not the in-memory record, so actions not yet saved do not appear
        // in the dump.
        final String dump = store.readString(url);
        log.debug(dump);
    }

    public final void logItemRated(
            final String itemId,
            final int rating,
            final int saveMode) {
        logAction("rate-item",
                new String[]{
                        "guid",
                        "rating",
                },
                new String[]{
                        itemId,
                        String.valueOf(rating),
                },
                saveMode);
    }

    public final void logItemShared(
            final String itemId,
            final String userId,
            final String comment,
            final int mode) {
        logAction("share-item",
                new String[]{
                        "guid",
                        "user-id",
                        "comment",
                },
                new String[]{
                        itemId,
                        userId,
                        comment,
                },
                mode);
    }

    public final void logChannelRated(
            final String channelId,
            final int rating,
            final int saveMode) {
        logAction("rate-channel",
                new String[]{
                        "channel-guid",
                        "rating",
                },
                new String[]{
                        channelId,
                        String.valueOf(rating),
                },
                saveMode);
    }

    public final void logChannelTest(
            final String channelGuid,
            final boolean inTest,
            final int saveMode) {
        // String.valueOf turns the flag into "true" or "false".
        logAction("mark-channel-test",
                new String[]{
                        "guid",
                        "channel-qa",
                },
                new String[]{
                        channelGuid,
                        String.valueOf(inTest),
                },
                saveMode);
    }

    /**
     * Adds one item-played action per item, each with duration -1 and its own timestamp, then
     * always saves synchronously; an empty array still marks the record dirty and rewrites it.
     */
    public final synchronized void logItemsPlayed(final MediaItem[] items) {
        for (int i = 0; i < items.length; i++) {
            final MediaItem item = items[i];
            final UserAction action = new UserAction("item-played",
                    System.currentTimeMillis());
            action.addParam(new Parameter("guid", item.getInfo().getGuid()));
            action.addParam(new Parameter("dur", "-1"));

            data.getActionList().addAction(action);
        }
        dirty = true;

        try {
            save();
        } catch (final IOException ex) {
            log.error("log user action err", ex);
        }
    }

    /**
     * Static accessor the anonymous background-save thread uses to report write failures.
     */
    static Logger getLog() {
        return log;
    }
}

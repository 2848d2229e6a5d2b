/*
 * Shows the items of one channel, chosen by setChannelName, as a thumbnail list inside a Form, and
 * turns menu commands and list events into playback, keep, don't-keep, vote, share, details and
 * delete actions. refreshScreen rebuilds the list through buildList only when needsRebuild finds
 * it stale, and can reselect a row saved by onHide or DeleteItemTask. Playback first takes the
 * media-playback lock from SyncManager. When a background sync holds that lock, PlaybackSyncTask
 * waits for it on another thread and calls back through playFrom. The lock then goes to the
 * external-player tracker or to VideoScreen, or is released, depending on the device profile and
 * settings. Deletes run on DeleteItemTask threads, which reach this screen's private state through
 * the static accessors at the end of the class.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.AppIcons;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.playback.PlaybackQueue;
import com.talnoro.poc.client.playback.PlaybackQueueFactory;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.ui.Refreshable;
import com.talnoro.poc.client.util.ui.ThumbList;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class ChannelScreen extends MidletScreen implements EventListener {
    /**
     * Screen-specific commands shared by every instance. commandAction tells them apart by
     * identity (==), so the objects initCommands adds must be these same instances.
     */
    private static final Command keepCommand = new Command("Keep", Command.ITEM, 1);
    private static final Command dontKeepCommand = new Command("Don't Keep", Command.ITEM, 1);
    private static final Command playAllCommand = new Command("Play All", Command.ITEM, 2);
    private static final Command voteCommand = new Command("Vote for clip", Command.ITEM, 1);
    private static final Command shareCommand = new Command("Share clip", Command.ITEM, 1);
    /**
     * Null until buildList first succeeds, and replaced on each rebuild. onHide, commandAction and
     * onEvent check it for null before reading the selection.
     */
    private ThumbList channelList;
    private String channelName;
    /**
     * Maps each item's MediaItem to its row as an Integer; buildList clears and refills it.
     */
    private Hashtable itemIndices;
    /**
     * Maps each item's MediaItem to its uid. needsRebuild treats a missing key as a stale list, so
     * clearing this map forces the next refresh to rebuild.
     */
    private Hashtable itemTitles;
    /**
     * Command sets chosen by createCommands and showPlaybackScreen: the full menu for a non-empty
     * channel, only Back and Close for an empty one, and only Close while playback is starting.
     */
    private Command[] mainCommands;
    private Command[] emptyCommands;
    private Command[] playbackCommands;
    /**
     * Lines of key help listed under "Keys:" on the playback start form, each ending in a newline.
     */
    private static String[] keyHelpLines = new String[]{"> : volume up\n", "< : volume down\n", "# : fast forward\n", "* : rewind\n", "Up : toggle screen\n"};
    /**
     * Row to select after the next rebuild, or -1 for none. onHide and DeleteItemTask set it, and
     * refreshScreen resets it on every call.
     */
    private int savedIndex;

    /**
     * The command arrays are built once here, so the SHOW_SELECT mapping is read only when the
     * screen is constructed.
     */
    protected ChannelScreen(MIDlet midlet) {
        super(midlet, "channel");
        this.savedIndex = -1;
        this.itemIndices = new Hashtable();
        this.itemTitles = new Hashtable();
        this.initCommands();
    }

    /**
     * Keeps the selected row so that a later refreshScreen that rebuilds the list can select it
     * again.
     */
    public final void onHide() {
        if (this.channelList != null) {
            this.savedIndex = this.channelList.getSelectedIndex();
        }
    }

    /**
     * The base class handles standard commands through handleCommand; every other command acts on
     * the selected row. index stays -1 and item stays null when there is no list or the selection
     * lies outside the channel, for example row 5 of a 5-item channel. Any Throwable from a
     * handler is logged and does not leave this method.
     */
    public final void commandAction(Command command, Displayable displayable) {
        MidletScreen.flushAppCache();
        try {
            if (MidletScreen.isStandardCommand(command)) {
                this.handleCommand(command);
                return;
            }
            int index = -1;
            if (this.channelList != null) {
                index = this.channelList.getSelectedIndex();
            }
            com.talnoro.poc.client.mbin.MbinManager manager;
            // The channel is fetched by name on every command, so it reflects the current item
            // list.
            com.talnoro.poc.client.mbin.Channel channel = (manager = com.talnoro.poc.client.mbin.MbinManager.getInstance()).getChannel(this.channelName);
            com.talnoro.poc.client.mbin.BinItem item = null;
            if (index >= 0 && index < channel.itemCount()) {
                item = channel.getItem(index);
            }
            // The implicit list select and the menu's selectCommand both play only the selected
            // row.
            if (command == List.SELECT_COMMAND || command == selectCommand) {
                this.playItem(index, channel);
                return;
            }
            if (command == playAllCommand) {
                this.playAll(channel);
                return;
            }
            if (command == voteCommand) {
                this.voteForClip(item);
                return;
            }
            if (command == shareCommand) {
                this.shareClip(item);
                return;
            }
            if (command == detailsCommand) {
                this.showDetails(item);
                return;
            }
            if (command == keepCommand) {
                this.keepItem(manager, item, index);
                return;
            }
            if (command == dontKeepCommand) {
                this.discardItem(manager, item, index);
                return;
            }
            // Returns at once; DeleteItemTask does the purge on a new thread.
            if (command == deleteCommand) {
                this.deleteItem(manager, item);
            }
            return;
        } catch (Throwable e) {
            logger.error("command err in chnl scrn", e);
            return;
        }
    }

    /**
     * Logs a rating for the item's uid through InteractionManager, then shows a thank-you alert
     * for 1000 ms.
     */
    private void voteForClip(com.talnoro.poc.client.mbin.BinItem item) {
        InteractionManager.getInstance().logItemRated(item.getMediaEntry().getUid(), 1, 1);
        this.createAlert("Thank You!", 1000);
    }

    /**
     * Hands the clip's uid to the ShareScreen registered as screen 9, then switches to that
     * screen.
     */
    private void shareClip(com.talnoro.poc.client.mbin.BinItem item) {
        String itemId = item.getMediaEntry().getUid();
        ShareScreen shareScreen;
        (shareScreen = (ShareScreen) this.getScreen(9)).setItemId(itemId);
        this.setScreen(shareScreen);
    }

    /**
     * Receives events from channelList, which buildList registers. For type 20, code -1 plays the
     * selected row and code -2 deletes it. All other types and codes are ignored, as is every
     * event while no list exists.
     */
    public final void onEvent(com.talnoro.poc.client.util.events.Event event) {
        if (this.channelList == null) {
            return;
        }
        if (event.getType() == 20) {
            int index = this.channelList.getSelectedIndex();
            com.talnoro.poc.client.mbin.MbinManager manager;
            com.talnoro.poc.client.mbin.Channel channel = (manager = com.talnoro.poc.client.mbin.MbinManager.getInstance()).getChannel(this.channelName);
            switch (event.getCode()) {
                case -1: {
                    this.playItem(index, channel);
                    return;
                }
                case -2: {
                    com.talnoro.poc.client.mbin.BinItem item = null;
                    if (index >= 0 && index < channel.itemCount()) {
                        item = channel.getItem(index);
                    }
                    this.deleteItem(manager, item);
                    break;
                }
            }
        }
    }

    public final boolean isRoot() {
        return true;
    }

    /**
     * Builds one row per item: the name as the top line, the description as the bottom line, the
     * item's flags as the row status, and a thumbnail or the app icon. If anything throws, the
     * error is logged and the field keeps its earlier value, which is then returned.
     */
    private ThumbList buildList() {
        // Cleared first so entries for removed items don't remain, and needsRebuild sees only the
        // current items.
        this.itemIndices.clear();
        this.itemTitles.clear();
        com.talnoro.poc.client.mbin.Channel channel;
        int count;
        // texts[i][0] is a row's top line and texts[i][1] its bottom line, matching the top and
        // bottom fonts set below.
        String[][] texts = new String[count = (channel = com.talnoro.poc.client.mbin.MbinManager.getInstance().getChannel(this.channelName)).itemCount()][2];
        Image[] images = new Image[count];
        int[] states = new int[count];
        try {
            final com.talnoro.poc.client.storage.RmsStorage store = com.talnoro.poc.client.storage.StorageManager.getInstance().getBinaryStore();
            for (int i = 0; i < count; ++i) {
                final com.talnoro.poc.client.media_directory.MediaItem mediaItem = channel.getItem(i).getMediaEntry();
                this.itemIndices.put(mediaItem, new Integer(i));
                this.itemTitles.put(mediaItem, mediaItem.getUid());
                texts[i][0] = mediaItem.getName();
                texts[i][1] = mediaItem.getDescription();
                states[i] = channel.getItem(i).getFlags();
                final String thumbUrl = mediaItem.getIconUrl();
                // The app icon stays unless showThumbnails is enabled and the stored thumbnail
                // loads as an image; a failure keeps the icon.
                Image image = AppIcons.icon;
                if (com.talnoro.poc.client.settings.Settings.isEnabled("showThumbnails")) {
                    try {
                        image = store.getImage(thumbUrl);
                    } catch (Exception ex) {
                    }
                }
                images[i] = image;
            }
            this.channelList = new ThumbList("", texts, images, states, this.getMidlet());
            this.channelList.setAllTopFonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            this.channelList.setAllBottomFonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.channelList.setMaxHeight(this.getDisplayable().getHeight());
            // Selections and delete requests from the list come back through onEvent.
            this.channelList.addListener(this);
        } catch (Throwable e) {
            logger.error("init list err", e);
        }
        return this.channelList;
    }

    /**
     * True when no list exists yet, when the list's row count differs from the channel's (another
     * channel was shown), or when some current item has no entry in itemTitles or its row shows
     * another status than the item's flags (set outside this screen, as by Mark all viewed).
     */
    private boolean needsRebuild() {
        final com.talnoro.poc.client.mbin.Channel channel = com.talnoro.poc.client.mbin.MbinManager.getInstance().getChannel(this.channelName);
        final com.talnoro.poc.client.mbin.BinItem[] items = channel.getItems();
        final int count = items.length;
        if (count > 0 && this.channelList == null) {
            return true;
        }
        if (this.channelList == null || this.channelList.getCount() != count) {
            return true;
        }
        for (int i = 0; i < items.length; ++i) {
            final com.talnoro.poc.client.mbin.BinItem item = items[i];
            if (this.itemTitles.get(item.getMediaEntry()) == null || this.channelList.getStatus(i) != item.getFlags()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the Form once and titles it with the channel key unless HIDE_TITLE is mapped. The
     * form's contents are replaced only when needsRebuild says so, with a ThumbList for a
     * non-empty channel or a one-line "is empty." text. When nothing has changed, the form and the
     * list's own selection stay as they were.
     */
    protected final void refreshScreen() {
        final com.talnoro.poc.client.mbin.Channel channel = com.talnoro.poc.client.mbin.MbinManager.getInstance().getChannel(this.channelName);
        if (super.displayable == null) {
            super.displayable = new Form(null);
        }
        final String title = channel.getKey();
        if (!com.talnoro.poc.client.util.configuration.DeviceConfiguration.isKeyMapped(com.talnoro.poc.client.util.configuration.DeviceProfile.HIDE_TITLE)) {
            super.displayable.setTitle(title);
        }
        if (this.needsRebuild()) {
            final Item item = (channel.itemCount() > 0) ? this.buildList() : new StringItem(null, channel.getKey() + " is empty.");
            final Form form;
            (form = (Form) super.displayable).deleteAll();
            form.append(item);
            this.setCurrentItem(item);
            // A saved row is applied only to a freshly built list. Example: deleting the last of 5
            // rows makes DeleteItemTask save row 3, so the rebuilt 4-row list selects row 3.
            if (this.savedIndex != -1 && this.channelList != null) {
                this.channelList.setSelectedIndex(this.savedIndex, true);
            }
        }
        // A saved row applies only to the list it was saved from: once this refresh has kept or
        // rebuilt that list, it reaches no later list (another channel's, or one a delete shortened).
        this.savedIndex = -1;
    }

    /**
     * Builds the menu for a non-empty channel in display order. selectCommand leads only when
     * SHOW_SELECT is mapped, giving 10 commands instead of 9.
     */
    private void initCommands() {
        final Vector commands = new Vector();
        if (com.talnoro.poc.client.util.configuration.DeviceConfiguration.isKeyMapped(com.talnoro.poc.client.util.configuration.DeviceProfile.SHOW_SELECT)) {
            commands.addElement(MidletScreen.selectCommand);
        }
        commands.addElement(ChannelScreen.playAllCommand);
        commands.addElement(MidletScreen.detailsCommand);
        commands.addElement(ChannelScreen.keepCommand);
        commands.addElement(ChannelScreen.dontKeepCommand);
        commands.addElement(ChannelScreen.shareCommand);
        commands.addElement(ChannelScreen.voteCommand);
        commands.addElement(MidletScreen.deleteCommand);
        commands.addElement(MidletScreen.backCommand);
        commands.addElement(MidletScreen.closeCommand);
        this.mainCommands = new Command[commands.size()];
        commands.copyInto(this.mainCommands);
        this.emptyCommands = new Command[]{MidletScreen.backCommand, MidletScreen.closeCommand};
        this.playbackCommands = new Command[]{MidletScreen.closeCommand};
    }

    /**
     * Chooses the command set from the channel's current item count, so a channel that a delete
     * has emptied offers only Back and Close.
     */
    protected final Command[] createCommands() {
        if (com.talnoro.poc.client.mbin.MbinManager.getInstance().getChannel(this.channelName).itemCount() > 0) {
            return this.mainCommands;
        }
        return this.emptyCommands;
    }

    /**
     * The storage work runs on a new thread so the caller returns at once; DeleteItemTask shows
     * progress meanwhile.
     */
    private void deleteItem(final com.talnoro.poc.client.mbin.MbinManager manager, final com.talnoro.poc.client.mbin.BinItem item) {
        new Thread(new DeleteItemTask(this, "Delete Item", "Deleting Item", manager, item)).start();
    }

    /**
     * Row index is set to status 4 after the attempt in either case. An IOException is logged and
     * shown in an alert for 3000 ms.
     */
    private void keepItem(final com.talnoro.poc.client.mbin.MbinManager manager, final com.talnoro.poc.client.mbin.BinItem item, final int index) {
        try {
            manager.markSaved(item);
            // The save is logged only when markSaved did not throw.
            InteractionManager.getInstance().logItemSaved(item, 2);
        }
        catch (IOException x) {
            logger.logException(x);
            this.showErrorAlert("Save failed!", 3000);
        }
        this.channelList.setStatus(index, 4);
    }

    /**
     * Row index is set to status 16 after the attempt in either case. An IOException is logged and
     * shown in an alert for 3000 ms.
     */
    private void discardItem(final com.talnoro.poc.client.mbin.MbinManager manager, final com.talnoro.poc.client.mbin.BinItem item, final int index) {
        try {
            manager.markDiscarded(item, 2);
        }
        catch (IOException x) {
            logger.logException(x);
            this.showErrorAlert("Don't keep failed!", 3000);
        }
        this.channelList.setStatus(index, 16);
    }

    /**
     * Starts a single row with no lock yet held. Like playMedia, it is synchronized on this
     * screen, so only one playback start runs at a time.
     */
    private synchronized void playItem(final int index, final com.talnoro.poc.client.mbin.Channel channel) {
        this.playMedia(index, channel, null);
    }

    /**
     * Plays all new clips of the channel one after the other; VideoScreen advances at the end of
     * each clip. Index -1 stands for this queue in playMedia, also when PlaybackSyncTask retries.
     */
    private synchronized void playAll(final com.talnoro.poc.client.mbin.Channel channel) {
        // When the queue has nothing to play, the method returns before any lock is taken or any
        // sync is aborted.
        if (!PlaybackQueueFactory.createDefault(channel).hasNext()) {
            return;
        }
        this.playMedia(-1, channel, null);
    }

    /**
     * Uses the lock passed in by PlaybackSyncTask, or tries to take it. It builds the queue, which
     * is the default queue for index -1 and one row otherwise, and hands it to the external or
     * internal player according to the device profile. It then updates the queued rows' status and
     * marks the channel played. For the internal player the start happens on another thread, so
     * the status loop can run before the player opens.
     */
    private synchronized void playMedia(final int index, final com.talnoro.poc.client.mbin.Channel channel, SyncLock startSyncLock) {
        final SyncManager syncManager = com.talnoro.poc.client.synch.SyncManager.getInstance();
        try {
            if (startSyncLock == null) {
                startSyncLock = syncManager.acquire("Media playback");
            }
            if (startSyncLock == null) {
                // a background sync holds the lock: abort it and wait for the lock on another thread
                syncManager.setAborted(true);
                this.showProgress("Starting media", "Aborting background sync and starting media");
                // PlaybackSyncTask later re-enters this method through playFrom with the lock, so
                // this call returns without building a queue.
                new Thread(new PlaybackSyncTask(this, syncManager, index, channel)).start();
            }
            else {
                final PlaybackQueue playlist = (index == -1) ? PlaybackQueueFactory.createDefault(channel) : PlaybackQueueFactory.createSingle(index, channel);
                // The lock is released by one of several paths. With delaySyncOnPlayback set, the
                // next sync is postponed and the lock is released at once. Otherwise the external
                // playback tracker releases it when polling ends. For the internal player, the
                // lock goes to VideoScreen, or back if the player fails to open. On any Throwable,
                // the catch below releases it.
                if (com.talnoro.poc.client.util.configuration.DeviceConfiguration.isKeyMapped(com.talnoro.poc.client.util.configuration.DeviceProfile.EXTERNAL_PLAYER)) {
                    if (com.talnoro.poc.client.settings.Settings.isEnabled("delaySyncOnPlayback")) {
                        syncManager.delayNextSync();
                        syncManager.release("Media playback2", startSyncLock);
                    }
                    else {
                        this.trackExternalPlayback(startSyncLock);
                    }
                    // An IOException from the free-memory read goes to the catch below. The
                    // warning appears only when memory is short and killWrn is set; otherwise the
                    // player launches directly.
                    if (!hasEnoughMemory() && com.talnoro.poc.client.settings.Settings.isSet("killWrn")) {
                        this.showLowMemoryAlert(playlist);
                    }
                    else {
                        launchPlayer(playlist);
                    }
                }
                else if (com.talnoro.poc.client.util.configuration.DeviceConfiguration.isKeyMapped(com.talnoro.poc.client.util.configuration.DeviceProfile.INTERNAL_PLAYER)) {
                    // The "Starting media" form is shown first so the screen changes at once,
                    // while the player opens on a separate thread.
                    this.showPlaybackScreen();
                    // Copied into a final local so the anonymous Runnable can use it.
                    final SyncLock syncHandle = startSyncLock;
                    new Thread(new Runnable() {
                        public final void run() {
                            try {
                                ChannelScreen.openPlayerFrom(ChannelScreen.this, playlist, syncHandle);
                                return;
                            }
                            catch (Exception e) {
                                ChannelScreen.logger.error("play media err (4)", e);
                                // no player took the lock over, so background sync may run again
                                com.talnoro.poc.client.synch.SyncManager.getInstance().release("Media playback3", syncHandle);
                                try {
                                    final com.talnoro.poc.client.mbin.BinItem item;
                                    final String url = (item = playlist.current()).getUrl();
                                    // a missing media file means the item is broken and gets removed;
                                    // a clip kept in the record store has no file to miss
                                    if (url.startsWith("file:") && !com.talnoro.poc.client.util.io.FileUtil.exists(url)) {
                                        // Both outcomes are shown through runOnUiThread because
                                        // this code runs on the player-opening thread.
                                        ChannelScreen.this.runOnUiThread(new Runnable() {
                                            public final void run() {
                                                new Thread(new DeleteItemTask(ChannelScreen.this, "Playback failed", "Failed to play media... Removing item", com.talnoro.poc.client.mbin.MbinManager.getInstance(), item)).start();
                                                ChannelScreen.this.showDefaultAlert();
                                            }
                                        });
                                        return;
                                    }
                                    ChannelScreen.this.runOnUiThread(new Runnable() {
                                        public final void run() {
                                            final Alert alert = new Alert("Playback failed", "Unable to play media.", null, AlertType.ERROR);
                                            ChannelScreen.this.showAlert(alert);
                                        }
                                    });
                                }
                                catch (IOException x) {
                                    ChannelScreen.logger.error("failed-media handler error", e);
                                }
                            }
                        }
                    }).start();
                }
                // Each queued row already at status 4 keeps it. Any other status becomes 16 once
                // playback has been started.
                final com.talnoro.poc.client.mbin.BinItem[] queued = playlist.getItems();
                for (int i = 0; i < queued.length; ++i) {
                    // Rows are found by the item's position in the channel, which is the same
                    // order buildList used.
                    final int row = channel.indexOf(queued[i]);
                    if (this.channelList.getStatus(row) != 4) {
                        this.channelList.setStatus(row, 16);
                    }
                }
                channel.markPlayed();
            }
        }
        catch (Throwable e2) {
            // Any failure, including launchPlayer's MediaException for an empty queue, releases
            // the lock and puts the channel form back on display.
            logger.error("play media err (1)", e2);
            syncManager.release("Media playback3", startSyncLock);
            this.setDisplayable(super.displayable);
        }
    }

    /**
     * Swaps the form's first item, the list or the empty-channel text, for a small spacer. It then
     * appends a "Starting media..." line, a "Keys:" heading and one line per key help entry, and
     * limits the menu to Close. The form remains this screen's displayable.
     */
    private void showPlaybackScreen() {
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final Form form;
        (form = (Form) super.displayable).set(0, new Spacer(0, 2));
        // the list has left the form, so the next refresh rebuilds it
        this.itemTitles.clear();
        final StringItem startingItem = new StringItem(null, "Starting media...");
        startingItem.setFont(font);
        startingItem.setLayout(Item.LAYOUT_VSHRINK | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        form.append(startingItem);
        final Spacer spacer;
        (spacer = new Spacer(0, 5)).setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        form.append(spacer);
        final StringItem keysItem = new StringItem(null, "Keys:");
        keysItem.setFont(font);
        keysItem.setLayout(Item.LAYOUT_VSHRINK | Item.LAYOUT_SHRINK | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        form.append(keysItem);
        final Spacer keysSpacer;
        (keysSpacer = new Spacer(0, 2)).setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        form.append(keysSpacer);
        for (int i = 0; i < ChannelScreen.keyHelpLines.length; ++i) {
            final StringItem stringItem = new StringItem(null, ChannelScreen.keyHelpLines[i]);
            stringItem.setFont(font);
            stringItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
            form.append(stringItem);
        }
        this.setCommands(this.playbackCommands);
    }

    /**
     * Gives the DetailsScreen registered as screen 7 the item's description and the item itself,
     * then switches to it.
     */
    private void showDetails(final com.talnoro.poc.client.mbin.BinItem item) {
        final DetailsScreen detailsScreen;
        (detailsScreen = (DetailsScreen) this.getScreen(7)).setInfo(item.getMediaEntry().getDescription());
        detailsScreen.setEntry(item);
        this.setScreen(detailsScreen);
    }

    /**
     * The alert has no timeout, so it stays until a command is chosen. No returns to the channel
     * form. Yes launches the queue once. Always first stores "false" under killWrn and then
     * launches. A launch failure is logged and leaves the channel form shown.
     */
    private void showLowMemoryAlert(final PlaybackQueue playlist) {
        final Alert alert;
        (alert = new Alert("Memory Low", "Memory too low for video. Close all running applications and continue?", null, AlertType.WARNING)).setTimeout(Alert.FOREVER);
        alert.addCommand(MidletScreen.yesCommand);
        alert.addCommand(MidletScreen.noCommand);
        alert.addCommand(MidletScreen.alwaysCommand);
        alert.setCommandListener(new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == MidletScreen.noCommand) {
                    ChannelScreen.this.setDisplayable(ChannelScreen.this.displayable);
                    return;
                }
                if (command == MidletScreen.yesCommand) {
                    ChannelScreen.this.setDisplayable(ChannelScreen.this.displayable);
                    try {
                        ChannelScreen.launchFrom(ChannelScreen.this, playlist);
                    }
                    catch (Exception ex) {
                        ChannelScreen.logger.error("play media err (2)", ex);
                        ChannelScreen.this.setDisplayable(ChannelScreen.this.displayable);
                    }
                }
                else if (command == MidletScreen.alwaysCommand) {
                    com.talnoro.poc.client.settings.Settings.setProperty("killWrn", "false");
                    ChannelScreen.this.setDisplayable(ChannelScreen.this.displayable);
                    try {
                        ChannelScreen.launchFrom(ChannelScreen.this, playlist);
                    }
                    catch (Exception ex2) {
                        ChannelScreen.logger.error("play media err (3)", ex2);
                        ChannelScreen.this.setDisplayable(ChannelScreen.this.displayable);
                    }
                }
            }
        });
        this.showAlertNow(alert);
    }

    /**
     * Starts the queue and hands the current item's URL to JniClient.launchPlayer, marking the
     * item played and logging the play with the same argument 3. Without FREE_MEMORY_BEFORE_PLAY
     * the player launches first and the marking follows. With it, marking comes first, then two
     * collections and a 100 ms pause, then the launch. An empty queue throws MediaException before
     * anything starts.
     */
    private static void launchPlayer(final PlaybackQueue playlist) throws MediaException, IOException {
        if (!playlist.hasItems()) {
            throw new MediaException("empty playlist");
        }
        playlist.start();
        final com.talnoro.poc.client.mbin.BinItem item;
        final String url = (item = playlist.current()).getUrl();
        ChannelScreen.logger.info(new StringBuffer().append("launching player:").append(url).toString());
        // request 3 (JniClient's launchPlayer) hands the clip to the phone's own player
        if (!com.talnoro.poc.client.util.configuration.DeviceConfiguration.isKeyMapped(com.talnoro.poc.client.util.configuration.DeviceProfile.FREE_MEMORY_BEFORE_PLAY)) {
            com.talnoro.poc.client.talnoro_jni.JniClient.launchPlayer(url);
            com.talnoro.poc.client.mbin.MbinManager.getInstance().markPlayed(item, 3);
            InteractionManager.getInstance().logItemPlayed(item, 3);
        }
        else {
            com.talnoro.poc.client.mbin.MbinManager.getInstance().markPlayed(item, 3);
            InteractionManager.getInstance().logItemPlayed(item, 3);
            // free as much memory as possible before handing over to the native player
            try {
                com.talnoro.poc.client.util.memory.MemoryUtil.collect();
                com.talnoro.poc.client.util.memory.MemoryUtil.collect();
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
            com.talnoro.poc.client.talnoro_jni.JniClient.launchPlayer(url);
        }
        ChannelScreen.logger.info(new StringBuffer().append("launched player successfully: ").append(url).toString());
    }

    /**
     * True when JniClient.getFreeMemory() reports at least 3,200,000. An IOException from the read
     * propagates to the caller.
     */
    private static boolean hasEnoughMemory() throws IOException {
        if (com.talnoro.poc.client.talnoro_jni.JniClient.getFreeMemory() >= 3200000) {
            return true;
        }
        return false;
    }

    /**
     * The lock stays held until startPolling calls this Refreshable's refresh, which only logs and
     * releases it.
     */
    private void trackExternalPlayback(final SyncLock syncHandle) {
        final com.talnoro.poc.client.synch.SyncManager syncManager = com.talnoro.poc.client.synch.SyncManager.getInstance();
        ChannelScreen.logger.info("starting external playback tracker");
        this.startPolling(new Refreshable() {
            public final void refresh() {
                ChannelScreen.logger.info("external playback done");
                syncManager.release("Media playback4", syncHandle);
            }
        }, 4000L, 2500L, true);
    }

    /**
     * The lock handle is passed after the screen is shown and before startAt(-1).
     */
    private void openPlayerScreen(final PlaybackQueue playlist, final SyncLock syncCallback) throws MediaException, IOException {
        final VideoScreen videoScreen;
        (videoScreen = (VideoScreen) this.getScreen(10)).loadPlaylist(playlist);
        videoScreen.setFullScreen(false);
        // openPlayer runs before setScreen, so a player that fails to open throws before the
        // screen changes, and the calling thread releases the lock.
        videoScreen.openPlayer();
        this.setScreen(videoScreen);
        videoScreen.setOnFinish(syncCallback);
        videoScreen.startAt(-1L);
    }

    /**
     * Every channel lookup in this class and in DeleteItemTask uses this name. Changing it makes
     * needsRebuild compare the old list against the new channel.
     */
    public final void setChannelName(final String channelName) {
        this.channelName = channelName;
    }

    /**
     * Lets PlaybackSyncTask re-enter playMedia on the UI thread with the lock it acquired.
     */
    static void playFrom(final ChannelScreen channelScreen, final int index, final com.talnoro.poc.client.mbin.Channel channel, final SyncLock syncHandle) {
        channelScreen.playMedia(index, channel, syncHandle);
    }

    /**
     * Called from the low-memory alert's listener to launch the queue.
     */
    static void launchFrom(final ChannelScreen channelScreen, final PlaybackQueue playlist) throws MediaException, IOException {
        launchPlayer(playlist);
    }

    static String getChannelName(final ChannelScreen channelScreen) {
        return channelScreen.channelName;
    }

    static ThumbList getChannelList(final ChannelScreen channelScreen) {
        return channelScreen.channelList;
    }

    /**
     * Returns the stored value. DeleteItemTask uses it to choose the row that refreshScreen
     * reselects.
     */
    static int setSavedIndex(final ChannelScreen channelScreen, final int index) {
        return channelScreen.savedIndex = index;
    }

    /**
     * Called from the internal-player thread that playMedia starts.
     */
    static void openPlayerFrom(final ChannelScreen channelScreen, final PlaybackQueue playlist, final SyncLock syncHandle) throws MediaException, IOException {
        channelScreen.openPlayerScreen(playlist, syncHandle);
    }
}

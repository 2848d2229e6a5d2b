/*
 * Shows one channel's media items as a selectable list on a form and turns list events and
 * commands into play, vote, share, details, keep, don't keep and delete actions on the item in the
 * selected row. Row i of the list is channel item i, so every handler maps the selected index
 * straight back to the channel. prepare() replaces the form content only when needsRebuild() finds
 * the list out of step with the channel. Playback first takes the "Media playback" sync lock; if
 * that fails, background sync is told to abort and a helper thread polls for the lock, then
 * re-enters playSession through runLater. Deletion runs on its own thread in a RemoveItemTask.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.AppIcons;
import com.talnoro.poc.client.interaction.InteractionManager;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.mbin.MediaItem;
import com.talnoro.poc.client.media_directory.DirectoryEntry;
import com.talnoro.poc.client.playback.PlaybackQueue;
import com.talnoro.poc.client.playback.PlaybackQueueFactory;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.ContentStore;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.synch.SyncLock;
import com.talnoro.poc.client.synch.SyncManager;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.events.Event;
import com.talnoro.poc.client.util.events.EventListener;
import com.talnoro.poc.client.util.io.FileUtil;
import com.talnoro.poc.client.util.ui.SelectableList;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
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

public final class ChannelScreen extends BaseScreen implements EventListener {
  /**
   * Key for ChannelRepository.getChannel; every method looks the channel up again by this id, so
   * it must be set before the screen is prepared or used.
   */
  String channelId;
  /**
   * Stays null until buildList runs for a channel with items.
   */
  SelectableList listView;
  private static final Command keepCommand = new Command("Keep", Command.ITEM, 1);
  private static final Command dontKeepCommand = new Command("Don't Keep", Command.ITEM, 1);
  private static final Command playAllCommand = new Command("Play all new clips", Command.ITEM, 1);
  private static final Command voteCommand = new Command("Vote for clip", Command.ITEM, 1);
  private static final Command shareCommand = new Command("Share clip", Command.ITEM, 1);

  /**
   * itemsByKey maps each DirectoryEntry to its row index. titlesByKey maps each entry to its uid,
   * and needsRebuild treats any entry missing from it as a stale list.
   */
  private Hashtable itemsByKey = new Hashtable();
  private Hashtable titlesByKey = new Hashtable();

  /**
   * fullCommands is used when the channel has items, emptyCommands when it has none, and
   * keysCommands while the key help is shown.
   */
  private Command[] fullCommands;
  private Command[] emptyCommands;
  private Command[] keysCommands;

  /**
   * One StringItem per line is appended by showKeyHelp while media starts.
   */
  private static String[] KEY_HELP = new String[] {
    "> : " + "volume up\n",
    "< : " + "volume down\n",
    "# : " + "fast forward\n",
    "* : " + "rewind\n",
    "Up : " + "toggle screen\n" };
  /**
   * -1 means no saved selection; onPause stores the row here so prepare can reselect it after a
   * rebuild.
   */
  int selectedIndex = -1;

  protected ChannelScreen(MIDlet midlet) {
    super(midlet, "channel");
    buildCommands();
  }

  public final void onPause() {
    if (listView != null) {
      // remember the selected item
      selectedIndex = listView.getSelectedIndex();
    }
  }

  public final void commandAction(Command c, Displayable d) {
    syncPending();
    try {
      // Navigation commands go to the base handler before any channel lookup.
      if (isNavigationCommand(c)) {
        handleCommand(c);
        return;
      }

      int selected = -1;
      if (listView != null) {
        selected = listView.getSelectedIndex();
      }

      ChannelRepository repo = ChannelRepository.getInstance();
      Channel channel = repo.getChannel(channelId);
      MediaItem mediaItem = null;
      // mediaItem stays null when nothing is selected (-1) or the index is past the end, e.g.
      // selected 3 in a 3-item channel.
      if (selected >= 0 && selected < channel.size()) {
        mediaItem = channel.getItem(selected);
      }

      // The list's implicit select and selectCommand, which is added only under KEY_35, both play
      // the single selected item.
      if (c == List.SELECT_COMMAND || c == selectCommand) {
        playItemAt(selected, channel);
      } else if (c == playAllCommand) {
        playAll(channel);
      } else if (c == voteCommand) {
        voteForClip(mediaItem);
      } else if (c == shareCommand) {
        shareClip(mediaItem);
      } else if (c == detailsCommand) {
        showDetails(mediaItem);
      } else if (c == keepCommand) {
        keepItem(repo, mediaItem, selected);
      } else if (c == dontKeepCommand) {
        dropItem(repo, mediaItem, selected);
      } else if (c == deleteCommand) {
        deleteItem(repo, mediaItem);
      }
    } catch (Throwable e) {
      log.error("command err in chnl scrn", e);
    }
  }

  private void playAll(Channel channel) {
    PlaybackQueue playbackQueue = PlaybackQueueFactory.createDefault(channel);
    // An empty default queue returns before any sync lock is taken.
    if (!playbackQueue.hasNext()) {
      return;
    }
    playSession(playbackQueue, null);
  }

  private void voteForClip(MediaItem item) {
    // Logs a rating for the clip's uid, then shows a one-second "Thank You!" alert.
    InteractionManager.getInstance().logItemRated(item.getEntry().getUid(), 1, 1);
    createInfoAlert("Thank You!", 1000);
  }

  private void shareClip(MediaItem item) {
    String mediaItemId = item.getEntry().getUid();
    // Screen 9 is cast to ShareScreen and gets the clip uid before it is pushed.
    ShareScreen shareScreen = (ShareScreen) getScreen(9);
    shareScreen.setItemId(mediaItemId);
    pushScreen(shareScreen);
  }

  public final void onEvent(Event event) {
    if (listView == null) {
      return;
    }

    // Only events of type 20 are handled: value -1 plays the selected row and value -2 deletes it.
    // Other values do nothing.
    if (event.getType() == 20) {
      int selected = listView.getSelectedIndex();
      ChannelRepository repo = ChannelRepository.getInstance();
      Channel channel = repo.getChannel(channelId);

      switch (event.getValue()) {
        case -1:
          playItemAt(selected, channel);
          break;

        case -2:
          MediaItem item = null;
          if (selected >= 0 && selected < channel.size()) {
            item = channel.getItem(selected);
          }
          deleteItem(repo, item);
          break;
      }
    }
  }

  public final boolean isCancellable() {
    return true;
  }

  /**
   * Clears both key tables and builds a new SelectableList whose row i holds item i's name,
   * description, state and icon. Any failure is logged, and the current listView is returned,
   * which may be the old list or null.
   */
  private SelectableList buildList() {
    itemsByKey.clear();
    titlesByKey.clear();

    Channel channel = ChannelRepository.getInstance().getChannel(channelId);
    int numItems = channel.size();
    String[][] items = new String[numItems][2];
    Image[] images = new Image[numItems];
    int[] states = new int[numItems];
    try {
      ContentStore store = StorageManager.getInstance().getContentStore();
      for (int i = 0; i < numItems; i++) {
        MediaItem mediaItem = channel.getItem(i);

        DirectoryEntry entry = mediaItem.getEntry();
        // The tables are keyed by the DirectoryEntry object, so later lookups need the same entry,
        // or an equal one.
        itemsByKey.put(entry, new Integer(i));
        titlesByKey.put(entry, entry.getUid());

        items[i][0] = entry.getName();
        items[i][1] = entry.getDescription();
        states[i] = channel.getItem(i).getState();


        Image icon = AppIcons.icon;
        String thumbUri = entry.getIconUrl();
        // Thumbnails load only when enabled, and a failed load or decode keeps the default icon.
        if (Settings.isSet("showThumbnails")) {
          try {
            icon = store.loadImage(thumbUri);
          } catch (Exception ex) {
          }
        }
        images[i] = icon;
      }
      listView = new SelectableList("", items, images, states, getMidlet());

      listView.setTitleFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      listView.setTextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // The list is sized to the full screen height.
      listView.setHeight(getScreen().getHeight());
      listView.setListener(this);
    } catch (Throwable e) {
      log.error("init list err", e);
    }
    return listView;
  }

  /**
   * True when the list must be rebuilt: there is no list yet, its row count is not the channel's,
   * or an item has no recorded title.
   */
  private boolean needsRebuild() {
    Channel channel = ChannelRepository.getInstance().getChannel(channelId);
    MediaItem[] items = channel.getItems();
    int count = items.length;
    // With an empty channel and no list, the check below also returns true, because a null list
    // always counts as stale. prepare therefore rebuilds the empty message on each call.
    if (count > 0 && listView == null) {
      return true;
    }

    if (listView == null || listView.getItemCount() != count) {
      return true;
    }

    // The row count can match while an entry is missing from titlesByKey, for example after
    // showKeyHelp cleared it; any such entry forces a rebuild.
    for (int i = 0; i < items.length; ++i) {
      MediaItem item = items[i];

      String title = (String) titlesByKey.get(item.getEntry());
      if (title == null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Creates the form once, sets the channel title unless KEY_34 is enabled, and replaces the form
   * content only when needsRebuild says so.
   */
  protected final void prepare() {
    Channel channel = ChannelRepository.getInstance().getChannel(channelId);

    if (screen == null) {
      screen = new Form(null);
    }

    String title = channel.getTitle();
    if (!ConfigManager.isEnabled(DeviceConfiguration.KEY_34)) {
      screen.setTitle(title);
    }

    // Returning here keeps the existing list and its current selection.
    if (!needsRebuild()) {
      return;
    }

    Item content;
    int numItems = channel.size();
    if (numItems > 0) {
      content = buildList();
    } else {
      content = new StringItem(null, channel.getTitle() + " is empty.");
    }

    Form f = (Form) screen;
    // deleteAll also removes any key-help items that showKeyHelp appended.
    f.deleteAll();
    f.append(content);
    setCurrentItem(content);

    // Restores the row saved by onPause onto the rebuilt list.
    if (selectedIndex != -1 && listView != null) {
      listView.setSelected(selectedIndex, true);
    }
  }

  /**
   * Runs once from the constructor, so the arrays are fixed for the life of the screen;
   * selectCommand is included only when KEY_35 is enabled.
   */
  private void buildCommands() {
    Vector commands = new Vector();

    if (ConfigManager.isEnabled(DeviceConfiguration.KEY_35)) {
      commands.addElement(selectCommand);
    }
    commands.addElement(playAllCommand);

    commands.addElement(detailsCommand);
    commands.addElement(keepCommand);
    commands.addElement(dontKeepCommand);
    commands.addElement(shareCommand);
    commands.addElement(voteCommand);
    commands.addElement(deleteCommand);
    commands.addElement(backCommand);
    commands.addElement(closeCommand);

    fullCommands = new Command[commands.size()];
    commands.copyInto(fullCommands);

    emptyCommands = new Command[] { backCommand, closeCommand };
    keysCommands = new Command[] { closeCommand };
  }

  /**
   * An empty channel offers only back and close.
   */
  protected final Command[] getCommands() {
    Channel channel = ChannelRepository.getInstance().getChannel(channelId);
    int numItems = channel.size();
    if (numItems > 0) {
      return fullCommands;
    }
    return emptyCommands;
  }

  private void deleteItem(ChannelRepository repo, MediaItem item) {
    // Removal, its progress display and any navigation back all happen inside RemoveItemTask on a
    // new thread.
    new Thread(new RemoveItemTask(this, "Delete Item", "Deleting Item", repo, item)).start();
  }

  /**
   * Saves the item and logs the save. An IOException shows a 3-second error. The row is set to
   * state 4 after the try, whether or not the save succeeded.
   */
  private void keepItem(ChannelRepository repo, MediaItem item, int selected) {
    try {
      repo.save(item);
      InteractionManager.getInstance().logItemSaved(item, 2);
    } catch (IOException ex) {
      log.warn(ex);
      showError("Save failed!", 3000);
    }
    listView.setState(selected, 4);
  }

  /**
   * Discards the item. An IOException shows a 3-second error. The row is set to state 16 after the
   * try in either case.
   */
  private void dropItem(ChannelRepository repo, MediaItem item, int selected) {
    try {
      repo.discard(item, 2);
    } catch (IOException ex) {
      log.warn(ex);
      showError("Don't keep failed!", 3000);
    }
    listView.setState(selected, 16);
  }

  private synchronized void playItemAt(int index, Channel channel) {
    // The index, including -1, is passed to createSingle unchanged.
    PlaybackQueue playbackQueue = PlaybackQueueFactory.createSingle(index, channel);
    playSession(playbackQueue, null);
  }

  /**
   * Runs playback while holding the "Media playback" sync lock. A null handle means the lock must
   * still be taken. A non-null handle arrives only on the re-entry from the waiting thread. Once
   * held, the lock is handed to the video screen through playMedia, or released here when playback
   * does not start or fails.
   */
  private synchronized void playSession(final PlaybackQueue playbackQueue, SyncLock handle) {
    final SyncManager sync = SyncManager.getInstance();

    try {
      if (handle == null) {
        handle = sync.acquireLock("Media playback");
      }
      if (handle == null) {
        // The sync is asked to abort so that it gives up the lock the loop below waits for.
        sync.setAbort(true);
        showDialog("Starting media", "Aborting background sync and starting media");

        // handle1 is null here; the thread's loop replaces it with the acquired lock.
        final SyncLock handle1 = handle;

        // wait for the sync lock in the background, then start playback
        (new Thread() {
          public final void run() {
            SyncLock handle = handle1;
            try {
              // Polls once a second with no limit; an interrupt only cuts one sleep short.
              while ((handle = sync.acquireLock("Media playback")) == null) {
                try {
                  Thread.sleep(1000);
                } catch (InterruptedException ex) {
                  // Ignore
                }
              }
              dismissDialog();
              final SyncLock acquired = handle;
              // The re-entry passes the acquired handle, so that pass skips acquisition and goes
              // straight to starting media.
              runLater(new Runnable() {
                public final void run() {
                  playSession(playbackQueue, acquired);
                }
              });
            } catch (Exception ex) {
              log.error("lock'n'play failed", ex);
              // Each release site passes its own label, and all of them differ from the acquire
              // label.
              sync.releaseLock("Media playback1", handle);
            }
          }
        }).start();
        return;
      }

      final SyncLock finalHandle = handle;
      // Media is started only when KEY_FLAG_4 is enabled, on its own thread after the key help is
      // shown; otherwise nothing takes the lock over and it is released. markPlayed() runs either
      // way.
      if (ConfigManager.isEnabled(DeviceConfiguration.KEY_FLAG_4)) {
        // Key help replaces the list on the form before media starts on the worker thread.
        showKeyHelp();
        (new Thread() {
          public final void run() {
            try {
              playMedia(playbackQueue, finalHandle);
            } catch (Throwable ex) {
              log.error("play media err (4)", ex);
              // no player took the lock over
              sync.releaseLock("Media playback3", finalHandle);
              try {
                // After a failed start, a missing media file causes the item to be removed from
                // the channel, and an existing file causes only an error alert.
                final MediaItem item = playbackQueue.getCurrent();
                DirectoryEntry entry = item.getEntry();
                String uri = entry.getLocation();
                if (!FileUtil.exists(uri)) {
                  runLater(new Runnable() {
                      public final void run() {
                        new Thread(new RemoveItemTask(ChannelScreen.this, "Playback failed",
                            "Failed to play media... Removing item",
                            ChannelRepository.getInstance(), item)).start();
                        showWithoutAlert();
                      }
                    });
                } else {
                  runLater(new Runnable() {
                      public final void run() {
                        Alert a = new Alert("Playback failed", "Unable to play media.", null, AlertType.ERROR);
                        show(a);
                      }
                    });
                }
              } catch (IOException e) {
                // Only an IOException from this recovery step is caught; it is logged with the
                // original playback error.
                log.error("failed-media handler error", ex);
              }
            }
          }
        }).start();
      } else {
        sync.releaseLock("Media playback2", finalHandle);
      }

      // Runs right after the worker thread starts, so rows are marked before playMedia has
      // necessarily finished.
      markPlayed(playbackQueue);
    } catch (Throwable e) {
      try {
        log.error("play media err (1)", e);
        // handle may still be null here if acquireLock itself threw.
        sync.releaseLock("Media playback3", handle);
        showDisplayable(screen);
      } catch (Throwable e2) {
        log.error(e2);
      }
    }
  }

  /**
   * For each queued item, a row in state 4 keeps it and any other state becomes 16; then the whole
   * channel is marked played. Example: rows with states 4 and 0 end as 4 and 16.
   */
  private void markPlayed(PlaybackQueue playbackQueue) {
    ChannelRepository repo = ChannelRepository.getInstance();
    Channel channel = repo.getChannel(channelId);
    MediaItem[] items = playbackQueue.getItems();
    for (int i = 0; i < items.length; i++) {
      MediaItem item = items[i];
      int idx = channel.indexOf(item);
      int prevFlags = listView.getState(idx);
      if (prevFlags != 4) {
        listView.setState(idx, 16);
      }
    }
    channel.markPlayed();
  }

  private void showKeyHelp() {
    Font infoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Builds the key help view: the list slot becomes a 2-pixel spacer, followed by "Starting
    // media...", a "Keys:" heading and one line per KEY_HELP entry.
    Form f = (Form) screen;
    Spacer spacer;

    // The list at form index 0 is replaced here, so the form must be rebuilt before the list is
    // used again; with no recorded titles the next prepare does so.
    f.set(0, spacer = new Spacer(0, 2));
    titlesByKey.clear();

    StringItem starting;
    starting = new StringItem(null, "Starting media...");
    starting.setFont(infoFont);
    starting.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
    f.append(starting);


    spacer = new Spacer(0, 5);
    spacer.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
    f.append(spacer);

    StringItem keys = new StringItem(null, "Keys:");
    keys.setFont(infoFont);
    keys.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
    f.append(keys);

    spacer = new Spacer(0, 2);
    spacer.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
    f.append(spacer);

    for (int i = 0; i < KEY_HELP.length; i++) {
      String text = KEY_HELP[i];
      StringItem si = new StringItem(null, text);
      si.setFont(infoFont);
      si.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

      f.append(si);
    }

    // Only close remains available while the help is shown.
    setCommands(keysCommands);
  }

  private void showDetails(MediaItem item) {
    // Screen 7 is cast to DetailsScreen and gets the description and item before it is pushed.
    DetailsScreen detailsScreen = (DetailsScreen) getScreen(7);
    detailsScreen.setDescription(item.getEntry().getDescription());
    detailsScreen.setMediaItem(item);
    pushScreen(detailsScreen);
  }

  /**
   * Runs on playSession's worker thread. The lock is handed to the video screen only after
   * openPlayer and pushScreen succeed, so an exception before that point leaves the caller's
   * handler to release it. Playback then starts from position -1L.
   */
  private void playMedia(PlaybackQueue playbackQueue, SyncLock handle) throws MediaException, IOException {
    VideoScreen videoScreen = (VideoScreen) ChannelScreen.this.getScreen(10);
    videoScreen.loadPlaylist(playbackQueue);
    videoScreen.setFullScreen(false);
    videoScreen.openPlayer();

    pushScreen(videoScreen);
    videoScreen.setOnFinish(handle);

    videoScreen.startAt(-1L);
  }

  /**
   * Call this before prepare, getCommands or any command handler.
   */
  public final void setChannelId(String id) {
    this.channelId = id;
  }
}

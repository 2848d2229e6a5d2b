package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.mbin.MediaItem;

import java.io.IOException;

/**
 * Removes one item behind a progress dialog. Removing a channel's last item also removes the
 * channel and leaves the screen.
 */
final class RemoveItemTask implements Runnable {
  String title;
  String message;
  ChannelRepository repo;
  MediaItem item;
  private final ChannelScreen screen;

  public RemoveItemTask(ChannelScreen screen, String title, String message, ChannelRepository repo, MediaItem item) {
    this.screen = screen;
    this.title = title;
    this.message = message;
    this.repo = repo;
    this.item = item;
  }

  public final void run() {
    try {
      screen.showDialog(title, message);
      repo.removeItem(screen.channelId, item);
      Channel channel;
      screen.dismissDialog();
      channel = repo.getChannel(screen.channelId);
      int selected;
      // If the removed row was last, the saved selection moves up one, so prepare() does not
      // restore a row past the end.
      if (screen.listView != null && (selected = screen.listView.getSelectedIndex()) != -1
          && selected == screen.listView.getCount() - 1) {
        screen.selectedIndex = selected - 1;
      }
      if (channel.size() == 0) {
        repo.removeChannel(channel.getId());
        screen.goBack();
      }
    } catch (Exception ex) {
      // log it, reset storage and go back
      screen.log.error("Storage corrupted. Resetting...", ex);
      // Any failure resets the whole repository and leaves the screen.
      screen.showError("Inconsistent storage state. Resetting...", -2);
      try {
        repo.reset();
      } catch (IOException ex2) {
        screen.log.warn(ex2);
      }
      screen.dismissDialog();
      screen.goBack();
    }
  }
}

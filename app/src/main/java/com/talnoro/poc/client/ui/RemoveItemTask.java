/*
 * Runnable that removes one item through repo while a progress indicator is up, then adjusts the
 * ChannelScreen. If the last row was selected, the saved index moves up by one. If the channel is
 * left empty, the channel is removed and the screen goes back. Any exception is treated as
 * corrupted storage: an error alert is shown, all storage is reset and the screen goes back.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;

import java.io.IOException;

final class RemoveItemTask implements Runnable {
  String title;
  String message;
  MbinManager repo;
  BinItem item;
  private final ChannelScreen screen;

  public RemoveItemTask(ChannelScreen screen, String title, String message, MbinManager repo, BinItem item) {
    this.screen = screen;
    this.title = title;
    this.message = message;
    this.repo = repo;
    this.item = item;
  }

  public final void run() {
    try {
      screen.showProgress(title, message);
      repo.purgeItemByKey(ChannelScreen.getChannelName(screen), item);
      Channel channel;
      screen.hideProgress();
      channel = repo.getChannel(ChannelScreen.getChannelName(screen));
      int selected;
      // Example: with row 4 of 5 rows selected, index 3 is saved.
      if (ChannelScreen.getChannelList(screen) != null && (selected = ChannelScreen.getChannelList(screen).getSelectedIndex()) != -1
          && selected == ChannelScreen.getChannelList(screen).getCount() - 1) {
        ChannelScreen.setSavedIndex(screen, selected - 1);
      }
      if (channel.itemCount() == 0) {
        repo.removeChannel(channel.getDescription());
        screen.goBack();
      }
    } catch (Exception ex) {
      // log it, reset storage and go back
      ChannelScreen.logger.error("Storage corrupted. Resetting...", ex);
      screen.showErrorAlert("Inconsistent storage state. Resetting...", -2);
      try {
        repo.resetAll();
      } catch (IOException ex2) {
        ChannelScreen.logger.warn(ex2);
      }
      screen.hideProgress();
      screen.goBack();
    }
  }
}

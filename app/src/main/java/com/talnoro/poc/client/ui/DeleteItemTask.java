/*
 * Deletes one item from the channel that a ChannelScreen shows, on its own thread, behind a
 * progress display. After the purge it moves the saved selection up one row if the last row was
 * selected. If the channel is now empty, it removes the channel and goes back. Any exception is
 * treated as inconsistent storage: an error alert with no timeout appears, resetAll is called on
 * the store, and the screen goes back.
 */
package com.talnoro.poc.client.ui;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.mbin.MbinManager;

import java.io.IOException;

import javax.microedition.lcdui.Alert;

final class DeleteItemTask implements Runnable {
	private final ChannelScreen owner;
	String title;
	String message;
	MbinManager channelStore;
	BinItem item;
	
	public DeleteItemTask(final ChannelScreen owner, final String title, final String message, final MbinManager channelStore, final BinItem item) {
        this.owner = owner;
        this.title = title;
        this.message = message;
        this.channelStore = channelStore;
        this.item = item;
    }

    public final void run() {
        try {
            this.owner.showProgress(this.title, this.message);
            this.channelStore.purgeItemByKey(ChannelScreen.getChannelName(this.owner), this.item);
            final com.talnoro.poc.client.mbin.Channel channel = this.channelStore.getChannel(ChannelScreen.getChannelName(owner));
            if (ChannelScreen.getChannelList(owner) != null) {
                final int index;
                // The list has not been rebuilt yet, so getCount still includes the purged row.
                // Example: with rows 0 to 4 and row 4 selected, row 3 is saved; any other
                // selection is left alone.
                if ((index = ChannelScreen.getChannelList(owner).getSelectedIndex()) != -1 && index == ChannelScreen.getChannelList(owner).getCount() - 1) {
                    ChannelScreen.setSavedIndex(owner, index - 1);
                }
            }
            // shows the channel again, with the selection saved above
            this.owner.hideProgress();
            if (channel.itemCount() == 0) {
                this.channelStore.removeChannel(channel.getDescription());
                this.owner.goBack();
            }
        }
        catch (Exception e) {
            ChannelScreen.logger.error("Storage corrupted. Resetting...", e);
            this.owner.showErrorAlert("Inconsistent storage state. Resetting...", Alert.FOREVER);
            try {
                this.channelStore.resetAll();
            }
            catch (IOException x) {
                ChannelScreen.logger.logException(x);
            }
            this.owner.hideProgress();
            this.owner.goBack();
        }
    }
}

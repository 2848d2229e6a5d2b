/*
 * Builds playback queues from a channel: either a queue of the one item at an index, or a queue of
 * every item whose flags equal 1, kept in channel order.
 */
package com.talnoro.poc.client.playback;

import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;

import java.util.Vector;

public final class PlaybackQueueFactory {

    public static PlaybackQueue createSingle(int index, Channel channel) {
        BinItem item = channel.getItem(index);
        return new PlaybackQueue(new BinItem[]{ item });
    }

    public static PlaybackQueue createDefault(Channel channel) {
        // keep only the new items (flag 1)
        return filterByType(1, channel.getItems());
    }

    private static PlaybackQueue filterByType(int type, BinItem[] mediaItems) {
        Vector filteredItems = new Vector();
        for (int idx = 0; idx < mediaItems.length; idx++) {
            BinItem item = mediaItems[idx];
            // Compares the whole flags value, not a single bit, so an item with flags 3 is left
            // out; with no match the queue is empty and hasItems() is false.
            if (item.getFlags() == type) {
                filteredItems.addElement(item);
            }
        }
        BinItem[] items = new BinItem[filteredItems.size()];
        filteredItems.copyInto(items);
        return new PlaybackQueue(items);
    }
}

package com.talnoro.poc.client.playback;

import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.MediaItem;

import java.util.Vector;

public final class PlaybackQueueFactory {

    /**
     * Builds a one-element queue from the channel item at index.
     */
    public static PlaybackQueue createSingle(int index, Channel c) {
        MediaItem item = c.getItem(index);
        return new PlaybackQueue(new MediaItem[]{ item });
    }

    public static PlaybackQueue createDefault(Channel c) {
        // keep only the items of media type 1
        return filterByType(1, c.getItems());
    }

    /**
     * Keeps the channel's order. When nothing matches, the queue is empty and hasNext() is false.
     */
    private static PlaybackQueue filterByType(int type, MediaItem[] mediaItems) {
        Vector filteredItems = new Vector();
        for (int idx = 0; idx < mediaItems.length; idx++) {
            MediaItem item = mediaItems[idx];
            if (item.getType() == type) {
                filteredItems.addElement(item);
            }
        }
        MediaItem[] items = new MediaItem[filteredItems.size()];
        filteredItems.copyInto(items);
        return new PlaybackQueue(items);
    }
}

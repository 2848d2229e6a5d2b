package com.talnoro.poc.client.playback;

import com.talnoro.poc.client.mbin.MediaItem;
import com.talnoro.poc.client.util.data.VectorList;

public final class PlaybackQueue extends VectorList {
    /**
     * -1 means no item has been taken yet; the first next() moves to 0.
     */
    private int position = -1;

    public PlaybackQueue(MediaItem[] mediaItems) {
        super(mediaItems);
    }

    /**
     * At the last item, returns null and leaves position unchanged, so current() still gives that
     * item. On an empty queue the first call returns null.
     */
    public final MediaItem next() {
        if (position + 1 == size()) {
            return null;
        }
        position++;
        return (MediaItem)get(position);
    }

    public final boolean hasNext() {
        return (position + 1 < size());
    }

    public final MediaItem current() {
        // Null before the first next().
        if (position < 0 || position == size()) {
            return null;
        }

        return (MediaItem)get(position);
    }

    public final MediaItem[] getItems() {
        return (MediaItem[])items();
    }
}

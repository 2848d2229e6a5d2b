/*
 * Cursor over a fixed list of BinItems: position starts at -1, before the first item, and next()
 * moves it forward by one until the last item.
 */
package com.talnoro.poc.client.playback;

import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.util.data.VectorList;

public final class PlaybackQueue extends VectorList {
    private int position = -1;

    public PlaybackQueue(BinItem[] mediaItems) {
        super(mediaItems);
    }

    /**
     * At the end it returns null without moving, so current() still gives the last item.
     */
    public final BinItem next() {
        if (position + 1 == size()) {
            return null;
        }
        position++;
        return (BinItem)get(position);
    }

    public final boolean hasNext() {
        return (position + 1 < size());
    }

    public final BinItem current() {
        if (position < 0 || position == size()) {
            return null;
        }

        return (BinItem)get(position);
    }

    public final boolean hasItems() {
        return size() > 0;
    }

    /**
     * Goes back to the first item, so current() gives it; on an empty queue current() stays null.
     */
    public final void start() {
        // After start, next() returns the second item, not the first, because position is already
        // 0.
        position = size() > 0 ? 0 : -1;
    }

    public final BinItem[] getItems() {
        final Object[] elements = toArray();
        final BinItem[] items = new BinItem[elements.length];
        System.arraycopy(elements, 0, items, 0, elements.length);
        return items;
    }
}

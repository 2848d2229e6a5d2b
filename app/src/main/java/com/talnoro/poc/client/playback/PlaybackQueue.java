package com.talnoro.poc.client.playback;

import com.talnoro.poc.client.mbin.Item2;
import com.talnoro.poc.client.util.data.VectorList;

public final class PlaybackQueue extends VectorList {
    /**
     * -1 means no item has been taken yet; the first next() moves to 0.
     */
    private int position = -1;

    public PlaybackQueue(Item2[] mediaItems) {
        super(mediaItems);
    }

    /**
     * At the last item, returns null and leaves position unchanged, so current() still gives that
     * item. On an empty queue the first call returns null.
     */
    public final Item2 next() {
        if (position + 1 == size()) {
            return null;
        }
        position++;
        return (Item2)get(position);
    }

    public final boolean hasNext() {
        return (position + 1 < size());
    }

    public final Item2 current() {
        // Null before the first next().
        if (position < 0 || position == size()) {
            return null;
        }

        return (Item2)get(position);
    }

    public final boolean hasItems() {
        return size() > 0;
    }

    /**
     * Goes back to the first item, so current() gives it; on an empty queue current() stays null.
     */
    public final void start() {
        position = size() > 0 ? 0 : -1;
    }

    public final Item2[] getItems() {
        final Object[] elements = toArray();
        final Item2[] items = new Item2[elements.length];
        System.arraycopy(elements, 0, items, 0, elements.length);
        return items;
    }
}

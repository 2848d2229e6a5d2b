/*
 * Builds one channel of five items with set flags and checks which items each PlaybackQueueFactory
 * queue takes and in what order it hands them out.
 */
package com.talnoro.poc.client.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.media_directory.MediaItem;

public class PlaybackQueueFactoryTest {
    private final Channel channel = new Channel();
    private final BinItem[] items = new BinItem[5];

    public PlaybackQueueFactoryTest() {
        // Items 0, 2 and 4 have flags 1, the ones the default queue takes; the items with 16 and 4
        // are left out of it.
        int[] flags = {1, 16, 1, 4, 1};
        for (int i = 0; i < items.length; i++) {
            items[i] = new BinItem(new MediaItem(), null, null);
            items[i].setFlags(flags[i]);
            channel.addItem(items[i]);
        }
    }

    @Test
    public void playAllQueuesTheNewClipsInChannelOrder() {
        PlaybackQueue queue = PlaybackQueueFactory.createDefault(channel);
        // as VideoScreen walks it: loadPlaylist takes the first, each clip's end the next
        assertSame(items[0], queue.next());
        assertSame(items[2], queue.next());
        assertSame(items[4], queue.next());
        assertFalse(queue.hasNext());
        // Past the end, next gives null but current stays on the last item; start rewinds to the
        // first.
        assertNull(queue.next());
        assertSame(items[4], queue.current());
        queue.start();
        assertSame(items[0], queue.current());
    }

    @Test
    public void singleClipQueueHoldsOnlyTheChosenItem() {
        // Index 3 is taken although its flags keep it out of the default queue.
        PlaybackQueue queue = PlaybackQueueFactory.createSingle(3, channel);
        assertEquals(1, queue.getItems().length);
        assertSame(items[3], queue.next());
        assertFalse(queue.hasNext());
    }
}

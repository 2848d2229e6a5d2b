/*
 * Checks that an EventDispatcher hands the values from fireIntPair and fireCode to a registered
 * listener, read back through Event's getters.
 */
package com.talnoro.poc.client.util.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventDispatcherTest {

    @Test
    public void listenersReceiveTheIntsAndCodeFired() {
        final StringBuffer seen = new StringBuffer();
        EventDispatcher dispatcher = new EventDispatcher(this);
        dispatcher.addListener(new EventListener() {
            public void onEvent(Event event) {
                seen.append(event.getType()).append(':').append(event.getBytes()).append(',')
                        .append(event.getItemCount()).append(',').append(event.getCode()).append(' ');
            }
        });
        dispatcher.fireIntPair(3, 4);
        dispatcher.fireCode(7);
        // fireIntPair(3, 4) gives type 33 with getBytes 3, getItemCount 4 and code 0. fireCode(7)
        // gives type 32 with code 7 and both ints 0.
        assertEquals("33:3,4,0 32:0,0,7 ", seen.toString());
    }
}

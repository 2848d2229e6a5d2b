package com.talnoro.poc.client.util.events;

/**
 * Receives the events of an EventDispatcher. The event is pooled: it must not be kept after
 * onEvent returns.
 */
public interface EventListener {
    void onEvent(Event event);
}

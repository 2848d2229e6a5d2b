package com.talnoro.poc.client.util.events;

/**
 * Told once when a background storage job ends: whether it succeeded, and the error text if not.
 */
public interface ResultListener {
    void onResult(boolean success, String detail);
}

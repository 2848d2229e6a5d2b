package com.talnoro.poc.client.synch;

/**
 * The token that SyncManager.acquire hands to the one operation that holds the sync lock; release
 * takes it back.
 */
public final class SyncLock {
    final String operation;

    SyncLock(String operation) {
        this.operation = operation;
    }
}

package com.talnoro.poc.client.mbin;

/**
 * The media bin's sync: uploads the stored interactions, fetches the channels, downloads the new
 * clips into the media storage and updates MbinManager.
 */
public final class MBinSyncTask {
}

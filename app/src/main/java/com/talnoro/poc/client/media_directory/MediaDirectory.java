/*
 * Parses the media directory once per process: the first getInstance call loads the stored string
 * named by its record id from the binary store and passes it to FeedXml.parseCategory, and later
 * calls return that same instance.
 */
package com.talnoro.poc.client.media_directory;

import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.xml.FeedXml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class MediaDirectory {

    private static MediaDirectory instance;

    static {
        Logger.getLogger("Gen");
    }

    /**
     * Synchronized so only one thread builds the instance. Later calls ignore their id, and if
     * parsing throws, instance stays null and the next call tries again.
     */
    public static synchronized MediaDirectory getInstance(String directoryDataRecordId) throws IOException, XmlPullParserException {
        if (instance == null)
            instance = new MediaDirectory(directoryDataRecordId);
        return instance;
    }

    private MediaDirectory(final String directoryDataRecordId) throws IOException, XmlPullParserException {
        parseDirectory(directoryDataRecordId);
    }

    private void parseDirectory(String directoryDataRecordId) throws IOException, XmlPullParserException {
        // A record without data comes back from getString as "", which is what FeedXml.parseCategory
        // then receives.
        RmsStorage store = StorageManager.getInstance().getBinaryStore();
        String dir = store.getString(directoryDataRecordId);
        FeedXml.parseCategory(dir);

    }
}

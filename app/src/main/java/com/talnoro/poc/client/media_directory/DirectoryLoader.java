/*
 * Loads a media directory once: reads the XML text stored under the given name in the storage
 * manager's binary store and hands it to FeedXml.parseCategory, whose result is not kept here.
 */
package com.talnoro.poc.client.media_directory;

import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.xml.FeedXml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Media directory loader.
 */
public final class DirectoryLoader {

    static {
        Logger.getLogger("Gen");
    }

    private DirectoryLoader(final String directoryName)
            throws IOException, XmlPullParserException {
        loadDirectory(directoryName);
    }

    private static DirectoryLoader instance = null;

    public synchronized static DirectoryLoader getInstance(
            final String directoryName)
            throws IOException, XmlPullParserException {
        // Loading runs in the constructor, so only the first successful call loads; later calls
        // return that instance and ignore their name. If loading throws, instance stays null and
        // the next call tries again.
        if (null == instance) {
            instance = new DirectoryLoader(directoryName);
        }
        return instance;
    }

    private void loadDirectory(final String directoryName)
            throws IOException, XmlPullParserException {
        final RmsStorage cs = StorageManager.getInstance().getBinaryStore();
        final String xmlDirectory = cs.getString(directoryName);

        FeedXml.parseCategory(xmlDirectory);
    }

}

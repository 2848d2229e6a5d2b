package com.talnoro.poc.client.account;

import com.talnoro.poc.client.storage.RmsStorage;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.xml.FeedXml;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Keeps track of the account record, which is stored under the account URL,
 * and provides access to it.
 */
public final class AccountManager {
    /**
     * Logger tag shared by classes that log under "Gen".
     */
    private static Logger log = Logger.getLogger("Gen");

    private String url;
    private static AccountManager instance;

    private AccountRecord record;

    /**
     * Returns the singleton instance of the account manager, using the
     * account URL held by the storage manager.
     *
     * @return the singleton instance of this class
     */
    public synchronized static AccountManager getInstance() {
        // The stored account is read only when no instance exists yet; later calls return the
        // existing instance whatever account is stored then.
        if (instance == null) {
            String key = StorageManager.getInstance().getAccount();
            instance = getInstance(key);
        }
        return instance;
    }

    /**
     * Returns the singleton instance for the given URL, creating it if it
     * does not exist yet.
     *
     * @param key the URL under which the account record is stored
     * @return the singleton instance of this class
     * @throws IllegalStateException if the instance was already created with
     * a different URL
     */
    public synchronized static AccountManager getInstance(String key) {
        if (instance == null) {
            instance = new AccountManager(key);
        } else {
            // Once an instance exists, every caller must pass the same URL; a different URL throws
            // rather than switching accounts.
            if (key.equals(instance.url)) {
                // ok
            } else {
                throw new IllegalStateException("account manager already created with different url");
            }            
        }
        return instance;
    }

    /**
     * Attempts to load a previously stored record. A blank record is used if
     * loading fails.
     */
    private AccountManager(String url) {
        this.url = url;
        // Any failure while loading, such as a missing or unparsable stored string, leaves a blank
        // record, so construction never throws.
        try {
            load();
        } catch (Exception e) {
            log.logWithThrowable("load account err '" + url + "' using blank record: ", e);
            record = new AccountRecord();
        }
    }

    public synchronized void save() throws IOException {
        RmsStorage storage = StorageManager.getInstance().getBinaryStore();
        String data = FeedXml.accountToXml(record, false);
        // Overwrites whatever string was stored under this URL.
        storage.putString(url, data);
        MemoryUtil.collect();
    }

    private void load() throws IOException, XmlPullParserException {
        RmsStorage storage = StorageManager.getInstance().getBinaryStore();
        String data = storage.getString(url);
        record = FeedXml.parseAccount(data);
        MemoryUtil.collect();
    }

    /**
     * Returns the live record; changes to it are stored only when save is called.
     */
    public final AccountRecord getRecord() {
        return record;
    }
}

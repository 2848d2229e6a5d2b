package com.talnoro.poc.client.account;

import com.talnoro.poc.client.storage.ContentStore;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.memory.MemoryManager;
import com.talnoro.poc.client.xml.XmlParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The AccountManger handles a single account record which contains a 
 * list of account elements (user ID's stored on the phone).
 */
public final class AccountManager {

    private static AccountManager instance = null;
    private static Logger log = Logger.getLogger("Gen");

    private String url;
    private AccountRecord record;
    

    
    /**
     * returns the single instance of the account manager, created for the
     * account url of the storage manager if it does not exist yet
     * 
     * @return account manager instance
     */
    public static synchronized AccountManager getInstance() {
        
        if (instance == null) {
            instance = getInstanceForUrl(StorageManager.getInstance().getAccountUrl());
        }

        return instance;
    }

    
    /**
     *  returns the single instance of the account manager for the given url
     *  or creates a new one.
     *  
     * @param url to get the record to handle
     */
    public static synchronized 
        AccountManager getInstanceForUrl(String url) {
        
        if (instance == null) {
            instance = new AccountManager(url);
        } else if (!url.equals(instance.url)) {
            throw new IllegalStateException("account manager already created" 
                                            + " with different url");
        }

        return instance;
    }
    

    
    /**
     * private Constructor -> loads the record from persistent storage
     * @param url under which the record is stored
     */
    private AccountManager(String url) {
        this.url = url;
        try {

            load();
        } catch (Exception e) {
            log.warn("load account err '" 
                    + url + "' using blank record: ", e);

            this.record = new AccountRecord();
        }
    }



    /**
     * Saves the record to persistent storage
     * @throws IOException
     */
    public final synchronized void save() throws IOException {
        
        ContentStore storage = StorageManager.getInstance().getContentStore();
        
        String s = XmlParser.toXml(this.record, false);
        storage.write(url, s);

        MemoryManager.collectGarbage();
    }


    
    /**
     * Loads the record from persistent storage
     * @throws IOException
     * @throws XmlPullParserException 
     */
    private void load() throws IOException, XmlPullParserException {
        
        ContentStore storage = StorageManager.getInstance().getContentStore();
        String data = storage.read(url);

        this.record = XmlParser.fromXml(data);
        MemoryManager.collectGarbage();
    }

    


    /**
     * @return the record
     */
    public final AccountRecord getRecord() {
        return this.record;
    }
}

package com.talnoro.poc.client.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Helpers for whole record stores.
 */
public final class RecordStoreUtil {

    /**
     * Deletes every record of the named store; the store itself stays. A missing store throws
     * RecordStoreNotFoundException.
     */
    public static void clearStore(String storeName) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        try {
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                store.deleteRecord(re.nextRecordId());
            }
            re.destroy();
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Deletes the named store with all its records.
     */
    public static void deleteStore(String storeName) throws RecordStoreException {
        RecordStore.deleteRecordStore(storeName);
    }
}

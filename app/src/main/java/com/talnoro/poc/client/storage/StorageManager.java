/*
 * Keeps one shared instance that ties two stores together: a master store ("rms:/mbr") meant to
 * hold a single XML record, and a binary store ("rms:/mbin") holding six data entries whose keys
 * that record lists. Building the instance parses the master record and, for each key that is null
 * or points at a missing entry, stores a fresh default entry and saves the record back. If reading
 * fails for any reason, both stores are wiped and reopened and a default record is written. The
 * getters return keys from the current record, and create must run before getInstance.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.account.AccountRecord;
import com.talnoro.poc.client.interaction.InteractionData;
import com.talnoro.poc.client.media_directory.Directory;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.collections.HashtableText;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.xml.FeedXml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides access to application storage stores
 */
public final class StorageManager {
	private static final Object lock = new Object();
	private static StorageManager instance;
	private static Logger log = Logger.getLogger("IO");
	/**
	 * Both stores are opened while fields are initialized, before the constructor body calls
	 * readRecord; StoreFactory chooses the concrete store type.
	 */
	private RmsStorage binaryStore = StoreFactory.openStore("rms:/mbin");
	private RmsStorage mbrStore = StoreFactory.openStore("rms:/mbr");
	/**
	 * Set by readRecord or writeDefaultRecord; its values are keys into binaryStore, so the
	 * getters below return keys rather than entry contents.
	 */
	private StorageRecord record;

	/**
	 * Replaces any earlier instance; until this has run once, getInstance throws
	 * IllegalStateException.
	 */
	public static StorageManager create() throws IOException {
		instance = new StorageManager();
		return instance;
	}

	public static StorageManager getInstance() {
		synchronized (lock) {
			if (instance == null) {
				throw new IllegalStateException("storage not initialized");
			}
			return instance;
		}
	}

	public final RmsStorage getBinaryStore() {
		return binaryStore;
	}

	public final String getInteractionData() {
		return record.getInteractionData();
	}

	public final String getListData() {
		return record.getListData();
	}

	public final String getMediaGuide() {
		return record.getMediaGuide();
	}

	public final String getSettings() {
		return record.getSettings();
	}

	public final String getAccount() {
		return record.getAccount();
	}

	public final String getHashtable() {
		return record.getHashtable();
	}

	/**
	 * Any Throwable from readRecord, such as a parse error or a record count other than one, leads
	 * to reset, which discards all stored data; only an IOException from reset itself reaches the
	 * caller.
	 */
	private StorageManager() throws IOException {
		try {
			readRecord();
		} catch (Throwable e) {
			// recover from possible corrupted record
			log.logWithThrowable("read MBR err", e);
			reset();
		}
	}

	/**
	 * Reads the storage record and recreates any missing entries; throws if
	 * the record store does not hold exactly one record
	 */
	private StorageRecord readRecord() throws IOException, XmlPullParserException {
		String[] recordUrls = mbrStore.listUrls();
		// A fresh store with zero records, or one holding several, takes the exception branch,
		// which the constructor turns into a full reset.
		if (recordUrls.length == 1) {
			String recordUrl = recordUrls[0];
			String xml = mbrStore.getString(recordUrl);
			record = FeedXml.parseSyncStatus(xml);
			// Set when any key is regenerated; for example, if only the settings entry is missing,
			// just that entry is rebuilt and the record is written once at the end.
			boolean changed = false;
			// this will recover from corrupted storage
			if (record.getListData() == null
					|| !binaryStore.recordExists(record.getListData())) {
				initListData(record);
				changed = true;
			}
			if (record.getInteractionData() == null
					|| !binaryStore.recordExists(record.getInteractionData())) {
				initInteraction(record);
				changed = true;
			}
			if (record.getMediaGuide() == null
					|| !binaryStore.recordExists(record.getMediaGuide())) {
				initMediaGuide(record);
				changed = true;
			}
			// SETTINGS
			if (record.getSettings() == null
					|| !binaryStore.recordExists(record.getSettings())) {
				initSettings(record);
				changed = true;
			}
			// ACCOUNT
			if (record.getAccount() == null
					|| !binaryStore.recordExists(record.getAccount())) {
				initAccount(record);
				changed = true;
			}
			// HASHTABLE
			if (record.getHashtable() == null
					|| !binaryStore.recordExists(record.getHashtable())) {
				initHashtable(record);
				changed = true;
			}
			// The record is rewritten under its existing URL only when at least one key changed.
			if (changed) {
				xml = FeedXml.syncStatusToXml(record);
				mbrStore.putString(recordUrl, xml);
			}
			return record;
		} else {
			throw new ClientException("mbr is corrupted");
		}
	}

	/**
	 * A failure in either destroy call is only logged, so both stores are still reopened; if both
	 * destroy calls succeed the reopened stores start empty.
	 */
	private void resetStores() throws IOException {
		try {
			binaryStore.destroy();
			mbrStore.destroy();
		} catch (Throwable e) {
			log.logMessage("mbr destroy stor error");
		}
		binaryStore = StoreFactory.openStore("rms:/mbin");
		mbrStore = StoreFactory.openStore("rms:/mbr");
	}

	private void writeDefaultRecord() throws ClientException {
		// The all-null record is stored first so that a record name exists; each init then stores
		// an entry and fills in its key, and the record is rewritten under that same name.
		StorageRecord defaultRecord = new StorageRecord(null, null, null, null, null, null);
		String xml = FeedXml.syncStatusToXml(defaultRecord);
		String recordName = mbrStore.storeString(xml);
		initListData(defaultRecord);
		initInteraction(defaultRecord);
		initMediaGuide(defaultRecord);
		initSettings(defaultRecord);
		initAccount(defaultRecord);
		initHashtable(defaultRecord);
		xml = FeedXml.syncStatusToXml(defaultRecord);
		mbrStore.putString(recordName, xml);
		// The field is assigned only after both writes, so an exception above leaves it unchanged.
		record = defaultRecord;
	}

	private void initListData(StorageRecord recordToUpdate) throws ClientException {
		String listData = FeedXml.rssToXml(new Vector());
		// storeString returns the key under which the XML was stored, and that key, not the XML,
		// goes into the record.
		listData = binaryStore.storeString(listData);
		recordToUpdate.setListData(listData);
	}

	private void initAccount(StorageRecord recordToUpdate) throws ClientException {
		AccountRecord account = new AccountRecord();
		String accountData = FeedXml.accountToXml(account, false);
		accountData = binaryStore.storeString(accountData);
		recordToUpdate.setAccount(accountData);
	}

	private void initSettings(StorageRecord recordToUpdate) throws ClientException {
		// The default entry is the XML of whatever the Settings singleton currently holds.
		Settings settings = Settings.getInstance();
		String settingsData = settings.toXml();
		settingsData = binaryStore.storeString(settingsData);
		recordToUpdate.setSettings(settingsData);
	}

	private void initMediaGuide(StorageRecord recordToUpdate)
			throws ClientException {
		Directory mediaGuide = new Directory();
		mediaGuide.setName("media guide");
		String directoryData = FeedXml.categoryToXml(mediaGuide);
		directoryData = binaryStore.storeString(directoryData);
		recordToUpdate.setMediaGuide(directoryData);
	}

	private void initInteraction(StorageRecord recordToUpdate)
			throws ClientException {
		InteractionData interactionData = new InteractionData();
		String interactionStringData = FeedXml.interactionsToXml(interactionData, false);
		interactionStringData = binaryStore.storeString(interactionStringData);
		recordToUpdate.setInteractionData(interactionStringData);
	}

	private void initHashtable(StorageRecord recordToUpdate)
			throws ClientException {
		Hashtable table = new Hashtable();
		String hashtableData = HashtableText.serialize(table);
		hashtableData = binaryStore.storeString(hashtableData);
		recordToUpdate.setHashtable(hashtableData);
	}

	/**
	 * Public entry point for wiping all stored data and starting again from default entries.
	 */
	public final void reset() throws IOException {
		resetStores();
		writeDefaultRecord();
	}
}

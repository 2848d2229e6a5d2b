package com.talnoro.poc.client.storage;

/**
 * The master record ("mbr"): the keys of the six records in the binary store. Stored as the
 * attributes mbox, intinf, medg, sets, accnt and itmstats. A key is null until its record exists.
 */
public final class StorageRecord {
	private String listData;
	private String interactionData;
	private String mediaGuide;
	private String settings;
	private String account;
	private String hashtable;

	public StorageRecord(String listData, String interactionData,
			String mediaGuide, String settings, String account,
			String hashtable) {
		this.listData = listData;
		this.interactionData = interactionData;
		this.mediaGuide = mediaGuide;
		this.settings = settings;
		this.account = account;
		this.hashtable = hashtable;
	}

	public final String getListData() {
		return listData;
	}

	public final void setListData(String listData) {
		this.listData = listData;
	}

	public final String getInteractionData() {
		return interactionData;
	}

	public final void setInteractionData(String interactionData) {
		this.interactionData = interactionData;
	}

	public final String getMediaGuide() {
		return mediaGuide;
	}

	public final void setMediaGuide(String mediaGuide) {
		this.mediaGuide = mediaGuide;
	}

	public final String getSettings() {
		return settings;
	}

	public final void setSettings(String settings) {
		this.settings = settings;
	}

	public final String getAccount() {
		return account;
	}

	public final void setAccount(String account) {
		this.account = account;
	}

	public final String getHashtable() {
		return hashtable;
	}

	public final void setHashtable(String hashtable) {
		this.hashtable = hashtable;
	}
}

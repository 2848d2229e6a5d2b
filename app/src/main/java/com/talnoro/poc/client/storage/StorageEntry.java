package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * Describes a storage entry.
 */
public final class StorageEntry extends VectorList {
	/**
	 * Every field, including size and date, is kept as the text given; nothing is parsed or
	 * checked.
	 */
	private String key;
	private String path;
	private String type;
	private String size;
	private String date;
	private String hash;
	
	
	/**
	 * Arguments are stored unchanged, so null is accepted for any of them.
	 */
	public StorageEntry(String key, String path, String type, String size, String date, String hash) {
		super();
		this.key = key;
		this.path = path;
		this.type = type;
		this.size = size;
		this.date = date;
		this.hash = hash;
	}
	
	/**
	 * Getter for property key.
	 * @return Value of property key.
	 */
	public final String getKey() {
		return key;
	}
	
	/**
	 * Setter for property key.
	 * @param key New value of property key.
	 */
	public final void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Getter for property path.
	 * @return Value of property path.
	 */
	public final String getPath() {
		return path;
	}
	
	/**
	 * Setter for property path.
	 * @param path New value of property path.
	 */
	public final void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Getter for property type.
	 * @return Value of property type.
	 */
	public final String getType() {
		return type;
	}
	
	/**
	 * Setter for property type.
	 * @param type New value of property type.
	 */
	public final void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Getter for property size.
	 * @return Value of property size.
	 */
	public final String getSize() {
		// Size comes back as a string; callers must parse it themselves.
		return size;
	}
	
	/**
	 * Setter for property size.
	 * @param size New value of property size.
	 */
	public final void setSize(String size) {
		this.size = size;
	}
	
	/**
	 * Getter for property date.
	 * @return Value of property date.
	 */
	public final String getDate() {
		return date;
	}
	
	/**
	 * Setter for property date.
	 * @param date New value of property date.
	 */
	public final void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * Getter for property hash.
	 * @return Value of property hash.
	 */
	public final String getHash() {
		return hash;
	}
	
	/**
	 * Setter for property hash.
	 * @param hash New value of property hash.
	 */
	public final void setHash(String hash) {
		this.hash = hash;
	}
	
}

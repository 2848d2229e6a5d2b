package com.talnoro.poc.client;

import com.talnoro.poc.client.util.memory.MemoryUtil;

/**
 * The application root. Every handled command flushes it, and the MIDlet releases it once
 * when startup has finished; both free the memory that the previous step left behind.
 */
public final class AppRoot {

	private static AppRoot instance;

	private AppRoot() {
	}

	public static synchronized AppRoot getInstance() {
		if (instance == null) {
			instance = new AppRoot();
		}
		return instance;
	}

	public void flush() {
		MemoryUtil.collect();
	}

	/**
	 * Drops the shared instance; the next getInstance makes a new one.
	 */
	public static synchronized void release() {
		instance = null;
		MemoryUtil.collect();
	}
}

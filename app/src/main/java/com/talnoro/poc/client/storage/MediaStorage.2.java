/*
 * Gives a ContentStore's base directory file operations that run only when the device supports a
 * file system and the instance is enabled; otherwise the file calls do nothing or return null.
 * initialize chains the parent setup, removes leftover "Clipiti_Clip_" files, then makes sure the
 * base directory exists. resolveUrl maps relative names under basePath and maps tunnelled remote
 * URLs to local "Clipiti_Clip_" files. Free space is the "binSize" setting in megabytes minus the
 * channel repository's size plus the content size.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.mbin.ChannelRepository;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.configuration.ConfigManager;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.ProgressListener;
import com.talnoro.poc.client.util.exceptions.AppException;
import com.talnoro.poc.client.util.io.FileUtil;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public final class MediaStorage extends ContentStore {
	
	private boolean enabled;
	
	
	/**
	 * Instances built through this constructor are always enabled.
	 */
	public MediaStorage(String deviceSuffix, String dirPrefix) throws AppException {
		this(deviceSuffix, dirPrefix, true);
	}
	
	private MediaStorage(String deviceSuffix, String dirPrefix, boolean enabled) throws AppException {
		super(deviceSuffix, dirPrefix);
		this.enabled = enabled;
	}
	
	public final long getUsedSize() throws AppException {
		long used = ChannelRepository.getInstance().getTotalSize();
		
		used += getContentSize();
				
		return used;
	}

	/**
	 * checkPath runs even when file storage is inactive, and in that case the result is null.
	 */
	public final StreamConnection openConnection(String key) throws IOException {
		ContentStore.checkPath(key);
		
		FileConnection conn = null;
		if (isFileStorageActive()) {
			conn = FileUtil.openFile(key);
		}
		return conn;
	}

	public final String resolveUrl(String url) throws AppException {
		// Any URL containing "http", "=" or ":" counts as remote, and tunnelling is the only way
		// it can be resolved.
		if (url.indexOf("http") != -1 || url.indexOf("=") != -1 || url.indexOf(":") != -1) {
			if (Settings.isTunnellingEnabled()) {
				return resolveTunnelledUrl(url);
			} else {
				throw new IllegalStateException("Illegal connention & tunnelling settings - can't determine URL parsing method");
			}
		} else {
			// path is relative -> the storage base dir: prepend it
			return joinBasePath(url);
		}
	}
	
	/**
	 * Avoids a doubled or missing separator: base "/media" or "/media/" with "a.3gp" both give
	 * "/media/a.3gp".
	 */
	private String joinBasePath(String url) {
		if (!basePath.endsWith("/")) {
			return basePath + "/" + url;
		} else {
			return basePath + url;
		}
	}		

	/**
	 * Temp files are removed before the directory check, and the check's result is ignored.
	 */
	public final void initialize() throws IOException {
		super.initialize();
		cleanTempFiles();
		verifyStorage();
	}
	
	private boolean verifyStorage() throws IOException {
		return verifyMedia(basePath, isFileStorageActive());
	}
	
	/**
	 * Creates the directory if it is missing; it returns false when disabled or after any logged
	 * exception, and never throws.
	 */
	public static boolean verifyMedia(String path, boolean enabled) {
		boolean verified = false;
		if (enabled) {
			try {
				verified = FileUtil.exists(path);
				if (!verified) {
					FileUtil.createDirectory(path);
					verified = true;
				}
			} catch (Exception e) {
				logger.error("verify media storage failed (" + path + ")", e);
			}
		}
		return verified;
	}

	/**
	 * The listener, if given, gets exactly one result; when storage is inactive it reports success
	 * without creating anything.
	 */
	public final void prepareForMedia(ProgressListener listener) {
		try {
			if (isFileStorageActive()) {
				FileUtil.createDirectory(basePath);
			}
		} catch (SecurityException sze) {
			logger.error("prepare for media failed (security)", sze);
			if (listener != null) { listener.onResult(false, Logger.toMessage(sze)); }
			return;
		} catch (IOException ioe) {
			logger.error("prepare for media failed (IO)", ioe);
			if (listener != null) { listener.onResult(false, Logger.toMessage(ioe)); }
			return;
		}
		if (listener != null) { listener.onResult(true, null); }
	}
	
	public final void deleteFile(String key) throws IOException {
		ContentStore.checkPath(key);
		if (isFileStorageActive()) {
			FileUtil.delete(key);
		}
	}

	private void cleanTempFiles() throws IOException {
		if (isFileStorageActive()) {
			// The prefix matches the names built by resolveTunnelledUrl.
			FileUtil.deleteMatching(basePath, false, "Clipiti_Clip_");
		}
	}
	
	/**
	 * Unlike the other file calls, this one does not check whether file storage is active.
	 */
	public final Enumeration listFiles() throws IOException {
		return FileUtil.list(basePath);
	}
	
	public final long getFreeSize() throws AppException {
		long used = getUsedSize();
		// binSize 10 gives 10485760 bytes before usage is subtracted; the result is negative once
		// usage exceeds that.
		long free = (long)(Settings.getInt("binSize") * 1024 * 1024) - used;
		
		return free;
	}

	private boolean isFileStorageActive() {
		if (ConfigManager.getInstance().isFileSystemSupported() && this.enabled) {
			return true;
		}
		return false;
	}
	
	private String resolveTunnelledUrl(String url) {
		// only the file name of the URL is used
		int lastSlash = url.lastIndexOf('/');
		// Neither early return goes through joinBasePath, so these results are not under basePath.
		if (lastSlash == -1) return url;
		if (lastSlash + 1 == url.length()) return ""; // URL ends with a slash
		String fileName = url.substring(lastSlash + 1);
		// ".../clip-42.3gp" gives "Clipiti_Clip_42.3gp"; a name without '-' is kept whole.
		String filePart = fileName.substring(fileName.lastIndexOf('-') + 1);
		String path = "Clipiti_Clip_" + filePart;
		return joinBasePath(path);
	}
}

/*
 * Chooses which storage class backs a store URI, based on device profile flags. Only "rms" URIs
 * are accepted; when either media flag is mapped, the store is a MediaStorage rooted at the
 * configured media directory converted to a file URL, and otherwise it is a plain RmsStorage.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;

import java.io.IOException;

public final class StoreFactory {
	static {
		Logger.getLogger("IO");
	}

	public static RmsStorage openStore(String uri) throws IOException {
		if (!uri.startsWith("rms")) {
			throw new IllegalArgumentException(
				"currently only RMS storage is supported");
		}
		RmsStorage retval = null;
		// The file-I/O flag is checked first, so it wins if both flags are mapped; this branch
		// differs from the next only by the extra false argument.
		if (DeviceConfiguration.isKeyMapped(DeviceProfile.USE_FILE_IO)) {
			String mediaDir = Settings.getInstance().getMediaDir();
			mediaDir = GeneralUtils.toFileUrl(mediaDir);
			retval = new MediaStorage(uri, mediaDir, false);
		} else if (DeviceConfiguration.isKeyMapped(DeviceProfile.USE_MEDIA_STORAGE)) {
			String mediaDir = Settings.getInstance().getMediaDir();
			mediaDir = GeneralUtils.toFileUrl(mediaDir);
			retval = new MediaStorage(uri, mediaDir);
		} else {
			retval = new RmsStorage(uri);
		}
		return retval;
	}
}

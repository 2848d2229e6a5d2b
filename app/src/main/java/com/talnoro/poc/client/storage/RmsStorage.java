/*
 * Wraps one MIDP record store, naming records by urls of the form rms:/store#id, and offers byte,
 * string, image, stream and delete operations on them. Public operations open the store, work, and
 * close it again in a finally block. openCount pairs each open with a later closeStore. Internal
 * methods take open and close flags so that a multi-step operation such as append keeps the store
 * open across its read and write. Stream connections hand out RmsInputStream and RmsOutputStream,
 * which call back into the package-private methods to read blocks, create records and append table
 * entries.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.ResultListener;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.util.exceptions.IllegalAddressException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RmsStorage {

	/**
	 * Shared with both stream classes, which log through it.
	 */
	protected static final Logger log = Logger.getLogger("IO");

	private String storeName;
	private RecordStore recordStore;
	/**
	 * Counts opens not yet matched by closeStore; closeStore does nothing once it is zero.
	 */
	private int openCount;
	protected String rootPath;

	RmsStorage(String url) throws IOException {
		// rootPath comes from the media directory setting, turned into a file url.
		this(url, GeneralUtils.toFileUrl(Settings.getInstance().getMediaDir()));
	}

	/**
	 * openCount is raised together with the direct open so the closeStore in finally balances it.
	 * Only IOException is rethrown, which includes the ClientException for a url that is not a
	 * valid storage url; other record store and url failures are only logged.
	 */
	RmsStorage(String url, String dir) throws ClientException {
		try {
			rootPath = dir;
			storeName = getStorageName(url);
			openCount++;
			// create the store if it does not exist yet
			recordStore = RecordStore.openRecordStore(storeName, true, 0, false);
		} catch (java.io.IOException ex) {
			log.error("create storage err", ex);
			throw new ClientException(ex.getMessage() + "url=" + url);
		} catch (javax.microedition.rms.RecordStoreNotFoundException ex) {
			log.error("create storage err", ex);
		} catch (javax.microedition.rms.RecordStoreException ex) {
			log.error("create storage err", ex);
		} catch (IllegalAddressException ex) {
			log.error("create storage err", ex);
		} finally {
			closeStore("RMSStorage");
		}
	}

	public long getAvailableSpace() throws ClientException {
		try {
			openStore();
			return recordStore.getSizeAvailable();
		} catch (Exception ex) {
			log.error("get size err", ex);
			throw new ClientException(ex.getMessage());
		} finally {
			closeStore("getAvailableSpace");
		}
	}

	public final String[] listUrls() throws ClientException {
		try {
			openStore();
			// With no filter and no comparator, the enumeration lists every record, block tables
			// and data blocks alike, in no defined order.
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);
			int numRecords = re.numRecords();
			String[] urls = new String[numRecords];
			int current = 0;
			while (re.hasNextElement()) {
				int cur = re.nextRecordId();
				urls[current++] = buildRecordUrl(storeName, cur);
			}
			return urls;
		} catch (javax.microedition.rms.RecordStoreException ex) {
			log.error("get URLs err", ex);
			throw new ClientException(ex.getMessage());
		} finally {
			closeStore("getUrls");
		}
	}

	/**
	 * A missing id surfaces as InvalidRecordIDException from getRecordSize and yields false; a
	 * malformed url or a store failure becomes a ClientException.
	 */
	public final boolean recordExists(String url) throws ClientException {
		checkUrl(url);
		try {
			openStore();
			int id = getRecordId(url);
			try {
				recordStore.getRecordSize(id);
				return true;
			} catch (InvalidRecordIDException ex) {
				log.error("recordExists err", ex);
				return false;
			}
		} catch (Exception ex) {
			log.error("recordExists err", ex);
			throw new ClientException(ex.getMessage());
		} finally {
			closeStore("recordExists");
		}
	}

	public long getSize() throws ClientException {
		return getRmsSize();
	}

	public final int getRmsSize() throws ClientException {
		try {
			openStore();
			return recordStore.getSize();
		} catch (Exception ex) {
			log.error("get size err", ex);
			throw new ClientException(ex.getMessage());
		} finally {
			closeStore("getRMSSize");
		}
	}

	public final String storeString(String s) throws ClientException {
		// getBytes uses the platform default encoding, which is the same one getString decodes
		// with.
		return storeBytes(s.getBytes());
	}

	public final void putString(String url, String s) throws ClientException {
		checkUrl(url);
		putBytes(url, s.getBytes());
	}

	public final String storeBytes(byte[] bytes) throws ClientException {
		return addRecord(bytes, true, true);
	}

	public final void putBytes(String url, byte[] bytes)
			throws ClientException {
		checkUrl(url);
		setRecord(url, bytes, true, true);
	}

	public final void putRange(String url, byte[] b, int startIndex, int len)
			throws ClientException {
		checkUrl(url);
		appendResource(url, b, startIndex, len, true, true);
	}

	/**
	 * The read passes close false so the store stays open for the write, which then honours close.
	 * A missing record throws; a record with no data reads as null and gets the range alone;
	 * otherwise the old bytes come first, so 3 stored bytes plus len 2 give a 5-byte record.
	 */
	void appendResource(String url, byte[] b, int from, int len,
			boolean open, boolean close) throws ClientException {
		// An empty range returns before the store is touched.
		if (len == 0) {
			return;
		}
		byte[] data = readRecord(url, open, false);
		if (data == null) {
			byte[] part = new byte[len];
			System.arraycopy(b, from, part, 0, len);
			// open is false because the read above already opened the store.
			writeRecord(url, part, false, len, close);
			return;
		}
		byte[] newData = new byte[len + data.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		System.arraycopy(b, from, newData, data.length, len);
		setRecord(url, newData, false, close);
	}

	public final Image getImage(String url) throws ClientException {
		checkUrl(url);
		byte[] data = getBytes(url);
		return Image.createImage(data, 0, data.length);
	}

	public final String getString(String url) throws ClientException {
		checkUrl(url);
		byte[] data = getBytes(url);
		// A record with no data reads as null and gives an empty string.
		if (data == null) {
			return "";
		}
		return new String(data);
	}

	public final byte[] getBytes(String url) throws ClientException {
		checkUrl(url);
		return readRecord(url, true, true);
	}

	/**
	 * Only null is rejected here; malformed urls fail later in getRecordId or getStorageName.
	 */
	protected static void checkUrl(String url) {
		if (url == null) {
			throw new IllegalArgumentException("getResource with null url");
		}
	}

	/**
	 * mode is not consulted. Each connection creates at most one input and one output stream, made
	 * on the first request; both treat url as a block table record.
	 */
	public StreamConnection openConnection(final String url, int mode)
			throws IOException {
		checkUrl(url);
		return new StreamConnection() {
			private String streamUrl;
			private InputStream inputStream;
			private DataInputStream dataInputStream;
			private OutputStream outputStream;
			private DataOutputStream dataOutputStream;

			{
				streamUrl = url;
			}

			public final DataInputStream openDataInputStream()
					throws IOException {
				if (dataInputStream == null) {
					// The wrapper sits on the same underlying stream, so the raw and data views
					// share one read position.
					dataInputStream = new DataInputStream(openInputStream());
				}
				return dataInputStream;
			}

			public final InputStream openInputStream() throws IOException {
				if (inputStream == null) {
					try {
						inputStream = new RmsInputStream(RmsStorage.this,
								streamUrl);
					} catch (ClientException ex) {
						throw new IOException(ex.getMessage());
					}
				}
				return inputStream;
			}

			// Closing a data wrapper also closes the raw stream beneath it; RmsOutputStream's
			// null-buffer check absorbs a second close.
			public final void close() throws IOException {
				if (dataInputStream != null) {
					dataInputStream.close();
				} else if (inputStream != null) {
					inputStream.close();
				}
				if (dataOutputStream != null) {
					dataOutputStream.close();
				} else if (outputStream != null) {
					outputStream.close();
				}
			}

			public final DataOutputStream openDataOutputStream()
					throws IOException {
				if (dataOutputStream == null) {
					dataOutputStream = new DataOutputStream(openOutputStream());
				}
				return dataOutputStream;
			}

			public final OutputStream openOutputStream() throws IOException {
				if (outputStream == null) {
					try {
						outputStream = new RmsOutputStream(RmsStorage.this,
								streamUrl);
					} catch (ClientException ex) {
						throw new IOException(ex.getMessage());
					}
				}
				return outputStream;
			}
		};
	}

	/**
	 * Such an empty record can serve as the table url for an output connection.
	 */
	public final String createEmptyRecord() throws ClientException {
		return addRecord(new byte[0], true, true);
	}

	public String createRecord(String dir) throws ClientException {
		return createEmptyRecord();
	}

	public final void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * Lets RmsOutputStream create blocks inside a store it already holds open.
	 */
	String createEmptyRecordUrl(boolean open, boolean close)
			throws ClientException {
		return addRecord(new byte[0], open, close);
	}

	/**
	 * The input stream is built only to load the table; every data record it lists is then
	 * deleted.
	 */
	public void deleteResource(String url) throws IOException {
		checkUrl(url);
		RmsInputStream ris = new RmsInputStream(this, url);
		ris.deleteBlocks();
	}

	public final void deleteRecord(String url) throws ClientException {
		checkUrl(url);
		try {
			int id = getRecordId(url);
			deleteRecordById(id);
		} catch (Exception ex) {
			throw new ClientException(ex.getMessage() + " url=" + url);
		}
	}

	final void deleteRecordById(int id) throws ClientException {
		try {
			openStore();
			recordStore.deleteRecord(id);
		} catch (Exception ex) {
			throw new ClientException(ex.getMessage() + " id=" + id);
		} finally {
			closeStore("delete");
		}
	}

	/**
	 * Deletes the whole store and every record in it after one closeStore; a RecordStoreException
	 * becomes a ClientException.
	 */
	public void destroy() throws IOException {
		try {
			closeStore("destroy");
			RecordStore.deleteRecordStore(storeName);
		} catch (javax.microedition.rms.RecordStoreException ex) {
			log.error("destroy err", ex);
			throw new ClientException(ex.getMessage());
		}
	}

	private String addRecord(byte[] bytes, boolean open, boolean close)
			throws ClientException {
		try {
			if (open) {
				openStore();
			}
			int id = recordStore.addRecord(bytes, 0, bytes.length);
			return buildRecordUrl(storeName, id);
		} catch (javax.microedition.rms.RecordStoreException ex) {
			log.error("storeResource err", ex);
			throw new ClientException(ex.getMessage());
		} finally {
			if (close) {
				closeStore("storeResource");
			}
		}
	}

	private void setRecord(String url, byte[] data, boolean open, boolean close)
			throws ClientException {
		writeRecord(url, data, open, data.length, close);
	}

	private void writeRecord(String url, byte[] data, boolean open, int len,
			boolean close) throws ClientException {
		try {
			// The id is parsed before the store opens, so a malformed url fails without opening
			// it; only the first len bytes of data replace the record's contents.
			int id = getRecordId(url);
			if (open) {
				openStore();
			}
			recordStore.setRecord(id, data, 0, len);
		} catch (Exception ex) {
			log.error("storeResource err", ex);
			throw new ClientException(ex.getMessage() + " url=" + url);
		} finally {
			if (close) {
				closeStore("storeResource");
			}
		}
	}

	/**
	 * Any Throwable, including a missing record, becomes a ClientException naming the url.
	 */
	private byte[] readRecord(String url, boolean open, boolean close)
			throws ClientException {
		try {
			int id = getRecordId(url);
			if (open) {
				openStore();
			}
			return recordStore.getRecord(id);
		} catch (Throwable ex) {
			log.error("getResource err: " + url, ex);
			throw new ClientException("failed: " + url);
		} finally {
			if (close) {
				closeStore("getResource1");
			}
		}
	}

	/**
	 * RmsInputStream uses this with ids taken from its table, so no url is parsed.
	 */
	byte[] readRecordById(int id, boolean open, boolean close)
			throws ClientException {
		try {
			if (open) {
				openStore();
			}
			return recordStore.getRecord(id);
		} catch (Throwable ex) {
			log.error("getResource err:" + String.valueOf(id), ex);
			throw new ClientException("failed: " + String.valueOf(id));
		} finally {
			if (close) {
				closeStore("getResource2");
			}
		}
	}

	/**
	 * Reports success at once without doing any work.
	 */
	public void onEvent(ResultListener listener) {
		listener.onResult(true, "nothing to do");
	}

	public Enumeration listRecords() throws IOException {
		return null;
	}

	/**
	 * The false flag means a store that does not exist is not created here, so opening it throws.
	 */
	synchronized void openStore()
			throws javax.microedition.rms.RecordStoreException {
		openCount++;
		recordStore = RecordStore.openRecordStore(storeName, false);
	}

	synchronized void closeStore(String caller) throws ClientException {
		// on some configurations the store is kept open
		if (DeviceConfiguration.isKeyMapped(DeviceProfile.KEEP_STORES_OPEN)) {
			return;
		}
		if (recordStore == null) {
			return;
		}
		try {
			// With openCount 2, a call drops it to 1, logs a warning naming the caller, and still
			// calls closeRecordStore once.
			if (openCount == 0) {
				return;
			}
			openCount--;

			if (openCount != 0) {
				log.warn("open - close != 0 (" + openCount + "):" + caller);
			}
			recordStore.closeRecordStore();
		} catch (javax.microedition.rms.RecordStoreException ex) {
			log.error("close store err", ex);
			throw new ClientException(ex.getMessage());
		}
	}

	public static String buildRecordUrl(String store, int recordId) {
		// Example: store media with record 7 gives rms:/media#7.
		return "rms:/" + store + "#" + recordId;
	}

	private static boolean isValidUrl(String[] tokens) {
		// The scheme must be rms, tokens 1 and 2 must be empty, and token 3 must be empty or a
		// lone slash.
		boolean valid = tokens[0].equals("rms") && tokens[1] == ""
				&& tokens[2] == "" && (tokens[3] == "" || tokens[3].equals("/"));
		if (!valid) {
			return false;
		}
		// a record id needs a store name
		return tokens[5] == "" || tokens[4] != "";
	}

	private static String[] parseUrl(String url) throws IllegalAddressException {
		String[] tokens = GeneralUtils.parseUrl(url);
		// A store name left in token 3 moves into token 4, and one leading slash is stripped, so
		// getStorageName reads the bare name from tokens[4].
		if (tokens[4] == "" && tokens[3] != "") {
			tokens[4] = tokens[3];
			tokens[3] = "";
		}
		if (tokens[4].startsWith("/")) {
			tokens[4] = tokens[4].substring(1);
		}
		return tokens;
	}

	private static String getStorageName(String url) throws IllegalAddressException,
			ClientException {
		String[] tokens = parseUrl(url);
		if (!isValidUrl(tokens)) {
			throw new ClientException("getStorageName: " + url
					+ " is not a valid storage url");
		}
		return tokens[4];
	}

	/**
	 * A url without a record id makes parseInt throw NumberFormatException. Callers that catch
	 * Exception turn this into a ClientException.
	 */
	static int getRecordId(String url) throws IllegalAddressException,
			ClientException {
		String[] tokens = parseUrl(url);
		if (!isValidUrl(tokens)) {
			throw new ClientException("getRecordID: " + url
					+ " is not a valid storage url");
		}
		// tokens[5] is parsed as the decimal record id, so "7" gives 7.
		return Integer.parseInt(tokens[5]);
	}

	
}

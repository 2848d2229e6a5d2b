/*
 * Wraps one MIDP RecordStore as a store of resources addressed by URLs of the form
 * "rms:/<store>#<id>", with the store name taken from the storage id given to the constructor.
 * Most public operations open the store, work on records and close it again through closeStore,
 * which pairs with openStore through openCount. Private helpers take open and close flags so a
 * caller can run several steps inside one open, as appendResource does. openStream and
 * deleteResource treat a URL as a block table read through RmsInputStream, and the static methods
 * ending in Of let other classes of this package reach the private helpers of a given storage.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.configuration.Configuration;
import com.talnoro.poc.client.util.configuration.ConfigKeys;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.ResultListener;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.util.GeneralUtils;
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
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RmsStorage {

    protected static final Logger logger = Logger.getLogger("IO");
    private String storeName;
    protected String rootPath;
    private RecordStore recordStore;
    /**
     * Number of opens not yet matched by closeStore; openStore adds one, closeStore removes one,
     * and the constructor adds one for its own open.
     */
    private int openCount;

    /**
     * Uses the settings' storage path, converted to a file URL, as rootPath.
     */
    RmsStorage(final String storageName) throws IOException {
        this(storageName, GeneralUtils.toFileUrl(Settings.getInstance().getStoragePath()));
    }

    /**
     * Creates the record store if it does not exist yet, with authmode 0 (AUTHMODE_PRIVATE) and no
     * write access for other suites, then closes it in finally. A storage id rejected by
     * getStoreName throws ClientException, which is an IOException, so it is rethrown with the id
     * appended. Record store errors are only logged, so the object is still built.
     */
    RmsStorage(final String storageID, final String rootPath) throws com.talnoro.poc.client.util.exceptions.ClientException {
        try {
            this.rootPath = rootPath;
            storeName = getStoreName(storageID);
            openCount++;
            recordStore = RecordStore.openRecordStore(storeName, true, 0, false);
        } catch (final IOException t) {
            logger.logWithThrowable("create storage err", t);
            throw new com.talnoro.poc.client.util.exceptions.ClientException(t.getMessage() + "url=" + storageID);
        } catch (final RecordStoreNotFoundException t) {
            logger.logWithThrowable("create storage err", t);
        } catch (final RecordStoreException t) {
            logger.logWithThrowable("create storage err", t);
        } catch (final IllegalAddressException t) {
            logger.logWithThrowable("create storage err", t);
        } finally {
            closeStore("RMSStorage");
        }
    }

    /**
     * Free space as the RecordStore reports it; MediaStorage replaces this with its quota check.
     */
    public long getAvailableSpace() throws com.talnoro.poc.client.util.exceptions.ClientException {
        try {
            openStore();
            final long retVal = recordStore.getSizeAvailable();
            return retVal;
        } catch (final Exception t) {
            logger.logWithThrowable("get size err", t);
            throw new com.talnoro.poc.client.util.exceptions.ClientException(t.getMessage());
        } finally {
            closeStore("getAvailableSpace");
        }
    }

    final public String[] listUrls() throws com.talnoro.poc.client.util.exceptions.ClientException {
        try {
            String[] retVal;
            try {
                openStore();
                // Enumerates every record with no filter or order; an empty store gives an empty
                // array.
                final RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
                retVal = new String[e.numRecords()];
                for (int i = 0; e.hasNextElement();) {
                    final int id = e.nextRecordId();
                    retVal[i++] = buildRmsUrl(storeName, id);
                }
            } catch (final RecordStoreException t) {
                logger.logWithThrowable("get URLs err", t);
                throw new com.talnoro.poc.client.util.exceptions.ClientException(t.getMessage());
            }
            return retVal;
        } finally {
            closeStore("getUrls");
        }
    }

    /**
     * Only InvalidRecordIDException maps to false. A null URL throws IllegalArgumentException, and
     * a malformed URL or a store failure becomes ClientException.
     */
    final public boolean recordExists(final String url) throws ClientException {

        requireUrl(url);
        boolean retVal = false;
        try {
            openStore();
            int id = getRecordId(url);
            try {
                recordStore.getRecordSize(id);
                retVal = true;
            } catch (final InvalidRecordIDException t) {
                logger.logWithThrowable("recordExists err", t);
                retVal = false;
            }
        } catch (final Exception t) {
            logger.logWithThrowable("recordExists err", t);
            throw new ClientException(t.getMessage());
        } finally {
            closeStore("recordExists");
        }
        return retVal;
    }

    /**
     * Overridable total; MediaStorage adds its file sizes, while getRmsSize always reports the
     * record store alone.
     */
    public long getSize() throws ClientException {
        return getRmsSize();
    }

    public final int getRmsSize() throws ClientException {
        try {
            openStore();
            final int retVal = recordStore.getSize();
            return retVal;
        } catch (final Exception t) {
            logger.logWithThrowable("get size err", t);
            throw new ClientException(t.getMessage());
        } finally {
            closeStore("getRMSSize");
        }
    }

    /**
     * Adds a new record and returns its URL; the text is encoded with the platform default, which
     * getString also uses to decode.
     */
    final public String storeString(final String jsonResp) throws ClientException {
        return addResource(jsonResp.getBytes());
    }

    /**
     * Overwrites an existing record, so the URL must name one already present, for example from
     * createEmptyResource, because setRecord fails on an unknown id.
     */
    final public void putString(final String recordId, final String jsonResp) throws ClientException {
        requireUrl(recordId);
        putResource(recordId, jsonResp.getBytes());
    }

    final public String addResource(final byte[] resource) throws ClientException {
        return addRecord(resource, true, true);
    }

    final public void putResource(final String record, final byte[] resource) throws ClientException {
        requireUrl(record);
        storeRecord(record, resource, true, true);
    }

    final public void putResourcePart(final String record, final byte[] resourcePart, final int offset, final int length)
            throws ClientException {
        requireUrl(record);
        appendResource(record, resourcePart, offset, length, true, true);
    }

    /**
     * Appends length bytes from resourcePart[offset] to the record. The read leaves the store open
     * and the write does not reopen it, so both steps share one open. For example, a 10-byte
     * record plus offset 2, length 5 yields 15 bytes, with part bytes 2..6 at positions 10..14.
     * Each append copies the whole record.
     */
    private void appendResource(final String id, final byte[] resourcePart, final int offset, final int length, final boolean open, final boolean close)
            throws ClientException {

        // Returns without touching the store when there is nothing to add.
        if (length == 0) {
            return;
        }

        final byte[] resource = readRecord(id, open, false);


        // getRecord gives null for a record without data, as a fresh empty resource is, so the
        // part is written alone.
        if (resource == null) {
            final byte[] part = new byte[length];
            System.arraycopy(resourcePart, offset, part, 0, length);
            writeRecord(id, part, false, length, close);
        } else {
            final byte[] appendedResource = new byte[length + resource.length];
            System.arraycopy(resource, 0, appendedResource, 0, resource.length);
            System.arraycopy(resourcePart, offset, appendedResource, resource.length, length);
            storeRecord(id, appendedResource, false, close);
        }

    }

    final public Image getImage(final String url) throws ClientException {
        requireUrl(url);
        final byte[] resource = getResource(url);
        final Image retVal = Image.createImage(resource, 0, resource.length);
        return retVal;
    }

    final public String getString(final String url) throws ClientException {
        requireUrl(url);
        final byte[] bb = getResource(url);
        String retVal = "";
        if (bb != null) {
            retVal = new String(bb);
        }
        return retVal;
    }

    /**
     * Opens, reads and closes the store; any failure, including a malformed URL, becomes
     * ClientException "failed: <url>".
     */
    final public byte[] getResource(final String url) throws ClientException {
        requireUrl(url);
        return readRecord(url, true, true);
    }

    protected static void requireUrl(final String url) {
        if (url == null) {
            throw new IllegalArgumentException("getResource with null url");
        }
    }

    public StreamConnection openStream(final String url, final int maxSize) throws IOException {
        requireUrl(url);
        // Each stream is made lazily and kept, so repeated open calls return the same object, and
        // the Data streams wrap the plain ones.
        final StreamConnection sc = new StreamConnection() {

            private InputStream is;
            private OutputStream os;
            private DataInputStream dis;
            private DataOutputStream dos;
            private String url1;

            {
                url1 = url;
            }

            public final DataInputStream openDataInputStream() throws IOException {
                if (dis == null) {
                    dis = new DataInputStream(openInputStream());
                }
                return dis;
            }

            public final InputStream openInputStream() throws IOException {
                if (is == null) {
                    try {
                        is = new RmsInputStream(RmsStorage.this, url1);
                    } catch (final ClientException t) {
                        throw new IOException(t.getMessage());
                    }
                }
                return is;
            }

            // Closing a Data stream also closes the stream it wraps, so only the outer stream is
            // closed in each direction.
            public final void close() throws IOException {
                if (dis != null) {
                    dis.close();
                } else if (is != null) {
                    is.close();
                }

                if (dos != null) {
                    dos.close();
                } else if (os != null) {
                    os.close();
                }
            }

            public final DataOutputStream openDataOutputStream() throws IOException {
                if (dos == null) {
                    dos = new DataOutputStream(openOutputStream());
                }
                return dos;
            }

            public final OutputStream openOutputStream() throws IOException {
                if (os == null) {
                    try {
                        os = new RmsOutputStream(RmsStorage.this, url1);
                    } catch (final ClientException t) {
                        throw new IOException(t.getMessage());
                    }
                }
                return os;
            }
        };

        return sc;
    }

    final public String createEmptyResource() throws ClientException {
        return createEmptyRecord(true, true);
    }

    public String addEmptyResource(final String url) throws ClientException {
        return createEmptyResource();
    }

    public final void setRootPath(final String rootPath) {
        this.rootPath = rootPath;
    }

    private String createEmptyRecord(final boolean open, final boolean close) throws ClientException {
        return addRecord(new byte[0], open, close);
    }

    /**
     * Treats url as a block table and deletes every block record it lists, with one open and close
     * per block.
     */
    public void deleteResource(final String url) throws IOException {
        requireUrl(url);
        final InputStream is = new RmsInputStream(this, url);
        ((RmsInputStream) is).deleteAllBlocks();
    }

    /**
     * Deletes the single record the URL names, without reading it as a block table.
     */
    public final void removeResource(final String url) throws ClientException {
        requireUrl(url);
        try {
            deleteRecord(getRecordId(url));
        } catch (final Exception t) {
            throw new ClientException(t.getMessage() + " url=" + url);
        }
    }

    /**
     * Package access so RmsInputStream.deleteAllBlocks can delete blocks by id.
     */
    final void deleteRecord(final int id) throws ClientException {
        try {
            openStore();
            recordStore.deleteRecord(id);
        } catch (final Exception t) {
            throw new ClientException(t.getMessage() + " id=" + id);
        } finally {
            closeStore("delete");
        }
    }

    /**
     * MIDP refuses to delete an open record store, so it is closed first. Deletion still throws if
     * other opens are outstanding or KEEP_STORES_OPEN leaves the store open. Later openStore calls
     * fail, since openStore does not create the store.
     */
    public void destroy() throws IOException {
        try {
            closeStore("destroy");
            RecordStore.deleteRecordStore(storeName);
        } catch (final RecordStoreException t) {
            logger.logWithThrowable("destroy err", t);
            throw new ClientException(t.getMessage());
        }
    }

    private String addRecord(final byte[] record, final boolean open, final boolean close) throws ClientException {
        try {
            String url = null;
            try {
                if (open) {
                    openStore();
                }

                // addRecord returns the new id, so id 7 in store "media" gives "rms:/media#7".
                final int id = recordStore.addRecord(record, 0, record.length);
                url = buildRmsUrl(storeName, id);
            } catch (final RecordStoreException t) {
                logger.logWithThrowable("storeResource err", t);
                throw new ClientException(t.getMessage());
            }
            return url;
        } finally {
            if (close) {
                closeStore("storeResource");
            }
        }
    }

    private void storeRecord(final String id, final byte[] record, final boolean open, final boolean close) throws ClientException {
        writeRecord(id, record, open, record.length, close);
    }

    /**
     * Replaces the record's data with the first recordLength bytes of record.
     */
    private void writeRecord(final String url, final byte[] record, final boolean open, final int recordLength, final boolean close) throws ClientException {
        try {
            try {
                final int id = getRecordId(url);
                if (open) {
                    openStore();
                }
                recordStore.setRecord(id, record, 0, recordLength);
            } catch (final Exception t) {
                logger.logWithThrowable("storeResource err", t);
                throw new ClientException(t.getMessage() + " url=" + url);
            }
        } finally {
            if (close) {
                closeStore("storeResource");
            }
        }

    }

    /**
     * Pairs with one closeStore; MIDP counts opens of the same store and keeps it open until each
     * one is closed. The store must already exist, since it is opened without creating it.
     */
    private synchronized void openStore() throws RecordStoreException {
        openCount++;
        recordStore = RecordStore.openRecordStore(storeName, false);
    }

    /**
     * With two opens, the first close brings openCount to 1, logs the imbalance and closes one
     * MIDP open; the second brings it to 0 and closes the last. With openCount already 0, nothing
     * is closed, and under KEEP_STORES_OPEN openCount is not lowered either.
     */
    private synchronized void closeStore(final String cause) throws ClientException {
        if (Configuration.isEnabled(ConfigKeys.KEEP_STORES_OPEN)) {
            // store is left open when this option is set
            return;
        }
        if (recordStore != null) {
            try {
                if (openCount == 0) {
                    return;
                }
                openCount--;
                if (openCount != 0) {
                    logger.logMessage("open - close != 0 (" + openCount + "):" + cause);
                }
                recordStore.closeRecordStore();
            } catch (final RecordStoreException t) {
                logger.logWithThrowable("close store err", t);
                throw new ClientException(t.getMessage());
            }
        }
    }

    public static String buildRmsUrl(final String storeId, final int resourceId) {
        return "rms:/" + storeId + "#" + resourceId;
    }

    public void prepare(final ResultListener destroyStoreListener) {
        destroyStoreListener.onFinish(true, "nothing to do");
    }

    public Enumeration listResources() throws IOException {
        return null;
    }

    private static boolean isValidUrl(final String[] elements) {
        boolean isValid = elements[0].equals("rms");
        isValid = isValid && (elements[1] == "") && (elements[2] == "") && (elements[3] == "" || elements[3].equals("/"));
        return isValid && ((elements[5] == "") || (elements[4] != ""));
    }

    private static String[] parseUrl(final String recordUrl) throws IllegalAddressException {
        final String[] retVal = GeneralUtils.parseUrl(recordUrl);
        /* correct for bad parsing */
        if (retVal[4] == "" && (retVal[3] != "")) {
            retVal[4] = retVal[3];
            retVal[3] = "";
        }
        if (retVal[4].startsWith("/")) {
            retVal[4] = retVal[4].substring(1);
        }
        return retVal;
    }

    private static String getStoreName(final String recordUrl) throws IllegalAddressException, ClientException {
        final String[] elements = parseUrl(recordUrl);
        if (!isValidUrl(elements)) {
            throw new ClientException("getStorageName: " + recordUrl + " is not a valid storage url");
        }
        return elements[4];
    }

    private static int getRecordId(final String recordUrl) throws IllegalAddressException, ClientException {
        final String[] elements = parseUrl(recordUrl);
        if (!isValidUrl(elements)) {
            throw new ClientException("getRecordID: " + recordUrl + " is not a valid storage url");
        }
        // A non-numeric element 5 throws NumberFormatException, which readRecord catches along
        // with any other Throwable.
        return Integer.parseInt(elements[5]);
    }

    /**
     * The methods ending in Of let classes of this package, such as RmsInputStream, run the
     * private helpers on a given storage.
     */
    static byte[] readRecordOf(final RmsStorage storage, final int id, final boolean login,
            final boolean logout) throws ClientException {
        return storage.readRecordById(id, login, logout);
    }

    static void closeStoreOf(final RmsStorage storage, final String payload) throws ClientException {
        storage.closeStore(payload);
    }

    static String createEmptyRecordOf(final RmsStorage storage, final boolean open, final boolean close) throws ClientException {
        return storage.createEmptyRecord(open, close);
    }

    static void putResourcePartOf(final RmsStorage storage, final String record, final byte[] resourcePart, final int offset, final int length,
            final boolean open, final boolean close) throws ClientException {
        storage.appendResource(record, resourcePart, offset, length, open, close);

    }

    static int getRecordIdOf(final RmsStorage storage, final String recordUrl) throws IllegalAddressException, ClientException {
        return getRecordId(recordUrl);
    }

    static void openStoreOf(final RmsStorage storage, final String storeId) throws RecordStoreException {
        storage.openStore();

    }

    /**
     * The open and close flags let appendResource read without closing. Any Throwable, including
     * an OutOfMemoryError from getRecord, is logged and replaced by a ClientException that carries
     * only the URL.
     */
    private byte[] readRecord(final String url, final boolean open, final boolean close) throws ClientException {
        try {
            final int id = getRecordId(url);
            if (open) {
                openStore();
            }
            final byte[] bb2 = recordStore.getRecord(id);
            return bb2;
        } catch (final Throwable t) {
            logger.logWithThrowable("getResource err: " + url, t);
            throw new ClientException("failed: " + url);
        } finally {
            if (close) {
                closeStore("getResource1");
            }
        }
    }

    /**
     * Same as readRecord but with a known id, as used for block records.
     */
    private byte[] readRecordById(final int id, final boolean open, final boolean close) throws ClientException {
        try {
            if (open) {
                openStore();
            }
            final byte[] bb2 = recordStore.getRecord(id);
            return bb2;
        } catch (final Throwable t) {
            logger.logWithThrowable("getResource err:" + id, t);
            throw new ClientException("failed: " + id);
        } finally {
            if (close) {
                closeStore("getResource2");
            }
        }
    }
}

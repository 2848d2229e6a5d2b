/*
 * Keeps media either as files under rootPath or, when file IO is unavailable or not wanted,
 * through the JniClient helper, and inherits RMS record storage for everything else. isFileMode
 * picks the branch on each call, so openConnection, deleteResource, onEvent and deleteMediaFiles
 * follow the current configuration. createRecord turns a stream address into a local media path
 * under rootPath and picks the URL parser from the connection settings. Size and quota add
 * MbinManager's total to the RMS store size, and destroy clears both kinds of data.
 */
package com.talnoro.poc.client.storage;

import com.talnoro.poc.client.talnoro_jni.JniClient;
import com.talnoro.poc.client.talnoro_jni.JniStreamConnection;
import com.talnoro.poc.client.mbin.MbinManager;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.ResultListener;
import com.talnoro.poc.client.util.exceptions.ClientException;
import com.talnoro.poc.client.util.io.FileUtil;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public final class MediaStorage extends RmsStorage {

    /**
     * A preference only: isFileMode also needs DeviceConfiguration.hasFileConnection() to be true
     * before files are used.
     */
    private boolean useFileIo;

    public MediaStorage(final String storageId, final String rootData) throws com.talnoro.poc.client.util.exceptions.ClientException {
        this(storageId, rootData, true);
    }

    public MediaStorage(final String storageId, final String rootData, final boolean useFileIo) throws com.talnoro.poc.client.util.exceptions.ClientException {
        super(storageId, rootData);
        this.useFileIo = useFileIo;
    }

    /**
     * Counts both MbinManager's total and this store's RMS size, so getAvailableSpace measures
     * both against the same quota.
     */
    public final long getSize() throws ClientException {
        return MbinManager.getInstance().totalSize() + getRmsSize();
    }

    /**
     * maxSize only reaches the JNI connection; file mode ignores it.
     */
    public final StreamConnection openConnection(final String url, final int maxSize) throws IOException {
        checkUrl(url);
        return isFileMode() ? FileUtil.openFile(url) : new JniStreamConnection(url, maxSize);
    }

    public final void deleteResource(final String url) throws IOException {
        checkUrl(url);
        if (isFileMode()) {
            FileUtil.deleteFile(url);
        } else {
            // Request 5 (JniClient's deletePath) is the helper's delete. A negative status other
            // than -1 or -12 raises IOException. Those two values and any non-negative status pass.
            final int status = JniClient.deletePath(url);
            if (status < 0 && status != -1 && status != -12)
                throw new IOException("failed to delete " + url + " rc=" + status);
        }
    }

    /**
     * Lists rootPath through FileUtil in both modes, even when media goes through JniClient.
     */
    public final Enumeration listRecords() throws IOException {
        return FileUtil.listFiles(rootPath);
    }

    private boolean verifyStorage() throws IOException {
        return verifyMediaStorage(rootPath, isFileMode());
    }

    /**
     * Prepares rootPath as a directory in the current mode and reports to listener, which may be
     * null. SecurityException or IOException reports false with the exception text; success
     * reports true. Other runtime exceptions are not caught and skip the listener.
     */
    public final void onEvent(final ResultListener listener) {

        try {
            if (isFileMode()) {
                FileUtil.createDirectory(rootPath);
            } else {
                JniClient.createDirectory(rootPath);
            }
        } catch (final SecurityException t) {
            log.logWithThrowable("prepare for media failed (security)", t);
            if (listener != null) {
                listener.onResult(false, Logger.describeThrowable(t));
            }
            return;
        } catch (final IOException t) {
            log.logWithThrowable("prepare for media failed (IO)", t);
            if (listener != null) {
                listener.onResult(false, Logger.describeThrowable(t));
            }
            return;
        }

        if (listener != null) {
            listener.onResult(true, null);
        }
    }

    /**
     * Returns true once rootPath exists or was created. File mode creates it only when it is
     * absent, while JNI mode always asks the helper to create it. Any exception is logged and
     * gives false, so callers never see one.
     */
    public static boolean verifyMediaStorage(final String rootPath, final boolean fileMode) {

        boolean ok = false;
        try {
            if (fileMode) {
                if (!FileUtil.isDirectory(rootPath)) {
                    FileUtil.createDirectory(rootPath);
                }
                ok = true;
            } else {
                JniClient.createDirectory(rootPath);
                ok = true;
            }

        } catch (final Exception t) {
            log.logWithThrowable("verify media storage failed (" + rootPath + ")", t);
        }
        return ok;
    }

    public final long getAvailableSpace() throws ClientException {
        long currentSize = getSize();
        // binSize is a quota in megabytes: with binSize 10 and 2,000,000 bytes used, 10 * 1048576
        // - 2000000 = 8485760 bytes remain. The result goes negative once usage passes the quota.
        return Settings.getLong("binSize") * 1048576 - currentSize;
    }

    public final String createRecord(final String streamService) throws ClientException {

        if ((streamService.indexOf("http") == -1) && (streamService.indexOf("=") == -1) && (streamService.indexOf(":") == -1)) {
            return buildMediaPath(streamService);
        } else if (Settings.isQueryUrlConnection() && !Settings.getBoolean("btTunnel")) {
            return parseFileNameUrl(streamService);
        } else if (Settings.isPathUrlConnection() || Settings.isTunnelledConnection() || Settings.getBoolean("btTunnel")) {
            return parsePathUrl(streamService);
        } else {
            // Reached when no connection mode is set; the caller gets an unchecked exception.
            throw new IllegalStateException("Illegal connention & tunnelling settings - can't determine URL parsing method");
        }

    }

    /**
     * Evaluated on each call rather than cached; file mode needs both the device's file connection
     * support and useFileIo.
     */
    private boolean isFileMode() {
        DeviceConfiguration.getInstance();
        if (DeviceConfiguration.hasFileConnection() && useFileIo) {
            return true;
        } else {
            return false;
        }
    }

    private String buildMediaPath(final String streamService) {
        if (!rootPath.endsWith("/")) {
            return rootPath + "/" + streamService;
        } else {
            return rootPath + streamService;
        }
    }

    private String parseFileNameUrl(final String streamService) {
        String name = streamService;
        final String fName = "fileName=";
        // Takes the text after the first '=' at or after "fileName=", so "...?fileName=abc.3gp"
        // gives "abc.3gp". Without "fileName=", indexOf gives -1, which the outer indexOf treats
        // as 0, so the text after the first '=' is used.
        name = name.substring(name.indexOf("=", name.indexOf(fName)) + 1);
        // A clip id such as "abcdefg-123456-abcdefghi-123456789.3gp" keeps only what follows its
        // last '-', giving "Talnoro_Clip_123456789.3gp". Other names are kept as they are.
        if (MediaStorage.isClipId(name)) {
            String id = name.substring(name.lastIndexOf('-') + 1);
            name = "Talnoro_Clip_" + id;
        }

        return buildMediaPath(name);
    }

    private String parsePathUrl(final String url) {
        // With no '/' the url is returned as it is, not under rootPath; with a trailing '/' the
        // result is an empty string.
        final int i = url.lastIndexOf('/');
        if (i == -1) {
            return url;
        }
        if (i + 1 == url.length()) {
            return "";
        }
        final String name = url.substring(i + 1);
        // The id is what follows the last '-', as parseFileNameUrl takes it. For example
        // ".../x-12.3gp" gives "Talnoro_Clip_12.3gp"; a name with no '-' is kept whole.
        final String id = name.substring(name.lastIndexOf('-') + 1);
        return buildMediaPath("Talnoro_Clip_" + id);
    }

    /**
     * The part before the first '.' must be 34 characters, with '-' at positions 7, 14 and 24 and
     * only digits, lowercase letters or '-' elsewhere; "abcdefg-123456-abcdefghi-123456789"
     * passes.
     */
    private static boolean isClipId(final String name) {
        String streamService = name;
        // name should be without extension
        final int i = streamService.indexOf('.');
        if (i != -1) {
            streamService = streamService.substring(0, i);
        }
        if (streamService.length() != 34) {
            return false;

        }
        if ((streamService.charAt(7) != '-') || (streamService.charAt(14) != '-') || (streamService.charAt(24) != '-')) {
            return false;
        } else {
            for (int j = 0; j < streamService.length(); j++) {
                final char c = streamService.charAt(j);
                if (!Character.isDigit(c) && !Character.isLowerCase(c)) {
                    if (c != '-') {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * The order is: the RMS store goes first, then the "Talnoro_Clip_" files, then the root is
     * recreated or entered again. verifyStorage's result is ignored.
     */
    public final void destroy() throws IOException {
        super.destroy();
        deleteMediaFiles();
        verifyStorage();
    }

    private void deleteMediaFiles() throws IOException {
        if (isFileMode()) {
            // Only files whose names match the clip prefix are removed, so other files in rootPath
            // stay. The folder's URL ends in '/', which a profile's media path may lack.
            FileUtil.deleteMatching(buildMediaPath(""), false, "Talnoro_Clip_");
        } else {
            final int deleteStatus = JniClient.deletePath(rootPath);
            // Request 5 deletes the folder with its files; the status rule is the same as in
            // deleteResource.
            if (deleteStatus < 0 && deleteStatus != -1 && deleteStatus != -12)
                throw new IOException("failed to delete media folder");
        }
    }
}

/*
 * Wraps JSR-75 FileConnection work on file URLs: opening files with optional creation, size
 * queries, recursive directory creation, deletion by name prefix, existence and directory checks,
 * listing, and finding filesystem roots. The roots from FileSystemRegistry are kept in two shared
 * static fields, an array and a Hashtable used as a set. initRoots fills both, getRoots fills them
 * lazily, and loadRoots(false) refreshes only the array. Most helpers close their connection
 * before returning. openFile instead hands the open connection to the caller, who must close it.
 */
package com.talnoro.poc.client.util.io;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.UrlUtil;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.debug.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File-base Utility functions
 */
public final class FileUtil {

    private static Logger logger = Logger.getLogger("IO");

    /**
     * Opens the file for read/write and creates it as an empty file if it is missing.
     */
    public static FileConnection openFile(String url) throws IOException {
        return openFile(url, true);
    }

    public static FileConnection openFile(
            String url, boolean create) throws IOException {
        return openFileMode(url, create, Connector.READ_WRITE);
    }

    /**
     * If create is false and the target is missing, this throws IOException. Otherwise the caller
     * gets an open connection and owns it.
     */
    private static FileConnection openFileMode(
            String url, boolean create, int mode) throws IOException {
        FileConnection f = (FileConnection)Connector.open(url, mode);

        if (!f.exists()) {
            if (create) {
                f.create();
            } else {
                throw new IOException("no such file "+url);
            }
        }
        return f;
    }

    public static long fileSize(String url) throws IOException {
        url = UrlUtil.toFileUrl(url);
        FileConnection conn = openFile(url);
        long size = conn.fileSize();
        conn.close();
        return size;
    }

    /**
     * Opens the media directory read-only without creating it, so a missing directory throws
     * IOException. totalSize reports the capacity of the file system that holds it.
     */
    public static long getTotalSize() throws IOException {
        String path = Settings.getInstance().getMediaDir();
        FileConnection filecon = openFileMode(UrlUtil
                .toFileUrl(path), false, Connector.READ);
        long total = filecon.totalSize();
        filecon.close();
        return total;
    }

    public static String findMemoryCard() {
        String[] roots = getRoots();
        if (System.getProperty(
            "fileconn.dir.memorycard") != null) {
            String mcard = System.getProperty(
                        "fileconn.dir.memorycard");
            String mmc = UrlUtil.toNativePath(mcard);
            for (int l = 0; l < roots.length; l++) {
                // Each root has its forward slashes turned into backslashes and is compared,
                // ignoring case, with the native form of the memory-card property. The native path
                // is returned only when some root matches it.
                if (roots[l].replace('/', '\\').equalsIgnoreCase(mmc)) {
                    return mmc;
                }
            }
        } else if (System.getProperty("com.sonyericsson.java.platform") != null) {
            for (int l = 0; l < roots.length; l++) {
                // On this platform the memory card is taken to be the E: root, returned with
                // backslashes, so "E:/" becomes "E:\".
                if (roots[l].toLowerCase().equals("e:/")) {
                    return roots[l].replace('/', '\\');
                }
            }
        } else {
            //Siemens and others
            if (System.getProperty("IMEI") == null) {
                System.getProperty("com.siemens.IMEI");
            }
        }
        // Reached when no root matches, or when neither platform property is set.
        return null;
    }


    public static void mkdirs(String targetUrl)
        throws IOException, SecurityException {
        FileConnection fc = null;
        // Re-reads the roots on every call, including each recursive one, so the root check below
        // sees the current table.
        initRoots();
        try {
            if (rootTable.contains(stripFileScheme(targetUrl))) {
                return;
            }

            fc = (FileConnection)Connector.open(targetUrl, Connector.READ_WRITE);

            // An existing directory is left as is. An existing plain file at the same path is an
            // error.
            if (fc.exists()) {
                if (!fc.isDirectory()) {
                    String msg = "can't create directory - path exists and points to a file";
                    logger.warn(msg);
                    throw new IOException(msg);
                }
            } else {
                // The probe connection is closed before recursing, and a fresh one is opened
                // afterwards for mkdir.
                fc.close();
                String url = targetUrl;
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                // lastIndexOf('/') + 1 keeps the parent's trailing slash, so the recursive call
                // gets a directory URL.
                String parent = url.substring(0, url.lastIndexOf('/') + 1);

                mkdirs(parent);

                fc = (FileConnection)Connector.open(targetUrl, Connector.READ_WRITE);
                fc.mkdir();
            }
        } finally {
            if (fc != null) fc.close();
        }
    }

    public static String toDirectoryUrl(String url) {
        if (!url.endsWith("/")) url = url + '/';
        return UrlUtil.toFileUrl(url);
    }

    private static String stripFileScheme(String url) {
        String lc = url.toLowerCase();
        if (lc.startsWith("file:///")) return 
                           url.substring("file:///".length());
        if (lc.startsWith("file://")) return 
                            url.substring("file://".length());
        throw new IllegalArgumentException("illegal url: "+url);
    }

    public static Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }
    private static String[] roots;
    private static Hashtable rootTable;

    /**
     * With cached true this defers to getRoots. With false it re-enumerates into the roots array
     * but leaves rootTable unchanged.
     */
    private static String[] loadRoots(boolean cached) {
        if (cached) return getRoots();

        Enumeration rts = FileSystemRegistry.listRoots();

        Vector vr = new Vector();
        while (rts.hasMoreElements()) {
            vr.addElement(rts.nextElement());
        }

        roots = new String[vr.size()];
        vr.copyInto(roots);
        return roots;
    }

    public static String[] getRoots() {
        if (roots != null) {
            return roots;
        }

        initRoots();
        return roots;
    }

    /**
     * Returns the first cached root whose file URL is a prefix of url, or null if none is.
     */
    public static String findRoot(String url) {
        String[] roots = loadRoots(true);

        for (int l = 0; l < roots.length; l++) {
            String rt = UrlUtil.toFileUrl(roots[l]);
            if (url.startsWith(rt)) return rt;
        }

        return null;
    }

    /**
     * rootTable maps each root to itself, so mkdirs can test membership with contains.
     */
    private static void initRoots() {
        rootTable = new Hashtable();
        Enumeration rts = FileSystemRegistry.listRoots();

        Vector vr = new Vector();
        while (rts.hasMoreElements()) {
            Object rt = rts.nextElement();
            vr.addElement(rt);
            rootTable.put(rt, rt);
        }

        roots = new String[vr.size()];
        vr.copyInto(roots);
    }

    public static void deleteFile(String url) throws IOException {
        FileConnection file = FileUtil.openFile(url, false);
        file.delete();
        file.close();
    }

    /**
     * recursively deletes any files with URL with the specified prefix
     * in a directory.
     * @param url full URL of the directory
     * @param includeDirectory if set to true, the directory itself is deleted
     * as well when its name starts with the prefix.
     * @param prefix filename prefix to filter the files/dirs by
     */
    public static void deleteWithPrefix(String url,
                                        boolean includeDirectory, String prefix)
        throws IOException {

        FileConnection f = null;

        try {
            f = (FileConnection)Connector.open(url, Connector.READ_WRITE);

            if (!f.exists()) {
                return;
            }

            if (!f.isDirectory()) {
                throw new IOException("target is not a directory "+url);
            }

            // The names are relative to the directory, and hidden entries are included, so url
            // must end with '/' for the concatenation below to form a valid child URL.
            Enumeration fit = f.list("*", true);
            while (fit.hasMoreElements()) {
                String subUrl = (String)fit.nextElement();

                // Only entries whose names start with the prefix are touched. Subdirectories
                // without the prefix are not entered at all.
                if (!subUrl.startsWith(prefix)) continue;

                FileConnection subFile = null;
                try {
                    subUrl = url+subUrl;
                    subFile = FileUtil.openFile(subUrl, false);

                    if (subFile.isDirectory()) {
                        // A matching subdirectory is emptied first and then removed, because
                        // includeDirectory is true and its name already starts with the prefix.
                        deleteWithPrefix(
                             subFile.getURL(), true, prefix);
                    } else {
                        subFile.delete();
                    }
                } catch (IOException e) {
                    // A failure on one entry is logged and the loop moves on to the rest.
                    logger.error("delete err:"+url, e);
                } finally {
                    if (subFile != null) {
                        subFile.close();
                    }
                }
            }

            // The directory can only be deleted after its contents, which is why this comes last.
            if (includeDirectory &&
                f.getName().startsWith(prefix)) {
                f.delete();
            }
        } finally {
            if (f != null) f.close();
        }
    }

    public static boolean exists(String url) throws IOException {
        FileConnection f = null;
        try {
            f = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            return f.exists();
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

    public static boolean isDirectory(String url) throws IOException {
        FileConnection f = null;
        try {
            f = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            // A missing path reports false rather than throwing.
            return f.exists() && f.isDirectory();
        } finally {
            if (f != null) f.close();
        }
    }

    public static Enumeration listDirectory(String url)
        throws IOException {
        FileConnection f = null;

        try {
            f = openFileMode(url, false, Connector.READ);

            if (!f.isDirectory()) {
                String msg = "target is not a dirctory "+url;
                logger.warn(msg);
                throw new IOException(msg);
            }

            return f.list("*", true);
        } finally {
            if (f != null) f.close();
        }

    }


    /**
     * When feature key 27 is mapped, listing the first root forces the platform's file-access
     * check. Otherwise the root array is just reloaded. The result is true only if the whole call
     * took under 750 ms, so a run of 900 ms yields false.
     */
    public static boolean checkFileAccess() {
        long start = System.currentTimeMillis();
        if (DeviceConfiguration.isKeyMapped(DeviceProfile
                 .featureKey27)) {
            // list the first root to trigger the file access permission check

            Enumeration roots = listRoots();
            String root = (String)roots.nextElement();

            try {
                FileUtil.listDirectory(FileUtil.toDirectoryUrl(root));
            } catch (IOException e) {
                logger.warn("check permissions failed");
            }
        } else {
            loadRoots(false);
        }

        long finish = System.currentTimeMillis();
        long elapsed = finish-start;

        return elapsed < 750;
    }

}

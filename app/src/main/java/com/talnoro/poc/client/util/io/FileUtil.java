/*
 * Wraps JSR-75 FileConnection access: opening or creating files, reading sizes, listing and
 * deleting directory contents, creating nested directories and locating the memory card root.
 * Roots reported by FileSystemRegistry are cached in two static fields: rootCache as an array and
 * rootSet as a lookup table, which loadRoots rebuilds together. getRoots fills the cache on first
 * use, while rootsOrCached(false) refreshes only the array. Methods that open a connection close
 * it themselves, except openFile and openFileOrCreate, which return it for the caller to close.
 */
package com.talnoro.poc.client.util.io;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.GeneralUtils;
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
 * Utility class which hides quite a bit of detail about JSR75.
 */
public final class FileUtil {
    private static Logger log = Logger.getLogger("IO");

    /**
     * Null until getRoots, loadRoots or rootsOrCached(false) fills it; after that getRoots returns
     * it without refreshing.
     */
    private static String[] rootCache;
    /**
     * Maps each root name to itself; createDirectory checks its values to stop recursing at a
     * root.
     */
    private static Hashtable rootSet;

    /**
     * Creates the file when it is missing, so a missing file is never reported here; the caller
     * closes the returned connection.
     */
    public static FileConnection openFile(String fileUrl) throws IOException {
        return openFileOrCreate(fileUrl, true);
    }

    /**
     * @return new FileConnection
     */
    public static FileConnection openFileOrCreate(String fileUrl, boolean create) throws IOException {
        return openConnection(fileUrl, create, Connector.READ_WRITE);
    }

    /**
     * @return new FileConnection
     */
    private static FileConnection openConnection(String fileUrl, boolean create, int mode) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(fileUrl, mode);
        // When create is false, a missing file becomes an IOException instead of being created.
        if (!fc.exists()) {
            if (create)
                fc.create();
            else
                throw new IOException("no such file " + fileUrl);
        }

        return fc;
    }

    public static long availableSize(String rootPath) throws IOException {
        String rootUrl = GeneralUtils.toFileUrl(rootPath);
        FileConnection fc = openFile(rootUrl);
        long size = fc.availableSize();
        fc.close();
        return size;
    }

    public static long totalSize() throws IOException {
        String root = Settings.getInstance().getMediaDir();
        String rootUrl = GeneralUtils.toFileUrl(root);
        // Opened read-only with creation off, so a missing media directory throws IOException
        // instead of being created.
        FileConnection fc = openConnection(rootUrl, false, Connector.READ);
        long size = fc.totalSize();
        fc.close();
        return size;
    }

    /**
     * @return the memory card root, or null if none is found
     */
    public static String findMemoryCardRoot() {
        String[] roots = FileUtil.getRoots();

        // When the device names a memory card directory, only that answer counts: it is returned
        // if it matches a root and null is returned otherwise, and the later checks are not tried.
        String cardRoot = System.getProperty("fileconn.dir.memorycard");
        if (cardRoot != null) {
            String cardPath = GeneralUtils.toFilePath(cardRoot);
            for (int i = 0; i < roots.length; i++) {
                // Each root has its forward slashes turned into backslashes and is compared with
                // cardPath ignoring case; cardPath is the value returned.
                if (roots[i].replace('/', '\\').equalsIgnoreCase(cardPath))
                    return cardPath;
            }
            return null;
        }

        // Next, when this platform property is set, a root named e:/ in any case is taken as the
        // card and returned with backslashes.
        String platform = System.getProperty("com.sonyericsson.java.platform");
        if (platform != null) {
            for (int i = 0; i < roots.length; i++) {
                if (roots[i].toLowerCase().equals("e:/"))
                    return roots[i].replace('/', '\\');
            }
            return null;
        }

        String imei = System.getProperty("IMEI");
        if (imei == null) {
            imei = System.getProperty("com.siemens.IMEI");
        }

        // A device that sets neither property gets null.
        return null;
    }

    /**
     * Creates directory at the given path. If intermediate directories do not exist
     * they are also created. Pass in a file URL.
     */
    public static void createDirectory(String dirPath) throws IOException, SecurityException {
        FileConnection connection = null;

        // Roots are reloaded on every call, so the root check below sees the current file systems;
        // that check is also where the recursion stops.
        loadRoots();

        try { // just for safety
            if (rootSet.contains(stripFilePrefix(dirPath))) {
                return; // roots always exist
            }

            connection = (FileConnection) Connector.open(dirPath, Connector.READ_WRITE);

            if (!connection.exists()) {
                // Closed before recursing, so only one connection per level stays open; the path
                // is opened again afterwards for mkdir.
                connection.close();

                int lastSlash;
                String parent = dirPath;

                if (parent.endsWith("/")) {
                    parent = parent.substring(0, parent.length() - 1);
                }
                lastSlash = parent.lastIndexOf('/');
                parent = parent.substring(0, lastSlash + 1);
                // Recursing before mkdir creates the ancestors from the top down; the recursion
                // ends at a parent that already exists or whose stripped form is a root.
                createDirectory(parent);

                connection = (FileConnection) Connector.open(dirPath, Connector.READ_WRITE);
                connection.mkdir();
            } else if (!connection.isDirectory()) {
                log.log("can't create directory - path exists and points to a file");
                throw new IOException("can't create directory - path exists and points to a file");
            }
        } finally {
            if (connection != null)
                connection.close();
        }

    }

    public static String toDirectoryUrl(String dir) {
        // Adds the trailing slash that JSR-75 directory URLs end with before the path is
        // converted.
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        return GeneralUtils.toFileUrl(dir);
    }

    /**
     * Strips the "file:///" or "file://" prefix from a URL.
     */
    private static String stripFilePrefix(String dirPath) {
        String norm = dirPath.toLowerCase();

        if (norm.startsWith("file:///")) {
            return dirPath.substring("file:///".length());

        } else if (norm.startsWith("file://"))
        {
            return dirPath.substring("file://".length());
        }

        throw new IllegalArgumentException("illegal url: " + dirPath);
    }


    public static Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }

    /**
     * With cache true this returns getRoots, which may be stale; with false it lists the registry
     * again and replaces rootCache, but leaves rootSet as it is.
     */
    private static String[] rootsOrCached(boolean cache) {
        if (cache)
            return getRoots();

        Enumeration e = FileSystemRegistry.listRoots();
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());

        rootCache = new String[v.size()];
        v.copyInto(rootCache);
        return rootCache;
    }

    public static String[] getRoots() {
        if (rootCache != null)
            return rootCache;

        loadRoots();

        return rootCache;
    }

    /**
     * @return the file URL of the root containing path, or null if none matches
     */
    public static String rootOf(String path) {
        // Uses the cached roots, so a root added after caching is not matched until the cache is
        // refreshed.
        String[] roots = FileUtil.rootsOrCached(true);
        for (int i = 0; i < roots.length; i++) {
            String root = GeneralUtils.toFileUrl(roots[i]);
            // A plain, case-sensitive prefix match on the URL form; the first matching root in
            // registry order wins.
            if (path.startsWith(root))
                return root;
        }
        return null;
    }

    /**
     * Reloads the root cache and the root lookup table from the file system registry.
     */
    private static void loadRoots() {
        rootSet = new Hashtable();
        Enumeration e = FileSystemRegistry.listRoots();

        Vector v = new Vector();

        while (e.hasMoreElements()) {
            Object root = e.nextElement();
            v.addElement(root);
            rootSet.put(root, root);
        }

        rootCache = new String[v.size()];
        v.copyInto(rootCache);
    }


    public static void deleteFile(String fileUrl) throws IOException {
        // Creation is off, so a missing file throws IOException.
        FileConnection fc = openFileOrCreate(fileUrl, false);
        fc.delete();
        fc.close();
    }

    /*
     * If target is a file, and startsWith(prepend) then delete it.
     * If target is a directory, recurse. Non matching files are left.
     * If isDir is set, the target itself is deleted when its name startsWith(prepend).
    */
    public static void deleteMatching(String target, boolean isDir, String prepend) throws IOException {
        Enumeration dirListing;
        FileConnection fc = null;
        try {
            // A missing target returns silently, while an existing non-directory throws.
            fc = (FileConnection) Connector.open(target, Connector.READ_WRITE);
            if (!fc.exists()) {
                return;
            }
            if (!fc.isDirectory()) {
                throw new IOException("target is not a directory " + target);
            }
            // Hidden entries are listed too; target is expected to end with a slash, so that
            // target + file is the child URL.
            dirListing = fc.list("*", true);
            while (dirListing.hasMoreElements()) {
                String file = (String) dirListing.nextElement();
                // Only entries whose names start with prepend are touched.
                if (file.startsWith(prepend)) {
                    FileConnection child = null;
                    try {
                        child = FileUtil.openFileOrCreate(target + file, false);
                        if (child.isDirectory()) {
                            // A matching subdirectory recurses with isDir true, so its matching
                            // contents are deleted and then the subdirectory itself, since its
                            // name also starts with prepend.
                            deleteMatching(child.getURL(), true, prepend);
                        } else {
                            child.delete();
                        }
                    } catch (IOException e) {
                        log.logWithThrowable("delete err:" + target, e);
                    } finally {
                        if (child != null)
                            child.close();
                    }
                }
            }
            // With isDir false, the target directory itself is kept even if its name matches.
            if (isDir) {
                if (fc.getName().startsWith(prepend)) {
                    fc.delete();
                }
            }
        } finally {
            if (fc != null)
                fc.close();
        }
    }

    public static boolean exists(String dirPath) throws IOException {
        FileConnection connection = null;

        try {// just for safety
            connection = (FileConnection) Connector.open(dirPath, Connector.READ_WRITE);
            // Opening a connection creates nothing; only exists is queried before the finally
            // block closes it.
            return connection.exists();
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    public static boolean isDirectory(String path) throws IOException {
        FileConnection connection = null;

        try {// just for safety
            connection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            // A missing path gives false instead of an exception.
            return connection.exists() && connection.isDirectory();
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    public static Enumeration listFiles(String dirPath) throws IOException {
        FileConnection connection = null;
        try {
            // With creation off, a missing directory throws IOException from openConnection.
            connection = openConnection(dirPath, false, Connector.READ);
            if (!connection.isDirectory()) {
                log.log("target is not a dirctory " + dirPath);
                throw new IOException("target is not a dirctory " + dirPath);
            }
            return connection.list("*", true);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Touches the file system (listing the first root if configured, else reloading roots).
     *
     * @return true if this took less than 750 ms
     */
    public static boolean checkPermissions() {
        long start = System.currentTimeMillis();
        if (DeviceConfiguration.isKeyMapped(DeviceProfile.CHECK_PERMISSIONS)) {
            Enumeration roots = FileSystemRegistry.listRoots();
            // Only the first root the registry lists is probed.
            String firstRoot = (String) roots.nextElement();
            try {
                // go and check the files list
                listFiles(toDirectoryUrl(firstRoot));
            } catch (IOException ioX) {
                log.log("check permissions failed");
                // failure case
            }
        } else {
            // When the key is not mapped, refreshing the root array serves as the probe.
            rootsOrCached(false);
        }
        // Elapsed time decides the result, not success: a listing that failed and was logged still
        // returns true if it was fast.
        long elapsed = System.currentTimeMillis() - start;
        return elapsed < 750;
    }

}

/*
 * Holds the client's settings as a table of string keys and string values in one shared instance,
 * which initialize must create before any static accessor runs. Defaults are laid down in layers:
 * built-in values, then the MIDlet's application properties, then four flags from the device
 * profile. configureStorage adds the media directory and storage bin size, fromXml merges stored
 * values back in, and toXml with save writes them out. Every change sets a static dirty flag so
 * save writes only when something changed.
 */
package com.talnoro.poc.client.settings;

import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.io.FileUtil;
import com.talnoro.poc.client.util.xml.XmlParser;

import org.kxml2.io.KXmlParser;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.midlet.MIDlet;

import org.xmlpull.v1.XmlPullParserException;

public final class Settings {
    /**
     * Keys and values are both strings; putValue turns a null value into an empty string because a
     * Hashtable cannot hold null.
     */
    private Hashtable values;
    private MIDlet midlet;

    private static Settings instance = null;
    /**
     * Static, so it is shared by all callers; set by every change and cleared only when save
     * finishes writing.
     */
    private static boolean dirty = false;

    /**
     * With a null midlet no defaults are loaded, since readAppProperties needs it, so the table
     * stays empty until fromXml or putValue fill it.
     */
    private Settings(MIDlet midlet) {
        this.midlet = midlet;

        values = new Hashtable(32);

        if (null != midlet) {
            loadDefaults();
        } else {
            System.out.println("warning: settings initialized without a midlet context...");
        }
    }

    /**
     * Throws rather than creating, since a Settings needs the MIDlet that only initialize
     * receives; every static property accessor below goes through here.
     */
    public static Settings getInstance() {
        if (null == instance) {
            throw new NullPointerException("settings were never initialized");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return (instance != null);
    }

    /**
     * Reapplies defaults over the existing table: keys that have a default are overwritten, while
     * keys without one, such as mediaDir, binSize, monDatTrans and curMonth, keep their values.
     */
    public final void reset() {
        loadDefaults();
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their midlet
     * argument.
     */
    public static Settings initialize(final MIDlet midlet) {
        if (null == instance) {
            instance = new Settings(midlet);
        }

        return instance;
    }

    /**
     * Sets mediaDir and binSize. The media directory is the relative path videos/mediaapp/,
     * prefixed with the memory card root when one is found; a video path from the device's key
     * profile replaces it last, after binSize was already measured from the earlier directory.
     */
    public final void configureStorage() {
        String mediaDirectory = "videos/mediaapp/";

        String rootDir = FileUtil.findMemoryCardRoot();
        if (rootDir != null) {
            mediaDirectory = rootDir + "videos/mediaapp/";
        }

        putValue("mediaDir", mediaDirectory);

        // determine the storage bin size in MB; 80% of the size reported for
        // the media directory, with a maximum of 2000
        long binSize = Long.parseLong("50");
        // Stays at 50 MB when no root URL is found or a failure other than SecurityException
        // occurs before the size is read. Example: 1,000,000,000 bytes available gives 800,000,000
        // after the 80% cut, then 800,000,000 / 1,048,576 = 762 MB; anything above 2000 MB is
        // capped at 2000.
        try {
            // getMediaDir reads back the mediaDir just stored, so this must come after the
            // putValue above.
            String dir = getMediaDir();
            dir = GeneralUtils.toFileUrl(dir);
            String url = FileUtil.rootOf(dir);
            if (null != url) {
                binSize = FileUtil.availableSize(url);
                binSize = (long) (binSize * 0.8);
                binSize = binSize / (1024 * 1024);
                if (binSize > 2000L) {
                    binSize = 2000L;
                }
            }
        } catch (final SecurityException e) {
            // A SecurityException is passed on to the caller instead of falling back to the
            // default size.
            throw(e);
        } catch (final Throwable ignored) {
            // swallow any other exceptions
        }

        putValue("binSize", String.valueOf(binSize));

        String path;
        if ((path = (String)DeviceConfiguration.getInstance()
                .getKeyProfile()
                .getValue(DeviceProfile.KEY_VIDEO_PATH)) != null) {
            putValue("mediaDir", path);
        }

        setDirty(true);
    }

    /**
     * Order matters: hard-coded values first, then readAppProperties overrides them with any
     * MIDlet properties, then applyConfigFlags overrides four flags from the device profile, so
     * the profile wins for those keys.
     */
    private void loadDefaults() {
        ////////////////////////////////////////////////////////////////////////
        // RPC
        ////////////////////////////////////////////////////////////////////////
        values.put("serviceHost", "www.media-service.example");
        values.put("servicePort", "80");
        values.put("srvProt", "http");
        values.put("srvPath", "//rest/controller");
        values.put("peerHost", "localhost");
        values.put("peerPort", "80");

        values.put("synch", "false");
        values.put("connection", "Over the air");
        // no Bluetooth setup for the default connection
        values.put("skipBTSetup", "true");
        // no desktop paired over Bluetooth yet
        values.put("btDeskPair", "Unknown");
        // requests are not tunnelled unless set
        values.put("btTunnel", "false");

        // the maximum download item size
        values.put("mxDLItemSz", "100");
        // the maximum download item age
        values.put("mxDLItemAg", "999");
        // maximum device local item age
        values.put("mxLocItemAg", "3");

        values.put("userId", "Unknown");
        values.put("deviceName", "Unknown");
        values.put("devMode", "false");
        // whether or not to use multi-block streams
        values.put("multiblkStrms", "true");

        ////////////////////////////////////////////////////////////////////////
        // GENERAL SETTINGS
        ////////////////////////////////////////////////////////////////////////
        values.put("debug", "false");
        values.put("installerUrl", "Unknown");
        values.put("logMode", "rms");
        values.put("immediateCommit", "true");

        values.put("scaleVideo", "false");

        // automatic deletion of expired items
        values.put("autoDelItems", "false");

        values.put("showThumbnails", "true");

        // playback and sound options of the settings screen; off until chosen there
        values.put("killWrn", "false");
        values.put("delaySyncOnPlayback", "false");
        values.put("sound", "false");

        // verify storage
        values.put("verifyStorage", "false");

        // next access time for synch
        values.put("syncTe", "23:00:00");
        values.put("synchPollInterval", "24");

        values.put("syncPollIntEdit", "false");
        // monthly data transfer limit
        values.put("monDatTransLimit", "1000");

        values.put("syncPB", "15");

        values.put("buildNumber", "Unknown");

        // the client build version
        values.put("version", "Unknown");

        // the current client step in the setup wizard
        values.put("sWizStep", "0");
        // show media items during the setup wizard
        values.put("sWizShowMedia", "false");

        // registration method; may be overridden by an app property
        values.put("registration", "WebSite");

        readAppProperties();
        applyConfigFlags();

        // monDatTrans and curMonth are set only when absent, so a reset keeps the running monthly
        // transfer count and its month.
        if (values.get("monDatTrans") == null) {
            values.put("monDatTrans", "0");
        }

        if (values.get("curMonth") == null) {
            // Calendar.MONTH is zero-based, so January is stored as "0" and December as "11".
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            values.put("curMonth", String.valueOf(c.get(Calendar.MONTH)));
        }

        setDirty(true);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Configure application with config flags - used during initialization
    ////////////////////////////////////////////////////////////////////////////
    public final void applyConfigFlags() {
        DeviceProfile configuration =
                DeviceConfiguration.getInstance().getKeyProfile();
        // Each flag is written as "true" or "false" so getBoolean and isSet read it like other
        // settings; a key the profile does not enable becomes "false", replacing the default, even
        // showThumbnails whose default is "true".
        putValue("scaleVideo", (configuration
                .isEnabled(DeviceProfile.KEY_SCALE_VIDEO) ? "true" : "false"));
        putValue("verifyStorage", (configuration
                .isEnabled(DeviceProfile.KEY_VERIFY_STORAGE) ? "true" : "false"));
        putValue("immediateCommit", (configuration
                .isEnabled(DeviceProfile.KEY_IMMEDIATE_COMMIT) ? "true" : "false"));
        putValue("showThumbnails", (configuration
                .isEnabled(DeviceProfile.KEY_SHOW_THUMBNAILS) ? "true" : "false"));
    }

    ////////////////////////////////////////////////////////////////////////////
    // Read custom application properties to configure the client.
    ////////////////////////////////////////////////////////////////////////////
    private void readAppProperties() {
        // Each property present in the MIDlet's descriptor or manifest overrides its default; an
        // absent property leaves the current value in place, except for the two always rewritten
        // below.
        String dbg = midlet.getAppProperty("debug");
        if (null != dbg) {
            putValue("debug", dbg);
        }

        String iu = midlet.getAppProperty("installerUrl");
        if (null != iu) {
            putValue("installerUrl", iu);
        }

        String dm = midlet.getAppProperty("devMode");
        if (null != dm) {
            putValue("devMode", dm);
        }

        String ui = midlet.getAppProperty("userId");
        if (null != ui) {
            putValue("userId", ui);
        }

        String dn = midlet.getAppProperty("deviceName");
        if (null != dn) {
            putValue("deviceName", dn);
        }

        // deviceConfig and jniUrl have no default, so these keys exist only when the property is
        // given.
        String dconf = midlet.getAppProperty("deviceConfig");
        if (null != dconf) {
            putValue("deviceConfig", dconf);
        }

        String ccn = midlet.getAppProperty("connection");
        if (null != ccn) {
            putValue("connection", ccn);
        }

        String lm = midlet.getAppProperty("logMode");
        if (null != lm) {
            putValue("logMode", lm);
        }

        // sync poll interval custom property
        String splint = midlet.getAppProperty("synchPollInterval");
        // Unlike the others, these two are always rewritten: an absent property resets them to
        // "24" and "1000" even when another value was stored.
        if (null != splint) {
            putValue("synchPollInterval", splint);
        } else {
            putValue("synchPollInterval", "24");
        }

        String lim = midlet.getAppProperty("monDatTransLimit");
        if (null != lim) {
            putValue("monDatTransLimit", lim);
        } else {
            putValue("monDatTransLimit", "1000");
        }

        // client build number
        String bn = midlet.getAppProperty("buildNumber");
        if (null != bn) {
            putValue("buildNumber", bn);
        }

        // client version
        String vers = midlet.getAppProperty("version");
        if (null != vers) {
            putValue("version", vers);
        }

        // service host address
        String sh = midlet.getAppProperty("serviceHost");
        if (null != sh) {
            putValue("serviceHost", sh);
        }

        // service port
        String sp = midlet.getAppProperty("servicePort");
        if (null != sp) {
            putValue("servicePort", sp);
        }

        String reg = midlet.getAppProperty("registration");
        if (null != reg) {
            putValue("registration", reg);
        }

        // the native helper's address (JniClient)
        String jni = midlet.getAppProperty("jniUrl");
        if (null != jni) {
            putValue("jniUrl", jni);
        }
    }

    /**
     * Needs mediaDir to be set, by configureStorage, setMediaDir or fromXml, since getValue
     * returns null otherwise. A file: URL is turned into a plain path, and on devices whose
     * profile maps forward slashes every backslash becomes '/'.
     */
    public final String getMediaDir() {
        String mdir = getValue("mediaDir");
        if (mdir.startsWith("file:/")) {
            mdir = GeneralUtils.toFilePath(mdir);
        }
        if (DeviceConfiguration.isKeyMapped(DeviceProfile.KEY_FORWARD_SLASHES)) {
            mdir = mdir.replace('\\', '/');
        }
        return mdir;
    }

    /**
     * Static, so it goes through getInstance and needs initialize to have run; the path
     * conversions happen when getMediaDir reads the value, not here.
     */
    public static void setMediaDir(final String value) {
        setProperty("mediaDir", value);
    }

    /**
     * Same as getMediaDir().
     */
    public final String getMediaPath() {
        return getMediaDir();
    }

    /**
     * A value of the form systemProperty:key$suffix is resolved at read time: the text after the
     * 15-character prefix is split at the first '$' past its first character. Example:
     * systemProperty:a.b$x/ returns System.getProperty("a.b") followed by x/; without '$' the
     * whole remainder is the property key and nothing is appended.
     */
    public final String getValue(final String key) {
        String value = (String)values.get(key);
        if (value != null && value.startsWith("systemProperty:")) {
            String propKey = value.substring(15);
            String propValue = "";
            int propIdx = propKey.indexOf('$');
            if (propIdx > 0) {
                propValue = propKey.substring(propIdx + 1);
                propKey = propKey.substring(0, propIdx);
            }
            return System.getProperty(propKey) + propValue;
        }

        return value;
    }

    /**
     * Returns the previous value, or null for a new key; marks the settings dirty even when the
     * value is unchanged.
     */
    public final String putValue(final String key,
                          final String value) {
        String v = value;
        if (null == v) {
            v = "";
        }
        String result = (String)values.put(key, v);
        setDirty(true);
        return result;
    }

    /**
     * Only an actual removal marks the settings dirty; removing an absent key returns null and
     * changes nothing.
     */
    private String removeValue(final String key) {
        String result = (String)values.remove(key);
        if (null != result) {
            setDirty(true);
        }
        return result;
    }


    /**
     * Writes each entry as a self-closing set element with name and value attributes, with no root
     * element and no whitespace between elements, in the Hashtable's unspecified order; fromXml
     * reads this shape back.
     */
    public final String toXml() {
        final StringBuffer buffer = new StringBuffer();

        String key;
        String value;

        Enumeration e = values.keys();

        while (e.hasMoreElements()) {

            key = (String)e.nextElement();
            value = (String)values.get(key);

            buffer.append('<').append("set");
            buffer.append(' ').append("name");
            buffer.append("='").append(escapeXml(key));
            buffer.append('\'');
            buffer.append(' ').append("value");
            buffer.append("='").append(escapeXml(value));
            buffer.append('\'');
            buffer.append("/>");
        }

        return buffer.toString();
    }

    // escapes the characters that would break a quoted xml attribute
    private static String escapeXml(final String text) {
        // Escaping both quote characters keeps the text intact whichever quote encloses the
        // attribute; for example a&'b becomes a&amp;&apos;b.
        if (text == null) {
            return null;
        }
        final StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Merges stored entries into the current table: keys in the XML overwrite, others keep their
     * value. It expects the parser on the first set start tag, and each set must close right after
     * its start tag; the loop stops at the first event after an end tag that is not another set
     * start, so whitespace between elements ends reading.
     */
    public final void fromXml(final String xmlString)
            throws IOException, XmlPullParserException {

        // set up the xml processor
        final KXmlParser parser = XmlParser.parse(xmlString);

        do {
            parser.require(KXmlParser.START_TAG, "",
                    "set");

            final String name =
                    parser.getAttributeValue("", "name");
            final String value =
                    parser.getAttributeValue("", "value");

            parser.next();
            parser.require(KXmlParser.END_TAG, "",
                    "set");

            values.put(name, value);

        } while ((parser.next() == KXmlParser.START_TAG));

        setDirty(true);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Use the methods below to query specific properties
    ////////////////////////////////////////////////////////////////////////////

    public static boolean isSet(final String key) {
        // A key counts as set when its value is anything but "Unknown" or "false": "true", "0" and
        // even the empty string count, while a missing key does not.
        String value;
        if ((value = getProperty(key)) != null
                && !value.equals("Unknown")
                && !value.equals("false")) {
            return true;
        }
        return false;
    }

    /**
     * Same as isSet(key).
     */
    public static boolean isEnabled(final String key) {
        return isSet(key);
    }

    /**
     * Exact, case-sensitive comparison; a missing key gives false.
     */
    private static boolean hasValue(final String key,
                                    final String required) {
        String value;
        if ((value = getProperty(key)) != null && value.equals(required)) {
            return true;
        }
        return false;
    }

    public static String setProperty(final String key,
                                     final String value) {
        return getInstance().putValue(key, value);
    }


    public static String removeProperty(final String key) {
        return getInstance().removeValue(key);
    }

    public static String getProperty(final String key) {
        return getInstance().getValue(key);
    }

    /**
     * Same as getProperty(key).
     */
    public static String getString(final String key) {
        return getProperty(key);
    }

    /**
     * Same as setProperty(key, value).
     */
    public static String setString(final String key,
                                   final String value) {
        return setProperty(key, value);
    }

    /**
     * Throws NoSuchElementException for a missing key and NumberFormatException from
     * Integer.parseInt when the value is not a decimal integer, such as an empty string.
     */
    public static int getInt(final String key) {
        String value = getInstance().getValue(key);
        if (value != null) {
            return Integer.parseInt(value);
        } else {
            throw new NoSuchElementException("no such property " + key);
        }
    }

    /**
     * Only the exact string "true" gives true, so "TRUE" or "1" give false; a missing key throws
     * instead of returning false.
     */
    public static boolean getBoolean(final String key) {
        String value = getInstance().getValue(key);
        if (value != null) {
            return value.equals("true");
        } else {
            throw new NoSuchElementException("no such property " + key);
        }
    }

    /**
     * Same failure rules as getInt, parsed with Long.parseLong.
     */
    public static long getLong(final String key) {
        String value = getInstance().getValue(key);
        if (value != null) {
            return Long.parseLong(value);
        } else {
            throw new NoSuchElementException("no such property " + key);
        }
    }

    /**
     * Determine whether this device is configured to connect over the air.
     * @return boolean true in case the device connects over the air,
     * false otherwise
     */
    public static boolean isOverTheAir() {
        // Compares against the exact connection text, so a descriptor value with other spelling or
        // case matches none of the three connection checks.
        return hasValue("connection", "Over the air");
    }

    /**
     * Determine whether this device connects through the desktop peer.
     * @return boolean true for the connection "Remote Desktop"
     */
    public static boolean isRemoteDesktop() {
        return hasValue("connection", "Remote Desktop");
    }

    /**
     * Determine whether this device connects over Bluetooth.
     * @return boolean true for the connection "Bluetooth"
     */
    public static boolean isBluetooth() {
        return hasValue("connection", "Bluetooth");
    }

    /**
     * The peer address is negotiated through the server for the Remote Desktop connection.
     */
    public static boolean isPeerNegotiationEnabled() {
        return isRemoteDesktop();
    }

    /**
     * Over the air, media urls name the file in a "fileName=" query parameter.
     */
    public static boolean isQueryUrlConnection() {
        return isOverTheAir();
    }

    /**
     * Through the desktop peer, media urls end in the file's path.
     */
    public static boolean isPathUrlConnection() {
        return isRemoteDesktop();
    }

    /**
     * Over Bluetooth every request is tunnelled through the desktop.
     */
    public static boolean isTunnelledConnection() {
        return isBluetooth();
    }

    /**
     * Save settings to file.
     * @exception IOException thrown when there are problems saving the settings.
     */
    public static void save() throws IOException {
        // Writes nothing when no change happened since the last save. The whole table goes out as
        // one XML string under the name storage.getSettings() returns; the flag is cleared only
        // after putString returns, so a failed write leaves it set and the next save writes again.
        if (!isDirty()) {
            return;
        }
        final Settings settings = Settings.getInstance();
        final StorageManager storage = StorageManager.getInstance();

        storage.getBinaryStore().putString(
                storage.getSettings(), settings.toXml());
        setDirty(false);
    }

    /**
     * Synchronized on the class so reads and writes of the flag from different threads see each
     * other; the parameter shadows the field, hence the class-qualified assignment.
     */
    private synchronized static void setDirty(boolean dirty) {
        Settings.dirty = dirty;
    }

    private synchronized static boolean isDirty() {
        return dirty;
    }
}

/*
 * Maps a short configuration name to one of twelve fixed Hashtables of feature entries, and
 * answers feature queries against the table picked when an instance is built. The static block
 * creates every table, registers it in profilesByName under its lookup string, and then fills it
 * with Boolean flags plus String values for a display name, setup instructions and a storage path.
 * An instance keeps only a reference to one of these tables, so all instances built from the same
 * name read the same entries, and no method of the class writes to a table after the static block.
 * isEnabled reduces a lookup to a boolean, while getValue hands back the stored object itself.
 * Both rely on the constructors having left profile non-null.
 */
package com.talnoro.poc.client.util.configuration;

import java.util.Hashtable;

/**
 * Holds a fixed set of per-device feature tables and one selected table per instance. All tables
 * are built once in the static block and shared by every instance. The constructors are
 * package-private, so only classes in this package can pick a profile.
 */
public final class DeviceProfile {

    /**
     * marker value that isEnabled treats as disabled.
     */
    private final static Object sentinelValue = new Object();
    /**
     * Keys are compared with equals and hashCode by Hashtable, so any Integer with the same value
     * finds the entry, not only these constants. Key 0 holds the display name, so
     * isEnabled(nameKey) returns true for every profile because a non-null String counts as
     * enabled.
     */
    public final static Integer nameKey = (new Integer(0));
    /**
     * The key numbers run from 0 to 68 with no gaps, one Integer object each. Many of them get a
     * second field name further down that refers to the very same object. A table filled through
     * featureKey34 is therefore read through HIDE_TITLE, and renumbering one name moves the other
     * with it.
     */
    public final static Integer featureKey1 = (new Integer(1));
    /**
     * Keys 1 to 4 are stored as TRUE in all twelve tables, so they read as enabled whichever
     * profile is picked.
     */
    public final static Integer featureKey2 = (new Integer(2));
    public final static Integer featureKey3 = (new Integer(3));
    public final static Integer featureKey4 = (new Integer(4));
    public final static Integer featureKey5 = (new Integer(5));
    /**
     * Key 6 is stored as FALSE in the "6630", "6680" and "wtk" tables and as TRUE in the other
     * nine, so getValue never returns null for it.
     */
    public final static Integer featureKey6 = (new Integer(6));
    public final static Integer featureKey7 = (new Integer(7));
    public final static Integer featureKey8 = (new Integer(8));
    public final static Integer featureKey9 = (new Integer(9));
    /**
     * Key 10 is FALSE in the "6630", "6680", "n70" and "403" tables and TRUE in the remaining
     * eight.
     */
    public final static Integer featureKey10 = (new Integer(10));
    /**
     * key for the device's permission setup instructions.
     */
    public final static Integer featureKey11 = (new Integer(11));
    public final static Integer featureKey12 = (new Integer(12));
    /**
     * No table puts key 13, so isEnabled(KEEP_STORES_OPEN) is false and getValue returns null on
     * all twelve profiles.
     */
    public final static Integer KEEP_STORES_OPEN = (new Integer(13));
    /**
     * default location of talnoro video data.
     */
    public final static Integer featureKey14 = (new Integer(14));
    /**
     * Key 15 is present only in the generic, "403", "405", "jp6", "jp7" and "jp8" tables.
     */
    public final static Integer featureKey15 = (new Integer(15));
    public final static Integer featureKey16 = (new Integer(16));
    public final static Integer featureKey17 = (new Integer(17));
    public final static Integer featureKey18 = (new Integer(18));
    public final static Integer featureKey19 = (new Integer(19));
    public final static Integer featureKey20 = (new Integer(20));
    public final static Integer featureKey21 = (new Integer(21));
    public final static Integer featureKey22 = (new Integer(22));
    public final static Integer featureKey23 = (new Integer(23));
    public final static Integer featureKey24 = (new Integer(24));
    public final static Integer featureKey25 = (new Integer(25));
    public final static Integer featureKey26 = (new Integer(26));
    public final static Integer featureKey27 = (new Integer(27));
    public final static Integer featureKey28 = (new Integer(28));
    public final static Integer featureKey29 = (new Integer(29));
    public final static Integer featureKey30 = (new Integer(30));
    public final static Integer featureKey31 = (new Integer(31));
    /**
     * Key 32 is set TRUE only in the "jp6", "jp7" and "jp8" tables. The other nine leave it
     * absent, so it reads false there.
     */
    public final static Integer RELAXED_XML = (new Integer(32));
    public final static Integer featureKey33 = (new Integer(33));
    public final static Integer featureKey34 = (new Integer(34));
    public final static Integer featureKey35 = (new Integer(35));
    /**
     * Key 36 appears only in the "wtk" table, so every other profile reports it as disabled.
     */
    public final static Integer FALLBACK_SOFT_KEYS = (new Integer(36));
    public final static Integer featureKey37 = (new Integer(37));
    public final static Integer featureKey38 = (new Integer(38));
    public final static Integer featureKey39 = (new Integer(39));
    public final static Integer featureKey40 = (new Integer(40));
    public final static Integer featureKey41 = (new Integer(41));
    public final static Integer featureKey42 = (new Integer(42));
    public final static Integer featureKey43 = (new Integer(43));
    public final static Integer featureKey44 = (new Integer(44));
    public final static Integer featureKey45 = (new Integer(45));
    public final static Integer featureKey46 = (new Integer(46));
    public final static Integer featureKey47 = (new Integer(47));
    public final static Integer featureKey48 = (new Integer(48));
    public final static Integer featureKey49 = (new Integer(49));
    public final static Integer featureKey50 = (new Integer(50));
    public final static Integer featureKey51 = (new Integer(51));
    public final static Integer featureKey52 = (new Integer(52));
    public final static Integer featureKey53 = (new Integer(53));
    public final static Integer featureKey54 = (new Integer(54));
    public final static Integer featureKey55 = (new Integer(55));
    public final static Integer featureKey56 = (new Integer(56));
    public final static Integer featureKey57 = (new Integer(57));
    public final static Integer featureKey58 = (new Integer(58));
    public final static Integer featureKey59 = (new Integer(59));
    public final static Integer featureKey60 = (new Integer(60));
    public final static Integer featureKey61 = (new Integer(61));
    public final static Integer featureKey62 = (new Integer(62));
    public final static Integer featureKey63 = (new Integer(63));
    public final static Integer featureKey64 = (new Integer(64));
    public final static Integer featureKey65 = (new Integer(65));
    public final static Integer featureKey66 = (new Integer(66));
    public final static Integer featureKey67 = (new Integer(67));
    public final static Integer featureKey68 = (new Integer(68));
    /**
     * Names the callers use for the keys. A name whose key no profile sets reads as disabled.
     */
    public final static Integer DESCRIPTION = nameKey;
    /**
     * Wherever key 5 is present it is stored as TRUE, and no table stores it as FALSE, so
     * getValue(INTERNAL_PLAYER) returns either Boolean.TRUE or null.
     */
    public final static Integer INTERNAL_PLAYER = featureKey5;
    public final static Integer KEY_PERMISSION_HELP = featureKey11;
    public final static Integer KEY_VIDEO_PATH = featureKey14;
    /**
     * Key 27 is written, as featureKey27, only by the "403" and "405" tables. Every other profile
     * reports CHECK_PERMISSIONS as false.
     */
    public final static Integer CHECK_PERMISSIONS = featureKey27;
    /**
     * HIDE_TITLE is true only for the "jp7" table, which sets it through featureKey34. SHOW_SELECT
     * is true only for "jp8", which sets it through featureKey35.
     */
    public final static Integer HIDE_TITLE = featureKey34;
    public final static Integer SHOW_SELECT = featureKey35;
    /**
     * Of the names from here through WHITE_BACKGROUND, only SEQUENTIAL_SEEK, KEY_SHOW_THUMBNAILS
     * and DEFAULT_SELECT_COMMAND are set by any table, and the first two only by the generic one.
     * Every other name in this run reads false on all profiles, as do keys 65 to 67, which have no
     * second name at all.
     */
    public final static Integer INDETERMINATE_PROGRESS = featureKey37;
    public final static Integer SPLIT_PROGRESS_VIEW = featureKey38;
    public final static Integer LIGHTS = featureKey39;
    public final static Integer NO_MAIN_TITLE = featureKey40;
    public final static Integer ALWAYS_NEW_VIDEO = featureKey41;
    public final static Integer SEQUENTIAL_SEEK = featureKey42;
    public final static Integer FORCE_MPEG_MIME = featureKey43;
    public final static Integer BACKLIGHT_KEEPALIVE = featureKey44;
    public final static Integer FRAME_SKIP_SEEK = featureKey45;
    public final static Integer DEVELOPER_MODE = featureKey46;
    public final static Integer USE_SOCKET_DOWNLOAD = featureKey47;
    public final static Integer THROTTLE_DOWNLOAD = featureKey48;
    public final static Integer SHOW_PHONE_COMMAND = featureKey49;
    public final static Integer SELECT_COMMAND = featureKey50;
    public final static Integer PHONE_COMMAND = featureKey51;
    public final static Integer CUSTOM_PROGRESS_BAR = featureKey52;
    public final static Integer DIRECT_URL_PLAYER = featureKey53;
    public final static Integer KEY_SCALE_VIDEO = featureKey54;
    public final static Integer KEY_VERIFY_STORAGE = featureKey55;
    public final static Integer KEY_IMMEDIATE_COMMIT = featureKey56;
    public final static Integer KEY_SHOW_THUMBNAILS = featureKey57;
    public final static Integer KEY_FORWARD_SLASHES = featureKey58;
    public final static Integer LOG_TO_STDERR = featureKey59;
    /**
     * All twelve tables put this key as TRUE. isEnabled(DEFAULT_SELECT_COMMAND) therefore returns
     * true whichever profile was picked, including the one chosen by the default constructor.
     */
    public final static Integer DEFAULT_SELECT_COMMAND = featureKey60;
    public final static Integer LIMIT_LIST_HEIGHT = featureKey61;
    public final static Integer CLEAR_KEY_ON_PRESS = featureKey62;
    public final static Integer KEY_RELEASE_EVENTS = featureKey63;
    public final static Integer WHITE_BACKGROUND = featureKey64;
    // 19 is set by exactly the profiles without INTERNAL_PLAYER (6630, 6680, n70): they play
    // through the native helper. Of them 21 (6630 alone) keeps the clips through the helper too,
    // and 24 (6680, n70) keeps them in files.
    public final static Integer USE_FILE_IO = featureKey21;
    public final static Integer USE_MEDIA_STORAGE = featureKey24;
    public final static Integer EXTERNAL_PLAYER = featureKey19;
    /**
     * Key 68 is not put in any table, so FREE_MEMORY_BEFORE_PLAY is false on every profile.
     */
    public final static Integer FREE_MEMORY_BEFORE_PLAY = featureKey68;
    /**
     * Each table maps a key constant to a Boolean flag or a String. A key missing from a table
     * reads as null from getValue and as false from isEnabled.
     */
    private final static Hashtable genericProfiles;
    /**
     * Each of these fields holds the same object that profilesByName maps to its lookup name, so
     * reading through the field or through the name gives the same entries.
     */
    private final static Hashtable nokia6630Profiles;
    private final static Hashtable nokia6680Profiles;
    private final static Hashtable nokiaN70Profiles;
    private final static Hashtable nokiaS40ThirdProfiles;
    private final static Hashtable nokiaS40FifthProfiles;
    private final static Hashtable nokiaS60ThirdProfiles;
    private final static Hashtable nokiaS60FifthProfiles;
    private final static Hashtable sonyEricssonJp6Profiles;
    private final static Hashtable sonyEricssonJp7Profiles;
    private final static Hashtable sonyEricssonJp8Profiles;
    private final static Hashtable wtkProfiles;
    /**
     * collection of all feature hashtables indexed by configuration name.
     */
    private final static Hashtable profilesByName;
    /**
     * reference to the feature hashtable currently in use.
     */
    private Hashtable profile;

    static {
        // The tables are registered in profilesByName by reference before they are filled. The
        // later puts are therefore visible through the lookup, and reordering the two phases would
        // not change the result.
        profilesByName = new Hashtable();
        // Each name gets its own new Hashtable. No two names share a table, so a put into one
        // table never shows up under another name.
        genericProfiles = new Hashtable();
        nokia6630Profiles = new Hashtable();
        nokia6680Profiles = new Hashtable();
        nokiaN70Profiles = new Hashtable();
        nokiaS40ThirdProfiles = new Hashtable();
        nokiaS40FifthProfiles = new Hashtable();
        nokiaS60ThirdProfiles = new Hashtable();
        nokiaS60FifthProfiles = new Hashtable();
        sonyEricssonJp6Profiles = new Hashtable();
        sonyEricssonJp7Profiles = new Hashtable();
        sonyEricssonJp8Profiles = new Hashtable();
        wtkProfiles = new Hashtable();

        // Lookup names are exact, case-sensitive strings. For example, "N70" or " gnr" would make
        // the named constructor throw.
        profilesByName.put("gnr" , genericProfiles);
        profilesByName.put("6630" , nokia6630Profiles);
        profilesByName.put("6680" , nokia6680Profiles);
        profilesByName.put("n70" , nokiaN70Profiles);
        profilesByName.put("403" , nokiaS40ThirdProfiles);
        profilesByName.put("405" , nokiaS40FifthProfiles);
        profilesByName.put("603" , nokiaS60ThirdProfiles);
        profilesByName.put("605" , nokiaS60FifthProfiles);
        profilesByName.put("jp6" , sonyEricssonJp6Profiles);
        profilesByName.put("jp7" , sonyEricssonJp7Profiles);
        profilesByName.put("jp8" , sonyEricssonJp8Profiles);
        profilesByName.put("wtk" , wtkProfiles);

        // The generic table defines keys 1 to 11, 14 and 15 to 18. Any other key is absent here
        // and reads as disabled or null.
        genericProfiles.put(nameKey , "Generic Java");
        // Flags are always stored as the shared Boolean.TRUE or Boolean.FALSE constants, which is
        // what lets isEnabled test for false by identity. Any new false entry has to use
        // Boolean.FALSE as well.
        genericProfiles.put(featureKey1 , Boolean.TRUE);
        genericProfiles.put(featureKey2 , Boolean.TRUE);
        genericProfiles.put(featureKey3 , Boolean.TRUE);
        genericProfiles.put(featureKey4 , Boolean.TRUE);
        genericProfiles.put(featureKey5 , Boolean.TRUE);
        genericProfiles.put(featureKey6 , Boolean.TRUE);
        genericProfiles.put(featureKey7 , Boolean.TRUE);
        genericProfiles.put(featureKey8 , Boolean.TRUE);
        genericProfiles.put(featureKey9 , Boolean.TRUE);
        genericProfiles.put(featureKey10 , Boolean.TRUE);
        // Only keys 0, 11 and 14 ever hold Strings; every other entry in every table is a Boolean.
        genericProfiles.put(featureKey11 , "Go to the phone's application manager and for the Talnoro application set the permission to \"Never Ask\" for Read/Edit user data, Network accesss, Connectivity, and Multimedia.");
        // The form of the key 14 value differs per table. Some use forward slashes, some
        // backslashes, and some a "systemProperty:" prefixed form with a '$' separator, so code
        // reading getValue(featureKey14) must handle each form present.
        genericProfiles.put(featureKey14 , "e:/videos/talnoro/");
        // Other tables carry subsets of keys 15 to 18. The "6630" table, for example, has only key
        // 18 of the four, so isEnabled(featureKey16) is true for the generic profile but false for
        // that one.
        genericProfiles.put(featureKey15 , Boolean.TRUE);
        genericProfiles.put(featureKey16 , Boolean.TRUE);
        genericProfiles.put(featureKey17 , Boolean.TRUE);
        genericProfiles.put(featureKey18 , Boolean.TRUE);
        // a generic phone opens a list row with its select key, seeks with # and * and shows
        // thumbnails
        genericProfiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);
        genericProfiles.put(SEQUENTIAL_SEEK , Boolean.TRUE);
        genericProfiles.put(KEY_SHOW_THUMBNAILS , Boolean.TRUE);

        // Compared with the generic table, this one lacks keys 5, 15, 16, 17, 42 and 57 and adds
        // keys 19 to 22, with keys 6 and 10 stored as FALSE.
        nokia6630Profiles.put(nameKey , "Nokia 6630");
        nokia6630Profiles.put(featureKey1 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey2 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey3 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey4 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey18 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey19 , Boolean.TRUE);
        // An explicit Boolean.FALSE and an absent key both make isEnabled return false. getValue
        // tells them apart: it returns Boolean.FALSE for one and null for the other.
        nokia6630Profiles.put(featureKey6 , Boolean.FALSE);
        // Order inside a table does not affect lookups. Hashtable keeps one value per key, so
        // putting the same key twice would keep only the later value, with no error.
        nokia6630Profiles.put(featureKey20 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey7 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey8 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey9 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey10 , Boolean.FALSE);
        nokia6630Profiles.put(featureKey11 , "Go to Tools -> Manager. Highlight Talnoro and select Options -> Suite settings -> Options -> Change -> Always Allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
        // At run time the escaped pairs become single backslashes, and the path ends without a
        // separator, unlike the generic value, which ends in '/'. Appending a file name straight
        // to it would insert no separator.
        nokia6630Profiles.put(featureKey14 , "E:\\Videos\\Talnoro");
        nokia6630Profiles.put(featureKey21 , Boolean.TRUE);
        nokia6630Profiles.put(featureKey22 , Boolean.TRUE);
        // the select key opens a list row, as on a generic phone
        nokia6630Profiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // This table matches the "6630" one except that key 21 is replaced by keys 24 and 25 and
        // key 16 is added. The key 11 text also differs from it, but only in the case of one word.
        nokia6680Profiles.put(nameKey , "Nokia 6680");
        nokia6680Profiles.put(featureKey1 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey2 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey3 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey4 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey18 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey19 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey6 , Boolean.FALSE);
        nokia6680Profiles.put(featureKey20 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey7 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey8 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey9 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey10 , Boolean.FALSE);
        nokia6680Profiles.put(featureKey11 , "Go to Tools -> Manager. Highlight Talnoro and select Options -> Suite settings -> Options -> Change -> Always allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
        nokia6680Profiles.put(featureKey14 , "E:\\Videos\\Talnoro");
        nokia6680Profiles.put(featureKey24 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey25 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey16 , Boolean.TRUE);
        nokia6680Profiles.put(featureKey22 , Boolean.TRUE);
        nokia6680Profiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // Holds the same key set as the "6680" table plus key 17, with two values changed: key 6
        // is TRUE here and key 17 is stored as FALSE.
        nokiaN70Profiles.put(nameKey , "Nokia N70");
        nokiaN70Profiles.put(featureKey1 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey2 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey3 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey4 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey18 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey19 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey6 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey20 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey7 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey8 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey9 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey10 , Boolean.FALSE);
        nokiaN70Profiles.put(featureKey11 , "Go to Tools -> Manager. Highlight Talnoro and select Options -> Suite settings -> Options -> Change -> Always Allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
        nokiaN70Profiles.put(featureKey14 , "E:\\Videos\\Talnoro");
        nokiaN70Profiles.put(featureKey24 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey25 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey16 , Boolean.TRUE);
        nokiaN70Profiles.put(featureKey17 , Boolean.FALSE);
        nokiaN70Profiles.put(featureKey22 , Boolean.TRUE);
        nokiaN70Profiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // The "403" table is the only one that sets key 30, and keys 26 and 29 appear only here
        // and in the "405" table.
        nokiaS40ThirdProfiles.put(nameKey , "Nokia s40 3rd");
        nokiaS40ThirdProfiles.put(featureKey1 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey2 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey3 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey4 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey18 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey5 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey6 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey20 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey7 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey8 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey9 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey10 , Boolean.FALSE);
        nokiaS40ThirdProfiles.put(featureKey11 , "Highlight Talnoro in your application list and select Options -> Application Access. Set permissions to Always Allowed for: Read/Edit user data, Network access and Connectivity.");
        // fileconn.dir.memorycard is the name of a standard FileConnection system property. The
        // table stores only this text, and turning it into a path is left to whatever reads key
        // 14.
        nokiaS40ThirdProfiles.put(featureKey14 , "systemProperty:fileconn.dir.memorycard$talnoro/");
        nokiaS40ThirdProfiles.put(featureKey15 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey26 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey27 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey16 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey17 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey23 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey28 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey29 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(featureKey30 , Boolean.TRUE);
        nokiaS40ThirdProfiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // Repeats the "403" table except that key 10 is TRUE and key 30 is absent; the key 11 text
        // is word for word the same.
        nokiaS40FifthProfiles.put(nameKey , "Nokia s40 5th");
        nokiaS40FifthProfiles.put(featureKey1 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey2 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey3 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey4 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey18 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey5 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey6 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey20 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey7 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey8 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey9 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey10 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey11 , "Highlight Talnoro in your application list and select Options -> Application Access. Set permissions to Always Allowed for: Read/Edit user data, Network access and Connectivity.");
        nokiaS40FifthProfiles.put(featureKey14 , "systemProperty:fileconn.dir.memorycard$talnoro/");
        nokiaS40FifthProfiles.put(featureKey15 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey26 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey27 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey16 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey17 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey23 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey28 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(featureKey29 , Boolean.TRUE);
        nokiaS40FifthProfiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // The "603" and "605" tables hold the same keys with the same values apart from the key 0
        // name. isEnabled and getValue therefore give identical answers for both on every other
        // key.
        nokiaS60ThirdProfiles.put(nameKey , "Nokia s60 3rd");
        nokiaS60ThirdProfiles.put(featureKey1 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey2 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey3 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey4 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey18 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey5 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey6 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey20 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey7 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey8 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey9 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey10 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey11 , "Go to Tools -> Application Manager. Highlight Talnoro in the list and select Options -> Suite settings -> Options -> Change -> Always allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
        nokiaS60ThirdProfiles.put(featureKey14 , "systemProperty:fileconn.dir.memorycard$talnoro/");
        nokiaS60ThirdProfiles.put(featureKey16 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey25 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey22 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey17 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(featureKey23 , Boolean.TRUE);
        nokiaS60ThirdProfiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        nokiaS60FifthProfiles.put(nameKey , "Nokia s60 5th");
        nokiaS60FifthProfiles.put(featureKey1 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey2 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey3 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey4 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey18 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey5 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey6 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey20 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey7 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey8 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey9 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey10 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey11 , "Go to Tools -> Application Manager. Highlight Talnoro in the list and select Options -> Suite settings -> Options -> Change -> Always allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
        nokiaS60FifthProfiles.put(featureKey14 , "systemProperty:fileconn.dir.memorycard$talnoro/");
        nokiaS60FifthProfiles.put(featureKey16 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey25 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey22 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey17 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(featureKey23 , Boolean.TRUE);
        nokiaS60FifthProfiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // The three "jp" tables share keys 31 and 32, which no other table sets. "jp6" has the
        // smallest entry set of the three.
        sonyEricssonJp6Profiles.put(nameKey , "SonyEricsson JP6");
        sonyEricssonJp6Profiles.put(featureKey1 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey2 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey3 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey4 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey18 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey5 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey6 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey20 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey7 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey8 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey9 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey10 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey11 , "Highlight Talnoro in your application list and select More -> Permissions. For each permission, choose Select -> Never Ask.");
        // "E:/" is a bare drive root in both "jp6" and "jp7", while "jp8" points at a folder below
        // its drive.
        sonyEricssonJp6Profiles.put(featureKey14 , "E:/");
        sonyEricssonJp6Profiles.put(featureKey31 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey15 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey16 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey17 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey22 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(featureKey23 , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(RELAXED_XML , Boolean.TRUE);
        sonyEricssonJp6Profiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // Identical to "jp6" apart from the name, plus keys 33, 28 and 34. It is the only table
        // with key 34.
        sonyEricssonJp7Profiles.put(nameKey , "SonyEricsson JP7");
        sonyEricssonJp7Profiles.put(featureKey1 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey2 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey3 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey4 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey18 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey5 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey6 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey20 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey7 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey8 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey9 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey10 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey11 , "Highlight Talnoro in your application list and select More -> Permissions. For each permission, choose Select -> Never Ask.");
        sonyEricssonJp7Profiles.put(featureKey14 , "E:/");
        sonyEricssonJp7Profiles.put(featureKey31 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey15 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey16 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey17 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey22 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey23 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(RELAXED_XML , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey33 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey28 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(featureKey34 , Boolean.TRUE);
        sonyEricssonJp7Profiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // Compared with "jp7", this table drops keys 16 and 34, adds key 35 and uses its own key
        // 14 path. It is the only table with key 35.
        sonyEricssonJp8Profiles.put(nameKey , "SonyEricsson JP8");
        sonyEricssonJp8Profiles.put(featureKey1 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey2 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey3 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey4 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey18 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey5 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey6 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey20 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey7 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey8 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey9 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey10 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey11 , "Highlight Talnoro in your application list and select More -> Permissions. For each permission, choose Select -> Never Ask.");
        sonyEricssonJp8Profiles.put(featureKey14 , "e:/Video/talnoro");
        sonyEricssonJp8Profiles.put(featureKey31 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey15 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey35 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey17 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey22 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey23 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(RELAXED_XML , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey33 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(featureKey28 , Boolean.TRUE);
        sonyEricssonJp8Profiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);

        // This is the only one of the twelve tables without a key 11 entry, so
        // getValue(KEY_PERMISSION_HELP) returns null here. It also lacks keys 15 and 18, which the
        // generic table has.
        wtkProfiles.put(nameKey , "Wtk");
        wtkProfiles.put(featureKey1 , Boolean.TRUE);
        wtkProfiles.put(featureKey2 , Boolean.TRUE);
        wtkProfiles.put(featureKey3 , Boolean.TRUE);
        wtkProfiles.put(featureKey4 , Boolean.TRUE);
        wtkProfiles.put(featureKey5 , Boolean.TRUE);
        wtkProfiles.put(featureKey6 , Boolean.FALSE);
        wtkProfiles.put(featureKey7 , Boolean.TRUE);
        wtkProfiles.put(featureKey8 , Boolean.TRUE);
        wtkProfiles.put(featureKey9 , Boolean.TRUE);
        wtkProfiles.put(featureKey10 , Boolean.TRUE);
        wtkProfiles.put(featureKey17 , Boolean.TRUE);
        // Unlike every other key 14 value, this path has no drive letter and no "systemProperty:"
        // prefix; it starts with a plain root name.
        wtkProfiles.put(featureKey14 , "root1/talnoro/");
        wtkProfiles.put(featureKey23 , Boolean.TRUE);
        wtkProfiles.put(featureKey16 , Boolean.TRUE);
        wtkProfiles.put(FALLBACK_SOFT_KEYS , Boolean.TRUE);
        wtkProfiles.put(DEFAULT_SELECT_COMMAND , Boolean.TRUE);
    }

    /**
     * Default constructor. Defaults to "generic java" configuration.
     */
    DeviceProfile() {
        // "gnr" is always registered by the static block, so this constructor never leaves profile
        // null.
        profile = (Hashtable) profilesByName.get("gnr");
    }

    /**
     * Standard constructor.
     *
     * @param configurationName name of the configuration
     * @throws IllegalArgumentException if the supplied name is invalid
     */
    DeviceProfile(String configurationName) {
        // A null name reaches Hashtable.get(null), which throws NullPointerException before the
        // check below. Only a non-null unknown name produces the IllegalArgumentException.
        profile = (Hashtable) profilesByName.get(configurationName);
        // The null check keeps profile non-null for the instance's lifetime, which isEnabled and
        // getValue rely on. Neither method checks it again.
        if (profile == null) {
            // With configurationName "N70", the thrown message reads "no such configuration: N70",
            // since names are matched exactly.
            throw new IllegalArgumentException("no such configuration: " + configurationName);
        }
    }

    /**
     * Queries whether a feature is enabled.
     *
     * @param feature key into the collection of features
     * @return whether the feature is enabled
     */
    public final boolean isEnabled(Integer feature) {
        // The local is assigned inside the return expression, so the table is read once per call.
        // The && chain stops at the first failing test, so a missing key returns false without the
        // later comparisons.
        Object value;
        // The Boolean comparison uses identity, so only the shared Boolean.FALSE constant counts
        // as disabled. A separately created Boolean with value false would be reported as enabled.
        // Any other non-null value, including Strings such as the key 11 and key 14 entries,
        // counts as enabled. A null feature argument makes Hashtable.get throw
        // NullPointerException.
        return (value = profile.get(feature)) != null && value != Boolean.FALSE && value != sentinelValue;
    }

    /**
     * accessor value function.
     *
     * @param key the feature/value of interest. is null if not defined for the
     *            current configuration
     * @return the stored object value
     */
    public final Object getValue(Integer key) {
        // The returned object is the one stored in the shared table, not a copy, and is the same
        // for all instances using this profile. A null key throws NullPointerException from
        // Hashtable.get.
        return profile.get(key);
    }
}

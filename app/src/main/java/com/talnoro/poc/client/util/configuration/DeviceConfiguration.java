/*
 * Works out which handset platform the device is and which key codes its soft, extra and clear
 * keys use, and holds a key profile that isKeyMapped consults. getInstance lazily builds one
 * shared instance, whose constructor makes a blank Canvas, turns system properties and class
 * lookups into a platform string, and then runs the key finders. In each finder the platform
 * string picks a branch: a fixed code, a probe of a few key names through getKeyName, or a scan of
 * the whole code range when nothing was detected. The static helpers answer capability questions
 * from system properties and class loading.
 */
package com.talnoro.poc.client.util.configuration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DeviceConfiguration {

    /**
     * Holds the string from detectPlatform, one of "wtk", "nokia", "SE", "samsung", "motorola",
     * "siemens", "LG" or "NA", which every finder branches on.
     */
    private String platform = null;
    
    /**
     * This canvas is never shown; its only use here is to ask getKeyName what the device calls a
     * key code.
     */
    private Canvas canvas = null;
    
    private DeviceProfile keyProfile = null;
    
    /**
     * Returned by getKeyProfile until loadKeyProfile installs a named profile.
     */
    private DeviceProfile defaultKeyProfile = null;

    /** INSTANCE */
    private static DeviceConfiguration instance = null;

    /**
     * The static field is assigned only after the constructor returns, so it is still null for
     * everything the constructor calls.
     */
    public static synchronized DeviceConfiguration getInstance() {
        if (DeviceConfiguration.instance == null) {
            DeviceConfiguration.instance = new DeviceConfiguration();
        }
        return DeviceConfiguration.instance;
    }

    private DeviceConfiguration() {

        try {

            // This must come before detectPlatform and the finders, because they call getKeyName
            // on this canvas.
            this.canvas = new Canvas() {
                protected final void paint(Graphics g) {

                }
            };

            // detect platform first
            this.platform = detectPlatform();

            // populate all the keys
            findLeftSoftKey();
            findRightSoftKey();
            findExtraKeyA();
            findClearKey();
            findExtraKeyB();

            // load the default
            this.defaultKeyProfile = new DeviceProfile();

        } catch (Throwable t) {

        }
    }

    /**
     * load key profile
     * 
     * @param profileName String
     */
    public final synchronized void loadKeyProfile(String profileName) {
        // Only the first call creates a profile; later calls are ignored, even with a different
        // name.
        if (this.keyProfile == null) {
            this.keyProfile = new DeviceProfile(profileName);
        }
    }

    /**
     * get key profile
     * @return DeviceProfile
     */
    public final synchronized DeviceProfile getKeyProfile() {
        if (this.keyProfile == null) {
            return this.defaultKeyProfile;
        }
        return this.keyProfile;
    }

    /**
     * @return boolean
     */
    public static boolean isKeyMapped(Integer key) {
        // Calls getInstance, so when no instance exists yet this builds one first.
        return DeviceConfiguration.getInstance().getKeyProfile()
                .isEnabled(key);
    }

    /**
     * @return boolean
     */
    public static boolean hasFileConnection() {
        // The property is present only where the optional file connection API exists.
        return System
                .getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * @return boolean
     */
    public static boolean hasWirelessMessaging() {
        boolean res = false;
        try {
            // Only the loading of the class is tested; a ClassNotFoundException leaves the result
            // false.
            Class.forName("javax.wireless.messaging.MessageConnection");
            res = true;
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    public final String getPlatform() {
        return platform;
    }

    public final String getVendor() {
        String res = "Unknown";
        // Only nokia and SE read the platform property. There the vendor is the text before the
        // first "/", e.g. "Abc123/1.0" gives "Abc123". A value with no slash, or one that starts
        // with a slash, leaves "Unknown".
        if ("wtk".equals(this.platform)) {
            res = "WTK";
        } else if ("nokia".equals(this.platform)
                || "SE".equals(this.platform)) {
            final String version = System
                    .getProperty("microedition.platform");
            final int idx = version.indexOf("/");
            if (idx > 0) {
                res = version.substring(0, idx);
            }
        }
        return res;
    }

    /**
     * detect the platform
     */
    private String detectPlatform() {

        // microedition.platform
        try {
            final String info = System
                    .getProperty("microedition.platform");
            // The substrings are checked in this order and the first one found wins. A null
            // property throws NullPointerException, which is swallowed, and detection goes on to
            // the class probes just as it does when nothing matches.
            if (info.indexOf("SunMicrosystems_wtk")!=-1) {
                return "wtk";
            }
            else if (info.indexOf("Nokia")!=-1) {
                return "nokia";
            }
            else if (info.indexOf("SonyEricsson")!=-1) {
                return "SE";
            }
        }
        catch (Throwable e) {

        }

        // Samsung API
        try {
            // Class.forName throws when the class is absent, the catch swallows it and the next
            // probe runs. The first class that loads decides the platform, so Samsung wins over
            // Motorola, Siemens and LG.
            Class.forName("com.samsung.util.Vibration");
            return "samsung";
        }
        catch (Throwable e) {

        }

        // Motorola API
        try {
            Class.forName("com.motorola.multimedia.Vibrator");
            return "motorola";
        }
        catch (Throwable e) {

        }

        // Motorola API
        try {
            Class.forName("com.motorola.graphics.j3d.Effect3D");
            return "motorola";
        }
        catch (Throwable e) {

        }

        // Motorola API
        try {
            Class.forName("com.motorola.multimedia.Lighting");
            return "motorola";
        }
        catch (Throwable e) {

        }

        // Motorola API
        try {
            Class.forName("com.motorola.multimedia.FunLight");
            return "motorola";
        }
        catch (Throwable e) {

        }
        
        // Motorola soft key codes; the next code is only tried when the
        // previous one could not be queried
        try {

            // This runs only after every class probe above has failed. A name without "SOFT"
            // throws nothing, so codes 21 and -20 are then never tried and detection moves on to
            // Siemens. A rejected code or a null name throws, and that does move on to the next
            // code.
            if (this.canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") > -1) {
                return "motorola";
            }
        }
        catch (Throwable t) {

            try {

                if (this.canvas.getKeyName(21).toUpperCase().indexOf("SOFT") > -1) {
                    return "motorola";
                }
            }
            catch (Throwable t2) {

                try {

                    if (this.canvas.getKeyName(-20).toUpperCase().indexOf("SOFT") > -1) {
                        return "motorola";
                    }
                }
                catch (Throwable t3) {

                }
            }
        }

        // Siemens
        try {
            Class.forName("com.siemens.mp.io.File");
            return "siemens";
        }
        catch (Throwable e) {

        }

        // LG
        try {
            Class.forName("mmpp.media.MediaPlayer");
            return "LG";
        }
        catch (Throwable e) {

        }

        // LG
        try {
            Class.forName("mmpp.phone.Phone");
            return "LG";
        }
        catch (Throwable e) {

        }

        // LG
        try {
            Class.forName("mmpp.lang.MathFP");
            return "LG";
        }
        catch (Throwable e) {

        }

        // LG
        try {
            Class.forName("mmpp.media.BackLight");
            return "LG";
        }
        catch (Throwable e) {

        }

        // no platform info was found
        return "NA";
    }

    // LEFT

    /**
     * find left softkey
     */
    private int findLeftSoftKey() {

        int res = 0;
        try {

            // motorola
            if (this.platform.equals("motorola")) {
                // An IllegalArgumentException leaves a name empty, so it matches nothing. A name
                // containing "1" beats one containing "LEFT", and within each rule the codes are
                // tried in the order -21, 21, -20. Any other Throwable from getKeyName goes to the
                // outer catch.
                String str1 = "";
                try {
                    str1 = this.canvas.getKeyName(-21).toUpperCase();
                }
                catch (IllegalArgumentException t) {

                }
                String str2 = "";
                try {
                    str2 = this.canvas.getKeyName(21).toUpperCase();
                }
                catch (IllegalArgumentException t) {

                }
                String str3 = "";
                try {
                    str3 = this.canvas.getKeyName(-20).toUpperCase();
                }
                catch (IllegalArgumentException t) {

                }

                // numbered soft key names
                if ((str1.indexOf("SOFT") >= 0) && (str1.indexOf("1") >= 0)) {
                    return -21;
                }
                if ((str2.indexOf("SOFT") >= 0) && (str2.indexOf("1") >= 0)) {
                    return 21;
                }
                if ((str3.indexOf("SOFT") >= 0) && (str3.indexOf("1") >= 0)) {
                    return -20;
                }

                // left/right soft key names
                if ((str1.indexOf("SOFT") >= 0)
                        && (str1.indexOf("LEFT") >= 0)) {
                    return -21;
                }
                if ((str2.indexOf("SOFT") >= 0)
                        && (str2.indexOf("LEFT") >= 0)) {
                    return 21;
                }
                if ((str3.indexOf("SOFT") >= 0)
                        && (str3.indexOf("LEFT") >= 0)) {
                    return -20;
                }
            }
            // nokia
            else if (this.platform.equals("nokia")) {
                return -6;
            }
            // samsung
            else if (this.platform.equals("samsung")) {
                return -6;
            }
            // siemens
            else if (this.platform.equals("siemens")) {

                // Nothing catches an IllegalArgumentException locally here, so a rejected -1 ends
                // in the outer catch; a name with "SOFT" but neither "1" nor "LEFT" falls through
                // to the end.
                final String str = this.canvas.getKeyName(-1).toUpperCase();

                if (str.indexOf("SOFT") >= 0) {
                    if (str.indexOf("1") >= 0) {
                        return -1;
                    }
                    if (str.indexOf("LEFT") >= 0) {
                        return -1;
                    }
                }
            }
            // SonyEricsson
            else if (this.platform.equals("SE")) {
                return -6;
            }
            // NA
            else if (this.platform.equals("NA")) {

                // Codes are scanned upward from -125, and the first name containing "SOFT"
                // together with "1" or "LEFT" wins. For example, a device naming -6 "SOFT1"
                // returns -6 before any positive code is tried.
                for (int i = -125; i <= 125; i++) {

                    // skip key code 0
                    if (i == 0) {
                        // When i reaches 0 it is bumped to 1 within the same pass, so 0 is never
                        // queried and 1 is queried only once.
                        i++;
                    }

                    // A code the canvas rejects is skipped and the scan goes on.
                    final String str;
                    try {
                        str = this.canvas.getKeyName(i).toUpperCase();
                    }
                    catch (IllegalArgumentException t) {
                        continue;
                    }

                    if (str.indexOf("SOFT") >= 0) {

                        if (str.indexOf("1") >= 0) {
                            return i;
                        }
                        if (str.indexOf("LEFT") >= 0) {
                            return i;
                        }

                    }
                }
            }

            // Reaching here means no branch returned, so res is still 0. The instance check keeps
            // isKeyMapped from calling getInstance while construction is under way, where it would
            // build a new configuration and run this finder again.
            if ((res != 0) || (instance == null)) {
                return res;
            }
            if (isKeyMapped(DeviceProfile.FALLBACK_SOFT_KEYS)) {
                return -6;
            }

        } catch (Throwable t) {
            // Same guard as above. Once an instance exists, a failure falls back to -6 when
            // FALLBACK_SOFT_KEYS is mapped.
            if ((instance == null) || !isKeyMapped(DeviceProfile.FALLBACK_SOFT_KEYS)) {
                return res;
            }
            return -6;
        }
        return res;

    }

    // RIGHT

    /**
     * find right softkey
     */
    private int findRightSoftKey() {

        int res = 0;
        try {

            // motorola
            if (this.platform.equals("motorola")) {

                // we must try to detect and check this keys
                String str1 = "";
                try {
                    // The same probing as the left finder, except that "2" is matched before
                    // "RIGHT" and the code order is -22, 21, 22. Code 21 is probed by both
                    // finders, and its name decides which one claims it.
                    str1 = this.canvas.getKeyName(21).toUpperCase();
                }
                catch (IllegalArgumentException t) {

                }
                String str2 = "";
                try {
                    str2 = this.canvas.getKeyName(-22).toUpperCase();
                }
                catch (IllegalArgumentException t) {

                }
                String str3 = "";
                try {
                    str3 = this.canvas.getKeyName(22).toUpperCase();
                }
                catch (IllegalArgumentException t) {

                }

                // numbered soft key names
                if ((str2.indexOf("SOFT") >= 0) && (str2.indexOf("2") >= 0)) {
                    return -22;
                }
                if ((str1.indexOf("SOFT") >= 0) && (str1.indexOf("2") >= 0)) {
                    return 21;
                }
                if ((str3.indexOf("SOFT") >= 0) && (str3.indexOf("2") >= 0)) {
                    return 22;
                }

                // left/right soft key names
                if ((str2.indexOf("SOFT") >= 0)
                        && (str2.indexOf("RIGHT") >= 0)) {
                    return -22;
                }
                if ((str1.indexOf("SOFT") >= 0)
                        && (str1.indexOf("RIGHT") >= 0)) {
                    return 21;
                }
                if ((str3.indexOf("SOFT") >= 0)
                        && (str3.indexOf("RIGHT") >= 0)) {
                    return 22;
                }
            }
            // nokia
            else if (this.platform.equals("nokia")) {
                return -7;
            }
            // samsung
            else if (this.platform.equals("samsung")) {
                return -7;
            }
            // siemens
            else if (this.platform.equals("siemens")) {

                // A name with "SOFT" and either "4" or "RIGHT" selects -4; an
                // IllegalArgumentException ends in the outer catch.
                final String str = this.canvas.getKeyName(-4).toUpperCase();

                if (str.indexOf("SOFT") >= 0) {
                    if (str.indexOf("4") >= 0) {
                        return -4;
                    }
                    if (str.indexOf("RIGHT") >= 0) {
                        return -4;
                    }
                }
            }
            // SonyEricsson
            else if (this.platform.equals("SE")) {
                return -7;
            }
            // NA
            else if (this.platform.equals("NA")) {

                // The scan works like the left one, but it accepts "2", "4" or "RIGHT" after
                // "SOFT", so the lowest code with such a name wins.
                for (int i = -125; i <= 125; i++) {

                    // skip key code 0
                    if (i == 0) {
                        i++;
                    }

                    final String str;
                    try {
                        str = this.canvas.getKeyName(i).toUpperCase();
                    }
                    catch (IllegalArgumentException t) {
                        continue;
                    }

                    if (str.indexOf("SOFT") >= 0) {

                        if (str.indexOf("2") >= 0) {
                            return i;
                        }
                        if (str.indexOf("4") >= 0) {
                            return i;
                        }
                        if (str.indexOf("RIGHT") >= 0) {
                            return i;
                        }

                    }
                }
            }

        } catch (Throwable t) {
            // The instance check stops isKeyMapped from re-entering construction; once an instance
            // exists, a failure gives -7 when FALLBACK_SOFT_KEYS is mapped.
            if ((instance == null) || !isKeyMapped(DeviceProfile.FALLBACK_SOFT_KEYS)) {
                return res;
            }
            return -7;
        }
        // Unlike findLeftSoftKey, a normal miss returns 0 here without checking
        // FALLBACK_SOFT_KEYS.
        return res;
    }

    /**
     * find extra key
     */
    private int findExtraKeyA() {

        int res = 0;
        try {

            // MOTOROLA
            if (this.platform.equals("motorola")) {

                // The Motorola and Nokia branches accept their code only when its name contains
                // "SOFT". A rejected code throws IllegalArgumentException, which the outer catch
                // turns into 0.
                String str = this.canvas.getKeyName(-23).toUpperCase();

                if (str.indexOf("SOFT") >= 0) {
                    return -23;
                }
            }
            // NOKIA
            else if (this.platform.equals("nokia")) {

                String str = this.canvas.getKeyName(-5).toUpperCase();

                if (str.indexOf("SOFT") >= 0) {
                    return -5;
                }
            }
            // SAMSUNG
            else if (this.platform.equals("samsung")) {

            }
            // SIEMENS
            else if (this.platform.equals("siemens")) {

            }
            // SonyEricsson
            else if (this.platform.equals("SE")) {
                // SonyEricsson gets -10 without any name check; Samsung, Siemens and every other
                // platform get 0.
                return -10;
            }

        } catch (Throwable t) {
            return res;
        }
        return res;

    }

    /**
     * find clear key
     */
    private int findClearKey() {

        int res = 0;
        try {

            // MOTOROLA
            if (this.platform.equals("motorola")) {
                return 0;
            }
            // NOKIA
            else if (this.platform.equals("nokia")) {

                // Nokia gets -8 whether or not the name contains "CLEAR"; the query only matters
                // because an exception from it reaches the catch, which also gives -8.
                String str = this.canvas.getKeyName(-8).toUpperCase();

                if (str.indexOf("CLEAR") >= 0) {
                    return -8;
                }

                return -8;
            }
            // SAMSUNG
            else if (this.platform.equals("samsung")) {

                // Samsung gets -8 only when the name contains "CLEAR", and 0 otherwise.
                String str = this.canvas.getKeyName(-8).toUpperCase();
                if (str.indexOf("CLEAR") >= 0) {
                    return -8;
                }
            }
            // SIEMENS
            else if (this.platform.equals("siemens")) {

            }
            // SonyEricsson
            else if (this.platform.equals("SE")) {

                String str = this.canvas.getKeyName(-8).toUpperCase();
                if (str.indexOf("CLEAR") >= 0) {
                    return -8;
                } else if (str.indexOf("C") >= 0) {
                    return -8;
                }

                return -8; // SonyEricsson always uses -8
                
            }

        } catch (Throwable t) {
            // Unlike the other finders, any Throwable gives -8 rather than 0; for example, a
            // Samsung device that rejects code -8 in getKeyName still ends up with -8.
            return -8;
        }

        return res;
    }

    /**
     * find extra key
     */
    private int findExtraKeyB() {

        int res = 0;
        try {

            // MOTOROLA
            if (this.platform.equals("motorola")) {

            }
            // NOKIA
            else if (this.platform.equals("nokia")) {

            }
            // SAMSUNG
            else if (this.platform.equals("samsung")) {

            }
            // SIEMENS
            else if (this.platform.equals("siemens")) {

            }
            // SonyEricsson
            else if (this.platform.equals("SE")) {
                // Only SonyEricsson has this key; every other platform, detected or "NA", gets 0.
                return -11;
            }

        } catch (Throwable t) {
            return res;
        }
        return res;

    }
}

/*
 * Builds the request URLs the client sends to its server, from parallel arrays of parameter names
 * and values. Most public methods fill those arrays and pass them to buildQueryForHost, which
 * picks a host and port for the current connection mode. buildUrl then picks the scheme, appends
 * the configured path, and adds the query that joinQuery assembles. registrationDownloadUrl and
 * installerUrl build their own base instead. No state is kept between calls; every setting is read
 * from Settings each time.
 */
package com.talnoro.poc.client.communication.http;

import com.talnoro.poc.client.settings.Settings;

import java.util.Vector;

/**
 * A simple utility class used to create URL query strings to specific web services.
 */
public final class RequestUrls {

    /**
     * Joins pairs as name=value separated by '&', with index i of names matched to index i of
     * values, so values must be at least as long as names. Only values go through encodeValue;
     * names are written as given. For example, names {"a","b"} and values {"x y","z"} give
     * "a=x%20y&b=z".
     */
    private static String joinQuery(String[] names, String[] values) {
        StringBuffer buf = new StringBuffer(names.length * 5 * 2);
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                buf.append("&");
            }
            buf.append(names[i]);
            buf.append("=");
            buf.append(values[i] == null ? null : encodeValue(values[i]));
        }
        return buf.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of value, keeping only ASCII letters, digits and "-_.~" as
     * they are. For example, a space (0x20) becomes "%20", and the two UTF-8 bytes of "é" become
     * "%C3%A9".
     */
    static String encodeValue(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // If UTF-8 is not available, the platform's default charset is used, so multi-byte
            // characters may encode differently.
            bytes = value.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer buf = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so b >> 4 and b & 0x0F each
            // index one of the 16 hex digits.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                buf.append((char) b);
            } else {
                buf.append('%');
                buf.append(hex.charAt(b >> 4));
                buf.append(hex.charAt(b & 0x0F));
            }
        }
        return buf.toString();
    }

    private static String buildQueryForHost(String[] names, String[] values) {
        Settings settings = Settings.getInstance();
        String host = null;
        String port = null;
        // Remote-desktop and Bluetooth modes talk to the peer's address, and over-the-air mode
        // talks to the service address. In any other mode host and port stay null, and buildUrl
        // then throws.
        if (Settings.isRemoteDesktop() || Settings.isBluetooth()) {
            host = settings.getValue("peerHost");
            port = settings.getValue("peerPort");
        } else if (Settings.isOverTheAir()) {
            host = settings.getValue("serviceHost");
            port = settings.getValue("servicePort");
        }
        return buildUrl(names, values, host, port);
    }

    private static String buildUrl(String[] names, String[] values, String host, String port) {
        String query = joinQuery(names, values);
        Settings settings = Settings.getInstance();
        String protocol = null;

        // Bluetooth uses the configured srvProt only when btTunnel is set, and otherwise uses the
        // "memory" scheme. The mode checks here must match those in buildQueryForHost, because a
        // mode missing from both branches throws IllegalArgumentException.
        if (Settings.isBluetooth()) {
            if (Settings.isSet("btTunnel")) {
                protocol = settings.getValue("srvProt");
            } else {
                protocol = "memory";
            }
        } else if (Settings.isRemoteDesktop() || Settings.isOverTheAir()) {
            protocol = settings.getValue("srvProt");
        } else {
            throw new IllegalArgumentException("unknown connection type");
        }

        String path = settings.getValue("srvPath");
        return new StringBuffer().append(protocol).append("://").append(host).append(":").append(
                port).append(path).append("?").append(query).toString();
    }

    /**
     * Generates a URL to fetch a channel's content from the server.
     */
    public static String channelQuery(long maxItemsAvailable, long maxItemSize, int maxAgeDays,
            String channelGuid) {
        Settings settings = Settings.getInstance();
        // The names and values arrays are paired by position, so adding or reordering a parameter
        // means editing both in step.
        String[] names = {"module", "protocol-version", "userId", "reqType", "channelGuid", "avail",
                "maxItemSize", "maxItemAge"};
        // Unlike the other builders, this one reads userId through the Settings instance rather
        // than Settings.getProperty.
        String[] values = {"channel", "1.2", settings.getValue("userId"), "get-channel",
                channelGuid, String.valueOf(maxItemsAvailable), String.valueOf(maxItemSize),
                String.valueOf(maxAgeDays)};
        return buildQueryForHost(names, values);
    }

    public static String userInputQuery() {
        String[] names = {"module", "protocol-version", "userId", "reqType"};
        String[] values = {"user_input", "1.2", Settings.getProperty("userId"), "setUserInput"};

        return buildQueryForHost(names, values);
    }

    public static String contentAvailableQuery(long maxItemsAvailable, long maxItemSize,
            int maxAgeDays) {
        String[] names = {"module", "protocol-version", "userId", "reqType", "avail", "maxItemSize",
                "maxItemAge"};
        String[] values = {"channel", "1.2", Settings.getProperty("userId"),
                "content-available-query", String.valueOf(maxItemsAvailable),
                String.valueOf(maxItemSize), String.valueOf(maxAgeDays)};

        return buildQueryForHost(names, values);
    }

    public static String friendsListQuery() {
        String[] names = {"module", "protocol-version", "userId", "reqType"};
        String[] values = {"account", "1.2", Settings.getProperty("userId"), "get-friends-list"};
        return buildQueryForHost(names, values);
    }

    public static String latestAppVersionQuery() {
        String[] names = {"module", "protocol-version", "userId", "reqType"};
        String[] values = {"account", "1.2", Settings.getProperty("userId"),
                "get-latest-device-app-ver"};
        return buildQueryForHost(names, values);
    }

    public static String deviceInstallableQuery(String deviceName, String deviceConfig) {
        // Vectors are used because deviceConfig is optional, which leaves the final array length
        // open until the null check. Each addElement on one Vector must have a partner in the
        // other, in the same order.
        Vector namesVect = new Vector();
        Vector valuesVect = new Vector();

        namesVect.addElement("module");
        namesVect.addElement("protocol-version");
        namesVect.addElement("userId");
        namesVect.addElement("reqType");
        namesVect.addElement("deviceName");

        valuesVect.addElement("account");
        valuesVect.addElement("1.2");
        valuesVect.addElement(Settings.getProperty("userId"));
        valuesVect.addElement("is-device-installable");
        valuesVect.addElement(deviceName);

        if (deviceConfig != null) {
            namesVect.addElement("deviceConfig");
            valuesVect.addElement(deviceConfig);
        }

        // Both arrays are sized from their Vector, so copyInto fills them exactly.
        String[] names = new String[namesVect.size()];
        String[] values = new String[valuesVect.size()];

        namesVect.copyInto(names);
        valuesVect.copyInto(values);
        return buildQueryForHost(names, values);
    }

    public static String registrationDownloadUrl(String registration) {
        Settings settings = Settings.getInstance();
        // The service host, port and srvProt are used whatever the connection mode, and the fixed
        // path replaces srvPath. As a result, this URL never throws for an unknown mode.
        String host = settings.getValue("serviceHost");
        String port = settings.getValue("servicePort");
        String protocol = settings.getValue("srvProt");
        String relPath = "/ibservice";
        String servletPath = "/m/mobileDownloadMain.action";
        return new StringBuffer().append(protocol).append("://").append(host).append(":").append(
                port).append(relPath).append(servletPath).append("?").append("registration").append(
                "=").append(registration == null ? null : encodeValue(registration)).toString();
    }

    public static String installerUrl() {
        String[] names = {"registration", "deviceName"};
        String[] values = {Settings.getProperty("registration"),
                Settings.getProperty("deviceName")};

        // The base comes straight from the installerUrl setting, with no host, port, scheme or
        // srvPath added, so that setting must already be a full URL without a query.
        StringBuffer url = new StringBuffer();
        url.append(Settings.getProperty("installerUrl"));
        url.append("?");
        url.append(joinQuery(names, values));

        return url.toString();
    }

    /**
     * The password goes in the body of the request (postString), not in its URL.
     */
    public static String createUserQuery(String userId, String deviceName,
            String userEmail, String registration) {
        // userId here comes from the argument rather than from Settings, so an account can be
        // created before any userId is stored.
        String[] names = {"module", "protocol-version", "reqType", "userId",
                "deviceName", "userEmail", "registration"};
        String[] values = {"user_manager", "1.2", "create-user", userId, deviceName,
                userEmail, registration};
        return buildQueryForHost(names, values);
    }

    /**
     * The password goes in the body of the request (postString), not in its URL.
     */
    public static String verifyUserDeviceQuery(String userId) {
        String[] names = {"module", "protocol-version", "reqType", "userId"};
        String[] values = {"account", "1.2", "verify-user-device", userId};
        return buildQueryForHost(names, values);
    }

    public static String userDebugInfoQuery() {
        String[] names = {"module", "protocol-version", "userId", "reqType"};
        String[] values = {"user_input", "1.2", Settings.getProperty("userId"),
                "setUserDebugInfo"};

        return buildQueryForHost(names, values);
    }

    public static String userDebugInfoLineQuery() {
        String[] names = {"module", "protocol-version", "userId", "reqType"};
        String[] values = {"user_input", "1.2", Settings.getProperty("userId"),
                "setUserDebugInfoLine"};

        return buildQueryForHost(names, values);
    }

    public static String usernameQuery() {
        // This query carries no userId parameter.
        String[] names = {"module", "protocol-version", "reqType"};
        String[] values = {"account", "1.2", "get-username"};
        return buildQueryForHost(names, values);
    }

    public static String peerAddressQuery() {
        String[] names = {"module", "protocol-version", "userId", "reqType"};
        String[] values = {"account", "1.2", Settings.getProperty("userId"), "get-peer-addr"};
        Settings settings = Settings.getInstance();
        // The service host and port are passed even in peer modes, but buildUrl still picks the
        // scheme by connection mode, so an unknown mode still throws.
        return buildUrl(names, values, settings.getValue("serviceHost"), settings
                .getValue("servicePort"));
    }
}

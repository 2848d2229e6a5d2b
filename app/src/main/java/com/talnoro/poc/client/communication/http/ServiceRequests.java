package com.talnoro.poc.client.communication.http;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.GeneralUtils;

import java.util.Vector;

/**
 * ServiceRequests is responsible to create the URLs for all required service requests.
 */
public final class ServiceRequests {

    /**
     * Joins the given keys and values into a query string; pairs with a null
     * key or value are skipped, and each value is %-encoded.
     *
     * @param keys a list of keys
     * @param values a list of values
     * @return query string
     */
    private static String buildQuery(String[] keys, String[] values) {

        StringBuffer url = new StringBuffer(keys.length * 5 * 2);

        for (int i = 0; i < keys.length; i++) {
            if ((keys[i] != null) && (values[i] != null)) {
                if (i > 0) {
                    url.append("&");
                }
                url.append(keys[i]).append("=").append(RequestUrls.encodeValue(values[i]));
            }
        }

        return url.toString();
    }

    /**
     * Creates a service URL for the configured host and port
     * out of the given keys and values.
     *
     * @param keys a list of keys
     * @param values a list of values
     * @return url
     */
    private static String buildServiceUrl(String[] keys, String[] values) {
        // settings
        Settings settings = Settings.getInstance();
        String serHost = settings.getValue("serviceHost");
        String serPort = settings.getValue("servicePort");
        return buildUrl(keys, values, serHost, serPort);
    }

    /**
     * Creates a service URL with the configured scheme and path
     * out of the given keys and values.
     *
     * @param keys a list of keys
     * @param values a list of values
     * @param serHost host name
     * @param serPort port number
     * @return url
     */
    private static String buildUrl(String[] keys, String[] values,
            String serHost, String serPort) {

        String query = buildQuery(keys, values);
        // settings
        Settings settings = Settings.getInstance();

        String proto = settings.getValue("srvProt");
        String serPath = settings.getValue("srvPath");

        return proto + "://" + serHost + ":" + serPort + serPath + "?" + query;
    }

    /**
     * Create URL for a channel request.
     * @param bufferSize total size the application can use for caching content
     * @param maxItemSize maximum size of a single item that can be cached
     * @param expireNum maximum age of cached items
     * @param channelGuid id of the requested channel
     * @return request string
     */
    public static String buildChannelRequest(
            final long bufferSize,
            final long maxItemSize,
            final int expireNum,
            final String channelGuid) {
        Settings settings = Settings.getInstance();

        String[] keys = new String[] { "module",            //0
                              "protocol-version",           //1
                              "userId",                     //2
                              "reqType",                    //3
                              "channelGuid",                //4
                              "avail",                      //5
                              "maxItemSize",                //6
                              "maxItemAge" };               //7

        String[] values = new String[] { "channel",                             //0
                                "1.2",                                          //1
                                settings.getValue("userId"),                    //2
                                "get-channel",                                  //3
                                channelGuid,                                    //4
                                String.valueOf(bufferSize),                     //5
                                String.valueOf(maxItemSize),                    //6
                                String.valueOf(expireNum) };                    //7
        return buildServiceUrl(keys, values);
    }

    /**
     * Create an URL to send the user input list.
     * 
     * @return request URL
     */
    public static String buildUserInputRequest() {

        return buildServiceUrl(new String[] {"module",
                "protocol-version", "userId", "reqType"
        }, new String[] { "user_input", "1.2",
                Settings.getProperty("userId"),
                "setUserInput" });
    }

    /**
     * Create an URL for content available request.
     * 
     * @param bufferSize total size the application can use for caching content
     * @param maxItemSize maximum size of a single item that can be cached
     * @param expireNum maximum age of cached items
     * @return request returns an URL used for the content available query
     */
    public static String buildContentAvailableRequest(final long bufferSize,
            final long maxItemSize, final int expireNum) {

        return buildServiceUrl(new String[] { "module",
                "protocol-version",
                "userId", 
                "reqType", 
                "avail",
                "maxItemSize",
                "maxItemAge" }, new String[] { 
                        "channel", 
                        "1.2",
                        Settings.getProperty("userId"),
                        "content-available-query",
                        String.valueOf(bufferSize), 
                        String.valueOf(maxItemSize), 
                        String.valueOf(expireNum) });
    }

    /**
     * Create an URL to get the friends list.
     * 
     * @return request URL
     */
    public static String buildFriendsListRequest() {
        return buildServiceUrl(new String[] {"module",
                "protocol-version", "userId", "reqType"
        }, new String[] { "account", "1.2",
                Settings.getProperty("userId"),
                "get-friends-list" });
    }

    /**
     * Create an URL to get the latest available application version.
     * 
     * @return request URL
     */
    public static String buildLatestAppVersionRequest() {
        return buildServiceUrl(new String[] {"module",
                "protocol-version", "userId", "reqType"
        }, new String[] { "account", "1.2",
                Settings.getProperty("userId"),
                "get-latest-device-app-ver" });
    }

    /**
     * builds a string to check installable state of the application for given deviceName
     * 
     * @param deviceName 
     * @param deviceConfig optional, may be null
     * @return request string
     */
    public static String buildDeviceInstallableRequest(
            final String deviceName, final String deviceConfig) {

        Vector keys = new Vector();
        Vector values = new Vector();

        keys.addElement("module");
        keys.addElement("protocol-version");
        keys.addElement("userId");
        keys.addElement("reqType");
        keys.addElement("deviceName");

        values.addElement("account");
        values.addElement("1.2");
        values.addElement(Settings.getProperty("userId"));
        values.addElement("is-device-installable");
        values.addElement(deviceName);

        // allow device config parameter or not
        if (deviceConfig != null) {
            keys.addElement("deviceConfig");
            values.addElement(deviceConfig);
        }

        // copy vector to arrays!
        String[] keyArray = new String[keys.size()];
        String[] valueArray = new String[values.size()];

        keys.copyInto(keyArray);
        values.copyInto(valueArray);

        return buildServiceUrl(keyArray, valueArray);
    }

    /**
     * Create an url to be used for starting the registration process for a
     * user.
     * 
     * @param registration
     *            a random string to be used as a correlation id for mobile
     *            registrations
     * @return an URL to be put in OTA message
     */

    public static String buildRegistrationUrl(String registration) {

        // host, port, and protocol from URL
        Settings settings = Settings.getInstance();
        String serHost = settings.getValue("serviceHost");
        String serPort = settings.getValue("servicePort");
        String serProt = settings.getValue("srvProt");

        return serProt + "://" + serHost + ':' + serPort + '/'
                + "/m/mobileDownloadMain.action" + '?' + "registration"
                + '=' + (registration == null ? null : RequestUrls.encodeValue(registration)) + '&' + "r"
                + GeneralUtils.randomDigits(6);
    }

    /**
     * Create the installer url with the registration and device name.
     * 
     * @return a string with an URL
     */
    public static String buildInstallerUrl() {
        String[] keys = { "registration", "deviceName",
                        "r" };
        String[] values = {
            Settings.getProperty("registration"),
            Settings.getProperty("deviceName"),
            GeneralUtils.randomDigits(6) };

        StringBuffer url = new StringBuffer();
        url.append(Settings.getProperty("installerUrl"));
        url.append("?");
        url.append(buildQuery(keys, values));

        return url.toString();
    }

    /**
     * Create a request string to create a user on the server. The password goes in the body of
     * the request (postString), not in its URL.
     * 
     * @param userId
     *            the user id
     * @param deviceName
     *            name of the mobile device
     * @param userEmail
     *            e-mail address of the user
     * @param registration
     *            correlation id of the registration
     * @return the string for a create-user request.
     */
    public static String buildCreateUserRequest(String userId,
            String deviceName, String userEmail, String registration) {
        return buildServiceUrl(new String[] {
                "module", 
                "protocol-version", 
                "reqType",
                "userId", 
                "deviceName", 
                "userEmail",
                "registration", 
                "r" },
                new String[] { 
                        "user_manager",
                        "1.2",
                        "create-user",
                        userId, 
                        deviceName,
                        userEmail, 
                        registration, 
                        GeneralUtils.randomDigits(6) });
    }

    /**
     * Create request string to verify if user has permission to use client software on a device.
     * The password goes in the body of the request (postString), not in its URL.
     * @param userId property value
     * @return request string
     */
    public static String buildVerifyUserRequest(final String userId) {

        return buildServiceUrl(
            new String[] {
                "module",
                "protocol-version",
                "reqType",
                "userId",
            },
            new String[] {
                "account",
                "1.2",
                "verify-user-device",
                userId,
            });
    }

    /**
     * Create debug info URL.
     * 
     * @return debug info as an URL
     */
    public static String buildSetUserDebugInfoRequest() {

        return buildServiceUrl(new String[] {"module",
                "protocol-version", "userId", "reqType"
        }, new String[] { "user_input", "1.2",
                Settings.getProperty("userId"), "setUserDebugInfo" });
    }

    /**
     * builds request for set user debug info line
     */
    public static String buildSetUserDebugInfoLineRequest() {

        return buildServiceUrl(new String[] {"module",
                "protocol-version", "userId", "reqType"
        }, new String[] { "user_input", "1.2",
                Settings.getProperty("userId"), "setUserDebugInfoLine" });
    }

    public static String getOviHomeUrl() {
        return "http://www.ovi.com";
    }
}

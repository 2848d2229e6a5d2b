/*
 * Checks where RequestUrls and ServiceRequests send each request under each connection setting,
 * and how they percent-encode values, using settings written once before the tests.
 */
package com.talnoro.poc.client.communication.http;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.test.IdleMIDlet;

/** The JAD names the service localhost:8765; the desktop peer is set here. */
public class RequestUrlsTest {
    /**
     * The userId Zoë & Bob encodes ë as its UTF-8 bytes %C3%AB, a space as %20 and & as %26.
     */
    private static final String QUERY = "?module=channel&protocol-version=1.2&userId=Zo%C3%AB%20%26%20Bob"
            + "&reqType=get-channel&channelGuid=harbour&avail=50&maxItemSize=100&maxItemAge=999";

    @BeforeClass
    public static void phone() throws Exception {
        IdleMIDlet.startWithStorage();
        Settings.setString("userId", "Zo\u00eb & Bob");
        Settings.setString("peerHost", "desktop.local");
        Settings.setString("peerPort", "8080");
    }

    /**
     * Sets both routing settings before building, so each call does not depend on what an earlier
     * test left.
     */
    private static String channelQuery(String connection, String btTunnel) {
        Settings.setString("connection", connection);
        Settings.setString("btTunnel", btTunnel);
        return RequestUrls.channelQuery(50, 100, 999, "harbour");
    }

    @Test
    public void overTheAirAsksTheServiceHost() {
        assertEquals("http://localhost:8765//rest/controller" + QUERY, channelQuery("Over the air", "false"));
        // A null channel guid is written as the word null, and the three numbers are written in
        // order as avail, maxItemSize and maxItemAge.
        assertEquals("http://localhost:8765//rest/controller?module=channel&protocol-version=1.2"
                + "&userId=Zo%C3%AB%20%26%20Bob&reqType=get-channel&channelGuid=null&avail=1&maxItemSize=2"
                + "&maxItemAge=3", RequestUrls.channelQuery(1, 2, 3, null));
    }

    @Test
    public void remoteDesktopAsksThePeerAndLearnsItFromTheServiceHost() {
        assertEquals("http://desktop.local:8080//rest/controller" + QUERY, channelQuery("Remote Desktop", "false"));
        // Even in Remote Desktop mode, the peer address itself is asked of the service host.
        assertEquals("http://localhost:8765//rest/controller?module=account&protocol-version=1.2"
                + "&userId=Zo%C3%AB%20%26%20Bob&reqType=get-peer-addr", RequestUrls.peerAddressQuery());
    }

    @Test
    public void serviceRequestsEncodeTheValuesAsWell() {
        assertEquals("http://localhost:8765//rest/controller?module=account&protocol-version=1.2"
                + "&userId=Zo%C3%AB%20%26%20Bob&reqType=get-friends-list", ServiceRequests.buildFriendsListRequest());
    }

    @Test
    public void bluetoothGoesToThePeerInMemoryUnlessTunnelled() {
        // Untunnelled Bluetooth keeps the peer host and port but uses the memory scheme;
        // tunnelled, it becomes plain http to the peer.
        assertEquals("memory://desktop.local:8080//rest/controller" + QUERY, channelQuery("Bluetooth", "false"));
        assertEquals("http://desktop.local:8080//rest/controller" + QUERY, channelQuery("Bluetooth", "true"));
    }
}

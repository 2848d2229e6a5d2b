package com.talnoro.poc.client.test;

/**
 * Channel documents in the form the content server stand-in sends them (get-channel).
 */
public final class Feeds {
    /**
     * Bound to the ib prefix inside HARBOUR, so changing it moves every ib: element into another
     * namespace.
     */
    public static final String IB = "http://www.talnoro.com";

    /** The harbour channel: a clip with segments and an in-media command, and a plain clip. */
    public static final String HARBOUR = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<rss version=\"2.0\" xmlns:ib=\"" + IB + "\"><channel><title>Harbour News</title>"
            + "<link>http://localhost/harbour</link><description>Daily news from the harbour town</description>"
            + "<lastBuildDate>20261217</lastBuildDate><ib:icon></ib:icon><ib:guid>harbour</ib:guid>"
            + "<item><title>Harbour in the morning</title><description>Fishing boats come in at dawn</description>"
            + "<guid>harbour-harbour-morning.3gp</guid><pubDate>20261210</pubDate>"
            + "<enclosure url=\"http://localhost:8765/clips/harbour/harbour-morning.3gp\" type=\"video/3gpp\""
            + " length=\"158870\"><ib:icon></ib:icon><ib:duration>15000</ib:duration></enclosure>"
            + "<ib:seg-des ib:units=\"s\"><ib:seg ib:name=\"Boats\" ib:start=\"0\" ib:end=\"6\"/>"
            + "<ib:seg ib:name=\"Market\" ib:start=\"6\" ib:end=\"15\"/></ib:seg-des>"
            + "<ib:cmd-des><ib:cmd ib:key=\"1\" ib:name=\"market-day\" ib:desc=\"Get the market clip\""
            + " ib:type=\"add-med\"><ib:seg ib:name=\"market-day\" ib:start=\"0\" ib:end=\"15\"/>"
            + "<ib:param name=\"med-uid\" value=\"harbour-market-day.3gp\"/></ib:cmd></ib:cmd-des></item>"
            + "<item><title>Market day</title><description>Stalls &amp; boats along the quay</description>"
            + "<guid>harbour-market-day.3gp</guid><pubDate>20261212</pubDate>"
            + "<enclosure url=\"http://localhost:8765/clips/harbour/market-day.3gp\" type=\"video/3gpp\""
            + " length=\"29804\"><ib:icon></ib:icon><ib:duration>8000</ib:duration></enclosure></item>"
            + "</channel></rss>";

    /**
     * Only constants are held here, so no instance is ever made.
     */
    private Feeds() {
    }
}

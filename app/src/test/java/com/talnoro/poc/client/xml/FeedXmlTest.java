/*
 * Parses the Feeds.HARBOUR document with FeedXml.parseChannels and compares a flat text
 * description of every parsed field with an expected string. It then changes one item's flags,
 * writes the channels back with rssToXml, and checks that the output is well-formed XML. A reparse
 * of that output must describe the same as the channels in memory. describe, segment and date turn
 * the Channel, BinItem and MediaItem tree into one line per channel, item, segment list and
 * command.
 */
package com.talnoro.poc.client.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.talnoro.poc.client.interaction.InMediaCommandDescriptor;
import com.talnoro.poc.client.interaction.SegmentDescriptor;
import com.talnoro.poc.client.interaction.SegmentsDescriptor;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.test.Feeds;
import com.talnoro.poc.client.test.IdleMIDlet;
import com.talnoro.poc.client.util.GeneralUtils;

public class FeedXmlTest {

    @BeforeClass
    public static void phone() throws Exception {
        // Runs once, before any test of the class.
        IdleMIDlet.startWithStorage();
    }

    @Test
    public void channelDocumentParsesAndReadsBackUnchangedAfterWriting() throws Exception {
        Vector channels = FeedXml.parseChannels(Feeds.HARBOUR);
        String parsed = describe(channels);
        // Fields appear in describe's order, separated by bars. An empty string between bars is an
        // empty field, and "null" marks a missing date. The first item has one segment list and
        // one command with a single parameter. The second has neither, so it gets no segments or
        // cmd lines. Its "&" is the decoded character.
        assertEquals("channel Harbour News|http://localhost/harbour|Daily news from the harbour town|"
                + "20261217||harbour\n"
                + " item harbour-harbour-morning.3gp|Harbour in the morning|Fishing boats come in at dawn|"
                + "20261210|null|http://localhost:8765/clips/harbour/harbour-morning.3gp|video/3gpp|158870|"
                + "|15000|flags 0\n"
                + "  segments s: Boats 0-6, Market 6-15,\n"
                + "  cmd 1|market-day|Get the market clip|add-med|segment market-day 0-15|"
                + "med-uid=harbour-market-day.3gp\n"
                + " item harbour-market-day.3gp|Market day|Stalls & boats along the quay|20261212|null|"
                + "http://localhost:8765/clips/harbour/market-day.3gp|video/3gpp|29804||8000|flags 0\n", parsed);

        ((Channel) channels.elementAt(0)).getItem(1).setFlags(16);
        // The second item's flags were set to 16 just before writing, so the round trip also
        // covers a non-zero flags value.
        String written = FeedXml.rssToXml(channels);
        DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
        // A namespace-aware parse throws on malformed text, for example an unescaped & or an
        // undeclared prefix. Parsing the written XML therefore checks that it is well formed.
        xml.setNamespaceAware(true);
        xml.newDocumentBuilder().parse(new InputSource(new StringReader(written)));
        // This compares with describe of the modified channels rather than the expected string,
        // because the flags were changed after that check.
        assertEquals(describe(channels), describe(FeedXml.parseChannels(written)));
    }

    /** Every field the parser fills, in document order. */
    private static String describe(Vector channels) {
        StringBuffer s = new StringBuffer();
        for (int c = 0; c < channels.size(); c++) {
            Channel channel = (Channel) channels.elementAt(c);
            s.append("channel ").append(channel.getKey()).append('|').append(channel.getTitle()).append('|')
                    .append(channel.getImageUrl()).append('|').append(date(channel.getTimestamp())).append('|')
                    .append(channel.getCategory()).append('|').append(channel.getDescription()).append('\n');
            // Each channel line is followed by its items' lines, each indented one space, with the
            // item's segments and commands indented two.
            for (int i = 0; i < channel.itemCount(); i++) {
                BinItem item = channel.getItem(i);
                MediaItem m = item.getMediaEntry();
                s.append(" item ").append(m.getUid()).append('|').append(m.getName()).append('|')
                        .append(m.getDescription()).append('|').append(date(m.getCreated())).append('|')
                        .append(date(m.getModified())).append('|').append(m.getUrl()).append('|')
                        .append(m.getType()).append('|').append(m.getPriority()).append('|')
                        .append(m.getIconUrl()).append('|').append(m.getFileSize()).append("|flags ")
                        .append(item.getFlags()).append('\n');
                // The units of an item without segments are read by nothing.
                SegmentsDescriptor segments = item.getSegments();
                if (segments.getSegmentCount() > 0) {
                    s.append("  segments ").append(segments.getUnits()).append(':');
                    for (int k = 0; k < segments.getSegmentCount(); k++) {
                        s.append(' ').append(segment(segments.getSegment(k))).append(',');
                    }
                    s.append('\n');
                }
                InMediaCommandDescriptor[] commands = item.getCommands().getDescriptors();
                for (int k = 0; k < commands.length; k++) {
                    InMediaCommandDescriptor d = commands[k];
                    s.append("  cmd ").append(d.getKey()).append('|').append(d.getName()).append('|')
                            .append(d.getDescription()).append('|').append(d.getCommand()).append("|segment ")
                            .append(segment(d.getSegment()));
                    // Parameters are numbered from 1, so the loop runs up to getParamCount
                    // inclusive.
                    for (int p = 1; p <= d.getParamCount(); p++) {
                        s.append('|').append(d.getParam(p).getName()).append('=').append(d.getParam(p).getValue());
                    }
                    s.append('\n');
                }
            }
        }
        return s.toString();
    }

    /**
     * Gives name, start and end as "Boats 0-6".
     */
    private static String segment(SegmentDescriptor segment) {
        return segment.getName() + " " + segment.getStart() + "-" + segment.getEnd();
    }

    private static String date(java.util.Date date) {
        // A missing date prints as "null". Any other date goes through GeneralUtils.formatDate
        // with an empty second argument, which the expected strings show as eight digits.
        return date == null ? "null" : GeneralUtils.formatDate(date, "");
    }
}

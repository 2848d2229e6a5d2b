/*
 * Builds a kXML pull parser that processes namespaces and is relaxed when the device configuration
 * maps RELAXED_XML. It then feeds the parser the given string and returns it positioned at the
 * first event after the document start, ready for the caller to read.
 */
package com.talnoro.poc.client.util.xml;

import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParser {

    public static KXmlParser parse(String content) throws IOException, XmlPullParserException {

        KXmlParser parser = new KXmlParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);

        if (DeviceConfiguration.isKeyMapped(DeviceProfile.RELAXED_XML))
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

        return parseDocument(content, parser);
    }

    private static KXmlParser parseDocument(String content, KXmlParser parser) throws XmlPullParserException, IOException {

        // Encoding to bytes and reading them back both use the platform default encoding, so the
        // characters round-trip.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(content.getBytes());
        parser.setInput(new InputStreamReader(byteStream));
        // This call advances past the document start, so the caller's first event is already
        // current.
        parser.next();

        return parser;
    }
}

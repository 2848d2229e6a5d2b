/*
 * Checks which code ResponseParser.parseStatusCode gives for a reply's root element: ok and error
 * give 0 and 1, five document roots give 2 to 6, and anything else, including text with no root at
 * all, gives 999.
 */
package com.talnoro.device_protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseParserTest {

    @Test
    public void bareOkAndErrorRootsGiveTheirCodesButNotWithPrefix() {
        assertEquals(0, ResponseParser.parseStatusCode("<ok/>"));
        assertEquals(1, ResponseParser.parseStatusCode("<?xml version=\"1.0\"?>\n<error>no</error>"));
        assertEquals(999, ResponseParser.parseStatusCode("<ib:ok/>"));
    }

    @Test
    public void documentRootsMatchCaseInsensitivelyWithOrWithoutPrefix() {
        assertEquals(2, ResponseParser.parseStatusCode("<rss version=\"2.0\"><channel/></rss>"));
        // The name ends where a tab, space, newline, slash or closing bracket follows it, so
        // attributes and empty-element forms do not change the code.
        assertEquals(3, ResponseParser.parseStatusCode("<ib:cat\tguid=\"g\"/>"));
        assertEquals(4, ResponseParser.parseStatusCode("<IB:Item attr='x'>"));
        assertEquals(5, ResponseParser.parseStatusCode("<med-rec\n/>"));
        assertEquals(6, ResponseParser.parseStatusCode("<?xml?><ib:int-inf></ib:int-inf>"));
    }

    @Test
    public void bodyWithoutRootOrWithUnknownRootIs999() {
        assertEquals(999, ResponseParser.parseStatusCode("ok"));
        assertEquals(999, ResponseParser.parseStatusCode("<html><body/></html>"));
    }
}

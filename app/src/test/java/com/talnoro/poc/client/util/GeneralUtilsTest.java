/*
 * Checks two cases in GeneralUtils: size formatting and splitting a URL that has no port.
 */
package com.talnoro.poc.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeneralUtilsTest {

    @Test
    public void sizeShowsTheFractionOfTheUnit() {
        // 2047/1024 is about 1.999; the expected 1.9 means the one decimal is cut, not rounded.
        assertEquals("1.9KB", GeneralUtils.formatSize(2047, 1024, 1, true));
    }

    @Test
    public void urlWithoutPortMayHaveAColonInItsPath() throws Exception {
        String[] parts = GeneralUtils.parseUrl("http://localhost/clips/a:b.3gp");
        assertEquals("localhost||/clips|a:b.3gp", parts[1] + "|" + parts[2] + "|" + parts[3] + "|" + parts[4]);
    }
}

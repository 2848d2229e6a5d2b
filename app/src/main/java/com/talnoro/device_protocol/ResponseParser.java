package com.talnoro.device_protocol;

/**
 * Provides an utility to parse response bodies into status codes.
 */
public final class ResponseParser {

    /**
     * Parses the supplied response body to extract the status code from its root element.
     * 
     * @param body the response body to parse.
     * @return the status code for the response, or 999 if the root element is not recognised.
     */
    public static int parseStatusCode(String body) {
        int offset = 0;
        // The body must not be null. A leading "<?...?>" declaration is skipped, so the root
        // search starts at its "?>" rather than taking "<?" as the root.
        if (body.indexOf("<?") >= 0) {
            offset = body.indexOf("?>");
        }
        int rootOffset = body.indexOf('<', offset);
        if (rootOffset == -1) {
            return 999;            
        }
        // The root element name ends at the first '>', '/', or whitespace character
        int closingOffset = Math.min((body.indexOf('>', rootOffset) == -1) ? Integer.MAX_VALUE : body.indexOf('>', rootOffset),
                         Math.min(body.indexOf('/', rootOffset) == -1 ? Integer.MAX_VALUE : body.indexOf('/', rootOffset),
                                  Math.min(body.indexOf(' ', rootOffset) == -1 ? Integer.MAX_VALUE : body.indexOf(' ', rootOffset),
                                           Math.min(body.indexOf('\n', rootOffset) == -1 ? Integer.MAX_VALUE : body.indexOf('\n', rootOffset),
                                                    Math.min(body.indexOf('\t', rootOffset) == -1 ? Integer.MAX_VALUE : body.indexOf('\t', rootOffset),
                                                             body.indexOf('\r', rootOffset) == -1 ? Integer.MAX_VALUE : body.indexOf('\r', rootOffset))))));        
        // Lower-casing makes matching case-insensitive, e.g. "<IB:Item attr='x'>" yields
        // "ib:item", which maps to 4.
        String rootElement = body.substring(rootOffset + 1, closingOffset).toLowerCase();
        // Only the bare names "ok" and "error" match here; "ib:ok" falls through to 999.
        if (rootElement.equals("ok")) {
            return 0;
        } else if (rootElement.equals("error")) {
            return 1;
        } else if (matchesTagName(rootElement, "rss")) {
            return 2;
        } else if (matchesTagName(rootElement, "cat")) {
            return 3;
        } else if (matchesTagName(rootElement, "item")) {
            return 4;
        } else if (matchesTagName(rootElement, "med-rec")) {
            return 5;
        } else if (matchesTagName(rootElement, "int-inf")) {
            return 6;
        } else {
            return 999;
        }
    }
    
    /**
     * Accepts the name alone or with an "ib:" prefix, so "rss" and "ib:rss" both match.
     */
    private static boolean matchesTagName(String tagName, String pattern) {
        return (tagName.equals(pattern) || tagName.equals("ib:" + pattern));
    }
}

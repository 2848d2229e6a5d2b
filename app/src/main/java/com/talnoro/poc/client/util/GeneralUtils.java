package com.talnoro.poc.client.util;

import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.util.exceptions.IllegalAddressException;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Miscellaneous utilities that are used in various places in the program but do not fit in any other place
 * 
 */
public final class GeneralUtils {

    private static Logger log = Logger.getLogger("Gen");

    /**
     * Parses a string with format yyyyMMdd into a date.
     * 
     * @param date
     *            date string with format yyyyMMdd
     * @return Date with given date
     */
    public static Date parseDate(String date) {
        if (date.length() != 8) {
            throw new IllegalArgumentException("date must have format yyyyMMdd");
        }

        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(4, 6));
        int day = Integer.parseInt(date.substring(6, 8));

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);
        return cal.getTime();
    }

    /**
     * Formats a date with the given separator and the pattern yyyyMMdd.
     * 
     * @param date
     *            date to be formatted
     * @param separator
     *            separator
     * @return formatted date
     */
    public static String formatDate(Date date, String separator) {
        if (date == null) {
            throw new IllegalArgumentException("date is null");
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        StringBuffer sb = new StringBuffer(String.valueOf(year));
        sb.append(separator);
        sb.append(zeroPad(month - Calendar.JANUARY + 1, 2));
        sb.append(separator);
        sb.append(zeroPad(day, 2));

        return sb.toString();
    }

    private static String zeroPad(long value, int len) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len - s.length(); i++) {
            sb.append("0");
        }

        sb.append(s);
        return sb.toString();
    }

    /**
     * Returns an URL string that is split into parts.
     * <p>
     * The URL string that is given as parameter is split into its parts protocol, host, port, file directory, file
     * name and anchor. To construct an URL out of the split parts, use: <code>
     * URL := [protocol]"://"[host]":"[port]"/"[filedir]"/"[filename]
     * </code>
     * 
     * @param url
     *            URL string
     * @return string array where<br>
     *         0 : protocol, e.g. "http"<br>
     *         1 : host, e.g. "127.0.0.1"<br>
     *         2 : port, e.g. "8080"<br>
     *         3 : file directory, e.g. "/rms" (no trailing "/" !)<br>
     *         4 : file name, e.g. "test.mp3"<br>
     *         5 : anchor, the text after "#" in the file name
     */
    public static String[] parseUrl(String url) throws IllegalAddressException {
        StringBuffer sb = new StringBuffer(url);
        int i;
        String[] urlParts = new String[6];

        for (i = 0; i <= 5; i++) {
            urlParts[i] = "";
        }

        // parse protocol.
        int idx = url.indexOf(":");
        if (idx > 0) {
            urlParts[0] = url.substring(0, idx);
            sb.delete(0, idx + 1);
        } else if (idx == 0) {
            // idx is 0 -> malformed url
            throw new IllegalAddressException("url format error - protocol");
        }

        // parse host part.
        if (sb.length() > 2 && sb.charAt(0) == '/' && sb.charAt(1) == '/') {
            // remove the leading "//"
            sb.delete(0, 2);

            // parse host, port, filedir parameters
            int hostLen;
            if ((i = sb.toString().indexOf('/')) < 0) { // no file part
                hostLen = sb.length();
            } else {
                hostLen = i;
            }

            // parse port
            int hostPortLen = hostLen;
            if ((i = sb.toString().indexOf(':')) >= 0 && i < hostLen) {
                hostPortLen = i;
                urlParts[2] = sb.toString().substring(i + 1, hostLen);
            }

            // parse host
            urlParts[1] = sb.toString().substring(0, hostPortLen);

            sb.delete(0, hostLen);
        }

        if (sb.length() > 0) {
            String urlTemp = sb.toString();

            // parse file directory
            int pos;
            if ((pos = urlTemp.lastIndexOf('/')) > 0) {
                urlParts[3] = urlTemp.substring(0, pos);
            }

            // parse filename and anchor
            if (pos < urlTemp.length() - 1) {
                urlTemp = urlTemp.substring(pos + 1, urlTemp.length());
                if ((pos = urlTemp.indexOf("#")) >= 0) {
                    urlParts[4] = urlTemp.substring(0, pos);
                    urlParts[5] = urlTemp.substring(pos + 1);
                } else {
                    urlParts[4] = urlTemp;
                }
            }
        }
        return urlParts;
    }

    /**
     * Formats a duration as a string formatted as "mm:ss" or "hh:mm:ss". For example, 400 seconds is "06:40".
     * 
     * @param time
     *            the time in milliseconds
     * @param withHours
     *            if true include hours in result
     * @return The formatted time
     */
    public static String formatDuration(long time, boolean withHours) {
        long totalSeconds = time / 1000; // convert from milliseconds to seconds;
        long sec = totalSeconds % 60;
        long min = (totalSeconds - sec) % 3600 / 60;
        long hour = (totalSeconds - sec - min * 60) / 3600;
        StringBuffer out = new StringBuffer();

        if (withHours) {
            out.append(twoDigits(hour)).append(":");
            out.append(twoDigits(min)).append(":");
        } else {
            out.append(twoDigits(hour * 60 + min)).append(":");
        }
        out.append(twoDigits(sec));
        return out.toString();
    }

    private static String twoDigits(long value) {
        if (value == 0) {
            return "00";
        }
        return (value < 10) ? "0" + value : "" + value;
    }

    /**
     * Format size string by given parameter.
     * 
     * @param size
     *            size in byte
     * @param unit
     *            the unit, can be 1024 KB or 1048576 MB
     * @param decimals
     *            number of decimals digits to display
     * @param appendUnit
     *            whether to append unit string "KB" / "MB", if the parameter is true.
     * @return the formatted string
     */
    public static String formatSize(long size, int unit, int decimals, boolean appendUnit) {
        long divider;
        String unitString;
        if (unit == 1024) {
            divider = 1024;
            unitString = "KB";
        } else if (unit == 1024 * 1024) {
            divider = 1024 * 1024;
            unitString = "MB";
        } else {
            throw new IllegalArgumentException("unknown units " + unit);
        }

        StringBuffer out = new StringBuffer();
        out.append(size / divider);
        out.append('.');
        long remainder = (Math.abs(size) % divider);
        for (int i = 0; i < decimals; i++) {
            remainder *= 10;
        }
        out.append(zeroPad(remainder / divider, decimals));
        if (appendUnit) {
            out.append(unitString);
        }
        return out.toString();
    }

    /**
     * Returns the Windows Explorer path for the given url
     * 
     * @param url
     *            a file:// URL
     * @return the path with backslash separators
     */
    public static String toFilePath(String url) {
        return fileUrlToPath(url, null, '\\');
    }

    private static String fileUrlToPath(String url, String append, char separator) {
        if (!url.toLowerCase().startsWith("file://")) {
            throw new IllegalArgumentException("bad url:" + url);
        }
        String mutedUrl = url.substring("file://".length());
        if (mutedUrl.indexOf(':') != -1 && mutedUrl.startsWith("/")) {
            mutedUrl = mutedUrl.substring(1);
        }
        mutedUrl = mutedUrl.replace('/', separator);
        if (append != null) {
            int i = mutedUrl.lastIndexOf(separator);
            if (i == -1) {
                mutedUrl = append + mutedUrl;
            } else {
                mutedUrl = mutedUrl.substring(0, i + 1) + append + mutedUrl.substring(i + 1);
            }
        }
        return mutedUrl;
    }

    /**
     * Formats a Date including only the time, taken as the fourth space-separated part of Date.toString().
     * 
     * @param date
     *            the date
     * @return the time part, or the whole string if it has fewer parts
     */
    public static String formatTime(Date date) {
        String s = date.toString();
        int i0 = s.indexOf(' ');
        if (i0 != -1) {
            int i1 = s.indexOf(' ', i0 + 1);
            if (i1 != -1) {
                int i2 = s.indexOf(' ', i1 + 1);
                if (i2 != -1) {
                    int i3 = s.indexOf(' ', i2 + 1);
                    if (i3 != -1) {
                        return s.substring(i2 + 1, i3);
                    }
                }

            }
        }
        return s;
    }

    /**
     * Formats an object for a log line. A Date gives its date and time, e.g. "2009-03-05 14:07:55".
     * 
     * @param o
     *            the object
     * @return the readable text
     */
    public static String format(Object o) {
        if (o instanceof Date) {
            return formatDate((Date) o, "-") + " " + formatTime((Date) o);
        }
        return String.valueOf(o);
    }

    /**
     * Returns a string of random decimal digits.
     * 
     * @param count
     *            the number of digits
     * @return count digits, e.g. "042917" for 6
     */
    public static String randomDigits(int count) {
        Random random = new Random();
        StringBuffer sb = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Returns the simple name of the class of the given object.
     * 
     * @param o
     *            an object
     * @return the name of the class
     */
    public static String simpleClassName(Object o) {
        if (o == null) {
            return "null";
        }
        String s = o.toString();
        int i0 = s.lastIndexOf('.');
        int i1 = s.lastIndexOf('@');
        if (i0 > 0 && i1 > 0) {
            return s.substring(i0 + 1, i1);
        }
        return s;
    }

    /**
     * Splits a string into tokens at each occurrence of the delimiter.
     * 
     * @param str
     *            a linear string
     * @param delim
     *            the delimiter.
     * @param doTrim
     *            Trim excess white spaces.
     * @param keepEmpty
     *            Keep empty strings in result.
     * @return A Vector of tokens.
     */
    public static Vector split(String str, char delim, boolean doTrim, boolean keepEmpty) {
        Vector v = new Vector();
        int offset = 0;
        while (offset <= str.length()) {
            String token;
            int newOffset;

            int nextDelimPos = str.indexOf(delim, offset);
            if (nextDelimPos == -1) {
                token = str.substring(offset);
                newOffset = str.length();
            } else {
                token = str.substring(offset, nextDelimPos);
                newOffset = nextDelimPos;
            }
            offset = newOffset + 1; // + 1 for skipping delim char

            if (doTrim) {
                token = token.trim();
            }

            if (keepEmpty || token.length() > 0) {
                v.addElement(token);
            }
        }
        return v;
    }

    /**
     * Converts an absolute filesystem path into an "URL", just prepending file://
     * 
     * @param file_name
     *            an absolute path to a file on the local filesystem.
     * @return an URL pointing to that file.
     */
    public static String toFileUrl(String file_name) {
        String fixed_fn = file_name.replace('\\', '/');
        if (fixed_fn.startsWith("file://")) {
            return fixed_fn;
        }
        if (!fixed_fn.startsWith("/")) {
            fixed_fn = "/" + fixed_fn;
        }
        return "file://" + fixed_fn;
    }

    /**
     * Truncates a string to fit a given width.
     * 
     * @param str
     *            the string to truncate
     * @param width
     *            the allotted width
     * @param f
     *            the font to use
     * @return the string itself if it fits, else a shortened string followed by "..."
     */
    public static String truncateToWidth(String str, int width, Font f) {
        try {
            width -= f.stringWidth("...");
            if (f.stringWidth(str) <= width) {
                return str;
            }
            char[] c = new char[str.length()];
            str.getChars(0, c.length, c, 0);
            int count = 0;
            for (count = 0; f.charsWidth(c, 0, count) < width; count++) {
                // do nothing
            }
            // Return one char less (no matter what)
            count--;
            return str.substring(0, count) + "...";
        } catch (RuntimeException e) {
            log.logWithThrowable("truncatedString", e);
            throw e;
        }
    }

}

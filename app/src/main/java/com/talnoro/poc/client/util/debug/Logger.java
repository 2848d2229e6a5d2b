package com.talnoro.poc.client.util.debug;

import com.talnoro.poc.client.communication.CommunicationFactory;
import com.talnoro.poc.client.communication.ServerConnection;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.RecordStoreUtil;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;
import com.talnoro.poc.client.util.configuration.DeviceProfile;
import com.talnoro.poc.client.util.memory.MemoryUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A basic logging tool.
 *
 */
public final class Logger {

    /**
     * One Logger per name. getLogger returns the cached instance for a name it has seen before.
     */
    protected static Hashtable loggers = new Hashtable();
    protected static Logger defaultLogger;
    protected int sequence;                                                                                             // Helps to provide a unique id for records - used if timestamps are turned off
    protected String loggerName;
    final static int LOG_MODE_SYS_OUT = 1;                                                                          // Prints all messages to standard out.
    final static int LOG_MODE_REMOTE = 2;                                      // Sends messages to a remote logging URL.
    final static int LOG_MODE_RMS = 3;                                                                              // Logs to a recordstore on the platforms filesystem for viewing locally.
    final static int LOG_MODE_SUPPRESSED = 4;                                                                       // Suppresses all logging.
    static int logMode = -1;                                                                                        // -1 until the logging mode is configured
    private static RecordStore store;                                                                               // Record store used for debug logging.
    private static boolean storeOpen;                                                                               // To avoid calling openStore() numerous times, a red flag is set after it has been opened once.
    /**
     * Error codes are keyed as strings with their leading minus sign, exactly as symbianErrorName
     * cuts them from the text.
     */
    private static Hashtable symbianErrors = new Hashtable(16);
    static {
        symbianErrors.put("-1", "KErrNotFound");
        symbianErrors.put("-11", "KErrAlreadyExists");
        symbianErrors.put("-12", "KErrPathNotFound");
        symbianErrors.put("-14", "KErrInUse");
        symbianErrors.put("-21", "KErrAccessDenied");
        symbianErrors.put("-22", "KErrLocked");
        symbianErrors.put("-23", "KErrWrite");
        symbianErrors.put("-26", "KErrDiskFull");
        symbianErrors.put("-28", "KErrBadName");
        symbianErrors.put("-39", "KErrAbort");
        symbianErrors.put("-43", "KErrDirFull");
        symbianErrors.put("-44", "KErrHardwareNotAvailable");
        symbianErrors.put("-46", "KErrPermissionDenied");
    }

    ;
    private boolean useTimestamps = true;                                                                           // Prefixes records with a timestamp instead of the sequence number.
    private boolean useReadableDate = true;                                                                         // Formats timestamps readably instead of using Date.toString().
    Date timestamp = new Date();                                                                                    // Allocate the timestamp object only once
    private static ServerConnection remoteSender;
    private static String remoteUrl;                                                                                // Remote URL to which log statements are sent

    /**
     * Opens the store or the remote sender only for the mode in force now. A logger made while the
     * mode is -1 opens neither.
     */
    private Logger(String loggerName) {
        this.loggerName = loggerName;
        if (logMode == Logger.LOG_MODE_RMS) {
            try {
                openStore();
            } catch (RecordStoreException error) {
                error.printStackTrace();
            }
        } else if (logMode == Logger.LOG_MODE_REMOTE) {
            try {
                initRemote();
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * The mode is read from Settings only while it is -1 and Settings is initialized. Otherwise it
     * stays -1 and log writes nothing except the optional stderr copy.
     */
    public static synchronized Logger getLogger(String loggerName) {
        if (loggers.containsKey(loggerName)) {
            return (Logger) loggers.get(loggerName);
        }

        configureMode();
        if (defaultLogger == null) {
            // The default logger is created once under the name "logger" and is not added to the
            // cache.
            defaultLogger = new Logger("logger");
        }
        Logger logger = new Logger(loggerName);
        loggers.put(loggerName, logger);
        return logger;
    }

    private static void configureMode() {
        if (logMode == -1) {                                                                                // Configure the logging mode if unconfigured
            if (Settings.isInitialized()) {
                String mode = Settings.getProperty("logMode");
                if (mode.equals("rms")) {
                    logMode = Logger.LOG_MODE_RMS;
                } else if (mode.equals("sysOut")) {
                    logMode = Logger.LOG_MODE_SYS_OUT;
                } else if (mode.equals("remote")) {
                    logMode = Logger.LOG_MODE_REMOTE;
                } else {
                    logMode = Logger.LOG_MODE_RMS;                                                           // Default logging mode
                }
            }
        }
    }

    /**
     * Sets static suppression - no logger will print. Note that a separate static - log mode is used instead of maintaining
     * state on each logger since suppression is to be global.
     *
     * @param suppression false to suppress output for all loggers; true to lift an active suppression, reading the
     *                    logging mode from Settings again.
     */
    public static synchronized void setSuppressed(boolean suppression) {
        // Example: setSuppressed(false) sets mode 4. setSuppressed(true) configures the mode
        // again only when it is 4 and otherwise leaves it as it is.
        if (suppression && logMode == LOG_MODE_SUPPRESSED) {
            logMode = -1;                                                    // Unsuppress
            configureMode();
        } else if (!suppression) {
            logMode = LOG_MODE_SUPPRESSED;                                   // Suppress
        }
    }

    public static synchronized void resetStore() throws RecordStoreException {
        openStore();                                                         // A logger made outside RMS mode never opened it
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ignored) {
            // This is possible
        }
        // The flag must be cleared before openStore, or openStore would return at once and leave
        // the store closed.
        storeOpen = false;                                                   // Set the flag to false again to keep with life cycle
        RecordStore.deleteRecordStore("debug_log");
        openStore();
    }

    public final void logThrowable(Throwable error) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        logException(error);
    }

    public final void logException(Throwable error) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        log(describeThrowable(error));
    }

    public final void logDetailed(Throwable errorToLog) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        String basicMessage = errorToLog.getClass().toString() + " " + errorToLog.getMessage() + " " + errorToLog.toString();
        log(basicMessage);
    }

    public final void logWithThrowable(String logString, Throwable error) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        String loggableError = describeThrowable(error);
        log(logString + " " + loggableError);
    }
    
    public final void log(String logMessage) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        // The stderr copy depends only on the config key and is printed even while the mode is -1.
        if (DeviceConfiguration.isKeyMapped(DeviceProfile.LOG_TO_STDERR)) {
            System.err.println(logMessage);
        }
        // Trap errors to avoid killing the calling code
        try {
            if (logMode != -1) {
                if (logMode == LOG_MODE_RMS) {
                    writeRecord(logMessage);
                } else if (logMode == LOG_MODE_SYS_OUT) {
                    System.out.println(logMessage);
                } else if (logMode == LOG_MODE_REMOTE) {
                    sendRemote(logMessage);
                }                                                                                               // else suppress
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final void logMessage(String logMessage) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        log(logMessage);
    }

    /*
     * Level forms used by the callers. All levels go to the same log.
     */
    public final void error(String logMessage) {
        log(logMessage);
    }

    public final void error(String logString, Throwable error) {
        logWithThrowable(logString, error);
    }

    public final void error(Throwable error) {
        logException(error);
    }

    public final void warn(String logMessage) {
        log(logMessage);
    }

    public final void warn(Throwable error) {
        logException(error);
    }

    public final void info(String logMessage) {
        log(logMessage);
    }

    public final void debug(String logMessage) {
        log(logMessage);
    }

    public final void debug(Throwable error) {
        logException(error);
    }

    /**
     * Describes the source of an error in detail. Retrieves information beyond an error message.
     * <p/>
     * Shows: name, what, description
     *
     * @param error the throwable to describe
     * @return A detailed descriptions of an error providing causes and locations.
     */
    public static String describeThrowable(Throwable error) {
        // Leading package names are stripped one dot at a time, but only for dots before the first
        // space and the first colon.
        boolean namesDescribed = false;
        // Example: "java.io.IOException: x" becomes "java.io.IOException: x x", then
        // "io.IOException: x x", then "IOException: x x". With no message it ends as "IOException
        // null".
        String loggableError = error.toString() + " " + error.getMessage();
        while (true) {
            int lastDot = loggableError.indexOf(".");
            int endOfPackageNamePos = loggableError.indexOf(" ");
            endOfPackageNamePos = endOfPackageNamePos < 0
                    ? loggableError.length()
                    : endOfPackageNamePos;
            int endOfComponentNamePos = loggableError.indexOf(":");
            endOfComponentNamePos = endOfComponentNamePos < 0
                    ? loggableError.length()
                    : endOfComponentNamePos;
            boolean mostComponentNameCleared = lastDot >= 0                                                        // An acceptable position is found
                    && lastDot < endOfPackageNamePos                                             // Acceptable in package portion
                    && lastDot < endOfComponentNamePos;                                          // Acceptable in component name portion (not a class in method signature)
            if (!mostComponentNameCleared) {
                break;
            }
            namesDescribed = true;
            loggableError = loggableError.substring(lastDot + 1);
        }

        if (!namesDescribed) {
            // If there was no package to strip, the unshortened class description is used instead.
            loggableError = error.getClass().toString() + " " + error.getMessage();
        }

        String symbianError = symbianErrorName(loggableError);
        if (symbianError != null) {
            loggableError += " [" + symbianError + "]";
        }

        return loggableError;
    }

    /**
     * Looks for a Symbian error by detecting the string "symbian" then retrieving the error name.
     *
     * @param errorString the error description to search
     * @return the Symbian error name, or null if none is found
     */
    private static String symbianErrorName(String errorString) {
        // Example: "... symbian error -14 ..." gives the token "-14", which maps to KErrInUse.
        // Only the first minus after "symbian" is used, and codes missing from the table give
        // null.
        String lowerCaseString = errorString.toLowerCase();
        int symbianPos = lowerCaseString.indexOf("symbian");
        if (symbianPos >= 0) {
            String fallingLineString = lowerCaseString.substring(symbianPos);
            int negativePos = fallingLineString.indexOf('-');
            if (negativePos >= 0) {
                String errorNameString = fallingLineString.substring(negativePos);
                // The token starts at the minus sign, so trimming moves no leading index, and the
                // space position also fits the untrimmed string.
                int spacePos = errorNameString.trim().indexOf(' ');
                if (spacePos >= 0) {
                    errorNameString = errorNameString.substring(0, spacePos);
                }
                errorNameString = errorNameString.trim();
                return (String) symbianErrors.get(errorNameString);
            }
        }

        return null;
    }

    public final void logMemory() {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        logMemoryWithTag(null);
    }

    public final void logMemoryWithTag(String tag) {
        if (logMode == LOG_MODE_SUPPRESSED) {
            return;
        }
        // Garbage is collected first so the free count leaves out memory that can be reclaimed.
        MemoryUtil.collect();
        long memoryFree = Runtime.getRuntime().freeMemory();
        long memoryTotal = Runtime.getRuntime().totalMemory();
        // Example: total 2000000 and free 500000 give "[memo: u=1500000 f=500000 t=2000000]".
        log((tag != null
                ? "[" + tag + ": u= "
                : "[memo: u=")
                + (memoryTotal - memoryFree) + " f=" + memoryFree + " t=" + memoryTotal + "]");
    }

    public static void clearLog() {
        try {
            // Failures are ignored, so clearing a missing store is silent.
            RecordStoreUtil.clearStore("debug_log");
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Opens the store first when no logger created in RMS mode has opened it.
     */
    public static RecordEnumeration getRecords() throws RecordStoreException {
        openStore();
        return store.enumerateRecords(null, null, false);
    }

    public static void deleteStore() throws RecordStoreException {
        openStore();
        store.closeRecordStore();
        storeOpen = false;
        RecordStore.deleteRecordStore("debug_log");
        openStore();
    }

    private static synchronized void openStore() throws RecordStoreException {
        if (!storeOpen || store == null) {                                   // remote mode sets the flag but opens no store
            store = RecordStore.openRecordStore("debug_log", true);
            storeOpen = true;
        }
    }

    private static synchronized void initRemote() throws IOException {
        // This uses the same flag as openStore, so whichever of the two runs first sets it and the
        // other then does nothing.
        if (!storeOpen) {
            remoteSender = CommunicationFactory.create();
            remoteSender.negotiate();

            remoteUrl = RequestUrls.userDebugInfoLineQuery();
            storeOpen = true;
        }
    }

    private static void sendRemote(String mesage) throws IOException {
        remoteSender.postString(remoteUrl, mesage);
    }

    private String currentTimestamp() {
        timestamp.setTime(System.currentTimeMillis());
        return (useReadableDate
                ? GeneralUtils.format(timestamp)
                : timestamp.toString());
    }

    private void writeRecord(String log) throws RecordStoreException, IOException {
        // The store is null unless a logger was created while the mode was RMS, and then the
        // message is dropped.
        if (store == null) {
            return;
        }

        // Example: with timestamps off, logger "net" at sequence 12 writing "hi" stores "net<12>hi
        // ".
        String header = (useTimestamps
                ? loggerName
                + "<" + currentTimestamp()
                : loggerName
                + "<" + sequence)
                + ">" + log + " ";
        // The sequence grows on every write, even while timestamps are used instead.
        sequence++;

        ByteArrayOutputStream out;
        byte[] record;
        out = new ByteArrayOutputStream(header.length());
        out.write(header.getBytes());
        record = out.toByteArray();
        // The length is the byte count, which can be larger than header.length() for multibyte
        // characters.
        store.addRecord(record, 0, out.size());
        out.close();
    }
}

package com.talnoro.poc.client.util.midlet;

/**
 * A lock across the MIDlets of the suite, so that the main application and the automatic sync do
 * not run at the same time. The MIDlets of a suite share one VM, so the holder is kept in a static;
 * the lock is never released while the VM runs.
 */
public final class MidletLock {

    private static String holder;

    /**
     * Takes the lock for the named MIDlet.
     * 
     * @param midletName name of the MIDlet that wants to run
     * @return false while another MIDlet of the suite holds the lock, true otherwise (also when
     *         the named MIDlet already holds it)
     */
    public static synchronized boolean acquire(String midletName) {
        if (holder != null && !holder.equals(midletName)) {
            return false;
        }
        holder = midletName;
        return true;
    }
}

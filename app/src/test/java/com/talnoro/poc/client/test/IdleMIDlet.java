package com.talnoro.poc.client.test;

import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.storage.StorageManager;
import com.talnoro.poc.client.util.configuration.DeviceConfiguration;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that does nothing: it gives a test the emulator's record stores, display and app
 * properties, so the test can call the program's classes the way the program does.
 */
public final class IdleMIDlet extends MIDlet {
    private static IdleMIDlet started;
    /** The phone it runs in. */
    public static Phone phone;

    /**
     * Starts it in the headless phone (see Phone.start) and returns it once it runs.
     */
    public static IdleMIDlet start(String[] overrides) throws Exception {
        phone = Phone.start(IdleMIDlet.class.getName(), overrides);
        for (int i = 0; started == null && i < 400; i++) {
            Phone.pause(50);
        }
        if (started == null) {
            throw new AssertionError("the idle MIDlet did not start");
        }
        return started;
    }

    /**
     * Starts it, then sets up what the program sets up before its managers start: Settings, the
     * device profile of the JAD's deviceConfig, the storage settings and the StorageManager.
     */
    public static IdleMIDlet startWithStorage() throws Exception {
        IdleMIDlet midlet = start(null);
        Settings.initialize(midlet);
        DeviceConfiguration.getInstance().loadKeyProfile(midlet.getAppProperty("deviceConfig"));
        Settings.getInstance().configureStorage();
        StorageManager.create();
        return midlet;
    }

    protected void startApp() {
        started = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

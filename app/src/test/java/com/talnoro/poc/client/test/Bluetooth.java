package com.talnoro.poc.client.test;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.talnoro.poc.client.MboxMIDlet;
import com.talnoro.poc.client.settings.Settings;

import standin.server.ContentService;
import standin.server.PcPeer;

/**
 * Bluetooth for a test: bluecove-emu's emulated stack with its device manager in this JVM
 * (configured by stubs/data/bluetooth.properties), a local device for the phone that every thread
 * without a stack of its own uses, and the PC peer stand-in on a device of its own.
 */
public final class Bluetooth {
    public static final String PEER_ADDRESS = "0B10000000FF";
    public static final File DATA = new File("../stubs/data/content");

    private Bluetooth() {
    }

    /** Gives the phone its Bluetooth device; call before the MIDlet starts. */
    public static void phone() throws Exception {
        System.setProperty("bluecove.emulator.properties", new File("../stubs/data/bluetooth.properties").getAbsolutePath());
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /**
     * Starts MboxMIDlet, stores the Bluetooth connection as the settings screen does, ends the
     * startup as a later start does, and chooses Next on the Bluetooth setup screen that follows,
     * which searches for the PC.
     */
    public static Phone startSetup() throws Exception {
        Phone phone = Phone.start("com.talnoro.poc.client.MboxMIDlet", null);
        phone.waitFor("Startup Wizard", 20000);
        Settings.setString("connection", "Bluetooth");
        Settings.setString("skipBTSetup", "false");
        MboxMIDlet.getInstance().finishStartup(true);
        phone.waitFor("Initial setup", 10000);
        phone.command("Next");
        return phone;
    }

    /** Starts the PC peer, answering from stubs/data/content; what the phone posts goes to store. */
    public static PcPeer startPeer(File store) throws Exception {
        return startPeer(store, true);
    }

    /** As startPeer(store); with authenticate false the PC fails the phone's authentication. */
    public static PcPeer startPeer(File store, boolean authenticate) throws Exception {
        final PcPeer peer = new PcPeer(new ContentService(DATA, store), DATA);
        final FutureTask<Void> opened = new FutureTask<Void>(() -> {
            EmulatorTestsHelper.useThreadLocalEmulator(null, PEER_ADDRESS);
            peer.open(authenticate);
            return null;
        });
        Thread thread = new Thread(() -> {
            opened.run();
            try {
                opened.get();
            } catch (Exception e) {
                return;
            }
            peer.run();
        }, "PC peer");
        thread.setDaemon(true);
        thread.start();
        opened.get(20, TimeUnit.SECONDS);
        return peer;
    }
}

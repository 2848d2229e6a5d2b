/*
 * MicroEmulator's handler for "btspp://" URLs, the one its Connector finds for the scheme: it hands
 * the URL over to BlueCove's JSR-82 implementation, which opens the RFCOMM client or server
 * connection on the Bluetooth stack BlueCove is set up with (bluecove.stack=emulator: bluecove-emu's
 * emulated stack; see the README).
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}

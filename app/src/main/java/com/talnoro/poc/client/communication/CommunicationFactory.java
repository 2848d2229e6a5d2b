package com.talnoro.poc.client.communication;

import com.talnoro.poc.client.communication.bluetooth.BluetoothConnection;
import com.talnoro.poc.client.communication.http.HttpTransport;
import com.talnoro.poc.client.settings.Settings;

/**
 * This factory is responsible to create the communication transport:
 * Bluetooth when the connection setting is Bluetooth, otherwise HTTP.
 */
public final class CommunicationFactory {

    public static ServerConnection create() {
        if (Settings.isBluetooth()) {
            return new BluetoothConnection();
        }
        return new HttpTransport();
    }
}

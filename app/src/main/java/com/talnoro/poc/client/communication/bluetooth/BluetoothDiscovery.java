package com.talnoro.poc.client.communication.bluetooth;

import com.talnoro.device_protocol.ResponseParser;
import com.talnoro.poc.client.communication.http.RequestUrls;
import com.talnoro.poc.client.settings.Settings;
import com.talnoro.poc.client.util.debug.Assert;
import com.talnoro.poc.client.util.debug.Logger;
import com.talnoro.poc.client.util.events.EventDispatcher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Implements local device discovery and peer discovery via the JSR-82
 * Bluetooth protocol.
 */
public final class BluetoothDiscovery implements DiscoveryListener {
    /**
     * Our application's log object.
     */
    private static Logger log = Logger.getLogger("BT");

    /**
     * Device discovery status
     */
    private int inquiryStatus;
    /**
     * Service discovery status.
     */
    private int serviceStatus;
    /**
     * Set by inquiryCompleted and serviceSearchCompleted, so a search that completes before its
     * caller waits is not missed.
     */
    private boolean inquiryDone;
    private boolean serviceSearchDone;

    /**
     * Vector containing the devices discovered during searching.
     */
    private Vector devices = new Vector(8);

    /**
     * Vector containing the device classes for the devices discovered during
     * searching.
     */
    private Vector deviceClasses = new Vector(8);

    /**
     * Vector of discovered services.
     * Only a single service is supported, so devices with multiple services
     * will not be handled.
     */
    private Vector services = new Vector(8);

    /**
     * Vector of discovered device names.
     */
    private Vector deviceNames = new Vector(8);

    /**
     * Hash of discovered devices by their names.
     */
    private Hashtable devicesByName = new Hashtable(8);
    /**
     * Set by abort; checked before each inquiry and each port attempt.
     */
    private boolean aborted = false;

    /**
     * The thread currently blocked in a search wait or a port open, so abort can interrupt it.
     */
    public Thread searchThread;

    private EventDispatcher events;

    void setEvents(EventDispatcher events) {
        this.events = events;
    }

    /**
     * device discovered event.
     */
    public void deviceDiscovered(RemoteDevice remoteDevice,
                                 DeviceClass deviceClass) {
        // devices and deviceClasses are appended together, so an index refers to the same device
        // in both.
        devices.addElement(remoteDevice);
        deviceClasses.addElement(deviceClass);
    }

    /**
     * inquiry device handler.
     */
    public void inquiryCompleted(int status) {
        // notify wakes the thread waiting in inquire, which then reads this status.
        this.inquiryStatus = status;
        synchronized (this) {
            inquiryDone = true;
            this.notify();
        }
    }

    /**
     * servicesDiscovered handler for each service discovered
     */
    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        // Records are appended; searchServices empties the list before each search.
        for (int x = 0; x < serviceRecords.length; x++) {
            ServiceRecord serviceRecord = serviceRecords[x];
            services.addElement(serviceRecord);
        }
    }

    /**
     * service discovery handler
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        // The second argument is the response code; the first is the transaction ID.
        this.serviceStatus = respCode;
        synchronized (this) {
            serviceSearchDone = true;
            this.notify();
        }
    }

    /**
     * Obtains an array of the friendly names of all the devices that have been
     * discovered through a discovery search. The
     * {@link #searchPeers(int)}
     * method must have been called prior to running this method for meaningful
     * results.
     * 
     * For each of these names, the device can be obtained from the
     * {@link #devicesByName}
     * hash.
     *
     * @return an array of the friendly names of all discovered devices.
     */
    public String[] getDeviceNames() {
        // Names and the name map are rebuilt from devices on every call.
        this.deviceNames.removeAllElements();
        this.devicesByName.clear();

        Enumeration devicesEnum = devices.elements();

        while (devicesEnum.hasMoreElements()) {
            RemoteDevice device = (RemoteDevice)devicesEnum.nextElement();

            String deviceName = null;

            try {
                // Asks the remote device for its name over the air, so this can block or fail; a
                // failing device is left out of the result.
                deviceName = device.getFriendlyName(true);
                emitStatus("Found: " + deviceName);
                this.deviceNames.addElement(deviceName);
                // With duplicate names both appear in the array, but the map keeps only the later
                // device.
                this.devicesByName.put(deviceName, device);
            } catch (Exception e) {
                String msg = Logger.describeThrowable(e);
                log.log("Get friendly name failed [" + msg + "]");
                emitStatus("Get friendly name failed [" + msg + "]");
            }
        }

        String[] names = new String[this.deviceNames.size()];
        this.deviceNames.copyInto(names);

        return names;
    }

    /**
     * Opens a connection to the desktop service. If a desktop address has
     * been stored, its ports are scanned for a connection; otherwise the
     * desktop is searched for. The service record of the desktop is then
     * looked up and a connection to it is opened.
     *
     * @param maxTries the number of tries to perform for each
     * search.
     * @return an open connection to the desktop service, or null, should it
     * be unable to connect.
     */
    StreamConnection connectToDesktop(int maxTries) {
        emitStatus("Checking pairs...");

        RemoteDevice rd = null;
        StreamConnection scanned = null;
        // Holds the service URL stored by a previous successful connect or pair.
        String headURL = Settings.getProperty("btDeskAddr");
        if (headURL != null) {
            try {
                // clip extra 'port' component should one exist
                int tempIndex;
                if ((tempIndex = headURL.indexOf(':', headURL.indexOf(':') + 1)) >= 0) {
                    headURL = headURL.substring(0, tempIndex);
                }

                boolean error = true;
                int i = 1;
                // scan ports 1 to 30
                for (i = 1; i < 31; i++) {
                    try {
                        if (aborted) {
                            return null;
                        }
                        // Recorded so abort can interrupt the blocking open.
                        searchThread = Thread.currentThread();
                        scanned = (StreamConnection)Connector.open(headURL + ":" + i, Connector.READ_WRITE, true);
                        searchThread = null;
                        error = false;
                        break;
                    } catch (BluetoothConnectionException e) {
                        log.logWithThrowable("connection failed. port:" + i + " status:" + e.getStatus() + " msg:" + e.getMessage(), e);
                    } catch (Exception e) {
                        log.logWithThrowable("connection failed. port:" + i, e);
                    }
                }
                // After a break, i is the open channel; if every channel failed it is 31 and the
                // method returns just below.
                headURL = headURL + ":" + i;

                if (scanned == null || error) {
                    log.log("connect to service failed (-1)");
                    return null;
                }
                if (aborted) {
                    closeScanned(scanned);
                    return null;
                }
                // Identifies the device from the open connection so its services can be searched
                // without an inquiry.
                rd = RemoteDevice.getRemoteDevice(scanned);
            } catch (IOException e) {
                emitStatus("connect to service failed (-2)");
                log.logWithThrowable("connect to service failed (-2)", e);
                return null;
            }
        }

        // Without a stored address, or when the scan found nothing usable, an inquiry searches for
        // the desktop.
        if (rd == null) {
            emitStatus("Searching for desktop...");
            int totalTrys = 0;
            boolean found;
            do {
                totalTrys++;
                // The attempt number appears in status messages as (#n).
                found = searchPeers(totalTrys);
            } while (! found && totalTrys < maxTries);

            if (! found) {
                return null;
            }

            rd = findDesktop();

            if (rd == null) {
                return null;
            }
        }

        emitStatus("Searching for services...");

        // The service search runs even after a successful channel scan, to get the service record
        // and its URL.
        int totalTrys = 0;

        boolean found;

        do {
            totalTrys++;
            found = searchServices(rd, totalTrys);
        } while (! found && totalTrys < maxTries);

        if (! found) {
            closeScanned(scanned);
            return null;
        }

        ServiceRecord serviceRecord;
        if ((serviceRecord = getService()) != null) {
            // 0 is ServiceRecord.NOAUTHENTICATE_NOENCRYPT and false means no master role.
            String serviceURL = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

            String servicePrefix = serviceURL;
            int semicolonIndex;
            // Drops the parameters after ';' so the address:channel part can be compared with the
            // scanned URL.
            if ((semicolonIndex = servicePrefix.indexOf(';')) != -1) {
                servicePrefix = servicePrefix.substring(0, semicolonIndex);
            }

            // if they match - use the initial connection
            StreamConnection serviceConnection = null;
            // The scanned connection is reused only when it is on the service's channel; with no
            // stored address headURL is null and the service URL is always opened.
            if (servicePrefix.equals(headURL)) {
                serviceConnection = scanned;
            } else {
                try {
                    serviceConnection = (StreamConnection)Connector.open(serviceURL);
                } catch (IOException e) {
                    emitStatus("connect to service failed (-3)");
                    log.logWithThrowable("connect to service failed (-3)", e);
                    return null;
                } finally {
                    // The scanned connection is closed whether or not the new open succeeds.
                    if (scanned != null) {
                        try {
                            scanned.close();
                        } catch (IOException e) {
                            log.logWithThrowable("closing initial connection failed: ", e);
                        }
                    }
                }
            }

            // The full service URL is stored; the next connect trims it back to the address and
            // rescans the channels.
            Settings.setProperty("btDeskAddr", serviceURL);
            boolean immediateCommit = Settings.getBoolean("immediateCommit");
            // Settings are written only when immediateCommit is set; a write failure is logged and
            // the connection is still returned.
            if (immediateCommit) {
                try {
                    Settings.save();
                } catch (IOException e) {
                    log.logWithThrowable("setts save err - 3", e);
                }
            }
            return serviceConnection;
        } else {
            closeScanned(scanned);
            return null;
        }
    }

    /**
     * Closes the connection opened by the channel scan, if any, when connectToDesktop gives up.
     */
    private static void closeScanned(StreamConnection scanned) {
        if (scanned != null) {
            try {
                scanned.close();
            } catch (IOException e) {
                log.logWithThrowable("closing initial connection failed: ", e);
            }
        }
    }

    /**
     * getDeviceNames must have run first, since only it fills devicesByName.
     */
    public void pair(String desktopName) throws IOException {
        // search for the device specified by name
        RemoteDevice rd = (RemoteDevice)this.devicesByName.get(desktopName);

        Assert.checkNotNull(rd, "device");

        int totalTrys = 0;

        boolean b;

        do {
            totalTrys++;
            b = searchServices(rd, totalTrys);
        } while (! b && totalTrys < 3);

        if (! b) {
            throw new IOException("pairing - service search failed");
        }

        // getService yields null when zero or several records were found.
        ServiceRecord serviceRecord = getService();

        Assert.checkNotNull(serviceRecord, "discoveredService");

        if (serviceRecord == null) {
            throw new IOException("pairing - service is null");
        }

        String serviceURL = serviceRecord.getConnectionURL(0, false);
        StreamConnection connection = (StreamConnection)Connector.open(serviceURL);
        BluetoothConnection bluetoothConnection = null;
        try {
            // Authentication is requested after the connection is open; a peer that fails or
            // refuses it is not paired.
            if (!rd.authenticate()) {
                throw new IOException("pairing - authentication failed");
            }

            bluetoothConnection = new BluetoothConnection(connection);
            // The user id is read through a temporary BluetoothConnection wrapped around this
            // connection.
            String userId = bluetoothConnection.fetchString(
                    RequestUrls.usernameQuery());

            // ensure this is even a valid user id (no accidental uploads of error stack
            // traces).
            int decodedId = ResponseParser.parseStatusCode(userId);
            // Only a result of 1 is rejected; any other result stores the id.
            if (decodedId == 1) {
                throw new IOException("Unexpected response: " + userId);
            }

            Settings.setProperty("userId", userId);
        } finally {
            // The connection and its wrapper are closed whether or not the pairing succeeds.
            if (bluetoothConnection != null) {
                bluetoothConnection.shutdown();
            }
            connection.close();
        }
        // Stored so later connects go straight to this address.
        Settings.setProperty("btDeskAddr", serviceURL);

    }

    /**
     * Clears the results from the various vectors of resource: the
     * {@link #devices}, {@link #deviceClasses}, {@link #services} and
     * {@link #deviceNames} vectors.
     */
    public void clearResults() {
        // devicesByName is left unchanged until getDeviceNames rebuilds it.
        devices.removeAllElements();
        deviceClasses.removeAllElements();
        services.removeAllElements();
        deviceNames.removeAllElements();
    }

    /**
     * Starts a peer-to-peer search for devices. This will replace the previous
     * list of found devices, which will be populated by the
     * {@link #deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)}
     * method. Will emit status messages upon completion (or error). However,
     * not that the thread calling this method will be blocked until the
     * discovery has completed.
     * @param attempt the attempt number starting with 1. Used in error
     * messages.
     */
    public boolean searchPeers(int attempt) {
        try {
            return inquire(DiscoveryAgent.GIAC, attempt);
        } catch (BluetoothStateException e) {
            String msg = Logger.describeThrowable(e);
            emitStatus("Peer search failed (#" + attempt + ") ["
                            + msg + "]");

            return false;
        }
    }

    /**
     * Starts a service search on the specified device(s). This will replace the previous
     * list of found services, which will be populated by the
     * {@link #servicesDiscovered(int, javax.bluetooth.ServiceRecord[])}
     * method. Will emit status messages upon completion (or error). However,
     * not that the thread calling this method will be blocked until the
     * discovery has completed.
     * @param attempt the attempt number starting with 1. Used in error
     * messages.
     */
    private boolean searchServices(RemoteDevice dev, int attempt) {
        try {
            // Cleared so the record count below reflects only this search.
            services.removeAllElements();

            // false selects the 128-bit form; the desktop service must advertise this UUID.
            UUID searchedUUID = new UUID("402882E40E50F913010E50F918660013", false); // 128 bits uuid

            UUID[] uuidSet = { searchedUUID };

            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            serviceSearchDone = false;
            // A null attribute set fetches only the default attributes.
            agent.searchServices(null, uuidSet, dev, this);
            synchronized(this) {
                searchThread = Thread.currentThread();

                try {
                    // Blocks until serviceSearchCompleted has run; an interrupt from abort returns
                    // failure.
                    while (!serviceSearchDone) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    // the search thread was presumably interrupted - we'll
                    // just return failure pretty much as if the search failed.
                    return false;
                }
                searchThread = null;
            }


            switch (serviceStatus) {
                case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                // NO_RECORDS shares this branch and fails through the empty-list check.
                case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                    // emit number of services
                    if (services.size() == 0) {
                        emitStatus("No services found (#" + attempt + ")");
                        return false;
                    }

                    // this indicates search was a success. saving to a particular variable might be best.
                    return true;

                case DiscoveryListener.SERVICE_SEARCH_ERROR:
                    emitStatus("Service search error (#" + attempt + ")");
                    return false;

                case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                    // A terminated search returns true, which stops the retry loop; getService
                    // then yields null if no record arrived.
                    devices.removeAllElements();
                    return true;

                case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                    emitStatus("Device not reachable (#" + attempt + ")");
                    return false;

                default:
                    emitStatus("Unexpected discovery code (#" + attempt + ") " + serviceStatus);
                    return false;
            }

        } catch (BluetoothStateException e) {
            String msg = Logger.describeThrowable(e);
            emitStatus("Service search failed (#" + attempt + ") [" + msg + "]");
            return false;
        }
    }

    private ServiceRecord getService() {
        ServiceRecord serviceRecord = null;
        // Exactly one record is accepted; zero or several yield null.
        if (services.size() == 1) {
            serviceRecord = (ServiceRecord)services.elementAt(0);
        } else if (services.size() > 1) {
            log.logMessage("found " + services.size() + " services - expected one");
            serviceRecord = null;
        }
        return serviceRecord;
    }

    /**
     * Attempts to find the desktop among the discovered devices. If only one
     * device was found, it is used. If more than one device was found, the
     * device whose friendly name matches the stored pair name,
     * case-insensitively, is used.
     *
     * @return the desktop device, or null if none was found.
     */
    private RemoteDevice findDesktop() {
        if (devices.size() == 0) {
            return  null;
        } else if (devices.size() == 1) {
            // A single device is used without checking its name.
            return (RemoteDevice)devices.elementAt(0);
        } else {
            Enumeration devicesEnum = devices.elements();

            String searchName = Settings.getProperty("btDeskPair");
            emitStatus("Searching for: " + searchName);

            while (devicesEnum.hasMoreElements()) {
                RemoteDevice device = (RemoteDevice)devicesEnum.nextElement();

                String deviceName = null;
                try {
                    deviceName = device.getFriendlyName(true);
                    emitStatus("Found: " + deviceName);
                } catch (Exception e) {
                    String msg = Logger.describeThrowable(e);
                    emitStatus("Get friendly name failed [" + msg + "]");
                }

                // A device whose name can't be read, or an unset btDeskPair, never matches.
                if (deviceName != null && searchName != null) {
                    if (deviceName.toLowerCase().equals(searchName.toLowerCase())) {
                        emitStatus("Peer search successful: " + searchName);
                        return device;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Emits the status message to the event dispatcher.
     * @param message
     */
    private void emitStatus(String message) {
        if (events != null) {
            events.fireStringArray(message, null, null);
        }
    }

    /**
     * Method implementation to deal with the nuances of device discovery,
     * which is handled via the {@link #devices} vector. This method is
     * contingent upon the
     * {@link #deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)}
     * and {@link #inquiryCompleted(int)} methods.
     *
     * @param accessCode the Bluetooth access code, typically
     * {@link DiscoveryAgent#GIAC}
     * @throws javax.bluetooth.BluetoothStateException if the discovery state
     * of the local device can't be set.
     */
    private boolean inquire(int accessCode, int attempt)
        throws BluetoothStateException {
        if (aborted) {
            log.log("searchDevices - aborted");
            return false;
        }

        try {
            devices.removeAllElements();
            deviceClasses.removeAllElements();

            LocalDevice localDevice = LocalDevice.getLocalDevice();
            // Makes the local device discoverable under GIAC before the inquiry starts.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            inquiryDone = false;
            agent.startInquiry(accessCode, this);

            synchronized(this) {
                searchThread = Thread.currentThread();
                try {
                    // Blocks until inquiryCompleted has run; an interrupt from abort returns
                    // failure.
                    while (!inquiryDone) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    return false;
                }
                searchThread = null;
            }

            switch (inquiryStatus) {
                case DiscoveryListener.INQUIRY_COMPLETED:
                    if (devices.size() == 0) {
                        emitStatus("No devices in range (#" + attempt + ")");
                        return false;
                    } else {
                        // all good
                    }
                    break;

                case DiscoveryListener.INQUIRY_ERROR:
                    emitStatus("Device discovery error (#" + attempt + ")");
                    // intentionally pass through
                case DiscoveryListener.INQUIRY_TERMINATED:
                    // Error and termination both empty devices and return true, so the retry loop
                    // stops and findDesktop returns null.
                    devices.removeAllElements();
                    break;

                default:
                    emitStatus("Unexpected discovery code (#" + attempt + ") " + inquiryStatus);
                    return false;
            }

            return true;

        } catch (BluetoothStateException e) {
            String msg = Logger.describeThrowable(e);

            emitStatus("Peer search failed (#" + attempt + ") [" + msg
                    + "]");

            // searchPeers catches this and emits a second failure status.
            throw e;  // rethrown - search was unsuccessful.
        }
    }

    /**
     * Clear the "abort" flag in preparation of a "continue" call. This will
     * effectively reverse a previous abort call.
     */
    synchronized void clearAbort() {
        aborted = false;
    }

    /**
     * Abort device or service searches (interrupting active threads if they
     * are running).
     */
    synchronized void abort() {
        // Only the flag is set under the lock; a thread blocked in an open or wait is also
        // interrupted.
        aborted = true;
        if (searchThread != null) {
            searchThread.interrupt();
        }
    }
}

// Plain stand-in for the AltBeacon BLE library, which is not served here: the scanner is a device, and there is no BLE radio here, so it never reports a beacon. See README, "stubs/".
package org.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}

// Plain stand-in for the AltBeacon BLE library, which is not served here: the scanner is a device, and there is no BLE radio here, so it never reports a beacon. See README, "stubs/".
package org.altbeacon.beacon;

/** A beacon id part (uuid, major or minor), kept as given, in lower case. */
public class Identifier {
    private final String mValue;

    private Identifier(String value) {
        mValue = value;
    }

    public static Identifier parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty identifier");
        }
        return new Identifier(value.trim().toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue;
    }
}

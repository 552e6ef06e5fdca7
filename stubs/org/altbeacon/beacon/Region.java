// Plain stand-in for the AltBeacon BLE library, which is not served here: the scanner is a device, and there is no BLE radio here, so it never reports a beacon. See README, "stubs/".
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

/** A monitored region; equal by unique id. */
public class Region {
    private final String mUniqueId;
    private final List<Identifier> mIdentifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        mUniqueId = uniqueId;
        mIdentifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public Identifier getId1() {
        return mIdentifiers.get(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && ((Region) o).mUniqueId.equals(mUniqueId);
    }

    @Override
    public int hashCode() {
        return mUniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id: " + mUniqueId + " " + mIdentifiers;
    }
}

// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

/** A way to earn points at a location: action "SCAN" (a QR id) or "CHECKIN". */
public class Affinity {
    private long id;
    private String affinityActionName;
    private long points;

    public long getId() { return id; }
    public String getAffinityActionName() { return affinityActionName; }
    public long getPoints() { return points; }
}

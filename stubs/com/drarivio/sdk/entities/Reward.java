// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import android.os.Parcelable;

/** A reward is a deal that costs points; it opens in the deal's screen. */
public class Reward extends Deal {
    public static final Parcelable.Creator<Reward> CREATOR = ParcelJson.creator(Reward.class);

    private long points;

    public long getPoints() { return points; }
}

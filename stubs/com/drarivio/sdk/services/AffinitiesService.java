// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Affinity;
import com.drarivio.sdk.entities.Location;

import java.util.List;

public class AffinitiesService {
    /** Earns the points of the SCAN affinity whose QR id this is; an unknown id fails. */
    public static void scanCode(String qrId, Callback<Void> callback) {
        String username = Drarivio.getUsername();
        Reply.done(callback, () -> server().scan(username, qrId));
    }

    public static void getAffinitiesAtLocation(Location location, Callback<List<Affinity>> callback) {
        String locationId = Long.toString(location.getId());
        Reply.later(callback, () -> server().find("affinities", Affinity.class, "locationId", locationId));
    }
}

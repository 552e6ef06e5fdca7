// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Location;

import java.util.List;

public class DealsService {
    public static void getDeal(long dealId, Callback<Deal> callback) {
        Reply.later(callback, () -> server().get("deals", dealId, Deal.class));
    }

    public static void getDeals(Callback<List<Deal>> callback) {
        Reply.later(callback, () -> server().find("deals", Deal.class));
    }

    public static void getDealsAtLocation(Location location, Callback<List<Deal>> callback) {
        String locationId = Long.toString(location.getId());
        Reply.later(callback, () -> server().find("deals", Deal.class, "locationId", locationId));
    }
}

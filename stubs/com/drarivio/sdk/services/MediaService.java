// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;

import java.util.List;

public class MediaService {
    /** Top-level media of the context and type not targeted at a location; name, when not null, filters by name. */
    public static void findAll(String name, String mediaContext, String type, Callback<List<Media>> callback) {
        Reply.later(callback, () -> server().find("media", Media.class,
                "context", mediaContext, "type", type, "parentId", "0", "name", name, "locationId", "0"));
    }

    /** As findAll, restricted to media targeted at the location (or at no location). */
    public static void findAllForLocation(String name, String mediaContext, String type, Location location,
                                          Callback<List<Media>> callback) {
        String locationIds = "0|" + location.getId();
        Reply.later(callback, () -> server().find("media", Media.class,
                "context", mediaContext, "type", type, "parentId", "0", "name", name, "locationId", locationIds));
    }

    public static void getFromParent(long parentId, Callback<List<Media>> callback) {
        Reply.later(callback, () -> server().find("media", Media.class, "parentId", Long.toString(parentId)));
    }
}

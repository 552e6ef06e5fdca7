// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;

import java.util.List;

public class EventsService {
    public static void getEvent(long eventId, Callback<Event> callback) {
        Reply.later(callback, () -> server().get("events", eventId, Event.class));
    }

    /** The events at the location, or all events when location is null. */
    public static void getEvents(Location location, Callback<List<Event>> callback) {
        String locationId = location == null ? null : Long.toString(location.getId());
        Reply.later(callback, () -> server().find("events", Event.class, "locationId", locationId));
    }
}

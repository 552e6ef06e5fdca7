// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.drarivio.sdk.entities.Affinity;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.server.PlatformServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LocationsService {
    public static void getLocation(long locationId, Callback<Location> callback) {
        String username = Drarivio.getUsername();
        Reply.later(callback, () -> withUserAttributes(server().get("locations", locationId, Location.class), username));
    }

    /** params are name, value pairs ("notificationEnabled", "true", "merchantId", "3", ...). */
    public static void findLocations(Callback<List<Location>> callback, String... params) {
        String username = Drarivio.getUsername();
        Reply.later(callback, () -> find(username, params));
    }

    /** With nearest, the device's last known location orders the answer nearest first. */
    public static void findLocations(Context context, boolean nearest, Map<String, String> params,
                                     Callback<List<Location>> callback) {
        String username = Drarivio.getUsername();
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.add(param.getKey());
            pairs.add(param.getValue());
        }
        android.location.Location here = nearest ? lastKnownLocation(context) : null;
        Reply.later(callback, () -> {
            List<Location> found = find(username, pairs.toArray(new String[0]));
            if (here != null) {
                found.sort(Comparator.comparingDouble(location -> distance(here, location)));
            }
            return found;
        });
    }

    /** Checks the user in at the location; the location's CHECKIN affinities give points. */
    public static void checkin(Location location, Context context, Callback<Void> callback) {
        String username = Drarivio.getUsername();
        long locationId = location.getId();
        Reply.done(callback, () -> server().checkin(username, locationId));
    }

    public static boolean haveLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static List<Location> find(String username, String... params) {
        List<String> filters = new ArrayList<>();
        boolean notificationEnabled = false;
        for (int i = 0; i + 1 < params.length; i += 2) {
            if ("notificationEnabled".equals(params[i])) {
                notificationEnabled = Boolean.parseBoolean(params[i + 1]);
            } else {
                filters.add(params[i]);
                filters.add(params[i + 1]);
            }
        }
        List<Location> found = new ArrayList<>();
        for (Location location : server().find("locations", Location.class, filters.toArray(new String[0]))) {
            if (!notificationEnabled || location.isGeoNotificationEnabled() || location.isBeaconNotificationEnabled()) {
                found.add(withUserAttributes(location, username));
            }
        }
        return found;
    }

    private static Location withUserAttributes(Location location, String username) {
        PlatformServer server = server();
        String id = Long.toString(location.getId());
        Map<String, String> attributes = location.getAttributes();
        if (!server.find("affinities", Affinity.class, "locationId", id).isEmpty()) {
            attributes.put("hasAffinity", "true");
            if (username != null) {
                attributes.put("points", Long.toString(server.points(username, location.getId())));
            }
        }
        if (!server.find("rewards", Reward.class, "locationId", id).isEmpty()) {
            attributes.put("hasReward", "true");
        }
        if (!server.find("events", Event.class, "locationId", id).isEmpty()) {
            attributes.put("hasEvent", "true");
        }
        return location;
    }

    private static android.location.Location lastKnownLocation(Context context) {
        if (!haveLocationPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location best = null;
        for (String provider : manager.getProviders(true)) {
            android.location.Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        return best;
    }

    private static float distance(android.location.Location from, Location to) {
        float[] metres = new float[1];
        android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(),
                to.getLatitude(), to.getLongitude(), metres);
        return metres[0];
    }
}

/*
 * Runs as a started service that watches a server-supplied set of locations and reacts when the
 * device enters or leaves them, either by comparing network location fixes against each location's
 * radius or by monitoring Bluetooth beacon regions. The first start command runs init, which
 * restores saved state, configures beacon scanning and fetches the locations; the fetch callback
 * rebuilds the watch sets, binds the beacon manager when any beacon region exists and starts
 * location updates. Geo and beacon callbacks share the entered-location list, the time maps that
 * throttle notifications and enter metrics, and the auto check-in runnables, and each change is
 * saved with writeData. A start command with ACTION_GET_CONTENT is answered with a local broadcast
 * of the entered locations.
 */
package com.drarivio.android.ui.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class GeoFence extends Service implements BeaconConsumer, LocationListener,
        MonitorNotifier {
    private static final String TAG = GeoFence.class.getName();
    private static final String CHANNEL_ID = "com.drarivio.GeoFence";
    /**
     * Shared by sendNotification and debugNotification as the notification id and as the
     * PendingIntent request code; each post increments it, so every notification stays separate
     * instead of replacing the previous one.
     */
    private static int notificationCount = 0;

    private LocationManager mLocationManager;
    /**
     * Locations checked on each location fix; addLocation fills it only with locations that have
     * geo notifications enabled.
     */
    private final Set<Location> mGeoLocations = new HashSet<>();
    /**
     * Beacon regions mapped to their locations, filled only when Bluetooth LE was available at
     * init and the location's beacon identifier parses; the same location can also sit in
     * mGeoLocations.
     */
    private final Map<Region, Location> mBeaconLocations = new HashMap<>();
    private BeaconManager mBeaconManager;
    private BackgroundPowerSaver mPowerSaver;
    /**
     * Set once in init from the availability check; while false, addLocation adds no beacon
     * regions.
     */
    private boolean mUseBeacon;

    /**
     * Ids of locations the device is currently inside, newest first because entries are inserted
     * at index 0; readData restores it, and an id stays until an exit is seen.
     */
    private final List<Long> mEnteredLocations = new LinkedList<>();
    /**
     * Ids whose enter metric was sent and whose exit metric is still due, so an exit metric is
     * only sent after a matching enter metric.
     */
    private final Set<Long> mMetricEnteredLocations = new HashSet<>();

    /**
     * Per location id, the time in milliseconds of the last enter notification; an entry within
     * mTimeout of it sends no notification, and onStartCommand sorts by these times.
     */
    private final Map<Long, Long> mTimeEnteredLocations = new HashMap<>();
    /**
     * Per location id, the time of the last enter metric, checked against mMetricTimeout so
     * repeated entries within that window send one metric.
     */
    private final Map<Long, Long> mTimeMetricEnteredLocations = new HashMap<>();
    /**
     * One repeating check-in runnable per location id while the device is inside; its presence is
     * what keeps startAutoCheckin from starting a second loop.
     */
    private final Map<Long, Runnable> mAutoCheckinRunnables = new HashMap<>();

    /**
     * Counts start attempts made without location permission and picks the retry delay in
     * startGeo; only init resets it.
     */
    private int mGeoRequests;

    private final Runnable mStartGeoRunnable = new Runnable() {
        @Override
        public void run() {
            startGeo();
        }
    };

    private final boolean mDebugMessages = Drarivio.getSettings().getBoolean("debugRegions", false);
    /**
     * The setting is in seconds: the default 60 gives 60000 ms, so a location re-entered within a
     * minute of its last notification is entered silently.
     */
    private final long mTimeout = Drarivio.getSettings()
            .getLong("minimumGeoNotificationTimeThresholdInSeconds", 60) * 1000;
    /**
     * The default of 24 * 60 * 60 seconds becomes 86400000 ms, so each location sends at most one
     * enter metric per day.
     */
    private final long mMetricTimeout = Drarivio.getSettings()
            .getLong("minimumRegionEnterTimeThresholdInSeconds", 24 * 60 * 60) * 1000;

    /**
     * Extra meters beyond the entry radius that a fix must exceed before an exit counts; only
     * onLocationChanged applies it.
     */
    private final long mRadiusAddition = Drarivio.getSettings()
            .getLong("additionalRadiusBufferForGeoFenceExit", 0);

    /**
     * Turns on the auto check-in loop and also keeps init from creating the background power
     * saver.
     */
    private final boolean mBackgroundCheckinEnabled = Drarivio.getSettings()
            .getBoolean("backgroundCheckinEnabled", false);

    public final static String EXTRA_IS_CHECKIN = "com.drarivio.private.intent.EXTRA_IS_CHECKIN";
    public final static String EXTRA_LOCATIONS = "EXTRA_LOCATIONS";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Called once, right after init, from the first start command; before Android O it returns
     * without creating a channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = "Location Notifications";
        String description = "A notification that you are near relevant locations";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Restores saved state first so entries from before a restart are known, then sets up the
     * managers and asks LocationsService for the notification-enabled locations.
     */
    private void init() {
        readData();
        mGeoRequests = 0;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        // Waits 60000 ms, one minute, between beacon scans while in background mode.
        mBeaconManager.setBackgroundBetweenScanPeriod(60000);
        try {
            // Adds one more beacon layout to the parser list; any failure while adding it is
            // ignored, and the parsers already in the list stay.
            mBeaconManager.getBeaconParsers().add(
                    new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        } catch (Exception e) {
            // ignore
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !mBackgroundCheckinEnabled) {
            mPowerSaver = new BackgroundPowerSaver(getApplicationContext());
        } else {
            mPowerSaver = null;
        }

        mUseBeacon = true;

        // If Bluetooth LE isn't available, beacon monitoring stays off for the life of this
        // service, because addLocation then skips every beacon region.
        try {
            mBeaconManager.checkAvailability();
        } catch (BleNotAvailableException e) {
            mUseBeacon = false;
        }

        // With no user or a merchant id of 0 only notificationEnabled is sent; otherwise the
        // merchant id is added as text, e.g. merchant 42 sends merchantId "42".
        final String[] defaultParams = new String[] { "notificationEnabled", "true" };
        final String[] params = (Drarivio.getUser() != null && Drarivio.getUser().getMerchantId() != 0)
                ? new String[] { "notificationEnabled", "true",
                        "merchantId", Drarivio.getUser().getMerchantId() + "" }
                : defaultParams;
        LocationsService.findLocations(new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> data) {
                // Unbinds, stops updates and clears the regions before rebuilding, so a repeated
                // fetch replaces the watch sets instead of adding to them; the entered list and
                // time maps are kept.
                mBeaconManager.unbind(GeoFence.this);
                stopGeo();
                clearLocations();
                for (final Location loc : data) {
                    addLocation(loc);
                }
                // Binds only when a beacon region exists; monitoring of those regions starts
                // later, in onBeaconServiceConnect.
                if (!mBeaconLocations.isEmpty()) {
                    mBeaconManager.bind(GeoFence.this);
                }
                startGeo();
            }

            @Override
            public void onFailure(final Throwable e) {
                // Fetches again after 5 minutes, as a start without permission does.
                mHandler.postDelayed(() -> LocationsService.findLocations(this, params), 300000);
            }
        }, params);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mLocationManager is only set by init, so it marks whether this service instance is set
        // up; later start commands skip setup.
        if (mLocationManager == null) {
            init();
            createNotificationChannel();
        }

        if (intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            // send locations
            Intent broadcast = new Intent(Intent.ACTION_GET_CONTENT);
            // Sorted by notification time, newest first; locations with the same time keep their
            // order of entry.
            ArrayList<Location> locations = new ArrayList<>();
            // Each entered id is looked up among geo locations first, then beacon locations; ids
            // without a loaded location or without a notification time are left out, which also
            // keeps the sort below from unboxing a missing time.
            for (Long locId : mEnteredLocations) {
                Location loc = null;
                for (Location l : mGeoLocations) {
                    if (l.getId() == locId) {
                        loc = l;
                        break;
                    }
                }
                if (loc == null) {
                    for (Location l : mBeaconLocations.values()) {
                        if (l.getId() == locId) {
                            loc = l;
                            break;
                        }
                    }
                }
                if (loc != null && mTimeEnteredLocations.containsKey(locId)) {
                    locations.add(loc);
                }
            }
            Collections.sort(locations, (a, b) -> Long.compare(mTimeEnteredLocations.get(b.getId()),
                    mTimeEnteredLocations.get(a.getId())));
            broadcast.putParcelableArrayListExtra(EXTRA_LOCATIONS, locations);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops location updates and the beacon binding, and drops every pending handler post: the
        // fetch retry, a delayed startGeo and the auto check-in loops.
        stopGeo();
        mBeaconManager.unbind(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBeaconServiceConnect() {
        // Runs once binding completes; registers this service for enter and exit callbacks and
        // starts monitoring each region known at that moment. A region whose start throws is
        // simply not monitored.
        mBeaconManager.addMonitorNotifier(this);
        for (final Region region : mBeaconLocations.keySet()) {
            try {
                mBeaconManager.startMonitoringBeaconsInRegion(region);
            } catch (final RemoteException e) {
                // no, there isn't anything we can do here
            }
        }
    }

    /**
     * Stops monitoring each beacon region before the maps are emptied, because afterwards the
     * regions are no longer known.
     */
    private void clearLocations() {
        for (final Region region : mBeaconLocations.keySet()) {
            try {
                mBeaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                // can't help you here
            }
        }
        mGeoLocations.clear();
        mBeaconLocations.clear();
    }

    /**
     * A location with both kinds of notification enabled lands in both collections; one with
     * neither is dropped.
     */
    private void addLocation(final Location location) {
        if (location.isGeoNotificationEnabled()) {
            mGeoLocations.add(location);
            if (mDebugMessages) {
                Log.d(TAG, "Watching location for geo notifications: " + location);
            }
        }
        if (mUseBeacon && location.isBeaconNotificationEnabled()) {
            final Region region = regionFromLoc(location);
            if (region != null) {
                mBeaconLocations.put(region, location);
                if (mDebugMessages) {
                    Log.d(TAG, "Watching location for beacon notifications: " + location);
                }
            }
        }
    }

    /**
     * Does nothing without geo locations. Without permission it reschedules itself, 300000 ms
     * (five minutes) after the first try and 1800000 ms (30 minutes) after later ones; removing
     * the earlier post first keeps a single pending retry.
     */
    @SuppressLint("MissingPermission")
    private void startGeo() {
        if (mGeoLocations.isEmpty()) {
            return;
        }

        if (!LocationsService.haveLocationPermission(this)) {
            mHandler.removeCallbacks(mStartGeoRunnable);
            mHandler.postDelayed(mStartGeoRunnable, mGeoRequests == 0 ? 300000 : 1800000);
            mGeoRequests++;
            return;
        }

        // Network provider updates with zero minimum time and distance, delivered on the main
        // looper, so onLocationChanged runs on the main thread for every fix the provider reports.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f,
                this, Looper.getMainLooper());
    }

    /**
     * Paired with startGeo in the fetch callback and in onDestroy, so this listener is
     * unregistered before it is registered again.
     */
    private void stopGeo() {
        mLocationManager.removeUpdates(this);
    }

    /**
     * Unlike mUseBeacon, this checks availability at each fix, so a location with a beacon region
     * falls back to geo checks whenever the check returns false or throws.
     */
    private boolean isBeaconEnabled() {
        try {
            return mBeaconManager.checkAvailability();
        } catch (BleNotAvailableException e) {
            return false;
        }
    }

    @Override
    public void onLocationChanged(final android.location.Location location) {
        for (final Location loc : mGeoLocations) {
            // Locations that have a beacon region are left to beacon monitoring while Bluetooth is
            // available.
            if (mUseBeacon && mBeaconLocations.containsValue(loc) && (isBeaconEnabled())) {
                // do not use geo when beacon is enabled
                continue;
            }
            android.location.Location targetLoc = new android.location.Location("");
            targetLoc.setLatitude(loc.getLatitude());
            targetLoc.setLongitude(loc.getLongitude());
            final float distance = location.distanceTo(targetLoc);
            // The fix's accuracy widens the radius, and an exit needs mRadiusAddition more: with
            // radius 100 m, accuracy 20 m and an addition of 50 m, a fix at 120 m or less is
            // inside, one beyond 170 m is outside, and one in between changes nothing.
            final float radius = loc.getGeoFenceRadius() + location.getAccuracy();
            final boolean inside = distance <= radius;
            final boolean outside = distance > (radius + mRadiusAddition);
            final boolean isLocated = mEnteredLocations.contains(loc.getId());
            // Called on every inside fix, not only on entry; startAutoCheckin ignores locations
            // that already have a running loop.
            if (inside) {
                startAutoCheckin(loc);
            }
            if (inside && !isLocated) {
                debugNotification("entered GPS region", loc);
                mEnteredLocations.add(0, loc.getId());
                // The time is stored only when a notification goes out, so the window counts from
                // the last notification: notified at 0 s, re-entry at 30 s stays silent and keeps
                // time 0, re-entry at 70 s notifies again.
                if (!mTimeEnteredLocations.containsKey(loc.getId()) ||
                        ((mTimeEnteredLocations.get(loc.getId())) + mTimeout <= System.currentTimeMillis())) {
                    mTimeEnteredLocations.put(loc.getId(), System.currentTimeMillis());
                    final String message = loc.getGeoEnterNotificationText();
                    sendNotification(message, loc);
                }
                // The id joins mMetricEnteredLocations only when an enter metric is sent, so a
                // throttled entry later exits without an exit metric.
                if (!mTimeMetricEnteredLocations.containsKey(loc.getId()) ||
                        ((mTimeMetricEnteredLocations.get(loc.getId())) + mMetricTimeout <= System.currentTimeMillis())) {
                    MetricsService.send(MetricsService.Type.ENTER_GEO_REGION,
                            Long.toString(loc.getId()), this, null);
                    mTimeMetricEnteredLocations.put(loc.getId(), System.currentTimeMillis());
                    mMetricEnteredLocations.add(loc.getId());
                }
                writeData();
            }
            // Needs a saved entry; ids restored by readData count too, so an exit after a restart
            // still clears them and cancels their check-in.
            if (outside && isLocated) {
                debugNotification("exited GPS region", loc);
                if (mMetricEnteredLocations.contains(loc.getId())) {
                    MetricsService.send(MetricsService.Type.EXIT_GEO_REGION,
                            Long.toString(loc.getId()), this, null);
                    mMetricEnteredLocations.remove(loc.getId());
                }
                mEnteredLocations.remove(loc.getId());
                cancelAutoCheckin(loc.getId());
                writeData();

            }
        }
    }

    /**
     * Posts nothing for a null or empty text or when DrarivioMessagingService.isEnabled returns
     * false. A tap opens the app's launch activity with EXTRA_SKIPPABLE, the check-in flag and,
     * unless the hide attribute parses as true, the location itself.
     */
    private void sendNotification(String message, Location loc) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (!DrarivioMessagingService.isEnabled(this)) {
            return;
        }
        // setup an intent to start on a notification press
        NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.putExtra("EXTRA_SKIPPABLE", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_IS_CHECKIN, loc.isCheckinEnabled());
        if (!loc.hasAttribute("hide") || !Boolean.parseBoolean(loc.getAttribute("hide"))) {
            intent.putExtra(LocationDetails.EXTRA_LOCATION, loc);
        }
        // FLAG_CANCEL_CURRENT replaces any older pending intent with the same request code, so the
        // extras always belong to this location.
        PendingIntent pi = PendingIntent.getActivity(this, notificationCount, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new android.support.v4.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message))
                .build();
        notMgr.notify(notificationCount++, notification);
    }

    /**
     * Auto check-in starts before the duplicate check, so a region entered while its id is already
     * listed, restored after a restart or entered by geo, still gets its loop. Throttling of
     * notification and metric follows the same rules as the geo path.
     */
    @Override
    public void didEnterRegion(final Region region) {
        android.util.Log.e(TAG, "didEnterRegion: " + region);
        final Location loc = mBeaconLocations.get(region);
        if (loc == null) {
            return;
        }
        startAutoCheckin(loc);
        if (mEnteredLocations.contains(loc.getId())) {
            return;
        }
        mEnteredLocations.add(0, loc.getId());
        debugNotification("entered beacon region", loc);
        if (!mTimeEnteredLocations.containsKey(loc.getId()) ||
                ((mTimeEnteredLocations.get(loc.getId()) + mTimeout) <= System.currentTimeMillis())) {
            sendNotification(loc.getBeaconEnterNotificationText(), loc);
            mTimeEnteredLocations.put(loc.getId(), System.currentTimeMillis());
        }
        if (!mTimeMetricEnteredLocations.containsKey(loc.getId()) ||
                ((mTimeMetricEnteredLocations.get(loc.getId())) + mMetricTimeout <= System.currentTimeMillis())) {
            MetricsService.send(MetricsService.Type.ENTER_BEACON_REGION,
                    Long.toString(loc.getId()), this, null);
            mTimeMetricEnteredLocations.put(loc.getId(), System.currentTimeMillis());
            mMetricEnteredLocations.add(loc.getId());
        }
        writeData();
    }

    /**
     * Doesn't check that the id was entered: removing an absent id changes nothing, and the exit
     * metric depends only on mMetricEnteredLocations.
     */
    @Override
    public void didExitRegion(final Region region) {
        android.util.Log.e(TAG, "didExitRegion: " + region);
        final Location loc = mBeaconLocations.get(region);
        if (loc == null) {
            return;
        }
        mEnteredLocations.remove(loc.getId());
        if (mMetricEnteredLocations.contains(loc.getId())) {
            MetricsService.send(MetricsService.Type.EXIT_BEACON_REGION,
                    Long.toString(loc.getId()), this, null);
            mMetricEnteredLocations.remove(loc.getId());
        }
        cancelAutoCheckin(loc.getId());
        writeData();
        debugNotification("exited beacon region", loc);
    }

    @Override
    public void didDetermineStateForRegion(final int state, final Region region) {
        // no implementation for this method
    }

    /**
     * Expects the beacon identifier as three comma-separated parts, each parsed as an Identifier,
     * and uses the location id as the region's unique id. A null identifier, fewer than three
     * parts or a failed parse returns null, so addLocation skips beacon monitoring for that
     * location; extra parts are ignored.
     */
    private static Region regionFromLoc(final Location loc) {
        try {
            final String[] values = loc.getBeaconIdentifier().split(",");
            return new Region(String.valueOf(loc.getId()),
                    Identifier.parse(values[0]),
                    Identifier.parse(values[1]),
                    Identifier.parse(values[2]));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // no implementation for this method
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // no implementation for this method
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // no implementation for this method
    }

    /**
     * Acts only when background check-in is on and no loop runs for this location; the
     * backgroundAutoCheckin attribute must parse as true, and Boolean.parseBoolean gives false for
     * null or any text other than true, ignoring case.
     */
    private void startAutoCheckin(final Location loc) {
        if (!mBackgroundCheckinEnabled || mAutoCheckinRunnables.containsKey(loc.getId())) {
            return;
        }
        final String val = loc.getAttribute("backgroundAutoCheckin");
        final boolean backgroundAutoCheckin = Boolean.parseBoolean(val);
        if (backgroundAutoCheckin) {
            autoCheckin(loc);
        }
    }

    /**
     * Checks in right away, then reschedules itself. The autoCheckinFrequency attribute is in
     * seconds: "120" gives 120000 ms, while a missing or non-numeric value keeps the 300000 ms
     * default.
     */
    private void autoCheckin(final Location loc) {
        LocationsService.checkin(loc, this, null);

        // reset auto check-in timer
        int milliseconds = 5 * 60 * 1000;
        final String frequency = loc.getAttribute("autoCheckinFrequency");
        if (frequency != null && frequency.length() > 0) {
            try {
                milliseconds = Integer.parseInt(frequency) * 1000;
            } catch (Exception e) {
                // do nothing
            }
        }
        // Zero or less stops repeating and stores no runnable, so the next inside fix or region
        // entry checks in again at once.
        if (milliseconds > 0) {
            // The runnable made on the first call is reused for each repeat, so cancelAutoCheckin
            // can remove it through the stored reference.
            if (!mAutoCheckinRunnables.containsKey(loc.getId())) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        autoCheckin(loc);
                    }
                };
                mAutoCheckinRunnables.put(loc.getId(), runnable);
            }
            mHandler.postDelayed(mAutoCheckinRunnables.get(loc.getId()), milliseconds);
        }
    }

    /**
     * Removing the map entry as well lets startAutoCheckin start a fresh loop on the next entry.
     */
    private void cancelAutoCheckin(long id) {
        if (mAutoCheckinRunnables.containsKey(id)) {
            mHandler.removeCallbacks(mAutoCheckinRunnables.get(id));
            mAutoCheckinRunnables.remove(id);
        }
    }

    /**
     * Saves all four collections as JSON with apply. The keys don't follow the fields:
     * "mEnteredLocations" holds mTimeEnteredLocations and "mAutoCheckinLocations" holds
     * mEnteredLocations, and readData reads them back with the same pairing. Failures are only
     * logged.
     */
    private void writeData() {
        try {
            SharedPreferences settings = getSharedPreferences("GeoFence", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putString("mEnteredLocations", Drarivio.getGson().toJson(mTimeEnteredLocations));
            prefsEditor.putString("mMetricEnteredLocations",
                    Drarivio.getGson().toJson(mMetricEnteredLocations));
            prefsEditor.putString("mAutoCheckinLocations", Drarivio.getGson().toJson(mEnteredLocations));
            prefsEditor.putString("mTimeMetricEnteredLocations",
                    Drarivio.getGson().toJson(mTimeMetricEnteredLocations));
            prefsEditor.apply();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Problem writing data", t);
        }
    }

    /**
     * Reads the keys in a fixed order and stops at the first failure, logging it and keeping
     * whatever was restored before that point. Values are added to the existing collections, not
     * swapped in.
     */
    private void readData() {
        try {
            SharedPreferences settings = getSharedPreferences("GeoFence", Context.MODE_PRIVATE);
            Type listType = new TypeToken<List<Long>>() {}.getType();
            List<Long> autoCheckinLocations =
                    Drarivio.getGson()
                            .fromJson(settings.getString("mAutoCheckinLocations", ""), listType);
            mEnteredLocations.addAll(autoCheckinLocations);
            List<Long> metricEnteredLocations =
                    Drarivio.getGson()
                            .fromJson(settings.getString("mMetricEnteredLocations", ""), listType);
            mMetricEnteredLocations.addAll(metricEnteredLocations);
            Type mapType = new TypeToken<Map<Long, Long>>() {}.getType();
            Map<Long, Long> map = Drarivio.getGson()
                    .fromJson(settings.getString("mEnteredLocations", ""), mapType);
            mTimeEnteredLocations.putAll(map);
            Map<Long, Long> metricMap = Drarivio.getGson()
                    .fromJson(settings.getString("mTimeMetricEnteredLocations", ""), mapType);
            mTimeMetricEnteredLocations.putAll(metricMap);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Problem reading data", t);
        }
    }

    /**
     * Posts only when the debugRegions setting is true; it shares the notification counter, so
     * debug notices never replace real ones.
     */
    private void debugNotification(final String title, final Location loc) {
        if (mDebugMessages) {
            NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new android.support.v4.app.NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText("location " + loc)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();
            notMgr.notify(notificationCount++, notification);
        }
    }
}

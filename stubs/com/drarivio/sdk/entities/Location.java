// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/** A merchant's location (for the station app, a station). Equal by id. */
public class Location implements Parcelable {
    public static final Parcelable.Creator<Location> CREATOR = ParcelJson.creator(Location.class);

    private long id;
    private long merchantId;
    private String name;
    private String description;
    private String locationType;
    private String contactName;
    private String phone;
    private String email;
    private String address1;
    private String city;
    private String stateOrProvince;
    private String postalCode;
    private String url;
    private double latitude;
    private double longitude;
    private float geoFenceRadius;
    private boolean geoNotificationEnabled;
    private boolean beaconNotificationEnabled;
    private String beaconIdentifier;
    private String geoEnterNotificationText;
    private String beaconEnterNotificationText;
    private boolean checkinEnabled;
    private Map<String, String> attributes = new HashMap<>();

    public long getId() { return id; }
    public long getMerchantId() { return merchantId; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getLocationType() { return locationType; }
    public String getContactName() { return contactName; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getAddress1() { return address1; }
    public String getCity() { return city; }
    public String getStateOrProvince() { return stateOrProvince; }
    public String getPostalCode() { return postalCode; }
    public String getUrl() { return url; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    /** In metres. */
    public float getGeoFenceRadius() { return geoFenceRadius; }
    public boolean isGeoNotificationEnabled() { return geoNotificationEnabled; }
    public boolean isBeaconNotificationEnabled() { return beaconNotificationEnabled; }
    /** "uuid,major,minor". */
    public String getBeaconIdentifier() { return beaconIdentifier; }
    public String getGeoEnterNotificationText() { return geoEnterNotificationText; }
    public String getBeaconEnterNotificationText() { return beaconEnterNotificationText; }
    public boolean isCheckinEnabled() { return checkinEnabled; }
    /** Attributes include "points", the signed-in user's points here. */
    public boolean hasAttribute(String name) { return attributes.containsKey(name); }
    public String getAttribute(String name) { return attributes.get(name); }
    public Map<String, String> getAttributes() { return attributes; }

    @Override public boolean equals(Object o) { return o instanceof Location && ((Location) o).id == id; }
    @Override public int hashCode() { return Long.hashCode(id); }
    @Override public String toString() { return name + " (" + id + ")"; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { ParcelJson.write(this, dest); }
}

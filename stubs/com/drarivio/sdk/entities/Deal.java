// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/** A deal; the natural order is by sortOrder, then name. */
public class Deal implements Parcelable, Comparable<Deal> {
    public static final Parcelable.Creator<Deal> CREATOR = ParcelJson.creator(Deal.class);

    private long id;
    private String name;
    private String description;
    private String finePrint;
    private Image image;
    private Date endDate;
    private long locationId;
    private int sortOrder;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getFinePrint() { return finePrint; }
    public Image getImage() { return image; }
    public Date getEndDate() { return endDate; }
    public long getLocationId() { return locationId; }

    @Override public int compareTo(Deal other) {
        int order = Integer.compare(sortOrder, other.sortOrder);
        return order != 0 ? order : String.valueOf(name).compareTo(String.valueOf(other.name));
    }
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { ParcelJson.write(this, dest); }
}

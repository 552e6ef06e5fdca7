// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Event implements Parcelable {
    public static final Parcelable.Creator<Event> CREATOR = ParcelJson.creator(Event.class);

    private long id;
    private String name;
    private String description;
    private Image image;
    private Date startDate;
    private Date endDate;
    private long locationId;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public Image getImage() { return image; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public long getLocationId() { return locationId; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { ParcelJson.write(this, dest); }
}

/*
 * Holds one episode's title, link, description, author, id, publication date and duration in final
 * fields, and flattens them into an Android Parcel so that lists of episodes can be passed in
 * Intents. writeToParcel and the Parcel constructor must agree on the order: five strings, then
 * the two dates as epoch-millisecond longs.
 */
package com.drarivio.whb.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Podcast implements Parcelable {
	public final String title;
	public final String link;
	public final String description;
	public final String id;
	public final Date duration;
	public final String author;
	public final Date date;
	public Podcast(String title, String link, String description, String author, String id, Date date, Date duration) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.author = author;
		this.id = id;
		this.date = date;
		this.duration = duration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.link);
		dest.writeString(this.description);
		dest.writeString(this.author);
		dest.writeString(this.id);
		// A null date is written as -1, and the reader turns -1 back into null; the next line does
		// the same for duration.
		dest.writeLong( date!=null?date.getTime():-1);
		dest.writeLong( duration!=null?duration.getTime():-1);
	}

	/**
	 * Reads in exactly the order writeToParcel wrote; reordering either side shifts every later
	 * value into the wrong field.
	 */
	protected Podcast(Parcel in) {

		this.title = in.readString();
		this.link = in.readString();
		this.description = in.readString();
		this.author = in.readString();
		this.id = in.readString();
		long millis = in.readLong();
		this.date = millis!=-1?new Date(millis):null;
		millis = in.readLong();
		this.duration = millis!=-1?new Date(millis):null;
	}

	public static final Parcelable.Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>() {
		@Override
		public Podcast createFromParcel(Parcel source) {
			return new Podcast(source);
		}

		@Override
		public Podcast[] newArray(int size) {
			return new Podcast[size];
		}
	};
}

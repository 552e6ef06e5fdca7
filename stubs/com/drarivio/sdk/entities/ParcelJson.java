// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Array;

/** Entities travel in parcels as their JSON. */
final class ParcelJson {
    private ParcelJson() { }

    static void write(Object entity, Parcel dest) {
        dest.writeString(Drarivio.getGson().toJson(entity));
    }

    static <T> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return Drarivio.getGson().fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}

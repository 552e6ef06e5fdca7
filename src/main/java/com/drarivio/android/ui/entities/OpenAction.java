/*
 * Holds a name and a string-to-string attribute map, built either from a JSON object or from a
 * link's query parameters, and carries both through a Parcel. Readers use hasAttribute and
 * getAttribute. getAction and getServiceName turn a missing key into an empty string, while getUrl
 * gives null.
 */
package com.drarivio.android.ui.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * An action to run, named, with the attributes of a tile's "openAction" JSON object or of a
 * drarivio://openaction?key=value link.
 */
public class OpenAction implements Parcelable {
    private final String mName;
    /**
     * Written only by the constructors and by fromUrl; there is no public setter.
     */
    private final Map<String, String> mAttributes = new HashMap<>();

    /**
     * A null or unparsable openAction gives an action without attributes.
     */
    public OpenAction(String name, String openAction) {
        // A null name becomes "", so getName never returns null for actions built by this
        // constructor.
        mName = name == null ? "" : name;
        try {
            JsonElement json = JsonParser.parseString(openAction);
            // A JSON array or primitive is ignored, which leaves the map empty.
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (!value.isJsonNull()) {
                        // JSON null values are dropped, and strings and numbers keep their text,
                        // so {"id":4} gives "4". Nested objects or arrays are stored as their JSON
                        // text.
                        mAttributes.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                }
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Reads in the same order writeToParcel writes: the name, a count, then that many key/value
     * pairs. Changing one side alone corrupts restored actions.
     */
    private OpenAction(Parcel in) {
        mName = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            mAttributes.put(in.readString(), in.readString());
        }
    }

    /**
     * drarivio://openaction?serviceName=getDeals&id=4&name=Deals gives an action; any other URL
     * gives null.
     */
    public static OpenAction fromUrl(Uri uri) {
        if (uri == null || !"drarivio".equalsIgnoreCase(uri.getScheme())
                || !"openaction".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        // Passing null JSON gives an empty map. The loop below then copies every query parameter,
        // including name itself, so ?name=Deals also sets an attribute "name".
        OpenAction action = new OpenAction(uri.getQueryParameter("name"), null);
        for (String key : uri.getQueryParameterNames()) {
            // Uri.getQueryParameter returns the first value, so a repeated key keeps only its
            // first occurrence.
            action.mAttributes.put(key, uri.getQueryParameter(key));
        }
        return action;
    }

    public String getName() {
        return mName;
    }

    public String getAction() {
        // Falls back to "" so callers can compare without a null check.
        return hasAttribute("action") ? getAttribute("action") : "";
    }

    public String getServiceName() {
        return hasAttribute("serviceName") ? getAttribute("serviceName") : "";
    }

    public String getUrl() {
        // No fallback here: a missing url gives null.
        return getAttribute("url");
    }

    public boolean hasAttribute(String name) {
        return mAttributes.containsKey(name);
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mAttributes.size());
        for (Map.Entry<String, String> entry : mAttributes.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<OpenAction> CREATOR = new Creator<OpenAction>() {
        @Override
        public OpenAction createFromParcel(Parcel in) {
            return new OpenAction(in);
        }

        @Override
        public OpenAction[] newArray(int size) {
            return new OpenAction[size];
        }
    };
}

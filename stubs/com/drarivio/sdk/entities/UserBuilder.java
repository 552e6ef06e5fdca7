// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import com.drarivio.sdk.services.Drarivio;
import com.google.gson.JsonObject;

/** Builds a changed copy of a user. */
public class UserBuilder {
    private final JsonObject user;

    public UserBuilder(User user) {
        this.user = Drarivio.getGson().toJsonTree(user).getAsJsonObject();
    }

    public UserBuilder setLocationId(String locationId) {
        user.addProperty("locationId", locationId);
        return this;
    }

    public User build() { return Drarivio.getGson().fromJson(user, User.class); }
}

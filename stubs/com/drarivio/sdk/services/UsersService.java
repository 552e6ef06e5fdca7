// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import android.content.Context;

import com.drarivio.sdk.entities.User;
import com.google.gson.JsonElement;

import java.util.UUID;

public class UsersService {
    /** True when nobody is signed in or the signed-in user is anonymous. */
    public static boolean isUserAnonymous(Context context) {
        return Drarivio.getUsername() == null || Drarivio.isAnonymous();
    }

    public static void userExists(String username, Callback<Boolean> callback) {
        Reply.later(callback, () -> server().userExists(username));
    }

    /** Saves the user under username; when it is the signed-in user, Drarivio.getUser() becomes the saved copy. */
    public static void updateUser(String username, User user, Callback<Void> callback) {
        JsonElement password = Drarivio.getGson().toJsonTree(user).getAsJsonObject().get("password");
        boolean registers = password != null && !password.getAsString().isEmpty();
        User copy = Drarivio.getGson().fromJson(Drarivio.getGson().toJson(user), User.class);
        Reply.done(callback, () -> {
            String saved = server().saveUser(username, copy);
            if (username.equals(Drarivio.getUsername())) {
                Drarivio.signIn(saved, Drarivio.getToken().getToken(), Drarivio.isAnonymous() && !registers);
            }
        });
    }

    /** Creates an anonymous user on the server and signs it in (Drarivio.setUser(..., true)). */
    public static void createAnonymousUser(Callback<Void> callback) {
        Reply.done(callback, () -> Drarivio.signIn(server().createAnonymousUser(), UUID.randomUUID().toString(), true));
    }

    public static void deleteUser(String username, Callback<Void> callback) {
        Reply.done(callback, () -> server().deleteUser(username));
    }
}

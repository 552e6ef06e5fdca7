// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivio.sdk.entities.Settings;
import com.drarivio.sdk.entities.Token;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.server.PlatformServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.UUID;

/** The client's state: API key, settings, the signed-in user, client code and session token. */
public class Drarivio {
    public enum SocialType { FACEBOOK }

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private static Context sContext;
    private static String sApiKey;
    private static Settings sSettings = new Settings();
    private static String sUsername;
    private static String sClientCode;
    private static String sToken = "";
    private static boolean sAnonymous;

    static {
        PlatformServer.onReset(new Runnable() {
            @Override
            public void run() {
                clearUser();
                sSettings = new Settings();
            }
        });
    }

    public static void setApiKey(String apiKey, Context context) {
        sApiKey = apiKey;
        sContext = context.getApplicationContext();
        sSettings = new Settings();
        SharedPreferences prefs = prefs();
        sUsername = prefs.getString("username", null);
        sClientCode = prefs.getString("clientCode", null);
        sToken = prefs.getString("token", "");
        sAnonymous = prefs.getBoolean("anonymous", false);
    }

    public static void setTesting(boolean testing) { }

    public static void setLogging(boolean logging) { }

    /** Never null: empty until settings load. */
    public static Settings getSettings() { return sSettings; }

    /** The signed-in user, or an empty User (merchant 0, no params) when nobody is signed in. */
    public static User getUser() {
        User user = Reply.server().user(sUsername);
        return user != null ? user : new User();
    }

    /** The signed-in user's name, or null. */
    public static String getUsername() { return sUsername; }

    public static void setUser(String username, String password, SocialType socialType, boolean anonymous) {
        Reply.server().createUser(username, password, anonymous);
        String token = socialType != null && AuthenticationService.sSocialTokenHandler != null
                ? AuthenticationService.sSocialTokenHandler.getToken(socialType) : null;
        signIn(username, token != null ? token : UUID.randomUUID().toString(), anonymous);
    }

    public static void clearUser() {
        sUsername = null;
        sClientCode = null;
        sToken = "";
        sAnonymous = false;
        save();
    }

    public static void setClientCode(String clientCode) {
        sClientCode = clientCode;
        save();
    }

    public static String getClientCode() { return sClientCode; }

    /** The session token; its getToken() is "" when nobody is signed in. */
    public static Token getToken() {
        JsonObject token = new JsonObject();
        token.addProperty("token", sToken);
        return GSON.fromJson(token, Token.class);
    }

    public static Gson getGson() { return GSON; }

    static String apiKey() { return sApiKey; }

    static boolean isAnonymous() { return sAnonymous; }

    static void setSettings(Settings settings) { sSettings = settings; }

    static void signIn(String username, String token, boolean anonymous) {
        sUsername = username;
        sToken = token;
        sAnonymous = anonymous;
        save();
    }

    static SharedPreferences prefs() {
        return sContext == null ? null : sContext.getSharedPreferences("drarivio_sdk", Context.MODE_PRIVATE);
    }

    private static void save() {
        if (prefs() != null) {
            prefs().edit().putString("username", sUsername).putString("clientCode", sClientCode)
                    .putString("token", sToken).putBoolean("anonymous", sAnonymous).apply();
        }
    }
}

// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceService {
    public enum MessageStatus { RECEIVED, OPENED }

    public static void registerDevice(String token, Callback<Void> callback) {
        Reply.done(callback, () -> {
            server().registerDevice(token);
            if (Drarivio.prefs() != null) {
                Drarivio.prefs().edit().putString("deviceToken", token).apply();
            }
        });
    }

    public static void unregisterDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("drarivio_sdk", Context.MODE_PRIVATE);
        String token = prefs.getString("deviceToken", null);
        if (token != null) {
            prefs.edit().remove("deviceToken").apply();
            Reply.done(null, () -> server().unregisterDevice(token));
        }
    }

    public static void receivedMessage(long messageId, MessageStatus status, Callback<Void> callback) {
        Reply.done(callback, () -> server().messageStatus(messageId, status.name()));
    }

    /** The body of a notification by id. */
    public static void getNotification(long notificationId, Callback<String> callback) {
        Reply.later(callback, () -> server().notification(notificationId));
    }
}

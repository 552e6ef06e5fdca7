/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications that open the
 * app's launch activity. A shared-preferences flag, which defaults to on, gates both token
 * registration and message handling. `setEnabled` writes that flag, then registers or unregisters
 * the device. When a message carries a JSON "payload", its message id is acknowledged, each listed
 * notification id is fetched and shown with its body, and each deal id gets its own notification.
 * The static `notificationCount` gives each posted notification and its PendingIntent a distinct
 * id within the running process.
 */
package com.drarivio.android.ui.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.Drarivio;

import java.util.Map;

@SuppressWarnings("unused")
public class DrarivioMessagingService extends FirebaseMessagingService {

    /**
     * Channel id used both when the channel is created on Android O and later, and by every
     * notification builder here.
     */
    public static final String CHANNEL_ID = "com.drarivio.messaging";

    private static final String MESSAGING_PREFS = "com.drarivio.messaging.prefs";
    private static final String MESSAGING_PREFS_ENABLED = "com.drarivio.messaging.prefs.enabled";

    /**
     * Shared by all instances and reset to 0 when the process starts again, so ids repeat across
     * restarts.
     */
    private static int notificationCount = 0;

    public DrarivioMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this whenever the registration token changes. Unless messaging is disabled,
        // the new token is forwarded so the server keeps reaching this device.
        if (isEnabled(this)) {
            DeviceService.registerDevice(token, null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // check if enabled
        if (!isEnabled(this)) {
            // return if not enabled
            return;
        }

        // Used as both the notification text and the title extra; it is null when the key is
        // absent.
        String message = data.get("message");
        String payloadJsonString = data.get("payload");
        if (payloadJsonString == null || payloadJsonString.isEmpty()) {
            // no payload, just send notification and return
            sendNotification(message, null, null);
            return;
        }
        // Keys missing from the JSON keep the defaults declared in `Payload`: empty arrays and a
        // null message id.
        Payload payload = Drarivio.getGson().fromJson(payloadJsonString, Payload.class);
        // Receipt is acknowledged before any notification is posted. A payload with empty arrays
        // is acknowledged but shows nothing.
        if (payload.messageId != null) {
            // acknowledge receipt of message
            DeviceService.receivedMessage(payload.messageId, DeviceService.MessageStatus.RECEIVED, null);
        }

        // handle notification
        handleNotifications(payload, message);

        // handle deals
        handleDeals(payload, message);

    }

    /**
     * Each id starts its own asynchronous fetch. Success adds the body extra and failure omits it,
     * so the id yields a notification either way, in whatever order the fetches finish.
     */
    private void handleNotifications(final Payload payload, final String message) {
        if (payload.notifications != null && payload.notifications.length > 0) {
            for (long notificationId : payload.notifications) {
                DeviceService.getNotification(notificationId, new Callback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Bundle extras = new Bundle();
                        extras.putString("com.drarivio.intent.EXTRA_NOTIFICATION_BODY", result);
                        sendNotification(message, payload.messageId, extras);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        sendNotification(message, payload.messageId, null);
                    }
                });
            }
        }
    }

    /**
     * Posts one notification per deal id, all with the same text and each carrying its own deal
     * id. For example, deals [5, 9] produce two notifications.
     */
    private void handleDeals(Payload payload, String message) {
        if (payload.deals != null && payload.deals.length > 0) {
            for (long dealId : payload.deals) {
                Bundle extras = new Bundle();
                extras.putLong("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", dealId);
                sendNotification(message, payload.messageId, extras);
            }
        }
    }

    /**
     * Builds an intent for the app's launch activity carrying the title, optional message id and
     * extras, then posts a notification whose tap fires that intent once.
     */
    public void sendNotification(final String message, final Long messageId, Bundle extras) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Calling this for a channel that already exists has no effect, so repeating it on every
        // notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "App Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }

        Intent intent = getBaseContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        intent.putExtra("EXTRA_SKIPPABLE", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (messageId != null) {
            // The cast unboxes the id so it is stored as a primitive long and can be read back
            // with `getLongExtra`.
            intent.putExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", (long) messageId);
        }
        intent.putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE", message);
        if (extras != null) {
            // These extras are merged after the title, so a matching key in `extras` replaces the
            // value set above.
            intent.putExtras(extras);
        }

        // PendingIntent matching ignores extras, so the per-notification request code keeps
        // notifications from sharing one intent. The first notification uses code 0 and notify id
        // 0, and the counter then moves to 1.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationCount, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .build();

        nm.notify(notificationCount++, n);
    }

    /**
     * Returns true when the flag has never been written.
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(MESSAGING_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(MESSAGING_PREFS_ENABLED, true);
    }

    /**
     * `apply` writes asynchronously, but later reads through the same SharedPreferences see the
     * new value at once.
     */
    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences(MESSAGING_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putBoolean(MESSAGING_PREFS_ENABLED, enabled);
        edit.apply();

        if (enabled) {
            registerDevice(context);
        } else {
            DeviceService.unregisterDevice(context);
        }
    }

    /**
     * Fetches the current token asynchronously and forwards it. A failed fetch is only logged,
     * leaving the device unregistered.
     */
    public static void registerDevice(@NonNull Context context) {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "getInstanceId failed", task.getException());
                            return;
                        }

                        DeviceService.registerDevice(task.getResult().getToken(), null);
                    }
                });
    }

    /**
     * Target for Gson deserialisation. The initialisers give a payload without these keys safe
     * empty defaults.
     */
    private static class Payload {
        public final long[] notifications = new long[0];
        public final long[] deals = new long[0];
        public final Long messageId = null;
    }

}

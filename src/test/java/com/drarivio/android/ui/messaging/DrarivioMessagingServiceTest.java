package com.drarivio.android.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drarivio.sdk.server.PlatformServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrarivioMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DrarivioMessagingService service;

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
        service = Robolectric.buildService(DrarivioMessagingService.class).create().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receive(String message, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("payload", payload);
        service.onMessageReceived(new RemoteMessage("sender", data));
        idle();
    }

    /** The intents the posted notifications open. */
    private List<Intent> posted() {
        List<Intent> intents = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            intents.add(shadowOf(n.contentIntent).getSavedIntent());
        }
        return intents;
    }

    @Test
    public void pushWithBodiesDealsAndMessageIdNotifiesEachAndAcknowledgesReceipt() {
        receive("Big game tonight", "{\"messageId\":7,\"notifications\":[801],\"deals\":[101,103]}");

        List<Intent> intents = posted();
        assertEquals(3, intents.size());
        List<String> seen = new ArrayList<>();
        for (Intent intent : intents) {
            assertEquals(app.getPackageName(), intent.getComponent().getPackageName());
            assertEquals("Big game tonight", intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE"));
            assertEquals(7L, intent.getLongExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 0));
            seen.add(intent.getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0) + " "
                    + intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY"));
        }
        assertTrue(seen.containsAll(List.of("101 null", "103 null",
                "0 <p>Tune in tonight at 7 for the big game.</p>")));
        assertEquals("RECEIVED", PlatformServer.get().messageStatuses().get(7L));
    }

    @Test
    public void messageWithoutPayloadOrIdOrKnownBodyStillNotifiesWithoutReceipt() {
        receive("Hello", null);
        receive("Hello again", "");
        receive("Unknown body", "{\"notifications\":[999]}");

        List<Intent> intents = posted();
        assertEquals(3, intents.size());
        for (Intent intent : intents) {
            assertFalse(intent.hasExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID"));
            assertFalse(intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY"));
        }
        assertTrue(PlatformServer.get().messageStatuses().isEmpty());
    }

    @Test
    public void disablingUnregistersTheDeviceAndSilencesMessagesUntilEnabledAgain() {
        service.onNewToken("fresh-token");
        idle();
        assertTrue(PlatformServer.get().registeredDevices().contains("fresh-token"));

        DrarivioMessagingService.setEnabled(app, false);
        idle();
        assertFalse(DrarivioMessagingService.isEnabled(app));
        assertTrue(PlatformServer.get().registeredDevices().isEmpty());
        receive("Muted", "{\"messageId\":8,\"deals\":[101]}");
        assertTrue(posted().isEmpty());
        assertNull(PlatformServer.get().messageStatuses().get(8L));

        DrarivioMessagingService.setEnabled(app, true);
        idle();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(PlatformServer.get().registeredDevices().contains(token));
        receive("Heard", null);
        assertEquals(1, posted().size());
    }
}

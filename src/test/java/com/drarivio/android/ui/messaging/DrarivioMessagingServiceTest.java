/*
 * Robolectric tests for the push messaging service. Each test resets the in-memory PlatformServer
 * and builds a fresh service, feeds it pushes through receive, and then checks the posted
 * notifications and the server's recorded state. receive sends a data map with "message" and
 * "payload" keys and idles so the service's queued work finishes before any assertion. posted
 * reduces each notification's content intent to one sortable string.
 */
package com.drarivio.android.ui.messaging;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.drarivio.sdk.server.PlatformServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DrarivioMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DrarivioMessagingService service;

    @Before
    public void setUp() {
        // The reset comes before the service is built, so message statuses and registered devices
        // from one test never reach the next.
        PlatformServer.reset();
        service = Robolectric.buildService(DrarivioMessagingService.class).create().get();
    }

    private void receive(String message, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("payload", payload);
        service.onMessageReceived(new RemoteMessage("sender", data));
        // Idling runs the main-looper work the service queued, so notifications and
        // acknowledgements exist before the test reads them.
        idle();
    }

    /** What each posted notification opens: title, message id (-1 if none), deal id and body, sorted. */
    private List<String> posted() {
        // Sorting makes the result independent of the order notifications were posted in; the
        // defaults -1 and 0 mark a missing message id or deal id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .map(intent -> intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE") + " "
                        + intent.getLongExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", -1) + " "
                        + intent.getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0) + " "
                        + intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY"))
                .sorted().toList();
    }

    @Test
    public void eachBodyAndDealOfAPushIsPostedAndOnlyAMessageIdIsAcknowledged() {
        // The push with messageId 7 yields four entries, all titled "Big game" with id 7: one
        // carrying a fetched body, one with neither deal nor body, and one for each deal id, 101
        // and 103. The null and empty payloads each give a single entry with id -1.
        receive("Big game", "{\"messageId\":7,\"notifications\":[801,999],\"deals\":[101,103]}");
        receive("Hello", null);
        receive("Hi", "");
        assertEquals(List.of("Big game 7 0 <p>Tune in tonight at 7 for the big game.</p>", "Big game 7 0 null",
                "Big game 7 101 null", "Big game 7 103 null", "Hello -1 0 null", "Hi -1 0 null"), posted());
        // Only message 7 is acknowledged as RECEIVED, because the payload-less pushes carry no id
        // to report.
        assertEquals(Map.of(7L, "RECEIVED"), PlatformServer.get().messageStatuses());
    }

    @Test
    public void disablingUnregistersTheDeviceAndSilencesMessagesUntilEnabledAgain() {
        service.onNewToken("fresh-token");
        idle();
        assertTrue(PlatformServer.get().registeredDevices().contains("fresh-token"));

        // Disabling must remove the token from the server and make later pushes post nothing and
        // acknowledge nothing.
        DrarivioMessagingService.setEnabled(app, false);
        idle();
        assertTrue(PlatformServer.get().registeredDevices().isEmpty());
        receive("Muted", "{\"messageId\":8,\"deals\":[101]}");
        assertTrue(posted().isEmpty() && PlatformServer.get().messageStatuses().isEmpty());

        DrarivioMessagingService.setEnabled(app, true);
        idle();
        // After re-enabling, the device registered is whatever token the Firebase instance id
        // reports at that point.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(PlatformServer.get().registeredDevices().contains(token));
        receive("Heard", null);
        assertEquals(1, posted().size());
    }
}

/*
 * Robolectric tests of the application class: refusing to start without an API key, choosing the
 * QA environment, building the registration field list from settings, setting up Facebook only
 * when settings supply an app id, and logging out. Each test begins with a reset fake platform
 * server. idle() is called after anything asynchronous so that queued work finishes before the
 * assertions run. Logout ends the process, so runUntilExit turns that exit into an exception; the
 * test can then inspect the restart intent, the stopped services and the server's device list.
 */
package com.drarivio.android.ui;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.location.*;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.*;
import com.drarivio.whb.activities.MainActivity;
import com.facebook.FacebookSdk;

import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.nio.file.*;
import java.security.Permission;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DrarivioApplicationTest {
    /**
     * The Robolectric application instance, so setting changes made on it carry over between steps
     * of a test.
     */
    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resetting before each test keeps users, devices and points registered by one test out of
        // the next.
        PlatformServer.reset();
    }

    @Test
    public void aMissingKeyStopsStartUpAndTheQaEnvironmentChoosesTheQaKey() {
        // An anonymous subclass attached to the real application's base context, so it sees the
        // same resources except for the API key.
        DrarivioApplication keyless = new DrarivioApplication() {
            {
                attachBaseContext(app);
            }

            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                // Wraps the real resources so that only the API key lookup changes and every other
                // string id passes through.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // An empty key is what makes onCreate throw IllegalStateException.
                        return id == R.string.drarivio_api_key ? "" : super.getString(id);
                    }
                };
            }
        };
        assertThrows(IllegalStateException.class, keyless::onCreate);

        // With the QA flag set the regular app starts, and after idling, the loaded settings carry
        // the QA environment's call-in number.
        app.setUseQaEnvironment(true);
        app.onCreate();
        idle();
        assertEquals("8165550100", Drarivio.getSettings().getString("callinNumber", null));
    }

    @Test
    public void profileFieldsGetConfirmPasswordAndEmailAsUsername() {
        String attributes = "username,password,email";
        Drarivio.getSettings().setOverrides(Map.of("registrationAttributes", attributes));
        // Without useEmailAsUsername, confirmPassword is inserted directly after password and the
        // other fields keep the attribute order.
        assertEquals(List.of("username", "password", "confirmPassword", "email"), names(app.getProfileFields()));

        // With useEmailAsUsername true, email takes the place of username at the front, username
        // is gone and email gets emailChecker.
        Drarivio.getSettings().setOverrides(Map.of("registrationAttributes", attributes, "useEmailAsUsername", "true"));
        List<UserProfileField> fields = app.getProfileFields();
        assertEquals(List.of("email", "password", "confirmPassword"), names(fields));
        assertEquals(UserProfileField.emailChecker, fields.get(0).checker);
    }

    /**
     * Reduces the fields to their names so that order can be compared as a plain list.
     */
    private static List<String> names(List<UserProfileField> fields) {
        return fields.stream().map(field -> field.name).toList();
    }

    @Test
    public void facebookIsSetUpOnlyWhenTheSettingsNameAnAppId() throws Exception {
        // The default settings carry no Facebook app id, so no callback manager exists after
        // start-up.
        idle();
        assertNull(app.getCallbackManager());

        // A temporary data file whose production key settings contain a facebookAppId.
        Path data = Files.writeString(Files.createTempFile(null, null),
                "{'apiKeys': {'whb-production-key': {'settings': {'facebookAppId': '1234'}}}}");
        data.toFile().deleteOnExit();
        // The server is reset while the property names the file; clearing it right after keeps
        // later resets from using that file.
        System.setProperty("drarivio.data", data.toString());
        PlatformServer.reset();
        System.clearProperty("drarivio.data");
        // Reloading settings from the seeded server is what creates the callback manager and
        // passes the app id to FacebookSdk.
        app.loadSettings();
        idle();
        PlatformServer.reset();
        assertNotNull(app.getCallbackManager());
        assertEquals("1234", FacebookSdk.getApplicationId());
    }

    @SuppressWarnings("removal")
    private Intent runUntilExit(ThrowingRunnable logout) {
        // Allows every permission check but throws on System.exit, with the status in the message,
        // so that logout's exit is caught instead of stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Only an exit with status 0 passes; no exit at all also fails.
            assertEquals("exit 0", assertThrows(SecurityException.class, logout).getMessage());
        } finally {
            // Removed in finally so that a failed assertion does not leave exits blocked for later
            // tests.
            System.setSecurityManager(null);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void logoutRestartsAtSplashAndStopsServicesAndPushUnlessNotificationsWhileLoggedOut() {
        // A logged-in user with a registered device gives logout something to undo.
        AuthenticationService.login("fan@whb.example", "secret2", null);
        DeviceService.registerDevice("device-1", null);
        idle();
        View logout = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.closeButton);
        Intent restart = runUntilExit(logout::performClick);

        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertNull(Drarivio.getUsername());
        // Services are stopped in this order: GeoFence first, then LocationMonitor.
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Device unregistration is asynchronous, so the list is read only after idling.
        idle();
        assertTrue(PlatformServer.get().registeredDevices().isEmpty());

        DeviceService.registerDevice("device-1", null);
        idle();
        // With notificationsWhileLoggedOutEnabled true, logout stops no services and the device
        // stays registered for push.
        Drarivio.getSettings().setOverrides(Map.of("notificationsWhileLoggedOutEnabled", "true"));
        runUntilExit(app::logout);
        assertNull(shadowOf(app).getNextStoppedService());
        idle();
        assertEquals(Set.of("device-1"), PlatformServer.get().registeredDevices());
    }
}

package com.drarivio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.whb.activities.MainActivity;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrarivioApplicationTest {
    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qaPreferenceIsSeededFromTheResourceThenTheStoredValueChoosesTheKey() {
        idle();
        assertFalse(app.getSharedPreferences("DRARIVIO_UI", Context.MODE_PRIVATE).getBoolean("QA_ENVIRONMENT", true));
        assertEquals("8165550810", Drarivio.getSettings().getString("callinNumber", null));

        app.setUseQaEnvironment(true);
        app.onCreate();
        idle();
        assertEquals("8165550100", Drarivio.getSettings().getString("callinNumber", null));
    }

    @Test
    public void missingApiKeyStopsStartUp() {
        DrarivioApplication keyless = new DrarivioApplication() {
            {
                attachBaseContext(app);
            }

            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.drarivio_api_key ? "" : super.getString(id);
                    }
                };
            }
        };
        assertThrows(IllegalStateException.class, keyless::onCreate);
    }

    @Test
    public void listenerGetsAStoredResultAtOnceErrorFirstAndANewLoadClearsIt() {
        final List<String> heard = new ArrayList<>();
        Callback<Void> listener = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                heard.add("loaded");
            }

            @Override
            public void onFailure(Throwable t) {
                heard.add("failed");
            }
        };
        Drarivio.setClientCode("closed-account");
        app.loadSettings();
        idle();
        app.setSettingsListener(listener);
        assertEquals(Collections.singletonList("failed"), heard);

        Drarivio.setClientCode(null);
        app.loadSettings();
        app.setSettingsListener(listener);
        assertEquals(Collections.singletonList("failed"), heard);
        idle();
        assertEquals(Arrays.asList("failed", "loaded"), heard);
    }

    @Test
    public void profileFieldsGetConfirmPasswordAndEmailAsUsername() {
        idle();
        Map<String, String> settings = new HashMap<>();
        settings.put("registrationAttributes", "username,password,email");
        Drarivio.getSettings().setOverrides(settings);
        assertEquals(Arrays.asList("username", "password", "confirmPassword", "email"), names(app.getProfileFields()));

        settings.put("useEmailAsUsername", "true");
        Drarivio.getSettings().setOverrides(settings);
        List<UserProfileField> fields = app.getProfileFields();
        assertEquals(Arrays.asList("email", "password", "confirmPassword"), names(fields));
        assertEquals(UserProfileField.emailChecker, fields.get(0).checker);
    }

    private static List<String> names(List<UserProfileField> fields) {
        List<String> names = new ArrayList<>();
        for (UserProfileField field : fields) {
            names.add(field.name);
        }
        return names;
    }

    @Test
    public void facebookIsSetUpOnlyWhenTheSettingsNameAnAppId() throws Exception {
        idle();
        assertNull(app.getCallbackManager());

        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/drarivio-sample-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        data.getAsJsonObject("apiKeys").getAsJsonObject("whb-production-key").getAsJsonObject("settings")
                .addProperty("facebookAppId", "1234");
        File file = File.createTempFile("drarivio-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("drarivio.data", file.getPath());
        try {
            PlatformServer.reset();
            app.loadSettings();
            idle();
        } finally {
            System.clearProperty("drarivio.data");
            PlatformServer.reset();
        }
        assertNotNull(app.getCallbackManager());
        assertEquals("1234", FacebookSdk.getApplicationId());
    }

    /** Runs the logout, which ends with System.exit: gives the latest activity started before the exit. */
    private Intent runUntilExit(Runnable logout) {
        final Intent[] latestBeforeExit = new Intent[1];
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                latestBeforeExit[0] = shadowOf(app).getNextStartedActivity();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, logout::run).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        return latestBeforeExit[0];
    }

    @Test
    public void logoutButtonSignsOutStopsServicesUnregistersAndRestartsAtSplash() {
        AuthenticationService.login("fan@whb.example", "secret2", null);
        DeviceService.registerDevice("device-1", null);
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View logout = main.findViewById(android.R.id.closeButton);
        assertEquals(View.VISIBLE, logout.getVisibility());

        Intent restart = runUntilExit(new Runnable() {
            @Override
            public void run() {
                logout.performClick();
            }
        });

        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertNull(Drarivio.getUsername());
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        idle();
        assertTrue(PlatformServer.get().registeredDevices().isEmpty());
    }

    @Test
    public void notificationsWhileLoggedOutKeepServicesAndDevice() {
        AuthenticationService.login("fan@whb.example", "secret2", null);
        DeviceService.registerDevice("device-1", null);
        idle();
        Drarivio.getSettings().setOverrides(Collections.singletonMap("notificationsWhileLoggedOutEnabled", "true"));

        Intent restart = runUntilExit(new Runnable() {
            @Override
            public void run() {
                app.logout();
            }
        });

        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertNull(Drarivio.getUsername());
        assertNull(shadowOf(app).getNextStoppedService());
        idle();
        assertEquals(Collections.singleton("device-1"), PlatformServer.get().registeredDevices());
    }
}

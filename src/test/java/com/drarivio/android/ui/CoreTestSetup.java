/*
 * Test helpers for Robolectric. They drive the main looper and prepare server state with an
 * anonymous user assigned to the STATION location. They also read back started activities,
 * locations and on-screen text.
 */
package com.drarivio.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.*;

import org.robolectric.RuntimeEnvironment;

public final class CoreTestSetup {
    public static final long STATION = 11;

    /**
     * Runs every task queued on the main looper. station() reads its result right after this call,
     * so it relies on the callback having run here.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each step idles so the next one sees its result; for example, updateUser reads the user that
     * createAnonymousUser made.
     */
    public static void startApp() {
        PlatformServer.reset();
        idle();
        UsersService.createAnonymousUser(null);
        idle();
        UsersService.updateUser(Drarivio.getUsername(),
                new UserBuilder(Drarivio.getUser()).setLocationId(Long.toString(STATION)).build(), null);
        idle();
    }

    public static Intent nextStarted() {
        // Takes the next started activity's intent from Robolectric's record, or null when none
        // was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static android.location.Location fix(double latitude, double longitude, float accuracy, long age) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // The age is subtracted from now in milliseconds, so an age beyond two minutes makes
        // CheckinManager ignore this position.
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    public static Location station() {
        // A one-element array lets the anonymous callback store its result; a failure leaves null.
        Location[] station = new Location[1];
        LocationsService.getLocation(STATION, new Callback<Location>() {
            public void onSuccess(Location location) {
                station[0] = location;
            }

            public void onFailure(Throwable t) {
            }
        });
        idle();
        return station[0];
    }

    /** Every visible text in the view, one per line. */
    public static String text(View view) {
        // Skips invisible and gone views, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A LinearLayout holding TextViews "A" and "B" gives "A\nB\n"; empty TextViews add
        // nothing.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    public static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }
}

package com.drarivio.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.UsersService;

/** The state the station app reaches before its main screen: settings loaded, an anonymous user, a station. */
public final class CoreTestSetup {
    public static final long STATION = 11;

    private CoreTestSetup() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void startApp() {
        PlatformServer.reset();
        idle();
        UsersService.createAnonymousUser(null);
        idle();
        UsersService.updateUser(Drarivio.getUsername(),
                new UserBuilder(Drarivio.getUser()).setLocationId(Long.toString(STATION)).build(), null);
        idle();
    }

    /** The chosen station's location, fetched as the screens that open its details fetch it. */
    public static Location station() {
        final Location[] station = new Location[1];
        LocationsService.getLocation(STATION, new Callback<Location>() {
            @Override
            public void onSuccess(Location location) {
                station[0] = location;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        idle();
        return station[0];
    }

    /** Every text shown in the view, one per line. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    public static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

/*
 * Tests MainActivity end to end under Robolectric against a fresh platform data set. Before each
 * test, PlatformServer is reset from an edited copy of the sample JSON. A test may then create a
 * listener with a location, and start() opens the splash screen and builds MainActivity from
 * whatever intent the splash starts. After every asynchronous step the helpers idle the main
 * looper, and they read TextView labels, click drawer entries by label and check picker intents.
 * The tests cover picking a first station and the theming that follows, a returning listener's
 * drawer and share text, and the error dialogs shown when the station's data or the user update
 * fails.
 */
package com.drarivio.whb.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.drarivio.whb.R;
import com.drarivio.whb.fragments.SelectLocationFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Preference key for whether the drawer has been learned. The first test expects MainActivity
     * to set it after the drawer is closed and reopened; the second test sets it beforehand so the
     * drawer starts closed.
     */
    private static final String LEARNED = "navigation_drawer_learned";
    /**
     * Parsed once into an ARGB int so it can be compared with ColorDrawable.getColor() on the
     * toolbar and the logout button.
     */
    private static final int RED = Color.parseColor("#c62828");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Copies the classpath sample data to a temp file with two text edits. The "The Huddle" entry
     * becomes one that the first test expects to show only as "A". Merchant id 2 becomes 9, which
     * the error test expects to see reported.
     */
    @Before
    public void sportsStationWithMalformedPodcastEntries() throws Exception {
        Path data = Files.createTempFile(null, ".json");
        Files.writeString(data, new String(getClass().getResourceAsStream("/drarivio-sample-data.json").readAllBytes(), UTF_8)
                .replace("The Huddle,", "broken;;A,").replace("\"merchantId\": 2", "\"merchantId\": 9"));
        // The property is cleared and the temp file deleted right after reset(), so this setup
        // works only if reset() has read the file before it returns.
        System.setProperty("drarivio.data", data.toString());
        PlatformServer.reset();
        System.clearProperty("drarivio.data");
        Files.delete(data);
        // Runs any main-thread work that the reset posted before a test starts.
        idle();
    }

    /**
     * Advances the paused main looper's clock by 100 ms and runs every task that falls due in that
     * window; each asynchronous SDK call or activity start is followed by this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Both SDK calls pass null callbacks and finish on the looper. Idling after the create is what
     * makes Drarivio.getUsername() and getUser() valid for the update, and idling after the update
     * lets the new location id land before start().
     */
    private static void listenerAt(String locationId) {
        UsersService.createAnonymousUser(null);
        idle();
        UsersService.updateUser(Drarivio.getUsername(), new UserBuilder(Drarivio.getUser()).setLocationId(locationId).build(), null);
        idle();
    }

    /**
     * MainActivity is built from the intent the splash actually started, so it receives the
     * splash's extras. If the splash started nothing, the intent would be null.
     */
    private static MainActivity start() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    /**
     * Asserts that the intent hosts SelectLocationFragment and returns it unchanged, so the same
     * request intent can be passed to receiveResult.
     */
    private static Intent picker(Intent picker) {
        assertEquals(SelectLocationFragment.class.getName(), picker.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        return picker;
    }

    /**
     * Looks only at direct children and skips those that are not TextViews, so a label's index in
     * the result can differ from its child index.
     */
    private static List<String> texts(ViewGroup parent) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) parent.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static Intent openNav(MainActivity main, String name) {
        ViewGroup nav = main.findViewById(R.id.navigation_drawer);
        // Assumes every label sits at an even child index, with one non-text child between
        // entries. For example, "Contests" is label 1 and is clicked as child 2. A missing name
        // gives index -1, so child -2 is null and the click throws.
        nav.getChildAt(texts(nav).indexOf(name) * 2).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * LEARNED is unset and no station is chosen, so the drawer is expected open and the picker is
     * started.
     */
    @Test
    public void firstStartAsksForAStationUntilOneIsPickedWhoseSettingsTakeOver() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.drawer_view);
        assertTrue(drawer.isDrawerOpen(panel));
        // Closing and then reopening the drawer without animation is what the following assertion
        // expects to set LEARNED.
        drawer.closeDrawer(panel, false);
        drawer.openDrawer(panel, false);
        assertTrue(preferences.getBoolean(LEARNED, false));

        // Cancelling the first picker is expected to make MainActivity start a second one, since
        // no station has been chosen yet.
        shadowOf(main).receiveResult(picker(shadowOf(main).getNextStartedActivity()), Activity.RESULT_CANCELED, null);
        Intent picker = picker(shadowOf(main).getNextStartedActivity());
        // The picker activity is built by hand, and its calling activity is set before setup() so
        // it has a caller to return its result to.
        var controller = Robolectric.buildActivity(DrarivioFragmentActivity.class, picker);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, MainActivity.class));
        controller.setup();
        idle();
        ArrayList<View> station = new ArrayList<>();
        // Finds the "Sports 96.5" text inside the list and clicks its parent row, so that the
        // list's item click handler fires.
        controller.get().findViewById(android.R.id.list).findViewsWithText(station, "Sports 96.5", View.FIND_VIEWS_WITH_TEXT);
        ((View) station.get(0).getParent()).performClick();
        // Clears earlier service starts so that the next started service read below is the one
        // caused by the picked station.
        shadowOf(app).clearStartedServices();
        // Hands the picker's own result code and intent back to MainActivity as the answer to the
        // same request intent.
        shadowOf(main).receiveResult(picker, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        idle();

        // A station change is expected to stop GeoFence and then start it again.
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Sports 96.5", main.getSupportActionBar().getTitle());
        assertEquals(RED, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // Of the edited entry only "A" is expected to show. Child 1 is the "Game Day" row, whose
        // click opens its episode feed.
        ViewGroup podcasts = main.findViewById(android.R.id.list);
        assertEquals(asList("A", "Game Day"), texts(podcasts));
        podcasts.getChildAt(1).performClick();
        Intent episodes = shadowOf(main).getNextStartedActivity();
        assertEquals(PodcastList.class.getName(), episodes.getComponent().getClassName());
        assertEquals("http://feeds.whb.example/965-gameday.xml",
                ((MainActivity.PodcastTitle) episodes.getParcelableExtra(PodcastList.EXTRA_PODCAST_LIST)).url);

        // Each tile click is reduced to "SimpleClassName title data". For example,
        // "….WebViewActivity" with title "Line Up" and the line-up URL becomes the second string.
        // Listen Live has no data, so null is concatenated as "null".
        int[] tiles = {R.id.listen_live, R.id.line_up, R.id.facebook, R.id.twitter};
        String[] opened = {"MediaPlayerActivity Sports 96.5 null", "WebViewActivity Line Up http://www.whb.example/965/lineup",
                "WebViewActivity Facebook http://facebook.whb.example/sports965", "WebViewActivity Twitter http://twitter.whb.example/sports965"};
        for (int i = 0; i < 4; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(opened[i], intent.getComponent().getClassName().replaceAll(".*[.]", "") + " "
                    + intent.getStringExtra("EXTRA_ACTIVITY_TITLE") + " " + intent.getDataString());
        }
    }

    /**
     * A listener at location 13 with LEARNED already set is expected to see the drawer closed and
     * the logout button hidden but still coloured.
     */
    @Test
    public void aReturningListenersDrawerAndShareMenu() throws Exception {
        listenerAt("13");
        preferences.edit().putBoolean(LEARNED, true).commit();
        MainActivity main = start();

        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.drawer_view)));
        View logout = main.findViewById(android.R.id.closeButton);
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(RED, ((ColorDrawable) logout.getBackground()).getColor());
        // openNav relies on this order of labels.
        assertEquals(asList("Change Station", "Contests", "About", "Profile", "Help"),
                texts((ViewGroup) main.findViewById(R.id.navigation_drawer)));
        Intent help = openNav(main, "Help");
        assertEquals(WebViewFragment.class.getName(), help.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertEquals("http://www.whb.example/965/help", help.getStringExtra("EXTRA_WEB_URL"));
        assertEquals("http://www.whb.example/contests", openNav(main, "Contests").getStringExtra("EXTRA_WEB_URL"));
        // Unlike on first start, cancelling the picker here is expected to start nothing more.
        shadowOf(main).receiveResult(picker(openNav(main, "Change Station")), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Reads the intent held by the ActivityChooserModel under "share_history.xml", the default
        // history file of the support ShareActionProvider, by reflection. The expected text must
        // match exactly, spacing included.
        Intent share = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"),
                "get", from(Context.class, main), from(String.class, "share_history.xml")), "getIntent");
        assertEquals("I would like to recommend  WHB 810. Download it here  http://apps.whb.example/whb .",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStationThatCannotBeLoadedOrSavedShowsTheError() throws Exception {
        // The splash and MainActivity are expected to report "No merchants with id 9", the id that
        // the setup wrote into the data.
        listenerAt("12");
        MainActivity main = start();
        assertEquals("No merchants with id 9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the user deleted on the server, saving location 11 is expected to fail and show
        // "Unknown user" followed by the username.
        PlatformServer.get().deleteUser(Drarivio.getUsername());
        shadowOf(main).receiveResult(picker(openNav(main, "Change Station")), Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_SELECTED_LOCATION", PlatformServer.get().get("locations", 11, Location.class)));
        idle();
        assertEquals("Unknown user " + Drarivio.getUsername(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

package com.drarivio.whb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.drarivio.whb.R;
import com.drarivio.whb.fragments.SelectLocationFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PICKER = SelectLocationFragment.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the app at its launcher, which goes on to the main screen. */
    private MainActivity start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    /** A returning listener whose station is location 13, merchant 3 "Sports 96.5". */
    private MainActivity startAtSportsStation() {
        UsersService.createAnonymousUser(null);
        idle();
        UsersService.updateUser(Drarivio.getUsername(), new UserBuilder(Drarivio.getUser()).setLocationId("13").build(), null);
        idle();
        return start();
    }

    private Intent pick(Intent pickerIntent, String station) {
        ActivityController<DrarivioFragmentActivity> controller = Robolectric.buildActivity(DrarivioFragmentActivity.class, pickerIntent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, MainActivity.class));
        DrarivioFragmentActivity picker = controller.setup().get();
        idle();
        ListView list = picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.title)).getText().toString().equals(station)) {
                row.performClick();
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static List<String> texts(ViewGroup parent) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) parent.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static List<String> podcastSections(MainActivity main) {
        ListView list = main.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static Intent openNav(MainActivity main, String name) {
        ViewGroup nav = main.findViewById(R.id.navigation_drawer);
        nav.getChildAt(texts(nav).indexOf(name) * 2).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void firstStartPicksAStationWhichTakesOver() {
        MainActivity main = start();
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PICKER, picker.intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));

        Intent picked = pick(picker.intent, "Sports 96.5");
        shadowOf(app).clearStartedServices();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        idle();

        assertEquals(3, Drarivio.getUser().getMerchantId());
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GeoFence.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Sports 96.5", main.getSupportActionBar().getTitle());
        assertEquals(Color.parseColor("#c62828"), colour(main.findViewById(R.id.toolbar)));
        assertEquals(Arrays.asList("The Huddle", "Game Day"), podcastSections(main));
    }

    @Test
    public void cancellingThePickerWithNoStationOpensItAgain() {
        MainActivity main = start();
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertEquals(PICKER, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
    }

    @Test
    public void tilesOpenTheStationsPlayerAndPages() {
        MainActivity main = startAtSportsStation();

        main.findViewById(R.id.listen_live).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Sports 96.5", live.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        int[] tiles = {R.id.line_up, R.id.facebook, R.id.twitter};
        String[] titles = {"Line Up", "Facebook", "Twitter"};
        String[] urls = {"http://www.whb.example/965/lineup", "http://facebook.whb.example/sports965", "http://twitter.whb.example/sports965"};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getDataString());
            assertEquals(titles[i], page.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        }
    }

    @Test
    public void podcastSectionsComeFromTheStationAndOpenTheirEpisodes() {
        MainActivity main = startAtSportsStation();
        assertEquals(Arrays.asList("The Huddle", "Game Day"), podcastSections(main));

        ListView list = main.findViewById(android.R.id.list);
        list.getAdapter().getView(1, null, list).performClick();
        Intent episodes = shadowOf(main).getNextStartedActivity();
        assertEquals(PodcastList.class.getName(), episodes.getComponent().getClassName());
        MainActivity.PodcastTitle section = episodes.getParcelableExtra(PodcastList.EXTRA_PODCAST_LIST);
        assertEquals("http://feeds.whb.example/965-gameday.xml", section.url);
    }

    @Test
    public void malformedPodcastEntriesAreSkipped() throws Exception {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/drarivio-sample-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        data.getAsJsonArray("merchants").get(2).getAsJsonObject().getAsJsonObject("attributes")
                .addProperty("podcasts", "A,http://a.example;broken;;B,http://b.example;");
        File file = File.createTempFile("drarivio", ".json");
        Files.writeString(file.toPath(), data.toString());
        System.setProperty("drarivio.data", file.getPath());
        try {
            PlatformServer.reset();
            idle();
            assertEquals(Arrays.asList("A", "B"), podcastSections(startAtSportsStation()));
        } finally {
            System.clearProperty("drarivio.data");
        }
    }

    @Test
    public void theDrawerListsTheStationsEntriesAndOpensThem() {
        MainActivity main = startAtSportsStation();
        assertEquals(Arrays.asList("Change Station", "Contests", "About", "Profile", "Help"),
                texts((ViewGroup) main.findViewById(R.id.navigation_drawer)));

        Intent help = openNav(main, "Help");
        assertEquals(WebViewFragment.class.getName(), help.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertEquals("http://www.whb.example/965/help", help.getStringExtra("EXTRA_WEB_URL"));
        DrarivioFragmentActivity helpScreen = Robolectric.buildActivity(DrarivioFragmentActivity.class, help).setup().get();
        assertTrue(helpScreen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        assertEquals("Help", helpScreen.getSupportActionBar().getTitle());
        assertEquals("http://www.whb.example/contests", openNav(main, "Contests").getStringExtra("EXTRA_WEB_URL"));
        assertEquals(AboutFragment.class.getName(), openNav(main, "About").getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));

        assertNull(openNav(main, "Change Station"));
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PICKER, picker.intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("Sports 96.5", main.getSupportActionBar().getTitle());
    }

    @Test
    public void theDrawerOpensUntilLearnedAndLogoutIsHiddenForTheAnonymousListener() {
        MainActivity main = startAtSportsStation();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.drawer_view);
        assertTrue(drawer.isDrawerOpen(panel));
        View logout = main.findViewById(android.R.id.closeButton);
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(Color.parseColor("#c62828"), colour(logout));

        drawer.closeDrawer(panel, false);
        drawer.openDrawer(panel, false);
        MainActivity again = start();
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawer_layout)).isDrawerOpen(again.findViewById(R.id.drawer_view)));
    }

    @Test
    public void theShareMenuRecommendsTheApp() throws Exception {
        MainActivity main = startAtSportsStation();

        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, main, "share_history.xml"));
        assertEquals("I would like to recommend  WHB 810", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I would like to recommend  WHB 810. Download it here  http://apps.whb.example/whb .",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

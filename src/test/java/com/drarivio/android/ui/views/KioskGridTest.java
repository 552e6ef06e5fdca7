package com.drarivio.android.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Drarivio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskGridTest {

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> tiles(Activity activity) {
        ListAdapter adapter = ((KioskGrid) activity.findViewById(R.id.kiosk_grid)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Media) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static Activity kiosk(Intent intent, KioskGrid.KioskMediaFilter filter) {
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class, intent).create();
        ((KioskGrid) controller.get().findViewById(R.id.kiosk_grid)).setKioskMediaFilter(filter);
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    @Test
    public void tileOpensItsChildrenAndAChildOpensItsAction() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskActivity.class)
                .putExtra(KioskActivity.EXTRA_MEDIA_ID, 702L);
        Activity activity = kiosk(intent, null);
        assertEquals(List.of("Events", "Lineup"), tiles(activity));

        KioskGrid grid = activity.findViewById(R.id.kiosk_grid);
        grid.getAdapter().getView(0, null, grid).performClick();
        idle();
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarivioFragmentActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(EventsFragment.class.getName(), events.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertEquals("Events", events.getStringExtra("EXTRA_ACTIVITY_TITLE"));
    }

    @Test
    public void topLevelIsFilteredAndLocationTargeted() {
        assertEquals(List.of("Listen Live", "More"), tiles(kiosk(null, null)));

        Drarivio.getSettings().setOverrides(Collections.singletonMap("mediaLocationTargetingEnabled", "true"));
        assertEquals(List.of("Listen Live", "More", "Studio Deals"), tiles(kiosk(null, null)));
        assertEquals(List.of("Listen Live", "Studio Deals"), tiles(kiosk(null, new KioskGrid.KioskMediaFilter() {
            @Override
            public void filterMedia(List<Media> mediaList) {
                for (Iterator<Media> it = mediaList.iterator(); it.hasNext(); ) {
                    if (it.next().getName().equals("More")) {
                        it.remove();
                    }
                }
            }
        })));
    }

    @Test
    public void parseUrlFillsPlaceholdersAndPicksTheIntent() {
        AuthenticationService.login("dj@whb.example", "secret1", null);
        idle();
        String token = Drarivio.getToken().getToken();
        assertEquals("http://x.example/?u=42&t=" + token + "&n=&again=42",
                KioskGrid.parseUrl("http://x.example/?u=${uid}&t=${token}&n=${none}&again=${uid}"));

        Intent web = KioskGrid.parseUrl("http://x.example/${uid}", RuntimeEnvironment.getApplication());
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://x.example/42", web.getDataString());
        Intent dial = KioskGrid.parseUrl("tel:816555${uid}", RuntimeEnvironment.getApplication());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:81655542", dial.getDataString());
        assertEquals(Intent.ACTION_SENDTO, KioskGrid.parseUrl("sms:8165550810", RuntimeEnvironment.getApplication()).getAction());
    }
}

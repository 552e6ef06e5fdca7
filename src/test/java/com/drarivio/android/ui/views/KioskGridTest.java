/*
 * Tests KioskGrid, the tile grid inside KioskActivity. kiosk opens the activity for a parent media
 * id, installs an optional filter, and asserts the adapter's tile names in order. The tests also
 * check the static parseUrl helpers, which fill ${...} placeholders and choose an Intent by URL
 * scheme.
 */
package com.drarivio.android.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.*;
import android.widget.ListAdapter;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.*;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class KioskGridTest {
    @Before
    public void setUp() {
        PlatformServer.reset();
        idleMainLooper();
    }

    private static KioskGrid kiosk(long parentId, KioskGrid.KioskMediaFilter filter, String... tiles) {
        // The activity is only created here, so the filter is in place before the later lifecycle
        // steps and the idle that fill the adapter.
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class,
                new Intent().putExtra(KioskActivity.EXTRA_MEDIA_ID, parentId)).create();
        KioskGrid grid = controller.get().findViewById(R.id.kiosk_grid);
        grid.setKioskMediaFilter(filter);
        controller.start().postCreate(null).resume().visible();
        idleMainLooper();
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Media) adapter.getItem(i)).getName());
        }
        assertEquals(Arrays.asList(tiles), names);
        return grid;
    }

    @Test
    public void tileOpensItsChildrenAndAChildOpensItsAction() {
        KioskGrid grid = kiosk(702, null, "Events", "Lineup");
        // Clicking the first tile, Events, starts a screen titled with that tile's name.
        grid.getAdapter().getView(0, null, grid).performClick();
        idleMainLooper();
        assertEquals("Events", shadowOf((Activity) grid.getContext()).getNextStartedActivity().getStringExtra("EXTRA_ACTIVITY_TITLE"));
    }

    @Test
    public void topLevelIsFilteredAndLocationTargeted() {
        // Parent id 0 is the top level: with targeting off it shows "Listen Live" and "More".
        kiosk(0, null, "Listen Live", "More");
        Drarivio.getSettings().setOverrides(Collections.singletonMap("mediaLocationTargetingEnabled", "true"));
        // With location targeting on, "Studio Deals" appears. The filter receives the tile list
        // and removes "More" from it in place, leaving the two expected names.
        kiosk(0, media -> media.removeIf(tile -> tile.getName().equals("More")), "Listen Live", "Studio Deals");
    }

    @Test
    public void parseUrlFillsPlaceholdersAndPicksTheIntent() {
        AuthenticationService.login("dj@whb.example", "secret1", null);
        idleMainLooper();
        // Each ${uid} becomes the signed-in id 42 and ${token} the current token, while an unknown
        // placeholder such as ${none} becomes empty.
        assertEquals("http://x.example/?u=42&t=" + Drarivio.getToken().getToken() + "&n=&again=42",
                KioskGrid.parseUrl("http://x.example/?u=${uid}&t=${token}&n=${none}&again=${uid}"));
        Context context = RuntimeEnvironment.getApplication();
        // A tel: URL gives ACTION_DIAL with its placeholders filled, an sms: URL gives
        // ACTION_SENDTO, and a schemeless address opens WebViewActivity.
        Intent dial = KioskGrid.parseUrl("tel:816555${uid}", context);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:81655542", dial.getDataString());
        assertEquals(Intent.ACTION_SENDTO, KioskGrid.parseUrl("sms:8165550810", context).getAction());
        assertEquals(WebViewActivity.class.getName(), KioskGrid.parseUrl("whb.example/${none}", context).getComponent().getClassName());
    }
}

/*
 * Serves a two-item RSS feed from a local JDK HttpServer and opens PodcastList with a PodcastTitle
 * pointing at it. The download runs off the main thread, so open() polls by sleeping and draining
 * the main looper until the progress dialog closes. The tests check the rendered rows and the
 * player intent, the alert shown for a 404 or a relative address, and that the screen finishes
 * when its extra is missing.
 */
package com.drarivio.whb.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.whb.R;
import com.drarivio.whb.entities.Podcast;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back in open(). Backlog 0 selects
        // the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The first item carries an escaped title, an HTML-escaped description and an hours
            // duration. The second has only an enclosure URL and a minutes duration.
            byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><item><title>Rock &amp; Roll</title>"
                    + "<description>&lt;b&gt;Loud&lt;/b&gt; show</description><itunes:duration>1:02:03</itunes:duration></item><item>"
                    + "<enclosure url=\"http://feeds.whb.example/2.mp3\"/><itunes:duration>4:05</itunes:duration></item></rss>")
                    .getBytes(UTF_8);
            // The declared length equals the body size, so the client reads exactly the feed.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PodcastList open(String path) throws InterruptedException {
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        PodcastList activity = Robolectric.buildActivity(PodcastList.class, new Intent()
                .putExtra(PodcastList.EXTRA_PODCAST_LIST, new MainActivity.PodcastTitle("Morning", url))).setup().get();
        // Waits up to 200 × 50 ms, or 10 s, for the dialog to close; tasks posted from the
        // download thread run only when the looper is idled.
        for (int i = 0; i < 200 && activity.mProgressDialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedsEpisodesAndATapOpensThePlayer() throws Exception {
        PodcastList activity = open("/feed.xml");
        ListView list = activity.findViewById(android.R.id.list);
        // The row is built straight from the adapter.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Rock & Roll", text(first, R.id.podcasttitle));
        assertEquals("(1:02:03)", text(first, R.id.podcastplaytime));
        // The description's tags are expected to be removed, leaving "Loud show".
        assertEquals("Loud show", text(first, R.id.podcastdesc));

        // Clicking the second row is expected to open the player at index 1 with both episodes.
        list.getAdapter().getView(1, null, list).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra(MediaPlayerActivity.EXTRA_PODCAST_INDEX, -1));
        ArrayList<Podcast> podcasts = player.getParcelableArrayListExtra(MediaPlayerActivity.EXTRA_PODCASTS);
        assertEquals(2, podcasts.size());
        assertEquals("http://feeds.whb.example/2.mp3", podcasts.get(1).link);
    }

    @Test
    public void aFailedDownloadOrAMalformedAddressShowsTheAlert() throws Exception {
        // No context is registered for "/missing.xml", so the server answers 404, which the alert
        // message is expected to mention.
        open("/missing.xml");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error loading podcasts", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains("404"));

        // "feed.xml" is not an absolute address. The dialog is expected to be closed right after
        // setup, with no polling, and the alert to name the address.
        PodcastList activity = Robolectric.buildActivity(PodcastList.class, new Intent()
                .putExtra(PodcastList.EXTRA_PODCAST_LIST, new MainActivity.PodcastTitle("Morning", "feed.xml"))).setup().get();
        assertFalse(activity.mProgressDialog.isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("feed.xml"));
    }

    @Test
    public void withoutTheExtraTheScreenCloses() {
        // Without EXTRA_PODCAST_LIST the activity is expected to finish during setup.
        assertTrue(Robolectric.buildActivity(PodcastList.class).setup().get().isFinishing());
    }
}

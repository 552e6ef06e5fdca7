/*
 * Tests MediaPlayerActivity together with MediaStreamService. ShadowMediaPlayer is given durations
 * for the live stream and three episode links, and its create listener keeps the newest player
 * shadow in player. Robolectric only records startService calls, so run() and deliver() hand each
 * recorded intent to one MediaStreamService created on first use and then advance the main looper;
 * every action is therefore followed by run(). After each test, the service, if one was created,
 * gets its stop intent. The tests cover seeking, wrap-around prev and next, per-episode positions,
 * pausing for calls, notification actions, errors and the live stream.
 */
package com.drarivio.whb.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.whb.R;
import com.drarivio.whb.entities.Podcast;
import com.drarivio.whb.services.MediaStreamService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /**
     * MediaInfo(5000, 0) gives the stream a 5 s duration and no preparation delay.
     */
    private static final DataSource STREAM = DataSource.toDataSource("http://stream.whb.example/810");
    /**
     * Episode durations in ms. 3725000 ms is 3725 s, which is 62 min 5 s, shown as "1:02:05".
     */
    private static final int[] LENGTHS = {3725000, 5000, 3000};
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStreamService service;
    private ShadowMediaPlayer player;
    private MediaPlayerActivity activity;

    @Before
    public void setUp() {
        PlatformServer.reset();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs for every new MediaPlayer, so player always holds the newest one's shadow.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(5000, 0));
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link(i)), new MediaInfo(LENGTHS[i], 0));
        }
    }

    @After
    public void stopPlayback() {
        if (service != null) {
            service.onStartCommand(MediaStreamService.buildStopIntent(app), 0, 0);
        }
    }

    private static String link(int i) {
        return "http://feeds.whb.example/" + i + ".mp3";
    }

    /**
     * Builds three episodes on links 0 to 2, each dated at the epoch, plus the index to start at.
     */
    private Intent podcasts(int index) {
        ArrayList<Podcast> podcasts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            podcasts.add(new Podcast("Episode " + i, link(i), null, "Host " + i, null, null, new Date(0)));
        }
        return new Intent(app, MediaPlayerActivity.class).putExtra(MediaPlayerActivity.EXTRA_PODCAST_INDEX, index)
                .putParcelableArrayListExtra(MediaPlayerActivity.EXTRA_PODCASTS, podcasts);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    /** Hands the started commands to the one service and lets ms pass. */
    private void run(long ms) {
        // Delivers the commands queued before time passes, then those started while it passed,
        // then idles again to run whatever those commands posted.
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.setupService(MediaStreamService.class);
            }
            service.onStartCommand(intent, 0, 0);
        }
    }

    /**
     * run(0) delivers the commands the click caused without advancing time.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        run(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsWithStatusScrubsWrapsKeepsEachPositionPausesForACallAndStops() {
        open(podcasts(0));
        run(1000);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The seek bar is treated as a percentage. 25% of 3725 s is 931.25 s; adding the 38 s run
        // gives 969.25 s, shown as "16:09", and 969.25/3725 is 26.0%, so progress is 26.
        activity.onStartTrackingTouch(seekBar);
        seekBar.setProgress(25);
        activity.onStopTrackingTouch(seekBar);
        run(38_000);
        assertEquals("Host 0", activity.getSupportActionBar().getTitle());
        assertEquals("16:09", text(R.id.curTime));
        assertEquals("1:02:05", text(R.id.totalTime));
        assertEquals(26, seekBar.getProgress());

        // Prev from episode 0 wraps to episode 2, and next from 2 wraps back to 0. Episode 0
        // resumes at its kept position, so one more second shows "16:10".
        click(R.id.prev);
        run(500);
        assertEquals("Episode 2", text(R.id.media_title));
        click(R.id.next);
        run(1000);
        assertEquals("Episode 0", text(R.id.media_title));
        assertEquals("16:10", text(R.id.curTime));

        click(R.id.pause_button);
        assertEquals(State.PAUSED, player.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        click(R.id.play_button);
        assertEquals(State.STARTED, player.getState());
        // An off-hook call pauses playback and idle resumes it, but only when playback was playing
        // before the call; after a user pause it stays paused.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        run(0);
        assertEquals(State.PAUSED, player.getState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(0);
        assertEquals(State.STARTED, player.getState());
        click(R.id.pause_button);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        run(0);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(0);
        assertEquals(State.PAUSED, player.getState());
        // Stop is expected to make the service stop itself and release the Wi-Fi lock, which is
        // read from the service's mWifiLock field by reflection.
        click(R.id.stop_button);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(service, "mWifiLock")).isHeld());
    }

    @Test
    public void theNotificationPausesAndReopensTheListWhichAdvancesAtTheEnd() {
        open(podcasts(1));
        run(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action intent is delivered straight to the service and is
        // expected to pause.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 0);
        assertEquals(State.PAUSED, player.getState());

        // Reopening from the notification's content intent and running for episode 1's 5 s is
        // expected to advance to episode 2 and update the notification text.
        open(shadowOf(notification.contentIntent).getSavedIntent());
        run(LENGTHS[1]);
        assertEquals("Episode 2", text(R.id.media_title));
        assertEquals("Episode 2", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // After the last episode's 3 s the list does not wrap. The player is left completed, the
        // play button shows and the service leaves the foreground.
        run(LENGTHS[2]);
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished episode 2 is expected to restart from "00:00" rather than a kept position.
        click(R.id.prev);
        run(1000);
        click(R.id.next);
        run(500);
        assertEquals("Episode 2", text(R.id.media_title));
        assertEquals("00:00", text(R.id.curTime));
    }

    @Test
    public void anErrorMidEpisodeStopsItThereAndItsPositionOutlastsTheNextEpisode() {
        open(podcasts(0));
        run(3000);
        // After the error, the episode and its 3 s position are kept. Playing episode 1 in between
        // does not overwrite episode 0's "00:03".
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        run(0);
        assertEquals("Episode 0", text(R.id.media_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        open(podcasts(1));
        run(1000);
        open(podcasts(0));
        run(500);
        assertEquals("00:03", text(R.id.curTime));
    }

    @Test
    public void livePlaysTheStreamWithoutPrevNextRestartsAndItsNotificationReopensIt() {
        open(podcasts(0));
        run(1000);
        // Android replaces a PendingIntent's extras on FLAG_UPDATE_CURRENT; Robolectric merges them.
        shadowOf(service).getLastForegroundNotification().contentIntent.cancel();
        // An intent without podcast extras opens the live stream.
        open(new Intent(app, MediaPlayerActivity.class));
        run(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.seekBarLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.prev).isClickable());
        assertFalse(activity.findViewById(R.id.next).isClickable());
        MenuItem contact = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("Contact The Show", contact.getTitle().toString());
        assertEquals(Intent.ACTION_DIAL, contact.getIntent().getAction());
        assertEquals("tel:8165550810", contact.getIntent().getDataString());

        // The 5 s run reaches the end of the stream's 5 s MediaInfo, and an I/O error follows;
        // after both the player is expected to be started again.
        run(5000);
        assertEquals(State.STARTED, player.getState());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        run(1000);
        assertEquals(State.STARTED, player.getState());
        // The live notification's content intent is expected to reopen the live stream rather than
        // an episode.
        open(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
        run(1000);
        assertEquals("Listen Live", text(R.id.media_title));
        assertEquals(STREAM, player.getDataSource());
    }
}

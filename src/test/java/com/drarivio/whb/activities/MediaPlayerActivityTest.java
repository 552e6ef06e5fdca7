package com.drarivio.whb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    private static final String STREAM = "http://stream.whb.example/810";
    private static final int[] LENGTHS = {3725000, 600000, 60000};
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStreamService service;
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer player;
    private MediaPlayerActivity activity;

    @Before
    public void setUp() {
        PlatformServer.reset();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            player = shadow;
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(5000, 0));
        for (int i = 0; i < LENGTHS.length; i++) {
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

    private Intent podcasts(int index) {
        ArrayList<Podcast> podcasts = new ArrayList<>();
        for (int i = 0; i < LENGTHS.length; i++) {
            podcasts.add(new Podcast("Episode " + i, link(i), null, "Host " + i, null, null, new Date(0)));
        }
        return new Intent(app, MediaPlayerActivity.class).putExtra(MediaPlayerActivity.EXTRA_PODCAST_INDEX, index)
                .putParcelableArrayListExtra(MediaPlayerActivity.EXTRA_PODCASTS, podcasts);
    }

    private MediaPlayerActivity open(Intent intent) {
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        return activity;
    }

    /** Hands the started commands to the one service, as the system would, and lets ms pass. */
    private void run(long ms) {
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

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playsTheEpisodeAtItsIndexWithStatusPauseResumeAndStop() {
        open(podcasts(0));
        run(600_000);

        assertEquals("Episode 0", text(R.id.media_title));
        assertEquals("Host 0", activity.getSupportActionBar().getTitle());
        assertEquals("10:00", text(R.id.curTime));
        assertEquals("1:02:05", text(R.id.totalTime));
        assertEquals(16, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertTrue(shown(R.id.pause_button));

        click(R.id.pause_button);
        assertEquals(State.PAUSED, player.getState());
        assertTrue(shown(R.id.play_button));
        click(R.id.play_button);
        assertEquals(State.STARTED, player.getState());
        assertTrue(shown(R.id.pause_button));
        click(R.id.stop_button);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MediaStreamService.isPlaying());
        assertTrue(shown(R.id.play_button));
    }

    @Test
    public void prevAndNextWrapAround() {
        open(podcasts(0));
        run(1000);

        click(R.id.prev);
        run(1000);
        assertEquals("Episode 2", text(R.id.media_title));
        click(R.id.next);
        run(1000);
        assertEquals("Episode 0", text(R.id.media_title));
    }

    @Test
    public void scrubSeeksToThePercentageAndEachEpisodeKeepsItsPosition() {
        open(podcasts(0));
        run(1000);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        activity.onStartTrackingTouch(seekBar);
        seekBar.setProgress(25);
        activity.onStopTrackingTouch(seekBar);
        run(0);
        assertEquals(931250, mediaPlayer.getCurrentPosition());

        run(1000);
        click(R.id.next);
        run(500);
        click(R.id.prev);
        assertEquals(932250, mediaPlayer.getCurrentPosition());
        run(1000);
        click(R.id.next);
        assertEquals(500, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void advancesToTheNextEpisodeAtTheEndAndStopsAfterTheLast() {
        open(podcasts(1));
        run(LENGTHS[1] + 1000);

        assertEquals("Episode 2", text(R.id.media_title));
        assertEquals("Episode 2", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        run(LENGTHS[2]);
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());
        assertEquals("Episode 2", text(R.id.media_title));

        click(R.id.prev);
        assertEquals(0, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void theNotificationPausesAndReopensThePlayerWithTheList() {
        open(podcasts(1));
        run(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Now Playing", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 1", notification.extras.getString(Notification.EXTRA_TEXT));

        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 0);
        assertEquals(State.PAUSED, player.getState());

        Parcel parcel = Parcel.obtain();
        shadowOf(notification.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent reopen = Intent.CREATOR.createFromParcel(parcel);
        reopen.setExtrasClassLoader(Podcast.class.getClassLoader());
        open(reopen);
        run(1000);
        assertEquals("Episode 1", text(R.id.media_title));
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void aCallPausesPlaybackAndItResumesAfter() {
        open(podcasts(0));
        run(1000);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "8165550000");
        run(0);
        assertEquals(State.STARTED, player.getState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "8165550000");
        run(0);
        assertEquals(State.PAUSED, player.getState());
        assertTrue(shown(R.id.play_button));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        run(0);
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void livePlaysTheStreamWithoutPrevNextAndRestartsWhenItEnds() {
        open(new Intent(app, MediaPlayerActivity.class));
        run(1000);

        assertEquals(STREAM, player.getDataSource().toString());
        assertEquals("Listen Live", text(R.id.media_title));
        assertEquals(View.GONE, activity.findViewById(R.id.seekBarLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.prev).isClickable());
        assertFalse(activity.findViewById(R.id.next).isClickable());

        run(5000);
        assertEquals(State.STARTED, player.getState());
        assertTrue(mediaPlayer.getCurrentPosition() < 5000);
    }

    @Test
    public void contactTheShowDialsTheCallinNumber() {
        open(new Intent(app, MediaPlayerActivity.class));
        run(0);

        MenuItem contact = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("Contact The Show", contact.getTitle().toString());
        assertEquals(Intent.ACTION_DIAL, contact.getIntent().getAction());
        assertEquals(Uri.parse("tel:8165550810"), contact.getIntent().getData());
    }
}

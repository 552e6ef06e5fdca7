/*
 * Plays either a single live stream URL or a list of podcast episodes in a started foreground
 * service. It is driven by Intents from the static build helpers, all dispatched through
 * handleCommand. Play, pause, resume, scrub and stop adjust one shared MediaPlayer, a Wi-Fi lock,
 * a call-state listener and the ongoing notification, and report back through the EVENT_
 * broadcasts that buildIntentFilter matches. For podcasts, each episode's position is saved in
 * SharedPreferences under its link and restored on the next play, while a handler broadcasts
 * progress every 100 ms. When playback finishes, a podcast moves to the next episode and a stream
 * restarts its URL.
 */
package com.drarivio.whb.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarivio.sdk.services.MetricsService;
import com.drarivio.whb.R;
import com.drarivio.whb.activities.MediaPlayerActivity;
import com.drarivio.whb.entities.Podcast;

import java.io.IOException;
import java.util.ArrayList;

public class MediaStreamService extends Service {
  public static final String EVENT_BUFFERING =  "com.drarivio.private.intent.EVENT_BUFFERING";
  public static final String ACTION_STOP = "com.drarivio.private.intent.STOP";
  public static final String ACTION_PLAY = "com.drarivio.private.intent.PLAY";
  public static final String ACTION_PAUSE = "com.drarivio.private.intent.PAUSE";
  public static final String ACTION_RESUME = "com.drarivio.private.intent.RESUME";
  public static final String ACTION_SCRUB = "com.drarivio.private.intent.SCRUB";
  public static final String EVENT_PLAY_START = "com.drarivio.private.intent.EVENT_PLAY_START";
  public static final String EVENT_PLAY_STOP = "com.drarivio.private.intent.EVENT_PLAY_STOP";
  public static final String EVENT_PODCAST_STATUS = "com.drarivio.private.intent.EVENT_PODCAST_STATUS";
  public static final String EVENT_ERROR = "com.drarivio.private.intent.EVENT_ERROR";

  static final int NOTIFICATION_ID = 1215;

  public static final String EXTRA_SHOW_TITLE = "com.drarivio.private.EXTRA_TITLE";
  private static final String TAG = "MediaStreamService";

  /**
   * Returns null, so the service cannot be bound; it is controlled only by started-service
   * Intents.
   */
  @Override
  public IBinder onBind(Intent intent) {return null;}

  public static final String EXTRA_IS_PODCAST = "extra.is.podcasts";
  public static final String EXTRA_PODCASTS = "extra.podcasts";
  public static final String EXTRA_PODCAST_INDEX = "extra.podcast.index";
  public static final String EXTRA_POSITION = "position";
  public static final String EXTRA_CONNECTION_PROBLEM = "extra.connection.problem";
  /**
   * These are static so UI code can read them through isPlaying and isPlayingPodcast without
   * binding. onDestroy clears mIsPlaying but leaves mPlayingPodcast as it was.
   */
  private static boolean mIsPlaying;
  private static boolean mPlayingPodcast;
  public static boolean isPlaying() { return mIsPlaying; }
  public static boolean isPlayingPodcast() { return mPlayingPodcast; }
  /**
   * The URL loaded in the player. It is null after stopPlaying, and handleCommand compares it to
   * skip a repeated play of the same source.
   */
  private static String mCurrentUrl;
  /**
   * The episode list and the current index from the last podcast play command; onCompletion
   * advances the index.
   */
  private static ArrayList<Podcast> mPodcasts;
  private static int mPodcastIndex;
  public static final String EXTRA_CURRENT_DURATION = "current.duration";
  public static final String EXTRA_PERCENT_BUFF = "extra.percent.buff";
  public static final String EXTRA_PERCENT_PLAYED = "extra.percent.played";
  private WifiManager.WifiLock mWifiLock;
  /**
   * The last buffering percentage the player reported, passed on in each podcast status broadcast.
   */
  protected int mPercentBuff;
  private static final String PODCAST_POS_STORAGE = "PODCAST_POS";

  /**
   * Saves a position in milliseconds, keyed by the episode link, in a private preferences file;
   * apply writes it in the background.
   */
  private void setPodcastPosition(String link, int pos) {
    final SharedPreferences pref = getSharedPreferences(PODCAST_POS_STORAGE, MODE_PRIVATE);
    final SharedPreferences.Editor edit = pref.edit();
    edit.putInt(link, pos);
    edit.apply();
  }

  /**
   * Returns 0 for a link that was never stored, so a new episode starts from the beginning.
   */
  private int getPodcastPosition(Podcast podcast) {
    return getSharedPreferences(PODCAST_POS_STORAGE, MODE_PRIVATE).getInt(podcast.link, 0);
  }

  /**
   * Loads the URL and starts asynchronous preparation. The actual start and the seek to the
   * position happen later, in onPrepared. If setDataSource throws, the method logs and returns
   * before prepareAsync, leaving mIsPlaying as it was.
   */
  private void startPlaying(String url, int position) {
    sendBroadcast(new Intent(EVENT_BUFFERING));
    // Kept in a field because onPrepared, which runs later, needs it for the seek.
    mRequestedPosition = position;
    mCurrentUrl = url;
    mPlayer.stop();
    // The reset puts the player back into the idle state that setDataSource requires.
    mPlayer.reset();
    try {
      mPlayer.setDataSource(url);
    } catch (IOException e) {
      Log.e(TAG, "Problem setting data source url: "+url, e);
      return;
    }
    mPlayer.prepareAsync();
    mIsPlaying = true;
  }

  /**
   * One player serves the whole life of the service: it is reset for each new source and released
   * in onDestroy.
   */
  private final MediaPlayer mPlayer = new MediaPlayer();

  private String mTitle;
  private int mRequestedPosition;

  /**
   * A filter for receivers that want every event this service broadcasts.
   */
  public static IntentFilter buildIntentFilter() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(EVENT_ERROR);
    filter.addAction(EVENT_PLAY_START);
    filter.addAction(EVENT_PODCAST_STATUS);
    filter.addAction(EVENT_PLAY_STOP);
    filter.addAction(EVENT_BUFFERING);
    return filter;
  }

  public static Intent buildStopIntent(Context context) {
    final Intent intent = new Intent(ACTION_STOP);
    intent.setClass(context, MediaStreamService.class);
    return intent;
  }


  /**
   * Stream play command: the URL travels as the Intent data and the title as an extra.
   * handleCommand reads both only when EXTRA_IS_PODCAST is absent.
   */
  public static Intent buildPlayIntent(Context context, String iceCastUrl, String title) {
    final Intent intent = new Intent(ACTION_PLAY);
    intent.setData(Uri.parse(iceCastUrl));
    intent.putExtra(EXTRA_SHOW_TITLE, title);
    intent.setClass(context, MediaStreamService.class);
    return intent;
  }
  public static Intent buildPauseIntent(Context context) {
    final Intent intent = new Intent(ACTION_PAUSE);
    intent.setClass(context, MediaStreamService.class);
    return intent;
  }
  public static Intent buildResumeIntent(Context context) {
    final Intent intent = new Intent(ACTION_RESUME);
    intent.setClass(context, MediaStreamService.class);
    return intent;
  }

  /**
   * Podcast play command: the whole episode list plus the index to start at. The URL comes from
   * that episode's link.
   */
  public static Intent buildPodcastPlayIntent(Context context, ArrayList<Podcast> podcasts,
                                              int pos) {
    final Intent intent = new Intent(ACTION_PLAY);
    intent.putExtra(EXTRA_IS_PODCAST, true);
    intent.putParcelableArrayListExtra(EXTRA_PODCASTS, podcasts);
    intent.putExtra(EXTRA_PODCAST_INDEX, pos);
    intent.setClass(context, MediaStreamService.class);
    return intent;
  }

  /**
   * The position is a percentage of the track, not milliseconds; handleCommand converts it.
   */
  public static Intent buildScrubIntent(Context context, int position) {
    final Intent intent = new Intent(ACTION_SCRUB);
    intent.putExtra(EXTRA_POSITION, position);
    intent.setClass(context, MediaStreamService.class);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Keeps Wi-Fi on while streaming. The lock is acquired on play and released on stop or
    // destroy.
    mWifiLock = wm.createWifiLock(TAG);
    // One release on stop frees the lock however many plays acquired it.
    mWifiLock.setReferenceCounted(false);

    mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mPercentBuff = percent;
      }
    });
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mPlayingPodcast) {
          // A finished episode's saved position is reset to 0 so it starts from the beginning next
          // time. After the last episode nothing further is started: it is rewound and stops playing,
          // and its notification goes as on a pause.
          setPodcastPosition(mPodcasts.get(mPodcastIndex).link, 0);
          if (mPodcastIndex < (mPodcasts.size() - 1)) {
            mPodcastIndex++;
            // Clears the pending status message so that the next episode's onPrepared starts the
            // only status chain.
            mPositionHandler.removeMessages(MSG_PLAY_STATUS);
            mPlayer.stop();
            int requestedPosition = getPodcastPosition(mPodcasts.get(mPodcastIndex));
            startPlaying(mPodcasts.get(mPodcastIndex).link, requestedPosition);
            mTitle = mPodcasts.get(mPodcastIndex).title;
            updateNotification();
            MetricsService.send(MetricsService.Type.CUSTOM, "Start "+mTitle, MediaStreamService.this, null);
          } else {
            mPositionHandler.removeMessages(MSG_PLAY_STATUS);
            mPlayer.seekTo(0);
            mIsPlaying = false;
            sendBroadcast(new Intent(EVENT_PLAY_STOP));
            stopForeground(true);
          }
        } else {
          try {
            // A stream that ends is reloaded from the start of the same URL. If that throws, the
            // service stops as it does on a connection problem.
            startPlaying(mCurrentUrl, 0);
          } catch (Exception e) {
            handleCommand(new Intent(ACTION_STOP).putExtra(EXTRA_CONNECTION_PROBLEM, true));
          }
        }

      }
    });
    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // An episode that fails stops where it was, keeping its position. A stream goes on to
        // onCompletion, which restarts it.
        if (!mPlayingPodcast) return false;
        handleCommand(new Intent(ACTION_STOP).putExtra(EXTRA_CONNECTION_PROBLEM, true));
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not also run
        // for the episode.
        return true;
      }
    });
    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        sendBroadcast(new Intent(EVENT_PLAY_START));
        // Starts before seeking, and seeks only when a saved position exists, so a stream or a new
        // episode plays from 0.
        mp.start();
        if (mRequestedPosition > 0) {
          mp.seekTo(mRequestedPosition);
        }
        // Starts progress polling. For a stream, the handler ends the chain on its first run.
        mPositionHandler.sendEmptyMessageDelayed(MSG_PLAY_STATUS, 100);
      }
    });
  }

  @Override
  public void onDestroy() {
    // Stops polling before the player is released, so no status message reads a released player.
    mPositionHandler.removeMessages(MSG_PLAY_STATUS);
    unregisterListener();
    if (mWifiLock.isHeld()) {
      mWifiLock.release();
    }
    mPlayer.release();
    mIsPlaying = false;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    handleCommand(intent);
    // START_STICKY lets the system restart the service with a null Intent, which handleCommand
    // ignores.
    return START_STICKY;
  }

  private void stopPlaying() {
    mPositionHandler.removeMessages(MSG_PLAY_STATUS);
    // Saves the position before reset, because reset discards it.
    storePodcastPosition();
    if (mPlayer.isPlaying()) mPlayer.stop();
    mPlayer.reset();
    // The reset player is at 0, so nothing is stored for this URL again until it plays.
    mCurrentUrl = null;
    mIsPlaying = false;
  }

  private void storePodcastPosition() {
    // Keyed by the URL in the player: a play command switching episodes has already moved
    // mPodcastIndex to the next one when it stops this one.
    if (mPlayingPodcast && mCurrentUrl != null) {
      setPodcastPosition(mCurrentUrl, mPlayer.getCurrentPosition());
    }
  }

  /**
   * Dispatches every action, whether it comes from onStartCommand or from the internal stops on
   * error. A null Intent, a null action and unknown actions are ignored, and PAUSE is acted on
   * only while something plays.
   */
  private void handleCommand(final Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (action == null) return;
    if (action.equals(ACTION_PLAY)) {
      final boolean isPodcast = intent.getBooleanExtra(EXTRA_IS_PODCAST, false);
      int position = 0;
      String uri = null;
      if (!isPodcast) {
        mTitle = intent.getStringExtra(EXTRA_SHOW_TITLE);
        uri = intent.getDataString();
      } else {
        // The index defaults to 0 when the extra is missing.
        mPodcastIndex = intent.getIntExtra(EXTRA_PODCAST_INDEX, 0);
        mPodcasts = intent.getParcelableArrayListExtra(EXTRA_PODCASTS);
        mTitle = mPodcasts.get(mPodcastIndex).title;
        position = getPodcastPosition(mPodcasts.get(mPodcastIndex));
        uri = mPodcasts.get(mPodcastIndex).link;
        MetricsService.send(MetricsService.Type.CUSTOM, "Start "+mTitle, this, null);
      }

      if (uri != null) {
        // A repeated play request of the URL already playing does not restart it; it only tells a
        // newly opened player screen that it plays.
        if (mIsPlaying && uri.equals(mCurrentUrl)) {
          sendBroadcast(new Intent(EVENT_PLAY_START));
          return;
        }

        // mPlayingPodcast changes only after stopPlaying, so the old playback is stored under its
        // old mode. A switch from an episode to a stream still saves the episode's position.
        stopPlaying();
        mPlayingPodcast = isPodcast;
        mWifiLock.acquire();
        registerListener();
        startPlaying(uri, position);
        updateNotification();
      }
    } else if (action.equals(ACTION_SCRUB)) {
      final int pos = intent.getIntExtra(EXTRA_POSITION, 0);
      // Example: pos 25 on a track of 240000 ms gives 240000 × 0.25 = 60000 ms.
      final int offset = (int) (mPlayer.getDuration() * (pos / 100.0f));
      mPlayer.seekTo(offset);
    } else if (action.equals(ACTION_STOP)) {
      // Leaves the foreground, drops the lock and the call listener, saves the position, notifies
      // receivers and ends the service. mPlayingPodcast still holds its value here, so the metric
      // below sees the mode that was playing.
      stopForeground(true);
      if (mWifiLock.isHeld()) {
        mWifiLock.release();
      }
      unregisterListener();
      stopPlaying();
      sendBroadcast(new Intent(EVENT_PLAY_STOP));
      stopSelf();
      if (mPlayingPodcast) {
        MetricsService.send(MetricsService.Type.CUSTOM, "Stop "+mTitle, this, null);
      }
    } else if (action.equals(ACTION_PAUSE) && mIsPlaying) {
      storePodcastPosition();
      if (mPlayingPodcast) {
        MetricsService.send(MetricsService.Type.CUSTOM, "Stop "+mTitle, this, null);
      }
      mPositionHandler.removeMessages(MSG_PLAY_STATUS);
      // Pauses without a reset, so mCurrentUrl and the player's position stay in place for RESUME.
      mPlayer.pause();
      mIsPlaying = false;
      sendBroadcast(new Intent(EVENT_PLAY_STOP));
      stopForeground(true);
    } else if (action.equals(ACTION_RESUME)) {
      // Starts polling immediately rather than after 100 ms, and puts the notification back.
      mPlayer.start();
      mIsPlaying = true;
      sendBroadcast(new Intent(EVENT_PLAY_START));
      updateNotification();
      mPositionHandler.sendEmptyMessage(MSG_PLAY_STATUS);
      if (mPlayingPodcast) {
        MetricsService.send(MetricsService.Type.CUSTOM, "Start "+mTitle, this, null);
      }
    }
  }

  private static final int MSG_PLAY_STATUS = 1001;
  /**
   * While a podcast plays, each status message broadcasts its progress and schedules the next one
   * 100 ms later; for a stream the chain ends at once. Pause, switch, completion, stop and destroy
   * break the chain with removeMessages.
   */
  private final Handler mPositionHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == MSG_PLAY_STATUS) {
        if (mPlayingPodcast) {
          final int position = mPlayer.getCurrentPosition();
          final int duration = mPlayer.getDuration();
          // The played percentage is position over duration. For example, 30000 of 120000 ms gives
          // 25.
          sendBroadcast(new Intent(EVENT_PODCAST_STATUS).putExtra(EXTRA_POSITION, position)
                  .putExtra(EXTRA_CURRENT_DURATION, duration)
                  .putExtra(EXTRA_PERCENT_BUFF, mPercentBuff)
                  .putExtra(EXTRA_PODCAST_INDEX, mPodcastIndex)
                  .putExtra(EXTRA_PERCENT_PLAYED,
                            (int) (position / (float) duration * 100)));
          mPositionHandler.sendEmptyMessageDelayed(MSG_PLAY_STATUS, 100);
        } else {
          mPositionHandler.removeMessages(MSG_PLAY_STATUS);
        }
        return true;
      }
      return false;
    }
  });

  private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
    // Only playback that an off-hook call pauses is resumed when the line goes idle. A ringing call
    // alone does not pause playback.
    boolean mStoppedByCall = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      switch (state) {
        case TelephonyManager.CALL_STATE_OFFHOOK:
          // PAUSE is sent on every off-hook state; handleCommand ignores it when nothing plays.
          if (mIsPlaying) mStoppedByCall = true;
          startService(buildPauseIntent(MediaStreamService.this));
          break;
        case TelephonyManager.CALL_STATE_IDLE:
          if (mStoppedByCall) {
            startService(buildResumeIntent(MediaStreamService.this));
            mStoppedByCall = false;
          }
          break;
      }
    }
  };

  /**
   * Subscribes mPhoneStateListener to call-state changes; unregisterListener removes it with
   * LISTEN_NONE.
   */
  public void registerListener() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  public void unregisterListener() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
  }

  /**
   * Puts the service in the foreground with an ongoing notification. Tapping it reopens the player
   * screen, and its action sends PAUSE back to this service. It is called on play, on the next
   * episode and on resume; pause and stop remove it with stopForeground(true).
   */
  void updateNotification() {

    final PendingIntent pi =
            buildPendingIntent(this, mPlayingPodcast, mTitle, mPodcasts, mPodcastIndex);
    final NotificationCompat.Builder n = new NotificationCompat.Builder(this);
    n.setSmallIcon(R.mipmap.ic_launcher);
    n.setContentTitle("Now Playing");
    // For a podcast the text is the current episode's title from the list; for a stream it is the
    // title from the play command.
    n.setContentText(mPlayingPodcast ? mPodcasts.get(mPodcastIndex).title : mTitle);
    n.setOngoing(true);
    n.setContentIntent(pi);
    n.addAction(android.R.drawable.ic_media_pause, "pause",
                PendingIntent.getService(this, 0, MediaStreamService.buildPauseIntent(this),
                                         PendingIntent.FLAG_UPDATE_CURRENT));
    startForeground(NOTIFICATION_ID, n.build());
  }

  public static PendingIntent buildPendingIntent(Context context, boolean isPodcast, String title,
                                                 ArrayList<Podcast> podcasts, int podcastIndex) {
    // These extra keys are MediaPlayerActivity's, not this class's EXTRA_ constants. The list goes
    // in only for a podcast, so the stream's notification reopens the live player; title is not put.
    final Intent intent = new Intent(context, MediaPlayerActivity.class)
            .putExtra(MediaPlayerActivity.EXTRA_PODCAST_INDEX, podcastIndex);
    if (isPodcast) {
      intent.putExtra(MediaPlayerActivity.EXTRA_PODCASTS, podcasts);
    }
    // Brings an existing player activity to the top and reuses it instead of stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the previous
    // PendingIntent.
    return PendingIntent.getActivity(context, 0, intent,
                                     PendingIntent.FLAG_UPDATE_CURRENT);
  }
}

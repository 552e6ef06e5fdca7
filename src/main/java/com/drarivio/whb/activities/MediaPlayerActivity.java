/*
 * Runs a playback screen for either a live stream or a list of podcasts, and picks the mode by
 * whether the launching intent carries a podcast list. onCreate builds the views and asks
 * MediaStreamService to start playing. After that the screen mostly reacts to broadcasts from the
 * service, which switch the play, pause and stop buttons, the title and the seek bar. The receiver
 * is registered in onResume and unregistered in onPause, so updates arrive only while the screen
 * is in front. Button handlers and seek-bar release send commands back to the service as intents.
 */
package com.drarivio.whb.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioBaseActivity;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.whb.R;
import com.drarivio.whb.entities.Podcast;
import com.drarivio.whb.services.MediaStreamService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MediaPlayerActivity extends DrarivioBaseActivity implements SeekBar.OnSeekBarChangeListener{

	public static final String EXTRA_PODCAST_INDEX = "EXTRA_PODCAST_INDEX";
	public static final String EXTRA_PODCASTS = "EXTRA_PODCASTS";

	private final int MENU_CONTACT = 2;

	/**
	 * Set between the start and end of a touch on the seek bar; while it is set, status broadcasts
	 * leave the time label and thumb alone so they don't fight the user's finger.
	 */
	private boolean mUserCurrentlySeeking;
	private TextView mMediaTitle;
	private SeekBar mSeekBar;
	private TextView mCurTime;
	private TextView mTotalTime;
	/**
	 * Null in live mode, and most methods branch on that null check to tell the two modes apart.
	 */
	private ArrayList<Podcast> mPodcasts;
	/**
	 * Index of the episode shown; it moves when the service reports a different index, not when
	 * prev or next is pressed.
	 */
	private int mPodcastIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent() != null && getIntent().hasExtra(EXTRA_PODCASTS)) {
			setPageName("Podcast Player");
		} else {
			setPageName("Listen Live Player");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// The artwork is kept INVISIBLE rather than GONE so it holds its layout space; only
		// onLoadingComplete shows it, so a failed or cancelled load leaves it hidden.
		if (getResources().getBoolean(R.bool.multi_merchant)) {
			final ImageView image = (ImageView) findViewById(android.R.id.icon);
			image.setVisibility(View.INVISIBLE);

			final String url = Drarivio.getSettings().getString("artworkImageUrl", "");
			ImageLoader.getInstance().displayImage(url,  image, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					image.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}

		mMediaTitle = (TextView)findViewById(R.id.media_title);
		mSeekBar = (SeekBar)findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setSecondaryProgress(100);
		mCurTime = (TextView)findViewById(R.id.curTime);
		mTotalTime = (TextView)findViewById(R.id.totalTime);

		if (getIntent() != null && getIntent().hasExtra(EXTRA_PODCASTS)) {
			// If the extra exists but holds no list, this yields null and the live player is
			// chosen below.
			mPodcasts = getIntent().getParcelableArrayListExtra(EXTRA_PODCASTS);
			mPodcastIndex = getIntent().getIntExtra(EXTRA_PODCAST_INDEX, 0);
		} else {
			mPodcasts = null;
		}

		if (mPodcasts == null) {
			showLivePlayer();
		} 
		else {
			showPodcastPlayer();
		}

		// The two calls leave the stop button alone on screen: updatePlayButton(true) shows pause,
		// then bufferChanged(true) hides it again behind stop with "Connecting..." until the
		// service broadcasts.
		updatePlayButton(true);
		bufferChanged(true);
	}

	private void showLivePlayer() {
		setTitle("Listen Live");
		findViewById(R.id.seekBarLayout).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.prev)).setAlpha(60);
		((ImageButton) findViewById(R.id.next)).setAlpha(60);
		// Prev and next are dimmed above and made unclickable here because onPrev and onNext index
		// mPodcasts, which is null in live mode.
		findViewById(R.id.prev).setClickable(false);
		findViewById(R.id.next).setClickable(false);

		// An absent setting gives an empty URL rather than null.
		final String url = Drarivio.getSettings().getString("streamUrl", "");
		startService(MediaStreamService.buildPlayIntent(this, url, "Listen Live"));
	}

	private void showPodcastPlayer() {
		startService(MediaStreamService.buildPodcastPlayIntent(getApplication(), mPodcasts, mPodcastIndex));
	}

	private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null) return;

			// Start and stop end buffering: the button follows the service's isPlaying and
			// bufferChanged(false) puts the real title back over "Connecting...".
			if (action.equals(MediaStreamService.EVENT_PLAY_STOP)
					|| action.equals(MediaStreamService.EVENT_PLAY_START)) {
				updatePlayButton(MediaStreamService.isPlaying());
				bufferChanged(false);
			} else if (action.equals(MediaStreamService.EVENT_PODCAST_STATUS)) {
				handlePodcastStatus(intent);
			} else if (action.equals(MediaStreamService.EVENT_BUFFERING)) {
				bufferChanged(true);
			}
		}
	};

	/**
	 * Duration and position arrive in milliseconds and are divided by 1000 for display; the seek
	 * bar takes the percent played directly.
	 */
	protected void handlePodcastStatus(Intent intent) {
		int currentPosition = intent.getIntExtra(MediaStreamService.EXTRA_POSITION, 0);
		int duration = intent.getIntExtra(MediaStreamService.EXTRA_CURRENT_DURATION, 0);
		int percentPlayed = intent.getIntExtra(MediaStreamService.EXTRA_PERCENT_PLAYED, 0);
		int podcastIndex = intent.getIntExtra(MediaStreamService.EXTRA_PODCAST_INDEX, 0);
		// A new index means the service has moved to another episode, so the title and author are
		// refreshed.
		if (mPodcastIndex != podcastIndex) {
			mPodcastIndex = podcastIndex;
			bufferChanged(false);
		}

		// An hour or more shows its hours: 3,725,000 ms reads 1:02:05.
		mTotalTime.setText(DateUtils.formatElapsedTime(duration / 1000));
		if (!mUserCurrentlySeeking) {
			mCurTime.setText(DateUtils.formatElapsedTime(currentPosition / 1000));
			mSeekBar.setProgress(percentPlayed);
		}
	}

	/**
	 * Only the buffering case touches the buttons; leaving buffering restores titles, and the play
	 * or pause button is set by updatePlayButton instead.
	 */
	protected void bufferChanged(boolean isBuffering) {
		if (isBuffering) {
			showStopButton();
			mMediaTitle.setText("Connecting...");
		} else {
			if (mPodcasts != null) {
				// Relies on mPodcastIndex being a valid index into mPodcasts.
				mMediaTitle.setText(mPodcasts.get(mPodcastIndex).title);
				setTitle(mPodcasts.get(mPodcastIndex).author);
			} else {
				mMediaTitle.setText("Listen Live");
			}
		}
	}

	protected void showStopButton() {
		findViewById(R.id.pause_button).setVisibility(View.GONE);
		findViewById(R.id.play_button).setVisibility(View.GONE);
		findViewById(R.id.stop_button).setVisibility(View.VISIBLE);
	}

	/**
	 * Stop is always hidden here; pause shows while playing, play otherwise.
	 */
	protected void updatePlayButton(boolean isPlaying) {
		findViewById(R.id.stop_button).setVisibility(View.GONE);
		if (isPlaying) {
			findViewById(R.id.play_button).setVisibility(View.GONE);
			findViewById(R.id.pause_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.play_button).setVisibility(View.VISIBLE);
			findViewById(R.id.pause_button).setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// setIntent makes selecting the item open the dialer with the "callinNumber" setting
		// filled in, with no onOptionsItemSelected handling needed.
		MenuItem item = menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, "Contact The Show");
		item.setIcon(R.drawable.ic_contact);
		// setShowAsActionFlags exists only from API 14, hence the version check and the lint
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);	
		}

		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + Drarivio.getSettings().getString("callinNumber", "")));
		item.setIntent(intent);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen while not playing, for example paused or still buffering, stops the
		// service instead of leaving it idle.
		if(!MediaStreamService.isPlaying()) {
			startService(MediaStreamService.buildStopIntent(this));
		}

		try {
			unregisterReceiver(mMediaReceiver);
		} catch (Exception e) {
			//It was already unregistered
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mMediaReceiver, MediaStreamService.buildIntentFilter());
	}

	/**
	 * Click handler taking a View, separate from the lifecycle onPause() above despite the shared
	 * name.
	 */
	public void onPause(View buttonView) {
		startService(MediaStreamService.buildPauseIntent(this));
	}

	public void onPlay(View buttonView) {
		startService(MediaStreamService.buildResumeIntent(this));
	}

	public void onStop(View buttonView) {
		startService(MediaStreamService.buildStopIntent(this));
	}

	/**
	 * Wraps around: at index 0 of 5 podcasts it asks for index 4.
	 */
	public void onPrev(View buttonView) {
		int position;
		if (mPodcastIndex == 0) {
			position = mPodcasts.size()-1;
		} else {
			position = mPodcastIndex-1;
		}
		startService(MediaStreamService.buildPodcastPlayIntent(this, mPodcasts, position));
	}

	/**
	 * Wraps around: at index 4 of 5 podcasts it asks for index 0.
	 */
	public void onNext(View buttonView) {
		int position;
		if ((mPodcastIndex+1) >= mPodcasts.size()) {
			position = 0;
		} else {
			position = mPodcastIndex+1;
		}
		startService(MediaStreamService.buildPodcastPlayIntent(this, mPodcasts, position));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mUserCurrentlySeeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The progress is the percent scale set from EXTRA_PERCENT_PLAYED, so the scrub request is
		// a percent, for example 40 for two fifths of the episode.
		int seek = seekBar.getProgress();
		mUserCurrentlySeeking = false;
		startService(MediaStreamService.buildScrubIntent(this, seek));
	}
}

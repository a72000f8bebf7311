/*
 * Plays the session's video entries one at a time in a VideoView, with play and pause, 10-second
 * seeks, and swipes to move between videos. onCreate sets up player callbacks that post message
 * codes 3 and 4 to a PreviewHandler on the main looper. It also starts a 100 ms PreviewTimerTask,
 * builds videoList from the media entries whose mediaType is 1, and loads the chosen entry.
 * playState is 0 before the first start, 1 once started and 2 while paused; the play button,
 * onPause and onResume branch on it and swap the button icon. releaseResources stops the timer and
 * the player on every exit and sets RESULT_OK.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.track.AppGlobals;
import app.track.RecordNote;
import app.track.PreviewTimerTask;
import app.track.PreviewHandler;
import app.track.PreviewSeekListener;

import java.util.ArrayList;
import java.util.Timer;

public class PreviewVideoSimpleActivity extends AppCompatActivity {
	public VideoView videoView;
	public Handler handler;
	public String title;
	public SeekBar progressBar;
	public Timer timer;
	public boolean stopped;
	public GestureDetector gestureDetector;
	public RecordNote currentVideo;
	public ArrayList<RecordNote> videoList;
	/**
	 * 0 means not started yet, 1 means started with the pause icon shown, and 2 means paused with
	 * the play icon shown.
	 */
	public int playState;

	public int savedPosition = 0;

	public void OnClickedPlayButton(final View v) {
		if (null == videoView)
			return;
		// State 1 pauses, but only when canPause is true; otherwise the state stays 1. State 2
		// resumes, and state 0 starts from the beginning.
		if (1 == playState && videoView.canPause()) {
			videoView.pause();
			playState = 2;
			findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_play_btn));
		} else if (2 == playState) {
			videoView.start();
			playState = 1;
			findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_pause_btn));
		} else if (0 == playState) {
			progressBar.setProgress(0);
			// The seek bar counts in units of 100 ms, so progress 0 seeks to 0 ms.
			videoView.seekTo(progressBar.getProgress() * 100);

			videoView.start();
			playState = 1;
			findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_pause_btn));
		}
	}

	/** Called when the activity is first created. */
	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_video_simple);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Makes title "cyVP " plus the simple class name; here that is "cyVP
		// PreviewVideoSimpleActivity".
		title = this.getClass().getName();
		int nDotPos = title.lastIndexOf('.');
		title = title.substring(nDotPos + 1);
		title = "cyVP " + title;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// show the custom view
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setElevation(0.0f);
			actionBar.setCustomView(R.layout.activity_preview_video_action_bar_custom_view);

			View nextNavButton = actionBar.getCustomView().findViewById(R.id.preview_video_action_bar_100003);
			nextNavButton.setVisibility(View.GONE);
		}

		progressBar = (SeekBar) findViewById(R.id.play_ProgressBar);

		videoView = (VideoView) findViewById(R.id.video_area);
		if (null == videoView)
			return;

		try {
			// Each callback only forwards a message code, and the handler decides what to do with
			// it. The null check covers a callback that arrives before handler is assigned further
			// down.
			videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Message msg = new Message();
					msg.what = 4;
					if (null != handler)
						handler.sendMessage(msg);
				}
			});

			videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					Message msg = new Message();
					msg.what = 3;
					if (null != handler)
						handler.sendMessage(msg);
				}
			});

			videoView.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});

			playState = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		gestureDetector = new GestureDetector(this, gestureListener);

		timer = null;
		((SeekBar) findViewById(R.id.play_ProgressBar)).setOnSeekBarChangeListener(new PreviewSeekListener(this));

		stopped = false;
		// The handler is created before loadCurrentVideo starts playback, so the prepared and
		// completion messages from that playback have somewhere to go.
		handler = new PreviewHandler(this, Looper.getMainLooper());
		if (null == timer) {
			timer = new Timer();
			PreviewTimerTask mPlaybackTimerTask = new PreviewTimerTask(this);
			// Runs straight away and then every 100 ms on the Timer's own background thread, until
			// releaseResources cancels it.
			timer.schedule(mPlaybackTimerTask, 0, 100);
		}

		Intent intent = this.getIntent();
		// videoPosition is an index into the full media list, while videoList keeps only the
		// entries whose mediaType is 1.
		int videoPosition = intent.getIntExtra("videoPosition", 0);

		currentVideo = AppGlobals.session.currentImageNote.media.get(videoPosition);

		videoList = new ArrayList<RecordNote>();
		for (int i = 0; i < AppGlobals.session.currentImageNote.media.size(); i++) {
			RecordNote r = AppGlobals.session.currentImageNote.media.get(i);
			if (1 == r.mediaType) {
				videoList.add(r);
			}
		}

		loadCurrentVideo();
	}

	@Override
	public void onPause() {
		// Pauses only from state 1; moving to state 2 lets onResume start the video again later.
		if (1 == playState && null!=videoView && videoView.canPause()) {
			videoView.pause();
			playState = 2;
			Button b = findViewById(R.id.play_button);
			if (null != b) {
				b.setBackground(ContextCompat.getDrawable(this, R.drawable.p500_play_btn));
			}
		}
		super.onPause();
	}

	@SuppressLint("SetTextI18n")
	public final boolean loadCurrentVideo() {
		// Stops any video that is still playing before the view is pointed at a new URI.
		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		if (currentVideo == null) {
			return false;
		}
		try {
			Uri uri = Uri.parse(currentVideo.mediaUri);
			// The state is set to 1, the pause icon shown and the progress reset before start. Any
			// exception in these steps makes the method return false.
			videoView.setVideoURI(uri);
			playState = 1;
			findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_pause_btn));
			((TextView) findViewById(R.id.played_time)).setText("00:00:00");
			progressBar.setProgress(0);
			videoView.start();
		} catch (Exception e) {
			e.getMessage();
			return false;
		}

		return true;
	}

	public void OnClickedBackwardButton(final View v) {
		if (null != videoView && videoView.canSeekBackward()) {
			// Jumps 10 000 ms back from the current position; the forward button below jumps the
			// same amount ahead.
			videoView.seekTo(videoView.getCurrentPosition() - 10000);
		}
	}

	public void OnClickedForwardButton(final View v) {
		if (null != videoView && videoView.canSeekForward()) {
			videoView.seekTo(videoView.getCurrentPosition() + 10000);
		}
	}

	public void OnClickedLeftButton(final View v) {
		releaseResources();
		finish();
	}

	@Override
	public void onBackPressed() {
		releaseResources();
		finish();
	}

	@Override
	public void onDestroy() {
		// also when the system closes the screen: the 100 ms timer must not outlive it
		releaseResources();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Waits 50 ms and then acts on the state: state 2 resumes, state 0 starts from the
		// beginning, and state 1 is left alone.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (2 == playState) {
					videoView.start();
					playState = 1;
					findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(PreviewVideoSimpleActivity.this, R.drawable.p500_pause_btn));
				} else if (0 == playState) {
					progressBar.setProgress(0);
					videoView.seekTo(progressBar.getProgress() * 100);

					videoView.start();
					playState = 1;
					findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(PreviewVideoSimpleActivity.this, R.drawable.p500_pause_btn));
				}
			}
		}, 50);
	}

	public final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();

			// Only the horizontal distance between the two touch points decides the direction. A
			// distance of zero changes nothing, but the fling is still reported as handled.
			if (x > 0) { // swipe right: previous video
				playAdjacent(0);
			} else if (x < 0) { // swipe left: next video
				playAdjacent(1);
			}
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			// Hands each touch to the gesture detector; an IllegalArgumentException is swallowed
			// and the touch is reported as not handled.
			result = gestureDetector.onTouchEvent(event);
		} catch (IllegalArgumentException ex) {

		}
		return result;
	}

	public void releaseResources() {
		// Can be called more than once, as when the back key is followed by onDestroy: timer and
		// videoView are set to null, so a later call skips them.
		stopped = true;
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		if (null != videoView) {
			videoView.stopPlayback();
			videoView = null;
		}
		Intent i = new Intent();
		this.setResult(Activity.RESULT_OK, i);
	}

	/**
	 * which 0 moves to the previous video and 1 to the next, and any other value leaves the video
	 * as it is. The index is clamped at both ends, so with 3 videos and the last one playing, next
	 * reloads that same last video.
	 */
	public void playAdjacent(int which) {
		if (currentVideo == null) {
			return;
		}
		if (videoList.size() < 1) {
			return;
		}
		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		// indexOf gives -1 when currentVideo is not in videoList, and both directions then land on
		// index 0.
		int index = videoList.indexOf(currentVideo);
		switch (which) {
		case 0:
			index--;
			if (index < 0) {
				index = 0;
			}
			currentVideo = videoList.get(index);
			break;
		case 1:
			index++;
			if (index >= videoList.size()) {
				index = videoList.size() - 1;
			}
			currentVideo = videoList.get(index);
			break;
		default:
			return;
		}
		loadCurrentVideo();
	}

	public static String formatTime(final PreviewVideoSimpleActivity activity, long millis) {
		// Builds mm:ss from milliseconds; for example, 65 000 gives l 65, minute 1 and second 5,
		// which formats as "01:05".
		long l = millis / 1000;
		long hour = l / 3600;
		long minute = (l % 3600) / 60;
		long second = l % 60;

		String time = "";
		if (minute < 10) {
			time += "0";
		}
		time += minute;
		time += ":";

		if (second < 10) {
			time += "0";
		}
		time += second;
		return time;
	}
}

package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.track.CutVideoHandler;
import app.track.RecordNote;
import app.track.VideoProgressTask;
import app.track.VideoSeekListener;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Plays a note's video (media type 1): the "videoPosition" extra indexes the media of the note the
 * main screen shows (NoteAdapter). Play/pause, a seek bar in 100 ms steps, and the elapsed and total
 * time. CutVideoHandler takes message 3 (prepared), 4 (completed) and 5 (the 100 ms tick of
 * VideoProgressTask). It plays only: nothing is cut.
 */
public class CutVideoActivity extends AppCompatActivity {
    public VideoView videoView;
    public SeekBar seekBar;
    public CutVideoHandler handler;
    public Timer timer;
    // true once the screen is closing; the handler then leaves the views alone
    public boolean exiting = false;
    // total time in ms, known once prepared
    public int duration = 0;
    // 0 stopped, 1 playing, 2 paused
    public int playState = 0;
    public RecordNote video;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0f);
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view);
            TextView title = actionBar.getCustomView().findViewById(R.id.mid_title);
            title.setText(getString(R.string.cut_video_nav));
            actionBar.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        ArrayList<RecordNote> media = PreviewPhotoActivity.noteMedia();
        int position = getIntent().getIntExtra("videoPosition", 0);
        if (null == media || position < 0 || position >= media.size() || 1 != media.get(position).mediaType) {
            finish();
            return;
        }
        video = media.get(position);

        seekBar = findViewById(R.id.play_ProgressBar);
        seekBar.setOnSeekBarChangeListener(new VideoSeekListener(this));
        videoView = findViewById(R.id.video_area);
        handler = new CutVideoHandler(this, Looper.getMainLooper());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        });

        timer = new Timer();
        timer.schedule(new VideoProgressTask(this), 0, 100);

        videoView.setVideoURI(Uri.parse(video.mediaUri));
        play();
    }

    public void play() {
        videoView.start();
        playState = 1;
        ((Button) findViewById(R.id.play_button)).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_pause_btn));
    }

    public void OnClickedPlayButton(View v) {
        if (null == videoView) {
            return;
        }
        if (1 == playState) {
            videoView.pause();
            playState = 2;
            ((Button) findViewById(R.id.play_button)).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_play_btn));
        } else if (2 == playState) {
            play();
        } else {
            // after the end, play again from the start
            seekBar.setProgress(0);
            videoView.seekTo(0);
            play();
        }
    }

    @Override
    public void onPause() {
        if (1 == playState && null != videoView) {
            OnClickedPlayButton(null);
        }
        super.onPause();
    }

    public void OnClickedLeftButton(View v) {
        releaseResources();
        finish();
    }

    public void OnClickedRightButton(View v) {
    }

    @Override
    public void onBackPressed() {
        OnClickedLeftButton(null);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    public void releaseResources() {
        exiting = true;
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != videoView) {
            videoView.stopPlayback();
            videoView = null;
        }
        setResult(RESULT_OK, new Intent());
    }

    /**
     * "mm:ss" of a time in ms; hours are not shown (3 725 000 ms gives "02:05").
     */
    public static String formatTime(CutVideoActivity activity, long millis) {
        long seconds = millis / 1000;
        long minute = (seconds % 3600) / 60;
        long second = seconds % 60;
        return (minute < 10 ? "0" : "") + minute + ":" + (second < 10 ? "0" : "") + second;
    }
}

package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.track.AppUtils;
import app.track.CutAudioHandler;
import app.track.CutAudioSeekListener;
import app.track.PlaybackTimerTask;
import app.track.RecordNote;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Plays a note's voice recording (media type 2, <millis>_voice.m4a): the "voicePosition" extra indexes
 * the media of the note the main screen shows (NoteAdapter). It starts once prepared; play/pause, a
 * seek bar in 100 ms steps, and the elapsed and total time. CutAudioHandler takes message 3
 * (prepared), 4 (completed) and 5 (the 100 ms tick of PlaybackTimerTask). It plays only: nothing is
 * cut.
 */
public class CutAudioActivity extends AppCompatActivity {
    public MediaPlayer mediaPlayer;
    public SeekBar seekBar;
    public CutAudioHandler handler;
    public Timer timer;
    // true once the screen is closing; the handler then leaves the views alone
    public boolean exiting = false;
    // total time in ms, known once prepared
    public int duration = 0;
    // 0 stopped (or not yet prepared), 1 playing, 2 paused
    public int playState = 0;
    public boolean prepared = false;
    public RecordNote voice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_audio);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0f);
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view);
            TextView title = actionBar.getCustomView().findViewById(R.id.mid_title);
            title.setText(getString(R.string.cut_audio_nav));
            actionBar.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        ArrayList<RecordNote> media = PreviewPhotoActivity.noteMedia();
        int position = getIntent().getIntExtra("voicePosition", 0);
        if (null == media || position < 0 || position >= media.size() || 2 != media.get(position).mediaType) {
            finish();
            return;
        }
        voice = media.get(position);
        ((TextView) findViewById(R.id.voice_name)).setText(new File(voice.mediaPath).getName());

        seekBar = findViewById(R.id.play_ProgressBar);
        seekBar.setOnSeekBarChangeListener(new CutAudioSeekListener(this));
        findViewById(R.id.play_button).setEnabled(false);
        handler = new CutAudioHandler(this, Looper.getMainLooper());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
                findViewById(R.id.play_button).setEnabled(true);
                play();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        });
        try {
            // The recording's file when it is there, else its URI.
            if (!AppUtils.isBlank(voice.mediaPath) && new File(voice.mediaPath).exists()) {
                mediaPlayer.setDataSource(voice.mediaPath);
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(voice.mediaUri));
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // an unreadable recording leaves the player stopped with play disabled
            e.printStackTrace();
        }

        timer = new Timer();
        timer.schedule(new PlaybackTimerTask(this), 0, 100);
    }

    public void play() {
        mediaPlayer.start();
        playState = 1;
        ((Button) findViewById(R.id.play_button)).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_pause_btn));
    }

    public void OnClickedPlayButton(View v) {
        if (null == mediaPlayer || !prepared) {
            return;
        }
        if (1 == playState) {
            mediaPlayer.pause();
            playState = 2;
            ((Button) findViewById(R.id.play_button)).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_play_btn));
        } else if (2 == playState) {
            play();
        } else {
            // after the end, play again from the start
            seekBar.setProgress(0);
            mediaPlayer.seekTo(0);
            play();
        }
    }

    @Override
    public void onPause() {
        if (1 == playState) {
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
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setResult(RESULT_OK, new Intent());
    }

    /**
     * "mm:ss" of a time in ms; hours are not shown (3 725 000 ms gives "02:05").
     */
    public static String formatTime(CutAudioActivity activity, long millis) {
        long seconds = millis / 1000;
        long minute = (seconds % 3600) / 60;
        long second = seconds % 60;
        return (minute < 10 ? "0" : "") + minute + ":" + (second < 10 ? "0" : "") + second;
    }
}

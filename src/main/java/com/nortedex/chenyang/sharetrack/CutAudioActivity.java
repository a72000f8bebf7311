/*
 * Sets up a MediaPlayer for the chosen voice item and leaves the controls to PlayerActivity, which
 * calls the hooks below: ready() gates play and seek, startPlayer, pausePlayer and seekPlayer
 * drive the player, and releasePlayer frees it. Preparation is asynchronous, so onPrepared marks
 * the player ready, posts message 3, enables play and starts playback. The 100 ms timer runs from
 * creation on, whether or not the player is prepared yet.
 */
package com.nortedex.chenyang.sharetrack;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.track.AppUtils;
import app.track.CutAudioHandler;
import app.track.CutAudioSeekListener;
import app.track.CutAudioTimerTask;
import app.track.RecordNote;

import java.io.File;
import java.util.Timer;

/**
 * Plays a note's voice recording (media type 2, <millis>_voice.m4a): the "voicePosition" extra indexes
 * the media of the note the main screen shows (NoteAdapter). It starts once prepared; play/pause, a
 * seek bar in 100 ms steps, and the elapsed and total time. CutAudioHandler takes message 3
 * (prepared), 4 (completed) and 5 (the 100 ms tick of CutAudioTimerTask). It plays only: nothing is
 * cut.
 */
public class CutAudioActivity extends PlayerActivity {
    public MediaPlayer mediaPlayer;
    public CutAudioHandler handler;
    /**
     * False until onPrepared. Calling start, pause or seekTo on an unprepared MediaPlayer throws
     * IllegalStateException, so ready() needs this flag.
     */
    public boolean prepared = false;
    public RecordNote voice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null item ends set-up here with no player and no timer, so mediaPlayer stays null and
        // releasePlayer does nothing.
        voice = open(R.layout.activity_cut_audio, R.string.cut_audio_nav, "voicePosition", 2);
        if (null == voice) {
            return;
        }
        ((TextView) findViewById(R.id.voice_name)).setText(new File(voice.mediaPath).getName());

        seekBar = findViewById(R.id.play_ProgressBar);
        seekBar.setOnSeekBarChangeListener(new CutAudioSeekListener(this));
        findViewById(R.id.play_button).setEnabled(false);
        handler = new CutAudioHandler(this, Looper.getMainLooper());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before message 3 is sent, so the handler already sees ready() as true.
                prepared = true;
                handler.sendEmptyMessage(3);
                findViewById(R.id.play_button).setEnabled(true);
                play();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.sendEmptyMessage(4);
            }
        });
        try {
            // The recording's file when it is there, else its URI.
            if (!AppUtils.isBlank(voice.mediaPath) && new File(voice.mediaPath).exists()) {
                mediaPlayer.setDataSource(voice.mediaPath);
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(voice.mediaUri));
            }
            // Returns at once; onPrepared follows when the source is ready.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // an unreadable recording leaves the player stopped with play disabled
            e.printStackTrace();
        }

        timer = new Timer();
        timer.schedule(new CutAudioTimerTask(this), 0, 100);
    }

    @Override
    boolean ready() {
        return null != mediaPlayer && prepared;
    }

    @Override
    void startPlayer() {
        mediaPlayer.start();
    }

    @Override
    void pausePlayer() {
        mediaPlayer.pause();
    }

    @Override
    void seekPlayer(int millis) {
        mediaPlayer.seekTo(millis);
    }

    @Override
    void releasePlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            // Nulled after release, so a second call does nothing and ready() turns false.
            mediaPlayer = null;
        }
    }
}

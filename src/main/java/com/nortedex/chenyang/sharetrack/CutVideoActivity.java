/*
 * Hands the chosen video item to a VideoView and leaves the controls to PlayerActivity through the
 * hooks below. The prepared and completed events become handler messages 3 and 4, and
 * VideoProgressTask ticks every 100 ms from creation on.
 */
package com.nortedex.chenyang.sharetrack;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.VideoView;

import app.track.CutVideoHandler;
import app.track.RecordNote;
import app.track.VideoProgressTask;
import app.track.VideoSeekListener;

import java.util.Timer;

/**
 * Plays a note's video (media type 1): the "videoPosition" extra indexes the media of the note the
 * main screen shows (NoteAdapter). Play/pause, a seek bar in 100 ms steps, and the elapsed and total
 * time. CutVideoHandler takes message 3 (prepared), 4 (completed) and 5 (the 100 ms tick of
 * VideoProgressTask). It plays only: nothing is cut.
 */
public class CutVideoActivity extends PlayerActivity {
    public VideoView videoView;
    public CutVideoHandler handler;
    public RecordNote video;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = open(R.layout.activity_cut_video, R.string.cut_video_nav, "videoPosition", 1);
        // Set before the null check, so the screen stays on even when no video was found.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null == video) {
            return;
        }

        seekBar = findViewById(R.id.play_ProgressBar);
        seekBar.setOnSeekBarChangeListener(new VideoSeekListener(this));
        videoView = findViewById(R.id.video_area);
        handler = new CutVideoHandler(this, Looper.getMainLooper());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                handler.sendEmptyMessage(3);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.sendEmptyMessage(4);
            }
        });

        timer = new Timer();
        timer.schedule(new VideoProgressTask(this), 0, 100);

        // The video plays from its URI only; mediaPath is not used here.
        videoView.setVideoURI(Uri.parse(video.mediaUri));
        // VideoView accepts start() before it has prepared and begins playback once it has.
        play();
    }

    @Override
    boolean ready() {
        // Unlike the audio player there is no prepared flag: a live view is enough.
        return null != videoView;
    }

    @Override
    void startPlayer() {
        videoView.start();
    }

    @Override
    void pausePlayer() {
        videoView.pause();
    }

    @Override
    void seekPlayer(int millis) {
        videoView.seekTo(millis);
    }

    @Override
    void releasePlayer() {
        if (null != videoView) {
            videoView.stopPlayback();
            // Cleared after stopPlayback, so a second call does nothing and ready() turns false.
            videoView = null;
        }
    }
}

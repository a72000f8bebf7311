/*
 * Base for the note media players. A subclass supplies its player through the abstract hooks,
 * calls open from onCreate to get its RecordNote, and drives seekBar and timer. This class keeps
 * playState and the play button's icon in step. It tears everything down through releaseResources,
 * which runs on the left button, on back and again on destroy.
 */
package com.nortedex.chenyang.sharetrack;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.track.RecordNote;

import java.util.ArrayList;
import java.util.Timer;

/**
 * What CutAudioActivity and CutVideoActivity share: the titled action bar, the note medium they play,
 * play/pause (replaying from the start after the end), pausing with the screen, closing, and the time
 * text. The seek bar counts 100 ms steps; the subclass's handler sets its max once prepared.
 */
public abstract class PlayerActivity extends AppCompatActivity {
    public SeekBar seekBar;
    public Timer timer;
    // true once the screen is closing; the handler then leaves the views alone
    public boolean exiting = false;
    // total time in ms, known once prepared
    public int duration = 0;
    // 0 stopped (or not yet prepared), 1 playing, 2 paused
    public int playState = 0;

    /**
     * Puts the media screens' custom action bar (activity_action_bar_custom_view) on the activity, with the
     * title; the right button shows only when rightButton is true.
     */
    static void titleBar(AppCompatActivity activity, String title, boolean rightButton) {
        // With no action bar in the theme this is null, and nothing is set.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Only the custom view is shown, so the default title and home icon are hidden.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0.0f);
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view);
            ((TextView) actionBar.getCustomView().findViewById(R.id.mid_title)).setText(title);
            if (!rightButton) {
                // GONE rather than INVISIBLE, so the button takes no space.
                actionBar.getCustomView().findViewById(R.id.right_button).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the layout under an action bar titled title (no right button) and returns the medium at the
     * intent's positionExtra in the note the main screen shows (NoteAdapter); when that is no medium of
     * mediaType, the screen closes and null comes back.
     */
    RecordNote open(int layout, int title, String positionExtra, int mediaType) {
        setContentView(layout);
        titleBar(this, getString(title), false);
        ArrayList<RecordNote> media = PreviewPhotoActivity.noteMedia();
        int position = getIntent().getIntExtra(positionExtra, 0);
        // With three media, positions 0 to 2 pass. A missing extra defaults to 0, which still
        // needs a non-empty list whose first medium has mediaType.
        if (null == media || position < 0 || position >= media.size() || mediaType != media.get(position).mediaType) {
            // Callers must test for null and stop setting up, since the activity is already
            // finishing.
            finish();
            return null;
        }
        return media.get(position);
    }

    // the player: whether it can play now, then its start, pause, seek and release (once)
    abstract boolean ready();

    abstract void startPlayer();

    abstract void pausePlayer();

    abstract void seekPlayer(int millis);

    abstract void releasePlayer();

    public void play() {
        // The player starts before the state changes, and the button then shows the pause icon.
        startPlayer();
        playState = 1;
        findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_pause_btn));
    }

    public void OnClickedPlayButton(View v) {
        // Clicks before the player is ready change nothing, so playState keeps its value.
        if (!ready()) {
            return;
        }
        if (1 == playState) {
            pausePlayer();
            playState = 2;
            findViewById(R.id.play_button).setBackground(ContextCompat.getDrawable(this, R.drawable.p500_play_btn));
        } else if (2 == playState) {
            play();
        } else {
            // after the end, play again from the start
            seekBar.setProgress(0);
            seekPlayer(0);
            play();
        }
    }

    @Override
    public void onPause() {
        if (1 == playState) {
            // Going through the click handler sets state 2 and the play icon, so the screen comes
            // back paused rather than stopped.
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
        // Back releases and closes just like the left button.
        OnClickedLeftButton(null);
    }

    @Override
    public void onDestroy() {
        // After the left button this is a second call, so each step in releaseResources must
        // tolerate running twice.
        releaseResources();
        super.onDestroy();
    }

    public void releaseResources() {
        // Set first, so work the handler or timer still delivers leaves the views alone.
        exiting = true;
        if (null != timer) {
            timer.cancel();
            // Cleared so that a second release skips the cancel.
            timer = null;
        }
        releasePlayer();
        // The caller always gets RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * "mm:ss" of a time in ms; hours are not shown (3 725 000 ms gives "02:05").
     */
    public static String formatTime(Activity activity, long millis) {
        // Integer division drops the milliseconds.
        long seconds = millis / 1000;
        // The % 3600 drops whole hours. For example, 65 400 ms gives 65 s, so minute 1 and second
        // 5, and the result is "01:05".
        long minute = (seconds % 3600) / 60;
        long second = seconds % 60;
        return (minute < 10 ? "0" : "") + minute + ":" + (second < 10 ? "0" : "") + second;
    }
}

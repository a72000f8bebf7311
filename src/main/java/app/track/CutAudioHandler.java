/*
 * Runs on the looper it is built with and turns message codes into view updates on a
 * CutAudioActivity, reading every time from its mediaPlayer. The seek bar counts in 100 ms units:
 * milliseconds are divided by 100, so a 65,432 ms track gives a max of 654.
 */
package app.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.sharetrack.CutAudioActivity;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Updates the playback views on the given looper. what 3 means the duration is known, 4 means
 * playback ended, and 5 is the progress tick that CutAudioTimerTask sends.
 */
public class CutAudioHandler extends Handler {
    public final CutAudioActivity activity;

    @Override
    public void handleMessage(Message msg) {
        // Once the activity is exiting, no view or player is touched and the message goes straight
        // to the base class.
        if(activity.exiting){
            super.handleMessage(msg);
            return;
        }
        switch (msg.what) {
            case 3:
                TextView v3 = activity.findViewById(R.id.video_time);
                v3.setText(CutAudioActivity.formatTime(activity,activity.mediaPlayer.getDuration()));
                // The duration is cached on the activity, but case 4 reads the player again rather
                // than using this value.
                activity.duration = activity.mediaPlayer.getDuration();
                activity.seekBar.setMax(activity.duration / 100);
                break;
            case 4:
                // When playback ends, the time label and the bar are pinned to the full duration,
                // so they show the end rather than the last tick's position.
                activity.playState = 0;
                Button b3 = activity.findViewById(R.id.play_button);
                b3.setBackground(ContextCompat.getDrawable(activity, R.drawable.p500_play_btn));
                TextView v4 = activity.findViewById(R.id.played_time);
                v4.setText(CutAudioActivity.formatTime(activity,activity.mediaPlayer.getDuration()));
                activity.seekBar.setProgress(activity.mediaPlayer.getDuration()/100);
                activity.findViewById(R.id.play_button).setEnabled(true);
                break;
            case 5:
                TextView v5 = activity.findViewById(R.id.played_time);
                v5.setText(CutAudioActivity.formatTime(activity,activity.mediaPlayer.getCurrentPosition()));
                // Integer division drops the last two digits, so 12,345 ms sets progress 123.
                activity.seekBar.setProgress(activity.mediaPlayer.getCurrentPosition()/100);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
    public CutAudioHandler(CutAudioActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }
}

/*
 * Drives the video preview screen's time labels, progress bar and play button from messages posted
 * on the main looper. It reads and writes PreviewVideoSimpleActivity's fields directly, including
 * savedPosition and playState. The progress bar works in units of 100 ms, the same scale
 * PreviewSeekListener turns back into milliseconds when seeking.
 */
package app.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.chenyang.sharetrack.PreviewVideoSimpleActivity;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Handles playback messages on the given looper: 3 after the video is prepared, 4 on completion,
 * and 5 for periodic position updates sent by PreviewTimerTask.
 */
public class PreviewHandler extends Handler {

    public final PreviewVideoSimpleActivity activity;

    public PreviewHandler(PreviewVideoSimpleActivity previewVideoSimpleActivity, Looper mainLooper) {
        super(mainLooper);
        this.activity = previewVideoSimpleActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the activity is stopped every message is passed on without touching the views.
        if(activity.stopped){
            super.handleMessage(msg);
            return;
        }

        switch (msg.what) {
            case 3: // get the more information when prepared
                if (activity.videoView != null) {
                    TextView v = activity.findViewById(R.id.video_time);
                    v.setText(PreviewVideoSimpleActivity.formatTime(activity, activity.videoView.getDuration()));
                    // savedPosition receives the full duration here.
                    activity.savedPosition = activity.videoView.getDuration();
                    // Example: a 65,000 ms video gives a bar maximum of 650.
                    activity.progressBar.setMax(activity.savedPosition / 100);
                }
                break;
            case 4: // when playing completed, player notifying
                if (activity.videoView != null) {
                    // playState 0 marks playback as not running.
                    activity.playState = 0;

                    /**
                     * 当视频播放完的时候，不仅按钮的图标要换一下，还要重新获取视频总时间
                     */
                    Button p = activity.findViewById(R.id.play_button);
                    p.setBackground(ContextCompat.getDrawable(activity, R.drawable.p500_play_btn));
                    TextView t = activity.findViewById(R.id.played_time);
                    t.setText(PreviewVideoSimpleActivity.formatTime(activity, activity.videoView.getDuration()));
                    // On completion the bar is set to the duration in 100 ms units, so it shows
                    // full.
                    activity.progressBar.setProgress(activity.videoView.getDuration() / 100);

                    // The play button is enabled again so playback can be restarted.
                    activity.findViewById(R.id.play_button).setEnabled(true);
                }
                break;
            case 5: // handler for play time
                if (activity.videoView != null) {
                    TextView t = activity.findViewById(R.id.played_time);
                    t.setText(PreviewVideoSimpleActivity.formatTime(activity, activity.videoView.getCurrentPosition()));
                    // Example: at 12,340 ms the bar moves to 123, the integer division dropping
                    // the remainder.
                    activity.progressBar.setProgress(activity.videoView.getCurrentPosition() / 100);
                }
                break;
        }
        super.handleMessage(msg);
    }
}

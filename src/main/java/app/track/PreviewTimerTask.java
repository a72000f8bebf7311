/*
 * Drives periodic updates for PreviewVideoSimpleActivity: the Timer thread only schedules a check
 * on the UI thread, and the activity's handler does the work on what=5. The task keeps a strong
 * reference to the activity while it is scheduled.
 */
package app.track;

import android.os.Handler;
import android.os.Message;
import android.widget.VideoView;

import com.nortedex.chenyang.sharetrack.PreviewVideoSimpleActivity;

import java.util.TimerTask;

/**
 * Timer tick that posts message 5 to the activity's handler, only while the video is playing.
 */
public class PreviewTimerTask extends TimerTask {

    public final PreviewVideoSimpleActivity activity;

    public PreviewTimerTask(PreviewVideoSimpleActivity previewVideoSimpleActivity) {
        this.activity = previewVideoSimpleActivity;
    }

    @Override
    public void run() {
        // The timer runs on its own thread. The isPlaying check and the send are moved onto the UI
        // thread, where the VideoView is used.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is read into a local once, so the null check and the isPlaying call
                // see the same object; the handler is read the same way.
                VideoView videoView = activity.videoView;
                if (null != videoView && videoView.isPlaying()) {

                    Message msg = new Message();
                    msg.what = 5;
                    Handler handler = activity.handler;
                    if(null!= handler) {
                        handler.sendMessage(msg);
                    }

                }
            }
        });
    }
}

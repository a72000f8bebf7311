/*
 * On each timer tick, hops to the activity's UI thread. There it sends a message with what set to
 * 5 to activity.handler, but only while videoView exists and is playing.
 */
package app.track;

import android.os.Message;

import com.nortedex.chenyang.sharetrack.CutVideoActivity;

import java.util.TimerTask;

public class VideoProgressTask extends TimerTask {

    public final CutVideoActivity activity;

    public VideoProgressTask(CutVideoActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The checks run on the UI thread at the moment the message would be sent, not on
                // the timer thread.
                if (activity.videoView != null && activity.videoView.isPlaying()) {
                    Message message = new Message();
                    message.what = 5;
                    // A missing handler means the tick is dropped.
                    if (activity.handler != null) {
                        activity.handler.sendMessage(message);
                    }
                }
            }
        });
    }
}

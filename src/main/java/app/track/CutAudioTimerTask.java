/*
 * TimerTask for CutAudioActivity: each tick moves to the UI thread and, only if the activity's
 * media player exists and is playing, sends what=5 to the activity's handler. Ticks before the
 * player exists or while it is paused send nothing. The task holds the activity for as long as the
 * Timer keeps it scheduled.
 */
package app.track;

import android.os.Message;

import com.nortedex.chenyang.sharetrack.CutAudioActivity;

import java.util.TimerTask;

/**
 * A timer tick that sends a what=5 progress message only while the voice recording is playing.
 */
public class CutAudioTimerTask extends TimerTask {
    public final CutAudioActivity activity;

    @Override
    public void run() {
        // The checks run on the UI thread, where mediaPlayer and handler are read.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()){
                    // A new Message is built each tick because a Message that is already queued
                    // can't be sent again.
                    Message message=new Message();
                    message.what=5;
                    if(activity.handler!=null){
                        activity.handler.sendMessage(message);
                    }
                }
            }
        });
    }

    public CutAudioTimerTask(CutAudioActivity activity){
        this.activity = activity;
    }
}

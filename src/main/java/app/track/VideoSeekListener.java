/*
 * Seeks the activity's videoView only when the user releases the bar, so dragging alone does not
 * change playback. Progress counts 100 ms units, so a progress of 250 seeks to 25,000 ms.
 */
package app.track;

import android.widget.SeekBar;

import com.nortedex.chenyang.sharetrack.CutVideoActivity;

public class VideoSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final CutVideoActivity activity;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.videoView.seekTo(seekBar.getProgress() * 100);
    }

    public VideoSeekListener(CutVideoActivity activity){
        this.activity = activity;
    }
}

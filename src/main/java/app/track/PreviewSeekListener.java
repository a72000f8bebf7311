/*
 * Seeks the preview video when the user lets go of the progress slider, converting the bar's value
 * back into milliseconds.
 */
package app.track;

import android.widget.SeekBar;

import com.nortedex.chenyang.sharetrack.PreviewVideoSimpleActivity;

public class PreviewSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final PreviewVideoSimpleActivity activity;

    public PreviewSeekListener(PreviewVideoSimpleActivity previewVideoSimpleActivity)
    {
        this.activity = previewVideoSimpleActivity;
    }

    /**
     * Movement during a drag is ignored; the seek happens once on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
// 停止拖动的时候，调用，
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
// progress is kept in units of 100 ms
        activity.videoView.seekTo(seekBar.getProgress()*100);
    }
}

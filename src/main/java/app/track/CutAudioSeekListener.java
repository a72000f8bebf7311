/*
 * Moves the activity's media player to the seek bar's position only when the user lets go of the
 * bar, so a drag causes one seek instead of one per progress change.
 */
package app.track;

import android.widget.SeekBar;

import com.nortedex.chenyang.sharetrack.CutAudioActivity;

public class CutAudioSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final CutAudioActivity activity;

  public CutAudioSeekListener(CutAudioActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  //每当拖动条开始拖动的时候调用此方法。
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  //每当拖动条停止拖动的时候调用此方法。
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // Each progress step is multiplied by 100, so a progress of 25 seeks to 2500.
    activity.mediaPlayer.seekTo(seekBar.getProgress() * 100);
  }
}

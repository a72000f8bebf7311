/*
 * Applies the hand-draw width slider only when the drag ends: the value becomes the drawing view's
 * stroke width, is stored as a config value, and is copied to the item being drawn. Intermediate
 * slider movement has no effect.
 */
package app.track;

import android.widget.SeekBar;

import com.nortedex.chenyang.sharetrack.DrawView;
import com.nortedex.chenyang.sharetrack.HandDrawActivity;

public class HandDrawSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final HandDrawActivity activity;

    public HandDrawSeekListener(HandDrawActivity handDrawActivity)
    {
        this.activity = handDrawActivity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
// 停止拖动的时候，调用，
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        activity.drawView.strokeWidth = (seekBar.getProgress());
        // kept in config_tb like the other drawing settings; HandDrawActivity.onCreate reads it back
        AppGlobals.trackDb.setConfigValue("line_width", seekBar.getProgress());

        // The item in progress keeps the width it was started with unless it is updated here too;
        // with no current item only the view's default changes.
        DrawView drawView = activity.drawView;
        Overlay tItem = drawView.currentItem;
        if(tItem !=null){
            tItem.strokeWidth = drawView.strokeWidth;
        }

    }
}

/*
 * Sets the owning EditTextColorActivity's color from the clicked view's tag and then has that
 * activity refresh its views.
 */
package app.track;

import android.graphics.Color;
import android.view.View;

import com.nortedex.chenyang.sharetrack.EditTextColorActivity;

public class ColorClickListener implements View.OnClickListener {
    public final EditTextColorActivity activity;

    public ColorClickListener(EditTextColorActivity context) {
        this.activity = context;
    }

    // listener
    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold an Integer color value; a missing tag fails on
        // unboxing.
        activity.color = Color.valueOf((Integer) v.getTag());
        activity.refreshViews();
    }
}

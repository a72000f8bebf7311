/*
 * Two-line TextView that, on its first layout, enables uniform auto-sizing from 1 sp up to one
 * above its size in density units, with text at the start and vertically centred.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ShareTrackTextViewMulLine extends TextView {

    public boolean autoSizeApplied = false;

    public ShareTrackTextViewMulLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLines(2);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // The flag keeps the auto-size setup and gravity to one application per view.
        if(!autoSizeApplied) {
            float d = getResources().getDisplayMetrics().density;
            float textSize = getTextSize();
            textSize /= d;
            // Example: 42 px at density 2 gives 21, so 22 is the maximum.
            textSize++;
            setAutoSizeTextTypeUniformWithConfiguration(1, (int) textSize, 1, TypedValue.COMPLEX_UNIT_SP);

            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            autoSizeApplied = true;
        }
    }
}

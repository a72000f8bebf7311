/*
 * Single-line TextView that, on its first layout, turns on uniform auto-sizing from 1 sp up to
 * just above its current size and centres the text.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ShareTrackTextView extends TextView {

    public boolean autoSizeApplied = false;

    public ShareTrackTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPadding(2, 0 , 2, 0);
        setLines(1);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // The flag limits this setup to the first layout pass.
        if(!autoSizeApplied) {
            float d = getResources().getDisplayMetrics().density;
            float textSize = getTextSize();
            // Pixels are divided by density: 48 px at density 3 gives 16, and the increment makes
            // 17 the sp maximum.
            textSize /= d;
            textSize++;
            setAutoSizeTextTypeUniformWithConfiguration(1, (int) textSize, 1, TypedValue.COMPLEX_UNIT_SP);
            setGravity(Gravity.CENTER);
            autoSizeApplied = true;
        }
    }
}

/*
 * A button that sizes itself from its height and a ratio held in its tag. onMeasure parses the tag
 * as a float, sets the width to the height times that ratio, and measures both sides exactly at
 * that width. For example, a height of 100 with the tag "0.8" gives an 80 by 80 button. The tag
 * must be a String holding a number.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class ShareTrackButton extends Button {
    public int rowIndex;

    public ShareTrackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String r = (String) getTag();
        float fRatio = Float.parseFloat(r);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = (int) (height * fRatio);

        int nSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(nSpec, nSpec);
    }
}

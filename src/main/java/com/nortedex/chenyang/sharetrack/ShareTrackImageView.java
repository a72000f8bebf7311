/*
 * ImageView that measures itself as a square, sized from the height it is offered and scaled by a
 * factor held in its tag.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ShareTrackImageView extends ImageView {

    public ShareTrackImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tag holds a factor applied to the available height; the result is used for both dimensions.
        int heightMS = MeasureSpec.getSize(heightMeasureSpec);
        // getTag() must be a String holding a number; a null or non-numeric tag throws here.
        float imageWidth = Float.parseFloat((String) getTag());

        // Example: 200 px of height and tag "0.5" give 100 px, used as an exact spec for both
        // sides.
        int width = (int) (heightMS * imageWidth);
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        super.onMeasure(width, width);
    }

}

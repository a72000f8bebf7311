/*
 * Checks that a ShareTrackButton given an exact 120 px height and the tag "1.5" measures itself as
 * a 180 by 180 square (120 × 1.5).
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTrackButtonTest {
    @Test
    public void measuresSquareOfHeightTimesTag() {
        ShareTrackButton button = new ShareTrackButton(RuntimeEnvironment.getApplication(), null);
        button.setTag("1.5");
        button.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        assertEquals(180, button.getMeasuredWidth());
        assertEquals(180, button.getMeasuredHeight());
    }
}

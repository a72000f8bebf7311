/*
 * An animator listener whose start and end callbacks do nothing; its constructor takes the
 * hand-draw activity but keeps no reference to it.
 */
package app.track;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.nortedex.chenyang.sharetrack.HandDrawActivity;

public class HandDrawAnimatorListener extends AnimatorListenerAdapter {

    public HandDrawAnimatorListener(HandDrawActivity handDrawActivity)
    {
    }
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}

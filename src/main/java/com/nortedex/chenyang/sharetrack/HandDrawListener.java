/*
 * Implements DrawView.DrawCallback and keeps a fixed reference to the HandDrawActivity passed to
 * its constructor.
 */
package com.nortedex.chenyang.sharetrack;

public class HandDrawListener implements DrawView.DrawCallback {

    public HandDrawListener(HandDrawActivity activity) {
        this.activity = activity;
    }

    public final HandDrawActivity activity;


}

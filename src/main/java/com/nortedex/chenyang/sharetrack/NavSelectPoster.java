/*
 * Started on a new thread by MapFragment.onResume, it posts a NavItemSelector back onto the
 * activity's UI thread.
 */
package com.nortedex.chenyang.sharetrack;

public class NavSelectPoster implements java.lang.Runnable
{
    public final MainActivity activity;

    public NavSelectPoster(MapFragment mapFragment, MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new NavItemSelector(this));
    }
}

/*
 * Selects the state_nav item in the bottom navigation of its NavSelectPoster's activity when run
 * on the UI thread.
 */
package com.nortedex.chenyang.sharetrack;

public class NavItemSelector implements java.lang.Runnable
{
    public final NavSelectPoster poster;

    public NavItemSelector(NavSelectPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        poster.activity.bottomNav.setSelectedItemId(R.id.state_nav);
    }
}

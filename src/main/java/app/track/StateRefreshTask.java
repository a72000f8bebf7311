/*
 * Refreshes the location views of the StateFragment while the tracking service is running, when
 * that fragment is the nav host's primary fragment.
 */
package app.track;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.StateFragment;

public class StateRefreshTask implements Runnable {
    public final MainActivity activity;

    public StateRefreshTask(MainActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public void run() {
        // Without a running service there is no state to show, so the views are left as they are.
        if(AppGlobals.trackService == null) {
            return;
        }
        Fragment fragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        if(fragment != null && fragment instanceof StateFragment) {
            ((StateFragment) fragment).updateLocationViews();
        }
    }
}

/*
 * Runs on the UI thread when the loaded folder list is empty. It sets allTracks to the search
 * result or to all folders, shows the empty note if the folder screen is active, then updates
 * progress.
 */
package com.nortedex.chenyang.sharetrack;

import android.view.View;

public class ShowEmptyRunnable implements Runnable {

    public final LoadDirsThread thread;

    public ShowEmptyRunnable(final LoadDirsThread thread_In) {
        this.thread = thread_In;
    }

    @Override
    public void run() {

        MainActivity activity = thread.runnable.activity;

        if (1 == activity.recordCount) {

            // 搜到了
            activity.allTracks = activity.filteredTracks;
        } else {

            activity.allTracks = activity.allDays;
        }

        if (activity.albumCount <= 0) {

            thread.noElementArea.setVisibility(View.VISIBLE);

            thread.dirArea.setVisibility(View.INVISIBLE);
        }

        activity.updateProgress();
    }
}

/*
 * Runs on the UI thread after folders load. It sets allTracks to the search result or to all
 * folders, then, if the folder screen is active, shows the grid and binds the fragment's reused
 * adapter to that list.
 */
package com.nortedex.chenyang.sharetrack;

import android.view.View;

import app.track.DirListAdapter;

public class ShowGridRunnable implements Runnable {

    public final LoadDirsThread thread;

    public ShowGridRunnable(final LoadDirsThread thread_In) {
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

            thread.noElementArea.setVisibility(View.GONE);

            thread.dirArea.setVisibility(View.VISIBLE);

            if (thread.runnable.fragment.adapter == null) {
                thread.runnable.fragment.adapter = new DirListAdapter(thread.runnable.activity);
            }

            DirListAdapter dirListAdapter = thread.runnable.fragment.adapter;

            // Both indexes point into the list being replaced, so they are cleared; a stale value
            // could pick the wrong folder after a reload.
            dirListAdapter.activity.selectedDirIndex = -1;
            dirListAdapter.activity.openDirIndex = -1;
            // The adapter holds allTracks itself, so later edits to that list, such as deletions,
            // show up in the grid.
            dirListAdapter.dirs = thread.runnable.activity.allTracks;

            try {
                thread.dirGrid.setAdapter(dirListAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        activity.updateProgress();
    }
}

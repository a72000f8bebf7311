/*
 * Runs on the UI thread to start a folder reload. It returns early when the fragment has no view
 * or the folder screen is inactive; otherwise it looks up the views, shows a searching message and
 * hands the views to a LoadDirsThread on a new thread.
 */
package com.nortedex.chenyang.sharetrack;

import android.view.ViewGroup;
import android.widget.GridView;

public class LoadDirsRunnable implements Runnable {

    public final TrackDirFragment fragment;
    public final MainActivity activity;

    public LoadDirsRunnable(final TrackDirFragment fragment_In, final MainActivity activity_In) {
        this.fragment = fragment_In;
        this.activity = activity_In;
    }

    @Override
    public void run() {

        if (this.fragment.rootView == null) {

            return;
        }

        // A positive albumCount means the folder screen is not active: TrackDirFragment sets 0
        // when it builds its view and 1 in onDestroy.
        if (activity.albumCount > 0) {

            return;
        }

        ViewGroup noElementArea = (ViewGroup) fragment.rootView.findViewById(R.id.no_element_note);
        ViewGroup dirArea = (ViewGroup) fragment.rootView.findViewById(R.id.track_dir_area);

        GridView localDirTable = (GridView) fragment.rootView.findViewById(R.id.track_dir_table);

        activity.setProgressText(fragment.getString(R.string.it_is_searching_text));

        new Thread(new LoadDirsThread(this, noElementArea, dirArea, localDirTable)).start();
    }
}

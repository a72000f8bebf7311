package com.nortedex.chenyang.sharetrack;

import android.view.ViewGroup;
import android.widget.GridView;

import app.track.DirEntry;

import java.util.ArrayList;

public class LoadDirsThread implements Runnable {

    public final LoadDirsRunnable runnable;
    public final ViewGroup noElementArea;
    public final ViewGroup dirArea;
    public final GridView dirGrid;

    public LoadDirsThread(final LoadDirsRunnable runnable,
                   final ViewGroup noElementArea_In, final ViewGroup dirArea_In,
                   final GridView gridView) {
        this.runnable = runnable;
        this.noElementArea = noElementArea_In;
        this.dirArea = dirArea_In;
        this.dirGrid = gridView;
    }

    @Override
    public void run() {

        MainActivity activity = runnable.activity;

        boolean hasMonthGroups = true;

        // monthGroups is loaded once and then reused. On failure it goes back to null so the next
        // refresh tries again.
        // One worker loads at a time, so a second refresh waits for the full list.
        synchronized (LoadDirsThread.class) {
            if (activity.monthGroups == null) {

                activity.monthGroups = new ArrayList<DirEntry>();

                if (!activity.loadRecordGroups()) {

                    activity.monthGroups.clear();
                    activity.monthGroups = null;
                    hasMonthGroups = false;
                }
            }
        }

        if (hasMonthGroups == false) {

            activity.updateProgressOnUiThread();

            return;
        }

        // allDays aliases the cached monthGroups, so the fragment's adds and removes on allDays
        // change the cache too.
        activity.allDays = activity.monthGroups;

        if (activity.allDays == null || activity.allDays.size() < 1) {

            activity.runOnUiThread(new ShowEmptyRunnable(this));

            return;
        }

        // The grid is built on the UI thread, because this method runs on a worker thread.
        activity.runOnUiThread(new ShowGridRunnable(this));
    }
}

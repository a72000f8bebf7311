/*
 * On a click it hides the share buttons, clears MainActivity.exportedFilePath and sets endIndex to
 * 0, which the enter button reads as still running, and then starts GpxExportTask on a new thread.
 */
package com.nortedex.chenyang.sharetrack;

import android.view.View;

public class GpxShareClickListener implements View.OnClickListener {
    public final TrackDetailFragment fragment;

    public GpxShareClickListener(TrackDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) this.fragment.getActivity();

        if (null == mainActivity) {
            return;
        }

        this.fragment.hideShareButtonArea();

        mainActivity.exportedFilePath = null;
        mainActivity.endIndex = 0;

        new Thread(new GpxExportTask(this, mainActivity)).start();
    }
}

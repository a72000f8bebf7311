/*
 * On a click it hides the share buttons, clears exportedFilePath, sets endIndex to 0 (the enter
 * button's still-running value) and runs KmzExportTask on a new thread.
 */
package com.nortedex.chenyang.sharetrack;

import android.view.View;

public class KmzShareClickListener implements View.OnClickListener {
    public final TrackDetailFragment fragment;

    public KmzShareClickListener(TrackDetailFragment fragment) {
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

        new Thread(new KmzExportTask(this, mainActivity)).start();
    }
}

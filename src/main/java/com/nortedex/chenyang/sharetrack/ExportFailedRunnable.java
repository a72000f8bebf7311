/*
 * Runs on the UI thread after a log export fails. It shows a message dialog built from the
 * fragment's export-failed string resource.
 */
package com.nortedex.chenyang.sharetrack;

import app.track.AppUtils;

/**
 * 导出失败可运行
 */
public class ExportFailedRunnable implements Runnable {
    public final ExportLogTask exportLogTask;

    public ExportFailedRunnable(ExportLogTask exportLogTask) {
        this.exportLogTask = exportLogTask;
    }

    @Override
    public void run() {
        AppUtils.showMessageDialog(exportLogTask.context, exportLogTask.listener.fragment.getString(R.string.export_fialed_txt));
    }

}

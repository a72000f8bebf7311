/*
 * Runs on the UI thread after a successful export and opens a share chooser for the exported log
 * file. It reads the global exportedLogPath, turns it into a URI through AppUtils, and attaches it
 * as a plain-text stream. It returns quietly when the path or the URI is null, and shows the
 * export-failed dialog if launching the chooser throws.
 */
package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.net.Uri;

import app.track.AppUtils;
import app.track.AppGlobals;

/**
 * 分享日志可运行
 */
public class ShareLogRunnable implements Runnable {
    public final ExportLogTask exportLogTask;

    public ShareLogRunnable(ExportLogTask exportLogTask) {
        this.exportLogTask = exportLogTask;
    }

    @Override
    public void run() {
        Intent shareIntent = null;
        if (null == AppGlobals.logDbHelper.exportedLogPath) {
            return;
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        // Lets the app picked in the chooser read the attached URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 添加日志文件作为附件
        Uri fileUri = AppUtils.getFileUri(AppGlobals.logDbHelper.exportedLogPath);
        if (null == fileUri) {
            return;
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        shareIntent.setType("text/plain");
        // 显示分享对话框
        try {
            Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
            exportLogTask.context.emptyResultLauncher.launch(chooserIntent, null);
        } catch (Exception e) {
            AppUtils.showMessageDialog(exportLogTask.context, exportLogTask.context.getString(R.string.export_fialed_txt));
        }
    }
}

/*
 * Handles the export-log button. It puts a progress text on the hosting MainActivity, then starts
 * a new thread running an ExportLogTask, so the database query and the file writes stay off the UI
 * thread.
 */
package com.nortedex.chenyang.sharetrack;

import android.view.View;

/**
 * 导出日志点击监听器
 */
public class ExportLogClickListener implements View.OnClickListener {
    public final StateFragment fragment;

    public ExportLogClickListener(StateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The task needs the activity both for progress updates and to post its result, so a
        // detached fragment makes the click do nothing.
        MainActivity context = (MainActivity) fragment.getActivity();
        if (context == null) {
            return;
        }
        context.setProgressText(fragment.getString(R.string.it_is_exporting_text));
        // 创建一个工作线程来执行文件导出操作
        new Thread(new ExportLogTask(this, context)).start();
    }
}

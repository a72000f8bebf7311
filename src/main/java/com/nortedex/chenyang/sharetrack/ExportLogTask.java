/*
 * Exports the log_info table to a timestamped text file on a worker thread, then hands the result
 * to the UI thread. run clears the shared exportedLogPath and creates or empties a ShareTrackLog
 * folder under the app's external documents directory. It writes a date header and one line per
 * row ordered by log_time, deletes the exported rows, and only then records the new file path. The
 * outcome picks ShareLogRunnable, which reads exportedLogPath, or ExportFailedRunnable; either one
 * is posted after the progress display is updated.
 */
package com.nortedex.chenyang.sharetrack;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;

import app.track.AppGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 导出日志任务
 */
public class ExportLogTask implements Runnable {
    public final ExportLogClickListener listener;
    public final MainActivity context;

    public ExportLogTask(ExportLogClickListener listener, MainActivity context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void run() {
        // Starts as failure, and the path is reset just below, so an export that stops early
        // cannot share a file left by an earlier run.
        boolean sucess = false;
        // 完成文件导出操作
        AppGlobals.logDbHelper.exportedLogPath = null;
        Cursor cursor = null;
        FileOutputStream logPathFileOS = null;
        // The labelled block lets the directory checks abandon the export with break. Control then
        // goes through finally to the failure branch with sucess still false.
        export:
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault(Locale.Category.FORMAT));
            long l = System.currentTimeMillis();
            Date date = new Date(l);
            String logFile = sdf.format(date) + ".log";

            // getExternalFilesDir returns null when shared storage is unavailable, and the export
            // then fails before the database is touched.
            File documentDir = AppGlobals.appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (null == documentDir) {
                break export;
            }

            String documentPath = documentDir.getAbsolutePath();
            String shareTrackLogPath = documentPath + File.separator + "ShareTrackLog";

            File logPathFile = new File(shareTrackLogPath);
            // Either a new folder is made, or the existing one is emptied so it holds only the
            // file this run writes.
            if (!logPathFile.exists()) {
                if (!logPathFile.mkdir()) {
                    break export;
                }
            } else {
                // 遍历-删除文件夹中内容
                File[] files = logPathFile.listFiles();
                for (File f : files) {
                    if (f != null) {
                        if (f.exists())
                            f.delete();
                    }
                }
            }

            logPathFile = new File(shareTrackLogPath + File.separator + logFile);
            String[] selStr = {"_id", "log_level", "log_time", "log_src", "log_content"};
            // Holds the highest _id written. It stays -1 for an empty table, so the delete below
            // matches no rows.
            long lastId = -1;

            // Rows are sorted by log_time. Each value below is looked up by column name, so the
            // order of selStr does not matter.
            cursor = AppGlobals.logDbHelper.getReadableDatabase().query("log_info", selStr,
                    null, null, null, null, "log_time");
            logPathFileOS = new FileOutputStream(logPathFile.getAbsolutePath());
            // The header line is Date.toString() of the same instant used to build the file name.
            logPathFileOS.write(((date.toString() + "\n").getBytes()));

            while (cursor.moveToNext()) {
                int logLevel = cursor.getInt(cursor.getColumnIndex("log_level"));
                String levelStr;
                switch (logLevel) {
                    case 100:
                        levelStr = "Error:";
                        break;
                    case 10:
                        levelStr = "debug_info:";
                        break;
                    case 2:
                        levelStr = "Warming:";
                        break;
                    case 1:
                        levelStr = "Info:";
                        break;
                    default:
                        levelStr = "unkonwn:";
                        break;
                }
                // Each row becomes prefix(log_time)[log_src]content plus a newline. For example,
                // level 1 from source gps with text fix gives Info:(t)[gps]fix, where t is the
                // stored time.
                levelStr += "(" + cursor.getString(cursor.getColumnIndex("log_time")) + ")";
                levelStr += "[" + cursor.getString(cursor.getColumnIndex("log_src")) + "]";
                levelStr += cursor.getString(cursor.getColumnIndex("log_content"));
                levelStr += "\n";

                logPathFileOS.write((levelStr).getBytes());
                // Max is used rather than the last value because rows come in log_time order, not
                // _id order, so the last row read may not hold the largest id.
                lastId = Math.max(lastId, cursor.getLong(cursor.getColumnIndex("_id")));
            }
            // The finally block repeats these closes for paths that leave the block before
            // reaching this point.
            cursor.close();
            logPathFileOS.flush();
            logPathFileOS.close();

            // 导出之后清空日志表 (only the rows written out; rows logged since stay for the next export)
            AppGlobals.logDbHelper.getWritableDatabase().execSQL("Delete FROM log_info WHERE _id <= ?", new Object[]{lastId});
            // Success is set only after the delete, so a SQLException from the delete still
            // reports failure even though the file was written.
            sucess = true;
            // The path is published only after the file is closed and the rows deleted, so
            // ShareLogRunnable gets a finished file.
            AppGlobals.logDbHelper.exportedLogPath = logPathFile.getAbsolutePath();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failed write still closes the cursor and the file.
            if (null != cursor)
                cursor.close();
            try {
                if (null != logPathFileOS)
                    logPathFileOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // run executes on the worker thread, so both branches update the progress display and then
        // post their dialog runnable through runOnUiThread.
        if (sucess && null != AppGlobals.logDbHelper.exportedLogPath) {
            // 导出完成后，弹出分享对话框以便用户选择分享方式
            context.updateProgressOnUiThread();
            context.runOnUiThread(new ShareLogRunnable(this));
        } else {
            // 更新进度提示为导出失败
            context.updateProgressOnUiThread();
            context.runOnUiThread(new ExportFailedRunnable(this));
        }
    }


}

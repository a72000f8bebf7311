/*
 * Produces a KMZ export of the current track on a worker thread and passes the file to the system
 * share sheet. run() keeps the value returned by MainActivity.exportTrackToKmz in
 * MainActivity.endIndex, where a negative number means the export failed. If AppGlobals.adsEnabled
 * is set, RefreshNoteRunnable opens the fragment's ad panel before the export, and the panel's
 * enter button handles the result. Otherwise a progress dialog is shown, and afterwards
 * ExportErrorRunnable or ShareKmzRunnable is posted to the UI thread. Each nested runnable reaches
 * the activity and fragment through the task it wraps.
 */
package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.net.Uri;

import app.track.AppGlobals;
import app.track.AppUtils;

public class KmzExportTask implements Runnable
{
    public final KmzShareClickListener listener;
    public final MainActivity mainActivity;

    public static class ExportErrorRunnable implements Runnable
    {
        public final KmzExportTask exportTask;

        public ExportErrorRunnable(final KmzExportTask exportTask)
        {
            this.exportTask = exportTask;
        }

        @Override
        public void run()
        {
            final MainActivity mainActivity = this.exportTask.mainActivity;

            AppUtils.showMessageDialog(mainActivity, this.exportTask.listener.fragment.getString(R.string.generate_file_error));
        }
    }

    public static class RefreshNoteRunnable implements Runnable
    {
        public final KmzExportTask exportTask;

        public RefreshNoteRunnable(final KmzExportTask exportTask)
        {
            this.exportTask = exportTask;
        }

        @Override
        public void run()
        {
            this.exportTask.listener.fragment.startExport();
        }
    }

    /**
     * Sends the exported file with MIME type application/kmz through a chooser. A missing path or
     * a null URI ends the run quietly. The export-failed dialog appears only when launching the
     * chooser throws.
     */
    public static class ShareKmzRunnable implements Runnable
    {
        public final KmzExportTask exportTask;

        public ShareKmzRunnable(final KmzExportTask exportTask)
        {
            this.exportTask = exportTask;
        }

        @Override
        public void run()
        {
            if (null == this.exportTask.mainActivity.exportedFilePath)
            {
                return;
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);

            //分享的具体细节。
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final Uri fileUri = AppUtils.getFileUri(this.exportTask.mainActivity.exportedFilePath);

            //文件不存在。
            if (null == fileUri)
            {
                return;
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("application/kmz");
            try
            {
                this.exportTask.mainActivity.emptyResultLauncher.launch(Intent.createChooser(shareIntent, "Share"), null);
            }
            catch (Exception e)
            {
                AppUtils.showMessageDialog(this.exportTask.mainActivity, this.exportTask.mainActivity.getString(R.string.export_fialed_txt));
            }
        }
    }

    public KmzExportTask(final KmzShareClickListener listener, final MainActivity mainActivity)
    {
        this.listener = listener;
        this.mainActivity = mainActivity;
    }

    @Override
    public void run()
    {
        // The ad branch posts only the panel setup. The export still runs here, and its result
        // waits in endIndex for the panel's enter button.
        if (AppGlobals.adsEnabled)
        {
            this.mainActivity.runOnUiThread(new RefreshNoteRunnable(this));
            this.mainActivity.endIndex = this.mainActivity.exportTrackToKmz();
            this.mainActivity.updateProgressOnUiThread();
        }
        else
        {
            this.mainActivity.showProgress(this.listener.fragment.getString(R.string.it_is_exporting_text));
            this.mainActivity.endIndex = this.mainActivity.exportTrackToKmz();

            // The value is taken once, so the runnable chosen below matches this export even if
            // endIndex is reset by a later click.
            final int endIndex = this.mainActivity.endIndex;

            mainActivity.updateProgressOnUiThread();

            this.mainActivity.runOnUiThread((endIndex < 0) ? new ExportErrorRunnable(this) : new ShareKmzRunnable(this));
        }
    }
}

/*
 * Handles the No button of the voice-report dialog built in MainActivity.showVoiceReportDialog: it
 * turns spoken reports off, saves the choice according to the "don't show again" box, closes the
 * dialog, refreshes the visible tab's record buttons and opens the help page.
 */
package app.track;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.StateFragment;

public class VoiceReportNoListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox checkBox;
    public final AlertDialog dialog;

    public VoiceReportNoListener(MainActivity activity1, CheckBox checkBox1, AlertDialog dialog1) {
        activity = activity1;
        checkBox = checkBox1;
        dialog = dialog1;
    }

    @Override
    public void onClick(View v) {
        // 1 means off, because reportVoice below 0 is on wherever it is read.
        AppGlobals.mapState.reportVoice = 1;
        // Ticked: show_voice_dialog 1 makes the next recording skip the dialog and reuse the
        // stored report_voice, which is 1 here.
        if (checkBox.isChecked()) {
            AppGlobals.mapState.showVoiceDialog = 1;
            AppGlobals.trackDb.setConfigValue("show_voice_dialog", 1);
            AppGlobals.trackDb.setConfigValue("report_voice", AppGlobals.mapState.reportVoice);
        } else {
            // Unticked: -1 keeps the dialog coming and leaves the stored report_voice as it was.
            AppGlobals.mapState.showVoiceDialog = -1;
            AppGlobals.trackDb.setConfigValue("show_voice_dialog", -1);
        }
        dialog.dismiss();
        Fragment fragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        if (fragment != null) {
            if(fragment instanceof MapFragment) {
                ((MapFragment) fragment).updateRecordButtons();
            } else if(fragment instanceof StateFragment) {
                ((StateFragment) fragment).showRecording();
            }
        }
        MainActivity.openHelp(activity);
    }
}

/*
 * Handles the Yes button of the voice-report dialog that MainActivity.showVoiceReportDialog
 * builds. It is set on the button after show(), so the dialog closes only through the dismiss()
 * call here. It shares AppGlobals.mapState and the config table with VoiceReportNoListener, and
 * differs from it by turning reports on, speaking the start and loading an ad.
 */
package app.track;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.StateFragment;

/**
 * Yes answer of the voice dialog. It saves the choice, announces the start of recording,
 * refreshes the record buttons, and opens help.
 */
public class VoiceReportYesListener implements View.OnClickListener {

    public final MainActivity activity;
    public final CheckBox checkBox;
    public final AlertDialog dialog;

    public VoiceReportYesListener(MainActivity mainActivity, CheckBox voiceCheckBox,
                                    AlertDialog _dialog) {
        this.activity = mainActivity;
        this.checkBox = voiceCheckBox;
        this.dialog = _dialog;
    }

    @Override
    public void onClick(View v) {

        // Reset to -1 before saving, so a checked box always stores -1 for report_voice.
        AppGlobals.mapState.reportVoice = -1;
        // Ticked means "don't show again": show_voice_dialog 1 makes showVoiceReportDialog skip
        // the dialog next time and take report_voice from the config instead.
        if(checkBox.isChecked()){
            AppGlobals.mapState.showVoiceDialog = 1;
            AppGlobals.trackDb.setConfigValue("show_voice_dialog", 1);
            AppGlobals.trackDb.setConfigValue("report_voice", AppGlobals.mapState.reportVoice);
        }
        else{
            AppGlobals.mapState.showVoiceDialog = -1;
            // An unchecked box stores -1 for the dialog setting and leaves report_voice unchanged.
            AppGlobals.trackDb.setConfigValue("show_voice_dialog", -1);
        }

        dialog.dismiss();
        // The speech is queued, and it stays silent when the engine has not finished starting.
        AppGlobals.mainActivity.speak(activity.getString(R.string.speech_start_recrod));
        // Record buttons are refreshed only on the map or state fragment.
        Fragment currentFragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();

        if (null != currentFragment) {
            if (currentFragment instanceof MapFragment) {
                MapFragment fragment = (MapFragment) currentFragment;
                fragment.updateRecordButtons();
            } else if (currentFragment instanceof StateFragment) {
                StateFragment fragment = (StateFragment) currentFragment;
                fragment.showRecording();
            }
            // Ads load only when some primary fragment exists and ads are enabled.
            if (AppGlobals.adsEnabled) {
                // onClick already runs on the UI thread, so runOnUiThread runs the request at
                // once; the loaded ad goes to the listener that MainActivity's loader was built
                // with.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadAd();
                    }
                });
            }
        }

        // Help opens in every case, after the dialog has closed.
        MainActivity.openHelp(activity);
    }
}

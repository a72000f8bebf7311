/*
 * Handles touches on the fragment's record control, telling a long press from a short tap by the
 * time between press and release. A press held over six seconds asks, in a yes/no dialog, to turn
 * logging off or on. The new log level is stored in the shared track database, and the export-log
 * button is shown or hidden to match. A short tap starts the tracking service when none is running
 * and a location provider exists, opens the location settings when none exists, and otherwise
 * refreshes the fragment's location views.
 */
package app.track;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.StateFragment;
import com.nortedex.chenyang.sharetrack.good4chenyang;

public class RecordTouchListener implements View.OnTouchListener {
    /**
     * lastTouchTime is stored on this fragment, so the press start survives between the down and
     * up events.
     */
    public final StateFragment fragment;

    public RecordTouchListener(StateFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getX();
        event.getY();
        // Returning false on the press lets the view's own touch handling still see it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.lastTouchTime = System.currentTimeMillis();
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            MainActivity activity = (MainActivity) fragment.getActivity();
            // getActivity is null while the fragment is detached; the release is then consumed and
            // nothing else happens.
            if(activity == null) {
                return true;
            }
            // A press held longer than six seconds toggles logging.
            if (System.currentTimeMillis() - fragment.lastTouchTime > 6000) {
                // A level of zero or more means logging is on, so the dialog offers to turn it
                // off; -1 means off.
                if (AppGlobals.logLevel >= 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(fragment.getString(R.string.confirm_to_close_log_text));
                    alertDialog.setPositiveButton(fragment.getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored in the config table so the choice persists; the export button
                            // is hidden along with logging.
                            AppGlobals.logLevel = -1;
                            AppGlobals.trackDb.setConfigValue("log_level", AppGlobals.logLevel);
                            fragment.exportLogBtn.setVisibility(View.INVISIBLE);
                        }
                    });
                    alertDialog.setNegativeButton(fragment.getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(fragment.getString(R.string.confirm_to_pen_log_text));
                    alertDialog.setPositiveButton(fragment.getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logLevel = 0;
                            AppGlobals.trackDb.setConfigValue("log_level", AppGlobals.logLevel);
                            fragment.exportLogBtn.setVisibility(View.VISIBLE);
                        }
                    });
                    alertDialog.setNegativeButton(fragment.getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                }
            } else {
                // A null service means tracking is not running, so the tap starts it.
                if (AppGlobals.trackService == null) {
                    int providerCount = AppUtils.countLocationProviders(activity);
                    // With no location provider the service is not started and the user is sent to
                    // the location settings instead.
                    if (providerCount > 0) {
                        try {
                            Context context = activity.getApplicationContext();
                            Intent intent = new Intent(activity, good4chenyang.class);
                            context.startForegroundService(intent);
                        } catch (Exception ex) {
                            ex.toString();
                        }
                    } else {
                        AppUtils.openLocationSettings(activity);
                    }
                } else {
                    // The service is already running, so the tap only refreshes the displayed
                    // state.
                    fragment.updateLocationViews();
                }
            }
        }
        return true;
    }
}

/*
 * Reads one purchase status through AppGlobals.purchaseChecker on every click, then either shows a
 * one-button message dialog on the stored activity or clears the global ads flag; the flag is the
 * only state this handler changes.
 */
package app.track;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Shows a notice dialog unless the advance feature's status is 2. With status 2 it only sets
 * AppGlobals.adsEnabled to false.
 */
public class AdvanceFeatureClickListener implements View.OnClickListener {
    /**
     * Used both as the dialog's context and as the source of its message and button strings.
     */
    public final MainActivity activity;

    public AdvanceFeatureClickListener(MainActivity ac) {
        this.activity = ac;
    }

    @Override
    public void onClick(View arg0) {
        // The status is read on every click, so a change made after construction takes effect on
        // the next tap. Any value other than 2, including zero or a negative one, leads to the
        // dialog.
        if (AppGlobals.purchaseChecker.getPurchaseStatus("sharetrack.advance.feature") != 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.not_support_text));
            // the button only dismisses the dialog
            DialogInterface.OnClickListener dialogbutton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            builder.setPositiveButton(activity.getString(R.string.got_it_btn), dialogbutton);
            builder.show();
        } else {
            AppGlobals.adsEnabled = false;
        }
    }
}
